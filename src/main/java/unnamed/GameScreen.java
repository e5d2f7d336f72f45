package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import app.Cache;
import app.Display2;
import app.GameState;
import app.scene.ChatBox;
import app.scene.Listener;
import app.scene.OptionList;
import app.scene.Widget;
import app.util.ByteUtil;
import app.util.RecordStoreUtil;
import app.util.ResourcePack;
import app.util.StringTable;

public final class GameScreen implements GameState, Listener, Runnable, CommandListener
{

    // 按钮文字，按编号取用
    private String[] menuTexts = {
        "人物", "物品", "技能", "系统", "退出",
        "购买", "使用", "丢弃", "装备", "卸载",
        "强化", "强化5个", "强化全部", "(DEBUG)战斗", "(DEBUG)退出战斗",
        "", "", "", "", "", "",
        "保存", "载入", "存档一", "存档二", "存档三",
        "存档一", "存档二", "存档三", "治疗", "解毒",
        "离开队伍", "", "", "", "", "", "",
        "移动", "攻击", "升级技能",
        "", "物品", "状态", "完毕",
        "使用", "装备", "忘记", "选项",
        "商城", };
    // 主菜单按钮的编号
    private byte[] menuIDs1 = {0, 49, 1, 2, 3};
    private byte[] roleSetA = new byte[]{22, 48, 4};
    private byte[] roleSetB = new byte[]{23, 24, 25};
    private byte[] roleSetC = new byte[]{26, 27, 28};
    Display2 screen;
    private GameMIDlet midlet;
    private TileMap map;
    private byte baseValue = 0;
    int viewWidth, viewHeight;
    int cameraX, cameraY;

    ChatBox messageBox;
    private OptionList mainMenu;
    private OptionList backCommand;
    private OptionList exitDialog;
    private OptionList confirmMenu;
    private OptionList helpCommand;
    private OptionList equipSelect;
    private OptionList exitCommand;
    private OptionList charMenu;
    private OptionList optionMenu;
    private OptionList dialogMenu;
    ItemListScreen choiceMenu;
    private CharacterDetailScreen battleMenu;
    UpgradePanel resources;
    Graphics graphics;
    Sprite[] characters;// party members
    private byte[] heroIds;// IDs of the members
    byte heroCount = 1;//how many people in the party
    private byte[] flags = new byte[128];
    private int[] extraInts;
    private byte[] recruitedIds;
    short[] itemCounts = new short[128];// how many items player has
    byte[] buffer2 = new byte[8];
    static byte currentSlot = -1;//data slot用
    static String[] labels = new String[]{"无", "无", "无"};
    /*  byte 0 bit 1: enable music
     *  byte 4: mode
     */
    static byte[] defaultRoleData = {0x11, 0, 0, 0, 4, 0};
    private static byte musicId, musicVariant;// music id
    private byte sentinel = 1;// map id saved in the slot
    private byte currentMap = 0;// map's id
    private boolean exiting;
    private int recruitCount;
    private boolean skipNextTransition;
    boolean dirty;
    private byte activeIndex;
    private Entity activeHero;
    private boolean autoTurn;
    private String[] hintLines;
    private byte hintIndex = -1;
    private long hintTime;
    private Image background;
    private int digitWidth = 5;
    private int digitHeight = 8;
    private static int animFrame;
    private int animPhase;
    boolean fighting;
    private int turns = 0;
    private int inputMode;
    private byte nextArea;
    boolean busy2;
    private Hashtable cache;
    private byte[] savedFlags;
    private int savedCount;
    byte mode = 0;
    private int battleReward;
    UnitRecord[] enemies;
    private int enemyCount;
    boolean inBattle;// in battle
    byte[] battleMembers;// is this player in the team 
    private int allyCount;
    private int actionCount;
    private ReachMap pathfinder;
    private byte leaderX;
    private byte chapter;
    private byte targetIndex;
    private byte stepSize = 1;
    private byte savedCol;
    private byte savedRow;
    private byte savedFacing;
    private short selectedItem;
    private boolean suspended;
    private int totalSteps;
    private int stepCounter;
    private boolean keyPending;
    byte cursorTile = 0;
    private String liveKey;
    private String userName;
    private String password;
    static String encodedKey = "0A08";
    private String levelKey = "0";
    private String rankKey = "10";
    private String scoreKey;
    private boolean soundOn = false;
    private OptionList soundDialog;
    private OptionList startDialog;
    private OptionList websiteDialog;
    byte phase = 0;
    boolean busy;
    private Form loginForm;
    private TextField userNameField;
    private TextField passwordField;
    private Command okCommand;
    private Command cancelCommand;

