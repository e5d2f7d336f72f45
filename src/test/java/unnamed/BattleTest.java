package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.LEFT;
import static unnamed.Emulator.RIGHT;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.call;
import static unnamed.Emulator.counts;
import static unnamed.Emulator.get;
import static unnamed.Emulator.leader;
import static unnamed.Emulator.prompt;
import static unnamed.Emulator.scene;
import static unnamed.Emulator.set;
import static unnamed.Emulator.waitFor;

import java.lang.invoke.MethodHandles;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8: battles, played through GameMIDlet in headless MicroEmulator with the shipped data. The
 * tests run in name order on one game: the new game's prologue battle 10 (loading, a hero's turn,
 * the enemy's turn, turn order, victory), then battle 20 that map 1's script starts (its script
 * rules, defeat). Where a test needs a unit in a given place or state, it sets the unit's fields and
 * lets the game play on from there. The rules the jobs rest on close the class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    static final int BACK = Emulator.RIGHT_SOFT;
    /**
     * Shared by the tests, which run in name order; t01 sets it and every later test plays on from
     * where the last one left off.
     */
    static Object game;

    // ---- prologue battle 10

    @Test
    public void t01_newGameLoadsPrologueBattle() throws Throwable {
        game = NewGameTest.newGame();

        assertEquals(Boolean.TRUE, get(game, "inBattle"));
        // the loading thread's count reached its total, so it has ended
        assertEquals(get(game, "totalSteps"), get(game, "stepCounter"));
        for (int i = 0; i < 4; i++) {                            // w10.s "r": x, y, facing per hero
            assertEquals(2, get(hero(i), "tileX"));
            assertEquals(3 + i, get(hero(i), "tileY"));
            assertEquals(0, get(hero(i), "facing"));
        }
        assertIn(enemy(0), 6, 3, 7, 4);                          // e1 area (6,3)-(7,4)
        assertIn(enemy(1), 6, 5, 7, 6);                          // e2 area (6,5)-(7,6)
        assertEquals(2, get(game, "enemyCount"));
        awaitMenu(0);
        assertEquals("移动", call(get(game, "actionMenu"), "getItem", 0));
    }

    @Test
    public void t03_heroMovesInReachStopsOnlyOnFreeTileAndCancels() throws Throwable {
        press(FIRE);                                             // 移动
        // The overlay is indexed [row][column], so reach[3][4] is tile (4,3) and reach[4][1] is
        // tile (1,4). floodFill below fills its arrays the same way.
        byte[][] reach = (byte[][]) get(get(game, "map"), "overlay");
        assertNotNull(reach);
        assertTrue(reach[3][4] > 0);                             // two steps right
        assertEquals(0, reach[4][1]);                            // the chest is blocked
        // a map narrower than the view starts left of the screen: the reach outlines still draw
        Object map = get(game, "map");
        int cameraX = (Integer) get(game, "cameraX"), cameraY = (Integer) get(game, "cameraY");
        // The camera is put back in finally so the later tests see the view they started with.
        MapTest.held(() -> {
            try {
                // An x of -40 puts the view left of the map's first column.
                call(map, "centerOn", -40, cameraY);
                return call(game, "render", get(game, "graphics"));
            } finally {
                call(map, "centerOn", cameraX, cameraY);
            }
        });
        walk(DOWN, 1);                                           // onto 米娅's tile
        press(FIRE);                                             // a shared tile cannot be the end
        assertEquals((byte) 0, get(hero(0), "state"));
        press(BACK);                                             // cancel: back to the start
        assertEquals(2, get(hero(0), "tileX"));
        assertEquals(3, get(hero(0), "tileY"));
        assertNull(get(get(game, "map"), "overlay"));
        awaitMenu(0);

        press(FIRE);
        walk(RIGHT, 1);
        press(FIRE);                                             // end the move at (3,3)
        awaitMenu(0);
        // A hero's state is 0 before moving, 2 after the move and 3 once he has acted, as these
        // tests check.
        assertEquals((byte) 2, get(hero(0), "state"));
        assertEquals("攻击", call(get(game, "actionMenu"), "getItem", 0));
    }

    @Test
    public void t04_heroAttacksWithMeleeSkill() throws Throwable {
        place(enemy(0), 4, 3);
        press(FIRE);                                             // 攻击
        press(FIRE);                                             // 斩击
        press(RIGHT);                                            // toward the wolf
        awaitMenu(1);
        // 16 + 10 = 26, less defence 3 is 23, give or take 2: 21 to 25 off the wolf's 60 HP.
        int hp = (Short) get(enemy(0), "hp");
        // 凯奥: attack 16 + power 10, random -2..2, less the wolf's defence 3
        assertTrue("wolf hp " + hp, hp >= 60 - 25 && hp <= 60 - 21);
        assertEquals((byte) 3, get(hero(0), "state"));
        assertEquals((short) 100, get(hero(0), "mp"));           // 斩击 costs no SP
    }

    @Test
    public void t05_rangedSkillTakesSpAndUnitAtZeroHpDies() throws Throwable {
        Object wolf = enemy(0);
        set(wolf, "hp", (short) 1);
        set(wolf, "defense", (short) 100);                       // every hit does at least 1
        place(wolf, 4, 4);
        // Saved so 米娅's real skills can be put back after the greyed-out list is tried.
        byte[] skills = (byte[]) get(hero(1), "skills");
        set(hero(1), "skills", new byte[] {3, 3, 3, 3, 3, 3, 3, 3});
        set(hero(1), "mp", (short) 0);                           // every 火球 greyed out
        press(DOWN);
        press(FIRE);                                             // 攻击
        // With every skill greyed out there is no row to move to; BACK then returns to the action
        // menu.
        press(DOWN);                                             // no skill to stop on
        press(BACK);
        waitFor(() -> scene() == get(game, "actionMenu"));
        set(hero(1), "skills", skills);
        set(hero(1), "mp", (short) 82);
        press(FIRE);                                             // 攻击
        press(FIRE);                                             // 火球
        aim(RIGHT);                                              // the wolf, two tiles right
        press(FIRE);
        awaitMenu(2);
        // A unit that dies leaves a null slot, a lower count and an empty tile in the grid.
        assertNull(enemy(0));
        assertEquals(1, get(game, "enemyCount"));
        assertNull(at(4, 4));
        assertEquals((short) 77, get(hero(1), "mp"));            // 82 - 5
        assertEquals((short) 20, get(hero(1), "exp"));         // the wolf's experience
    }

    @Test
    public void t06_healingSkillHealsUpToMaxHp() throws Throwable {
        set(hero(1), "hp", (short) 100);                         // 米娅 100 of 123
        place(hero(1), 2, 3);
        press(DOWN);
        press(FIRE);                                             // 攻击
        press(FIRE);                                             // 治疗
        aim(UP);                                                 // 米娅, two tiles up
        press(FIRE);
        awaitMenu(3);
        assertEquals((short) 123, get(hero(1), "hp"));           // +30, capped at 123
        assertEquals((short) 55, get(hero(2), "mp"));
    }

    @Test
    public void t07_itemUsedInBattleEndsTheTurn() throws Throwable {
        Object wizard = enemy(1);
        place(wizard, 4, 5);
        call(game, "addItem", 4, 1);                             // 药草: 50 HP, 20 SP
        set(hero(3), "hp", (short) 150);
        set(hero(3), "mp", (short) 90);
        press(DOWN);
        press(DOWN);
        press(FIRE);                                             // 物品
        press(DOWN);
        press(DOWN);
        press(FIRE);                                             // 药品
        press(FIRE);                                             // 药草
        press(FIRE);                                             // 使用
        waitFor(() -> (Byte) get(hero(3), "state") == 3);
        // These are short of 150 + 50 and 90 + 20; HP stops at 195 and SP at 100.
        assertEquals((short) 195, get(hero(3), "hp"));
        assertEquals((short) 100, get(hero(3), "mp"));
        assertEquals((short) 0, counts(game)[4]);
    }

    @Test
    public void t08_enemyAttacksThenRoundStartsAgain() throws Throwable {
        short[] before = new short[4];
        for (int i = 0; i < 4; i++) {
            before[i] = (Short) get(hero(i), "hp");
        }
        awaitMenu(0);                                            // 巫师 acted, then a new round
        assertEquals((short) 25, get(enemy(1), "mp"));           // 火球 costs 5
        int hit = 0;
        for (int i = 0; i < 4; i++) {
            int lost = before[i] - (Short) get(hero(i), "hp");
            if (lost != 0) {
                hit++;
                int def = (Short) get(hero(i), "defense");
                // 10 + 15 = 25, give or take 2, less the hit hero's defence.
                assertTrue("lost " + lost, lost >= 25 - 2 - def && lost <= 25 + 2 - def);  // attack 10 + power 15
            }
        }
        // The wizard's 火球 hits exactly one hero.
        assertEquals(1, hit);
        for (int i = 1; i < 4; i++) {
            assertEquals((byte) 0, get(hero(i), "state"));
        }
    }

    @Test
    public void t09_statusScreenOpensAndCloses() throws Throwable {
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);                                             // 状态
        assertNotNull(get(game, "detailScreen"));
        press(BACK);
        awaitMenu(0);
        assertNull(get(game, "detailScreen"));
    }

    @Test
    public void t10_endTurnRecoversAndFastestUnitGoesNextAlliesWinningTies() throws Throwable {
        set(hero(0), "hp", (short) 100);
        set(hero(3), "agility", (short) 34);
        set(enemy(1), "agility", (short) 34);
        press(DOWN);
        press(DOWN);
        press(FIRE);                                             // 完毕, two rows below 状态
        awaitMenu(3);                                            // 巴顿 34 ties 巫师 34 and wins
        assertEquals((byte) 3, get(hero(0), "state"));
        // 100 + 5 on ending the turn.
        assertEquals((short) 105, get(hero(0), "hp"));           // +5 on ending the turn
    }

    @Test
    public void t11_enemyLowOnHpMovesAwayAndRecovers() throws Throwable {
        Object wizard = enemy(1);
        set(wizard, "hp", (short) 5);
        // Kept to prove the wounded wizard left his tile.
        Object x = get(wizard, "tileX"), y = get(wizard, "tileY");
        press(UP);
        press(FIRE);                                             // 巴顿 完毕, then 巫师 (34)
        awaitMenu(1);                                            // then 米娅 before 洛克 (33 each)
        // Integer division: 50 / 8 = 6 gives 5 + 6 = 11 HP, and 30 / 8 = 3 gives 25 + 3 = 28 SP.
        assertEquals((short) 11, get(wizard, "hp"));             // +50/8
        assertEquals((short) 28, get(wizard, "mp"));             // +30/8
        assertFalse(get(wizard, "tileX").equals(x) && get(wizard, "tileY").equals(y));
    }

    @Test
    public void t12_victoryGivesExperienceAndLevelsThenPrologueGoesToMapOne() throws Throwable {
        Object wizard = enemy(1);
        set(wizard, "hp", (short) 24);
        // Two tiles right of 米娅 on (2,3), in reach of her 火球.
        place(wizard, 4, 3);
        press(DOWN);
        press(FIRE);                                             // 攻击
        press(FIRE);                                             // 火球
        aim(RIGHT);                                              // from 米娅 on (2,3)
        press(FIRE);
        waitFor(() -> get(game, "activeHero") == null && (Integer) get(game, "enemyCount") == 0);
        // 米娅: (wisdom 16 * 2 + attack 8) / 3 + power 15, random -2..2, less defence 2
        int hp = (Short) get(wizard, "hp");
        assertTrue("wizard hp " + hp, hp >= 24 - 28 && hp <= 24 - 24);
        // Victory: the HP result can fall below zero. (16 * 2 + 8) / 3 = 13, plus 15 gives 28, so
        // the spread is 26 to 30 and defence 2 brings it to 24 to 28 off 24 HP.
        assertEquals((short) 45, get(hero(1), "exp"));         // 20 + 25
        Object kai = hero(0), mia = hero(1);
        answer(FIRE);                                            // 战斗胜利
        // the reward 60 is shared: 60 * (1 + 4) / (2 * 4) = 37 each
        prompt();
        assertEquals((short) 37, get(kai, "exp"));
        assertEquals((byte) 3, get(kai, "level"));
        answer(FIRE);
        prompt();
        assertEquals((byte) 4, get(mia, "level"));               // 45 + 37 = 82, less 48 for level 3
        assertEquals((short) 34, get(mia, "exp"));
        assertEquals((short) 18, get(mia, "wisdom"));            // exp.s profession 1, level 4
        assertEquals((short) 134, get(mia, "maxHp"));            // 4 * 8 + 34 * 3
        // Up to 40 presses pass the level-up notices and the story until the map 1 party, led by
        // 雷昂, is in place.
        for (int i = 0; i < 40 && !"雷昂".equals(leaderName()); i++) {
            press(FIRE);                                         // the others, then the story text
        }
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, get(game, "inBattle"));
        assertEquals((byte) 1, get(game, "currentMap"));
        assertEquals(3, get(hero(0), "tileX"));
        assertEquals(4, get(hero(0), "tileY"));
    }

    // ---- battle 20, started by map 1's script at (7,10)

    @Test
    public void t13_mapScriptStartsBattleTwenty() throws Throwable {
        walk(RIGHT, 4);
        walk(DOWN, 6);                                           // to (7,10)
        waitFor(() -> (Boolean) get(game, "inBattle"));
        awaitMenu(0);
        assertEquals("雷昂", get(hero(0), "name"));
        assertEquals(2, get(hero(0), "tileX"));
        assertEquals(3, get(hero(0), "tileY"));
        // The trigger tile is saved so the game can return there when the battle ends.
        assertEquals((byte) 7, get(game, "savedCol"));
        assertEquals((byte) 10, get(game, "savedRow"));
        assertEquals((byte) 0, ((byte[]) get(game, "flags"))[20]);   // group 0 of ws20
    }

    @Test
    public void t14_scriptFacingAndSkillRestoreHpSpOnceThenHpThresholdEndsBattle() throws Throwable {
        set(hero(0), "hp", (short) 100);
        set(hero(0), "mp", (short) 50);
        press(FIRE);                                             // 移动
        // Facing 3 is up and 2 is down, as face is called here.
        face(UP, 3);                                             // 雷昂 (has 斩击) faces up
        // 50 + 10 SP and 100 + 30 HP, given once when the script rule fires, which also sets flag
        // 20.
        waitFor(() -> (Short) get(hero(0), "mp") == 60);
        assertEquals((short) 130, get(hero(0), "hp"));
        assertEquals((byte) 1, ((byte[]) get(game, "flags"))[20]);
        face(DOWN, 2);
        face(UP, 3);                                             // facing up again: no second time
        Thread.sleep(300);
        assertEquals((short) 130, get(hero(0), "hp"));
        press(BACK);
        awaitMenu(0);

        set(enemy(0), "hp", (short) 30);                         // 野狼 at half: 战斗结束
        answer(FIRE);
        // back on map 1 where the battle started
        waitFor(() -> !(Boolean) get(game, "inBattle") && get(game, "characters") != null
                && get(hero(0), "tileX").equals(7) && get(hero(0), "tileY").equals(10)
                && at(7, 10) == hero(0));
    }

    @Test
    public void t15_defeatOffersReviveThenDecliningGoesToTitle() throws Throwable {
        walk(UP, 1);
        walk(DOWN, 1);                                           // off the trigger and back on
        waitFor(() -> (Boolean) get(game, "inBattle"));
        awaitMenu(0);
        defeat();
        answer(FIRE);                                            // 同意
        answer(FIRE);                                            // 获得1个红蓝罐
        assertEquals((short) 165, get(hero(0), "hp"));
        assertEquals((short) 5, counts(game)[123]);
        answer(FIRE);                                            // 所有角色已经复活！
        awaitMenu(0);
        assertEquals(1, get(game, "allyCount"));
        assertEquals(2, get(hero(0), "tileX"));

        defeat();
        answer(BACK);                                            // decline
        answer(FIRE);                                            // 角色已死
        Emulator.await("TitleMenu", 10000);
    }

    /** 雷昂 at 1 HP ends his turn next to where 野狼 can reach him; then the quote and the offer. */
    private static void defeat() throws Throwable {
        set(hero(0), "hp", (short) 1);
        // Two tiles right of 雷昂 on (2,3), in the wolf's reach for its turn.
        place(enemy(0), 4, 3);
        set(enemy(1), "mp", (short) 0);                          // 巫师 stays out of it
        // From the first row, one row up reaches 完毕 (t11 does the same).
        press(UP);
        press(FIRE);                                             // 完毕
        waitFor(() -> (Integer) get(game, "allyCount") == 0);
        answer(FIRE);                                            // 战斗失败
        // FIRE is pressed only while no scene is open or animating, so presses never land on the
        // revive offer.
        for (int i = 0; i < 60 && scene() == null && get(Emulator.screen, "activeScene") == null; i++) {
            press(FIRE);                                         // the quote: all lines, then on
        }
        prompt();                                                // the revive offer
    }

    // ---- rules

    @Test
    public void t02_reachCountsMoveCostsAndBlocksWallsAndTheOtherSide() throws Throwable {
        Object wolf = enemy(0);
        // The wolf's tile is saved and restored in finally, because the later tests start from
        // where the prologue put it.
        int x = (Integer) get(wolf, "tileX"), y = (Integer) get(wolf, "tileY");
        place(wolf, 3, 3);
        try {
            Object reach = get(game, "pathfinder");
            byte[][] hero = new byte[24][24];                    // a hero's move (mode 0), 3 from (2,3)
            call(reach, "computeReach", 0);
            call(reach, "floodFill", hero, (byte) 2, (byte) 3, 3, 4, 0, new byte[40][2]);
            assertEquals(3, hero[3][2]);                         // the start keeps the whole move
            assertEquals(1, hero[2][3]);                         // two steps: (2,2), (3,2)
            assertEquals(0, hero[3][4]);                         // three steps are too many
            assertEquals(0, hero[3][3]);                         // an enemy blocks
            assertEquals(0, hero[4][1]);                         // so does the chest (a wall)
            assertEquals(1, hero[5][2]);                         // through 米娅 on (2,4)
            byte[][] enemy = new byte[24][24];                   // an enemy's move (mode 1) from the wolf
            call(reach, "computeReach", 1);
            call(reach, "floodFill", enemy, (byte) 3, (byte) 3, 3, 4, 0, new byte[40][2]);
            assertEquals(0, enemy[3][2]);                        // 凯奥 blocks
            assertEquals(0, enemy[4][2]);                        // so does 米娅
            assertEquals(2, enemy[4][3]);
        } finally {
            place(wolf, x, y);
        }
    }

    @Test
    public void t16_levelUpPaysEachLevelAndTakesStatsFromExpTable() throws Throwable {
        // Level n costs (n * 3 + 7) * n experience: 48 for level 3, 76 for level 4.
        Object hero = newHero("3", "0");                         // level 3, profession 0
        set(hero, "exp", (short) (48 + 76 + 5));               // (3*3+7)*3 and (4*3+7)*4, and 5
        assertEquals(Boolean.TRUE, call("GameScreen", "levelUpHero", hero, true));
        assertEquals((byte) 5, get(hero, "level"));
        assertEquals((short) 5, get(hero, "exp"));
        // exp.s "0" row 5: attack 10+2*5, defence 4+5, agility 30+5, wisdom 2+5
        assertEquals((short) 20, get(hero, "attack"));
        assertEquals((short) 9, get(hero, "defense"));
        assertEquals((short) 35, get(hero, "agility"));
        assertEquals((short) 7, get(hero, "wisdom"));
        assertEquals((short) 225, get(hero, "maxHp"));           // 5*10 + 35*5
        assertEquals((short) 225, get(hero, "hp"));

        Object mage = newHero("3", "1");
        set(mage, "exp", (short) 47);                          // one short of level 4
        // 47 is short of the 48 that level 3 costs, so there is no level up.
        assertEquals(Boolean.FALSE, call("GameScreen", "levelUpHero", mage, true));
        set(mage, "exp", (short) 48);
        // With false the level still rises but the stats stay as they were.
        assertEquals(Boolean.TRUE, call("GameScreen", "levelUpHero", mage, false));
        assertEquals((byte) 4, get(mage, "level"));
        assertEquals((short) 16, get(mage, "wisdom"));           // stats kept until initStats

        Object top = newHero("29", "2");
        set(top, "exp", (short) 30000);
        call("GameScreen", "levelUpHero", top, true);
        // Only level 29's cost is paid before the cap: (29 * 3 + 7) * 29 = 2726, leaving 27274.
        assertEquals((byte) 30, get(top, "level"));              // the cap
        assertEquals((short) (30000 - (29 * 3 + 7) * 29), get(top, "exp"));
    }

    /** A party member as role.s gives one: name, level, profession, type, skill. */
    static Object newHero(String level, String profession) throws Throwable {
        // The constructor is found by its parameter count and called through a method handle, for
        // the reason given in Emulator.call.
        for (java.lang.reflect.Constructor k : Emulator.type("Sprite").getDeclaredConstructors()) {
            if (k.getParameterTypes().length == 5) {
                k.setAccessible(true);
                return MethodHandles.lookup().unreflectConstructor(k).invokeWithArguments(
                        (byte) 22, "x", (byte) 22, new String[] {"x", level, profession, "22", "2"}, false);
            }
        }
        throw new NoSuchMethodException("Sprite");
    }

    // ---- helpers

    static void assertIn(Object unit, int x0, int y0, int x1, int y1) throws Exception {
        int x = (Integer) get(unit, "tileX"), y = (Integer) get(unit, "tileY");
        assertTrue(x + "," + y, x >= x0 && x <= x1 && y >= y0 && y <= y1);
    }

    /** The first unit on a tile, or null (also while no map is loaded). */
    static Object at(int x, int y) throws Exception {
        Object[][] grid = (Object[][]) get("Entity", "grid");
        // The grid is indexed [y][x]; it is null while no map is loaded.
        return grid == null ? null : grid[y][x];
    }

    static Object hero(int i) throws Exception {
        return ((Object[]) get(game, "characters"))[i];
    }

    static Object enemy(int i) throws Exception {
        return ((Object[]) get(game, "enemies"))[i];
    }

    private static Object leaderName() throws Exception {
        Object leader = leader(game);
        return leader == null ? null : get(leader, "name");
    }

    /** Puts a unit on a tile as the game moves units: in the entity grid and with its sprite. */
    static void place(Object unit, int x, int y) throws Throwable {
        // Both steps are needed: moveEntity updates the entity grid and placeSprite moves the
        // drawn sprite.
        call("Entity", "moveEntity", unit, x, y);
        call(unit, "placeSprite");
    }

    /** Walks hero 0 tile by tile (on the map or in his move); a press toward another side only turns him. */
    static void walk(int key, int steps) throws Throwable {
        int dx = key == RIGHT ? 1 : key == LEFT ? -1 : 0, dy = key == DOWN ? 1 : key == UP ? -1 : 0;
        for (int i = 0; i < steps; i++) {
            Object leader = hero(0);
            int x = (Integer) get(leader, "tileX") + dx, y = (Integer) get(leader, "tileY") + dy;
            // A press toward a new side only turns him, so each step may take several taps; 40
            // tries bound a step that never comes.
            for (int tries = 0; tries < 40 && !(get(leader, "tileX").equals(x) && get(leader, "tileY").equals(y)); tries++) {
                tap(key);
                // Each tap waits for state 0 so the next one is not taken while the hero is still
                // moving.
                waitFor(() -> (Byte) get(leader, "state") == 0);
            }
        }
    }

    /** Answers the message box (showPrompt) with a key once it is open and idle. */
    static void answer(int key) throws Throwable {
        prompt();
        // The open box is kept so the wait can end once a different scene, or none, is open.
        Object box = scene();
        press(key);
        waitFor(() -> scene() != box);
    }

    /** Turns hero 0 (during his move) until he faces the given side. */
    static void face(int key, int facing) throws Throwable {
        Object hero = hero(0);
        for (int tries = 0; tries < 40 && !get(hero, "facing").equals(facing); tries++) {
            tap(key);
            waitFor(() -> (Byte) get(hero, "state") == 0);
        }
        assertEquals(facing, get(hero, "facing"));
    }

    /** Waits for hero i's turn with the battle menu open and idle. */
    static void awaitMenu(int i) throws Throwable {
        // Read once, so the wait compares against the unit that is in slot i now.
        Object hero = hero(i);
        waitFor(() -> get(game, "activeHero") == hero && get(game, "actionMenu") != null
                && scene() == get(game, "actionMenu"));
    }

    /** Held long enough for a busy frame to see it, short of a menu's 300 ms key repeat. */
    static void press(int key) throws Throwable {
        // 100 ms: long enough for a busy frame to see the key, and shorter than a menu's 300 ms
        // key repeat.
        Emulator.press(key, 100);
    }

    /** A short press: the target cursor steps one tile per frame while a key is down. */
    static void tap(int key) throws Throwable {
        // 20 ms, so the target cursor moves one tile per tap.
        Emulator.press(key, 20);
    }

    /** Moves the target cursor as far as the skill's range lets it go (two tiles for range 3). */
    static void aim(int key) throws Throwable {
        for (int i = 0; i < 3; i++) {
            press(key);
        }
    }
}
