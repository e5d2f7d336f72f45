package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import app.scene.ChatBox;
import app.scene.ItemMenu;
import app.scene.PagedTextBox;
import app.scene.Listener;
import app.scene.OptionList;
import app.scene.Widget;
import app.util.ByteUtil;
import app.util.RecordStoreUtil;
import app.util.ResourcePack;
import app.util.StringTable;
import game.engine.Display2;
import game.engine.GameState;
import game.engine.RangeOverlay;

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
    private byte[] mainMenuIds = {0, 49, 1, 2, 3};
    /**
     * These codes are both indices into menuTexts and command numbers for handleCommand: 22 opens
     * the load menu, 48 the settings list and 4 the quit prompt.
     */
    private byte[] systemMenuIds = new byte[]{22, 48, 4};
    /**
     * Save entries use codes 23 to 25, and handleCommand subtracts 23 to get slot 0, 1 or 2, which
     * is also used in the store name "slot<N>".
     */
    private byte[] saveMenuIds = new byte[]{23, 24, 25};
    /**
     * Load entries use codes 26 to 28, and handleCommand subtracts 26 to get the slot. A slot
     * whose globalData[slot+1] is not 1 is ignored when chosen.
     */
    private byte[] loadMenuIds = new byte[]{26, 27, 28};
    /**
     * The Display2 passed to init. Every scene change, key read, soft-key change and frame flush
     * in this class goes through it.
     */
    Display2 screen;
    private GameMIDlet midlet;
    /**
     * The current tile map. releaseResources sets it to null, so no drawing may run between
     * releaseResources and the next loadMap or loadLevel.
     */
    private TileMap map;
    private byte baseValue = 0;
    /**
     * Copied from Display2.width and Display2.height in init; menu layout, camera centring and the
     * full-screen clears all use these values.
     */
    int viewWidth, viewHeight;
    /**
     * This class only resets these to 0. It reads them as the current scroll origin when it turns
     * tile positions into screen positions for cursors, numbers and camera animation.
     */
    int cameraX, cameraY;

    /**
     * Receives system and titled messages; render and the targeting loop repaint it while
     * messageBoxDirty is set.
     */
    ChatBox messageBox;
    private OptionList mainMenu;
    private OptionList systemMenu;
    private OptionList saveMenu;
    private OptionList loadMenu;
    private OptionList profileMemberMenu;
    private OptionList skillMemberMenu;
    private OptionList settingsMenu;
    private OptionList itemCategoryMenu;
    private OptionList actionMenu;
    private OptionList skillMenu;
    /**
     * Shared by inventory lists and shops. openShop appends items to an existing instance, so
     * every path that finishes with a list sets this to null.
     */
    ItemListScreen itemScreen;
    private CharacterDetailScreen detailScreen;
    /**
     * The skill upgrade screen that onConfirm builds for the member chosen in skillMemberMenu; it
     * is cleared when cancelled or when stones run short.
     */
    UpgradePanel upgradePanel;
    Graphics graphics;
    /**
     * Party sprites in party order. Index 0 is the leader who walks the map; removeFromTeam shifts
     * later members down to close a gap.
     */
    Sprite[] characters;// party members
    /**
     * Entity ids parallel to characters, with -127 marking an empty slot. Each member's sprite is
     * stored in slot record 2 + id.
     */
    private byte[] heroIds;// IDs of the members
    /**
     * Number of filled leading entries in characters and heroIds; loops over the party stop here
     * rather than at the array length.
     */
    byte heroCount = 1;//how many people in the party
    /**
     * 128 bytes of story state saved in full with every slot. isFlagSet, setFlag, showChoiceMenu
     * and the mission methods read and write it.
     */
    private byte[] flags = new byte[128];
    /**
     * Packed tile markers saved with the slot: map id in the top byte, column and row in the next
     * two, and a type in the low byte. Type 1 records an opened chest that changes its tile, type
     * 2 another opened chest, and type 17 a unit whose home tile spawnEnemy must skip.
     */
    private int[] extraInts;
    /**
     * Ids recruited on the current map, at most 10. loadMap replaces the array whenever the map id
     * changes, so spawnEnemy skips those ids only until the next map.
     */
    private byte[] recruitedIds;
    /**
     * Indexed by item id. Index 0 is money, index 40 is the stone spent on upgrades and index 114
     * is the key that openChest spends.
     */
    short[] itemCounts = new short[128];// how many items player has
    /**
     * Two entries per party id: 2*id for the first (weapon) slot and 2*id+1 for the second
     * (armour) slot. 0 means empty, and the 8 entries cover ids 0 to 3.
     */
    byte[] equipment = new byte[8];
    /**
     * Static so that the next constructor sees the slot that was loaded or saved last; -1 means a
     * new game with nothing stored.
     */
    static byte currentSlot = -1;//data slot用
    /**
     * Text shown for the three slots in the save and load menus. It is written to the global
     * record after globalData and replaced by loadGlobal.
     */
    static String[] labels = new String[]{"无", "无", "无"};
    /*  byte 0 bit 1: enable music
     *  byte 4: mode
     */
    static byte[] globalData = {0x11, 0, 0, 0, 4, 0};
    /**
     * The last music requested through setMusic, kept even while music is off, so setGlobalFlags
     * can restart it when the sound is switched back on.
     */
    private static byte musicId, musicVariant;// music id
    /**
     * Map id read from the slot record; both init and the load command pass it to loadMap.
     */
    private byte slotMap = 1;// map id saved in the slot
    /**
     * Written to the slot record as the map to return to, and used as the top byte of every
     * extraInts key built here.
     */
    private byte currentMap = 0;// map's id
    /**
     * Set by releaseResources. The next full loadMap reloads widget images and the leader's
     * frames, then clears it.
     */
    private boolean exiting;
    private int recruitCount;
    /**
     * Set only for the new-game opening. enterArea skips its fade and release once when it is set,
     * and resetSession takes the story-ending branch instead of returning to the map.
     */
    private boolean skipNextTransition;
    /**
     * Set when a message is posted; the repaint of the message box clears it once
     * messageBox.hasMessages() is false.
     */
    boolean messageBoxDirty;
    /**
     * Party index chosen by useItem; outside battle, addHp and addSp change this member.
     */
    private byte activeIndex;
    /**
     * The battle unit whose turn is running. It is null between turns, which is what lets update
     * pick the next unit.
     */
    private Entity activeHero;
    /**
     * True while a skill without its own effect sprite plays. Hit reactions are then timed from
     * the actor's frames and render draws every tile before any entity.
     */
    private boolean autoTurn;
    private String[] hintLines;
    /**
     * hintIndex and hintTime record the loading hint that was last wrapped; drawHintBar wraps a
     * new one only when the index changes and 5000 ms have passed.
     */
    private byte hintIndex = -1;
    private long hintTime;
    /**
     * Digit strip loaded on first use by drawNumber; cleared by releaseResources and when the
     * detail screen closes, so the next call reloads it.
     */
    private Image digitImage;
    private int digitWidth = 5;
    private int digitHeight = 8;
    /**
     * Static frame counter for the wipe transitions, since the static drawWipe reads it; both
     * fades reset it to 0 when they end.
     */
    private static int animFrame;
    /**
     * Step of runFadeIn and runFadeOut: 0 start, 1 and 2 running, 3 done. Both reset it to 0 on
     * exit, so the next fade starts fresh.
     */
    private int animPhase;
    /**
     * loadMap clears it after loading map scripts, and isLeaderAt returns false while it is false.
     */
    boolean playerMoved;
    /**
     * Packed marker set by tryJoinParty or selectTargetEntity; winBattle appends it to extraInts
     * and resets it to 0.
     */
    private int pendingExtra = 0;
    private int inputMode;
    private byte entryFacing;
    /**
     * True while the shop opened by command 49 is showing. buyItem then takes the confirm-only
     * purchase path, and the list title is "商城" instead of the money count.
     */
    boolean busy2;
    /**
     * Members removed by removeFromTeam, keyed by Byte id. The next save writes them to the slot,
     * recruitRole takes them back first, and saves, loads and dispose drop the table.
     */
    private Hashtable departedHeroes;
    /**
     * Snapshot of battleMembers and allyCount taken in loadLevel, which restoreSavedBattle copies
     * back when the party revives.
     */
    private byte[] savedBattleMembers;
    private int savedAllyCount;
    /**
     * 0 draws the map. 1 draws no map and switches back to 0 once no item, detail or upgrade
     * screen is open. 2, set by setMapVisible(false), draws only the message box.
     */
    byte viewMode = 0;
    /**
     * Experience pool read from field 2 of the battle's "normal" entry; winBattle splits it among
     * the fighters.
     */
    private int battleReward;
    /**
     * Units placed by loadLevel. Defeated entries become null, so every loop over it checks for
     * null.
     */
    UnitRecord[] enemies;
    /**
     * Living enemies. spawnEnemy and loadLevel raise it and deaths lower it; isSideDefeated
     * reports the enemy side beaten at zero.
     */
    private int enemyCount;
    boolean inBattle;// in battle
    /**
     * Indexed like characters: 1 means fighting and -127 means the member fell in this battle.
     */
    byte[] battleMembers;// is this player in the team 
    /**
     * Party members still fighting; it is lowered when one falls and is the divisor of the reward
     * share in winBattle.
     */
    private int allyCount;
    /**
     * Units that have acted this round; resetTurnFlags starts a new round once it reaches
     * enemyCount + allyCount.
     */
    private int actionCount;
    /**
     * Reach and path helper for the battle map; loadLevel creates it last and releaseResources
     * clears its arrays and the reference.
     */
    private ReachMap pathfinder;
    /**
     * Set to 1 when a battle loads and to 2 by item 122; it scales kill experience and the victory
     * share.
     */
    private byte expMultiplier;
    /**
     * Tile and facing of the hero when the move command was chosen; cancelSelection puts the hero
     * back there.
     */
    private byte moveStartX;
    private byte moveStartY;
    private byte moveStartFacing = 1;
    /**
     * Leader position and facing before the battle; resetSession restores them before reloading
     * the map.
     */
    private byte savedCol;
    private byte savedRow;
    private byte savedFacing;
    /**
     * Battle level id saved by a deferred loadLevel; update reloads it, and restoreSavedBattle
     * reads the "w<chapter>.s" placements.
     */
    private short chapter;
    /**
     * Set by onHide and cleared by onShow and resetSession, so pause and resume of the sound each
     * happen once per change.
     */
    private boolean suspended;
    /**
     * Loading progress: loadLevel raises stepCounter and the run thread draws it against
     * totalSteps until the two meet.
     */
    private int totalSteps;
    private int stepCounter;
    /**
     * Set when loadLevel is asked to defer; the next update call performs the load and clears it.
     */
    private boolean keyPending;
    byte cursorTile = 0;
    private String liveKey;
    private String userName;
    private String password;
    static String encodedKey = "0A08";
    private String levelKey = "0";
    private String rankKey = "10";
    private String scoreKey;
    /**
     * Choice from the sound dialog; startGame turns it into the global flag byte.
     */
    private boolean soundOn = false;
    private OptionList soundDialog;
    private OptionList startDialog;
    private OptionList websiteDialog;
    /**
     * Start-up stage written by the dialog and login handlers, for example 2 after a sound choice
     * or a login, 4 after a cancelled login and 5 when the game starts.
     */
    byte phase = 0;
    boolean busy;
    private Form loginForm;
    private TextField userNameField;
    private TextField passwordField;
    private Command okCommand;
    private Command cancelCommand;

    public GameScreen()
    {
        // Slot 0 stays 0 and slots 1 to 3 are marked -127 as empty; loadSlot overwrites the first
        // heroCount entries.
        heroIds = new byte[4];
        for (int i = 1; i < 4; i++)
        {
            heroIds[i] = -127;
        }
        // A new game (currentSlot -1) reads nothing here; init then builds the fixed starting
        // party.
        if (GameScreen.currentSlot != -1)
        {
            this.loadSlot(GameScreen.currentSlot);
        }
    }

    public static void loadGlobal(DataInputStream stream)
    {
        // Reads what saveGlobal writes: version byte 8, a count, that many globalData bytes, then
        // three UTF labels. Errors are printed and swallowed, leaving whatever was read before the
        // failure.
        try
        {
            if (stream.readByte() == 8)
            {
//load record
                byte count = stream.readByte();
                // The count comes from the record and is not checked against globalData, so a
                // count above 6 would throw here and leave the labels unread.
                for (int i = 0; i < count; ++i)
                {
                    GameScreen.globalData[i] = stream.readByte();
                }
//load labels
                GameScreen.labels = new String[3];
                for (int i = 0; i < GameScreen.labels.length; ++i)
                {
                    GameScreen.labels[i] = stream.readUTF();
                }
            }
            else
            {
                System.out.println("invalid global rms version! save new data");
                // Any other version overwrites the record with the current in-memory defaults, so
                // the next start finds version 8.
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
            // The layout matches loadGlobal. It is stored as record 1 through RecordStoreUtil; the
            // callers shown open "global000" before this call and close it after.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(stream);
            data.writeByte(8);//version
            data.writeByte(globalData.length);
            int i;
            for (i = 0; i < globalData.length; ++i)
            {
                data.writeByte(globalData[i]);
            }
//save labels
            for (i = 0; i < GameScreen.labels.length; ++i)
            {
                data.writeUTF(GameScreen.labels[i]);
            }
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
    public static boolean isMusicOn()
    {
        // Bit 0 of globalData[0]; the default 0x11 has it set, so music starts on.
        return (globalData[0] & 0x1) != 0;
    }

    public static boolean isFastMove()
    {
        // globalData[4] is also the move step that setGlobalMode gives to entities: 8 counts as
        // fast and 4, the default, as slow.
        return globalData[4] == 8;
    }

    /**
     * 修改全局变量里的flag 主要用于控制音乐开关
     */
    public static void setGlobalFlags(byte flags)
    {
        // The whole byte is replaced, not just bit 0, so passing 1 also clears the other bits of
        // the default 0x11. The new value is persisted before it is applied.
        GameScreen.globalData[0] = flags;
        RecordStoreUtil.createStore("global000", 1, null);
        GameScreen.saveGlobal();
        RecordStoreUtil.closeStore();
        // Turning music on replays the last requested track; turning it off fades out over 10
        // steps.
        if ((globalData[0] & 0x1) != 0)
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
        // The mode is stored and saved first, then copied as moveStep into every registered entity
        // except ReverseMoveUnit ones, which keep their own step.
        GameScreen.globalData[4] = mode;
        RecordStoreUtil.createStore("global000", 1, null);
        GameScreen.saveGlobal();
        RecordStoreUtil.closeStore();
        if (Entity.byId != null)
        {
            Enumeration elements = Entity.byId.elements();
            while (elements.hasMoreElements())
            {
                Entity entity;
                if (!((entity = (Entity) elements.nextElement()) instanceof ReverseMoveUnit))
                {
                    entity.moveStep = mode;
                }
            }
        }
    }

    public static void setMusic(byte id, byte variant)
    {
        // The request is remembered even with music off, so it can be played later when the sound
        // is switched on.
        musicId = id;
        musicVariant = variant;
        if ((globalData[0] & 0x1) != 0)
        {
            SoundPlayer.play(id, variant);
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
            // Store "slot<N>" record 1 holds, in order: version 1, map id, 128 flag bytes, 128
            // item shorts, 8 equipment bytes, hero count and ids, then a count and that many
            // extraInts. The writer in handleCommand cases 23 to 25 uses the same order, and party
            // sprites are read later by loadMap from records 2 + id.
            DataInputStream dis;
            RecordStoreUtil.createStore(new StringBuffer().append("slot").append(slotID).toString(), 5, null);
            // The slot record must start with version byte 1; otherwise nothing is read and
            // currentSlot falls back to -1, so init() creates a new party.
            if ((dis = RecordStoreUtil.loadStream(1)).readByte() == 1)
            {
                slotMap = dis.readByte();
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
                for (int i = 0; i < equipment.length; ++i)
                {
                    equipment[i] = dis.readByte();
                }
                heroCount = dis.readByte();
                for (int i = 0; i < heroCount; ++i)
                {
                    heroIds[i] = dis.readByte();
                }
                // The count is read back as unsigned, matching the toSignedByte the writer uses.
                int boxCount = ByteUtil.toUnsignedByte(dis.readByte());
                System.out.println(new StringBuffer().append("boxNum: ").append(boxCount).toString());
                // With a zero count extraInts keeps its old value; the load command sets it to
                // null before calling here.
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
            // The store is closed on both the valid and the invalid-version path; an exception
            // skips the close and is only printed.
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
    public final void init(Display2 display)
    {
        // Graphics, midlet and view size are cached here; everything later draws through graphics
        // and lays out from viewWidth and viewHeight.
        screen = display;
        graphics = display.getScreenGraphics();
        midlet = (GameMIDlet) display.getMidlet();
        viewWidth = Display2.width;
        viewHeight = Display2.height;
        messageBox = new ChatBox(display);
        // The main menu width is the first label's text width plus two widget corners and 12
        // pixels of padding, and the menu is anchored to the bottom-left corner.
        final String[] texts = this.menuTextsFor(mainMenuIds);
        this.mainMenu = new OptionList(texts, null, null, mainMenuIds, display);
        // At most 6 rows are shown; longer lists scroll.
        this.mainMenu.setVisibleRows(this.mainMenu.size() > 6 ? 6 : this.mainMenu.size());
        this.mainMenu.setWidth(Display2.stringWidth(texts[0]) + (Widget.getCornerWidth() << 1) + 12);
        this.mainMenu.moveTo(0, this.viewHeight - this.mainMenu.getHeight());
        this.mainMenu.setListener(this);
        if (ItemDef.count() == 0)
        {
            ItemDef.loadItems();
        }
        // map is null on the first init. A loaded slot goes straight to its saved map; a new game
        // builds a fixed four-member party and starts battle level 10 right away, since isKey is
        // false.
        if (map == null)
        {
            if (GameScreen.currentSlot == -1)
            {
                try
                {

                    skipNextTransition = true;
                    // skipLoad true loads only tiles and the entity grid: no map scripts, no
                    // leader and no jump points. Because characters is still null, loadMap also
                    // creates an empty characters array, which the next lines replace.
                    loadMap((byte) 1, true);

                    ResourcePack.clear();
                    // create four characters 
                    heroCount = 0;
                    characters = new Sprite[4];
                    this.heroIds = new byte[4];
                    StringTable table;
                    // Each member comes from role.s under its own id key. The third and fourth
                    // members keep ids 23 and 24 but reuse type and face 22.
                    String[] lines = (table = new StringTable("/role.s")).getStrings("21");

                    this.characters[this.heroCount] = new Sprite((byte) 21, lines[0], (byte) 21, lines, false);
                    this.characters[this.heroCount].faceId = 21;
                    this.heroIds[this.heroCount] = 21;
                    ++this.heroCount;
                    lines = table.getStrings("22");
                    this.characters[this.heroCount] = new Sprite((byte) 22, lines[0], (byte) 22, lines, false);
                    this.characters[this.heroCount].faceId = 22;
                    this.heroIds[this.heroCount] = 22;
                    ++this.heroCount;
                    lines = table.getStrings("23");
                    this.characters[this.heroCount] = new Sprite((byte) 23, lines[0], (byte) 22, lines, false);
                    this.characters[this.heroCount].faceId = 22;
                    this.heroIds[this.heroCount] = 23;
                    ++this.heroCount;
                    lines = table.getStrings("24");
                    this.characters[this.heroCount] = new Sprite((byte) 24, lines[0], (byte) 22, lines, false);
                    this.characters[this.heroCount].faceId = 22;
                    this.heroIds[this.heroCount] = 24;
                    ++this.heroCount;
                    System.gc();
                    // loadLevel rebuilds battleMembers and sets allyCount from heroCount (4 here),
                    // so these values are the same ones the battle uses.
                    this.allyCount = 4;

                    this.battleMembers = new byte[4];
                    this.battleMembers[0] = 1;
                    this.battleMembers[1] = 1;
                    this.battleMembers[2] = 1;
                    this.battleMembers[3] = 1;
                    loadLevel((short) 10, false);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                this.loadMap(this.slotMap, false);
            }
        }
        // Keys pressed during loading are dropped, and the soft keys are set to button 3 on the
        // left and none on the right.
        display.clearKeys();
        display.setSoftKeys((byte) 3, (byte) -1);
    }

    // 返回指定编号的按钮文字
    private String[] menuTextsFor(byte[] codes)
    {
        // Each code is used directly as an index into menuTexts, so every code must lie within 0
        // to 49.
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

        // Switching maps clears the recruited list so spawnEnemy can place those ids again;
        // reloading the same map keeps it.
        if (mapId != currentMap)
        {
            recruitedIds = null;
            recruitedIds = new byte[10];
            recruitCount = 0;
        }

        SoundPlayer.fadeOut(2);

        // spawnEnemy counts each enemy the map scripts add, so the count starts from zero for
        // every map.
        enemyCount = 0;

        cameraX = 0;
        cameraY = 0;
        currentMap = mapId;
        // The map file name is the decimal map id, for example "3" for map 3.
        String mapName = new StringBuffer().append(mapId).append("").toString();
        this.map = new TileMap(mapName, this);
        System.gc();
        sleep(50L);

        Entity.setView(this);
        Entity.initMap(this.map);
        if (!skipLoad)
        {
            // Map scripts come from "s<id>.dat" in the "ms" pack; the pack is cleared straight
            // after parsing.
            ResourcePack.load("ms");
            ScriptTable.load(ResourcePack.getStream(new StringBuffer().append("s").append(mapId).append(".dat").toString()), this);
            ResourcePack.clear();
        }
        System.gc();
        sleep(50L);
        // characters is null after a load command, the opening, or the story ending. A new game
        // without skip creates a leader from role.s key "0" at tile (3, 4) facing 2; a loaded slot
        // reads each member from record 2 + heroIds[i], and only index 0 is built with the true
        // flag.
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
                        this.characters[0].tileX = 3;
                        this.characters[0].tileY = 4;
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

        // After releaseResources the leader's frames and sprite are gone, so a full load reloads
        // them and the widget images before the leader is placed.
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
            // The leader joins the entity grid and the camera is set at once, since speed 0 skips
            // the scroll animation.
            Entity.addEntity(this.characters[0]);
            this.centerCamera(this.characters[0], 0);
        }
        // Chest markers are applied even with skipLoad, so opened chests show their changed tile
        // on every load.
        this.applyExtras();
        if (!skipLoad)
        {
            // Group 3 is emptied and then refilled with this map's jump points before the startup
            // scripts run.
            ScriptTable.resetGroup(3);
            this.loadJumpers(mapId);
            ScriptTable.runStartup();
            this.playerMoved = false;
        }
    }

//load转移点
    private void loadJumpers(int mapId)
    {
        try
        {
            // jumper.s key "m<id>" holds a count followed by 7 strings per jump point: x and y of
            // the trigger, four target bytes, and a seventh string that is not read. For jump 1
            // the strings are lines[8] to lines[13].
            String key = new StringBuffer().append("m").append(mapId).toString();
            String[] lines;
            int count;
            ScriptTable[] jumpers = new ScriptTable[count = Integer.parseInt((lines = new StringTable("/jumper.s").getStrings(key))[0])];
            for (int i = 0; i < count; ++i)
            {

                byte[] conditionTypes = new byte[]{1};
                byte[] conditionFlags = new byte[]{0};
                Vector position;
                (position = new Vector()).addElement(new Integer(Integer.parseInt(lines[1 + i * 7])));
                position.addElement(new Integer(Integer.parseInt(lines[1 + (i * 7 + 1)])));
                byte[] actionTypes = new byte[]{1};
                Vector target;
                (target = new Vector()).addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 2)])));
                target.addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 3)])));
                target.addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 4)])));
                target.addElement(new Byte(Byte.parseByte(lines[1 + (i * 7 + 5)])));
                // Each jump point becomes a ScriptTable with condition type 1 on its position and
                // action type 1 with the four target bytes.
                jumpers[i] = new ScriptTable(conditionTypes, conditionFlags, new Vector[]
                {
                    position
                }, actionTypes, new Vector[]
                {
                    target
                }, this);
            }

            int existing;
            // The new entries are appended after those already in group 3 rather than replacing
            // them.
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
        // Example: map 3, column 5, row 6, type 1 packs to 0x03050601; the top byte 3 matches
        // currentMap 3, so tile (5, 6) gets specialTileIndex.
        if (this.extraInts != null && this.extraInts.length > 0)
        {
            // each entry: map id, column, row and type packed into bytes from high to low
            for (int i = 0; i < this.extraInts.length; ++i)
            {
                if (this.extraInts[i] >>> 24 == this.currentMap)
                {
                    if ((this.extraInts[i] & 0xff) == 1)
                    { //type 1
                        int col = ByteUtil.toUnsignedByte(((this.extraInts[i] >> 16) & 0xff));
                        int row = ByteUtil.toUnsignedByte(((this.extraInts[i] >> 8) & 0xff));
                        // Only type 1 entries change a tile; they all get the map's
                        // specialTileIndex, and every other type is skipped.
                        this.map.setTile(col, row, this.map.specialTileIndex);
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
        // Battle end: the flags are cleared and the screen is faded and released, then either the
        // overworld map is reloaded at the saved leader tile or, after the opening battle, the
        // party is cleared and story text is shown.
        this.inBattle = false;
        this.suspended = false;
        this.screen.clearKeys();
        // The fade runs before releaseResources because each wipe frame renders the map, which is
        // nulled on release.
        this.runFadeIn(this.graphics);
        this.releaseResources();
        if (!this.skipNextTransition)
        {
            this.characters[0].tileX = this.savedCol;
            this.characters[0].tileY = this.savedRow;
            this.characters[0].setShowInfo(false);
            this.characters[0].setDirection(this.savedFacing);
            // The map id is unchanged, so loadMap keeps the recruited list and reruns the map
            // scripts.
            this.loadMap(this.currentMap, false);
            for (int i = 0; i < this.heroCount; i++)
            {
                if (this.characters[i] != null)
                {
                    // State 0 lets every member act and move again after the battle, since state 3
                    // marks a unit that has acted.
                    this.characters[i].state = 0;
                }
            }
            if (this.activeHero != null)
            {
                this.activeHero.setZoneGrid(null);
                this.activeHero.visible = true;
                this.activeHero = null;
            }
            this.resumeMenu();
        }
        else
        {
            // Clearing characters makes the next loadMap, reached through enterArea, create a
            // fresh leader from role.s; heroIds goes back to one free slot and heroCount to 1.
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
        // A round ends once every unit has acted. For example, with 3 fighters and 2 enemies, the
        // fifth action sets every living unit back to state 0.
        if (this.actionCount >= this.enemyCount + this.allyCount)
        {
            for (int i = 0; i < this.heroCount; ++i)
            {
                // Only members still fighting are reset; members marked -127 keep their state.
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
        // Bitwise integer square root: the bit starts at 4^31 and moves two places down each pass,
        // leaving root as floor(sqrt). A squared distance of 100 gives 10.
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
        // A distance of 0 skips the loop, so no frame is drawn and the caller sets the camera
        // itself.
        int distance = (int) root;
        int travelled = 0;
        // travelled grows by speed each frame and the position is clamped at the end. For distance
        // 20 and speed 8 the frames land at 8, 16 and then 24, which is clamped onto the end
        // point.
        while (travelled < distance)
        {
            travelled += speed;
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
            // Each frame centres the map, updates entities, renders, flushes and sleeps 16 ms, so
            // the call blocks until the scroll ends.
            this.map.centerOn(x, y);
            Entity.updateAll();
            this.render(graphics);
            this.screen.flushGraphics();
            sleep(16L);
        }
    }



    /**
     * 将摄像机移动到目标角色位置
     * @param target 目标角色实体
     * @param speed  滚动速度, 大于0时带滚动效果
     */
    final void centerCamera(Entity target, int speed) {
        if (target == null) {
            return;
        }
        // Tiles are 16 pixels, so the shift turns tile coordinates into map pixels.
        int unitScreenX = target.tileX << 4;
        int unitScreenY = target.tileY << 4;
        // The camera is placed so the unit's sprite is centred: half the view minus half the
        // sprite size. With a 176-pixel view, spriteWidth 16 and tileX 10, cameraX = 160 - (88 - 8)
        // = 80.
        int cameraX = unitScreenX - (viewWidth / 2 - target.spriteWidth / 2);
        int cameraY = unitScreenY - (viewHeight / 2 - target.spriteHeight / 2);
        // The slide offsets are cleared first and are set again only when an edge stops the camera
        // from centring the unit.
        target.slideX = 0;
        target.slideY = 0;
        if (cameraX >= 0 && cameraX + viewWidth < map.pixelWidth && cameraY >= 0 && cameraY + viewHeight < map.pixelHeight) {
            // The scroll must run before centerOn, because animateMove animates from the old camera
            // fields to the new position.
            if (speed > 0) {
                animateMove(this.cameraX, this.cameraY, cameraX, cameraY, speed);
            }
            map.centerOn(cameraX, cameraY);
            target.setOffsetX(viewWidth / 2 - target.spriteWidth / 2);
            target.setOffsetY(viewHeight / 2 - target.spriteHeight / 2);
            return;
        }
        int finalCameraX;
        int offsetX;
        // At the left edge the camera stays at 0 and the unit is drawn at its own pixel x. With a
        // 176-pixel view, a 16-pixel sprite and tileX 2, offsetX is 32 and slideX is -(80 - 32) =
        // -48.
        if (cameraX < 0) {
            finalCameraX = 0;
            offsetX = unitScreenX;
            target.slideX = -(viewWidth / 2 - target.spriteWidth / 2 - offsetX);
        } else if (cameraX + viewWidth >= map.pixelWidth) {
            // At the right edge the camera stops at pixelWidth - viewWidth, and slideX is how far
            // right of centre the unit then sits.
            finalCameraX = map.pixelWidth - viewWidth;
            target.slideX = unitScreenX - (finalCameraX + (viewWidth / 2 - target.spriteWidth / 2));
            offsetX = target.slideX + (viewWidth / 2 - target.spriteWidth / 2);
        } else {
            finalCameraX = cameraX;
            offsetX = viewWidth / 2 - target.spriteWidth / 2;
        }
        int finalCameraY;
        int offsetY;
        if (cameraY < 0) {
            if (map.pixelHeight < viewHeight) {
                // A map shorter than the view gets a negative camera that centres it; the shift
                // applies to the whole difference, so a 144-pixel map in a 208-pixel view gives
                // -32.
                finalCameraY = map.pixelHeight - viewHeight >> 1;
                offsetY = unitScreenY - finalCameraY;
            } else {
                finalCameraY = 0;
                offsetY = unitScreenY;
            }
            target.slideY = -(viewHeight / 2 - target.spriteHeight / 2 - offsetY);
        } else if (cameraY + viewHeight >= map.pixelHeight) {
            if (map.pixelHeight < viewHeight) {
                finalCameraY = map.pixelHeight - viewHeight >> 1;
            } else {
                finalCameraY = map.pixelHeight - viewHeight;
            }
            target.slideY = unitScreenY - (finalCameraY + (viewHeight / 2 - target.spriteHeight / 2));
            offsetY = target.slideY + (viewHeight / 2 - target.spriteHeight / 2);
        } else {
            finalCameraY = cameraY;
            offsetY = viewHeight / 2 - target.spriteHeight / 2;
        }
        // Slides are rounded toward zero to a whole number of move steps, so slideX -50 with
        // moveStep 4 becomes -48.
        target.slideX = target.slideX - (target.slideX % target.moveStep);
        target.slideY = target.slideY - (target.slideY % target.moveStep);
        // As in the centred case, the scroll runs before centerOn so it starts from the old camera
        // fields.
        if (speed > 0) {
            animateMove(this.cameraX, this.cameraY, finalCameraX, finalCameraY, speed);
        }
        map.centerOn(finalCameraX, finalCameraY);
        target.setOffsetX(offsetX);
        target.setOffsetY(offsetY);
    }


    /**
     * 恢复到战斗菜单或回到游戏状态
     */
    private void resumeMenu() {
        // Outside battle this closes the widget and shows soft key 3. In battle it shows
        // actionMenu again, but only when that menu exists and the active unit is a Sprite.
        if (!this.inBattle) {
            this.screen.resumeScene();
            this.screen.setSoftKeys((byte) 3, (byte) -1);
        } else if (this.actionMenu == null || !(this.activeHero instanceof Sprite)) {
            this.screen.resumeScene();
        } else {
            this.screen.setScene(this.actionMenu);
        }
    }


    /**
     * 显示消息
     * @param message 消息文本
     */
    private synchronized void postMessage(String message) {
        // Setting messageBoxDirty makes the next frame redraw the message box. Both methods are
        // synchronized so that appending and flagging happen together with other threads.
        this.messageBox.addSystemMessage(message, 0);
        this.messageBoxDirty = true;
    }


    /**
     * 显示带标题的消息
     * @param message 消息文本
     * @param title   消息标题
     */
    private synchronized void postTitledMessage(String message, String title) {
        this.messageBox.addNamedMessage(message, title);
        this.messageBoxDirty = true;
    }


    /**
     * 增加物品数量
     * @param itemType   物品类型
     * @param amount     增加数量
     */
    final void addItem(int itemType, int amount) {
        // No range check is made: itemType must be 0 to 127, and the count is not capped.
        itemCounts[itemType] += amount;
    }


    /**
     * 减少物品数量
     * @param itemType 物品类型
     * @param amount   减少数量，为0则清零
     */
    final void removeItem(int itemType, int amount) {
        // An amount of 0 removes the whole stack, and results below zero clamp to 0, so 3 minus 5
        // leaves 0.
        if (amount == 0) {
            itemCounts[itemType] = 0;
            return;
        }
        itemCounts[itemType] -= amount;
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
            // Equipment for member m sits at equipment[2m] for the first slot and equipment[2m+1] for
            // the second, so member 2 uses indices 4 and 5.
            currentEquip = equipment[member << 1];
            equipment[member << 1] = 0;
        } else {
            currentEquip = equipment[(member << 1) + 1];
            equipment[(member << 1) + 1] = 0;
        }
        // Only a non-empty slot puts an item back into the inventory.
        if (currentEquip != 0) {
            addItem(currentEquip, 1);
        }
    }


    /**
     * 获取所有队员名称数组
     * @return 名称数组
     */
    private String[] getMemberNames() {
        // The result always has four entries, with "-" for empty slots, so member menus line up
        // with getMemberIds.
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
        // Empty slots get -127, which onConfirm ignores in the profile menu.
        byte[] ids = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (this.characters[i] != null) {
                ids[i] = (byte) this.characters[i].entityId;
            } else {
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
        String[] names;
        // Command codes come from the OptionList codes; many are also menuTexts indices, and codes
        // with no case fall through to the default and do nothing.
        switch (command) {
            case 0:
                // The profile member list is half the screen wide, shows 5 rows and sits at the
                // bottom-left.
                this.profileMemberMenu = new OptionList(getMemberNames(), null, "\u8d44\u6599", getMemberIds(), this.screen); // "资料"
                this.profileMemberMenu.setSoftKeys((byte) 0, (byte) 1);
                this.profileMemberMenu.setVisibleRows(5);
                this.profileMemberMenu.setWidth(this.viewWidth >> 1);
                this.profileMemberMenu.moveTo(0, this.viewHeight - this.profileMemberMenu.getHeight());
                this.profileMemberMenu.setListener(this);
                this.screen.setScene(this.profileMemberMenu);
                return;
            case 1:
            // Code 42 is the battle hero menu's item entry and behaves the same as 1; categories
            // and their type codes come from ItemDef.
            case 42:
                names = ItemDef.getCategoryNames();
                this.itemCategoryMenu = new OptionList(names, null, null, ItemDef.getCategoryTypes(), this.screen);
                this.itemCategoryMenu.setListener(this);
                this.itemCategoryMenu.setWidth(Display2.stringWidth(names[0]) + 12 + (Widget.getCornerWidth() << 1));
                this.itemCategoryMenu.moveTo(0, this.viewHeight - this.itemCategoryMenu.getHeight());
                this.itemCategoryMenu.setSoftKeys((byte) 0, (byte) 1);
                this.screen.setScene(this.itemCategoryMenu);
                return;
            case 2:
                this.skillMemberMenu = new OptionList(getMemberNames(), null, "\u6280\u80fd", getMemberIds(), this.screen); // "技能"
                this.skillMemberMenu.setSoftKeys((byte) 0, (byte) 1);
                this.skillMemberMenu.setVisibleRows(5);
                this.skillMemberMenu.setWidth(this.viewWidth >> 1);
                this.skillMemberMenu.moveTo(0, this.viewHeight - this.skillMemberMenu.getHeight());
                this.skillMemberMenu.setListener(this);
                this.screen.setScene(this.skillMemberMenu);
                return;
            case 3:
                names = menuTextsFor(this.systemMenuIds);
                this.systemMenu = new OptionList(names, null, null, this.systemMenuIds, this.screen);
                this.systemMenu.setWidth(Display2.stringWidth(names[0]) + (Widget.getCornerWidth() << 1) + 12);
                this.systemMenu.moveTo(0, this.viewHeight - this.systemMenu.getHeight());
                this.systemMenu.setListener(this);
                this.systemMenu.setSoftKeys((byte) 0, (byte) 1);
                this.screen.setScene(this.systemMenu);
                return;
            case 4:
                // askConfirm returns 0 for the first key, so any other answer goes back to the
                // game; 0 fades out and closes the screen.
                if (this.askConfirm("\u4f60\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417?", (byte) 0, (byte) 1, true, true, true) != 0) { // "你确定要退出游戏吗?"
                    resumeMenu();
                    return;
                } else {
                    runFadeIn(this.graphics);
                    this.closeScreen();
                    return;
                }
            case 5:
                // Buys the type selected in the open item list, which must exist when this code is
                // chosen.
                buyItem(this.itemScreen.getSelectedType());
                return;
            // Codes 6 to 9 do nothing here; item list actions are handled through popup codes in
            // onConfirm.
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
                this.loadMenu = new OptionList(new String[]{GameScreen.labels[0], GameScreen.labels[1], GameScreen.labels[2]}, null, "\u8f7d\u5165\u6e38\u620f", this.loadMenuIds, this.screen); // "载入游戏"
                // One more row than entries is requested, leaving room for the title.
                this.loadMenu.setVisibleRows(this.loadMenu.size() + 1);
                this.loadMenu.setListener(this);
                this.loadMenu.setSoftKeys((byte) 0, (byte) 1);
                this.screen.setScene(this.loadMenu);
                return;
            case 23:
            case 24:
            case 25: {
                // Commands 23 to 25 save to slots 0 to 2. globalData[slot+1] equal to 1 means
                // the slot already holds a record, and only then is overwriting confirmed.
                int slot = command - 23;
                if (globalData[slot + 1] != 1
                        || this.askConfirm("\u4f60\u786e\u5b9a\u8981\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55\u5417?", (byte) 0, (byte) 1, true, true, true) != 1) { // "你确定要覆盖原来的记录吗?"
                    try {
                        // With no slot yet the store is prepared fresh. Saving to a different slot
                        // passes the old and new store names to migrateStore, and saving to the
                        // same slot opens it directly.
                        if (currentSlot == -1) {
                            RecordStoreUtil.prepareStore(new StringBuffer().append("slot").append(slot).toString(), 5);
                        } else if (currentSlot != slot) {
                            RecordStoreUtil.migrateStore(new StringBuffer().append("slot").append(currentSlot).toString(), new StringBuffer().append("slot").append(slot).toString());
                        } else {
                            RecordStoreUtil.createStore(new StringBuffer().append("slot").append(slot).toString(), 5, null);
                        }
                        ByteArrayOutputStream info = new ByteArrayOutputStream();
                        DataOutputStream dataOutputStream = new DataOutputStream(info);
                        // This writes the layout loadSlot reads, beginning with version 1 and
                        // ending with the extraInts count and values.
                        dataOutputStream.writeByte(1);
                        dataOutputStream.writeByte(this.currentMap);
                        for (int i = 0; i < this.flags.length; i++) {
                            dataOutputStream.writeByte(this.flags[i]);
                        }
                        for (int i = 0; i < 128; i++) {
                            dataOutputStream.writeShort(this.itemCounts[i]);
                        }
                        for (int i = 0; i < this.equipment.length; i++) {
                            dataOutputStream.writeByte(this.equipment[i]);
                        }
                        dataOutputStream.writeByte(this.heroCount);
                        for (int i = 0; i < this.heroCount; i++) {
                            dataOutputStream.writeByte(this.heroIds[i]);
                        }
                        if (this.extraInts != null) {
                            dataOutputStream.writeByte(ByteUtil.toSignedByte(this.extraInts.length));
                            for (int i = 0; i < this.extraInts.length; i++) {
                                dataOutputStream.writeInt(this.extraInts[i]);
                            }
                        } else {
                            dataOutputStream.writeByte(0);
                        }
                        RecordStoreUtil.saveRecord(info.toByteArray(), 1);
                        // Each member goes into record 2 + entityId, and departed members are
                        // written too, so recruitRole can later rebuild them from the slot.
                        for (int i = 0; i < this.heroCount; i++) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(out);
                            this.characters[i].writeFields(dos);
                            RecordStoreUtil.saveRecord(out.toByteArray(), 2 + this.characters[i].entityId);
                        }
                        if (this.departedHeroes != null) {
                            Enumeration enumeration = this.departedHeroes.elements();
                            while (enumeration.hasMoreElements()) {
                                Sprite sprite = (Sprite) enumeration.nextElement();
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                sprite.writeFields(new DataOutputStream(out));
                                RecordStoreUtil.saveRecord(out.toByteArray(), 2 + sprite.entityId);
                            }
                        }
                        RecordStoreUtil.closeStore();
                        // The slot is marked as used before the label is written, so saveGlobal
                        // stores the new state.
                        globalData[slot + 1] = 1;
                        RecordStoreUtil.createStore("global000", 1, null);
                        // The label is "hour:minute:second year-month-day" built from the Calendar
                        // fields HOUR_OF_DAY, MINUTE, SECOND, YEAR, MONTH plus 1 and DAY_OF_MONTH,
                        // with no zero padding; all four branches build the same string.
                        Calendar now = Calendar.getInstance(TimeZone.getDefault());
                        String year = String.valueOf(now.get(1));
                        String month = String.valueOf(now.get(2) + 1);
                        String day = String.valueOf(now.get(5));
                        String hour = String.valueOf(now.get(11));
                        String minute = String.valueOf(now.get(12));
                        String second = String.valueOf(now.get(13));
                        String label = new StringBuffer().append(hour).append(":").append(minute).append(":").append(second)
                                .append(" ").toString();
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
                        this.saveGlobal();
                        RecordStoreUtil.closeStore();
                        // The success prompt comes before currentSlot is updated; the later
                        // finally still closes the store.
                        this.askConfirm("\u8bb0\u5f55\u5df2\u7ecf\u4fdd\u5b58!", (byte) 0, (byte) -1, true, true, true); // "记录已经保存!"
                        // Later saves to this slot take the same-slot branch, and later
                        // recruitRole calls read from this slot.
                        currentSlot = (byte) slot;
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.askConfirm("\u8bb0\u5f55\u4fdd\u5b58\u5931\u8d25!", (byte) 0, (byte) -1, true, true, true); // "记录保存失败!"
                    } finally {
                        // A write that fails partway still releases whichever store is open.
                        RecordStoreUtil.closeStore();
                    }
                }
                // The departedHeroes table is dropped after every save attempt, whether it succeeded,
                // failed or was cancelled.
                if (this.departedHeroes != null) {
                    this.departedHeroes.clear();
                    this.departedHeroes = null;
                    return;
                }
                return;
            }
            case 26:
            case 27:
            case 28: {
                byte slot = (byte) (command - 26);
                if (globalData[slot + 1] != 1) {
                    return;
                }
                // The menu is closed and the screen faded before the map is released, since each
                // fade frame renders the map.
                this.screen.resumeScene();
                runFadeIn(this.graphics);
                this.loadMenu = null;
                this.systemMenu = null;
                // Null characters and extraInts make loadMap read every member from the slot and
                // stop loadSlot's old markers from surviving a zero count.
                this.characters = null;
                this.extraInts = null;
                this.releaseResources();
                // Counts are cleared so a slot with a bad version leaves no old inventory behind.
                for (int i = 0; i < 128; i++) {
                    this.itemCounts[i] = 0;
                }
                currentSlot = slot;
                this.loadSlot(slot);
                // loadMap uses the slotMap value that loadSlot is expected to have set.
                this.loadMap(this.slotMap, false);
                this.screen.setSoftKeys((byte) 3, (byte) -1);
                if (this.departedHeroes != null) {
                    this.departedHeroes.clear();
                    this.departedHeroes = null;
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
                // Move range is agility/10 plus moveBonus. For party ids up to 4, the agility bonus
                // of the second equipment slot is added, and the result is capped at 7.
                int range = this.activeHero.agility / 10 + this.activeHero.moveBonus;
                if (this.activeHero.entityId <= 4) {
                    ItemDef equip = ItemDef.findItem(this.equipment[(this.activeHero.entityId << 1) + 1]);
                    range += equip != null ? equip.agilityBonus : 0;
                }
                if (range > 7) {
                    range = 7;
                }
                // The zone grid covers the whole map. The cells buffer is sized for a diamond of
                // the range: for range 4, side 7 and area 49 give (24 + 1) * 2 = 50 entries.
                byte[][] zoneGrid = new byte[this.map.ySize][this.map.xSize];
                int side = (range << 1) - 1;
                int area = side * side;
                byte[][] cells = new byte[((area >> 1) + 1) << 1][2];
                this.pathfinder.computeReach(0);
                this.pathfinder.floodFill(zoneGrid, (byte) this.activeHero.tileX, (byte) this.activeHero.tileY, range, 4, 0, cells);
                // The grid goes to both the unit and map.overlay; render then outlines the
                // reachable cells while the hero walks through update.
                this.activeHero.setZoneGrid(zoneGrid);
                this.map.overlay = zoneGrid;
                // The start tile and facing are saved so cancelSelection can undo the move.
                this.moveStartX = (byte) this.activeHero.tileX;
                this.moveStartY = (byte) this.activeHero.tileY;
                this.moveStartFacing = (byte) this.activeHero.facing;
                // The menu closes and soft keys 0 and 1 are shown, so the move can be cancelled
                // with the right key.
                this.screen.resumeScene();
                this.screen.setSoftKeys((byte) 0, (byte) 1);
                return;
            }
            case 39:
                this.showRoleSkills();
                return;
            case 43:
                this.showDetail((Sprite) this.activeHero);
                return;
            case 44:
                // Waiting restores some hp and mp, then deselectUnit ends the turn.
                this.regenerate(this.activeHero);
                this.deselectUnit();
                return;
            case 48: {
                String[] texts;
                byte[] codes;
                // Codes 19 and 20 toggle sound and move speed inside onConfirm; in battle a third
                // entry with code 4 leads to the quit prompt.
                if (!this.inBattle) {
                    texts = new String[]{isMusicOn() ? "\u58f0\u97f3\u5df2\u5f00" : "\u58f0\u97f3\u5df2\u5173", isFastMove() ? "\u79fb\u52a8\u901f\u5ea6-\u5feb" : "\u79fb\u52a8\u901f\u5ea6-\u6162"}; // "声音已开", "声音已关", "移动速度-快", "移动速度-慢"
                    codes = new byte[]{19, 20};
                } else {
                    texts = new String[]{isMusicOn() ? "\u58f0\u97f3\u5df2\u5f00" : "\u58f0\u97f3\u5df2\u5173", isFastMove() ? "\u79fb\u52a8\u901f\u5ea6-\u5feb" : "\u79fb\u52a8\u901f\u5ea6-\u6162", "\u9000\u51fa"}; // "声音已开", "声音已关", "移动速度-快", "移动速度-慢", "退出"
                    codes = new byte[]{19, 20, 4};
                }
                this.settingsMenu = new OptionList(texts, null, "\u9009\u9879", codes, this.screen); // "选项"
                this.settingsMenu.setSoftKeys((byte) 0, (byte) 1);
                this.settingsMenu.setVisibleRows(texts.length + 1);
                this.settingsMenu.setListener(this);
                this.screen.setScene(this.settingsMenu);
                return;
            }
            case 49:
                // busy2 is set before the items are added, so openShop titles the list "商城" and
                // buyItem takes the confirm-only path for ids 114 to 123 and 127.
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
        // Message box type 3 with the first key fixed at 0, whatever keyA is passed.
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
        // Blocks the calling thread. The scene paused under the prompt is kept so it can be shown
        // again afterwards.
        Widget prompt = new ItemMenu(message, null, messageType, this.screen);
        Widget previous = this.screen.getPausedScene();
        prompt.setListener(this);
        prompt.setSoftKeys(keyA, keyB);
        this.screen.setScene(prompt);
        int result = -1;
        while (true) {
            if (result == -1) {
                int key = this.screen.getKeys();
                // This reads as (keyA != -1 and key 32) or key 16, so key 16 confirms even when
                // keyA is -1; key 64 counts only when keyB is not -1.
                if (keyA != -1 && key == 32 || key == 16) {
                    // The earlier scene returns only when there was one and the close flag is
                    // false; otherwise resumeMenu decides what is shown.
                    if (previous != null && !closeOnConfirm) {
                        this.screen.setScene(previous);
                    } else {
                        this.resumeMenu();
                    }
                    result = 0;
                } else if (keyB != -1 && key == 64) {
                    if (previous != null && !closeOnCancel) {
                        this.screen.setScene(previous);
                    } else {
                        this.resumeMenu();
                    }
                    result = 1;
                }
            } else if (this.screen.getActiveScene() == null) {
                // After an answer the loop keeps ticking until the scene has fully closed, so the
                // result is returned only after the closing animation.
                return result;
            }
            // Scene redraw is optional, but the screen is ticked and the thread sleeps 16 ms every
            // pass.
            if (redrawScene) {
                Entity.updateAll();
                this.render(this.graphics);
            }
            this.screen.tick();
            sleep(16L);
        }
    }


    /**
     * 线程休眠辅助方法
     * @param milliseconds 休眠毫秒数
     */
    static void sleep(long milliseconds) {
        // An interrupted sleep is printed and ignored, so the call may return early.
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
        // Height is capped at 240 and the panel is centred vertically, so a 320-pixel screen puts
        // its top at 40.
        int height = this.viewHeight > 240 ? 240 : this.viewHeight;
        this.detailScreen = new CharacterDetailScreen(this, this.screen, width, height);
        this.detailScreen.setPosition(0, (this.viewHeight - height) >> 1);
        this.detailScreen.setListener(this);
        this.detailScreen.setSoftKeys((byte) -1, (byte) 1);
        this.detailScreen.setUnit(actor);
        this.screen.setScene(this.detailScreen);
    }


    public final void onConfirm(Widget comp) {
        // The main menu check stands alone; a separate else-if chain then starts with the system
        // menu, and the action menu and dialog checks begin further chains below.
        if (comp == mainMenu) {
            handleCommand(mainMenu.getCode());
        }
        if (comp == systemMenu) {
            handleCommand(systemMenu.getCode());
        } else if (comp == saveMenu) {
            handleCommand(saveMenu.getCode());
            saveMenu = null;
        } else if (comp == loadMenu) {
            handleCommand(loadMenu.getCode());
        } else if (comp == settingsMenu) {
            // Codes 19 and 20 flip the saved setting, rename the selected entry to the new state
            // and close the list.
            if (settingsMenu.getCode() == 19) {
                if (isMusicOn()) {
                    GameScreen.setGlobalFlags((byte) 0);
                    settingsMenu.setItem("声音已关", settingsMenu.getSelected());
                } else {
                    GameScreen.setGlobalFlags((byte) 1);
                    settingsMenu.setItem("声音已开", settingsMenu.getSelected());
                }

                resumeMenu();
            } else if (settingsMenu.getCode() == 20) {
                if (isFastMove()) {
                    GameScreen.setGlobalMode((byte) 4);
                    settingsMenu.setItem("移动速度-慢", settingsMenu.getSelected());
                } else {
                    GameScreen.setGlobalMode((byte) 8);
                    settingsMenu.setItem("移动速度-快", settingsMenu.getSelected());
                }

                resumeMenu();
            } else if (askConfirm("数据将丢失，你确定要退出游戏吗？",
                    (byte) 0, (byte) 1, true, true, true) == 0) {
                // Any other settings code is the quit entry; leaving fades out and closes the
                // screen.
                settingsMenu = null;
                screen.resumeScene();
                runFadeIn(graphics);
                closeScreen();
            }
        } else if (comp == profileMemberMenu) {
            // Empty party slots carry code -127 and are ignored.
            if (profileMemberMenu.getCode() != -127) {
                byte i = (byte) profileMemberMenu.getSelected();
                showDetail(characters[i]);
            }
        } else if (comp == skillMemberMenu) {
            Entity ent;
            if ((ent = characters[skillMemberMenu.getSelected()]) != null) {
                // The panel's submenu has the single entry code 40, shown as "升级技能".
                byte[] types = new byte[]{40};
                OptionList menu;
                (menu = new OptionList(menuTextsFor(types), null, null, types, screen)).resetScroll();
                menu.setListener(this);
                menu.setSoftKeys((byte) 0, (byte) 1);
                upgradePanel = new UpgradePanel(menu, this, screen);
                upgradePanel.setListener(this);
                Sprite player = (Sprite) ent;
                String[] typeNames = new String[player.skills.length];
                String[] lore = new String[player.skills.length];
                String[] caps = new String[player.skills.length];
                // Every non-empty skill is loaded into the skill cache first, because getSkill
                // below reads from that cache.
                StringTable table = Skill.openSkillFile();

                byte[] skills = player.skills;
                for (int i = 0; i < skills.length; ++i) {
                    if (skills[i] != 0) {
                        Skill.loadSkill(skills[i], table);
                    }
                }

                // Each row reads "n. name". The value column shows the upgrade cost, or "-" for an
                // empty slot or a cost of 0 or less.
                for (int i = 0; i < typeNames.length; ++i) {
                    if (player.skills[i] != 0) {
                        Skill skill = Skill.getSkill(player.skills[i]);
                        typeNames[i] = (new StringBuffer()).append(i + 1).append(". ").append(skill.name).toString();
                        lore[i] = skill.describe();
                        if (skill.upgradeCost > 0) {
                            caps[i] = (new StringBuffer()).append(skill.upgradeCost).append("").toString();
                        } else {
                            caps[i] = "-";
                        }
                    } else {
                        typeNames[i] = (new StringBuffer()).append(i + 1).append(". -").toString();
                        lore[i] = "无";
                        caps[i] = "-";
                    }
                }

                upgradePanel.names = typeNames;
                upgradePanel.types = skills;
                upgradePanel.details = lore;
                upgradePanel.values = caps;
                upgradePanel.selectedIndex = 0;
                // Details load only when the hero has at least one skill slot.
                if (typeNames.length > 0) {
                    upgradePanel.loadDetails(upgradePanel.selectedIndex);
                }
                upgradePanel.player = player;
                upgradePanel.setSoftKeys((byte) 0, (byte) 1);
                upgradePanel.title = ent.name;
                screen.setScene(upgradePanel);
            }
        }

        if (comp == actionMenu) {
            handleCommand(actionMenu.getCode());
        } else if (comp == skillMenu) {
            if (skillMenu.getCode() != 0) {
                performAction(skillMenu.getCode(), (byte) 0, (byte) 0);
            }
        } else if (comp == itemCategoryMenu) {
            showItemMenu(itemCategoryMenu.getCode());
        } else if (comp == itemScreen) {
            ItemListScreen list;
            // The first confirm opens the item popup; the next one carries out the popup entry's
            // code.
            if ((list = itemScreen).popup != null && list.itemNames.length > 0) {
                if (!list.popup.selected) {
                    list.popup.select(true, list.canvas);
                } else {
                    switch (list.popup.getCode()) {
                        case 10: // strengthen
                            list.closePopup();
                            ItemDef itemDef;
                            // rarity holds the id of the upgraded item, and -1 means the item
                            // cannot be upgraded. Item 40 pays the cost.
                            if ((itemDef = ItemDef.findItem(list.itemTypes[list.selectedIndex])).rarity != -1) {
                                if (list.game.itemCounts[40] >= itemDef.upgradeCost) {
                                    if (list.game.askConfirm((new StringBuffer()).append("强化\"").append(itemDef.name).append("\"需要消耗龙心石").append(itemDef.upgradeCost).append("个，你确定要这样做吗？").toString(), (byte) 0, (byte) 1, false, false, true) == 0) {
                                        // With cost 5 and 12 stones, 7 remain. One of the item is
                                        // removed, its row disappears when none are left, and the
                                        // upgraded item gains a row.
                                        list.game.itemCounts[40] -= itemDef.upgradeCost;
                                        list.game.removeItem(itemDef.id, 1);
                                        if (list.game.itemCounts[itemDef.id] <= 0) {
                                            list.removeItem(list.selectedIndex);
                                        }

                                        list.game.addItem(itemDef.rarity, 1);

                                        String oldName = itemDef.name;
                                        itemDef = ItemDef.findItem(itemDef.rarity);
                                        list.addItem(itemDef.name, itemDef.id, (short) 0);
                                        list.game.askConfirm((new StringBuffer()).append("强化\"").append(oldName).append("\"，获得了\"")
                                                .append(itemDef.name).append("\"!").toString(), (byte) 0, (byte) -1, false, false, true);
                                    }
                                } else {
                                    // With too few stones the shortage is shown, then 100 stones
                                    // are offered through confirmAndPause; the list is dropped
                                    // either way.
                                    list.game.showPrompt(5, (new StringBuffer()).append("对不起，强化\"").append(itemDef.name).append("\"需要消耗")
                                            .append(itemDef.upgradeCost)
                                            .append("个龙心石,")
                                            .append("你目前拥有").append(list.game.itemCounts[40])
                                            .append("个，还需").append(itemDef.upgradeCost - list.game.itemCounts[40])
                                            .append("个！你可以在商城花0元购买100个龙心石！").toString(), (byte) 0, (byte) -1, true, true, true);

                                    if (list.game.confirmAndPause("你要花0元购买100个龙心石吗？", (byte) 0)) {
                                        list.game.addItem(40, 100);
                                    }
                                    list.game.itemScreen = null;
                                }
                            } else {
                                list.game.askConfirm((new StringBuffer()).append("\"").append(itemDef.name).append("\"已经不能再强化了！").toString(), (byte) 0, (byte) -1, false, false, true);
                            }
                            break;
                        // After buying, the title is refreshed to the new money count, or kept as
                        // "商城" in the mall.
                        case 5:
                            list.closePopup();
                            list.game.buyItem(list.getSelectedType());
                            if (list.game.busy2) {
                                list.title = "商城";
                            } else {
                                list.title = (new StringBuffer()).append("金钱:").append(list.game.itemCounts[0]).toString();
                            }

                            list.showItemDetail(list.selectedIndex);
                            break;
                        // Discarding removes the whole stack (amount 0) and its row.
                        case 7: // discard
                            list.closePopup();
                            if (list.game.askConfirm((new StringBuffer()).append("你确定要丢弃\"").append(list.itemNames[list.selectedIndex]).append("\"吗？").toString(), (byte) 0, (byte) 1, false, false, true) == 0) {
                                list.game.removeItem(list.itemTypes[list.selectedIndex], 0);
                                list.removeItem(list.selectedIndex);
                            }
                            break;
                        // The code minus 32 is the party index. In battle the single entry 35
                        // gives 3, and addHp and addSp then act on activeHero instead.
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                            list.game.useItem((byte) (list.popup.getCode() - 32), list.itemTypes[list.selectedIndex]);
                    }
                }

                // Keys are cleared so the same press is not read again by the list.
                list.canvas.clearKeys();
            }
        } else if (comp == upgradePanel) {
            UpgradePanel panel;
            if ((panel = upgradePanel).subPanel != null) {
                // The submenu opens only for a slot that holds a skill.
                if (!panel.subPanel.selected && panel.types[panel.selectedIndex] != 0) {
                    panel.subPanel.select(true, panel.canvas);
                } else {
                    if (panel.subPanel.selected && panel.subPanel.getCode() == 40) {
                        panel.closeSubPanel();
                        Skill skill;
                        // An upgradeCost of -1 means the skill cannot be upgraded; otherwise the
                        // next level has the id one below the current one.
                        if (((skill = Skill.getSkill(panel.types[panel.selectedIndex])).upgradeCost) != -1) {
                            if (panel.gameCanvas.itemCounts[40] >= skill.upgradeCost) {
                                if (panel.gameCanvas.showPrompt(4, (new StringBuffer()).append("你目前拥有龙心石的数量为").append(panel.gameCanvas.itemCounts[40]).append("个，你要用").append(skill.upgradeCost).append("个龙心石升级该技能吗？").toString(), (byte) 0, (byte) 1, false, false, true) == 0) {
                                    // With cost 10 and 25 stones, the skill id drops by one, the
                                    // row's name, cost and details are rebuilt, and 15 stones
                                    // remain.
                                    byte nextId = (byte) (skill.skillId - 1);
                                    panel.player.setSkill(panel.selectedIndex, nextId);
                                    Skill next = Skill.getSkill(nextId);
                                    panel.names[panel.selectedIndex] = (new StringBuffer()).append(panel.selectedIndex + 1).append(". ").append(next.name).toString();
                                    if (next.upgradeCost > 0) {
                                        panel.values[panel.selectedIndex] = (new StringBuffer()).append(next.upgradeCost).append("").toString();
                                    } else {
                                        panel.values[panel.selectedIndex] = "-";
                                    }

                                    panel.types[panel.selectedIndex] = next.skillId;
                                    panel.details[panel.selectedIndex] = next.describe();
                                    panel.loadDetails(panel.selectedIndex);
                                    panel.gameCanvas.removeItem(40, skill.upgradeCost);
                                }
                            } else {
                                // A shortage offers 100 stones and drops the panel, so the next
                                // skill menu starts a new one.
                                panel.gameCanvas.showPrompt(5, "你的龙心石数量不够，无法升级！你可以在商城花0元购买100个龙心石！", (byte) 0, (byte) -1, true, true, true);
                                if (panel.gameCanvas.confirmAndPause("你要花0元购买100个龙心石吗？", (byte) 0)) {
                                    panel.gameCanvas.addItem(40, 100);
                                }
                                panel.gameCanvas.upgradePanel = null;
                            }
                        } else {
                            panel.gameCanvas.askConfirm("该技能无法升级！", (byte) 0, (byte) -1, false, false, true);
                        }
                    }
                }

                panel.canvas.clearKeys();
            }
        } else if (comp == detailScreen) {
            CharacterDetailScreen detail;
            // An open info popup is closed first. Otherwise the first confirm opens the action
            // popup for the shown item, and the next one acts on it.
            if ((detail = detailScreen).infoPopup.selected) {
                detail.onBack();
            } else {
                ItemDef itemDef = detail.tab == 0 ? detail.weaponItem : detail.armorItem;
                if (!detail.menuPopup.selected && itemDef != null) {
                    detail.menuPopup.select(true, detail.canvas);
                    detail.canvas.clearKeys();
                } else if (!detail.infoPopup.selected && itemDef != null) {
                    // Entry 0 removes the equipped item, which is refused in battle; any other
                    // entry shows the item's description and stats in the info popup.
                    if (detail.menuPopup.getSelected() == 0) {
                        detail.menuPopup.select(false, detail.canvas);
                        detail.select(true, detail.canvas);
                        if (detail.game.inBattle) {
                            detail.game.askConfirm("战斗中，你不能这样做！", (byte) 0, (byte) -1, false, false, true);
                        } else if (0 == detail.game.askConfirm("你确定要卸载当前装备吗？", (byte) 0, (byte) 1, false, false, true)) {
                            // Tab 0 is the first (weapon) slot and label 10; tab 1 is the second
                            // slot and label 11. setUnit then refreshes the shown stats.
                            if (detail.tab == 0) {
                                detail.game.unequip((byte) detail.unit.entityId, (byte) 0);
                                detail.weaponItem = null;
                                detail.labels[10] = "无";
                            } else {
                                detail.game.unequip((byte) detail.unit.entityId, (byte) 1);
                                detail.armorItem = null;
                                detail.labels[11] = "无";
                            }

                            detail.setUnit(detail.unit);
                        }
                    } else {
                        detail.menuPopup.select(false, detail.canvas);
                        detail.infoPopup.setText((new StringBuffer()).append(itemDef.description).append(itemDef.describe()).toString(), 6, true);
                        detail.infoPopup.select(true, detail.canvas);
                        detail.infoPopup.resetScroll();
                        detail.canvas.clearKeys();
                    }
                }
            }
        }

        // Entries 0 and 1 record the sound choice and move to phase 2; any other entry only clears
        // busy.
        if (comp == soundDialog) {
            if (soundDialog.getSelected() == 0) {
                soundOn = true;
                phase = 2;
            } else if (soundDialog.getSelected() == 1) {
                soundOn = false;
                phase = 2;
            } else {
                busy = false;
            }

            soundDialog = null;
            screen.resumeScene();
        } else if (comp == startDialog) {
            // Choice 1 starts the game at phase 5, 0 moves to phase 3 and 2 returns to phase 0.
            int choice = startDialog.getSelected();
            startDialog = null;
            screen.resumeScene();
            if (choice == 1) {
                phase = 5;
                startGame();
            } else if (choice == 0) {
                phase = 3;
            } else if (choice == 2) {
                phase = 0;
            }
        } else if (comp == websiteDialog) {
            int choice = websiteDialog.getSelected();
            websiteDialog = null;
            screen.resumeScene();
            if (choice == 0) {
                phase = 0;
            } else if (choice == 1) {
                // The player is asked first, since the platform request is followed by quitting
                // the midlet.
                if (askConfirm("你确定要关闭游戏访问官网吗？建议先保存进度！", (byte) 0, (byte) 1, false, false, false) == 0) {
                    try {
                        busy = false;
                        // The request string carries encodedKey, liveKey and the URL-encoded user
                        // name and password taken from the login form.
                        screen.getMidlet().platformRequest((new StringBuffer()).append("https://www.portal.example/wap/lx/userindex.do?gamecode=").append(encodedKey).append("&livekey=").append(liveKey).append("&u=").append(urlEncode(userName)).append("&p=").append(urlEncode(password)).toString());
                        ((GameMIDlet) screen.getMidlet()).quit();
                        phase = -126;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (choice == 2) {
                busy = false;
            }
        }

    }


    public final void onCancel(Widget comp) {
        // Cancelling a top-level list closes it and restores play; member lists return to the main
        // menu.
        if (comp == mainMenu) {
            resumeMenu();
        } else if (comp == systemMenu) {
            systemMenu = null;
            resumeMenu();
        } else if (comp == saveMenu) {
            resumeMenu();
            saveMenu = null;
        } else if (comp == loadMenu) {
            resumeMenu();
            loadMenu = null;
        } else if (comp == settingsMenu) {
            resumeMenu();
            settingsMenu = null;
        } else if (comp == profileMemberMenu) {
            screen.setScene(mainMenu);
            profileMemberMenu = null;
        } else if (comp == skillMemberMenu) {
            screen.setScene(mainMenu);
            skillMemberMenu = null;
        }

        if (comp == actionMenu) {
            // Cancel has an effect only after the hero has moved away from state 0: the menu
            // closes and cancelSelection walks the move back.
            if (activeHero.state != 0) {
                screen.resumeScene();
                actionMenu = null;
                cancelSelection();
            }
        } else if (comp == skillMenu) {
            // Backing out of the skill list returns to the hero's action menu.
            screen.setScene(actionMenu);
            skillMenu = null;
        } else if (comp == itemCategoryMenu) {
            // In battle the category list closes back to the battle; on the map it returns to the
            // main menu.
            if (inBattle) {
                resumeMenu();
            } else {
                screen.setScene(mainMenu);
            }

            itemCategoryMenu = null;
        } else if (comp == itemScreen) {
            // closePopup returns true while a popup was open, so the first cancel only closes the
            // popup and the list stays.
            if (!itemScreen.closePopup()) {
                if (itemCategoryMenu != null) {
                    screen.setScene(itemCategoryMenu);
                } else if (!busy2) {
                    screen.setScene(mainMenu);
                } else {
                    resumeMenu();
                }

                itemScreen = null;
                busy2 = false;
            }
        } else if (comp == detailScreen) {
            // onBack returns true once the screen has nothing left to close; only then is it
            // dropped and its digit image freed.
            if (detailScreen.onBack()) {
                detailScreen = null;
                digitImage = null;
                if (inBattle) {
                    resumeMenu();
                } else {
                    screen.setScene(profileMemberMenu);
                }
            }
        } else if (comp == upgradePanel && !upgradePanel.closeSubPanel()) {
            // The upgrade panel likewise closes its submenu first; leaving it also clears the
            // skill cache.
            upgradePanel = null;
            if (inBattle) {
                resumeMenu();
            } else {
                screen.setScene(skillMemberMenu);
            }

            Skill.clearCache();
        }
    }


    public final void onSelect(Widget comp) {
        // A paged text box turns its page on select; every other widget treats select as confirm.
        if (comp instanceof PagedTextBox) {
            ((PagedTextBox) comp).advance();
        } else {
            onConfirm(comp);
        }
    }


    public final void dispose() {
        // Departed members are also dropped, so a later save no longer writes them.
        releaseResources();
        if (departedHeroes != null) {
            departedHeroes.clear();
            departedHeroes = null;
        }
    }


    private void startGame() {
        busy = false;
        // The sound choice replaces the whole flag byte: 1 or 0.
        GameScreen.setGlobalFlags((byte) (soundOn ? 1 : 0));
        screen.setSoftKeys((byte) 3, (byte) -1);
    }


    private void releaseResources() {
        // This frees a map or battle: entity sprites and frames, the entity grid, scripts, the
        // skill cache and the map's arrays. exiting is set so the next full loadMap reloads the
        // leader's frames.
        SoundPlayer.fadeOut(100);
        if (pathfinder != null) {
            ReachMap reachMap;
            (reachMap = pathfinder).reach = null;
            reachMap.terrain = null;
            pathfinder = null;
        }

        RangeOverlay.unloadAll();
        exiting = true;
        Enumeration entities = Entity.byId.elements();

        Entity entity;
        while (entities.hasMoreElements()) {
            (entity = (Entity) entities.nextElement()).sprite = null;
            if (entity.frames != null) {
                for (int i = 0; i < entity.frames.length; ++i) {
                    entity.frames[i] = null;
                }

                entity.frames = null;
            }
        }

        Entity.resetGrid();
        ScriptTable.clear();
        Skill.clearCache();
        TileMap tileMap;
        (tileMap = map).images = null;
        tileMap.mapData = null;
        tileMap.animFrames = null;
        tileMap.animStates = null;
        System.gc();
        // The map is cleared after its arrays, so nothing may render until a new map loads.
        map = null;
        digitImage = null;
        System.gc();
    }


    private static String[] decodeNames(byte[] ids) {
        // Each non-zero id must already be in Skill.cache; 0 marks an empty slot and shows "-".
        String[] names = new String[ids.length];
        for (int i = 0; i < names.length; ++i) {
            if (ids[i] != 0) {
                byte id = ids[i];
                Skill skill;
                names[i] = (skill = (Skill) Skill.cache.get(new Byte(id))).name;
            } else {
                names[i] = "-";
            }
        }

        return names;
    }


    private static boolean[] findUnaffordable(byte[] ids, Entity entity) {
        // An entry is disabled when its skill costs more SP than the unit has; with mp 8, a cost
        // of 10 is greyed out.
        boolean[] disabled = new boolean[ids.length];

        for (int i = 0; i < disabled.length; ++i) {
            Skill skill;
            if ((skill = Skill.getSkill(ids[i])) != null && skill.spCost > entity.mp) {
                disabled[i] = true;
            }
        }

        return disabled;
    }


    private void showRoleSkills() {
        // The skills are copied so the unit's own order is untouched. The last used skill moves to
        // the top and the entries before it shift down one: [a, b, c] with c last used becomes [c,
        // a, b].
        byte[] skills = new byte[activeHero.skills.length];
        System.arraycopy(activeHero.skills, 0, skills, 0, skills.length);
        if (activeHero.lastSkill != 0) {
            for (int i = 0; i < activeHero.skills.length; ++i) {
                if (activeHero.skills[i] == activeHero.lastSkill) {
                    // move the pending skill to the top of the list
                    for (int j = i; j > 0; --j) {
                        skills[j] = skills[j - 1];
                    }

                    skills[0] = activeHero.lastSkill;
                    break;
                }
            }
        }

        skillMenu = new OptionList(decodeNames(skills),
                findUnaffordable(skills, activeHero), null, null, skills, screen);
        int rows;
        // Rows are the screen height over the row height (font plus 4) minus one, capped at the
        // number of skills.
        if ((rows = viewHeight / (Display2.fontHeight + 4) - 1) > skillMenu.size()) {
            rows = skillMenu.size();
        }

        skillMenu.setVisibleRows(rows);
        skillMenu.setWidth(viewWidth >> 1);
        skillMenu.moveTo(0, viewHeight - skillMenu.getHeight());
        skillMenu.setSoftKeys((byte) 0, (byte) 1);
        skillMenu.setListener(this);

        screen.setScene(skillMenu);
    }


    private Vector findItemsOfType(byte type) {
        ItemDef item = null;
        Vector items = new Vector();

        // Items come out in ascending id order, and ids with a count of 0 are skipped.
        for (int i = 0; i < 128; ++i) {
            if (itemCounts[i] != 0 && (item =
                    ItemDef.findItem((byte) i)) != null && item.type == type) {
                items.addElement(item);
            }
        }

        return items;
    }

	
	
	private static String[] extractNames(Vector vector) {
		String[] names = new String[vector.size()];
		for (int idx = 0; idx < vector.size(); idx++)
			names[idx] = ((ItemDef) vector.elementAt(idx)).name;
		return names;
	}


	private static byte[] extractCodes(Vector vector) {
		byte[] codes = new byte[vector.size()];
		for (int idx = 0; idx < vector.size(); idx++)
			codes[idx] = ((ItemDef) vector.elementAt(idx)).id;
		return codes;
	}

	
	/* 显示存档菜单 */
	private void showSaveMenu() {
		// Uses the current slot labels, with codes 23 to 25 so the choice reaches the save cases.
		saveMenu = new OptionList(new String[] { labels[0], labels[1],
				labels[2] }, null, "保存游戏", saveMenuIds, screen);
		saveMenu.setVisibleRows(saveMenu.size() + 1);
		saveMenu.setListener(this);
		saveMenu.setSoftKeys((byte) 0, (byte) 1);
		screen.setScene(saveMenu);
	}

	
	/** 物品功能菜单项 */
	private void showItemMenu(byte subType) {
		Vector vector = null;
		OptionList opts;
		byte[] codes;
		String[] names;
		// Category 3 items get one "use" per member, then upgrade and discard. With 3 members that
		// is 5 entries: use for members 0 to 2, upgrade at 3, discard at 4. In battle only one
		// "use" (code 35) appears, followed by upgrade and discard.
		if (subType == 3) {
			int i = 3;
			if (!inBattle) {
				i = heroCount + 2;
				String[] memberNames = getMemberNames();
				names = new String[i];
				codes = new byte[i];
				for (int member = 0; member < heroCount; member++) {
					names[member] = memberNames[member] + "使用";
					codes[member] = (byte) (member + 32);
				}
			} else {
				names = new String[3];
				codes = new byte[3];
				names[0] = "使用";
				codes[0] = 35;
			}
			names[i - 2] = "强化";
			codes[i - 2] = 10;
			names[i - 1] = "丢弃";
			codes[i - 1] = 7;
			opts = new OptionList(names, null, null, codes, screen);
		} else if (inBattle || subType != 0 && subType != 1) {
			// In battle, or for other categories, type 5 items get use entries plus discard and
			// every other type gets discard only; equipment types 0 and 1 in battle fall here as
			// well.
			if (subType == 5) {
				int i = 2;
				if (!inBattle) {
					i = heroCount + 1;
					String[] memberNames = getMemberNames();
					names = new String[i];
					codes = new byte[i];
					for (int member = 0; member < heroCount; member++) {
						names[member] = memberNames[member] + "使用";
						codes[member] = (byte) (member + 32);
					}
				} else {
					names = new String[2];
					codes = new byte[2];
					names[0] = "使用";
					codes[0] = 35;
				}
				names[i - 1] = "丢弃";
				codes[i - 1] = 7;
				opts = new OptionList(names, null, null, codes, screen);
			} else {
				names = new String[1];
				codes = new byte[1];
				names[0] = "丢弃";
				codes[0] = 7;
				opts = new OptionList(names, null, null, codes, screen);
			}
		} else {
			// Equipment outside battle gets one "equip" entry per member with codes 32 onward,
			// then upgrade and discard.
			String[] memberNames = getMemberNames();
			names = new String[heroCount + 2];
			codes = new byte[heroCount + 2];
			for (int i = 0; i < heroCount; i++) {
				names[i] = memberNames[i] + "装备";
				codes[i] = (byte) (i + 32);
			}
			names[heroCount] = "强化";
			codes[heroCount] = 10;
			names[heroCount + 1] = "丢弃";
			codes[heroCount + 1] = 7;
			opts = new OptionList(names, null, null, codes, screen);
		}
		opts.resetScroll();
		opts.setListener(this);
		itemScreen = new ItemListScreen(opts, this, screen);
		// The title is indexed by the current selection of itemCategoryMenu, so itemCategoryMenu must be set
		// before this is called.
		itemScreen.title = ItemDef.getCategoryNames()[itemCategoryMenu.getSelected()];
		itemScreen.showCount = true;
		vector = findItemsOfType(subType);
		names = extractNames(vector);
		codes = extractCodes(vector);
		itemScreen.itemNames = names;
		itemScreen.itemTypes = codes;
		// Prices are left empty here; only shops fill them.
		itemScreen.itemPrices = new String[codes.length];
		itemScreen.selectedIndex = 0;
		if (names != null && names.length > 0)
			itemScreen.showItemDetail(itemScreen.selectedIndex);
		itemScreen.setListener(this);
		itemScreen.setSoftKeys((byte) 0, (byte) 1);
		screen.setScene(itemScreen);
	}

	
	final void useItem(byte charIdx, byte itemType) {
		ItemDef itemDef = ItemDef.findItem(itemType);
		Entity hero = characters[charIdx];
		// Recorded so addHp and addSp act on this member outside battle.
		activeIndex = charIdx;
		itemScreen.closePopup();
		// For type 3 the weight field is passed to addHp and durability to addSp. One item is used
		// up, and in battle the turn ends.
		if (itemDef.type == 3) {
			if (itemDef.weight != 0)
				addHp(itemDef.weight);
			if (itemDef.durability != 0)
				addSp(itemDef.durability);
			itemScreen = null;
			actionMenu = null;
			removeItem(itemType, 1);
			resumeMenu();
			if (inBattle) {
				deselectUnit();
				return;
			}
		} else {
			// Equipping into a slot first returns the old item to the inventory, then takes one
			// from the stack. A hero who fails canUse gets a message and nothing changes.
			if (itemDef.type == 0 || itemDef.type == 1) {
				if (itemDef.canUse(hero)) {
					int heroId = hero.entityId;
					if (itemCounts[itemType] > 0) {
						ItemDef equipDef = ItemDef.findItem(itemType);
						if (equipDef.type == 0) {
							unequip((byte) heroId, (byte) 0);
							// equipment holds two slots per hero: slot heroId*2 for type 0 items and
							// heroId*2+1 for type 1 items. For example, hero 3 uses slots 6 and 7.
							equipment[heroId << 1] = itemType;
						} else {
							unequip((byte) heroId, (byte) 1);
							equipment[(heroId << 1) + 1] = itemType;
						}
						itemCounts[itemType]--;
					}
					askConfirm(hero.name + "已经装备了"
							+ itemDef.name, (byte) 0, (byte) -1, true,
							true, true);
					itemScreen = null;
					resumeMenu();

					return;
				}
				askConfirm(hero.name + "没有达到装备"
						+ itemDef.name + "的条件！", (byte) 0, (byte) -1,
						false, false, true);
				return;
			}
			if (itemDef.type == 5) {
				// Keys (114) do nothing when used; openChest spends them.
				if (itemDef.id == 114) {
					return;
				}
				if (itemDef.id == 116) {
					// Item 116 opens the save menu and is refused in battle.
					if (inBattle) {
						askConfirm("战斗中不能这样做！", (byte) 0,
								(byte) -1, false, false, true);
						return;
					}
					itemCategoryMenu = null;
					itemScreen = null;
					removeItem(116, 1);
					showSaveMenu();
					return;
				}
				// Item 117 is traded for 100 of item 40, and in battle the turn ends.
				if (itemDef.id == 117) {
					itemCategoryMenu = null;
					itemScreen = null;
					removeItem(117, 1);
					addItem(40, 100);
					askConfirm("你获得了100个龙心石！", (byte) 0,
							(byte) -1, true, true, true);
					if (inBattle) {
						actionMenu = null;
						deselectUnit();
					}
					return;
				}
				if (itemDef.id == 118) {
					itemCategoryMenu = null;
					itemScreen = null;
					removeItem(118, 1);
					itemCounts[0] += 2000;
					askConfirm("你获得了2000欧元！", (byte) 0,
							(byte) -1, true, true, true);
					if (inBattle) {
						actionMenu = null;
						deselectUnit();
					}
					return;
				}
				if (itemDef.id == 119) {
					// Items 119, 121 and 122 work only in battle and end the turn. loadLevel
					// resets damageFactor and moveBonus for the heroes and sets expMultiplier back
					// to 1.
					if (!inBattle) {
						return;
					}
					activeHero.damageFactor = 2;
					itemCategoryMenu = null;
					itemScreen = null;
					removeItem(119, 1);
					askConfirm(activeHero.name + "的战斗力加倍了！",
							(byte) 0, (byte) -1, true, true, true);
					actionMenu = null;
					deselectUnit();
					return;
				}
				if (itemDef.id == 120) {
					Entity unit = hero;
					if (inBattle) {
						unit = activeHero;
					}
					if (unit.level < 30) {
						itemCategoryMenu = null;
						itemScreen = null;
						removeItem(120, 1);
						// Adds exactly one level's threshold to exp, so a hero below 30 gains at
						// least one level. Any leftover exp may carry it further.
						unit.exp += unit.expToNextLevel();
						levelUpHero(unit, true);
						askConfirm(unit.name + "的等级提升到了"
								+ unit.level + "级！", (byte) 0,
								(byte) -1, true, true, true);
						if (inBattle) {
							actionMenu = null;
							deselectUnit();
						}
					} else {
						askConfirm(unit.name + "已经满级了，不能再提高！",
								(byte) 0, (byte) -1, true, true, true);
					}
					return;
				}
				if (itemDef.id == 121) {
					if (!inBattle) {
						return;
					}
					activeHero.moveBonus = 7;
					itemCategoryMenu = null;
					itemScreen = null;
					removeItem(121, 1);
					askConfirm(activeHero.name + "的移动速度达到最大值！",
							(byte) 0, (byte) -1, true, true, true);
					actionMenu = null;
					deselectUnit();
					return;
				}
				if (itemDef.id == 122) {
					if (!inBattle) {
						return;
					}
					expMultiplier = 2;
					itemCategoryMenu = null;
					itemScreen = null;
					removeItem(122, 1);
					askConfirm("所有角色获得的经验加倍！", (byte) 0,
							(byte) -1, true, true, true);
					actionMenu = null;
					deselectUnit();
					return;
				}
				if (itemDef.id == 123) {
					// Item 123 fills hp and mp for every party member, fighting or not.
					for (int member = 0; member < heroCount; member++) {
						characters[member].hp = characters[member].maxHp;
						characters[member].mp = characters[member].maxMp;
					}

					removeItem(123, 1);
					itemCategoryMenu = null;
					itemScreen = null;
					if (inBattle) {
						actionMenu = null;
						deselectUnit();
					}
					askConfirm("所有角色的HP和SP已加满！", (byte) 0,
							(byte) -1, true, true, true);
					return;
				}
				if (itemDef.id == 127) {
					// In battle, item 127 sets enemyCount to 0, so isSideDefeated reports the
					// enemies beaten and update picks no further unit.
					if (inBattle) {
						enemyCount = 0;
						itemCategoryMenu = null;
						itemScreen = null;
						actionMenu = null;
						deselectUnit();
						removeItem(127, 1);
					}
					return;
				}
			}
		}
	}


	
	private static boolean levelUpHero(Entity hero, boolean resetStats) {
		boolean levelChanged = false;
		// Loops so one call can raise several levels, stopping at the cap of 30. The threshold is
		// taken from expToNextLevel() before level++, so each step pays the cost of the level being
		// left. For example, exp 250 with a threshold of 100 at each level gives two levels and
		// leaves 50.
		while (hero.level < 30 && hero.exp >= hero.expToNextLevel()) {
			levelChanged = true;
			// Each level costs expToNextLevel() as read before the level changes; with resetStats,
			// initStats runs once for every level gained.
			hero.exp -= hero.expToNextLevel();
			hero.level++;
			if (resetStats)
				hero.initStats();
		}

		return levelChanged;
	}


	private boolean checkCondition(int condId, int unused, Display2 param) {
		// This always returns true, so confirmAndPause and the mall purchase succeed whenever the
		// first key is pressed.
		return true;
	}


	private void performAction(byte skillId, byte targetX, byte targetY) {
		// The open menu is closed, and the loop waits for its closing animation before the skill
		// plays.
		screen.resumeScene();
		while ( screen.getActiveScene() != null )
		{
			Entity.updateAll();
			render(graphics);

			screen.tick();
			sleep( 16L );
		}
		
		Skill skill = Skill.getSkill(skillId);
		// Only player sprites choose a direction or target here; computer units arrive with
		// targetX and targetY already chosen.
		if ( activeHero instanceof Sprite )
		{
			byte direction = -1;
			// Melee skills ask for a direction. Key 8 gives 0 (right), 4 gives 1 (left), 2 gives 2
			// (down) and 1 gives 3 (up), the same numbering directionFrom and moveRole use; key 64
			// goes back to the hero menu.
			if ( skill.kind == 0 )
			{
				// 选择攻击方向
				int heroX = activeHero.sprite.posX - cameraX;
				int heroY = activeHero.sprite.posY - cameraY - 8;
				int upY = heroY - 16;
				RangeOverlay dirUp = RangeOverlay.getSprite("r-2_3", false);
				int downX = heroX;
				int downY = heroY + 16;
				RangeOverlay dirDown = RangeOverlay.getSprite("r-2_2", false);
				int leftX = heroX - 16;
				int leftY = heroY;
				RangeOverlay dirLeft = RangeOverlay.getSprite("r-2_1", false);
				int rightX = heroX + 16;
				int rightY = heroY;
				RangeOverlay dirRight = RangeOverlay.getSprite("r-2_0", false);
				screen.clearKeys();
				screen.setSoftKeys((byte)-1, (byte)1);
				for(; direction == -1; )
				{
					int key;
					if((key = screen.getKeys()) == 64)
					{
						openHeroMenu((Sprite)activeHero);
						return;
					}
					switch(key)
					{
					default:
						break;

					case 8: // '\b'
						direction = 0;
						break;

					case 1: // '\001'
						direction = 3;
						break;

					case 2: // '\002'
						direction = 2;
						break;

					case 4: // '\004'
						direction = 1;
						break;
					}
					Entity.updateAll();
					render(graphics);
					dirUp.draw(heroX, upY, graphics);
					dirUp.nextFrame();
					dirDown.draw(downX, downY, graphics);
					dirDown.nextFrame();
					dirLeft.draw(leftX, leftY, graphics);
					dirLeft.nextFrame();
					dirRight.draw(rightX, rightY, graphics);
					dirRight.nextFrame();
					screen.flushGraphics();
					sleep( 16L );
				}

			} else
			{
				byte rangeRadius = skill.radius;
				int reachSpan = rangeRadius * 2 - 1;//单方向攻击范围
				// Array holds (span*span/2 + 1) * 2 coordinate pairs; for radius 3, span is 5,
				// giving (12 + 1) * 2 = 26 entries of [x, y].
				byte[][] reachData = new byte[(reachSpan * reachSpan >> 1) + 1 << 1][2];//遍历路径，（攻击范围）
				// The reach grid covers the whole map; the flood fill marks the cells the cursor
				// may enter within the skill's radius.
				byte[][] reachGrid = new byte[map.ySize][map.xSize];
				pathfinder.computeReach(2);
				pathfinder.floodFill(reachGrid, (byte)activeHero.tileX, (byte)activeHero.tileY, rangeRadius, 4, 0, reachData);
				// floodFill fills reachGrid with positive values on reachable cells; the
				// cursor may only step onto those, and the draw loop outlines them while map.overlay
				// points here.
				map.overlay = reachGrid;
				screen.resumeScene();
				// The zone is built around the hero with facing 0 and drawn shifted by the cursor
				// offset (rx, ry) from the hero.
				byte[][] zoneGrid = skill.computeTargets((byte)activeHero.tileX, (byte)activeHero.tileY, (byte)0);
				screen.setSoftKeys((byte) 0, (byte)1);
				screen.clearKeys();
				RangeOverlay cursor = Widget.getCursorImage();
				byte tileX = (byte)activeHero.tileX;
				byte tileY = (byte)activeHero.tileY;
				int offsetX = 0;
				int offsetY = 0;
				boolean running = true;
				// 本地滚动余量，超出地图可滚动范围时累积
				int slideX = activeHero.slideX;
				int slideY = activeHero.slideY;
				byte[] selectedTile;
				select:
				while(true)
				{
					if(!running)
					{
						selectedTile = null;
						break;
					}
					// Input is read only when the cursor is not moving. A step sets a 16-pixel
					// offset that later frames use up 8 pixels at a time, so each tile takes two
					// frames.
					if (offsetX == 0 && offsetY == 0) {
						switch(screen.getKeys())
						{
						case 1: // '\001'
							if(tileY - 1 >= 0 && reachGrid[tileY - 1][tileX] > 0)
							{
								offsetY = -16;
								tileY--;
							}
							continue;
						case 2: // '\002'
							if(tileY + 1 < map.ySize && reachGrid[tileY + 1][tileX] > 0)
							{
								offsetY = 16;
								tileY++;
							}
							continue;
						case 4: // '\004'
							if(tileX - 1 >= 0 && reachGrid[tileY][tileX - 1] > 0)
							{
								offsetX = -16;
								tileX--;
							}
							continue;
						case 8: // '\b'
							if(tileX + 1 < map.xSize && reachGrid[tileY][tileX + 1] > 0)
							{
								offsetX = 16;
								tileX++;
							}
							continue;
						// Keys 16 and 32 choose the tile under the cursor. Key 64 clears running,
						// and the next pass leaves with selectedTile null.
						case 16: // '\020'
						case 32: // ' '
							selectedTile = new byte[] {tileX, tileY};
							break select;
						case 64: // '@'
							running = false;
							break;
						default:
							break;
						}
					} else {
						// 光标移动时逐步滚动地图
						if (offsetX > 0) {
							// The camera scrolls while the map allows it and the local slide is
							// not on the opposite side. Otherwise the slide grows, and moving back
							// first unwinds the slide to 0 before the camera scrolls again.
							offsetX -= 8;
							int startX = cameraX + 8;
							if (map.isXInRange(startX) && slideX >= 0) {
								map.centerOn(startX, cameraY);
							} else {
								slideX += 8;
							}
						} else if (offsetX < 0) {
							offsetX += 8;
							int startX = cameraX - 8;
							if (map.isXInRange(startX) && slideX <= 0) {
								map.centerOn(startX, cameraY);
							} else {
								slideX -= 8;
							}
						}
						if ( offsetY > 0 ) {
							offsetY -= 8;
							int nextY = cameraY + 8;
							if (map.isYInRange(nextY) && slideY >= 0) {
								map.centerOn(cameraX, nextY);
							} else {
								slideY += 8;
							}
						} else if ( offsetY < 0 ) {
							offsetY += 8;
							int nextY = cameraY - 8;
							if (map.isYInRange(nextY) && slideY <= 0) {
								map.centerOn(cameraX, nextY);
							} else {
								slideY -= 8;
							}
						}
					}
					// The frame is redrawn here instead of through render so the skill zone can be
					// outlined row by row between the tiles and entities.
					Graphics g = graphics;
					byte rx = (byte)(tileX - activeHero.tileX);
					byte ry = (byte)(tileY - activeHero.tileY);
					g.setColor(0);
					g.fillRect(0, 0, viewWidth, viewHeight);
					if(viewMode == 0)
					{
						Entity.updateAll();
						TileMap tm = map;
						int drawHeight;
						// Tiles are drawn two rows past the view and entities one row further, so
						// tall tiles and sprites that reach the bottom edge are not cut off.
						if((drawHeight = tm.startRow + tm.viewRows + 2) > tm.ySize)
							drawHeight = tm.ySize;
						int drawWidth;
						if((drawWidth = tm.startCol + tm.viewCols) > tm.xSize)
							drawWidth = tm.xSize;
						int dy;
						if((dy = drawHeight + 1) > tm.ySize)
							dy = tm.ySize;
						int bottomY = tm.offsetY + 16;
						int screenRow = tm.startRow;
						int screenY = tm.offsetY;
						Entity hiddenEntity = null;
						for(; screenRow < dy; screenRow++)
						{
							if(screenRow >= 0)
							{
								int screenCol = tm.startCol;
								int screenX = tm.offsetX;
								for(; screenCol < drawWidth; screenCol++)
								{
									if(screenCol < 0)
										break;
									int tileType;
									if(screenRow < drawHeight && (tileType = tm.mapData[screenRow][screenCol] & 0x7f) != 127)
									{
										if(tm.images[tileType].getHeight() > 16)
											g.drawImage(tm.images[tileType], screenX, bottomY, Graphics.BOTTOM | Graphics.LEFT);
										else
											g.drawImage(tm.images[tileType], screenX, screenY, Graphics.TOP | Graphics.LEFT);
									}
									// Cells the cursor may reach get a white outline.
									if(tm.overlay[screenRow][screenCol] > 0)
										TileMap.drawGridLines( screenX + 1,  screenY + 1, 14, 14, 0xFFFFFF, g );
									screenX += 16;
								}

								// 标出技能作用范围
								int zoneCount = zoneGrid.length;
								for(int idx = 0; idx < zoneCount; idx++)
								{
									int zoneRow = zoneGrid[idx][1] + ry;
									if(zoneRow == screenRow)
									{
										g.setColor(0xffff00);
										// x is the zone column in pixels (<< 4 = *16) minus the
										// camera X; only the zone cells in the current row
										// are outlined.
										g.drawRect((zoneGrid[idx][0] + rx << 4) - tm.parent.cameraX + 1, screenY, 14, 14);
									}
								}

								// Entities in this row are drawn after its tiles. The hidden
								// (active) unit is drawn last in its row.
								for(int colScan = tm.startCol; colScan < drawWidth; colScan++)
								{
									if(colScan < 0)
										break;
									Entity entityAtCell;
									if((entityAtCell = Entity.entityAt(colScan, screenRow)) != null)
										if(entityAtCell.visible)
										{
											entityAtCell.draw(g);
											g.setClip(0, 0, tm.pixelWidth, tm.pixelHeight);
										} else
										{
											hiddenEntity = entityAtCell;
										}
								}

								if(hiddenEntity != null)
								{
									hiddenEntity.draw(g);
									hiddenEntity = null;
									g.setClip(0, 0, tm.pixelWidth, tm.pixelHeight);
								}
							}
							screenY += 16;
							bottomY += 16;
						}
						map.updateAnimations();
						g.setColor(0);
					}
					if(messageBoxDirty)
					{
						g.setClip(0, 0, viewWidth, viewHeight);
						messageBox.paint(g);
						messageBoxDirty = messageBox.hasMessages();
					}
					
					// The cursor is drawn at the tile's screen position less the remaining offset,
					// so it glides toward the new tile over the two frames.
					cursor.draw((tileX<<4) - cameraX - offsetX - 8, (tileY<<4) - cameraY - offsetY, graphics);
					cursor.nextFrame();
					screen.tick();
					sleep( 16L );

				}
				// The overlay is cleared before the result is checked so the reach outline is not left
				// on the map after a cancel.
				map.overlay = null;

				if(selectedTile == null)
				{
					openHeroMenu((Sprite)activeHero);
					return;
				}
				targetX = selectedTile[0];
				targetY = selectedTile[1];
				// The hero turns toward the chosen tile along the larger axis difference.
				direction = (byte)directionFrom(activeHero.tileX, activeHero.tileY, targetX, targetY);//设置朝向，方向可能改了。

			}
			screen.clearSoftKeys();
			activeHero.setDirection(direction);
			// Remembered so showRoleSkills lists this skill first next time.
			activeHero.lastSkill=skillId;
		}
		activeHero.setZoneGrid(null);
		map.overlay = null;
		// From here on computer units share the path: the attack animation starts, then the zone
		// is computed.
		activeHero.playAttackAnim(skillId);
		byte[][] zoneGrid;
		if(skill.kind == 0) {
			// Melee zones follow the hero's facing, and the hero's own tile is used as the effect
			// anchor.
			zoneGrid = skill.computeTargets((byte)activeHero.tileX, (byte)activeHero.tileY, (byte)activeHero.facing);
			targetX = (byte)activeHero.tileX;
			targetY = (byte)activeHero.tileY;
		} else {	
			System.out.println( "curaction pos: "+ activeHero.tileX  +  ","+activeHero.tileY);
			System.out.println( "goal pos: "+ targetX  +  ","+ targetY);
			// Ranged and healing zones centre on the chosen tile, and the camera then scrolls
			// there at 8 pixels per frame, clamped to the map edges.
			zoneGrid = skill.computeTargets(targetX, targetY, (byte)0);
			
			// 镜头移到目标位置
			int posX = targetX << 4;
			int posY = targetY << 4;
			int left = posX - (viewWidth / 2 - 8);
			int top = posY - (viewHeight / 2 - 8);
			
			if(left >= 0 && left + viewWidth < map.pixelWidth && top >= 0 && top + viewHeight < map.pixelHeight)
			{
				animateMove(cameraX, cameraY, left, top, 8);
				map.centerOn(left, top);
			} else
			{
				int clampX;
				if(left < 0)
					clampX = 0;
				else
				if(left + viewWidth >= map.pixelWidth)
					clampX = map.pixelWidth - viewWidth;
				else
					clampX = left;
				int clampY;
				if(top < 0)
					clampY = 0;
				else
				if(top + viewHeight >= map.pixelHeight)
					clampY = map.pixelHeight - viewHeight;
				else
					clampY = top;
				animateMove(cameraX, cameraY, clampX, clampY, 8);
				map.centerOn(clampX, clampY);
			}
		}
		// SP is spent before the hits are resolved; this method does not check whether the unit
		// can afford it.
		activeHero.mp-=skill.spCost;
		int expGained = 0;
		int hitCount = 0;
		Entity[] targets = new Entity[zoneGrid.length];
		Entity[] killedUnits = new Entity[zoneGrid.length];
		int killedCount = 0;
		boolean isLevelUp = false;
		short[] damageByIndex = new short[zoneGrid.length];
		for ( int j = 0; j < zoneGrid.length; j++ )
		{
			Entity target;
			if(zoneGrid[j][0]!=-1&& zoneGrid[j][1]!=-1 && (target = Entity.entityAt(zoneGrid[j][0],zoneGrid[j][1])) != null)
			{
				// Kind 2 heals units on the actor's team; every other kind damages units on other
				// teams. Cells marked -1 and empty cells are skipped.
				if(skill.kind!=2&&target.team!=activeHero.team){
					targets[hitCount]=target;
					Entity sourceUnit = activeHero;
					Random dice=new Random();
					ItemDef weapon = null;
					ItemDef armor = null;
					int damage;
					int base;
					if ( sourceUnit instanceof Sprite ) {//攻方
						// equipment stores two item ids per hero: weapon at 2*id and armour at
						// 2*id+1; id 0 means empty slot, and only ids below 5 are looked up.
						if(sourceUnit.entityId < 5 && equipment[sourceUnit.entityId << 1] != 0) 
							weapon = ItemDef.findItem(equipment[sourceUnit.entityId << 1]);
						if(sourceUnit.entityId < 5 && equipment[(sourceUnit.entityId << 1) + 1] != 0) 
							armor = ItemDef.findItem(equipment[(sourceUnit.entityId << 1) + 1]);

						// Profession 0 uses attack alone. Others use (2 * (wisdom + item wisdom
						// bonuses) + attack) / 3: wisdom 20, bonuses 4 and attack 30 give (48 +
						// 30) / 3 = 26. Skill power and item attack bonuses are then added.
						if(sourceUnit.profession == 0)
						{
							base = sourceUnit.attack;
						} else if(sourceUnit.profession == 1) {
							base = ((sourceUnit.wisdom + (weapon != null ? weapon.wisdomBonus : 0) + (armor != null ? armor.wisdomBonus : 0)) * 2 + sourceUnit.attack) / 3;
						} else {
							base = ((sourceUnit.wisdom + (weapon  != null ? weapon.wisdomBonus : 0) + (armor  != null ? armor.wisdomBonus : 0)) * 2 + sourceUnit.attack) / 3;
						}
						base += skill.power;
						if ( weapon != null) base += weapon.attackBonus;
						if ( armor != null) base += armor.attackBonus;//计算攻击加成
						  
						// nextInt() % 3 ranges from -2 to 2, so each hit varies by up to two
						// either way.
						damage = base + (dice.nextInt() % 3);
					} else {	
						damage = sourceUnit.attack + skill.power + (dice.nextInt() % 3);
					}
					damage *= activeHero.damageFactor;//伤害系数
					int defense;
					if(target instanceof Sprite) { //受方
						if(target.entityId < 5 && equipment[target.entityId << 1] != 0) 
							weapon = ItemDef.findItem(equipment[target.entityId << 1]);
						if(target.entityId < 5 && equipment[(target.entityId << 1) + 1] != 0) 
							armor = ItemDef.findItem(equipment[(target.entityId << 1) + 1]);
						defense = target.defense;
						if ( weapon != null) defense += weapon.defenseBonus;
						if ( armor != null) defense += armor.defenseBonus;
					} else {
						defense = target.defense;
					}
					
					int dealt;
					// Damage never falls below 1: 26 attack against 30 defence still deals 1.
					if((dealt = damage - defense) <= 0 ) {
						dealt = 1;
					}
					damageByIndex[hitCount] = (short)dealt;
					target.hp -= damageByIndex[hitCount];
					if ( target.hp <=0) {
						// A unit that falls after acting this round (state 3) is taken off
						// actionCount, so the round total stays matched to the smaller number of
						// units.
						if(target.state == 3)
							actionCount--;
						expGained += target.exp;
						target.state=5;
						killedUnits[killedCount++] = target;//记录阵亡单位
					}
					hitCount++;
				} else  if(skill.kind == 2&&target.team==activeHero.team) {
					targets[hitCount]=target;
					//回血
					damageByIndex[hitCount] = skill.power;
					// The heal is added to hp using the skill's power value.
					short oldHp = target.hp;
					target.hp += damageByIndex[hitCount];
					if(target.hp > target.maxHp) {
						// Healing is capped at maxHp, and the shown amount becomes the real gain;
						// e.g. 30 power on 90/100 shows +10.
						damageByIndex[hitCount] = (short)(target.maxHp - oldHp);
						target.hp = target.maxHp;
					}
					hitCount++;
				} 
			}
		}
		if ( activeHero instanceof Sprite  && killedCount>0 )
		{
			// Experience is added only when something died and the acting unit is a Sprite, scaled
			// by expMultiplier.
			activeHero.exp += expGained * expMultiplier;//经验值加成
			isLevelUp = levelUpHero(activeHero, false);
		}
		 
		int textRise = 0;
		boolean isAction = true;
		boolean animating = true;
		boolean showDamage = true;
		boolean effectStarted = false;
		boolean targetsHit = false;
		int flashTimer = 0;
		int dmgStart = 0;
		
		// 载入技能特效
		if (skill.effectType == 0) {
			// With effectType 0 there is no effect sprite, and hit reactions are timed from the
			// actor's frames.
			autoTurn = true;
		} else {
			int actorDirection = activeHero.facing;
			if(Skill.effectCache == null)
			{
				Skill.effectCache = new Hashtable();
			}
			
			int effectId;
			// Skills -35 and -50 use the effect of the next id (-34 and -49); the sprite is loaded
			// under the key "eff<id>".
			if ((effectId = skill.skillId) == -35) effectId++;
			else
			if (effectId == -50) effectId++;
			String key = "eff" + effectId;
			
			if(skill.effectType == 1 )
			{
				RangeOverlay.loadSprite(key, Skill.effectCache, false);
				// Melee effects use the variant for the actor's facing, stored under
				// "eff<id>-<facing>".
				if(skill.kind == 0) key = key + "-" + actorDirection;
				skill.rangeOverlay = (RangeOverlay)Skill.effectCache.get(key);
			}
			System.out.println( "get sprite: "+ key + (skill.rangeOverlay!=null?" ok!":" false!"));
			// The cache is cleared once the effect is stored in skill.rangeOverlay, so only that one
			// sprite stays held.
			Skill.effectCache.clear();
		}
		Entity lastTarget=null;
		activeHero.setShowInfo(false);
		while ( animating )
		{ 	
			if(autoTurn&&isAction)
			{
				// Hit reactions start at frame hitFrame; if the animation is shorter than that,
				// they start on its last frame instead.
				if((activeHero.sprite.frame >= skill.hitFrame || activeHero.sprite.frameCount < skill.hitFrame && activeHero.sprite.frame >= activeHero.sprite.frameCount - 1) && !effectStarted ) 
				{
					effectStarted = true;
					// When hits land, each target still standing plays its hit reaction facing the
					// attacker. An attacker at x 3 and a target at x 5 make the target face 1, to
					// the left.
					for ( int j = 0; j < hitCount&&skill.kind!=0x02; j++ ){
						if(targets[j].state != 5)
							targets[j].playSkill(oppositeDirection(activeHero.tileX, activeHero.tileY, targets[j].tileX, targets[j].tileY));
					}
				}
			} else if(isAction) {
				// With an effect sprite, the effect starts once the actor's animation reaches its
				// last frame, and hits land when the effect reaches hitFrame.
				if (!effectStarted && activeHero.sprite.frame >= activeHero.sprite.frameCount - 1)
				{
					effectStarted = true;
				} else if(!targetsHit && skill.rangeOverlay.frame >= skill.hitFrame)
				{
					targetsHit = true;
					for ( int j = 0; j < hitCount&&skill.kind!=0x02; j++ ){
						if(targets[j].state != 5)
							targets[j].playSkill(oppositeDirection(activeHero.tileX, activeHero.tileY, targets[j].tileX, targets[j].tileY));
					}
				}
			}
				
			// 地图震动等效果
			if(skill.screenEffect != 0 && dmgStart != 2)
			{
				// dmgStart goes 0 -> 1 -> 2: wait for frame screenEffectFrame, run the map effect, then
				// stop it exactly once.
				if(dmgStart == 0)
				{
					// The frame compared is the actor's while autoTurn is set and the effect's
					// otherwise.
					byte step = autoTurn?activeHero.sprite.frame:skill.rangeOverlay.frame;
					if(step >= skill.screenEffectFrame)
					{
						map.mode=skill.screenEffect;
						map.shakeCount=0;//控制动画播放次数
						map.savedCameraX=map.parent.cameraX;
						map.savedCameraY=map.parent.cameraY;
						dmgStart=1;
					}
				}
				else 
				if(dmgStart == 1)
				{
					switch(map.mode)
					{
					case 1 :
						TileMap currentmap= map;
						// Shake picks a random direction, swings by shakeStep until past ±shakeLimit,
						// reverses, and counts one cycle each time it returns to 0; after 3 cycles
						// it stops.
						if(currentmap.shakeDirection == -1) { //初始化震动
							currentmap.shakeDirection = Math.abs(new Random().nextInt() % 4);
							currentmap.shakeTurned = true;
						}
						if(currentmap.shakeDirection == 3) {
							if(currentmap.shakeTurned ) 
								currentmap.shakeTurned = false;
							currentmap.shakeY -=currentmap.shakeStep ;
							if(currentmap.shakeY <  -currentmap.shakeLimit) {
								currentmap.shakeTurned = true;
								currentmap.shakeDirection = 2;
							} else 
							if(currentmap.shakeY == 0) {
								currentmap.shakeDirection = -1;
								currentmap.shakeCount++;
							}
						} else 
						if(currentmap.shakeDirection == 2) {
							if(currentmap.shakeTurned ) 
								currentmap.shakeTurned = false;
							currentmap.shakeY +=currentmap.shakeStep  ;
							if(currentmap.shakeY > currentmap.shakeLimit) {
								currentmap.shakeTurned = true;
								currentmap.shakeDirection = 3;
							} else 
							if(currentmap.shakeY == 0) {
								currentmap.shakeDirection = -1;
								currentmap.shakeCount++;
							}
						} else 
						if(currentmap.shakeDirection == 1) {
							if(currentmap.shakeTurned ) 
								currentmap.shakeTurned = false;
							currentmap.shakeX -=currentmap.shakeStep  ;
							if(currentmap.shakeX < -currentmap.shakeLimit) {
								currentmap.shakeTurned = true;
								currentmap.shakeDirection = 0;
							} else 
							if(currentmap.shakeX == 0) {
								currentmap.shakeDirection = -1;
								currentmap.shakeCount++;
							}
						} else 
						if(currentmap.shakeDirection == 0) {
							if(currentmap.shakeTurned  ) 
								currentmap.shakeTurned  = false;
							currentmap.shakeX +=currentmap.shakeStep   ;
							if(currentmap.shakeX > currentmap.shakeLimit) {
								currentmap.shakeTurned = true;
								currentmap.shakeDirection = 1;
							} else 
							if(currentmap.shakeX == 0) {
								currentmap.shakeDirection = -1;
								currentmap.shakeCount++;
							}
						}
					
						if(currentmap.shakeCount >=3)
						{
							currentmap.resetMode();	//停止抖动
						}
						currentmap.centerOn(currentmap.savedCameraX, currentmap.savedCameraY);
						break;
					case 2 :
						TileMap blinkMap= map;
						// Effect 2 toggles map.enabled every 6 frames, making the map blink.
						blinkMap.counter++;
						if(blinkMap.counter  >=  6)
						{
							blinkMap.enabled=!blinkMap.enabled;
							blinkMap.counter=0;
						}
						break;
					case 3 :
						map.enabled = false;
						break;
					default:
						break;
					}
				}
			}

			Entity.updateAll();
			render(graphics);
			
			// While the effect plays, healing draws on each target; other kinds draw at the target
			// tile offset by (8, 16), and melee shifts 24 pixels vertically or 16 horizontally
			// toward the facing.
			if (skill.rangeOverlay!=null&&skill.rangeOverlay.frame!=skill.rangeOverlay.frameCount&&effectStarted)//播放特效
			{
				if(skill.kind == 2)
				{
					skill.drawRange(targets, hitCount,  cameraX,cameraY, graphics);
				} else
				{
					final int centerX = targetX << 4;
					final int centerY = targetY << 4;
					int x = centerX + 8 - cameraX;
					int y = centerY + 16 - cameraY;
					int actorDirection =  activeHero.facing;
					if(skill.kind == 0)
					{
						if(actorDirection ==  3) {
							y = y -24  ;
						} else {
							if( actorDirection ==  2) {
								y += 24 ;  
							} else if( actorDirection ==  1) {
								x= x-16;
							} else
								x +=16;  
						} 
					}
					skill.rangeOverlay.draw(x, y, graphics);
				}
				skill.tick();
			}
			else if (activeHero.state == 3&&noneDead(targets))
			{
				// After the effect, once the actor is back in state 3 and no target is in state 6,
				// these steps run one per pass: end autoTurn, stop the screen effect, float the
				// numbers for 12 frames, flash the fallen for 8 frames, then stop.
				if(autoTurn)
				{
					autoTurn=false;
					isAction=false;
				} else if(skill.screenEffect != 0 && dmgStart != 2)
				{
					dmgStart = 2;
					map.resetMode();
				} else if(activeHero.state==3&&showDamage) {
					// 伤害数字上浮
					if(hitCount!=0&&textRise<24)
					{
						// The numbers rise 2 pixels per frame up to 24, which takes 12 frames.
						textRise+=2;
						graphics.setClip(0, 0, viewWidth, viewHeight);
						for ( int j = 0; j < hitCount; j++ ) 
						{
							int dx=targets[j].sprite.posX - cameraX;
							int dy=targets[j].sprite.posY +8 - cameraY;
							if(skill.kind!=2){
								String s="-"+ damageByIndex[j] ;
								Display2.drawOutlinedString( s, dx, dy-textRise,0xFFFFFF,0xFF0000,Graphics.HCENTER | Graphics.BOTTOM,graphics);
							} else
							{
								String s="+"+ damageByIndex[j] ;
								Display2.drawOutlinedString( s, dx, dy-textRise,0xFFFFFF,0xFF0000,Graphics.HCENTER | Graphics.BOTTOM,graphics);
							}
						}
					} else {
						showDamage=false;
					}
				} else if(killedCount>0&&flashTimer < 8)
				{
					flashTimer++;
					// Units with special frames play a celebration once; the first such unit found
					// also lowers enemyCount. Other fallen units spin through four facings, and on
					// the eighth frame they leave the grid.
					for(int j=0;j<killedCount;j++){//最后闪烁动画。
						if 	(killedUnits[j].useSpecialFrames)
						{
							if(lastTarget==null)
							{
								lastTarget=killedUnits[j];
								lastTarget.celebrate();	
								enemyCount--;
							}
							sleep( 50L );
						}else {
							Entity unit;
							unit=killedUnits[j];//阵亡单位转向
							if(unit.facing == 3)
							{
								unit.setDirectionQuiet(1);
							} else
							if(unit.facing == 1)
							{
								unit.setDirectionQuiet(2);
							} else
							if(unit.facing == 2)
							{
								unit.setDirectionQuiet(0);
							} else
							if(unit.facing == 0)
							{
								unit.setDirectionQuiet(3);
							}
							
							if(flashTimer ==8)
							{
								if(killedUnits[j] instanceof Sprite)
								{
									// A fallen hero is marked -127 in battleMembers and given 10
									// hp and 10 mp, so a revive or the next battle does not begin
									// at zero.
									allyCount--;
									for(int m = 0; m < heroCount; m++) {
										if(characters[m] == killedUnits[j]) {
											battleMembers[m] = -127;
											break;
										}
									}
									killedUnits[j].hp=10;
									killedUnits[j].mp=10;
								} else
								{
									for(int enemyIndex =0; enemyIndex< enemies.length; enemyIndex++)
									{
										if(enemies[enemyIndex] == killedUnits[j])
										{
											System.out.println("remove enemy:"+enemies[enemyIndex].name);
											// A fallen enemy leaves the enemies array, so the turn
											// picker and resetTurnFlags skip it.
											enemies[enemyIndex] = null;
											break;
										}
									}
									enemyCount--;
								}
								Entity.removeEntity(killedUnits[j]);
							} 
						}	    
					}
					sleep( 32L );
				} else {
					animating=false;
				}
			}
			screen.flushGraphics();
			sleep( 16L );
		}
		Entity unit = activeHero;
		// The turn ends before any level-up is shown; unit keeps the reference that deselectUnit
		// clears.
		deselectUnit();
		skill.rangeOverlay=null;
		if(isLevelUp) {
			centerCamera(unit, 8);
			unit.showDefeat();
			// The level-up animation runs until the unit leaves state 8; the unit is then marked
			// as acted and its stats are rebuilt for the new level.
			while(unit.state == 8) {
				Entity.updateAll();
				render(graphics);
				screen.flushGraphics();
				sleep( 20L );
			}
			unit.state = 3;
			unit.initStats();
			askConfirm(new StringBuffer().append(unit.name)
			.append("的等级升到了").append(unit.level)
			.append("级!").toString(), (byte)0, (byte)-1, true, true, true);
		}
	}


   private static boolean noneDead(Entity[] units) {
      for (int i = 0; i < units.length; i++) {
         // Null entries, the unused tail of the targets array, are skipped.
         if (units[i] != null && units[i].state == 6) {
            return false;
         }
      }

      return true;
   }


   // Regenerates a share of hp and mp, capped at their maximums.
   private static void regenerate(Entity unit) {
      int hpGain;
      int mpGain;
      if (unit instanceof UnitRecord) {
         // Computer units regain one eighth of each maximum, so maxHp 80 gives 10; other units
         // regain a flat 5.
         hpGain = unit.maxHp >> 3;
         mpGain = unit.maxMp >> 3;
      } else {
         hpGain = 5;
         mpGain = 5;
      }

      if (unit.hp < unit.maxHp) {
         unit.hp += hpGain;
         if (unit.hp > unit.maxHp) {
            unit.hp = unit.maxHp;
         }
      }

      if (unit.mp < unit.maxMp) {
         unit.mp += mpGain;
         if (unit.mp > unit.maxMp) {
            unit.mp = unit.maxMp;
         }
      }

   }


   private static int directionFrom(int fromX, int fromY, int toX, int toY) {
      // Ties go to the vertical axis: (2, 2) to (4, 3) gives 0 (right), while (2, 2) to (3, 3)
      // gives 2 (down).
      if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
         return fromX > toX ? 1 : 0;
      } else {
         return fromY > toY ? 3 : 2;
      }
   }


   private static int oppositeDirection(int fromX, int fromY, int toX, int toY) {
      // Returns the direction from the target back to the source, the reverse of directionFrom for
      // the same points.
      if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
         return fromX > toX ? 0 : 1;
      } else {
         return fromY > toY ? 2 : 3;
      }
   }


   // Returns {score, direction, skill slot, target x, target y} for the best skill usable from (x, y), or null.
   private byte[] findBestAttack(UnitRecord unit, byte x, byte y) {
      byte[] best = null;
      int bestScore = 0;
      int bestDirection = -1;
      byte bestX = -1;
      byte bestY = -1;
      int bestSkill = 0;
      // Only a cell with no unit on the grid is considered; otherwise null is returned at once.
      if (Entity.grid[y][x] == null) {
         // The skill list ends at the first 0 entry.
         for (int i = 0; i < unit.skills.length && unit.skills[i] != 0; i++) {
            Skill skill = Skill.getSkill(unit.skills[i]);
            if (skill.kind == 0) {
               int score;
               // Each facing is tried in the order 3, 2, 1, 0, and only a strictly higher count
               // replaces the best, so ties keep the earlier choice.
               if ((score = skill.countTargets(x, y, (byte)3)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestDirection = 3;
               }

               if ((score = skill.countTargets(x, y, (byte)2)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestDirection = 2;
               }

               if ((score = skill.countTargets(x, y, (byte)1)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestDirection = 1;
               }

               if ((score = skill.countTargets(x, y, (byte)0)) > bestScore) {
                  bestSkill = i;
                  bestScore = score;
                  bestDirection = 0;
               }
            } else if (skill.kind == 1) {
               // Ranged skills flood out from the cell by the skill radius and score every
               // reachable target cell.
               byte range = skill.radius;
               byte targetY = y;
               byte targetX = x;
               byte[][] reachGrid = new byte[map.ySize][this.map.xSize];
               int side;
               int squared;
               byte[][] cells = new byte[((squared = (side = (range << 1) - 1) * side) >> 1) + 1 << 1][2];

               // Unused cells stay at -1 so the scoring loop can skip them.
               for (int c = 0; c < cells.length; c++) {
                  cells[c][0] = -1;
               }

               this.pathfinder.computeReach(2);
               this.pathfinder.floodFill(reachGrid, targetX, targetY, range, 4, 0, cells);
               int length = cells.length;

               for (int c = 0; c < length; c++) {
                  int cellScore;
                  if (cells[c][0] != -1 && (cellScore = skill.countTargets(cells[c][0], cells[c][1], (byte)0)) > bestScore) {
                     bestSkill = i;
                     bestScore = cellScore;
                     bestDirection = -1;
                     bestX = cells[c][0];
                     bestY = cells[c][1];
                  }
               }
            }
         }

         if (bestScore > 0) {
            // Each field is narrowed to a byte, so a score above 127 wraps. bestDirection stays -1 for
            // kind-1 skills, and the caller reads -1 as "face the target cell".
            best = new byte[]{(byte)bestScore, (byte)bestDirection, (byte)bestSkill, (byte)bestX, (byte)bestY};
         }

         return best;
      } else {
         return null;
      }
   }


   private void moveAlongPath(byte[][] paths, Entity unit, byte targetX, byte targetY, ReachMap reach, Vector path, boolean refreshEachStep) {
      if (path == null && reach != null) {
         // A path is looked up only when none was passed; moveRole and moveRoleByPath pass their
         // own.
         path = reach.findPath(paths, (byte)unit.tileX, (byte)unit.tileY, targetX, targetY);
      }

      int size = path.size();
      int firstStep = 0;

      for (int stepIndex = 0; stepIndex < size; stepIndex++) {
         byte[] step;
         // Steps equal to the unit's current tile are skipped.
         if ((step = (byte[])path.elementAt(stepIndex))[0] != unit.tileX || step[1] != unit.tileY) {
            // Units with special frames play a guard animation before their first step and then
            // only turn; others start a walk toward the step.
            if (unit.useSpecialFrames) {
               if (firstStep == 0) {
                  unit.guard();

                  while (true) {
                     Entity.updateAll();
                     this.render(this.graphics);
                     if (unit.sprite.frame >= unit.sprite.frameCount - 1) {
                        break;
                     }

                     this.screen.flushGraphics();
                     this.sleep(16L);
                  }

                  firstStep = 1;
               } else {
                  unit.state = 1;
               }

               unit.faceDirection(stepDirection((byte)unit.tileX, (byte)unit.tileY, step[0], step[1]));
            } else {
               unit.walk(stepDirection((byte)unit.tileX, (byte)unit.tileY, step[0], step[1]));
            }

            // Each step blocks until the unit returns to state 0. With refreshEachStep set,
            // autoMove is called every frame.
            while (unit.state != 0) {
               this.sleep(16L);
               if (refreshEachStep) {
                  unit.autoMove();
               }

               Entity.updateAll();
               this.render(this.graphics);
               this.screen.flushGraphics();
            }
         }
      }

      // The move ends with a dodge animation for special-frame units, or by stopping the walk for
      // the others.
      if (unit.useSpecialFrames) {
         unit.dodge();

         while (true) {
            unit.tickFrame();
            Entity.updateAll();
            this.render(this.graphics);
            if (unit.sprite.frame >= unit.sprite.frameCount - 1) {
               break;
            }

            this.screen.flushGraphics();
            this.sleep(16L);
         }

         unit.state = 0;
         unit.idle();
      } else {
         unit.state = 0;
         unit.stopMoving();
      }

      this.sleep(16L);
   }


   private static int stepDirection(int fromX, int fromY, int toX, int toY) {
      if (fromX == toX) {
         return fromY > toY ? 3 : 2;
      } else {
         // A step that differs on both axes gives 3, the same value as a step up.
         return fromY == toY ? (fromX > toX ? 1 : 0) : 3;
      }
   }


   private void cancelSelection() {
      // This restores the tile and facing that were saved as moveStartX, moveStartY and moveStartFacing when
      // the unit was selected.
      Entity.moveEntity(this.activeHero, this.moveStartX, this.moveStartY);
      this.activeHero.placeSprite();
      this.activeHero.setDirection(this.moveStartFacing);
      this.activeHero.state = 0;
      this.activeHero.setZoneGrid(null);
      this.map.overlay = null;
      // With no option menu open, cancelling reopens the hero menu; otherwise the menu is shown
      // again.
      if (this.actionMenu == null) {
         this.centerCamera(this.activeHero, 6);
         this.openHeroMenu((Sprite)this.activeHero);
      } else {
         this.centerCamera(this.activeHero, 6);
         this.screen.setScene(this.actionMenu);
      }

   }


   private void deselectUnit() {
      this.activeHero.state = 3;
      this.activeHero.setZoneGrid(null);
      this.map.overlay = null;
      this.activeHero.setShowInfo(false);
      this.activeHero.visible = true;
      this.activeHero = null;

      // The open screen is closed, then the view is repainted with a short sleep per frame until
      // its closing animation has finished.
      for (this.screen.resumeScene(); this.screen.getActiveScene() != null; this.sleep(16L)) {
         this.render(this.graphics);
         this.screen.tick();
      }

   }


   public final void update(int keyCode) {
      if (this.inBattle) {
         // A new turn begins only when runCurrent returns false and no unit is active.
         if (!ScriptTable.runCurrent() && this.activeHero == null) {
            Entity picked;
            // The fastest unit that has not acted yet takes the next turn.
            if (this.allyCount != 0 && this.enemyCount != 0) {
               // The round is checked for its end first, so units that acted last round become
               // eligible again.
               this.resetTurnFlags();
               Entity best = null;

               int i;
               // Heroes are scanned before enemies and only strictly higher agility replaces the
               // choice, so equal agility favours the first hero.
               for (i = 0; i < this.battleMembers.length; i++) {
                  if (this.battleMembers[i] == 1 && this.characters[i].state != 3 && (best == null || best.agility < this.characters[i].agility)) {
                     best = this.characters[i];
                  }
               }

               for (i = 0; i < this.enemies.length; i++) {
                  if (this.enemies[i] != null && this.enemies[i].state != 3 && (best == null || best.agility < this.enemies[i].agility)) {
                     best = this.enemies[i];
                  }
               }

               if (best == null) {
                  System.out.println("r=null");
               }

               picked = best;
            } else {
               picked = null;
            }

            this.activeHero = picked;
            // The chosen unit is centred with an 8-pixel scroll, hidden so the draw code paints it
            // last in its row, and counted as having acted.
            if (this.activeHero != null) {
               this.centerCamera(this.activeHero, 8);
               this.activeHero.visible = false;
               ++this.actionCount;
               if (this.activeHero instanceof UnitRecord) {
                  // Computer-controlled unit: attack when it has enough hp and mp, otherwise move away and recover.
                  this.activeHero.setShowInfo(true);
                  int i = 0;

                  int bestDist;
                  byte bestCell;
                  int j;
                  byte hx;
                  byte hy;
                  int dist;
                  byte c;
                  byte[] candidate;
                  render(this.graphics);
                  this.screen.flushGraphics();
                  this.sleep(16L);
                  int moveRange;
                  // The move range is agility / 10, capped at 7; agility 45 gives 4 and a buffer
                  // of 4 * 4 * 4 = 64 cells.
                  if ((moveRange = this.activeHero.agility / 10) > 7) {
                     moveRange = 7;
                  }

                  System.out.println(new StringBuffer().append("id ").append(this.activeHero.entityId).append(" mov:").append(moveRange).toString());
                  byte[][] reachGrid = new byte[this.map.ySize][this.map.xSize];
                  byte[][] cells = new byte[moveRange * moveRange << 2][2];
                  this.pathfinder.computeReach(1);
                  int reachCount = this.pathfinder.floodFill(reachGrid, (byte)this.activeHero.tileX, (byte)this.activeHero.tileY, moveRange, 4, 0, cells);
                  this.map.overlay = reachGrid;
                  this.activeHero.setZoneGrid(reachGrid);
                  render(this.graphics);
                  this.screen.flushGraphics();
                  // The reach outline stays on screen for one second before the unit moves.
                  this.sleep(1000L);

                  boolean attacked = false;
                  byte[] bestAttack = null;
                  byte maxSpCost = 0;

                  int bestIndex;
                  // The unit attacks only with at least 10 hp and enough SP for its costliest
                  // skill; otherwise it retreats and recovers.
                  for (i = 0; i < this.activeHero.skills.length && this.activeHero.skills[i] != 0; i++) {
                     Skill skill;
                     if ((skill = Skill.getSkill(this.activeHero.skills[i])).spCost > maxSpCost) {
                        maxSpCost = skill.spCost;
                     }
                  }

                  if (this.activeHero.hp >= 10 && this.activeHero.mp >= maxSpCost) {
                     bestIndex = 0;

                     // Every reachable cell is scored, and the best attack's cell is where the
                     // unit moves.
                     for (i = 0; i < reachCount; i++) {
                        candidate = this.findBestAttack((UnitRecord)this.activeHero, cells[i][0], cells[i][1]);
                        if (bestAttack == null || candidate != null && bestAttack[0] < candidate[0]) {
                           bestAttack = candidate;
                           bestIndex = i;
                        }
                     }

                     if (bestAttack != null) {
                        this.moveAlongPath(reachGrid, this.activeHero, cells[bestIndex][0], cells[bestIndex][1], this.pathfinder, null, true);
                        attacked = true;
                     }

                     // Without an attack, the unit moves to the free cell with the smallest
                     // squared distance to any fighting hero, starting from a limit of 98.
                     if (!attacked && this.activeHero.active) {
                        bestDist = 98;
                        bestCell = -1;

                        for (c = 0; c < reachCount; c++) {
                           if (Entity.entityAt(cells[c][0], cells[c][1]) == null) {
                              for (j = 0; j < this.heroCount; j++) {
                                 if (this.battleMembers[j] == 1) {
                                    hx = (byte)this.characters[j].tileX;
                                    hy = (byte)this.characters[j].tileY;
                                    dist = (hx - cells[c][0]) * (hx - cells[c][0]) + (hy - cells[c][1]) * (hy - cells[c][1]);
                                    if (bestDist > dist) {
                                       bestDist = dist;
                                       bestCell = c;
                                    }
                                 }
                              }
                           }
                        }

                        if (bestCell != -1) {
                           this.moveAlongPath(reachGrid, this.activeHero, cells[bestCell][0], cells[bestCell][1], this.pathfinder, null, true);
                        }
                     }

                     this.map.overlay = null;
                     this.activeHero.setZoneGrid(null);
                     if (attacked) {
                        System.out.println(new StringBuffer().append(this.activeHero.name).append(" can attack!").toString());
                        // A ranged attack (direction -1) faces the target tile.
                        if ((bestIndex = bestAttack[1]) == -1) {
                           bestIndex = directionFrom(this.activeHero.tileX, this.activeHero.tileY, bestAttack[3], bestAttack[4]);
                        }

                        this.activeHero.setDirection(bestIndex);
                        // The skill slot indexes skills, and the target coordinates come
                        // from the chosen attack.
                        this.performAction(this.activeHero.skills[bestAttack[2]], bestAttack[3], bestAttack[4]);
                     }
                  } else {
                     // The retreat picks the free cell with the largest squared distance to any
                     // fighting hero beyond 2, then regenerates.
                     bestIndex = 0;
                     bestDist = 2;
                     bestCell = -1;

                     for (c = 0; c < reachCount; c++) {
                        if (Entity.entityAt(cells[c][0], cells[c][1]) == null) {
                           for (j = 0; j < this.heroCount; j++) {
                              if (this.battleMembers[j] == 1) {
                                 hx = (byte)this.characters[j].tileX;
                                 hy = (byte)this.characters[j].tileY;
                                 dist = (hx - cells[c][0]) * (hx - cells[c][0]) + (hy - cells[c][1]) * (hy - cells[c][1]);
                                 if (bestDist < dist) {
                                    bestDist = dist;
                                    bestCell = c;
                                 }
                              }
                           }
                        }
                     }

                     if (bestCell != -1) {
                        this.moveAlongPath(reachGrid, this.activeHero, cells[bestCell][0], cells[bestCell][1], this.pathfinder, null, true);
                     }

                     this.map.overlay = null;
                     this.activeHero.setZoneGrid(null);
                     regenerate(this.activeHero);
                  }
               } else {
                  ((Sprite)this.activeHero).setShowInfo(true);
                  // A player hero gets its info shown and the hero menu; keys then arrive through
                  // the branch below.
                  this.openHeroMenu((Sprite)this.activeHero);
               }
            }
         } else if (this.activeHero != null) {
            // A computer unit is finished after one pass, so it is marked as acted and released.
            if (this.activeHero instanceof UnitRecord) {
               this.activeHero.state = 3;
               this.activeHero.setShowInfo(false);
               this.activeHero.visible = true;
               this.activeHero = null;
            } else if (keyCode != 32 && keyCode != 16) {
               if (keyCode == 64) {
                  this.cancelSelection();
               } else {
                  ((Sprite)this.activeHero).moveByKeys(keyCode);
               }
            } else {
               // Confirm is accepted only when no other unit shares the hero's tile; state 2 then
               // lets the menu cancel the move.
               if (Entity.entityAt(this.activeHero.tileX, this.activeHero.tileY).nextInCell == null) {
                  this.activeHero.state = 2;
                  this.openHeroMenu((Sprite)this.activeHero);
               }
            }
         }

         Entity.updateAll();
         this.render(this.graphics);
      } else if (this.keyPending) {
         // A deferred battle load runs on this call, and the flag then clears.
         this.loadLevel(this.chapter, true);
         this.keyPending = false;
      } else {
         // Key 32 opens the main menu, key 48 the mall, and any other key moves the leader.
         if (keyCode == 32) {
            this.screen.setScene(this.mainMenu);
         } else if (keyCode == 48) {
            this.handleCommand((byte)49);
         } else if (keyCode == 48) {
            this.handleCommand((byte)49);
         } else {
            this.characters[0].moveByKeys(keyCode);
         }

         Entity.updateAll();
         ScriptTable.runCurrent();
         this.render(this.graphics);
      }
   }


   private void render(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
      TileMap tileMap;
      Entity pendingEntity;
      int row;
      int endRow;
      int endCol;
      int rowEnd;
      int pixelY;
      int rowY;
      int col;
      int colX;
      int tileIndex;
      // Three draw paths exist: during autoTurn all tiles first and then entities; with no
      // overlay, tiles and entities row by row; with an overlay, the same plus reach outlines.
      if (this.viewMode == 0) {
         tileMap = this.map;
         // Tiles are drawn two rows past the visible rows and entities one row further, each
         // capped at the map height.
         endRow = (endRow = tileMap.startRow + tileMap.viewRows + 2) > tileMap.ySize ? tileMap.ySize : endRow;
         endCol = (endCol = tileMap.startCol + tileMap.viewCols) > tileMap.xSize ? tileMap.xSize : endCol;
         rowEnd = (rowEnd = endRow + 1) > tileMap.ySize ? tileMap.ySize : rowEnd;
         pixelY = tileMap.offsetY + 16;
         row = tileMap.startRow;
         rowY = tileMap.offsetY;
         pendingEntity = null;
         if (this.autoTurn) {
            // A disabled map draws no tiles, and effect mode 2 fills the view white, which gives
            // the blink.
            if (tileMap.enabled) {
               while (row < rowEnd) {
                  if (row >= 0) {
                     col = tileMap.startCol;
                     colX = tileMap.offsetX;

                     while (col < endCol) {
                        // The low 7 bits of a map cell are the tile image index, and 127 means no
                        // tile.
                        if (row < endRow && col >= 0 && (tileIndex = tileMap.mapData[row][col] & 127) != 127) {
                           if (tileMap.images[tileIndex].getHeight() > 16) {
                              // The BOTTOM|LEFT anchor aligns to the row's lower edge at
                              // pixelY; the TOP|LEFT anchor aligns at rowY.
                              graphics.drawImage(tileMap.images[tileIndex], colX, pixelY, Graphics.BOTTOM | Graphics.LEFT);
                           } else {
                              graphics.drawImage(tileMap.images[tileIndex], colX, rowY, Graphics.TOP | Graphics.LEFT);
                           }
                        }

                        ++col;
                        colX += 16;
                     }
                  }

                  ++row;
                  rowY += 16;
                  pixelY += 16;
               }
            } else if (tileMap.mode == 2) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, tileMap.parent.viewWidth, tileMap.parent.viewHeight);
            }

            for (row = tileMap.startRow; row < rowEnd; row++) {
               if (row >= 0) {
                  for (col = tileMap.startCol; col < endCol; col++) {
                     Entity entity;
                     if (col >= 0 && (entity = Entity.entityAt(col, row)) != null) {
                        if (entity.visible) {
                           entity.draw(graphics);
                           graphics.setClip(0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
                        } else {
                           pendingEntity = entity;
                        }
                     }
                  }

                  // The selected (hidden) unit is drawn last so it stays on top of its row.
                  if (pendingEntity != null) {
                     pendingEntity.draw(graphics);
                     pendingEntity = null;
                     graphics.setClip(0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
                  }
               }
            }
         } else {
            if (tileMap.overlay == null) {
               while (row < rowEnd) {
                  if (row >= 0) {
                     if (tileMap.enabled) {
                        col = tileMap.startCol;
                        colX = tileMap.offsetX;

                        while (col < endCol) {
                           if (row < endRow && col >= 0 && (tileIndex = tileMap.mapData[row][col] & 127) != 127) {
                              if (tileMap.images[tileIndex].getHeight() > 16) {
                                 graphics.drawImage(tileMap.images[tileIndex], colX, pixelY, Graphics.BOTTOM | Graphics.LEFT);
                              } else {
                                 graphics.drawImage(tileMap.images[tileIndex], colX, rowY, Graphics.TOP | Graphics.LEFT);
                              }
                           }

                           ++col;
                           colX += 16;
                        }
                     } else if (tileMap.mode == 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, tileMap.parent.viewWidth, tileMap.parent.viewHeight);
                     }

                     for (col = tileMap.startCol; col < endCol; col++) {
                        Entity entity;
                        if (col >= 0 && (entity = Entity.entityAt(col, row)) != null) {
                           if (entity.visible) {
                              entity.draw(graphics);
                              graphics.setClip(0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
                           } else {
                              pendingEntity = entity;
                           }
                        }
                     }

                     if (pendingEntity != null) {
                        pendingEntity.draw(graphics);
                        pendingEntity = null;
                        graphics.setClip(0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
                     }
                  }

                  ++row;
                  rowY += 16;
                  pixelY += 16;
               }
            } else {
               while (row < rowEnd) {
                  if (row >= 0) {
                     if (tileMap.enabled) {
                        col = tileMap.startCol;
                        colX = tileMap.offsetX;

                        while (col < endCol) {
                           if (row < endRow && col >= 0 && (tileIndex = tileMap.mapData[row][col] & 127) != 127) {
                              if (tileMap.images[tileIndex].getHeight() > 16) {
                                 graphics.drawImage(tileMap.images[tileIndex], colX, pixelY, Graphics.BOTTOM | Graphics.LEFT);
                              } else {
                                 graphics.drawImage(tileMap.images[tileIndex], colX, rowY, Graphics.TOP | Graphics.LEFT);
                              }
                           }

                           // Outline the cells the active unit can reach.
                           if (col >= 0 && tileMap.overlay[row][col] > 0) {
                              // Reachable cells get a white outline inset one pixel.
                              TileMap.drawGridLines(colX + 1, rowY + 1, 15, 14, 16777215, graphics);
                           }

                           ++col;
                           colX += 16;
                        }
                     } else if (tileMap.mode == 2) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, tileMap.parent.viewWidth, tileMap.parent.viewHeight);
                     }

                     for (col = tileMap.startCol; col < endCol; col++) {
                        Entity entity;
                        if (col >= 0 && (entity = Entity.entityAt(col, row)) != null) {
                           if (entity.visible) {
                              entity.draw(graphics);
                              graphics.setClip(0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
                           } else {
                              pendingEntity = entity;
                           }
                        }
                     }

                     if (pendingEntity != null) {
                        pendingEntity.draw(graphics);
                        pendingEntity = null;
                        graphics.setClip(0, 0, tileMap.pixelWidth, tileMap.pixelHeight);
                     }
                  }

                  ++row;
                  rowY += 16;
                  pixelY += 16;
               }
            }
         }

         this.map.updateAnimations();
         graphics.setColor(0);
      } else if (this.viewMode == 1 && this.itemScreen == null && this.detailScreen == null && this.upgradePanel == null) {
         // Mode 1 falls back to normal map drawing as soon as no item, detail or upgrade screen is
         // open.
         this.viewMode = 0;
      } else if (this.viewMode == 1) {
         Entity.updateAll();
      }

      // The message box is drawn over every mode, clipped to the whole view.
      if (this.messageBoxDirty) {
         graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
         this.messageBox.paint(graphics);
         this.messageBoxDirty = this.messageBox.hasMessages();
      }

   }


    final void drawHintBar(int hint, int done, int total) {
        // A new hint is wrapped only when a different index is asked for and at least 5000 ms have
        // passed since the last one.
        if (hint != this.hintIndex && System.currentTimeMillis() - this.hintTime >= 5000) {
            String[] allHints;
            Vector<String> wrappedLines = new Vector<>();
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
            String hintText = allHints[hint];
            // Lines are wrapped to the view width less 4 pixels and stored for the following
            // frames.
            Display2.wrapText(wrappedLines, hintText, this.viewWidth - 4);
            this.hintLines = new String[wrappedLines.size()];
            
            for (int idx = 0; idx < this.hintLines.length; idx++) {
                this.hintLines[idx] = wrappedLines.elementAt(idx);
            }
            
            this.hintIndex = (byte) hint;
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
        
        // Lines are drawn upward from just above the bar, so the last line sits closest to it.
        for (int idx = this.hintLines.length - 1; idx >= 0; idx--) {
            graphics.drawString(this.hintLines[idx], 4, lineY, Graphics.BOTTOM | Graphics.LEFT);
            lineY = lineY - (Display2.fontHeight + 1);
        }
        
        if (total != 0) {
            // 绘制进度条背景
            graphics.setColor(0x048E3C);
            graphics.fillRect(4, barY, barWidth, 6);
            
            // 计算并绘制进度填充
            int fillWidth = done * barWidth / total;
            // The fill is done * barWidth / total: 3 of 10 on a 168-pixel bar gives 50, drawn one
            // pixel inside the frame.
            graphics.setColor(0xD4F294);
            graphics.fillRect(lineX + 1, barY + 1, fillWidth - 2, 4);
            
            screen.flushGraphics();
        }
    }

    
    final int drawNumber(String text, int startX, int startY, int color) {
        // The strip has 12 glyph columns (0 to 9, '+', '-') and 3 rows, so the glyph size comes
        // from the image size.
        if (this.digitImage == null) {
            this.digitImage = Display2.loadImage("/num.png");
            this.digitWidth = this.digitImage.getWidth() / 12;
            this.digitHeight = this.digitImage.getHeight() / 3;
        }
        
        int currentX = startX;
        int length = text.length();
        // Glyphs come from row 1 of the strip.
        int dy = 1 * this.digitHeight;
        
        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);
            
            int sx;
            // Each glyph is drawn by clipping to one glyph cell and shifting the strip left by the
            // glyph's offset.
            if (ch >= '0' && ch <= '9') {
                sx = (ch - '0') * this.digitWidth;
            } else if (ch == '+') {
                sx = 10 * this.digitWidth;
            } else if (ch == '-') {
                sx = 11 * this.digitWidth;
            } else {
                // 图片中没有的斜杠用字体绘制
                if (ch == '/') {
                    // '/' is not in the strip and is drawn in black with the font; other
                    // characters are skipped without advancing.
                    graphics.setClip(currentX, startY, 32, 32);
                    int prevColor = graphics.getColor();
                    graphics.setColor(0);
                    graphics.drawChar(ch, currentX, startY + (this.digitHeight - Display2.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    currentX += Display2.font.charWidth(ch);
                    graphics.setColor(prevColor);
                }
                continue;
            }
            
            graphics.setClip(currentX, startY, this.digitWidth, this.digitHeight);
            graphics.drawImage(this.digitImage, currentX - sx, startY - dy, Graphics.TOP | Graphics.LEFT);
            currentX += this.digitWidth;
        }
        
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        // The clip returns to the full view, and the returned value is the drawn width in pixels.
        return currentX - startX;
    }

    
    private void runFadeIn(Graphics g) {
        // Each frame renders the scene and then a growing wipe over it until the wipe covers the
        // screen, holding about 16 ms per frame.
        while (this.animPhase < 3) {
            long frameStart = System.currentTimeMillis();
            Entity.updateAll();
            render(g);
            
            switch (this.animPhase) {
                case 0:
                    animFrame = 0;
                    this.animPhase = 1;
                    break;
                case 1:
                    // Once the wipe is complete the screen is painted black and phase 3 ends the
                    // loop.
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
            screen.flushGraphics();
            long frameTime;
            if ((frameTime = System.currentTimeMillis() - frameStart) < 16L) {
                sleep(16 - frameTime);
            }
        }
        
        animFrame = 0;
        // The phase and frame are reset, so the next fade starts from phase 0.
        this.animPhase = 0;
        g.setColor(0);
        g.fillRect(0, 0, this.viewWidth, this.viewHeight);
    }
 
    
    // 场景切换渐消效果
    private void runFadeOut(Graphics g) {
        // The reverse transition: phase 1 shows one black frame, then phase 2 renders the scene
        // under a shrinking wipe until it is gone.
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
            
            // Outside battle each frame also shows the map name in a frame at least 120 pixels
            // wide, widened to fit the name.
            if (!this.inBattle) {
                int centerX = this.viewWidth >> 1;
                int centerY = this.viewHeight >> 1;
                
                int boxWidth = 120;
                int textWidth = Display2.stringWidth(this.map.mapName) + (Widget.getCornerWidth() << 1);
                if (textWidth > 120) {
                    boxWidth = textWidth;
                }
                
                Widget.drawFrame(centerX - (boxWidth >> 1), centerY - 35, boxWidth, 70, g);
                g.setColor(0);
                g.drawString(this.map.mapName, centerX, centerY - Display2.halfFontHeight, Graphics.TOP | Graphics.HCENTER);
            }
            
            animFrame++;
            screen.flushGraphics();
            
            long frameTime;
            if ((frameTime = System.currentTimeMillis() - frameStart) < 16L) {
                sleep(16 - frameTime);
            }
        } 
        
        animFrame = 0;
        this.animPhase = 0;
    }
 
    
    private static boolean drawWipe(Graphics g, int width, int height, int rows, int cols, int startX, int startY, boolean isFadeIn) {
        int blockWidth = 0;
        int blockHeight = 0;
        
        g.setColor(0);
        // The screen splits into a 6 by 9 grid, and one block centred in each cell grows or
        // shrinks by cell size / 40 per frame, at least 1 pixel.
        int cellWidth = width / 6;
        int cellHeight = height / 9;
        int animStepX = cellWidth / 40;
        int animStepY = cellHeight / 40;
        
        if (animStepX < 1) animStepX = 1;
        if (animStepY < 1) animStepY = 1;
        
        // Growing: a 176 by 208 view has 29 by 23 pixel cells moving 1 pixel per frame, so the
        // blocks meet at frame 14 when both starts reach 0.
        if (isFadeIn) {
            startX = cellWidth / 2 - animFrame * animStepX;
            startY = cellHeight / 2 - animFrame * animStepY;
            blockWidth = 2 * animFrame * animStepX;
            blockHeight = 2 * animFrame * animStepY;
            
            if (startX <= 0 && startY <= 0) {
                return true;
            }
        } else {
            // Shrinking ends once the block is 0 or less on both axes.
            startX = animFrame * animStepX;
            startY = animFrame * animStepY;
            blockWidth = cellWidth - 2 * animFrame * animStepX;
            blockHeight = cellHeight - 2 * animFrame * animStepY;
            
            if (blockWidth <= 0 && blockHeight <= 0) {
                return true;
            }
        }
        
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 6; col++) {
                g.fillRect(col * cellWidth + startX, row * cellHeight + startY, blockWidth, blockHeight);
            }
        }
        
        return false;
    }

    
    private void openHeroMenu(Sprite hero) {
        Vector<Byte> menuItems = new Vector<>();

        // Move (38) is offered only before the hero has moved. Skill, item, status, options and
        // done (44) are always listed.
        if (hero.state == 0) {
            menuItems.addElement(new Byte((byte) 38));
        }
        
        menuItems.addElement(new Byte((byte) 39));
        
        // Four more slots hold the fixed entries that follow the optional move.
        byte[] commands = new byte[menuItems.size() + 4];
        
        int i;
        for (i = 0; i < menuItems.size(); i++) {
            commands[i] = menuItems.elementAt(i);
        }
        
        commands[i++] = 42;
        commands[i++] = 43;
        commands[i++] = 48;
        commands[i] = 44;
        
        this.actionMenu = new OptionList(this.menuTextsFor(commands), null, null, commands, this.screen);
        this.actionMenu.setListener(this);
        
        // Before the hero has moved (state 0) the right soft key is hidden (-1); otherwise it shows
        // button 1, so the move can be cancelled.
        if (hero.state == 0) {
            this.actionMenu.setSoftKeys((byte) 0, (byte) -1);
        } else {
            this.actionMenu.setSoftKeys((byte) 0, (byte) 1);
        }
        
        int visibleRows;
        if ((visibleRows = (this.viewHeight / (Display2.fontHeight + 4)) - 1) > this.actionMenu.size()) {
            visibleRows = this.actionMenu.size();
        }
        
        this.actionMenu.setVisibleRows(visibleRows);
        
        // The width comes from entry 1's label and the menu is placed in the bottom-right corner.
        this.actionMenu.setWidth(Display2.stringWidth(this.actionMenu.getItem(1)) + (Widget.getCornerWidth() << 1) + 12);
        this.actionMenu.moveTo(this.viewWidth - this.actionMenu.getWidth(), this.viewHeight - this.actionMenu.getHeight());
        
        this.screen.setScene(this.actionMenu);
    }


    final boolean isLeaderAt(int tileX, int tileY) {
        Sprite leader = this.characters[0];
        // True only after the leader has moved, is standing still and is on this tile.
        return this.playerMoved && leader.state == 0 && leader.tileX == tileX && leader.tileY == tileY;
    }

    
    final boolean isLeaderTargeting(byte targetId) {
        // True when the id is a ReverseMoveUnit that the leader is currently targeting.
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
    final boolean hasHero(byte heroId) {
        for (int i = 0; i < this.heroCount; i++) {
            if (this.heroIds[i] == heroId) {
                return true;
            }
        }
        return false;
    }

    
    static boolean isHpLow(byte targetId, byte threshold) {
        Entity target = Entity.findById(targetId);
        
        // A missing unit counts as low.
        if (target == null) {
            return true;
        }
        
        // A positive threshold is an absolute hp value; a negative one is a percentage of maxHp.
        if (threshold > 0) {
            return target.hp <= threshold;
        }
        
        // 负值表示最大生命值的百分比
        threshold = (byte) (-threshold);
        
        // -30 with maxHp 200 gives 30 * 200 * 10000 / 100 / 10000 = 60.
        int requiredHp = threshold * target.maxHp * 10000 / 100 / 10000;
        
        return target.hp <= requiredHp;
    }

    
    final boolean isSideDefeated(byte enemySide) {
        // Any non-zero side asks about the enemies; 0 asks about the party.
        return (enemySide != 0) ? (this.enemyCount == 0) : (this.allyCount == 0);
    }

    
    static boolean hasFacing(byte targetId, byte facing) {
        Entity target = Entity.findById( targetId);
        
        return target != null && target.facing == facing;
    }

    
    final boolean isFlagBelow(byte index, byte threshold) {
        return (this.flags[index] < threshold);
    }

    
    final boolean isFlagAbove(byte index, byte threshold) {
        return this.flags[index] > threshold;
    }

    
    final boolean openChest(int chestX, int chestY, byte chestType, short itemId, int quantity) {
        int targetX = characters[0].tileX;
        int targetY = characters[0].tileY;
        int facing;
        
        // The chest must be on the tile the leader faces, inside the map.
        if ((facing = characters[0].facing) == 3) {
            targetY--;
            if (targetY < 0) {
                return false;
            }
        } else if (facing == 2) {
            targetY++;
            if (targetY >= map.ySize) {
                return false;
            }
        } else if (facing == 1) {
            targetX--;
            if (targetX < 0) {
                return false;
            }
        } else if (facing == 0) {
            targetX++;
            if (targetX >= map.xSize) {
                return false;
            }
        }
        
        if (chestX != targetX || chestY != targetY) {
            return false;
        }
        
        // A key is spent only once the chest is found not yet opened.
        if (this.itemCounts[114] > 0) {
            // The key is the map id, column and row packed as in applyExtras. Map 3 and chest (5,
            // 6) give 0x03050600, and the chest type fills the low byte.
            int baseKey = this.currentMap << 24 | ByteUtil.toSignedByte(chestX) << 16 | ByteUtil.toSignedByte(chestY) << 8;
            int claimedKey = baseKey | 1;
            int emptyKey = baseKey | 2;
            
            // A chest already stored as type 1 or 2 gives nothing and keeps the key.
            if (this.extraInts != null) {
                for (int i = 0; i < this.extraInts.length; i++) {
                    if (this.extraInts[i] == claimedKey || this.extraInts[i] == emptyKey) {
                        return false;
                    }
                }
                
                int[] grown = new int[this.extraInts.length + 1];
                System.arraycopy(this.extraInts, 0, grown, 0, this.extraInts.length);
                grown[grown.length - 1] = baseKey | chestType;
                this.extraInts = grown;
            } else {
                this.extraInts = new int[1];
                this.extraInts[0] = baseKey | chestType;
            }
            this.itemCounts[114]--;

            String message;
            // Item id 0 pays money.
            if (itemId == 0) {
                this.itemCounts[0] += quantity;
                message = new StringBuffer().append("你获得").append(quantity).append("欧元").toString();
            } else {
                ItemDef item = ItemDef.findItem((byte) itemId);
                this.addItem(itemId,quantity);
                message = new StringBuffer().append("你获得").append(item.name).append(quantity).append("个").toString();
            }
            
            // Type 1 chests swap to the special tile at once; applyExtras repeats this on later
            // loads.
            if (chestType == 1) {
                this.map.setTile(chestX, chestY, this.map.specialTileIndex);
            }
            
            this.askConfirm(message, (byte) 0, (byte) -1, false, false, true);
        } else {
            // With no keys, a shortage message and then an offer of 50 keys follow.
            this.showPrompt(5, "万能钥匙已经用尽，不能打开该宝箱了！请到游戏菜单的［商城］中购买万能钥匙。50个/0元", (byte) 0, (byte) -1, false, false, true);
            
            if (this.confirmAndPause("你要现在花费0元购买50个开箱钥匙吗？", (byte) 0)) {
                this.addItem(114, 50);
            }
        }
        
        // Every path returns false.
        return false;
    }


    final boolean tryJoinParty(byte heroId, byte recordHome) {
        Entity hero = Entity.findById(heroId);
        
        if (hero != null) {
            Entity leader = this.characters[0];
            
            // The leader must be standing still, the unit within one tile in any direction
            // including diagonals, and no item, detail or upgrade screen open.
            if (this.characters[0].state == 0 && 
                    hero.tileX >= leader.tileX - 1 && hero.tileX <= leader.tileX + 1 && 
                    hero.tileY >= leader.tileY - 1 && hero.tileY <= leader.tileY + 1 && 
                    this.itemScreen == null && this.detailScreen == null && this.upgradePanel == null) {
                this.pendingExtra = 0;
                
                // A nonzero recordHome stores a packed map/home-tile key in pendingExtra with low byte 17. A zero
                // recordHome records the id instead, and recruitedIds must have room for it.
                if (recordHome != 0) {
                    this.pendingExtra = this.currentMap << 24;
                    this.pendingExtra |= ByteUtil.toSignedByte(hero.homeX) << 16;
                    this.pendingExtra |= ByteUtil.toSignedByte(hero.homeY) << 8;
                    this.pendingExtra |= 17;
                } else {
                    this.recruitedIds[this.recruitCount++] = heroId;
                }
                
                // The unit is deactivated and stopped once the join is accepted.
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
        // Needs a non-empty liveKey and an input mode of 1 or 2.
        return this.liveKey != null && 
               !this.liveKey.equals("") && 
               (this.inputMode == 1 || this.inputMode == 2);
    }

    
    final boolean selectTargetEntity(byte targetId) {
        ReverseMoveUnit target = (ReverseMoveUnit) Entity.findById(targetId);
        
        // This packs the same type-17 marker as tryJoinParty from the target's home tile;
        // winBattle later stores it so spawnEnemy skips that spot.
        if (target != null && this.characters[0].target == target) {
            this.pendingExtra = 0;
            this.pendingExtra = this.currentMap << 24;
            this.pendingExtra |= ByteUtil.toSignedByte(target.homeX) << 16;
            this.pendingExtra |= ByteUtil.toSignedByte(target.homeY) << 8;
            this.pendingExtra |= 17;
            return true;
        }
        
        return false;
    }

    
    final boolean hasCountAtLeast(byte itemId, byte quantity) {
        return this.itemCounts[itemId] >= quantity;
    }

    
    final boolean hasEquipped(byte member, byte itemId) {
        // Each member owns two consecutive slots in equipment, and either slot matching counts as a
        // match.
        return this.equipment[member << 1] == itemId || this.equipment[(member << 1) + 1] == itemId;
    }

    
    final boolean hasEnoughHeroes(byte minHeroes) {
        return this.heroCount >= minHeroes;
    }

    
    final boolean hasFewerHeroes(byte maxHeroes) {
        return this.heroCount < maxHeroes;
    }

    
    final boolean confirmAndPause(String s, byte b) {
        // Uses prompt type 5 and pauses music around checkCondition, which returns true.
        if (showPrompt(5, s, (byte) 0, (byte) 1, true, true, true) == 0) {
            SoundPlayer.pause();
            boolean result = checkCondition(b, 0, screen);
            SoundPlayer.resume();
            return result;
        }
        return false;
    }

    
    static boolean hasStatusEffect(byte entityId, byte status) {
        Entity entity = Entity.findById(entityId);
        
        if (entity == null) {
            return false;
        }
        
        // Looks for the status value among the unit's skill entries.
        for (byte b : entity.skills) {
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


    final void displayMessage(String message) {
        postMessage(message);
    }


    final void enterArea(byte mapId, int tileX, int tileY, byte facing) {
        // Entering an area ends any battle first, which also runs the ending branch after the
        // opening battle.
        if (this.inBattle) {
            this.resetSession();
        }
        
        this.entryFacing = facing;
        
        // A normal transition fades, frees the old map and places the leader at the entry tile.
        // Once after the opening only the flag clears, and loadMap then builds a fresh leader
        // because characters is null.
        if (!this.skipNextTransition) {
            this.screen.clearKeys();
            this.runFadeIn(this.graphics);
            this.releaseResources();
            System.gc();
            sleep(250L);
            this.characters[0].tileX = tileX;
            this.characters[0].tileY = tileY;
            this.characters[0].setDirection(this.entryFacing);
        } else {
            this.skipNextTransition = false;
        }
        
        // The new map loads with its scripts; resumeMenu then restores play.
        this.loadMap(mapId, false);
        this.resumeMenu();
    }

    
    static void spawnNpc(String name, int entityId, byte typeId, byte tileX, byte tileY, byte facing, boolean active, byte faceId) {
        Entity npc = new ReverseMoveUnit(name, entityId, typeId, tileX, tileY, facing, active, true);
        npc.faceId = faceId;
        
        // A typeId of -1 adds the NPC hidden.
        if (typeId == -1) {
            npc.visible = false;
        }
        
        Entity.addEntity(npc);
        System.out.println(new StringBuffer().append("addNpc: ").append(npc.name).toString());
        System.gc();
    }


	final void spawnEnemy(String name, int entityId, byte typeId, byte tileX, byte tileY, byte facing, boolean active, byte faceId)
	{
		// A type-17 marker on this map at this tile suppresses the spawn.
		if (extraInts != null && extraInts.length > 0)
		{
			for (int i = 0; i < extraInts.length; i++)
			{
				if (extraInts[i] >>> 24 == currentMap && (extraInts[i] & 0xFF) == 17)
				{
					int col = ByteUtil.toUnsignedByte(extraInts[i] >> 16 & 0xFF);
					int row = ByteUtil.toUnsignedByte(extraInts[i] >> 8 & 0xFF);
					if (col == tileX && row == tileY)
					{
						System.out.println("return");
						return;
					}
				}
			}
		}

		// already recruited, nothing to add
		for (int i = 0; i < recruitCount; i++)
		{
			if (entityId == recruitedIds[i])
				return;
		}
		ReverseMoveUnit unit;
		(unit = new ReverseMoveUnit(name, entityId, typeId, tileX, tileY, facing, active, true)).faceId = faceId;
		Entity.addEntity(unit);
		// Every added unit raises enemyCount, even on the overworld map.
		enemyCount += 1;
		System.gc();
	}


	final void showPopup(int speakerId, String text, byte iconIndex)
	{
		Entity speaker;
		if ((speaker = Entity.findById(speakerId)) != null)
		{
			// Outside battle the leader is frozen in state 7 while the talk box is open.
			if (!this.inBattle && this.characters[0].entityId == 0 && this.characters[0].state != 7)
			{
				this.characters[0].setDirection(this.characters[0].facing);
				this.characters[0].state = 7;
			}
			PagedTextBox textBox;
			(textBox = new PagedTextBox(this.screen, true)).setListener(this);
			// The speaker name is shown with a leading "#" and a line break before the text.
			textBox.setText("#" + speaker.name + ":\n" + text, 3, true);
			Image faceImage;
			// A face icon is shown only for a speaker with a type id other than -1 and a face
			// image.
			if (speaker.typeId != -1 && (faceImage = speaker.getFaceImage()) != null)
				textBox.setIcon(faceImage, iconIndex);
			this.screen.setScene(textBox);
			// Blocks until the text has finished scrolling; a finished page closes the box.
			while (!textBox.isScrollDone())
			{
				Entity.updateAll();
				render(this.graphics);
				this.screen.tick();
				if (textBox.finished)
				{
					textBox.finished = false;
					this.screen.resumeScene();
				}
				try
				{
					Thread.sleep(16L);
				}
				catch (Exception localException)
				{
					localException.printStackTrace();
				}
			}
		}
		resumeMenu();
	}


	final void closeShop()
	{
		// The targeted shopkeeper restores its saved state and the leader stops targeting it.
		if (this.characters[0].target != null)
		{
			((ReverseMoveUnit)this.characters[0].target).restoreSaved();
			this.characters[0].target = null;
		}
		resumeMenu();
	}


	final void openShop(int itemId)
	{
		// The shop menu is built once and reused; later calls only append items, so a closed shop
		// must set itemScreen to null to start fresh.
		if (this.itemScreen == null)
		{
			String[] options = { "购买" };
			byte[] optionIds = { 5 };
			OptionList optionList;
			(optionList = new OptionList(options, null, null, optionIds, this.screen)).resetScroll();
			optionList.setListener(this);
			this.itemScreen = new ItemListScreen(optionList, this, this.screen);
			if (this.busy2)
			{
				this.itemScreen.title = "商城";
			}
			else
			{
				this.itemScreen.title = "金钱:" + this.itemCounts[0];
			}
			this.itemScreen.showCount = true;
			this.itemScreen.showPrice = true;
			this.itemScreen.setListener(this);
			this.itemScreen.setSoftKeys((byte) 0, (byte) 1);
		}
		// Each call adds one row with the item's name, id and price.
		ItemDef item = ItemDef.findItem((byte) itemId);
		this.itemScreen.addItem(item.name, (byte) itemId, item.price);
	}


	final void repaintShop()
	{
		this.screen.setScene(this.itemScreen);
	}


	final void buyItem(int paramInt)
	{
		ItemDef localItemDef = ItemDef.findItem((byte) paramInt);
		// In the mall, confirming grants items from a fixed table with no money taken; the table
		// is indexed by id minus 114, so 114 gives 50 and 121 gives 8.
		if (this.busy2)
		{
			boolean paid;
			if (askConfirm("亲爱的用户，只需0元，" + localItemDef.name + "就是您的了，你确定要购买吗？", (byte) 0, (byte) 1, true, true, true) == 0 && (paid = checkCondition(0, 1, this.screen)))
			{
				if (paramInt == 118)
				{
					this.itemCounts[0] += 2000;
					askConfirm("你获得了2000欧元！", (byte) 0, (byte) 1, false, false, true);
				}
				else if (paramInt != 127)
				{
					// Entry 4 belongs to 118, which is handled above.
					byte[] amounts = { 50, 1, 8, 1, 0, 8, 2, 8, 8, 4 };
					addItem(paramInt, amounts[(paramInt - 114)]);
					askConfirm("你获得了" + localItemDef.name + amounts[(paramInt - 114)] + "个", (byte) 0, (byte) 1, false, false, true);
				}
				else
				{
					addItem(paramInt, 2);
					askConfirm("你获得了" + localItemDef.name + "2个！", (byte) 0, (byte) 1, false, false, true);
				}
				// Clearing busy2 and itemScreen means the next openShop rebuilds the menu as a
				// normal money shop.
				this.busy2 = false;
				this.itemScreen = null;
			}
			else
			{
				this.screen.setScene(this.itemScreen);
			}
		}
		else if (this.itemCounts[0] >= localItemDef.price)
		{
			// A normal purchase needs enough money and gives one item.
			this.itemCounts[0] -= localItemDef.price;
			addItem(paramInt, 1);
			askConfirm("你购买了" + localItemDef.name + "一个！", (byte) 0, (byte) -1, false, false, true);
		}
		else
		{
			askConfirm("对不起，你金钱不足！", (byte) 0, (byte) -1, false, false, true);
		}
	}


	final void setFlag(byte index, byte value)
	{
		this.flags[index] = value;
	}


	final void recruitRole(byte roleId)
	{
		try
		{
			// saved role data of the current slot, if any
			DataInputStream stream;
			// -1 means no save slot, so the role always comes from departedHeroes or role.s.
			if (currentSlot == -1)
			{
				// Sources are tried in order: departed members, then the slot record if it holds
				// more than 1 byte, then role.s.
				stream = null;
			}
			else
			{
				RecordStoreUtil.createStore("slot" + currentSlot, 5, null);
				byte[] data = RecordStoreUtil.loadRecord(roleId + 2);
				RecordStoreUtil.closeStore();
				stream = data != null && data.length > 1 ? new DataInputStream(new ByteArrayInputStream(data)) : null;
			}
			// The departedHeroes table takes priority over saved data; the entry is removed so a role is taken
			// from it only once.
			if (this.departedHeroes != null && this.departedHeroes.containsKey(new Byte(roleId)))
			{
				// The departed member is taken out of the table, so it is reused only once.
				System.out.println("get role from tmpRole!");
				this.characters[this.heroCount] = ((Sprite)this.departedHeroes.remove(new Byte(roleId)));
			}
			else if (stream == null)
			{
				System.out.println("get role from role.s!");
				// The role.s entry's fourth string is the type byte.
				String[] roleData = new StringTable("/role.s").getStrings(new StringBuffer().append("").append(roleId).toString());
				this.characters[this.heroCount] = new Sprite(roleId, roleData[0], Byte.parseByte(roleData[3]), roleData, false);
			}
			else
			{
				System.out.println("get role from rms!");
				this.characters[this.heroCount] = new Sprite(stream, false);
			}
			// The new member is added at the end of the party; the arrays hold four, so heroCount
			// must be below 4.
			this.characters[this.heroCount].faceId = this.characters[this.heroCount].typeId;
			this.heroIds[this.heroCount] = roleId;
			this.heroCount = ((byte)(this.heroCount + 1));
			// The join message appears between a fade out and a fade in with a 500 ms pause.
			runFadeIn(this.graphics);
			sleep(500L);
			runFadeOut(this.graphics);
			askConfirm(this.characters[(this.heroCount - 1)].name + "加入了队伍", (byte) 0, (byte) -1, true, true, false);
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}


	final void addHp(int amount)
	{
		System.out.println("addHp:" + amount);
		this.viewMode = 0;
		Entity unit;
		// The target is activeHero in battle and characters[activeIndex] outside it; the open menu
		// is closed first and waited for.
		if (this.inBattle)
			unit = this.activeHero;
		else
			unit = this.characters[this.activeIndex];
		this.screen.resumeScene();
		while (this.screen.getActiveScene() != null)
		{
			render(this.graphics);
			this.screen.tick();
			sleep(16L);
		}
		short oldHp = unit.hp;
		// Clamped to maxHp, then amount becomes the amount actually gained; e.g. hp 90 of 100
		// plus 30 shows +10.
		unit.hp += amount;
		if (unit.hp > unit.maxHp)
			unit.hp = unit.maxHp;
		amount = unit.hp - oldHp;
		if (!this.inBattle)
			unit = this.characters[0];
		int frame = 0;
		int running = 1;
		// float the gained amount above the unit for 16 frames
		while (running != 0)
		{
			Entity.updateAll();
			render(this.graphics);
			if (frame >= 16)
			{
				running = 0;
			}
			else
			{
				int textX = unit.sprite.posX + 8 - this.cameraX;
				int textY = unit.sprite.posY + 8 - this.cameraY;
				frame++;
				this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
				Display2.drawOutlinedString(amount > 0 ? "+" + amount : "" + amount, textX, textY - frame, 16777215, 16711680, Graphics.HCENTER | Graphics.BOTTOM, this.graphics);
			}
			this.screen.flushGraphics();
			sleep(16L);
		}
	}


	final void addSp(int amount)
	{
		System.out.println("addSp:" + amount);
		this.viewMode = 0;
		Entity unit;
		if (this.inBattle)
			unit = this.activeHero;
		else
			unit = this.characters[this.activeIndex];
		this.screen.resumeScene();
		while (this.screen.getActiveScene() != null)
		{
			render(this.graphics);
			this.screen.tick();
			sleep(16L);
		}
		short oldMp = unit.mp;
		// SP uses the same clamp as hp: 20 of 30 plus 15 shows "+10".
		unit.mp += amount;
		if (unit.mp > unit.maxMp)
			unit.mp = unit.maxMp;
		amount = unit.mp - oldMp;
		if (!this.inBattle)
			unit = this.characters[0];
		int frame = 0;
		int running = 1;
		// float the gained amount above the unit for 16 frames
		while (running != 0)
		{
			Entity.updateAll();
			render(this.graphics);
			if (frame >= 16)
			{
				running = 0;
			}
			else
			{
				int textX = unit.sprite.posX + 8 - this.cameraX;
				int textY = unit.sprite.posY + 8 - this.cameraY;
				frame++;
				this.graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
				// The number is always shown with a leading "+".
				Display2.drawOutlinedString("+" + amount, textX, textY - frame, 16777215, 52224, Graphics.HCENTER | Graphics.BOTTOM, this.graphics);
			}
			this.screen.flushGraphics();
			sleep(16L);
		}
	}


	final void loseBattle()
	{
		if (this.inBattle)
			askConfirm("战斗失败", (byte) 0, (byte) -1, true, true, true);
		String[] quotes = { "蔑视比杀戮更能刺痛敌人的心。\n――维克提乌斯 古罗马军事理论家和著作家", "懦夫的母亲不会哭泣\n――拉丁谚语", "我不曾学会演奏美妙的音乐，但我知道如何让一个默默无闻的小城变得光荣与伟大。\n――地米斯托克利 雅典海军之父", "如果波斯人的箭雨真能遮天蔽日，那我们正好在荫凉下作战。\n――斯巴达王迪奥尼斯 在温泉关战役时对波斯军队的不屑答复", "狮子率领的羊群战斗力远胜由绵羊率领的狮子\n――亚历山大大帝" };
		Random random;
		// Quotes are chosen with the absolute value of nextInt % 5, so any of the 5 can appear.
		int quoteIndex = Math.abs((random = new Random()).nextInt() % quotes.length);
		Vector wrapped;
		Display2.wrapText(wrapped = new Vector(), quotes[quoteIndex], this.viewWidth - 8);
		String[] lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		setMusic((byte) 1, (byte) -1);
		this.screen.setSoftKeys((byte) 0, (byte) -1);
		int line = 0;
		int chars = 0;
		// The block is centred: the view height less four font heights and 24 pixels per extra
		// line, halved, plus half a font height.
		int top = (this.viewHeight - ((Display2.fontHeight << 2) + 24 * (lines.length - 1)) >> 1) + Display2.halfFontHeight;
		this.screen.clearKeys();
		int curtain = 0;
		int lastLine = lines.length - 1;
		// typewriter effect over a closing curtain; a key press shows all lines, the next one leaves
		while (true)
		{
			int y = top;
			this.graphics.setColor(0);
			// Every other pixel row down to the curtain is darkened, and the curtain drops 10
			// pixels per frame.
			for (int row = 0; row < curtain; row += 2)
				this.graphics.drawLine(0, row, this.viewWidth, row);
			if (curtain <= this.viewHeight + 10)
				curtain += 10;
			this.graphics.setColor(16777215);
			for (int k = 0; k <= line; k++)
			{
				if (k == line)
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.viewWidth, Display2.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(lines[k].substring(0, chars), this.viewWidth - Display2.font.stringWidth(lines[k]) >> 1, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					this.graphics.setColor(0);
					this.graphics.fillRect(0, y, this.viewWidth, Display2.fontHeight);
					this.graphics.setColor(16777215);
					this.graphics.drawString(lines[k], this.viewWidth - Display2.font.stringWidth(lines[k]) >> 1, y, Graphics.TOP | Graphics.LEFT);
				}
				y += 24;
			}
			int key;
			// With no key pressed the text types one character per 80 ms frame, moving to the next
			// line at each line end.
			if ((key = this.screen.getKeys()) != 32 && key != 16)
			{
				if (line < lastLine)
				{
					chars++;
					if (chars >= lines[line].length())
					{
						line++;
						chars = 0;
					}
				}
				else if (chars < lines[line].length())
					chars++;
				this.screen.flushGraphics();
				sleep(80L);
				continue;
			}
			// The first key shows every line; the next key leaves.
			if (line >= lastLine)
				break;
			line = lastLine;
			chars = lines[lastLine].length();
			this.screen.clearKeys();
		}
		// The map is hidden while the revive offer is shown.
		setMapVisible(false);
		// Accepting revives the party; declining shows a message and sends the midlet to state 1.
		if (confirmAndPause("还有希望！付费0元即可当场复活所有角色，加满红蓝，还附赠红蓝罐，多爽啊！同意付费吗？", (byte) 7))
		{
			restoreSavedBattle();
			setMapVisible(true);
			askConfirm("所有角色已经复活！", (byte) 0, (byte) -1, true, true, true);
		}
		else
		{
			askConfirm("角色已死，正义的战士请提进度", (byte) 0, (byte) -1, true, true, true);
			this.midlet.showGame((byte) 1);
		}
	}


	private void restoreSavedBattle()
	{
		try
		{
			// Starting positions come from the battle's "w<chapter>.s" table, entry "r", three
			// strings per member.
			ResourcePack.load("wi");
			StringTable battleTable = new StringTable(ResourcePack.getBytes("w" + this.chapter + ".s"));
			ResourcePack.clear();
			// Party membership and count go back to the battle-start copy.
			this.allyCount = this.savedAllyCount;
			System.arraycopy(this.savedBattleMembers, 0, this.battleMembers, 0, this.savedBattleMembers.length);
			String[] heroPlacement = battleTable.getStrings("r");
			// Each fighting member goes back to its starting tile with full hp and mp and rejoins
			// the grid.
			for (int i = 0; i < this.heroCount; i++)
				if (this.battleMembers[i] == 1)
				{
					this.characters[i].tileX = Integer.parseInt(heroPlacement[(i * 3)]);
					this.characters[i].tileY = Integer.parseInt(heroPlacement[(i * 3 + 1)]);
					this.characters[i].setDirection(Integer.parseInt(heroPlacement[(i * 3 + 2)]));
					this.characters[i].sprite.setPosX(this.characters[i].tileX << 4);
					this.characters[i].sprite.setPosY(this.characters[i].tileY << 4);
					this.characters[i].hp = this.characters[i].maxHp;
					this.characters[i].mp = this.characters[i].maxMp;
					Entity.addEntity(this.characters[i]);
				}
			Random random = new Random();
			// Surviving enemies are placed at random free cells within their areas, fields 6 to 9
			// of "e<n>".
			for (int j = 0; j < this.enemies.length; j++)
			{
				if (this.enemies[j] != null && this.enemies[j].state != 5)
				{
					String[] enemyData = battleTable.getStrings("e" + (j + 1));
					byte[] cell = randomFreeCell(random, Byte.parseByte(enemyData[6]), Byte.parseByte(enemyData[7]), Byte.parseByte(enemyData[8]), Byte.parseByte(enemyData[9]));
					Entity.moveEntity(this.enemies[j], cell[0], cell[1]);
					this.enemies[j].sprite.setPosX(this.enemies[j].tileX << 4);
					this.enemies[j].sprite.setPosY(this.enemies[j].tileY << 4);
				}
			}
			// Five of item 123 are added, though the message announces one.
			addItem(123, 5);
			askConfirm("获得1个红蓝罐", (byte) 0, (byte) -1, true, true, true);
			// 100 actions force resetTurnFlags to begin a fresh round.
			this.actionCount = 100;
			resetTurnFlags();
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}


	final void winBattle()
	{
		this.activeHero = null;
		askConfirm("战斗胜利", (byte) 0, (byte) -1, true, true, true);
		// Share is reward * (1 + fighters) / (2 * fighters): reward 100 with 3 fighters gives 66,
		// and with 1 fighter gives 100.
		int share = this.battleReward * (1 + this.allyCount) / (2 * this.allyCount);
		// The share is multiplied by expMultiplier, so an expMultiplier of 0 gives every member zero
		// experience.
		int exp = share * this.expMultiplier;
		// Each fighting member gains the share, plays the victory animation until leaving state 8,
		// turns to face 2 and sees how many levels it gained.
		for (int k = 0; k < this.battleMembers.length; k++)
			if (this.battleMembers[k] == 1)
			{
				this.characters[k].exp += exp;
				centerCamera(this.characters[k], 6);
				this.characters[k].showDefeat();
				while (this.characters[k].state == 8)
				{
					Entity.updateAll();
					render(this.graphics);
					this.screen.flushGraphics();
					sleep(20L);
				}
				this.characters[k].setDirection(2);
				String message = this.characters[k].name + "获得了经验:" + exp + "点";
				// This message notes the new level only when at least one level was gained.
				if (levelUpHero(this.characters[k], true))
					message += "\n等级提升到了" + this.characters[k].level + "级";
				askConfirm(message, (byte) 0, (byte) -1, true, true, true);
			}
		System.out.println("win: " + this.pendingExtra);
		// A nonzero pendingExtra value is appended to extraInts and then reset, so each win records it
		// once.
		if (this.pendingExtra != 0)
		{
			if (this.extraInts == null)
			{
				this.extraInts = new int[1];
				this.extraInts[0] = this.pendingExtra;
			}
			else
			{
				int[] grown = new int[this.extraInts.length + 1];
				System.arraycopy(this.extraInts, 0, grown, 0, this.extraInts.length);
				grown[(grown.length - 1)] = this.pendingExtra;
				this.extraInts = grown;
			}
			this.pendingExtra = 0;
		}
		// resetSession then returns the party to the map.
		resetSession();
	}


	final void setMapVisible(boolean showMap)
	{
		// Hiding sets mode 2; showing sets mode 0 and runs the fade-in with the map name.
		this.viewMode = (byte)(showMap ? 0 : 2);
		if (this.viewMode == 0)
			runFadeOut(this.graphics);
	}


	final void pause(long milliseconds)
	{
		try
		{
			// The current scene is drawn once and the thread then sleeps without updating.
			Entity.updateAll();
			render(this.graphics);
			this.screen.flushGraphics();
			Thread.sleep(milliseconds);
		}
		catch (Exception localException)
		{
			localException.printStackTrace();
		}
	}


	static void showRoleBubble(byte roleId, byte bubbleId)
	{
		// Assumes the id exists; unlike setRoleDirection there is no null check.
		Entity.findById(roleId).showBubble(RangeOverlay.getSprite("f" + bubbleId, false));
	}


	static void setRoleDirection(byte roleId, byte direction)
	{
		Entity entity;
		if ((entity = Entity.findById(roleId)) != null)
			entity.setDirection(direction);
	}






  final void moveRole(byte roleId, boolean refreshEachStep, byte dir, byte dist, byte moveSpeed) {
    Entity entity = Entity.findById(roleId);
    Vector vector = new Vector();

    // The path runs dist tiles from the current tile in direction dir: from (3, 4), direction 0
    // and distance 2 give (4, 4) then (5, 4).
    byte startX = (byte) entity.tileX;
    byte startY = (byte) entity.tileY;


    // Directions 0 to 3 move right, left, down and up.
    switch (dir) {
      case 0:
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{++startX, startY});
        }
        break;
      case 1:
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{--startX, startY});
        }
        break;
      case 2:
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{startX, ++startY});
        }
        break;
      case 3:
        for (int i = 0; i < dist; i++) {
          vector.addElement(new byte[]{startX, --startY});
        }
        break;
    }
    // The move step is swapped in for this walk only and then restored.
    int savedStep = entity.moveStep;
    entity.moveStep = moveSpeed;
    moveAlongPath(null, entity, startX, startY, null, vector, refreshEachStep);
    entity.moveStep = savedStep;
  }


  /**
   * 角色根据地图做路径查找
   *
   * @param roleId    角色ID
   * @param targetX   目标位X
   * @param targetY   目标位Y
   */
  final void moveRoleByPath(byte roleId, boolean refreshEachStep, byte targetX, byte targetY, byte moveSpeed) {
    Entity entity = Entity.findById(roleId);
    System.out.println("startIn: " + entity.tileX + "," + entity.tileY);
    System.out.println("moveRoleTo: " + targetX + "," + targetY);
    // The path comes from the map's path search rather than the battle pathfinder.
    Vector vector = map.findPath(entity.tileX, entity.tileY, targetX, targetY);
    int savedStep = entity.moveStep;
    entity.moveStep = moveSpeed;
    entity.stepProgress = 0;
    moveAlongPath(null, entity, targetX, targetY, null, vector, refreshEachStep);
    entity.moveStep = savedStep;
    System.out.println("now in: " + entity.tileX + "," + entity.tileY);
  }


  static void removeRole(byte roleId) {
    Entity.removeById(roleId);
  }


  final void repaint() {
    this.render(graphics);
    screen.flushGraphics();
  }


  /**
   * 提示窗口
   *
   * @param message 消息正文
   * @param title   标题
   */
  final void showDialog(String message, String title) {
    postTitledMessage(message, title);
  }


  /**
   * 载入关卡的地图、脚本与双方战斗人物
   */
  final void loadLevel(short level, boolean isKey) {
    // A deferred request only records the level; update calls again with isKey true while
    // keyPending is set, which passes this test and runs the load.
    if (isKey && !keyPending) {
      keyPending = true;
      this.chapter = level;
      return;
    }

    try {
      // A negative level loads a new map named level / 10, so -25 gives "-2"; otherwise the
      // current map stays and only entities and scripts are cleared.
      if (level < 0) {
        runFadeIn(graphics);
        releaseResources();
        sleep(50L);
        enemyCount = 0;
        cameraX = 0;
        cameraY = 0;

        String mapName = level / 10 + "";
        map = new TileMap(mapName, this);
        System.gc();
        sleep(50L);

        map.setViewSize(viewWidth, viewHeight);
        Entity.setView(this);
        Entity.initMap(map);


      } else {
        Entity.resetGrid();
        ScriptTable.clear();

        Entity.initMap(map);
        Entity.setView(this);
      }

      ResourcePack.load("ws");


      // Battle scripts are "ws<level>.dat" from the "ws" pack.
      ScriptTable.load(ResourcePack.getStream("ws" + level + ".dat"), this);
      ResourcePack.clear();
      System.gc();
      sleep(50L);

      if (level < 0) {
        Widget.loadImages();
      }

      // Every party member fights, so the first heroCount entries are 1.
      battleMembers = new byte[4];
      allyCount = heroCount;
      int index;

      for (index = 0; index < allyCount; ++index) {
        battleMembers[index] = 1;
      }

      inBattle = true;
      expMultiplier = 1;

      // The leader's map position is saved for resetSession.
      savedCol = (byte) characters[0].tileX;
      savedRow = (byte) characters[0].tileY;
      savedFacing = (byte) characters[0].facing;


      ResourcePack.load("wi");
      StringTable infoTable = new StringTable(ResourcePack.getBytes("w" + level + ".s"));
      ResourcePack.clear();


      // The "normal" entry holds the enemy count in field 1 and the reward in field 2.
      String[] parms = infoTable.getStrings("normal");
      battleReward = Integer.parseInt(parms[2]);
      enemyCount = Integer.parseInt(parms[1]);
      
      
      //累加到100%
      totalSteps = enemyCount + allyCount + 4;
      // totalSteps is enemies + fighters + 4: two setup steps, one per hero, one per enemy and two
      // at the end, so the count lands exactly on the total.
      stepCounter = 0;
      (new Thread(this)).start();
      // The progress thread is started just before this and runs until the count is reached.
      System.gc();
      sleep(200L);

      ++stepCounter;

      StringTable stringTable = Skill.openSkillFile();

      ++stepCounter;
      System.out.println("goto war,step: 6 OK");
      // The starting lineup is copied for a later revive.
      savedBattleMembers = new byte[battleMembers.length];
      System.arraycopy(battleMembers, 0, savedBattleMembers, 0, battleMembers.length);
      savedAllyCount = allyCount;

      String[] heroData = infoTable.getStrings("r");

      for (index = 0; index < heroCount; ++index) {
        if (battleMembers[index] == 1) {
          characters[index].reloadFrames();
          Skill.loadSkillsFor(characters[index], stringTable);
          // Each hero's placement is 3 strings from "r": x, y and facing.
          characters[index].tileX = Integer.parseInt(heroData[index * 3]);
          characters[index].tileY = Integer.parseInt(heroData[index * 3 + 1]);
          characters[index].placeSprite();
          System.out.println("添加我方战斗人物:" + characters[index].name + " id:" + characters[index].entityId + " " + characters[index].tileX + " " + characters[index].tileY);
          Entity.addEntity(characters[index]);
          characters[index].setDirection(Integer.parseInt(heroData[index * 3 + 2]));
          characters[index].damageFactor = 1;
          characters[index].moveBonus = 0;
          ++stepCounter;
        }
      }


      System.out.println("goto war,step: 7 OK");
      enemies = new UnitRecord[enemyCount];
      Random random = new Random();

      for (index = 0; index < enemyCount; ++index) {
        String[] enemyData = infoTable.getStrings("e" + (index + 1));

        // 在给定区域内随机取空位作为敌人初始位置
        byte[] startPos = randomFreeCell(random, Byte.parseByte(enemyData[6]), Byte.parseByte(enemyData[7]), Byte.parseByte(enemyData[8]), Byte.parseByte(enemyData[9]));

        // Fields 6 to 9 of "e<n>" bound the random start cell.
        enemies[index] = new UnitRecord(enemyData, startPos[0], startPos[1], false);
        Skill.loadSkillsFor(enemies[index], stringTable);
        Entity.addEntity(enemies[index]);
        enemies[index].reloadFrames();
        ++stepCounter;


        System.out.println("添加敌方战斗人物：" + enemies[index].name);
      }

      System.out.println("goto war,step: 8 OK");
      System.gc();
      sleep(200L);


      ++stepCounter;
      baseValue = 0;
      centerCamera(characters[0], 0);
      resumeMenu();
      actionCount = 0;
      // The pathfinder is built only after the map and units are ready.
      pathfinder = new ReachMap((byte) map.xSize, (byte) map.ySize, map.mapData, this);
      Entity.instanceCount = 0;
      ++stepCounter;
      System.out.println("goto war,step: 9 OK");


      // Startup scripts run first, then group 3 is emptied, so no jump points are active in
      // battle.
      ScriptTable.runStartup();
      ScriptTable.resetGroup(3);
    } catch (Exception e) {

        e.printStackTrace();

    }


  }



  private static byte[] randomFreeCell(Random random, byte minX, byte minY, byte maxX, byte maxY) {
    // A single-cell area is returned without checking whether it is free.
    if (minX == maxX && minY == maxY) {
      return new byte[]{minX, minY};
    } else {
      byte[] cell = new byte[2];
      // Range sizes include both ends, so 2 to 5 gives 4 values.
      int xRange = maxX - minX + 1;
      int yRange = maxY - minY + 1;


      int x;
      int y;
      do {
        // Draws repeat until entityAt reports the cell empty.
        x = Math.abs(random.nextInt() % xRange) + minX;
        y = Math.abs(random.nextInt() % yRange) + minY;
      } while (Entity.entityAt(x, y) != null);

      cell[0] = (byte) x;
      cell[1] = (byte) y;
      return cell;
    }
  }


  public final void run() {
    Random random = new Random();

    // Loading-progress thread; loops until loadLevel advances stepCounter to totalSteps, passing a
    // random start value (0..8) to drawHintBar every 10 ms. If an exception aborts loadLevel before
    // the count is reached, this loop never ends.
    for (int hint = Math.abs(random.nextInt() % 9); stepCounter < totalSteps; sleep(10L)) {
      drawHintBar(hint, stepCounter, totalSteps);
    }

  }


  final void changeItemCount(byte itemId, byte amount) {
    // Negative amounts go to removeItem with their magnitude; zero or positive amounts go to
    // addItem.
    if (amount < 0) {
      // -3 removes 3, and 0 adds nothing.
      removeItem(itemId, -amount);
    } else {
      addItem(itemId, amount);
    }

  }





  final void addMoney(int amount) {
    this.itemCounts[0] += amount;
  }


  final void setMapName(String message) {
    map.mapName = message;
    // On the map view the new name is shown through the fade-in.
    if (viewMode == 0) {
      runFadeOut(graphics);
    }

  }



  
  
  static void setRoleName(byte roleId, String name) {
    Entity entity;


    if ((entity = Entity.findById(roleId)) != null) {
      entity.name = name;
    }

  }


  static void setRoleLevel(byte id, byte level) {
    Entity entity;

    if ((entity = Entity.findById(id)) != null) {
      entity.level = level;
      entity.initStats();
    }
  }


  static void clearRoleStatus(byte id) {
    Entity entity;

    if ((entity = Entity.findById(id)) != null) {
      // Clears every skill entry of the unit.
      for (int i = 0; i < entity.skills.length; ++i) {
        entity.skills[i] = 0;
      }
    }
  }


  final void setRoleStat(byte roleId, byte replace, byte value) {
    Entity entity = null;
    int i = 0;

    // Party members are searched first, then any registered unit.
    while (i < heroCount) {
      if (characters[i] != null && characters[i].entityId == roleId) {
        entity = characters[i];
        break;
      }

      ++i;
    }

    if (entity == null) {
      entity = Entity.findById(roleId);
    }

    if (entity != null) {
      // A replace of 0 adds value to agility; any other replace value sets agility to value.
      if (replace == 0) {
      /**↑
       * 加数属性
       */

        entity.agility += value;
      } else {
      /**↑
       * 赋值属性
       */
        entity.agility = value;
      }
    }

  }


  final void removeFromTeam(byte roleId) {
    // The search starts at 1, so the leader is never removed.
    for (int i = 1; i < heroCount; ++i) {
      if (heroIds[i] == roleId) {
        runFadeIn(graphics);

        // Frames and sprite are dropped before the member is kept aside.
        characters[i].frames = null;
        characters[i].sprite = null;

        if (departedHeroes == null) {
          departedHeroes = new Hashtable();
        }

        // The departing hero, with frames and sprite dropped, is kept in departedHeroes under its id.
        departedHeroes.put(new Byte(roleId), characters[i]);

        String leaverName = characters[i].name;
        characters[i] = null;
        heroIds[i] = -127;

        // Later members shift down one: ids [0, 5, 6, 7] with 5 removed become [0, 6, 7, -127] and
        // heroCount drops to 3.
        --heroCount;
        int next = i + 1;
        for (int target = i; next <= heroCount && characters[next] != null; ++target) {

          //补洞↑
          characters[target] = characters[next];
          heroIds[target] = heroIds[next];

          characters[next] = null;
          heroIds[next] = -127;

          ++next;
        }


        runFadeOut(graphics);
        askConfirm(leaverName + "离开了队伍!", (byte) 0, (byte) -1, true, true, true);
      }
    }

  }


  final void showChoiceMenu(byte flagKey, byte baseIndex, String message, String menu) {
    int itemCount = 1;
    Vector items = new Vector();
    int start = 0;

    int i;
    // '#' (35) separates options: "A#B#C" gives three entries.
    for (i = 0; i < menu.length(); ++i) {
      if (menu.charAt(i) == 35) {
        ++itemCount;
        items.addElement(menu.substring(start, i));
        start = i + 1;
      }
    }

    if (itemCount == 1) {
      items.addElement(menu);
    } else {
      items.addElement(menu.substring(start, menu.length()));
    }

    String[] options = new String[itemCount];
    byte[] codes = new byte[itemCount];

    for (i = 0; i < itemCount; ++i) {
      options[i] = (String) items.elementAt(i);
      // Codes are baseIndex + 1 + i, so base 10 gives 11, 12 and 13.
      codes[i] = (byte) (baseIndex + 1 + i);
    }

    OptionList list = new OptionList(options, null, message, codes, screen);
    // At most 5 rows show; fewer options get one extra row for the message.
    if (itemCount < 5) {
      list.setVisibleRows(itemCount + 1);
    } else {
      list.setVisibleRows(5);
    }

    list.setWidth(viewWidth);
    list.moveTo(0, viewHeight - list.getHeight());
    list.setListener(this);
    list.setSoftKeys((byte) 0, (byte) -1);
    screen.setScene(list);

    // Blocks while the list is open or paused; the first confirm writes its code into
    // flags[flagKey] and closes the list.
    while (screen.getPausedScene() == list || screen.getActiveScene() == list) {
      int key = screen.getKeys();
      if (key == 32 || key == 16) {
        flags[flagKey] = list.getCode();
        screen.resumeScene();
        System.out.println("MissionID: " + flagKey + " --> " + list.getCode());
        screen.clearKeys();
      }

      Entity.updateAll();
      this.render(graphics);
      screen.tick();
      sleep(16L);
    }

  }


  final void setMissionResult(short score, byte id, byte baseStatus) {
    // Enough money stores baseStatus + 2, otherwise baseStatus + 1.
    if (itemCounts[0] >= score) {
      flags[id] = (byte) (baseStatus + 2);
    } else {
      flags[id] = (byte) (baseStatus + 1);
    }

  }


  final void endWar() {
    this.activeHero = null;
    askConfirm("战斗结束", (byte) 0, (byte) -1, true, true, true);
    System.out.println("end war: " + this.pendingExtra);
    // Ends the battle like winBattle but gives no experience and stores no marker.
    resetSession();
  }


  final void applyRoleEffect(byte roleId, byte effectIndex, byte operation) {
    Entity entity = null;

    int i;
    // Only party members are searched.
    for (i = 0; i < heroCount; ++i) {
      if (characters[i].entityId == roleId) {
        entity = characters[i];
        break;
      }
    }

    if (entity != null) {
      i = operation;
      // 1 adds the effect, -1 removes it, and any other value does nothing.
      if (i == 1) {
        entity.addSkill(effectIndex);
      } else if (i == -1) {
        entity.removeSkill(effectIndex);
      }

    }
  }


  final void randomMissionResult(byte missionId, byte max) {
    Random random = new Random();

    // Results run from 0 to max inclusive: max 3 gives 0 to 3.
    int result = Math.abs(random.nextInt() % (max + 1));


    System.out.println("random: " + result);
    flags[missionId] = (byte) result;
  }


  static void swapRoleFrames(byte roleId, byte type) {
    Entity entity;
    if ((entity = Entity.findById(roleId)) != null) {
      // Type 0 restores frame slots 4..7 from the saved copy; any other type saves them first.
      // Restoring before any save leaves spareFrames unset.
      if (type == 0) {


        entity.frames[4] = entity.spareFrames[0];
        entity.frames[5] = entity.spareFrames[1];
        entity.frames[6] = entity.spareFrames[2];
        entity.frames[7] = entity.spareFrames[3];
      } else {
        entity.spareFrames = new RangeOverlay[4];
        entity.spareFrames[0] = entity.frames[4];
        entity.spareFrames[1] = entity.frames[5];
        entity.spareFrames[2] = entity.frames[6];
        entity.spareFrames[3] = entity.frames[7];
      }

      entity.stopMoving();
    }
  }



  public final void showSaveMenuAndWait() {
    //菜单选择入口

    handleCommand((byte) 21);


    // Blocks until no scene is active or paused.
    for (; screen.getPausedScene() != null || screen.getActiveScene() != null; sleep(20L)) {
      render(graphics);
      screen.tick();
    }
  }


  public final void showToast(String text)
  {
    //高级提示框
    screen.typeText(text, 40L);
  }



  public final void closeScreen() {
    // Hides the map and asks the display for state 1.
    this.setMapVisible(false);
    this.screen.requestState((byte) 1);
  }


  public static void addRoleLevel(byte roleId, byte amount) {
    Entity entity;

    if ((entity = Entity.findById(roleId)) != null) {
      // The new level is applied through initStats.
      entity.level += amount;
      entity.initStats();
    }
  }


  public final void onShow() {
    //恢复
    if (this.suspended) {
      // The screen graphics are fetched again on resume, and music resumes only when the sound is
      // on.
      this.graphics = this.screen.getScreenGraphics();


      //音乐开关打开时恢复播放
      if ((globalData[0] & 1) != 0) {
        SoundPlayer.resume();
      }

      this.suspended = false;
    }
  }


  public final void onHide()
  {
    // Music pauses once per hide.
    if (!this.suspended) {

      //暂停
      SoundPlayer.pause();
      this.suspended = true;
    }
  }


  private void showWarning(String message){
    postTitledMessage(message.trim(), "温馨提示"); }


  /** Percent-encodes a query value as UTF-8 bytes; letters, digits and "-_.~" stay as they are. */
  private static String urlEncode(String value) throws java.io.UnsupportedEncodingException {
    StringBuffer out = new StringBuffer();
    byte[] bytes = String.valueOf(value).getBytes("UTF-8");
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
        out.append((char) b);
      } else {
        out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
      }
    }
    return out.toString();
  }


  private void showLoginForm() {
    // Waits until no scene is paused before showing the form.
    while (screen.getPausedScene() != null) {
      screen.tick();
      sleep(16L);
    }

    // The form has two 20-character fields and OK and Cancel commands, and is made current in
    // place of the game screen.
    loginForm = new Form("输入用户名和密码");
    okCommand = new Command("确定", Command.OK, 0);
    cancelCommand = new Command("取消", Command.CANCEL, 1);
    userNameField = new TextField("用户名", "", 20, TextField.ANY);
    // The TextField PASSWORD flag masks input.
    passwordField = new TextField("密码", "", 20, TextField.PASSWORD);
    loginForm.append(userNameField);
    loginForm.append(passwordField);
    loginForm.addCommand(okCommand);
    loginForm.addCommand(cancelCommand);
    loginForm.setCommandListener(this);
    GameMIDlet midlet = (GameMIDlet)screen.getMidlet();
    midlet.display.setCurrent(loginForm);
  }


  public final void commandAction(Command command, Displayable displayable) {
    if (command == okCommand) {
      // OK is accepted only when both fields hold text after trimming, and then phase moves to 2.
      if (!passwordField.getString().trim().equals("") && !userNameField.getString().trim().equals("")) {
        userName = userNameField.getString().trim();
        password = passwordField.getString().trim();
        phase = 2;
        GameMIDlet midlet = (GameMIDlet)screen.getMidlet();
        midlet.display.setCurrent(screen);
        loginForm = null;
        okCommand = null;
        cancelCommand = null;
        userNameField = null;
        passwordField = null;
      }
    } else if (command == cancelCommand) {
      // Cancel returns to the game screen, drops the form and sets phase to 4.
      GameMIDlet midlet = (GameMIDlet)screen.getMidlet();
      midlet.display.setCurrent(screen);
      loginForm = null;
      okCommand = null;
      cancelCommand = null;
      userNameField = null;
      passwordField = null;
      phase = 4;
    }
  }
}
