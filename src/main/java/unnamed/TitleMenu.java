/*
 * Runs the title screen and main menu. init loads the version text, sprites, menu row images, fire
 * frames and title art, then sets state 1 and starts the music. Each update call first handles the
 * key code for the current state byte and then repaints the whole frame, so input and drawing
 * share one call. Menu choices either request a new engine state, push an OptionList, PagedTextBox
 * or ItemMenu scene whose Listener callbacks come back to onConfirm/onCancel, or swap the display
 * to an LCDUI account form answered by commandAction. onHide and onShow pause and resume sound.
 */
package unnamed;

import game.engine.Display2;
import game.engine.GameState;
import game.engine.RangeOverlay;
import app.scene.Listener;
import app.scene.ItemMenu;
import app.scene.OptionList;
import app.scene.PagedTextBox;
import app.scene.Widget;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Title screen state that also draws each frame from update. The state byte picks what
 * update reacts to and what is painted: 1 is the press-any-key screen, 2 the scrolling main
 * menu, 124/125 a black screen, and 126/127 the full-screen ad image.
 */
public final class TitleMenu implements GameState, Listener, CommandListener {
    private Display2 gameView;
    /**
     * Maps menu slots to action codes. Index 0 is the background entry; indices 1..optionCount are
     * the rows in display order.
     */
    private byte[] optionOrder;
    private int screenWidth;
    private int screenHeight;
    private OptionList loadMenu;
    private OptionList settingsMenu;
    private PagedTextBox storyPanel;
    private ItemMenu confirmDialog;
    /**
     * Zero-based row under the cursor, kept in 0..optionCount-1 by the wrap logic in update. It is
     * static, so the cursor position carries over to a new instance.
     */
    private static int selectedIndex;
    private Graphics graphics;
    private Image titleImage;
    private Image[] optionImages;
    private Image[] fireImages;
    private RangeOverlay starSprite;
    private RangeOverlay upArrowSprite;
    private RangeOverlay downArrowSprite;
    /**
     * Index into fireImages, cycling 0, 1, 2 and advanced at most once per 180 ms.
     */
    private int fireFrame;
    private int optionCount;
    /**
     * Number of menu rows drawn at once. When it is smaller than optionCount, the list scrolls and
     * arrows appear.
     */
    private int visibleCount = 3;
    // 1: press-any-key title, 2: main menu, 124/125: blank, 126/127: promotion screen
    private byte state;
    private String version;
    /**
     * Time of the last fire-frame advance, compared against the clock in update.
     */
    private long lastFrameTime;
    private String copyright = "© 2008 青木互娱";
    /**
     * Frame counter for the blinking prompt in state 1. The prompt is drawn while the counter is
     * below 8.
     */
    private int blinkFrame;
    /**
     * Makes onHide and onShow act only once each, so repeated hide or show calls do not pause or
     * resume sound twice.
     */
    private boolean soundPaused;
    /**
     * Loaded lazily when entering state 126 or 127. It is released again when state 126 returns to
     * the menu.
     */
    private Image adImage;

    /**
     * The form and its fields and commands exist only while the account form is on screen.
     * commandAction nulls the form and commands.
     */
    private Form accountForm;
    private TextField accountIdField;
    private TextField passwordField;
    private Command okCommand;
    private Command cancelCommand;

