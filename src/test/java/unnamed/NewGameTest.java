package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        assertEquals("凯奥", field(heroes[0], "name"));
        assertEquals(2, field(heroes[0], "tileX"));
        assertEquals(6, field(heroes[3], "tileY"));
        assertEquals(2, ((Object[]) Emulator.get(game, "enemies")).length);
        for (int i = 0; i < 100 && Emulator.get(game, "optionMenu") == null; i++) {
            Thread.sleep(30);                                   // the first turn goes to 凯奥
        }
        assertNotNull(Emulator.get(game, "optionMenu"));
        // a battle frame draws every unit's sprite, the active one too (the game loop only logs a fault)
        Emulator.call(game, "render", Image.createImage(240, 320).getGraphics());

        // The party carries a 全灭卷轴 (item 127): 物品, 特殊, the scroll, 使用. The win rule of
        // ws10 then gives experience, the story text and map 1.
        Emulator.call(game, "addItem", 127, 1);
        for (int key : new int[] {Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN,
                Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE}) {
            press(key);
        }
        // 战斗胜利, each hero's experience, then the story text
        for (int i = 0; i < 40 && !"雷昂".equals(leaderName(game)); i++) {
            press(Emulator.FIRE);
        }
        Thread.sleep(500);

        assertFalse((Boolean) Emulator.get(game, "inBattle"));
        Object player = ((Object[]) Emulator.get(game, "characters"))[0];
        assertEquals((byte) 1, Emulator.get(game, "currentMap"));
        assertEquals("雷昂", field(player, "name"));
        assertEquals(3, field(player, "tileX"));
        assertEquals(4, field(player, "tileY"));
        Object[][] grid = (Object[][]) Emulator.get("Entity", "grid");
        assertTrue(grid[4][3] == player);
    }

    /** Starts the MIDlet and picks the title menu's first row (new game while nothing is saved). */
    static Object newGame() throws Throwable {
        Emulator.start();
        Object title = Emulator.await("TitleMenu", 15000);
        for (int i = 0; i < 10 && Emulator.get(title, "state").equals((byte) 1); i++) {
            press(Emulator.FIRE);                               // leave the press-any-key screen
        }
        // one press that reaches the menu starts the game; a press lost to a busy frame is repeated
        for (int i = 0; i < 10 && onTitle(title); i++) {
            press(Emulator.FIRE);
            for (int t = 0; t < 50 && onTitle(title); t++) {
                Thread.sleep(30);
            }
        }
        return Emulator.await("GameScreen", 20000);
    }

    private static boolean onTitle(Object title) throws Exception {
        return Emulator.state() == title && Emulator.get(Emulator.screen, "mode").equals((byte) 1);
    }

    private static Object leaderName(Object game) throws Exception {
        Object[] party = (Object[]) Emulator.get(game, "characters");
        return party == null || party[0] == null ? null : field(party[0], "name");
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static MethodHandle keyDown, keyUp;

    /**
     * Like Emulator.press, but through method handles: after 15 reflective calls the JDK would
     * generate an accessor class that the emulator's MIDlet class loader cannot link.
     */
    static void press(int key) throws Throwable {
        if (keyDown == null) {
            for (Class c = Emulator.screen.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals("keyPress_m") || m.getName().equals("keyReleas_m")) {
                        m.setAccessible(true);
                        if (m.getName().equals("keyPress_m")) {
                            keyDown = MethodHandles.lookup().unreflect(m);
                        } else {
                            keyUp = MethodHandles.lookup().unreflect(m);
                        }
                    }
                }
            }
        }
        keyDown.invoke(Emulator.screen, key);
        Thread.sleep(100);
        keyUp.invoke(Emulator.screen, key);
        Thread.sleep(120);
    }
}
