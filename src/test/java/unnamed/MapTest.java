package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.key;
import static unnamed.Emulator.leader;
import static unnamed.Emulator.pick;
import static unnamed.Emulator.prompt;
import static unnamed.Emulator.scene;
import static unnamed.Emulator.set;
import static unnamed.Emulator.settle;
import static unnamed.Emulator.waitFor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map jobs on the data set's maps, through GameMIDlet in headless MicroEmulator and
 * keys from its keypad: walking, talking and scripts, map exits, chests, recruiting, the map-2
 * scripts (map name, yes/no prompt, full-screen text, choice menu, chat-box message, walking NPCs)
 * and the trigger that hands over to battle 20. Each test starts from a tile that the program's
 * own map jump (GameScreen.enterArea, action 1) puts the leader on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    static final int ARROW_DOWN = -2;                          // MicroEmulator's arrow key code
    static final int VILLAGER = 50, RECRUIT = 52, CRYSTAL = 53, JEFF = 54, GUIDE = 55;

    /**
     * Shared by every test, which run in name order, so each one starts from the map, party and
     * counts the previous one left; place() starts the game only on first use.
     */
    static Object game;

    @Test
    public void a_keysWalkTileByTileWallsAndNpcsStopTheViewFollowsAndSpeedSetsTheStep() throws Exception {
        place(1, 3, 4, 2);
        Object leader = leader(game);
        tap(ARROW_DOWN);                                         // facing down already: one tile
        assertAt(leader, 3, 5);
        walk(Emulator.UP, 3, 3);                                 // key 2
        tap(Emulator.UP);                                        // the crystal at (3,2) stops him
        assertAt(leader, 3, 3);
        walk(ARROW_DOWN, 3, 4);
        int cameraX = (Integer) Emulator.get(game, "cameraX");
        walk(Emulator.RIGHT, 8, 4);                              // key 6
        assertTrue((Integer) Emulator.get(game, "cameraX") > cameraX);

        // Mode 8 sets the leader's step to 8 pixels but leaves the villager at 2; finally sets it
        // back to 4 so later tests walk at the usual speed.
        setSpeed(8);
        try {
            assertEquals(8, Emulator.get(leader, "moveStep"));
            assertEquals(2, Emulator.get(Emulator.call("Entity", "findById", VILLAGER), "moveStep"));
            face(Emulator.LEFT, 1);                              // key 4
            int x = (Integer) Emulator.get(leader, "tileX");
            tap(Emulator.LEFT);
            assertAt(leader, x - 1, 4);
            // With 8-pixel steps the sprite still stops on a 16-pixel tile edge, two steps per
            // tile.
            assertEquals(0, ((Integer) Emulator.get(Emulator.get(leader, "sprite"), "posX")) % 16);
        } finally {
            setSpeed(4);
        }
        assertEquals(4, Emulator.get(leader, "moveStep"));
    }

    @Test
    public void b_mapLoadRunsGroupZeroAndFireRunsTheFirstMatchingTalkRule() throws Exception {
        place(1, 3, 4, 2);
        for (int id : new int[] {VILLAGER, 51, CRYSTAL}) {
            assertNotNull(Emulator.call("Entity", "findById", id));
        }
        walk(Emulator.DOWN, 3, 6);
        key(Emulator.FIRE);                                      // the villager at (3,7)
        assertEquals("#村民:你好！按0键可以打开商城。", textBox());
        Object villager = Emulator.call("Entity", "findById", VILLAGER);
        assertNotNull(Emulator.get(villager, "speechBubble"));   // action 16
        assertSame(villager, Emulator.get(leader(game), "target"));
        // The second FIRE closes the text; idle() waits until the rule has run on to the action
        // that lets him go.
        key(Emulator.FIRE);
        idle();
        assertNull(Emulator.get(leader(game), "target"));        // action 4 let him go
    }

    @Test
    public void c_exitTakesThePartyToTheOtherMapAndOnlyAfterAStepBack() throws Exception {
        place(1, 8, 4, 0);
        tap(Emulator.RIGHT);                                     // onto the door at (9,4)
        // The map swap runs inside enterArea on the frame loop and currentMap changes before the
        // jump is over, so both conditions are waited on before reading positions.
        waitFor(() -> (Byte) Emulator.get(game, "currentMap") == 2 && !frameLoopIn("enterArea"));
        settle();
        assertAt(leader(game), 1, 4);
        assertEquals(0, Emulator.get(leader(game), "facing"));

        place(2, 0, 4, 1);                                       // standing on map 2's own exit
        // Landing on an exit tile must not fire it: after 300 ms the party is still on map 2, and
        // only a step off and back on again leaves.
        Thread.sleep(300);
        assertEquals((byte) 2, Emulator.get(game, "currentMap"));
        walk(Emulator.RIGHT, 1, 4);
        // Up to three taps: the first may only turn him left, the next steps onto the exit; the
        // loop ends as soon as the map changes.
        for (int i = 0; i < 3 && (Byte) Emulator.get(game, "currentMap") == 2; i++) {
            tap(Emulator.LEFT);                                  // turn, then step onto the exit
        }
        waitFor(() -> (Byte) Emulator.get(game, "currentMap") == 1 && !frameLoopIn("enterArea"));
        settle();
        assertAt(leader(game), 8, 4);
        assertEquals(1, Emulator.get(leader(game), "facing"));
    }

    @Test
    public void d_chestGivesItsMoneyShowsOpenedAndStaysOpenAfterReloadAndSaveAndLoad() throws Exception {
        place(1, 3, 4, 2);
        short[] counts = Emulator.counts(game);
        // The asserts below read this same array after the chest, so they rely on it being the
        // game's live counts; the chest uses up one of item 114.
        int money = counts[0], keys = counts[114];
        walk(Emulator.LEFT, 2, 4);
        face(Emulator.LEFT, 1);
        key(Emulator.FIRE);
        assertEquals("你获得1000欧元", prompt());
        key(Emulator.FIRE);
        idle();
        assertEquals(money + 1000, counts[0]);
        assertEquals(keys - 1, counts[114]);
        assertTrue(chestOpen());
        key(Emulator.FIRE);                                      // opened already: no more money
        // An opened chest runs nothing: no scene opens within 200 ms and the money stays put.
        Thread.sleep(200);
        assertNull(scene());
        assertEquals(money + 1000, counts[0]);

        place(1, 3, 4, 2);                                       // back on map 1: a new TileMap
        assertTrue(chestOpen());
        walk(Emulator.UP, 3, 3);
        key(Emulator.FIRE);                                      // the save crystal
        waitFor(() -> Emulator.get(game, "saveMenu") != null);
        pick(Emulator.get(game, "saveMenu"), 0);
        assertEquals("记录已经保存!", prompt());
        key(Emulator.FIRE);
        idle();
        key(Emulator.LEFT_SOFT);
        pick(Emulator.get(game, "mainMenu"), 4);                 // 系统
        pick(Emulator.get(game, "systemMenu"), 0);              // 载入
        // Kept so the wait can tell the reloaded map from the one in use now.
        Object oldMap = Emulator.get(game, "map");
        pick(Emulator.get(game, "loadMenu"), 0);
        // The load runs inside handleCommand on the frame loop; waiting it out keeps settle() from
        // racing it.
        waitFor(() -> Emulator.get(game, "map") != oldMap && scene() == null && !frameLoopIn("handleCommand"));
        settle();
        assertTrue(chestOpen());
    }

    @Test
    public void e_recruitJoinsThePartyListOnlyWithRoomAndNotTwice() throws Exception {
        place(1, 3, 4, 2);
        Object[] party = (Object[]) Emulator.get(game, "characters");
        Object leader = party[0];
        set(game, "heroCount", (byte) 4);                        // a full party
        // Filling the live party array with the leader stands in for a full party; it is emptied
        // again so the later tests have one hero.
        party[1] = party[2] = party[3] = leader;
        talkToRecruit();
        key(Emulator.FIRE);                                      // recruitRole fails inside; no prompt
        idle();
        assertEquals((byte) 4, Emulator.get(game, "heroCount"));
        assertSame(leader, party[3]);
        // Her entity is gone from the map even though she did not join; the next place() brings
        // her back.
        assertNull(Emulator.call("Entity", "findById", RECRUIT));
        set(game, "heroCount", (byte) 1);
        party[1] = party[2] = party[3] = null;

        place(1, 3, 4, 2);                                       // she is back while not in the party
        talkToRecruit();
        key(Emulator.FIRE);
        assertEquals("艾琳加入了队伍", prompt());
        key(Emulator.FIRE);
        idle();
        assertEquals((byte) 2, Emulator.get(game, "heroCount"));
        assertEquals(1, ((byte[]) Emulator.get(game, "heroIds"))[1]);
        assertEquals(RECRUIT, ((byte[]) Emulator.get(game, "recruitedIds"))[1]);   // condition 13, twice
        key(Emulator.LEFT_SOFT);
        pick(Emulator.get(game, "mainMenu"), 0);                 // 人物
        assertEquals("艾琳", Emulator.call(Emulator.get(game, "profileMemberMenu"), "getItem", 1));
        key(Emulator.RIGHT_SOFT);
        settle();
        // Two right soft keys back out of the member list and then the main menu.
        key(Emulator.RIGHT_SOFT);
        idle();

        place(1, 3, 4, 2);
        assertNull(Emulator.call("Entity", "findById", RECRUIT)); // group 0: role 1 is in the party
    }

    @Test
    public void f_mapTwoShowsItsNameAsksYesOrNoAndShowsFullScreenText() throws Exception {
        place(2, 1, 4, 0);                                       // as the exit places him
        assertEquals("半树村", Emulator.get(Emulator.get(game, "map"), "mapName"));
        walk(Emulator.UP, 1, 3);
        walk(Emulator.RIGHT, 3, 3);
        face(Emulator.UP, 3);
        key(Emulator.FIRE);                                      // 杰夫村长 at (3,2)
        assertEquals("要听杰夫村长讲故事吗？", prompt());
        key(Emulator.RIGHT_SOFT);                                // no: the next rule
        assertEquals("#杰夫村长:那下次再说吧。", textBox());
        key(Emulator.FIRE);
        idle();
        // Talking again starts over from the first rule, so the question comes back.
        key(Emulator.FIRE);
        assertEquals("要听杰夫村长讲故事吗？", prompt());
        key(Emulator.FIRE);                                      // yes: the full-screen text
        waitFor(() -> frameLoopIn("typeText"));
        // Up to three FIREs: one finishes the typing, the next leaves the text.
        for (int i = 0; i < 3 && frameLoopIn("typeText"); i++) {
            key(Emulator.FIRE);                                  // the whole text, then leave it
            Thread.sleep(100);
        }
        assertFalse(frameLoopIn("typeText"));
        assertNull(scene());
    }

    @Test
    public void g_choiceMenuSetsTheFlagThatMakesTheGuideWalkAndPostAMessage() throws Exception {
        place(2, 5, 6, 0);                                       // facing the guide at (6,6)
        Object guide = Emulator.call("Entity", "findById", GUIDE);
        // The flags array is read again after the guide's walk, so it is the game's live array.
        byte[] flags = (byte[]) Emulator.get(game, "flags");
        key(Emulator.FIRE);
        waitFor(() -> scene() != null && scene().getClass().getName().endsWith("OptionList"));
        pick(scene(), 1);                                        // 南边
        // Waiting for state 0 as well as row 8 makes sure the walk is over before the flag and
        // message checks.
        waitFor(() -> Emulator.get(guide, "tileY").equals(8) && Emulator.get(guide, "state").equals((byte) 0));
        idle();
        assertAt(guide, 6, 8);                                   // action 27: path to (6,8)
        assertEquals(0, flags[21]);                              // the group-3 rule cleared it
        Object messages = Emulator.get(Emulator.get(game, "messageBox"), "messages");
        assertTrue(messages.toString().contains("向导去了南边。")); // action 0
        Emulator.call(game, "displayMessage", "路");             // a system line (action 0), then
        Emulator.call(game, "showDialog", "有怪物", "温馨提示");  // a named one (action 23)
        assertTrue(chatPixels(0xFF0000) > 0);                    // the system label keeps its red

        walk(Emulator.DOWN, 5, 8);
        face(Emulator.RIGHT, 0);
        key(Emulator.FIRE);
        waitFor(() -> scene() != null && scene().getClass().getName().endsWith("OptionList"));
        pick(scene(), 2);                                        // 走走: action 19 twice
        int farthest = 6;
        // Polls every 10 ms for up to about 2 s, keeping the farthest x: he goes out to 8 and back
        // to 6, and only the maximum shows he went.
        for (int i = 0; i < 200 && !(farthest == 8 && Emulator.get(guide, "tileX").equals(6)
                && Emulator.get(guide, "state").equals((byte) 0)); i++, Thread.sleep(10)) {
            farthest = Math.max(farthest, (Integer) Emulator.get(guide, "tileX"));
        }
        assertEquals(8, farthest);
        assertAt(guide, 6, 8);
    }

    /** A wandering NPC (team 2, active) in the corner: planning its walk lets the frame loop go on. */
    @Test
    public void h_npcWanderingFromTheMapCornerDoesNotHoldUpTheFrameLoop() throws Exception {
        place(1, 3, 4, 2);
        Object villager = Emulator.call("Entity", "findById", VILLAGER);
        // Held so the frame loop cannot move the villager or plan for him while his fields are
        // rewritten; he is removed and added back around the change, and his queued moves are
        // dropped so he plans a fresh walk from (0,0).
        held(() -> {
            Emulator.call("Entity", "removeEntity", villager);
            for (String field : new String[] {"tileX", "tileY", "homeX", "homeY", "waitTicks"}) {
                Emulator.set(villager, field, 0);
            }
            Emulator.set(villager, "active", true);
            while (!(Boolean) Emulator.call(Emulator.get(villager, "moveQueue"), "isEmpty")) {
                Emulator.call(Emulator.get(villager, "moveQueue"), "pop");
            }
            Emulator.call("Entity", "addEntity", villager);
            return Emulator.call(villager, "placeSprite");
        });
        Thread.sleep(500);
        // A frameStart that changes after the wait shows the loop still runs frames while he plans
        // from the corner.
        long frame = (Long) Emulator.get(Emulator.screen, "frameStart");
        waitFor(() -> (Long) Emulator.get(Emulator.screen, "frameStart") != frame);
        assertAt(villager, 0, 0);
    }

    /** A map of 132 tiles (22 sheets t1) whose one animation runs on tiles 130 and 131 loads and animates. */
    @Test
    public void i_mapAnimatesATilePastIndex127() throws Exception {
        place(1, 3, 4, 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The tile count 132 does not fit a signed byte and reads as -124 if taken signed, so the
        // loader has to treat it as unsigned for the map to load at all.
        out.write(new byte[] {0, 0, 0, 0, 0, 22, (byte) 132});  // 1x1 tiles; 22 sheets, 132 tiles
        // 22 sheets of 6 tiles each make the 132 tiles the header announces.
        for (int i = 0; i < 22; i++) {
            out.write(new byte[] {16, 16});
            out.writeUTF("t1");                                  // 6 tiles each
        }
        // Animation base 130 is past 127 for the same reason; frame 0 must come out as image 130.
        out.write(new byte[] {1, (byte) 130, 2, 0});             // one animation: base 130, 2 frames; tile 0
        out.writeLong(0);                                        // nothing blocked
        Object map = Emulator.get(game, "map");
        held(() -> {
            try {
                Emulator.call("app.util.ResourcePack", "load", "m");
                set(map, "stream", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                Emulator.call(map, "loadMap");
                Emulator.call(map, "updateAnimations");
                // After one animation update, frame 0 of the first animation must be the very
                // image loaded for tile 130.
                assertSame(((Object[][]) Emulator.get(map, "animFrames"))[0][0], ((Object[]) Emulator.get(map, "images"))[130]);
            } finally {
                Emulator.call(game, "enterArea", (byte) 1, 3, 4, (byte) 2);   // map 1 again
            }
            return null;
        });
    }

    @Test
    public void z_triggerTileHandsOverToBattleTwenty() throws Exception {
        // Named with z so it runs last: the battle takes the game off the map.
        place(1, 7, 8, 2);
        walk(Emulator.DOWN, 7, 10);                              // through the gap at (7,9)
        waitFor(() -> Boolean.TRUE.equals(Emulator.get(game, "inBattle")));
        assertEquals((short) 20, Emulator.get(game, "chapter"));
        assertEquals(2, ((Object[]) Emulator.get(game, "enemies")).length);
    }

    // ---- helpers

    /**
     * Puts the leader on (x, y) of a map, facing f, through the program's own map jump. The first
     * call starts the MIDlet and wins the prologue battle (Emulator.newGameOnMapOne). The jump
     * runs on this thread while the frame loop is held.
     */
    static void place(int map, int x, int y, int facing) throws Exception {
        if (game == null) {
            game = Emulator.newGameOnMapOne();
        }
        // No scene and no step under way, so the jump never lands while the leader is between
        // tiles.
        waitFor(() -> scene() == null && !walking(leader(game)));
        held(() -> Emulator.call(game, "enterArea", (byte) map, x, y, (byte) facing));
        settle();
        assertEquals((byte) map, Emulator.get(game, "currentMap"));
        assertAt(leader(game), x, y);
    }

    private static void talkToRecruit() throws Exception {
        walk(Emulator.RIGHT, 5, 4);
        face(Emulator.DOWN, 2);
        key(Emulator.FIRE);                                      // 艾琳 at (5,5)
        assertEquals("#艾琳:让我加入你的队伍吧！", textBox());
    }

    private static boolean chestOpen() throws Exception {
        Object map = Emulator.get(game, "map");
        // The chest counts as open when its cell holds specialTileIndex; the cast chain unboxes
        // the field and narrows it to the byte type of the map data.
        return ((byte[][]) Emulator.get(map, "mapData"))[4][1]
                == (byte) (int) (Integer) Emulator.get(map, "specialTileIndex");
    }

    private static void setSpeed(int mode) throws Exception {
        Emulator.call("GameScreen", "setGlobalMode", (byte) mode);
    }

    static void assertAt(Object unit, int x, int y) throws Exception {
        assertEquals(x + "," + y, Emulator.get(unit, "tileX") + "," + Emulator.get(unit, "tileY"));
    }

    /** Taps key until the leader stands on (x, y); each tap turns him or walks one tile. */
    static void walk(int key, int x, int y) throws Exception {
        Object leader = leader(game);
        for (int i = 0; i < 40 && !(Emulator.get(leader, "tileX").equals(x)
                && Emulator.get(leader, "tileY").equals(y)); i++) {
            tap(key);
        }
        assertAt(leader, x, y);
    }

    /** Taps key until the leader faces that way (a tap toward a blocked tile only turns). */
    static void face(int key, int facing) throws Exception {
        for (int i = 0; i < 40 && !Emulator.get(leader(game), "facing").equals(facing); i++) {
            tap(key);
        }
        assertEquals(facing, Emulator.get(leader(game), "facing"));
    }

    /** A short press from the keypad, then waits until the leader has finished his step. */
    static void tap(int code) throws Exception {
        Emulator.keypadPress(code, 20);
        Object leader = leader(game);
        // Waits out the step the tap started; the 40 ms pause lets the frame loop take up the next
        // key cleanly.
        waitFor(() -> !walking(leader));
        Thread.sleep(40);
    }

    /** State 1 is a step under way; a talk leaves the leader in state 7 until his next step. */
    static boolean walking(Object unit) throws Exception {
        // A step counts as under way until stepProgress is back at 0, even once the state has left
        // 1.
        return Emulator.get(unit, "state").equals((byte) 1) || !Emulator.get(unit, "stepProgress").equals(0);
    }

    /** Waits until no scene is open and the frame loop runs no script rule. */
    static void idle() throws Exception {
        waitFor(() -> scene() == null && !frameLoopIn("runSecondary") && !frameLoopIn("runCurrent"));
    }

    /** Pixels of a colour in the chat box drawn on an empty image. */
    private static int chatPixels(int color) throws Exception {
        Image image = Image.createImage(240, 320);
        Emulator.call(Emulator.get(game, "messageBox"), "paint", image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int n = 0;
        for (int p : rgb) {
            // Alpha is masked off so only the RGB value is compared.
            n += (p & 0xFFFFFF) == color ? 1 : 0;
        }
        return n;
    }

    static String textBox() throws Exception {
        return Emulator.lines("app.scene.PagedTextBox");
    }

    /**
     * Runs steps on this thread while the frame loop is held (hideNotify, as when the phone hides
     * the canvas, once the frame under way is over), then lets it go on.
     */
    static void held(java.util.concurrent.Callable<?> steps) throws Exception {
        Emulator.call(Emulator.screen, "hideNotify");
        try {
            // hideNotify stops new frames; this waits for the frame under way, and finally calls
            // showNotify so the loop goes on even when a step throws.
            waitFor(() -> !frameLoopIn("update"));
            steps.call();
        } finally {
            Emulator.call(Emulator.screen, "showNotify");
        }
    }

    /** Whether the frame loop's thread (Display2.run) is inside a method of that name. */
    static boolean frameLoopIn(String method) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean loop = false, in = false;
            for (StackTraceElement e : stack) {
                // Any method of that name on a thread that also has Display2.run on its stack
                // counts, whatever its class.
                loop |= e.getClassName().equals("game.engine.Display2") && e.getMethodName().equals("run");
                in |= e.getMethodName().equals(method);
            }
            if (loop && in) {
                return true;
            }
        }
        return false;
    }
}