    public GameScreen()
    {
        (new byte[1])[0] = 5;
        heroIds = new byte[4];
        for (int i = 1; i < 4; i++)
        {
            heroIds[i] = -127;
        }
        if (GameScreen.currentSlot != -1)
        {
            this.loadSlot(GameScreen.currentSlot);
        }
    }

    /**
     * Reads the global record: a version byte that must be 8, a count of role-data bytes, then
     * exactly three UTF labels; any other version rewrites the record from the current defaults.
     */
    public static void loadGlobal(DataInputStream cstream)
    {
        try
        {
            if (cstream.readByte() == 8)
            {
//load record
                byte count = cstream.readByte();
                // The count comes from the record and is not checked against defaultRoleData, so a
                // count above 6 would throw here and leave the labels unread.
                for (int i = 0; i < count; ++i)
                {
                    GameScreen.defaultRoleData[i] = cstream.readByte();
                }
//load labels
                GameScreen.labels = new String[3];
                for (int i = 0; i < GameScreen.labels.length; ++i)
                {
                    GameScreen.labels[i] = cstream.readUTF();
                }
            }
            else
            {
                System.out.println("invalid global rms version! save new data");
                GameScreen.saveGlobal();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 保存全局数据
     */
    private static void saveGlobal()
    {
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream vstream = new DataOutputStream(stream);
            // The version must match the check in loadGlobal, or every later start discards the
            // saved settings.
            vstream.writeByte(8);//version
            vstream.writeByte(defaultRoleData.length);
            int i;
            for (i = 0; i < defaultRoleData.length; ++i)
            {
                vstream.writeByte(defaultRoleData[i]);
            }
//save labels
            for (i = 0; i < GameScreen.labels.length; ++i)
            {
                vstream.writeUTF(GameScreen.labels[i]);
            }
            // Writes into whichever store is open; setGlobalFlags and setGlobalMode open
            // "global000" before calling this and close it after.
            RecordStoreUtil.saveRecord(stream.toByteArray(), 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 音乐开关是否打开
     */
    public static boolean isFlagSet()
    {
        // Bit 0 of byte 0 is the music switch; the default 0x11 starts with music on.
        return (defaultRoleData[0] & 0x1) != 0;
    }

    public static boolean isMode8()
    {
        return defaultRoleData[4] == 8;
    }

    /**
     * 修改全局变量里的flag 主要用于控制音乐开关
     */
    public static void setGlobalFlags(byte flags)
    {
        GameScreen.defaultRoleData[0] = flags;
        RecordStoreUtil.createStore("global000", 1, null);
        GameScreen.saveGlobal();
        RecordStoreUtil.closeStore();
        // Turning music on replays the last track picked through setMusic, so that choice is
        // remembered even while music is off.
        if ((defaultRoleData[0] & 0x1) != 0)
        {
            setMusic(musicId, musicVariant);
        }
        else
        {
            SoundPlayer.fadeOut(10);
        }
    }

    /**
     * 保存模式并应用到所有非反向移动的实体
     */
    public static void setGlobalMode(byte mode)
    {
        GameScreen.defaultRoleData[4] = mode;
        RecordStoreUtil.createStore("global000", 1, null);
        GameScreen.saveGlobal();
        RecordStoreUtil.closeStore();
        if (Entity.byId != null)
        {
            Enumeration elements = Entity.byId.elements();
            while (elements.hasMoreElements())
            {
                Entity entity;
                // Entities of type ReverseMoveUnit keep their own moveStep and are not touched by
                // the mode.
                if (!((entity = (Entity) elements.nextElement()) instanceof ReverseMoveUnit))
                {
                    entity.moveStep = mode;
                }
            }
        }
    }

    public static void setMusic(byte var, byte index)
    {
        musicId = var;
        musicVariant = index;
        // The track is stored even when music is off, so switching music on later can start it.
        if ((defaultRoleData[0] & 0x1) != 0)
        {
            SoundPlayer.play(var, index);
        }
    }

    public static void fadeOutMusic(byte steps)
    {
        SoundPlayer.fadeOut(steps);
    }

    /**
     * 读档
     */
    private void loadSlot(int slotID)
    {
        try
        {
            DataInputStream dis;
            RecordStoreUtil.createStore(new StringBuffer().append("slot").append(slotID).toString(), 5, null);
            // The slot record must start with version byte 1; otherwise nothing is read and
            // currentSlot falls back to -1, so start() creates a new party.
            if ((dis = RecordStoreUtil.loadStream(1)).readByte() == 1)
            {
                sentinel = dis.readByte();
                // The read order here (map id, 128 flags, 128 item counts, 8 bytes, party size,
                // party ids, packed extras) is the record layout, and any change must be made
                // wherever the slot is written too.
                int slen = flags.length;
                for (int i = 0; i < slen; ++i)
                {
                    flags[i] = dis.readByte();
                }
                if (ItemDef.count() == 0)
                {
                    ItemDef.loadItems();
                }
                for (int i = 0; i < 128; ++i)
                {
                    itemCounts[i] = dis.readShort();
                }
                for (int i = 0; i < buffer2.length; ++i)
                {
                    buffer2[i] = dis.readByte();
                }
                heroCount = dis.readByte();
                // heroIds has room for 4 entries, so a saved party size above 4 throws and aborts
                // the rest of the load.
                for (int i = 0; i < heroCount; ++i)
                {
                    heroIds[i] = dis.readByte();
                }
                // The extras count is one unsigned byte, so at most 255 packed entries are kept;
                // zero leaves extraInts as it was.
                int boxCount = ByteUtil.toUnsignedByte(dis.readByte());
                System.out.println(new StringBuffer().append("boxNum: ").append(boxCount).toString());
                if (boxCount > 0)
                {
                    extraInts = new int[boxCount];
                    for (int i = 0; i < boxCount; i++)
                    {
                        extraInts[i] = dis.readInt();
                    }
                }
            }
            else
            {
                System.out.println("invalid base rms version,skiped!");
                GameScreen.currentSlot = -1;
            }
            RecordStoreUtil.closeStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 准备开始游戏，初始化
     * @param display screen to draw on
     */
    public final void start(Display2 display)
    {
        screen = display;
        graphics = display.getScreenGraphics();
        midlet = (GameMIDlet) display.getMidlet();
        viewWidth = Display2.width;
        viewHeight = Display2.height;
        messageBox = new ChatBox(display);
        final String[] texts = this.menuTextsFor(menuIDs1);
        this.mainMenu = new OptionList(texts, null, null, menuIDs1, display);
        // Shows at most 6 rows at once; longer lists scroll.
        this.mainMenu.setVisibleRows(this.mainMenu.size() > 6 ? 6 : this.mainMenu.size());
        // The width comes from the first button text plus both corners and 12 pixels, so a longer
        // later text would not fit.
        this.mainMenu.setWidth(Display2.stringWidth(texts[0]) + (Widget.getCornerWidth() << 1) + 12);
        this.mainMenu.setPosition2(0, this.viewHeight - this.mainMenu.getHeight());
        this.mainMenu.setListener(this);
        if (ItemDef.count() == 0)
        {
            ItemDef.loadItems();
        }
        if (map == null)
        {
            if (GameScreen.currentSlot == -1)
            {
                try
                {

                    skipNextTransition = true;
                    // A new game loads map 1 without scripts, which keeps the lone default player
                    // from being created because skipNextTransition is set.
                    loadMap((byte) 1, true);

                    Cache.clear();
                    // create four characters 
                    heroCount = 0;
                    characters = new Sprite[4];
                    this.heroIds = new byte[4];
                    StringTable table;
                    String[] lines = (table = new StringTable("/role.s")).getStrings("21");

                    this.characters[this.heroCount] = new Sprite((byte) 21, lines[0], (byte) 21, lines, false);
                    this.characters[this.heroCount].faceId = 21;
                    this.heroIds[this.heroCount] = (byte) 21;
                    ++this.heroCount;
                    lines = table.getStrings("22");
                    this.characters[this.heroCount] = new Sprite((byte) 22, lines[0], (byte) 22, lines, false);
                    this.characters[this.heroCount].faceId = 22;
                    this.heroIds[this.heroCount] = (byte) 22;
                    ++this.heroCount;
                    lines = table.getStrings("23");
                    // Sprites 23 and 24 reuse face 22; heroIds still hold their own ids, since
                    // those pick the save records.
                    this.characters[this.heroCount] = new Sprite((byte) 23, lines[0], (byte) 22, lines, false);
                    this.characters[this.heroCount].faceId = 22;
                    this.heroIds[this.heroCount] = (byte) 23;
                    ++this.heroCount;
                    lines = table.getStrings("24");
                    this.characters[this.heroCount] = new Sprite((byte) 24, lines[0], (byte) 22, lines, false);
                    this.characters[this.heroCount].faceId = 22;
                    this.heroIds[this.heroCount] = (byte) 24;
                    ++this.heroCount;
                    System.gc();
                    this.allyCount = 4;

                    // A value of 1 marks a party place as taking part in battle; resetTurnFlags
                    // resets only those members.
                    this.battleMembers = new byte[4];
                    this.battleMembers[0] = (byte) 1;
                    this.battleMembers[1] = (byte) 1;
                    this.battleMembers[2] = (byte) 1;
                    this.battleMembers[3] = (byte) 1;
                    loadLevel((short) 10, false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                this.loadMap(this.sentinel, false);
            }
        }
        display.startRendering();
        display.setState((byte) 3, (byte) -1);
    }

    // 返回指定编号的按钮文字
    private String[] menuTextsFor(byte[] codes)
    {
        String[] texts = new String[codes.length];
        for (int i=0;i<texts.length;i++)
        {
            texts[i] = menuTexts[codes[i]];
        }
        return texts;
    }

    // skipLoad: skip the map scripts, placing the hero and the jump points
    private void loadMap(byte mapId, boolean skipLoad)
    {

        // The recruit list is kept when the same map reloads, as after a battle, and cleared on a
        // real map change.
        if (mapId != currentMap)
        {
            recruitedIds = null;
            recruitedIds = new byte[10];
            recruitCount = 0;
        }

        SoundPlayer.fadeOut(2);

        enemyCount = 0;

        cameraX = 0;
        cameraY = 0;
        currentMap = mapId;
        String mapName = new StringBuffer().append(mapId).append("").toString();
        this.map = new TileMap(mapName, this);
        System.gc();
        sleep(50L);

        Entity.setView(this);
        Entity.initMap(this.map);
        if (!skipLoad)
        {
            ResourcePack.load("ms");
            ScriptTable.load(ResourcePack.getStream(new StringBuffer().append("s").append(mapId).append(".dat").toString()), this);
            ResourcePack.clear();
        }
        System.gc();
        sleep(50L);
        if (this.characters == null)
        {
            this.characters = new Sprite[4];
            if (GameScreen.currentSlot == -1)
            {
                if (!this.skipNextTransition)
                {
                    try
                    {
                        System.out.println("create a new player!");
                        String[] lines = (new StringTable("/role.s")).getStrings("0");
                        this.characters[0] = new Sprite((byte) 0, lines[0], (byte) 0, lines, true);
                        this.characters[0].col = 3;
                        this.characters[0].row = 4;
                        this.characters[0].facing = 2;
                        this.characters[0].placeSprite();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                try
                {
                    System.out.println(new StringBuffer().append("read player from slot").append(GameScreen.currentSlot).append(" memberNum:").append(this.heroCount).toString());
                    RecordStoreUtil.createStore(new StringBuffer().append("slot").append(GameScreen.currentSlot).toString(), 5, null);
                    for (int i = 0; i < this.heroCount; ++i)
                    {
                        // Each party member is stored in record 2 plus its id, after the slot's
                        // base record 1.
                        DataInputStream stream = RecordStoreUtil.loadStream(2 + this.heroIds[i]);
                        this.characters[i] = new Sprite(stream, i == 0);
                    }
                    RecordStoreUtil.closeStore();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // After leaving battle the widget images and the leader's frames are reloaded before the
        // leader is placed again.
        if (!skipLoad && this.exiting)
        {
            System.out.println("从新加载Sprite");
            Widget.loadImages();
            this.characters[0].reloadFrames();
            this.characters[0].setDirection(this.characters[0].facing);
            exiting = false;
        }
        this.map.setViewSize(this.viewWidth, this.viewHeight);
        if (!skipLoad)
        {
            Entity.addEntity(this.characters[0]);
            this.centerViewOn(this.characters[0], 0);
        }
        // Runs on every load, including script-free ones, so saved tile changes always show on the
        // current map.
        this.applyExtras();
        if (!skipLoad)
        {
            ScriptTable.resetGroup(3);
            this.loadJumpers(mapId);
            ScriptTable.runStartup();
            this.fighting = false;
        }
    }

//load转移点
    private void loadJumpers(int mapId)
    {
        try
        {
            String key = new StringBuffer().append("m").append(mapId).toString();
            StringTable table;
            String[] lines;
            int count;
            // The first string of the "m<mapId>" entry is the jumper count; after it come 7
            // strings per jumper, so jumper i starts at index 1 + i * 7.
            ScriptTable[] jumpers = new ScriptTable[count = Integer.parseInt((lines = (table = new StringTable("/jumper.s")).getStrings(key))[0])];
            for (int i = 0; i < count; ++i)
            {

                byte[] conditionTypes = new byte[]{(byte) 1};
                byte[] conditionFlags = new byte[]{(byte) 0};
                Vector position;
                (position = new Vector()).addElement(new Integer(Integer.parseInt(lines[1 + i * 7])));
                position.addElement(new Integer(Integer.parseInt(lines[1 + (i * 7 + 1)])));
                byte[] actionTypes = new byte[]{(byte) 1};
                Vector target;
                (target = new Vector()).addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 2)])));
                target.addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 3)])));
                target.addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 4)])));
                target.addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 5)])));
                jumpers[i] = new ScriptTable(conditionTypes, conditionFlags, new Vector[]
                {
                    position
                }, actionTypes, new Vector[]
                {
                    target
                }, this);
            }

            int existing;
            // Jump points are appended after whatever startup scripts already sit in group 3, so
            // loadMap must run resetGroup(3) before this or the jumpers of every map visited would
            // pile up.
            ScriptTable[] merged = new ScriptTable[(existing = ScriptTable.groups[3].length) + count];
            System.arraycopy(ScriptTable.groups[3], 0, merged, 0, existing);
            System.arraycopy(jumpers, 0, merged, existing, count);
            ScriptTable.groups[3] = merged;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

