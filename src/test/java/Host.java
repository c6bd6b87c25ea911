import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GloftRKRT in MicroEmulator inside this JVM, as the host runs it, and reaches
 * the game's classes as the host loaded them (its class loader is what finds the archives).
 */
final class Host {
    static MIDlet midlet;
    static ClassLoader loader;

    /** Starts the game and waits until it has loaded and its music plays. */
    static void start() throws Exception {
        Headless.main(new String[] {"--quiet", "GloftRKRT"});
        midlet = MIDletBridge.getCurrentMIDlet();
        // Game classes must be loaded through this loader. A copy loaded by the test's own class
        // loader would have separate statics and could not find the archives.
        loader = midlet.getClass().getClassLoader();
        // Polls up to 200 times at 50 ms each, 10 s in all, before giving up.
        for (int i = 0; i < 200; i++) {
            int[] states = (int[]) get("MidiPlayer", "slotStates");
            if (states != null && states[0] == 2) return;
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start its music");
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** A static field when target is a class name, else the object's field. */
    static Object get(Object target, String name) throws Exception {
        // Because a String target is always taken as a class name, the fields of a String object
        // itself cannot be reached this way.
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    /** A static method when target is a class name, else the object's method. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : type(target).getDeclaredMethods()) {
            // Methods are matched by name and argument count only, and the first match wins.
            // Overloads with the same count cannot be told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (InvocationTargetException e) {
                    // The exception is unwrapped so tests see the game's own exception rather than
                    // InvocationTargetException.
                    if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                    throw (Error) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object create(String className) throws Exception {
        // Only a no-argument constructor is used, and it may be private.
        Constructor<?> c = type(className).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    private static Field field(Object target, String name) throws Exception {
        Field f = type(target).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Class<?> type(Object target) throws Exception {
        return target instanceof String ? loader.loadClass((String) target) : target.getClass();
    }
}
