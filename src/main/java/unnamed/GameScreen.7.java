package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.app.Display2;
import game.app.GameState;
import app.scene.ChatBox;
import app.scene.Listener;
import app.scene.OptionList;
import app.scene.Widget;
import app.util.ByteUtil;

public final class GameScreen implements GameState, Listener, Runnable, CommandListener {
    Display2 screen;
    
    private Board map; // 地图对象
    
    int viewWidth;
    int viewHeight;
    int cameraX;
    int cameraY;
    ChatBox messageBox;
    
    private OptionList optionList;
    
    ItemListScreen choiceMenu;
    
    private CharacterDetailScreen battleMenu;
    
    UpgradePanel resources;
    Graphics graphics;
    
    Sprite[] characters;
    private byte[] heroIds;
    byte heroCount;
    private byte[] flags;
    private int[] extraInts;
    private byte[] recruitedIds;
    short[] itemCounts;
    byte[] buffer2;
    
    static byte[] defaultRoleData = {17, 0, 0, 0, 4, 0};
    
    private byte currentMap;
    
    private int recruitCount;
    
    private boolean skipNextTransition;
    boolean dirty;
    
    private String[] hintLines;
    private byte hintIndex;
    private long hintTime;
    
    private Image background;
    private int digitWidth;
    private int digitHeight;
    
    private static int animFrame;
    private int animPhase;
    
    boolean battleRunning;
    private int turns;
    private int inputMode;
    private byte nextArea;
    
    boolean busy2;
    
    private int enemyCount;
    boolean inBattle;
    private int allyCount;
    private String liveKey;

    final void drawHintBar(int progress, int x, int y) {
        // The hint text is rebuilt only when the hint index changes and the last rebuild was at
        // least 5 seconds ago; otherwise the previous wrapped lines keep being drawn. hintLines
        // must already be set before the first call with an unchanged index.
        if (progress != this.hintIndex && System.currentTimeMillis() - this.hintTime >= 5000) {
            String[] allHints;
            Vector<String> filteredHints = new Vector<>();
            allHints = new String[]{
                    "用龙心石可以升级自己的技能", 
                    "用龙心石可以升级自己的物品", 
                    "在凯奥格林家有存盘点", 
                    "在宝瓶镇佩里夫人旅馆有存盘点", 
                    "只有心地正直的人才能移植龙的心脏", 
                    "半树村的杰夫村长是旅行家", 
                    "雷昂的父亲凯奥一生屠龙十八只", 
                    "宝瓶镇有莫名的力量吸引怪物进攻", 
                    "丹斯特四世是一位开明的君主", 
                    "骑士公会是国王信赖的贵族团体", 
                    "斗士大赛的初赛在多处同时举行", 
                    "逆水城是半树村附近最大的城市", 
                    "半树村的安娜姑娘能用血虫卵配制药品", 
                    "血虫以其它生物的血为食物", 
                    "土龙和兔龙是身份低贱的龙", 
                    "怪物的横行严重影响了丹斯特王国的交通", 
                    "怪物也是有生活有理想的生物", 
                    "智力高低直接影响魔力上限值", 
                    "战斗吃力？到宝瓶镇商店采购些装备吧", 
                    "怪物们都喜欢搜集龙心石", 
                    "有人说龙心石是龙泪结晶，不是龙心化石", 
                    "战士最高魔法只有100，小补魔剂就够用", 
                    "按0键可以快速进入商城"};
            String hintText = allHints[progress];
            Display2.wrapText(filteredHints, hintText, this.viewWidth - 4);
            this.hintLines = new String[filteredHints.size()];
            
            for (int idx = 0; idx < this.hintLines.length; idx++) {
                this.hintLines[idx] = filteredHints.elementAt(idx);
            }
            
            this.hintIndex = (byte) progress;
            this.hintTime = System.currentTimeMillis();
        }
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        
        int barY = this.viewHeight - Display2.fontHeight;
        int lineX = 4;
        int barWidth = this.viewWidth - 8;
        
        // 绘制提示行
        graphics.setColor(0xFFFFFF);
        int lineY = barY - 4;
        
        // Lines are drawn from the last upward, so the wrapped hint always ends just above the
        // progress bar, however many lines it takes.
        for (int idx = this.hintLines.length - 1; idx >= 0; idx--) {
            graphics.drawString(this.hintLines[idx], 4, lineY, 36);
            lineY = lineY - (Display2.fontHeight + 1);
        }
        
        // A zero total skips the bar, which also avoids dividing by zero in the fill width.
        if (y != 0) {
            // 绘制进度条背景
            graphics.setColor(0x048E3C);
            graphics.fillRect(4, barY, barWidth, 6);
            
            // 计算并绘制进度填充
            int fillWidth = x * barWidth / y;
            graphics.setColor(0xD4F294);
            graphics.fillRect(lineX + 1, barY + 1, fillWidth - 2, 4);
            
            screen.flush();
        }
    }
    