//load things to a block    
    private void applyExtras()
    {
        if (this.extraInts != null && this.extraInts.length > 0)
        {
            // each entry: map id, column, row and type packed into bytes from high to low
            for (int i = 0; i < this.extraInts.length; ++i)
            {
                // The unsigned shift keeps the map id in 0..255, so an id byte of 0x80 or above
                // never equals a negative currentMap.
                if (this.extraInts[i] >>> 24 == this.currentMap)
                {
                    if ((this.extraInts[i] & 0xff) == 1)
                    { //type 1
                        int col = ByteUtil.toUnsignedByte(((this.extraInts[i] >> 16) & 0xff));
                        int row = ByteUtil.toUnsignedByte(((this.extraInts[i] >> 8) & 0xff));
                        // Only type 1 entries change a tile; they all get the map's
                        // lastImageIndex, and every other type is skipped.
                        this.map.setTile(col, row, this.map.lastImageIndex);
                    }
                }
            }
        }
    }

    /**
     * 结束战斗后恢复地图状态；若跳过则清空队伍并显示剧情
     */
    private void resetSession()
    {
        this.inBattle = false;
        this.suspended = false;
        this.screen.stopRendering();
        this.fillBackground(this.graphics);
        this.releaseResources();
        // When skipNextTransition is set the battle ends the story part: the party goes back to
        // one member with empty places and a story message is shown instead of the map.
        if (!this.skipNextTransition)
        {
            // The leader goes back to the tile and facing saved before battle, which loadMap then
            // uses to center the view.
            this.characters[0].col = this.savedCol;
            this.characters[0].row = this.savedRow;
            this.characters[0].setShowInfo(false);
            this.characters[0].setDirection(this.savedFacing);
            this.loadMap(this.currentMap, false);
            for (int i = 0; i < this.heroCount; i++)
            {
                if (this.characters[i] != null)
                {
                    this.characters[i].state = 0;
                }
            }
            if (this.activeHero != null)
            {
                this.activeHero.setZoneGrid((byte[][]) null);
                this.activeHero.visible = true;
                this.activeHero = null;
            }
            this.refreshMenu();
        }
        else
        {
            for (int i = 0; i < this.characters.length; i++)
            {
                this.characters[i] = null;
            }
            this.characters = null;
            this.heroIds = null;
            this.heroIds = new byte[4];
            for (int i = 1; i < 4; i++)
            {
                this.heroIds[i] = -127;
            }
            this.heroCount = 1;
            showToast("凯奥取出了龙心，匆匆赶回家，将其移植到重伤的儿子--雷昂的身体里。换了龙心的雷昂在床上持续昏迷了三个月，终于痊愈醒来。火热的龙心跳动在雷昂的身体中，带给了雷昂崭新的生命。");
        }
    }

    /**
     * 所有单位都行动过后，重置队员和敌人的状态
     */
    private void resetTurnFlags()
    {
        // Turn states are reset only after every enemy and ally has acted, then the action count
        // restarts at 0.
        if (this.actionCount >= this.enemyCount + this.allyCount)
        {
            for (int i = 0; i < this.heroCount; ++i)
            {
                if (this.battleMembers[i] == 1)
                {
                    this.characters[i].state = 0;
                }
            }
            for (int i = 0; i < this.enemies.length; ++i)
            {
                if (this.enemies[i] != null)
                {
                    this.enemies[i].state = 0;
                }
            }
            this.actionCount = 0;
        }
    }

    // scrolls the view from (sx, sy) to (ex, ey), speed pixels per frame
    private void animateMove(int sx, int sy, int ex, int ey, int speed)
    {
        // integer square root of the squared distance
        long remainder = (ex - sx) * (ex - sx) + (ey - sy) * (ey - sy);
        long root = 0L;
        for (long bit = 4611686018427387904L; bit > 0L; bit >>= 2)
        {
            if (remainder >= root + bit)
            {
                remainder -= root + bit;
                root = (root >> 1) + bit;
            }
            else
            {
                root >>= 1;
            }
        }
        int distance = (int) root;
        int travelled = 0;
        // A zero distance skips the loop entirely, which also keeps the divisions below from
        // dividing by zero.
        while (travelled < distance)
        {
            // travelled can overshoot distance on the last frame, so the clamps below pin x and y
            // to the end point from whichever side the move comes.
            travelled += speed;
            // Both axes scale by the same fraction of the straight-line distance, so the view
            // moves along a straight line at about speed pixels per frame.
            int dx = (ex - sx) * travelled / distance;
            int dy = (ey - sy) * travelled / distance;
            int x = sx + dx;
            int y = sy + dy;
            if (sx > ex)
            {
                if (x < ex)
                {
                    x = ex;
                }
            }
            else if (x > ex)
            {
                x = ex;
            }
            if (sy > ey)
            {
                if (y < ey)
                {
                    y = ey;
                }
            }
            else if (y > ey)
            {
                y = ey;
            }
            this.map.centerOn(x, y);
            Entity.updateAll();
            this.render(graphics);
            this.screen.flushGraphics();
            sleep(16L);
        }
    }
}