    /**
     * Must run before the first update, because update draws titleImage, fireImages and
     * optionImages without null checks.
     */
    public final void init(Display2 view) {
        this.gameView = view;
        this.graphics = view.getScreenGraphics();
        this.screenWidth = Display2.width;
        this.screenHeight = Display2.height;
        view.clearSoftKeys();
        Widget.loadImages();

        try {
            // getAppProperty reads the MIDlet-Version attribute and returns null when it is
            // absent. Both null and empty fall back to the default below.
            this.version = view.getMidlet().getAppProperty("MIDlet-Version");
        } catch (Exception ignored) {
        }

        if (this.version == null || this.version.equals("")) {
            this.version = "v1.0.0";
        }

        try {
            this.starSprite = RangeOverlay.loadSprite("star", null, false);
            this.upArrowSprite = RangeOverlay.getSprite("r-2_3", false);
            this.downArrowSprite = RangeOverlay.getSprite("r-2_2", false);
            RangeOverlay.initLoader();
            // Slot 0 holds -1, so optionImages[0] loads /option0.png. That image is the row
            // background drawn behind every entry, not a selectable entry. Slots 1..8 map menu
            // rows to the action codes in the update switch.
            this.optionOrder = new byte[]{-1, 0, 1, 2, 3, 6, 5, 7, 4};
            // 9 entries minus the background slot leaves 8 selectable rows.
            this.optionCount = this.optionOrder.length - 1;
            this.optionImages = new Image[this.optionCount + 1];

            int index;
            for (index = 0; index < this.optionCount + 1; ++index) {
                // The file number is the action code plus one. Slot 0 (-1) loads /option0.png, and
                // slot 5 (code 6) loads /option7.png.
                this.optionImages[index] = Display2.loadImage(new StringBuffer().append("/option").append(this.optionOrder[index] + 1).append(".png").toString());
            }

            this.fireImages = new Image[3];

            for (index = 0; index < 3; ++index) {
                this.fireImages[index] = Display2.loadImage(new StringBuffer().append("/fire").append(index + 1).append(".png").toString());
            }

            this.titleImage = Display2.loadImage("/title.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts on the press-any-key screen. Music is requested after all images are loaded.
        this.state = 1;
        GameScreen.setMusic((byte)0, (byte)1);
    }

    public final void dispose() {
        // Fades the music, asks for garbage collection, then sleeps 20 ms before returning.
        GameScreen.fadeOutMusic((byte)100);
        System.gc();

        try {
            Thread.sleep(20L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Key codes are bit values. 1 and 2 move the cursor, 16 or 32 selects in the menu, and in the
     * ad states 32 opens the exit dialog while 64 leaves. The state-1 transition and the state-126
     * return exit early, so nothing is painted on those calls.
     */
    public final void update(int key) {
        if (this.state == 1) {
            if (key != 0) {
                // Any nonzero key leaves the title. Clearing keys stops the same press from also
                // acting on the menu in the next call.
                this.state = 2;
                this.gameView.clearKeys();
                this.gameView.setSoftKeys((byte)0, (byte)-1);
                return;
            }
        } else if (this.state == 2) {
            if (key == 1) {
                // Wraps from the top row to the bottom: pressing up at 0 gives 7.
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = this.optionCount - 1;
                }
            } else if (key == 2) {
                ++selectedIndex;
                // Wraps from the bottom row back to 0.
                if (selectedIndex >= this.optionCount) {
                    selectedIndex = 0;
                }
            } else if (key == 16 || key == 32) {
                byte[] flags;
                String[] labels;
                // The +1 skips the background slot. For example, selectedIndex 4 reads
                // optionOrder[5] = 6, which opens the account form.
                byte option = this.optionOrder[selectedIndex + 1];
                switch (option) {
                    case 0:
                        // One flag per save slot, taken from globalData[1..3]. Nonzero marks a
                        // slot that holds a save.
                        flags = new byte[]{GameScreen.globalData[1], GameScreen.globalData[2], GameScreen.globalData[3]};

                        int slot;
                        // Breaks at the first used slot after opening the load menu, so slot <
                        // flags.length afterwards means the menu was shown.
                        for (slot = 0; slot < flags.length; ++slot) {
                            if (flags[slot] != 0) {
                                labels = new String[]{GameScreen.labels[0], GameScreen.labels[1], GameScreen.labels[2]};
                                this.loadMenu = new OptionList(labels, null, "载入存档", null, this.gameView);
                                this.loadMenu.setVisibleRows(4);
                                this.loadMenu.setWidth(this.screenWidth);
                                // Bottom-aligns the menu: its top is the screen height minus its
                                // own height.
                                this.loadMenu.moveTo(0, this.screenHeight - this.loadMenu.getHeight());
                                this.loadMenu.setListener(this);
                                this.loadMenu.setSoftKeys((byte)0, (byte)1);
                                this.gameView.setScene(this.loadMenu);
                                break;
                            }
                        }

                        if (slot < flags.length) {
                            break;
                        }

                        // no saved game exists, so start a new one
                        GameScreen.currentSlot = -1;
                        this.gameView.requestState((byte)4);
                        break;
                    case 1:
                        GameScreen.currentSlot = -1;
                        this.gameView.requestState((byte)4);
                        break;
                    case 2:
                        // These codes come back through getCode in onConfirm: 0 for the sound row
                        // and 1 for the speed row.
                        flags = new byte[]{0, 1};
                        labels = new String[2];
                        labels[0] = GameScreen.isMusicOn() ? "声音已开" : "声音已关";
                        labels[1] = GameScreen.isFastMove() ? "移动速度-快" : "移动速度-慢";
                        this.settingsMenu = new OptionList(labels, null, "设置", flags, this.gameView);
                        this.settingsMenu.setListener(this);
                        // Two rows plus one gives 3 visible rows.
                        this.settingsMenu.setVisibleRows(labels.length + 1);
                        this.settingsMenu.setWidth(this.screenWidth);
                        this.settingsMenu.moveTo(0, this.screenHeight - this.settingsMenu.getHeight());
                        this.settingsMenu.setSoftKeys((byte)0, (byte)1);
                        this.gameView.setScene(this.settingsMenu);
                        break;
                    case 3:
                        this.storyPanel = new PagedTextBox(this.gameView, true);
                        // Sets the introduction and controls text shown in pages, then closes the
                        // panel through onCancel.
                        this.storyPanel.setText("故事简介：\n龙心的主人―来自半树村的雷昂，和神秘来历的小魔女艾拉、性感而忠实的战斗女奴六号、善良而强大的医师莱曼，共同前往逆水城参加王国的斗士大赛。组队战斗和华丽的图像引擎是本作的最大特色。\n操作说明：\n- 左右软键：\n  弹出/关闭游戏菜单\n- 方向键和2,4,6,8数字键：\n  移动人物/光标\n- 确认键和数字5键\n  交互/选定\n- 数字键0：\n  进入青木商城\n青木互娱出品\n远帆传媒发行\n客服邮箱: \n  service@game-studio.example\n客服电话: \n  000 0000 0000", 8, false);
                        this.storyPanel.setListener(this);
                        this.storyPanel.setSoftKeys((byte)-1, (byte)1);
                        this.gameView.setScene(this.storyPanel);
                        break;
                    case 4:
                        // State 127 shows the ad, and its right soft key quits the game. State 126
                        // in case 7 uses the same ad but returns to the this.
                        this.state = 127;
                        // Loads the ad image only on first entry. State 126 releases it again on
                        // return.
                        if (this.adImage == null) {
                            this.adImage = Display2.loadImage("/ad.png");
                        }

                        this.gameView.clearSoftKeys();
                        this.gameView.setSoftKeys((byte)0, (byte)1);
                        break;
                    case 5:
                        this.gameView.clearKeys();
                        this.gameView.clearSoftKeys();
                        // Builds the credits text in one StringBuffer and hands it to typeText
                        // with a 60 ms argument. The menu soft keys are restored right after.
                        this.gameView.typeText(new StringBuffer().append("游戏策划:\n张三\n监制:\n王五\n程序设计:\n赵六\n").append("场景制作:\n孙七\n").append("人物设定/动画制作:\n周八，吴九\n").append("游戏封面/宣传画:\n周八\n").append("数字音乐:\n清风乐坊\n").append("质量监控:\n郑一、钱二、冯十、陈明\n").append("线下运营:\n蓝天、白云、青山、绿水\n").append("线上运营:\n何平、林安\n").append("鸣谢:\n所有对《龙心》开发提出宝贵意见的朋友和热心的《侠缘》玩家的大力支持与特别期待\n").append("你们的支持和期待是我们最大的前进动力！\n").append("晨星小组\n").append("© 青木互娱 2008\n").toString(), 60L);
                        this.gameView.setSoftKeys((byte)0, (byte)-1);
                        break;
                    case 6:
                        this.accountForm = new Form("青木互娱社区帐号");
                        this.okCommand = new Command("确定", Command.OK, 0);
                        this.cancelCommand = new Command("取消", Command.CANCEL, 1);
                        // Opens the save store, reads the stored ID and password, and closes the
                        // store before showing the form.
                        Display2.initSaveData();
                        String accountId = Display2.loadAccountId();
                        String password = Display2.loadPassword();
                        // A null reference and the literal text "null" both become an empty field.
                        if (accountId == null || accountId.equals("null")) {
                            accountId = "";
                        }

                        if (password == null || password.equals("null")) {
                            password = "";
                        }

                        // Each field accepts at most 20 characters. The password field masks its
                        // input.
                        this.accountIdField = new TextField("输入青木ID以便在游戏时使用帐号上的青币", accountId, 20, TextField.ANY);
                        this.passwordField = new TextField("密码", password, 20, TextField.PASSWORD);
                        Display2.closeSaveData();
                        this.accountForm.append(this.accountIdField);
                        this.accountForm.append(this.passwordField);
                        this.accountForm.addCommand(this.okCommand);
                        this.accountForm.addCommand(this.cancelCommand);
                        this.accountForm.setCommandListener(this);
                        ((GameMIDlet)this.gameView.getMidlet()).display.setCurrent(this.accountForm);
                        break;
                    case 7:
                        this.state = 126;
                        if (this.adImage == null) {
                            this.adImage = Display2.loadImage("/ad.png");
                        }

                        this.gameView.clearSoftKeys();
                        this.gameView.setSoftKeys((byte)0, (byte)1);
                }
            }

            // Runs after every state-2 call, whatever key arrived, so one press triggers at most
            // one action.
            this.gameView.clearKeys();
        } else if (this.state == 126) {
            // State 126: 32 asks to exit, and 64 drops the ad and returns to the menu without
            // painting this call.
            if (key == 32) {
                this.openExitDialog();
            } else if (key == 64) {
                this.adImage = null;
                this.gameView.clearSoftKeys();
                this.gameView.setSoftKeys((byte)0, (byte)-1);
                this.state = 2;
                return;
            }
        } else if (this.state == 127) {
            // State 127: 32 asks to exit, and 64 quits directly.
            if (key == 32) {
                this.openExitDialog();
            } else if (key == 64) {
                ((GameMIDlet)this.gameView.getMidlet()).quit();
            }
        }

        // Painting starts here. The screen graphics are re-fetched every frame, and the whole
        // screen is cleared to black first.
        this.graphics = this.gameView.getScreenGraphics();
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Subtraction binds tighter than the shift, so this centres the title vertically. For
        // example, a 320 px screen and a 200 px image give titleY = 60.
        int titleY = this.screenHeight - this.titleImage.getHeight() >> 1;
        // With the HCENTER anchor, x is the horizontal centre.
        this.graphics.drawImage(this.titleImage, this.screenWidth >> 1, titleY, Graphics.HCENTER | Graphics.TOP);
        // The fire animation sits 36 px below the title's top edge.
        this.graphics.drawImage(this.fireImages[this.fireFrame], this.screenWidth >> 1, titleY + 36, Graphics.HCENTER | Graphics.TOP);
        if (this.version != null) {
            Display2.drawOutlinedString(this.version, 1, 1, 16777215, 0, Graphics.TOP | Graphics.LEFT, this.graphics);
        }

        // Frames advance by wall-clock time, not per call, so the fire speed does not depend on
        // how often update runs.
        if (System.currentTimeMillis() - this.lastFrameTime > 180L) {
            this.lastFrameTime = System.currentTimeMillis();
            ++this.fireFrame;
            if (this.fireFrame > 2) {
                this.fireFrame = 0;
            }
        }

        Display2.drawOutlinedString(this.copyright, this.screenWidth >> 1, this.screenHeight - Display2.fontHeight - 2, 16777215, 0, Graphics.HCENTER | Graphics.TOP, this.graphics);
        int firstVisible;
        if (this.state == 1) {
            // Pre-increment plus a reset above 16 cycles the counter 0..16. The prompt shows for
            // values 0..7 and hides for 8..16.
            if (this.blinkFrame < 8) {
                Display2.drawOutlinedString("[由mk破解]", this.screenWidth >> 1, (this.screenHeight >> 1) + (this.screenHeight >> 2), 16777215, 0, Graphics.HCENTER | Graphics.TOP, this.graphics);
            }

            if (++this.blinkFrame > 16) {
                this.blinkFrame = 0;
            }

        } else if (this.state <= 1 || this.state >= 100) {
            if (this.state != 124 && this.state != 125) {
                // States 126 and 127 repaint black and cover it with the ad, hiding the title
                // drawn earlier.
                if (this.state >= 126) {
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    this.graphics.drawImage(this.adImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The soft-key captions are drawn only while no exit dialog exists. The right
                    // caption depends on the state, and the left one is the same for both.
                    if (this.confirmDialog == null) {
                        if (this.state == 126) {
                            // Soft-key labels are hidden while the exit dialog is shown.
                            Display2.drawOutlinedString("返回", this.screenWidth - 1, this.screenHeight - 6, 16777215, 0, Graphics.RIGHT | Graphics.BOTTOM, this.graphics);
                        } else {
                            Display2.drawOutlinedString("退出游戏", this.screenWidth - 1, this.screenHeight - 6, 16777215, 0, Graphics.RIGHT | Graphics.BOTTOM, this.graphics);
                        }

                        Display2.drawOutlinedString("访问官网", 1, this.screenHeight - 6, 16777215, 0, Graphics.LEFT | Graphics.BOTTOM, this.graphics);
                    }
                }

            } else {
                // States 124 and 125 show only a black screen.
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            }
        } else {
            // scroll the list so the selected option stays visible
            if (selectedIndex < this.visibleCount) {
                firstVisible = 0;
            } else {
                firstVisible = selectedIndex - this.visibleCount + 1;
            }

            // Every row uses the background image's height plus a 2 px gap.
            int rowHeight = this.optionImages[0].getHeight() + 2;
            int rowY;
            int listTop;
            listTop = rowY = this.screenHeight - (Display2.fontHeight + this.visibleCount * rowHeight + 2);

            for (int row = 0; row < this.visibleCount; ++row) {
                this.graphics.drawImage(this.optionImages[0], this.screenWidth >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
                // The +1 skips the background image, matching the slot numbering of optionOrder.
                this.graphics.drawImage(this.optionImages[row + 1 + firstVisible], this.screenWidth >> 1, rowY, Graphics.HCENTER | Graphics.VCENTER);
                if (selectedIndex == row + firstVisible) {
                    // The two stars sit just inside the left and right edges of the row
                    // background, and only on the selected row.
                    this.starSprite.draw((this.screenWidth - this.optionImages[0].getWidth() >> 1) + 16, rowY, this.graphics);
                    this.starSprite.draw((this.screenWidth >> 1) + (this.optionImages[0].getWidth() >> 1) - 12, rowY, this.graphics);
                    // Restores the full-screen clip after the star draws, before the next row is
                    // painted.
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.starSprite.nextFrame();
                }

                rowY += rowHeight;
            }

            // Arrows appear only when the list scrolls. With 8 options and firstVisible 5, 5 + 3
            // is not below 8, so no down arrow is drawn.
            if (this.visibleCount != this.optionCount) {
                if (firstVisible > 0) {
                    this.upArrowSprite.draw((this.screenWidth >> 1) - 6, listTop - 12, this.graphics);
                    this.upArrowSprite.nextFrame();
                }

                if (firstVisible + this.visibleCount < this.optionCount) {
                    this.downArrowSprite.draw((this.screenWidth >> 1) - 6, rowY - 12, this.graphics);
                    this.downArrowSprite.nextFrame();
                }

                // Resets the clip after the arrow sprites so later drawing is not cut.
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

        }
    }

    /**
     * Dispatches on widget identity. The confirmed exit dialog requests the web page, appending
     * GameScreen.encodedKey as a query parameter, and quits. If the request throws, the trace is
     * printed and the game keeps running.
     */
    public final void onConfirm(Widget widget) {
        if (widget == this.confirmDialog) {
            try {
                this.gameView.getMidlet().platformRequest(new StringBuffer().append("http://www.game-studio.example/wap/xy/?gameCode=").append(GameScreen.encodedKey).toString());
                ((GameMIDlet)this.gameView.getMidlet()).quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            byte slot;
            if (widget == this.loadMenu) {
                // The selection is the slot index 0..2. Only a slot whose flag is exactly 1 loads;
                // otherwise the menu stays open.
                slot = (byte)this.loadMenu.getSelected();
                if (GameScreen.globalData[slot + 1] == 1) {
                    GameScreen.currentSlot = slot;
                    this.gameView.requestState((byte)4);
                }

                this.gameView.clearKeys();
            } else if (widget == this.settingsMenu) {
                // getCode returns the flag given to the selected row: 0 toggles sound and 1
                // toggles move speed. The label is rewritten to the new setting.
                if (this.settingsMenu.getCode() == 0) {
                    if (GameScreen.isMusicOn()) {
                        GameScreen.setGlobalFlags((byte)0);
                        this.settingsMenu.setItem("声音已关", this.settingsMenu.getSelected());
                    } else {
                        GameScreen.setGlobalFlags((byte)1);
                        this.settingsMenu.setItem("声音已开", this.settingsMenu.getSelected());
                    }
                } else if (this.settingsMenu.getCode() == 1) {
                    if (GameScreen.isFastMove()) {
                        // The code pairs mode 4 with the slow label and mode 8 with the fast
                        // label.
                        GameScreen.setGlobalMode((byte)4);
                        this.settingsMenu.setItem("移动速度-慢", this.settingsMenu.getSelected());
                    } else {
                        GameScreen.setGlobalMode((byte)8);
                        this.settingsMenu.setItem("移动速度-快", this.settingsMenu.getSelected());
                    }
                }

                // The settings menu closes after every single toggle, and the menu soft keys come
                // back.
                this.settingsMenu = null;
                this.gameView.resumeScene();
                this.gameView.clearKeys();
                this.gameView.setSoftKeys((byte)0, (byte)-1);
            } else if (widget == this.storyPanel) {
                // Confirm turns the text box to its next page. Only cancel closes it.
                this.storyPanel.advance();
            }
        }

    }

    /**
     * Each branch drops its widget reference and resumes the scene underneath. Other widgets also
     * restore the menu soft keys.
     */
    public final void onCancel(Widget widget) {
        if (widget == this.confirmDialog) {
            this.confirmDialog = null;
            this.gameView.resumeScene();
            this.gameView.clearKeys();
            // States 126 and 127 keep the ad's soft keys. State 125 quits, and state 124 returns
            // to the menu.
            if (this.state == 126) {
                this.gameView.setSoftKeys((byte)0, (byte)1);
            } else if (this.state == 127) {
                this.gameView.setSoftKeys((byte)0, (byte)1);
            } else {
                if (this.state == 125) {
                    ((GameMIDlet)this.gameView.getMidlet()).quit();
                    return;
                }

                if (this.state == 124) {
                    this.gameView.setSoftKeys((byte)0, (byte)-1);
                    this.state = 2;
                }
            }
        } else if (widget == this.loadMenu) {
            this.loadMenu = null;
            this.gameView.resumeScene();
            this.gameView.clearKeys();
            this.gameView.setSoftKeys((byte)0, (byte)-1);
        } else if (widget == this.settingsMenu) {
            this.settingsMenu = null;
            this.gameView.resumeScene();
            this.gameView.clearKeys();
            this.gameView.setSoftKeys((byte)0, (byte)-1);
        } else if (widget == this.storyPanel) {
            this.storyPanel = null;
            this.gameView.resumeScene();
            this.gameView.clearKeys();
            this.gameView.setSoftKeys((byte)0, (byte)-1);
        }

    }

    public final void onSelect(Widget widget) {
        // Selecting behaves exactly like confirming.
        this.onConfirm(widget);
    }

    public final void onShow() {
        if (this.soundPaused) {
            // Fetches the screen graphics again before resuming.
            this.graphics = this.gameView.getScreenGraphics();
            // Bit 0 of globalData[0] is the sound flag. Sound resumes only if it is set,
            // although pausing always sets soundPaused.
            if ((GameScreen.globalData[0] & 1) != 0) {
                SoundPlayer.resume();
            }

            this.soundPaused = false;
        }
    }

    public final void onHide() {
        if (!this.soundPaused) {
            // Pauses sound on the first hide and sets soundPaused so that onShow knows to resume.
            SoundPlayer.pause();
            this.soundPaused = true;
        }
    }

    private void openExitDialog() {
        // Creates the dialog once and reuses it. onCancel nulls it, so the next request builds a
        // fresh one.
        if (this.confirmDialog == null) {
            this.confirmDialog = new ItemMenu("你要退出游戏并访问官方网站吗？", "温馨提示", 3, this.gameView);
            this.confirmDialog.setListener(this);
            this.confirmDialog.setSoftKeys((byte)0, (byte)1);
        }

        // Pushes the dialog as the active scene. Its answers arrive in onConfirm or onCancel.
        this.gameView.setScene(this.confirmDialog);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            // OK is ignored while either trimmed field is empty, and the form stays on screen.
            if (this.passwordField.getString().trim().equals("") || this.accountIdField.getString().trim().equals("")) {
                return;
            }

            String accountId = this.accountIdField.getString().trim();
            String password = this.passwordField.getString().trim();
            Display2.initSaveData();
            // The stored ID is cleared before saveAccount stores the entered values.
            Display2.saveLabel("");
            // Stores the trimmed ID and password, then closes the store before returning to the
            // canvas.
            Display2.saveAccount(accountId, password);
            Display2.closeSaveData();
            ((GameMIDlet)this.gameView.getMidlet()).display.setCurrent(this.gameView);
            this.accountForm = null;
            this.okCommand = null;
            this.cancelCommand = null;
        } else if (command == this.cancelCommand) {
            ((GameMIDlet)this.gameView.getMidlet()).display.setCurrent(this.gameView);
            this.accountForm = null;
            this.okCommand = null;
            this.cancelCommand = null;
        }

    }
}