    final int drawNumber(String nums, int startX, int startY, int color) {
        if (this.background == null) {
            this.background = Display2.loadImage("/num.png");
            // The digit sheet is read as 12 columns (0-9, '+', '-') and 3 rows; only the second
            // row (dy = one digit height) is used here, so the color argument does not choose a
            // row.
            this.digitWidth = this.background.getWidth() / 12;
            this.digitHeight = this.background.getHeight() / 3;
        }
        
        int currentX = startX;
        int length = nums.length();
        int dy = 1 * this.digitHeight;
        
        for (int idx = 0; idx < length; idx++) {
            char ch = nums.charAt(idx);
            
            int sx;
            if (ch >= '0' && ch <= '9') {
                sx = (ch - '0') * this.digitWidth;
            } else if (ch == '+') {
                sx = 10 * this.digitWidth;
            } else if (ch == '-') {
                sx = 11 * this.digitWidth;
            } else {
                // 图片中没有的斜杠用字体绘制
                if (ch == '/') {
                    // The slash is drawn with the font and advances by its own character width.
                    // Any other character is skipped with no advance.
                    graphics.setClip(currentX, startY, 32, 32);
                    int prevColor = graphics.getColor();
                    graphics.setColor(0);
                    graphics.drawChar(ch, currentX, startY + (this.digitHeight - Display2.fontHeight >> 1), 20);
                    currentX += Display2.screen.charWidth(ch);
                    graphics.setColor(prevColor);
                }
                continue;
            }
            
            graphics.setClip(currentX, startY, this.digitWidth, this.digitHeight);
            // The whole sheet is drawn shifted so that only the chosen cell shows through the clip
            // set on the line above.
            graphics.drawImage(this.background, currentX - sx, startY - dy, 20);
            currentX += this.digitWidth;
        }
        
        // The clip is reset to the full view so that later drawing is not confined to the last
        // digit cell.
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        // Returns the width in pixels of the drawn string, including any slash.
        return currentX - startX;
    }
    
    private void runFadeIn(Graphics g) {
        while (this.animPhase < 3) {
            long frameStart = System.currentTimeMillis();
            Entity.updateAll();
            render(g);
            
            // The loop runs until animPhase reaches 3 and keeps each frame at about 16 ms at
            // least. Both fades reset animPhase and animFrame on exit so that the next transition
            // starts from phase 0.
            switch (this.animPhase) {
                case 0:
                    animFrame = 0;
                    this.animPhase = 1;
                    break;
                case 1:
                    if (drawWipe(g, this.viewWidth, this.viewHeight, 9, 6, 0, 20, true)) {
                        this.animPhase = 3;
                        animFrame = 0;
                        g.setColor(0);
                        g.fillRect(0, 0, this.viewWidth,this.viewHeight);
                    }
                    break;
                case 2:
                    this.animPhase = 3;
                    break;
            }
            
            animFrame++;
            screen.flush();
            long frameTime;
            if ((frameTime = System.currentTimeMillis() - frameStart) < 16L) {
                sleep(16 - frameTime);
            }
        }
        
        animFrame = 0;
        this.animPhase = 0;
        g.setColor(0);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
    } 
    
