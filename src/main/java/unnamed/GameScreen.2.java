package unnamed;

import app.GameState;
import app.Display2;
import app.scene.ChatBox;
import app.scene.Listener;
import app.scene.MessageBox;
import app.scene.OptionList;
import app.scene.Widget;
import app.util.ByteUtil;
import app.util.RecordStoreUtil;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主场景类.
 * <p>
 * 管理地图视图、队伍、各类菜单与存档。
 * </p>
 */
public final class GameScreen implements GameState, Listener, Runnable, CommandListener {

    /** 命令菜单的命令编号 */
    private byte[] dataBuffer;
    /** 载入游戏菜单的命令编号 */
    private byte[] effectBuffer;
    /** 显示引擎引用 */
    Display2 display;
    /** 地图实例 */
    private TileMap map;
    /** 视区宽度(像素) */
    int viewWidth;
    /** 视区高度(像素) */
    int viewHeight;
    /** 摄像机X坐标(地图像素) */
    int cameraX;
    /** 摄像机Y坐标(地图像素) */
    int cameraY;
    /** 消息框 */
    ChatBox messageBox;
    /** 命令菜单 */
    private OptionList dialogMenu;
    /** 载入游戏菜单 */
    private OptionList actionMenu;
    /** 资料菜单 */
    private OptionList backCommand;
    /** 技能菜单 */
    private OptionList confirmMenu;
    /** 选项菜单 */
    private OptionList exitCommand;
    /** 物品分类菜单 */
    private OptionList charMenu;
    /** 战斗中关闭对话框后重新显示的菜单 */
    private OptionList helpCommand;
    /** 菜单列表 */
    private OptionList equipSelect;
    /** 选择列表 */
    ItemListScreen choiceMenu;
    /** 角色详情界面 */
    private CharacterDetailScreen battleMenu;
    /** 物品菜单 */
    ItemMenu resources;
    /** 游戏画笔 */
    Graphics graphics;
    /** 队员精灵数组(最多4个队员) */
    Sprite[] characters;
    /** 队员ID数组 */
    private byte[] heroIds;
    /** 队员数量 */
    byte heroCount;
    /** 标志位数组 */
    private byte[] flags;
    /** 扩展整数数组 */
    private int[] extraInts;
    /** 物品数量数组(128种) */
    short[] itemCounts;
    /** 装备栏数组(每个角色两个栏位) */
    byte[] buffer2;
    /** 当前存档槽位 */
    static byte currentSlot = -1;
    /** 存档槽位标签(三个槽位) */
    static String[] labels = {"\u65e0", "\u65e0", "\u65e0"}; // "无"
    /** 存档状态数据, 从下标1起标记各槽位是否已有记录 */
    static byte[] defaultRoleData = {17, 0, 0, 0, 4, 0};
    /** 载入存档后用于恢复状态的值 */
    private byte sentinel;
    /** 当前地图ID */
    private byte currentMap;
    /** 脏标记 */
    boolean dirty;
    /** 当前激活的角色 */
    private Entity activeHero;
    /** 标志位 */
    boolean busy2;
    /** 角色缓存 */
    private Hashtable cache;
    /** 游戏模式 */
    byte mode;
    /** 单位记录数组 */
    UnitRecord[] enemies;
    /** 战斗标志 */
    boolean inBattle;
    /** 战斗成员数组 */
    byte[] battleMembers;
    /** 可达范围计算器 */
    private ReachMap pathfinder;
    /** 计算移动范围时角色所在的X格 */
    private byte cursorX;
    /** 计算移动范围时角色所在的Y格 */
    private byte cursorY;
    /** 计算移动范围时角色的朝向 */
    private byte cursorLevel;
    /** 当前格子值 */
    byte cursorTile;
    /** 当前行动阶段 */
    byte phase;

