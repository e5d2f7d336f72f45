package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.engine.Display2;

/** Starts GameMIDlet once in headless MicroEmulator and feeds keys through Display2. */
final class Emulator {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Display2 screen;

    static synchronized Display2 start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--usesystemclassloader", "unnamed.GameMIDlet"});
            screen = (Display2) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return screen;
    }

    static void press(int key) throws InterruptedException {
        screen.keyPress_m(key);
        Thread.sleep(60);
        screen.keyReleas_m(key);
        Thread.sleep(120);
    }

    static Object get(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static Object state() throws Exception {
        return get(screen, "state");
    }

    /** Waits up to ms for the running state to be of the given class. */
    static Object await(Class type, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Object s = state();
            if (type.isInstance(s)) {
                return s;
            }
        }
        throw new AssertionError("no " + type.getName() + " but " + state());
    }
}
