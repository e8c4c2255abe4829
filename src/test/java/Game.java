import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator as the README does (its own MIDlet class loader,
 * so the game class here is that loader's copy), presses keys through the display, and reads or
 * calls the game's static members by reflection. One game per JVM (surefire forks per class).
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static Class<?> type;

    static synchronized void start() throws Exception {
        if (type != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[]{"GameState"});
        for (int i = 0; i < 200 && type == null; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("GameState")) {
                type = m.getClass();
            } else {
                Thread.sleep(50);
            }
        }
        if (type == null) {
            throw new IllegalStateException("the MIDlet did not start");
        }
    }

    /** Starts the game and answers the start-up questions: English, then sound off. */
    static void toMainMenu() throws Exception {
        start();
        until("language list", () -> at(0));
        press(FIRE);
        until("sound question", () -> at(1));
        press(SOFT_RIGHT);
        until("main menu", () -> at(2));
    }

    static Field field(String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) member(target, name)).intValue();
    }

    static int at(String name, int index) throws Exception {
        return Array.getInt(get(name), index);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object member(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Presses and releases a key on the MicroEmulator display, as a phone user would. */
    static void press(int code) throws Exception {
        hold(code, 60);
        Thread.sleep(120);
    }

    static void hold(int code, int ms) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(code);
        Thread.sleep(ms);
        da.keyReleased(code);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Slot on show, its type, and the state id a container slot carries. */
    static int slot() throws Exception {
        return at("activeScreen", 0);
    }

    static int screen() throws Exception {
        int s = slot();
        return s < 0 ? -1 : at("screenTypes", s);
    }

    static int stateOf() throws Exception {
        int s = slot();
        return s < 0 ? -1 : at("screenIds", s);
    }

    /** True when the container with this state id is on show and no fade runs. */
    static boolean at(int state) throws Exception {
        return screen() == 3 && stateOf() == state && !fading();
    }

    static int mode() throws Exception {
        return (Integer) get("currentMode");
    }

    static boolean fading() throws Exception {
        return (Boolean) call("isFadeActive", -1);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void until(String what, Check check) throws Exception {
        until(what, check, 20000);
    }

    static void until(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
        Thread.sleep(100);
    }

    /**
     * Starts the MIDlet again in the same emulator (a new MIDlet class loader, so fresh statics;
     * the in-memory RMS stays), as a user would after the game has ended.
     */
    static synchronized void restart() throws Exception {
        Class<?> old = type;
        type = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        for (int i = 0; i < 200 && type == null; i++) {
            Object m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m.getClass().getName().equals("GameState") && m.getClass() != old) {
                type = m.getClass();
            } else {
                Thread.sleep(50);
            }
        }
        if (type == null) {
            throw new IllegalStateException("the MIDlet did not start again");
        }
    }

    /** Sets a field of an object of the game (an Actor, say). */
    static void put(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** Calls a method of an object of the game, chosen by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