    /**
     * 将摄像机移动到目标角色位置
     * @param target 目标角色实体
     * @param speed  滚动速度, 大于0时带滚动效果
     */
    final void centerCamera(Entity target, int speed) {
        if (target == null) {
            return;
        }
        // Tile coordinates become map pixels by shifting left 4, so one tile is 16 pixels; tile
        // (3, 5) is pixel (48, 80).
        int unitScreenX = target.tileX << 4;
        int unitScreenY = target.tileY << 4;
        // The camera is placed so the unit's sprite is centred: half the view minus half the
        // sprite size. With a 176-pixel view, animTicks 16 and tileX 10, cameraX = 160 - (88 - 8)
        // = 80.
        int cameraX = unitScreenX - (viewWidth / 2 - target.animTicks / 2);
        int cameraY = unitScreenY - (viewHeight / 2 - target.walkFrames / 2);
        // Slide offsets are cleared first so the centred path leaves none behind; only the clamped
        // paths below set them again.
        target.slideX = 0;
        target.slideY = 0;
        // Centring is used only when the whole view fits inside the map. The right and bottom
        // edges use a strict less-than, so a camera that touches the map edge exactly takes the
        // clamped path.
        if (cameraX >= 0 && cameraX + viewWidth < map.maxPixelX && cameraY >= 0 && cameraY + viewHeight < map.maxPixelY) {
            // The scroll must run before centerOn, because paintView animates from the old camera
            // fields to the new position.
            if (speed > 0) {
                paintView(this.cameraX, this.cameraY, cameraX, cameraY, speed);
            }
            map.centerOn(cameraX, cameraY);
            target.setOffsetX(viewWidth / 2 - target.animTicks / 2);
            target.setOffsetY(viewHeight / 2 - target.walkFrames / 2);
            return;
        }
        int finalCameraX;
        int offsetX;
        // At the left edge the camera is pinned to 0 and the unit is drawn at its own pixel X.
        // slideX becomes negative by the distance the unit sits left of the view centre.
        if (cameraX < 0) {
            finalCameraX = 0;
            offsetX = unitScreenX;
            target.slideX = -(viewWidth / 2 - target.animTicks / 2 - offsetX);
        } else if (cameraX + viewWidth >= map.maxPixelX) {
            finalCameraX = map.maxPixelX - viewWidth;
            target.slideX = unitScreenX - (finalCameraX + (viewWidth / 2 - target.animTicks / 2));
            offsetX = target.slideX + (viewWidth / 2 - target.animTicks / 2);
        } else {
            finalCameraX = cameraX;
            offsetX = viewWidth / 2 - target.animTicks / 2;
        }
        int finalCameraY;
        int offsetY;
        if (cameraY < 0) {
            // A map shorter than the view gives a negative camera Y, computed as (mapHeight -
            // viewHeight) >> 1 so the map is centred vertically. With a map 160 high and a view
            // 208 high, cameraY = -24.
            if (map.maxPixelY < viewHeight) {
                finalCameraY = map.maxPixelY - viewHeight >> 1;
                offsetY = unitScreenY - finalCameraY;
            } else {
                finalCameraY = 0;
                offsetY = unitScreenY;
            }
            // slideY is negative by how far the unit sits above the view centre, matching the
            // horizontal rule.
            target.slideY = -(viewHeight / 2 - target.walkFrames / 2 - offsetY);
        } else if (cameraY + viewHeight >= map.maxPixelY) {
            // The short-map case repeats here so a map shorter than the view is centred whichever
            // edge check triggers.
            if (map.maxPixelY < viewHeight) {
                finalCameraY = map.maxPixelY - viewHeight >> 1;
            } else {
                finalCameraY = map.maxPixelY - viewHeight;
            }
            target.slideY = unitScreenY - (finalCameraY + (viewHeight / 2 - target.walkFrames / 2));
            offsetY = target.slideY + (viewHeight / 2 - target.walkFrames / 2);
        } else {
            finalCameraY = cameraY;
            offsetY = viewHeight / 2 - target.walkFrames / 2;
        }
        // Each slide is rounded toward zero to a multiple of moveStep, so step-wise movement can
        // reach it exactly. With slide -37 and step 4, -37 % 4 is -1, giving -36.
        target.slideX = target.slideX - (target.slideX % target.moveStep);
        target.slideY = target.slideY - (target.slideY % target.moveStep);
        if (speed > 0) {
            paintView(this.cameraX, this.cameraY, finalCameraX, finalCameraY, speed);
        }
        map.centerOn(finalCameraX, finalCameraY);
        target.setOffsetX(offsetX);
        target.setOffsetY(offsetY);
    }

