package unnamed;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in headless MicroEmulator and feeds keys through its Display2. The MIDlet's
 * classes come from the emulator's own class loader (which serves the MIDlet's resources), so they
 * are reached by name.
 */
final class Emulator {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Object screen;

    static synchronized Object start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "unnamed.GameMIDlet"});
            for (int i = 0; i < 200 && screen == null; i++, Thread.sleep(50)) {
                if (MIDletBridge.getCurrentMIDlet() != null) {
                    screen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                }
            }
        }
        return screen;
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Class c = type(owner); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // a method handle, not Method.invoke: after 15 reflective calls the JDK generates
                    // an accessor class that the emulator's MIDlet class loader cannot link
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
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
        call(screen, "keyPress_m", Integer.valueOf(key));
        Thread.sleep(60);
        call(screen, "keyReleas_m", Integer.valueOf(key));
        Thread.sleep(120);
    }

    /** A field of an object, or a static field of the MIDlet class named by a String. */
    static Object get(Object owner, String name) throws Exception {
        Field f = type(owner).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof String ? null : owner);
    }

    static Class type(Object owner) throws Exception {
        return owner instanceof String
                ? Class.forName("unnamed." + owner, true, screen.getClass().getClassLoader()) : owner.getClass();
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
}
