package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Issue 4: a new game from the title menu runs on the shipped data, through the prologue battle 10
 * into map 1 (GameScreen.init, loadLevel, the battle's win rule, resetSession, enterArea, loadMap).
 */
public class NewGameTest {

    @Test
    public void newGameLoadsPrologueBattleAndReachesMapOneWithThePlayer() throws Throwable {
        Object game = newGame();

        // battle 10 from w10.s: four heroes in the "r" places, two enemies, the first hero's menu open
        assertEquals(Boolean.TRUE, Emulator.get(game, "inBattle"));
        Object[] heroes = (Object[]) Emulator.get(game, "characters");
        assertEquals("凯奥", Emulator.get(heroes[0], "name"));
        assertEquals(2, Emulator.get(heroes[0], "tileX"));
        assertEquals(6, Emulator.get(heroes[3], "tileY"));
        assertEquals(2, ((Object[]) Emulator.get(game, "enemies")).length);
        // Waits up to 100 × 30 ms = 3 s for the first turn to open the action menu.
        for (int i = 0; i < 100 && Emulator.get(game, "actionMenu") == null; i++) {
            Thread.sleep(30);                                   // the first turn goes to 凯奥
        }
        assertNotNull(Emulator.get(game, "actionMenu"));
        // a battle frame draws every unit's sprite, the active one too (the game loop only logs a fault)
        Emulator.call(game, "render", Image.createImage(240, 320).getGraphics());

        // The party carries a 全灭卷轴 (item 127): 物品, 特殊, the scroll, 使用. The win rule of
        // ws10 then gives experience, the story text and map 1.
        Emulator.call(game, "addItem", 127, 1);
        // Each key is held 100 ms. These ten presses walk the menu path named above, so a change
        // to the battle menu rows changes this sequence.
        for (int key : new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN,
                Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE}) {
            Emulator.press(key, 100);
        }
        // 战斗胜利, each hero's experience, then the story text
        for (int i = 0; i < 40 && !"雷昂".equals(leaderName(game)); i++) {
            Emulator.press(Emulator.FIRE, 100);
        }
        // Gives the map load time to finish before its state is read.
        Thread.sleep(500);

        assertFalse((Boolean) Emulator.get(game, "inBattle"));
        Object player = ((Object[]) Emulator.get(game, "characters"))[0];
        assertEquals((byte) 1, Emulator.get(game, "currentMap"));
        assertEquals("雷昂", Emulator.get(player, "name"));
        assertEquals(3, Emulator.get(player, "tileX"));
        assertEquals(4, Emulator.get(player, "tileY"));
        // The grid is indexed [y][x], so grid[4][3] is tile (3,4). The player object itself must
        // sit there, not an equal copy.
        Object[][] grid = (Object[][]) Emulator.get("Entity", "grid");
        assertTrue(grid[4][3] == player);
    }

    /** Starts the MIDlet and picks the title menu's first row (new game while nothing is saved). */
    static Object newGame() throws Throwable {
        Emulator.start();
        Object title = Emulator.await("TitleMenu", 15000);
        // State 1 is the press-any-key screen. Up to ten presses are tried to leave it.
        for (int i = 0; i < 10 && Emulator.get(title, "state").equals((byte) 1); i++) {
            Emulator.press(Emulator.FIRE, 100);                 // leave the press-any-key screen
        }
        // one press that reaches the menu starts the game; a press lost to a busy frame is repeated
        for (int i = 0; i < 10 && onTitle(title); i++) {
            Emulator.press(Emulator.FIRE, 100);
            for (int t = 0; t < 50 && onTitle(title); t++) {
                Thread.sleep(30);
            }
        }
        return Emulator.await("GameScreen", 20000);
    }

    private static boolean onTitle(Object title) throws Exception {
        // The title counts as showing only while it is the current state and the screen is in mode
        // 1.
        return Emulator.state() == title && Emulator.get(Emulator.screen, "mode").equals((byte) 1);
    }

    private static Object leaderName(Object game) throws Exception {
        Object leader = Emulator.leader(game);
        // The leader is null until a party exists.
        return leader == null ? null : Emulator.get(leader, "name");
    }
}