    // 场景切换渐消效果
    private void runFadeOut(Graphics g) {
        while (this.animPhase < 3) {
            long frameStart = System.currentTimeMillis();
            
            switch (this.animPhase) {
                case 0:
                    animFrame = 0;
                    this.animPhase = 1;
                    break;
                case 1:
                    Entity.updateAll();
                    render(g);
                    this.animPhase = 2;
                    animFrame = 0;
                    g.setColor(0);
                    g.fillRect(0, 0, this.viewWidth, this.viewHeight);
                    break;
                case 2:
                    Entity.updateAll();
                    render(g);
                    boolean wipeDone = drawWipe(g, this.viewWidth, this.viewHeight, 9, 6, 0, 20, false);
                    
                    if (wipeDone) {
                        this.animPhase = 3;
                    }
                    break;
            }
            
            // The map name box is drawn over the wipe on every frame, except during battle.
            if (!this.inBattle) {
                int centerX = this.viewWidth >> 1;
                int centerY = this.viewHeight >> 1;
                
                int boxWidth = 120;
                int textWidth = Display2.stringWidth(this.map.label) + (Widget.getCornerWidth() << 1);
                // The box is at least 120 pixels wide and widens to fit the label plus both frame
                // corners.
                if (textWidth > 120) {
                    boxWidth = textWidth;
                }
                
                Widget.drawFrame(centerX - (boxWidth >> 1), centerY - 35, boxWidth, 70, g);
                g.setColor(0);
                g.drawString(this.map.label, centerX, centerY - Display2.halfFontHeight, 17);
            }
            
            animFrame++;
            screen.flush();
            
            long frameTime;
            if ((frameTime = System.currentTimeMillis() - frameStart) < 16L) {
                sleep(16 - frameTime);
            }
        } 
        
        animFrame = 0;
        this.animPhase = 0;
    } 
    
