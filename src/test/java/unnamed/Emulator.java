package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in headless MicroEmulator and feeds keys through its Display2. The MIDlet's
 * classes come from the emulator's own class loader (which serves the MIDlet's resources), so they
 * are reached by name.
 */
final class Emulator {
    /**
     * UP to FIRE are the MIDP number-key codes for 2, 8, 4, 6 and 5.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Object screen;

    /**
     * Synchronized, and screen is set only once, so the MIDlet starts a single time for all tests.
     */
    static synchronized Object start() throws Exception {
        if (screen == null) {
            // Record stores are kept in memory, on a 240 by 320 device.
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "unnamed.GameMIDlet"});
            // Polls up to 200 times at 50 ms, about 10 seconds, for the MIDlet's first
            // displayable.
            for (int i = 0; i < 200 && screen == null; i++, Thread.sleep(50)) {
                screen = current();
            }
        }
        return screen;
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        // The first method with a matching name and argument count wins, searching up from the
        // owner's class; overloads with the same count cannot be told apart.
        for (Class c = type(owner); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // a method handle, not Method.invoke: after 15 reflective calls the JDK generates
                    // an accessor class that the emulator's MIDlet class loader cannot link
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        // A String owner names a class, so the method is called as static, with no
                        // receiver bound.
                        return owner instanceof String ? h.invokeWithArguments(args)
                                : h.bindTo(owner).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Exception {
        press(key, 60);
    }

    /** A key handed to the canvas (through method handles, see call), held for hold ms. */
    static void press(int key, long hold) throws Exception {
        call(screen, "keyPress_m", Integer.valueOf(key));
        Thread.sleep(hold);
        call(screen, "keyReleas_m", Integer.valueOf(key));
        Thread.sleep(120);
    }

    /** A key press and release through the emulator's display, as from its keypad. */
    static void key(int code) throws Exception {
        keypadPress(code, 60);
        Thread.sleep(120);
    }

    /**
     * A key pressed on the emulator's keypad and let go after ms, on the same display even when the
     * press quits the MIDlet.
     */
    static void keypadPress(int code, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
    }

    /**
     * A field of an object, or a static field of the MIDlet class named by a String, declared in
     * its class or a superclass.
     */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // The loop ends only by returning a field or by rethrowing at the class with no
        // superclass.
        for (Class c = type(owner); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Class type(Object owner) throws Exception {
        // A name without a dot is taken from package unnamed. The class is loaded by the screen's
        // class loader, so start must have run first.
        return owner instanceof String ? Class.forName(((String) owner).indexOf('.') < 0 ? "unnamed." + owner : (String) owner,
                true, screen.getClass().getClassLoader()) : owner.getClass();
    }

    static Object state() throws Exception {
        return get(screen, "state");
    }

    /** Waits up to ms for the named state class of package unnamed to be built and running. */
    static Object await(String type, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Object s = state();
            if (s != null && s.getClass().getName().equals("unnamed." + type)
                    && ((Byte) get(screen, "mode")).byteValue() == 1) {
                return s;
            }
        }
        throw new AssertionError("no " + type + " but " + state());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // 400 checks 20 ms apart, about 8 seconds.
        for (int i = 0; i < 400; i++, Thread.sleep(20)) {
            if (check.ok()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits until no scene is animating in or out. */
    static void settle() throws Exception {
        // Up to 150 polls at 20 ms, then 50 ms more for the scene to take input.
        for (int i = 0; i < 150 && get(screen, "activeScene") != null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
    }

    /** The MIDlet's current displayable. */
    static Object current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Starts a new GameMIDlet in the running emulator and waits for its screen. The in-memory
     * record stores outlive it as on a phone.
     */
    static Object restart() throws Exception {
        Object old = screen;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        screen = null;
        // The old screen may still be current for a while, so the wait is for a different one.
        for (int i = 0; i < 200 && (screen == null || screen == old); i++, Thread.sleep(50)) {
            screen = current();
        }
        if (screen == null || screen == old) {
            throw new AssertionError("timed out");
        }
        return screen;
    }

    static byte[] record(String store, int id) throws Exception {
        // false: the store is not created, so a missing store throws RecordStoreNotFoundException.
        RecordStore rs = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Starts the MIDlet, begins a new game and wins the prologue battle with a 全灭卷轴 (item 127:
     * 物品, 特殊, the scroll, 使用); returns the GameScreen once the leader stands on map 1.
     */
    static Object newGameOnMapOne() throws Exception {
        start();
        await("TitleMenu", 15000);
        key(FIRE);
        Thread.sleep(500);
        key(FIRE);                                                // new game
        Object game = await("GameScreen", 20000);
        waitFor(() -> get(game, "actionMenu") != null);
        settle();
        // The scroll is given directly so the prologue battle can be won with one use.
        counts(game)[127] = 1;
        for (int k : new int[] {DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE}) {
            key(k);
        }
        // Up to 60 presses pass the victory and story texts.
        for (int i = 0; i < 60 && !onMapOne(game); i++) {
            key(FIRE);
        }
        waitFor(() -> onMapOne(game));
        Thread.sleep(500);
        return game;
    }

    private static boolean onMapOne(Object game) throws Exception {
        Object leader = leader(game);
        return Boolean.FALSE.equals(get(game, "inBattle")) && leader != null && "雷昂".equals(get(leader, "name"))
                && get(game, "map") != null && scene() == null;
    }

    /** The first member of the party, or null while there is none. */
    static Object leader(Object game) throws Exception {
        Object[] party = (Object[]) get(game, "characters");
        return party == null ? null : party[0];
    }

    static short[] counts(Object game) throws Exception {
        return (short[]) get(game, "itemCounts");
    }

    /** The open (idle) scene. */
    static Object scene() throws Exception {
        return get(screen, "pausedScene");
    }

    /** The text of the prompt (ItemMenu) on screen, once it is there. */
    static String prompt() throws Exception {
        return lines("app.scene.ItemMenu");
    }

    /** The lines of the open scene of that class, once it is there, joined. */
    static String lines(String type) throws Exception {
        waitFor(() -> scene() != null && scene().getClass().getName().equals(type));
        StringBuilder b = new StringBuilder();
        for (String s : (String[]) get(scene(), "lines")) {
            b.append(s);
        }
        return b.toString();
    }

    /** Moves the named list of the current state (or a list object) to a row and picks it with fire. */
    static void pick(Object list, int row) throws Exception {
        if (list instanceof String) {
            String name = (String) list;
            waitFor(() -> get(state(), name) != null && get(state(), name) == scene());
            list = get(state(), name);
        }
        settle();
        int size = ((Integer) call(list, "size")).intValue();
        // At most size presses, so a row outside the list fails the assertion below instead of
        // looping.
        for (int i = 0; i < size && ((Integer) call(list, "getSelected")).intValue() != row; i++) {
            key(DOWN);
        }
        assertEquals(row, ((Integer) call(list, "getSelected")).intValue());
        key(FIRE);
        settle();
    }
}