    /**
     * 恢复到战斗菜单或回到游戏状态
     */
    private void resumeMenu() {
        // Outside battle this closes the widget and returns to state 3. In battle it shows
        // helpCommand again, but only when that menu exists and the active unit is a Sprite.
        if (!this.inBattle) {
            this.display.closeWidget();
            this.display.setState((byte) 3, (byte) -1);
        } else if (this.helpCommand == null || !(this.activeHero instanceof Sprite)) {
            this.display.closeWidget();
        } else {
            this.display.showWidget(this.helpCommand);
        }
    }

    /**
     * 显示消息
     * @param message 消息文本
     */
    private synchronized void postMessage(String message) {
        // Setting the dirty flag makes the next frame redraw the message box. Both methods are
        // synchronized so that appending and flagging happen together with other threads.
        this.messageBox.append(message, 0);
        this.dirty = true;
    }

    /**
     * 显示带标题的消息
     * @param title   消息标题
     * @param message 消息文本
     */
    private synchronized void postTitledMessage(String title, String message) {
        this.messageBox.appendTitled(title, message);
        this.dirty = true;
    }

    /**
     * 增加物品数量
     * @param itemType   物品类型
     * @param amount     增加数量
     */
    final void addItem(int itemType, int amount) {
        // There is no upper bound check. A short count can wrap past 32767.
        itemCounts[itemType] += amount;
    }

    /**
     * 减少物品数量
     * @param itemType 物品类型
     * @param amount   减少数量，为0则清零
     */
    final void removeItem(int itemType, int amount) {
        // An amount of 0 means "remove all" rather than "remove nothing".
        if (amount == 0) {
            itemCounts[itemType] = 0;
            return;
        }
        itemCounts[itemType] -= amount;
        // The count is clamped so it never stays negative when the amount is larger than what is
        // held.
        if (itemCounts[itemType] < 0) {
            itemCounts[itemType] = 0;
        }
    }

    /**
     * 卸下装备并放回背包
     * @param member 角色编号
     * @param slot   装备槽位(0=第一栏, 其他=第二栏)
     */
    final void unequip(byte member, byte slot) {
        byte currentEquip;
        if (slot == 0) {
            // Equipment for member m sits at buffer2[2m] for the first slot and buffer2[2m+1] for
            // the second, so member 2 uses indices 4 and 5.
            currentEquip = buffer2[member << 1];
            buffer2[member << 1] = 0;
        } else {
            currentEquip = buffer2[(member << 1) + 1];
            buffer2[(member << 1) + 1] = 0;
        }
        // 0 marks an empty slot, so nothing is returned to the bag for it.
        if (currentEquip != 0) {
            addItem(currentEquip, 1);
        }
    }