    /**
     * The rows, cols, startX and startY arguments are overwritten or ignored; the grid is always 9
     * by 6.
     */
    private static boolean drawWipe(Graphics g, int width, int height, int rows, int cols, int startX, int startY, boolean isFadeIn) {
        int blockWidth = 0;
        int blockHeight = 0;
        int animSpeed = 0;
        int currentWidth = 0;
        
        g.setColor(0);
        // The screen is split into a 6 by 9 grid of cells; each cell grows or shrinks its black
        // block by at least one pixel per frame on each axis. With a 240-pixel width, for example,
        // the cell is 40 wide and the step is 1.
        int letterboxHeight = width / 6;
        int letterboxWidth = height / 9;
        int animStepX = letterboxHeight / 40;
        int animStepY = letterboxWidth / 40;
        
        if (animStepX < 1) animStepX = 1;
        if (animStepY < 1) animStepY = 1;
        
        // Fading in grows a block from each cell's centre until it covers the cell. Fading out
        // shrinks a block toward the centre until it is gone.
        if (isFadeIn) {
            startX = letterboxHeight / 2 - animFrame * animStepX;
            startY = letterboxWidth / 2 - animFrame * animStepY;
            blockWidth = 2 * animFrame * animStepX;
            blockHeight = 2 * animFrame * animStepY;
            
            if (startX <= 0 && startY <= 0) {
                return true;
            }
        } else {
            startX = animFrame * animStepX;
            startY = animFrame * animStepY;
            blockWidth = letterboxHeight - 2 * animFrame * animStepX;
            blockHeight = letterboxWidth - 2 * animFrame * animStepY;
            
            if (blockWidth <= 0 && blockHeight <= 0) {
                return true;
            }
        }
        
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 6; col++) {
                g.fillRect(col * letterboxHeight + startX, row * letterboxWidth + startY, blockWidth, blockHeight);
            }
        }
        
        return false;
    }
    
    private void openHeroMenu(Sprite hero) {
        Vector<Byte> menuItems = new Vector<>();

        if (hero.state == 0) {
            menuItems.addElement(new Byte((byte) 38));
        }
        
        menuItems.addElement(new Byte((byte) 39));
        
        // Four fixed commands follow the one or two conditional entries.
        byte[] commands = new byte[menuItems.size() + 4];
        
        int i;
        for (i = 0; i < menuItems.size(); i++) {
            commands[i] = (Byte) menuItems.elementAt(i);
        }
        
        commands[i++] = 42;
        commands[i++] = 43;
        commands[i++] = 48;
        commands[i] = 44;
        
        this.optionList = new OptionList(this.toNames(commands), null, null, commands, this.screen);
        this.optionList.setListener(this);
        
        // Item 0 is flagged as -1 when the hero's state is 0 and as 1 otherwise.
        if (hero.state == 0) {
            this.optionList.setItemFlag((byte) 0, (byte) -1);
        } else {
            this.optionList.setItemFlag((byte) 0, (byte) 1);
        }
        
        int visibleRows;
        // Visible rows are capped by the screen height (one row reserved) and by the number of
        // entries.
        if ((visibleRows = (this.viewHeight / (Display2.fontHeight + 4)) - 1) > this.optionList.size()) {
            visibleRows = this.optionList.size();
        }
        
        this.optionList.setVisibleRows(visibleRows);
        
        this.optionList.setWidth(Display2.stringWidth(this.optionList.getItem(1)) + (Widget.getCornerWidth() << 1) + 12);
        this.optionList.setPosition2(this.viewWidth - this.optionList.getWidth(), this.viewHeight - this.optionList.getHeight());
        
        this.screen.showWidget(this.optionList);
    }

    final boolean isLeaderAt(int tileX, int tileY) {
        Sprite leader = this.characters[0];
        return this.battleRunning && leader.state == 0 && leader.tileX == tileX && leader.tileY == tileY;
    }
    
    final boolean isLeaderTargeting(byte targetId) {
        ReverseMoveUnit target = (ReverseMoveUnit) Entity.findById(targetId);
        return target != null && this.characters[0].target == target;
    }
    
    final boolean isConfirmed(String message) {
        return this.askConfirm(message, (byte) 0, (byte) 1, false, false, true) == 0;
    }
    
    final boolean isFlagSet(byte index, byte value) {
        return this.flags[index] == value;
    }
    /**
     * 是否有该ID的勇者
     */
    final boolean hasSkill(byte heroId) {
        for (int i = 0; i < this.heroCount; i++) {
            if (this.heroIds[i] == heroId) {
                return true;
            }
        }
        return false;
    }
    
    static boolean isHpLow(byte targetId, byte threshold) {
        Entity target = Entity.findById(targetId);
        
        // A missing target is treated as already low, so a condition on a despawned entity reads
        // as satisfied.
        if (target == null) {
            return true;
        }
        
        // A positive threshold is an absolute HP value; zero and negative values fall through to
        // the percentage branch, so a threshold of 0 tests hp <= 0.
        if (threshold > 0) {
            return target.hp <= threshold;
        }
        
        // 负值表示最大生命值的百分比
        threshold = (byte) (-threshold);
        
        // The percentage of max HP is scaled up by 10000 and back down, so it reduces to threshold
        // * maxHp / 100 in int arithmetic; e.g. threshold -30 with maxHp 250 gives 75, and the
        // target counts as low at 75 HP or less.
        int requiredHp = threshold * target.maxHp * 10000 / 100 / 10000;
        
        return target.hp <= requiredHp;
    }
    
    final boolean noTurnsLeft(byte event) {
        return (event != 0) ? (this.enemyCount == 0) : (this.allyCount == 0);
    }
    
    static boolean hasFacing(byte targetId, byte facing) {
        Entity target = Entity.findById( targetId);
        
        return target.facing == facing;
    }
    
    final boolean isFlagBelow(byte index, byte threshold) {
        return (this.flags[index] < threshold);
    }
    
    final boolean isFlagAbove(byte index, byte threshold) {
        return this.flags[index] > threshold;
    }
    
    final boolean openChest(int event1, int event2, byte chestType, short itemId, int quantity) {
        int targetX = characters[0].tileX;
        int targetY = characters[0].tileY;
        int facing;
        
        // Facing 3 looks up, 2 down, 1 left and 0 right; a step off the map edge means there is
        // nothing to open. Any other facing value checks the leader's own tile.
        if ((facing = characters[0].facing) == 3) {
            targetY--;
            if (targetY < 0) {
                return false;
            }
        } else if (facing == 2) {
            targetY++;
            if (targetY >= map.height) {
                return false;
            }
        } else if (facing == 1) {
            targetX--;
            if (targetX < 0) {
                return false;
            }
        } else if (facing == 0) {
            targetX++;
            if (targetX >= map.width) {
                return false;
            }
        }
        
        if (event1 != targetX || event2 != targetY) {
            return false;
        }
        
        // A key is spent before the already-opened check, so facing a chest that is already
        // recorded still uses up one key.
        if (this.itemCounts[114] > 0) {
            this.itemCounts[114]--;
            // The key packs map id in the top byte, tile x and tile y in the next two, and leaves
            // the low byte for the chest state (1 or 2 below, or chestType). For example, map 3 at
            // tile (5, 7) gives 0x03050700 before the state is ORed in.
            int baseKey = this.currentMap << 24 | ByteUtil.toSignedByte(event1) << 16 | ByteUtil.toSignedByte(event2) << 8;
            int claimedKey = baseKey | 1;
            int emptyKey = baseKey | 2;
            
            if (this.extraInts != null) {
                for (int i = 0; i < this.extraInts.length; i++) {
                    if (this.extraInts[i] == claimedKey || this.extraInts[i] == emptyKey) {
                        return false;
                    }
                }
                
                // The record array grows by exactly one per opened chest, keeping earlier records
                // in order.
                int[] newFlags = new int[this.extraInts.length + 1];
                System.arraycopy(this.extraInts, 0, newFlags, 0, this.extraInts.length);
                newFlags[newFlags.length - 1] = baseKey | chestType;
                this.extraInts = newFlags;
            } else {
                this.extraInts = new int[1];
                this.extraInts[0] = baseKey | chestType;
            }

            String message;
            if (itemId == 0) {
                this.itemCounts[0] += quantity;
                message = new StringBuffer().append("你获得").append(quantity).append("欧元").toString();
            } else {
                ItemDef item = ItemDef.findItem((byte) itemId);
                this.addStat(itemId,quantity);
                message = new StringBuffer().append("你获得").append(item.name).append(quantity).append("个").toString();
            }
            
            if (chestType == 1) {
                this.map.setTile(event1, event2, this.map.openTile);
            }
            
            this.askConfirm(message, (byte) 0, (byte) -1, false, false, true);
        } else {
            this.showPrompt(5, "万能钥匙已经用尽，不能打开该宝箱了！请到游戏菜单的［商城］中购买万能钥匙。50个/0元", (byte) 0, (byte) -1, false, false, true);
            
            if (this.confirmAndPause("你要现在花费0元购买50个开箱钥匙吗？", (byte) 0)) {
                this.addStat(114, 50);
            }
        }
        
        // Every path returns false, so the caller never treats opening a chest as a positive
        // result.
        return false;
    }

    final boolean tryJoinParty(byte heroId, byte b) {
        Entity hero = Entity.findById(heroId);
        
        if (hero != null) {
            Entity leader = this.characters[0];
            
            // Joining requires the leader in state 0, the hero within one tile on both axes, and
            // no item, detail or upgrade screen open.
            if (this.characters[0].state == 0 && 
                    hero.tileX >= leader.tileX - 1 && hero.tileX <= leader.tileX + 1 && 
                    hero.tileY >= leader.tileY - 1 && hero.tileY <= leader.tileY + 1 && 
                    this.choiceMenu == null && this.battleMenu == null && this.resources == null) {
                this.turns = 0;
                
                // A nonzero b stores a packed map/home-tile key in turns with low byte 17. A zero
                // b records the id instead, and recruitedIds must have room for it.
                if (b != 0) {
                    this.turns = this.currentMap << 24;
                    this.turns |= ByteUtil.toSignedByte(hero.homeX) << 16;
                    this.turns |= ByteUtil.toSignedByte(hero.homeY) << 8;
                    this.turns |= 17;
                } else {
                    this.recruitedIds[this.recruitCount++] = heroId;
                }
                
                hero.active = false;
                hero.state = 0;
                return true;
            }
        }
        
        return false;
    }
    
    final boolean hasItemCount(byte itemId, byte quantity) {
        return this.itemCounts[itemId] >= quantity;
    }
    
    final boolean hasPendingText() {
        return this.liveKey != null && 
               !this.liveKey.equals("") && 
               (this.inputMode == 1 || this.inputMode == 2);
    }
    
    final boolean selectTargetEntity(byte targetId) {
        ReverseMoveUnit target = (ReverseMoveUnit) Entity.findById(targetId);
        
        if (target != null && this.characters[0].target == target) {
            this.turns = 0;
            // This uses the same packed key layout as in tryJoinParty, built from the target's
            // home tile.
            this.turns = this.currentMap << 24;
            this.turns |= ByteUtil.toSignedByte(target.homeX) << 16;
            this.turns |= ByteUtil.toSignedByte(target.homeY) << 8;
            this.turns |= 17;
            return true;
        }
        
        return false;
    }
    
    final boolean hasCountAtLeast(byte itemId, byte quantity) {
        return this.itemCounts[itemId] >= quantity;
    }
    
    final boolean hasMarker(byte level, byte markerValue) {
        // Each level owns two consecutive slots in buffer2, and either slot matching counts as a
        // match.
        return this.buffer2[level << 1] == markerValue || this.buffer2[(level << 1) + 1] == markerValue;
    }
    
    final boolean hasEnoughHeroes(byte minHeroes) {
        return this.heroCount >= minHeroes;
    }
    
    final boolean hasFewerHeroes(byte maxHeroes) {
        return this.heroCount < maxHeroes;
    }
    
    final boolean confirmAndPause(String s, byte b) {
        if (showPrompt(5, s, (byte) 0, (byte) 1, true, true, true) == 0) {
            PauseControl.pause();
            boolean result = checkCondition(b, 0, screen);
            PauseControl.resume();
            return result;
        }
        return false;
    }
    
    static boolean hasStatusEffect(byte entityId, byte status) {
        Entity entity = Entity.findById(entityId);
        
        if (entity == null) {
            return false;
        }
        
        for (byte b : entity.statusEffects) {
            if (b == status) {
                return true;
            }
        }
            
        return false;
    }
    
    final boolean setFlagValue(byte flag, byte value) {
        this.flags[flag] = value;
        return true;
    }

    final void displayMessage(String s) {
        showMessage(s);
    }

    final void enterArea(byte mapId, int motion, int frequency, byte generation) {
        if (this.inBattle) {
            this.cleanupBattle();
        }
        
        this.nextArea = generation;
        
        // The skip flag suppresses exactly one transition, and it is cleared when used.
        if (!this.skipNextTransition) {
            this.screen.resetInput();
            this.runFadeIn(this.graphics);
            // Resources are released and the heap collected before the leader is placed and the
            // new map is loaded.
            this.releaseResources();
            System.gc();
            sleep(250L);
            this.characters[0].tileX = motion;
            this.characters[0].tileY = frequency;
            this.characters[0].setDirection(this.nextArea);
        } else {
            this.skipNextTransition = false;
        }
        
        this.applyPhase(mapId, false);
        this.refreshMenu();
    }
    
    static void spawnNpc(String dialogText, int textColor, byte npcX, byte npcY, byte pathId, byte npcLevel, boolean markHome, byte saveSlot) {
        Entity npc = new ReverseMoveUnit(dialogText, textColor, npcX, npcY, pathId, npcLevel, markHome, true);
        npc.faceId = saveSlot;
        
        // An x of -1 adds the NPC hidden.
        if (npcX == -1) {
            npc.visible = false;
        }
        
        Entity.addEntity(npc);
        System.out.println(new StringBuffer().append("addNpc: ").append(npc.name).toString());
        System.gc();
    }
}