    /**
     * 获取所有队员名称数组
     * @return 名称数组
     */
    private String[] getMemberNames() {
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            if (this.characters[i] != null) {
                names[i] = this.characters[i].name;
            } else {
                names[i] = "-";
            }
        }
        return names;
    }

    /**
     * 获取所有队员ID数组
     * @return ID数组, 空位为-127
     */
    private byte[] getMemberIds() {
        byte[] ids = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (this.characters[i] != null) {
                ids[i] = (byte) this.characters[i].entityId;
            } else {
                // -127 marks an empty party position in the id list passed to the menu, paired
                // with the "-" name.
                ids[i] = -127;
            }
        }
        return ids;
    }

    /**
     * 执行菜单命令
     * @param command 命令编号
     */
    private void handleCommand(byte command) {
        String[] equipNames;
        switch (command) {
            case 0:
                this.backCommand = new OptionList(getMemberNames(), null, "\u8d44\u6599", getMemberIds(), this.display); // "资料"
                this.backCommand.setSoftKeys((byte) 0, (byte) 1);
                this.backCommand.setVisibleRows(5);
                this.backCommand.setWidth(this.viewWidth >> 1);
                this.backCommand.setPosition(0, this.viewHeight - this.backCommand.getHeight());
                this.backCommand.setListener(this);
                this.display.showWidget(this.backCommand);
                return;
            case 1:
            case 42:
                equipNames = ItemDef.getCategoryNames();
                this.charMenu = new OptionList(equipNames, null, null, ItemDef.getCategoryTypes(), this.display);
                this.charMenu.setListener(this);
                // The width is taken from the first category name only, plus 12 pixels and the
                // margin on both sides.
                this.charMenu.setWidth(Display2.stringWidth(equipNames[0]) + 12 + (Widget.getMargin() << 1));
                this.charMenu.setPosition(0, this.viewHeight - this.charMenu.getHeight());
                this.charMenu.setSoftKeys((byte) 0, (byte) 1);
                this.display.showWidget(this.charMenu);
                return;
            case 2:
                this.confirmMenu = new OptionList(getMemberNames(), null, "\u6280\u80fd", getMemberIds(), this.display); // "技能"
                this.confirmMenu.setSoftKeys((byte) 0, (byte) 1);
                this.confirmMenu.setVisibleRows(5);
                this.confirmMenu.setWidth(this.viewWidth >> 1);
                this.confirmMenu.setPosition(0, this.viewHeight - this.confirmMenu.getHeight());
                this.confirmMenu.setListener(this);
                this.display.showWidget(this.confirmMenu);
                return;
            case 3:
                equipNames = readNames(this.dataBuffer);
                this.dialogMenu = new OptionList(equipNames, null, null, this.dataBuffer, this.display);
                this.dialogMenu.setWidth(Display2.stringWidth(equipNames[0]) + (Widget.getMargin() << 1) + 12);
                this.dialogMenu.setPosition(0, this.viewHeight - this.dialogMenu.getHeight());
                this.dialogMenu.setListener(this);
                this.dialogMenu.setSoftKeys((byte) 0, (byte) 1);
                this.display.showWidget(this.dialogMenu);
                return;
            case 4:
                // A return of 0 is the confirm key, which clears the screen and closes the game.
                // Any other key goes back to the previous menu.
                if (this.askConfirm("\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417?", (byte) 0, (byte) 1, true, true, true) != 0) { // "你确定要退出游戏吗?"
                    resumeMenu();
                    return;
                } else {
                    clearScreen(this.graphics);
                    this.closeScreen();
                    return;
                }
            case 5:
                applyItemType(this.choiceMenu.getSelection());
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            case 21:
                this.showSaveMenu();
                return;
            case 22:
                this.actionMenu = new OptionList(new String[]{GameScreen.labels[0], GameScreen.labels[1], GameScreen.labels[2]}, null, "\u8f7d\u5165\u6e38\u620f", this.effectBuffer, this.display); // "载入游戏"
                this.actionMenu.setVisibleRows(this.actionMenu.getItemCount() + 1);
                this.actionMenu.setListener(this);
                this.actionMenu.setSoftKeys((byte) 0, (byte) 1);
                this.display.showWidget(this.actionMenu);
                return;
            case 23:
            case 24:
            case 25: {
                // Commands 23 to 25 save to slots 0 to 2. defaultRoleData[slot+1] equal to 1 means
                // the slot already holds a record, and only then is overwriting confirmed.
                int slot = command - 23;
                if (defaultRoleData[slot + 1] != 1
                        || this.askConfirm("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1, true, true, true) != 1) { // "你确定要覆盖原来的记录吗?"
                    try {
                        // How the store is opened depends on the slot state: with no slot loaded
                        // it is prepared fresh, with a different slot loaded that store is
                        // migrated to the new name, and with the same slot it is reopened.
                        if (currentSlot == -1) {
                            RecordStoreUtil.prepareStore(new StringBuffer().append("slot").append(slot).toString(), 5);
                        } else if (currentSlot != slot) {
                            RecordStoreUtil.migrateStore(new StringBuffer().append("slot").append((int) currentSlot).toString(), new StringBuffer().append("slot").append(slot).toString());
                        } else {
                            RecordStoreUtil.createStore(new StringBuffer().append("slot").append(slot).toString(), 5, null);
                        }
                        ByteArrayOutputStream info = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(info);
                        // Record 1 layout: marker 1, map id, flags, 128 shorts of item counts,
                        // equipment bytes, hero count with its ids, and an int count followed by
                        // that many ints. Loading must read these fields in the same order.
                        dataOutputStream.writeByte(1);
                        dataOutputStream.writeByte(this.currentMap);
                        for (int i = 0; i < this.flags.length; i++) {
                            dataOutputStream.writeByte(this.flags[i]);
                        }
                        for (int i = 0; i < 128; i++) {
                            dataOutputStream.writeShort(this.itemCounts[i]);
                        }
                        for (int i = 0; i < this.buffer2.length; i++) {
                            dataOutputStream.writeByte(this.buffer2[i]);
                        }
                        dataOutputStream.writeByte(this.heroCount);
                        for (int i = 0; i < this.heroCount; i++) {
                            dataOutputStream.writeByte(this.heroIds[i]);
                        }
                        if (this.extraInts != null) {
                            // The extra-int count is stored in one byte, so its length must fit a
                            // signed byte. A count of 0 stands for a null array.
                            dataOutputStream.writeByte(ByteUtil.toSignedByte(this.extraInts.length));
                            for (int i = 0; i < this.extraInts.length; i++) {
                                dataOutputStream.writeInt(this.extraInts[i]);
                            }
                        } else {
                            dataOutputStream.writeByte(0);
                        }
                        RecordStoreUtil.saveRecord(info.toByteArray(), 1);
                        // Each party member and each cached sprite goes in record 2 + entityId. A
                        // cached sprite with the same id as a member overwrites that member's
                        // record.
                        for (int i = 0; i < this.heroCount; i++) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(out);
                            this.characters[i].writeFields(dos);
                            RecordStoreUtil.saveRecord(out.toByteArray(), 2 + this.characters[i].entityId);
                        }
                        if (this.cache != null) {
                            Enumeration enumeration = this.cache.elements();
                            while (enumeration.hasMoreElements()) {
                                Sprite sprite = (Sprite) enumeration.nextElement();
                                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                                sprite.writeFields(new DataOutputStream(out2));
                                RecordStoreUtil.saveRecord(out2.toByteArray(), 2 + sprite.entityId);
                            }
                        }
                        // The slot store is closed before global000 is opened, because
                        // RecordStoreUtil works through one current store.
                        RecordStoreUtil.closeStore();
                        // The slot is marked as used before the label is written, so refreshSlots
                        // stores the new state.
                        defaultRoleData[slot + 1] = 1;
                        RecordStoreUtil.createStore("global000", 1, null);
                        Calendar now = Calendar.getInstance(TimeZone.getDefault());
                        String year = String.valueOf(now.get(1));
                        String month = String.valueOf(now.get(2) + 1);
                        String day = String.valueOf(now.get(5));
                        String hour = String.valueOf(now.get(11));
                        String minute = String.valueOf(now.get(12));
                        String second = String.valueOf(now.get(13));
                        String label = new StringBuffer().append(hour).append(":").append(minute).append(":").append(second)
                                .append(" ").toString();
                        // All four branches build the same "h:m:s y-m-d" text without zero
                        // padding. For example, 9:05:03 on 2 March gives "9:5:3 " followed by the
                        // date.
                        if (now.get(2) + 1 <= 9 && now.get(5) <= 9) {
                            label = new StringBuffer().append(label).append(year).append("-").append(month).append("-")
                                    .append(day).toString();
                        } else if (now.get(2) + 1 > 9 && now.get(5) > 9) {
                            label = new StringBuffer().append(label).append(year).append("-").append(month).append("-")
                                    .append(day).toString();
                        } else if (now.get(2) + 1 <= 9 && now.get(5) > 9) {
                            label = new StringBuffer().append(label).append(year).append("-").append(month).append("-")
                                    .append(day).toString();
                        } else if (now.get(2) + 1 > 9 && now.get(5) <= 9) {
                            label = new StringBuffer().append(label).append(year).append("-").append(month).append("-")
                                    .append(day).toString();
                        }
                        labels[slot] = label;
                        this.refreshSlots();
                        RecordStoreUtil.closeStore();
                        this.askConfirm("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true, true); // "记录已经保存!"
                        // currentSlot changes only after a save succeeds, so a failed write keeps
                        // the old slot as the migrate source.
                        currentSlot = (byte) slot;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // The sprite cache is dropped after every save attempt, whether it succeeded,
                // failed or was cancelled.
                if (this.cache != null) {
                    this.cache.clear();
                    this.cache = null;
                    return;
                }
                return;
            }
            case 26:
            case 27:
            case 28: {
                byte slot = (byte) (command - 26);
                // Commands 26 to 28 load slots 0 to 2. An empty slot is ignored with no feedback.
                if (defaultRoleData[slot + 1] != 1) {
                    return;
                }
                this.display.closeWidget();
                clearScreen(this.graphics);
                this.actionMenu = null;
                this.dialogMenu = null;
                // Party data, extra ints and item counts are reset before loadSlot runs, so
                // nothing from the current game survives into the loaded one.
                this.characters = null;
                this.extraInts = null;
                this.releaseResources();
                for (int i = 0; i < 128; i++) {
                    this.itemCounts[i] = 0;
                }
                currentSlot = slot;
                this.loadSlot((int) slot);
                // restoreState uses the sentinel value that loadSlot is expected to have set.
                this.restoreState(this.sentinel, false);
                this.display.setState((byte) 3, (byte) -1);
                if (this.cache != null) {
                    this.cache.clear();
                    this.cache = null;
                    return;
                }
                return;
            }
            case 29:
                return;
            case 30:
                return;
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                return;
            case 38: {
                // Move range is speed/10 plus reserved. For party ids up to 4, the agility bonus
                // of the second equipment slot is added, and the result is capped at 7.
                int range = this.activeHero.speed / 10 + this.activeHero.reserved;
                if (this.activeHero.entityId <= 4) {
                    ItemDef equip = ItemDef.findItem(this.buffer2[(this.activeHero.entityId << 1) + 1]);
                    range += equip != null ? equip.agilityBonus : 0;
                }
                if (range > 7) {
                    range = 7;
                }
                byte[][] zoneGrid = new byte[this.map.height][this.map.width];
                // The cell buffer holds half of a (2r-1)² square plus one, times two. For r = 7
                // that is a side of 13, an area of 169, and (84+1)*2 = 170 cells.
                int side = (range << 1) - 1;
                int area = side * side;
                byte[][] cells = new byte[((area >> 1) + 1) << 1][2];
                this.pathfinder.reset(0);
                this.pathfinder.fill(zoneGrid, (byte) this.activeHero.tileX, (byte) this.activeHero.tileY, range, 4, 0, cells);
                this.activeHero.setZoneGrid(zoneGrid);
                this.map.rangeGrid = zoneGrid;
                // The unit's tile and facing are saved so the move choice can be cancelled and
                // restored.
                this.cursorX = (byte) this.activeHero.tileX;
                this.cursorY = (byte) this.activeHero.tileY;
                this.cursorLevel = (byte) this.activeHero.facing;
                this.display.closeWidget();
                this.display.setState((byte) 0, (byte) 1);
                return;
            }
            case 39:
                this.showRoleSkills();
                return;
            case 43:
                this.showDetail((Sprite) this.activeHero);
                return;
            case 44:
                this.finishUnit(this.activeHero);
                this.deselectUnit();
                return;
            case 48: {
                String[] stringArray;
                byte[] menuItems;
                if (!this.inBattle) {
                    // Outside battle the options menu leaves out the exit entry (command 4).
                    stringArray = new String[]{isSoundOn() ? "\u58f0\u97f3\u5df2\u5f00" : "\u58f0\u97f3\u5df2\u5173", isFastMove() ? "\u79fb\u52a8\u901f\u5ea6-\u5feb" : "\u79fb\u52a8\u901f\u5ea6-\u6162"}; // "声音已开", "声音已关", "移动速度-快", "移动速度-慢"
                    menuItems = new byte[]{19, 20};
                } else {
                    stringArray = new String[]{isSoundOn() ? "\u58f0\u97f3\u5df2\u5f00" : "\u58f0\u97f3\u5df2\u5173", isFastMove() ? "\u79fb\u52a8\u901f\u5ea6-\u5feb" : "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u9000\u51fa"}; // "声音已开", "声音已关", "移动速度-快", "移动速度-慢", "退出"
                    menuItems = new byte[]{19, 20, 4};
                }
                this.exitCommand = new OptionList(stringArray, null, "\u9009\u9879", menuItems, this.display); // "选项"
                this.exitCommand.setSoftKeys((byte) 0, (byte) 1);
                this.exitCommand.setVisibleRows(stringArray.length + 1);
                this.exitCommand.setListener(this);
                this.display.showWidget(this.exitCommand);
                return;
            }
            case 49:
                this.busy2 = true;
                this.openShop(114);
                this.openShop(115);
                this.openShop(116);
                this.openShop(117);
                this.openShop(118);
                this.openShop(119);
                this.openShop(120);
                this.openShop(121);
                this.openShop(122);
                this.openShop(123);
                this.openShop(127);
                this.repaintShop();
                return;
            default:
                break;
        }
    }

    /**
     * 显示类型为3的提示框并等待按键
     * @param message        提示消息
     * @param keyA           未使用, 第一个键固定为0
     * @param keyB           第二个键, -1表示不响应
     * @param closeOnConfirm 按第一个键后是否恢复菜单而不是返回原界面
     * @param closeOnCancel  按第二个键后是否恢复菜单而不是返回原界面
     * @param redrawScene    等待时是否更新并重绘场景
     * @return 0=第一个键, 1=第二个键
     */
    final int askConfirm(String message, byte keyA, byte keyB, boolean closeOnConfirm, boolean closeOnCancel, boolean redrawScene) {
        // keyA is ignored; prompts from here always accept key 32 as the first key.
        return showPrompt(3, message, (byte) 0, keyB, closeOnConfirm, closeOnCancel, redrawScene);
    }

    /**
     * 显示提示消息框(阻塞式)
     * @param messageType    消息框类型
     * @param message        消息文本
     * @param keyA           第一个键, -1表示只响应键值16
     * @param keyB           第二个键, -1表示不响应
     * @param closeOnConfirm 按第一个键后是否恢复菜单而不是返回原界面
     * @param closeOnCancel  按第二个键后是否恢复菜单而不是返回原界面
     * @param redrawScene    等待时是否更新并重绘场景
     * @return 0=第一个键, 1=第二个键
     */
    final int showPrompt(int messageType, String message, byte keyA, byte keyB, boolean closeOnConfirm, boolean closeOnCancel, boolean redrawScene) {
        Widget prompt = new MessageBox(message, null, messageType, this.display);
        Widget previous = this.display.currentWidget();
        prompt.setListener(this);
        prompt.setSoftKeys(keyA, keyB);
        this.display.showWidget(prompt);
        int result = -1;
        while (true) {
            if (result == -1) {
                int key = this.display.pollKey();
                // Key 16 always confirms, even when keyA is -1. Because && binds tighter than ||,
                // it is only key 32 that depends on keyA.
                if (keyA != -1 && key == 32 || key == 16) {
                    if (previous != null && !closeOnConfirm) {
                        this.display.showWidget(previous);
                    } else {
                        this.resumeMenu();
                    }
                    result = 0;
                } else if (keyB != -1 && key == 64) {
                    if (previous != null && !closeOnCancel) {
                        this.display.showWidget(previous);
                    } else {
                        this.resumeMenu();
                    }
                    result = 1;
                }
            } else if (this.display.activeWidget() == null) {
                return result;
            }
            if (redrawScene) {
                Entity.updateAll();
                this.drawScene(this.graphics);
            }
            this.display.refresh();
            // The 16 ms sleep gives roughly 60 frames per second while the prompt blocks the
            // calling thread.
            sleep(16L);
        }
    }

    /**
     * 线程休眠辅助方法
     * @param milliseconds 休眠毫秒数
     */
    static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开角色详情界面
     * @param actor 要查看的角色
     */
    private void showDetail(Sprite actor) {
        int width = this.viewWidth;
        // The height is capped at 240 and the detail screen is centred vertically in the view.
        int height = this.viewHeight > 240 ? 240 : this.viewHeight;
        this.battleMenu = new CharacterDetailScreen(this, this.display, width, height);
        this.battleMenu.setOrigin(0, (this.viewHeight - height) >> 1);
        this.battleMenu.setListener(this);
        // -1 turns off the first soft key, so only key 1 (back) responds.
        this.battleMenu.setSoftKeys((byte) -1, (byte) 1);
        this.battleMenu.setUnit(actor);
        this.display.showWidget(this.battleMenu);
    }
}
