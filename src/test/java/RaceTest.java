import static org.junit.Assert.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The race (J21, J24, J25, J26, J31) and the car rules under it, on one game: a single race
 * (unlocked with the UNLOCKALL code, qualifying off), then warm-up races for the endings.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static final int U = 65536;

    static Object[] cars() throws Exception {
        return (Object[]) Game.get("players");
    }

    static Object me() throws Exception {
        return cars()[Game.num("playerIndex")];
    }

    static int lap(Object car) throws Exception {
        return (Integer) Game.invoke(car, "getLap");
    }

    static boolean racing() throws Exception {
        return Game.screen() == 1 && !Game.fading();
    }

    static int[] zs() throws Exception {
        Object[] all = cars();
        int[] z = new int[all.length];
        for (int k = 0; k < z.length; k++) {
            z[k] = Game.num(all[k], "z");
        }
        return z;
    }

    static void place(Object car, int x, int z, int speed) throws Exception {
        Game.put(car, "x", x);
        Game.put(car, "z", z);
        Game.put(car, "speed", speed);
    }

    /** Main menu → Play → Single race → name → team → first track → info → setup → race. */
    static void singleRace() throws Exception {
        if (Game.type == null) {
            Game.toMainMenu();
            Game.type("865625255");
            Game.set("qualifyingOn", false);
        }
        Game.until("main menu", () -> Game.at(2));
        choose(0);
        Game.until("mode menu", () -> Game.at(3));
        choose(2);
        Game.until("name", () -> Game.at(4));
        Game.press('2');
        for (int state = 4; state < 8; state++) {
            Game.press(state == 4 ? Game.SOFT_LEFT : Game.FIRE);
            int next = state + 1;
            Game.until("state " + next, () -> Game.at(next));
        }
        Game.press(Game.SOFT_LEFT);
        Game.until("race", () -> racing() && Game.num("racePhase") == 1);
    }

    static void choose(int row) throws Exception {
        for (int k = 0; k < 5 && (Integer) Game.call("focusOffset") != row; k++) {
            Game.press(Game.UP);
        }
        Game.press(Game.FIRE);
    }

    static void warmUp() throws Exception {
        Game.until("mode menu", () -> Game.at(3));
        choose(0);
        Game.until("warm-up", () -> racing() && Game.num("racePhase") == 2);
    }

    static void pause() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.until("in-game menu", () -> Game.at(20));
    }

    /** Holds a key for 600 ms; returns the input bits the player's driver had meanwhile. */
    static int steer(Object me, int key, int bit) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        int x = Game.num(me, "x");
        da.keyPressed(key);
        Thread.sleep(600);
        int flags = Game.num(Game.member(me, "driver"), "flags");
        int steer = Game.num(me, "steer");
        da.keyReleased(key);
        if (bit < 4) {
            assertEquals(bit, flags & 3);
            assertEquals(bit == 1 ? -U : U, steer);
            int moved = Game.num(me, "x") - x;
            assertTrue("moved " + moved, bit == 1 ? moved < -U / 2 : moved > U / 2);
        }
        return flags;
    }

    @Test
    public void a_driveARace() throws Exception {
        singleRace();
        assertEquals(22, cars().length);
        // the lights: one every 800 ms while the grid stands still
        int[] grid = zs();
        Thread.sleep(1800);
        assertEquals(1, Game.num("racePhase"));
        assertTrue(Game.num("countdownStep") >= 2);
        assertArrayEquals(grid, zs());
        Game.until("green", () -> Game.num("racePhase") == 2);
        Thread.sleep(3000);
        int[] z = zs();
        for (int k = 0; k < z.length; k++) {
            assertTrue("car " + k + " drives", z[k] > grid[k] + 5 * U);
        }
        // LEFT and RIGHT steer, DOWN brakes (input bit 4, which lights the brake light); the car
        // goes 10.0 ahead of the pack on the first straight, where no other car pushes it back
        Object me = me();
        int lead = 0;
        for (int zk : zs()) {
            lead = Math.max(lead, zk);
        }
        place(me, 0, lead + 10 * U, Game.num(me, "speed"));
        steer(me, Game.LEFT, 1);
        Thread.sleep(300); // the wheel back at the centre (4.0 a second), not at the other lock
        steer(me, Game.RIGHT, 2);
        int speed = Game.num(me, "speed");
        assertEquals(4, steer(me, Game.DOWN, 4));
        assertTrue(Game.num(me, "speed") < speed - 2 * U);
        // crossing the line counts a lap and shows its time
        Game.put(me, "z", Game.num("trackLength") - U);
        Game.until("lap 2", () -> lap(me) == 2);
        assertTrue((Boolean) Game.member(me, "showLapTime"));
        assertTrue(Game.num(me, "lapTime") > 0 && Game.num(me, "lapTime") <= Game.num("raceTime"));
    }

    @Test
    public void b_pauseAndResume() throws Exception {
        pause();
        int[] z = zs();
        int time = Game.num("raceTime");
        Thread.sleep(1000);
        assertArrayEquals(z, zs());
        assertEquals(time, Game.num("raceTime"));
        assertEquals(5, ((int[]) Game.get("indexList")).length);
        Game.press(Game.FIRE);
        Game.until("race again", () -> racing() && Game.num("raceTime") > time);
        assertTrue(Game.num(me(), "z") >= z[Game.num("playerIndex")]);
        // another screen over the game (a call, say: hideNotify) pauses the race and drops the held key
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        da.keyPressed(Game.LEFT);
        Thread.sleep(200);
        display.setCurrent(new Form("call"));
        Game.until("in-game menu", () -> Game.at(20));
        java.lang.reflect.Field held = Class.forName("GameCanvas", true, Game.type.getClassLoader()).getDeclaredField("keyState");
        held.setAccessible(true);
        assertEquals(0, held.getInt(null));
        display.setCurrent(canvas);
        da.keyReleased(Game.LEFT);
        Thread.sleep(300);
        Game.press(Game.SOFT_RIGHT);
        Game.until("race again", () -> racing() && Game.num("racePhase") == 2);
    }

    @Test
    public void c_trackFunctions() throws Exception {
        if (!Game.at(20)) {
            pause();
        }
        assertEquals(600 * U, Game.num("trackLength"));
        // points at z 0 100 150 200 300 350 400 420 470 (600): segments wrap with the lap
        assertEquals(7, Game.call("findSegment", 440 * U, 0));
        assertEquals(7, Game.call("findSegment", 1040 * U, 3));
        assertEquals(8, Game.call("findSegment", -U, 0));
        // bend 1 peaks at 0.25 at z 150, bend 2 at -0.25 at z 350, linear between points
        assertEquals(16384, Game.call("getCurveAt", 150 * U, 0));
        assertEquals(8192, Game.call("getCurveAt", 125 * U, 0));
        assertEquals(-16384, Game.call("getCurveAt", 950 * U, 0));
        assertEquals(0, Game.call("getCurveAt", 50 * U, 0));
        // the drivable limit -6..6 pushes a car back inside
        assertEquals(U, Game.call("getOverlapOffset", -7 * U, -5 * U, 50 * U, 0));
        assertEquals(-U / 2, Game.call("getOverlapOffset", 9 * U / 2, 13 * U / 2, 50 * U, 0));
        assertEquals(0, Game.call("getOverlapOffset", -U, U, 50 * U, 0));
        assertEquals(0, Game.call("pickCollision", 4 * U, 6 * U, 51 * U, 49 * U, 0, 49 * U, 0));
        // road, off road, and the pit lane at x 4..6, z 420..470
        assertEquals(1, Game.call("getMarkerType", 0, 0, 50 * U));
        assertEquals(0, Game.call("getMarkerType", 0, 5 * U, 50 * U));
        assertEquals(2, Game.call("getMarkerType", 7, 5 * U, 440 * U));
        int pit = (Integer) Game.call("findPitSection", 7, 5 * U);
        assertEquals(4 * U, Game.at("sectionEdges", 2 * pit));
        assertEquals(6 * U, Game.at("sectionEdges", 2 * pit + 1));
        assertEquals(-1, Game.call("findPitSection", 0, 5 * U));
    }

    @Test
    public void d_carRules() throws Exception {
        if (!Game.at(20)) {
            pause();
        }
        Object[] all = cars();
        Object a = all[1], b = all[2], c = all[3], d = all[4];
        int len = Game.num("trackLength");
        // a lap and its time
        Game.set("raceTime", 50000);
        place(a, 0, len - U / 4, 10 * U);
        int start = (Integer) Game.member(a, "lapStart");
        Game.invoke(a, "move");
        assertEquals(2, lap(a));
        assertTrue((Boolean) Game.member(a, "showLapTime"));
        assertEquals(50000 - start, Game.num(a, "lapTime"));
        // finish order after the last lap: the car ahead finishes first
        assertEquals(3, Game.num("raceLaps"));
        place(a, -2 * U, 3 * len - U / 2, 10 * U);
        place(b, 2 * U, 3 * len - U, 10 * U);
        for (int t = 60000; Game.num(b, "finishTime") == 0 && t < 70000; t += 83) {
            Game.set("raceTime", t);
            Game.invoke(a, "move");
            Game.invoke(b, "move");
        }
        assertTrue(Game.num(a, "finishTime") > 0 && Game.num(a, "finishTime") < Game.num(b, "finishTime"));
        assertEquals(4, lap(a));
        assertTrue((Boolean) Game.member(a, "finished"));
        assertFalse((Boolean) Game.invoke(a, "isRetired"));
        // rear-end: the back car is put behind, loses speed to the front car, both take damage
        place(c, 0, 100 * U, 12 * U);
        place(d, 0, 101 * U, 8 * U);
        int hc = Game.num(c, "health"), hd = Game.num(d, "health");
        assertEquals(0, Game.invoke(c, "collisionSide", d));
        assertEquals(1, Game.invoke(d, "collisionSide", c));
        Game.invoke(c, "resolveCollision", d, 0);
        assertEquals(101 * U - 78643, Game.num(c, "z"));
        assertTrue(Game.num(c, "speed") < 12 * U && Game.num(d, "speed") > 8 * U);
        assertTrue(Game.num(c, "health") < hc && Game.num(d, "health") < hd);
        // side by side: pushed 2.0 apart, sliding away from each other
        place(c, 0, 200 * U, 10 * U);
        place(d, 3 * U / 2, 200 * U + U / 5, 10 * U);
        hc = Game.num(c, "health");
        assertEquals(2, Game.invoke(c, "collisionSide", d));
        assertEquals(3, Game.invoke(d, "collisionSide", c));
        Game.invoke(c, "resolveCollision", d, 2);
        assertEquals(2 * U, Game.num(d, "x") - Game.num(c, "x"));
        assertTrue(Game.num(c, "slide") < 0 && Game.num(d, "slide") > 0 && Game.num(c, "health") < hc);
        // wrecked: a hard knock empties the health; the car is out with a time
        Game.set("raceTime", 70000);
        Game.put(c, "health", U / 100);
        place(c, 0, 300 * U, 20 * U);
        place(d, 0, 301 * U, 0);
        Game.invoke(c, "resolveCollision", d, 0);
        assertEquals(0, Game.num(c, "health"));
        assertTrue((Boolean) Game.invoke(c, "isRetired"));
        assertEquals(70000, Game.num(c, "finishTime"));
        // out of fuel: no thrust, the car rolls to a stop and is out
        Game.put(d, "fuel", 0);
        place(d, 0, 400 * U, 2 * U);
        for (int k = 0; k < 40 && Game.num(d, "speed") > 0; k++) {
            Game.invoke(d, "move");
        }
        assertEquals(0, Game.num(d, "speed"));
        assertTrue((Boolean) Game.invoke(d, "isRetired"));
        assertTrue(Game.num(d, "finishTime") > 0);
    }

    @Test
    public void e_restart() throws Exception {
        if (!Game.at(20)) {
            pause();
        }
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.until("restart question", () -> Game.at(22));
        Game.press(Game.SOFT_LEFT);
        Game.until("grid", () -> racing() && Game.num("racePhase") == 1);
        assertEquals(0, Game.num("raceTime"));
        for (Object car : cars()) {
            assertTrue(Game.num(car, "z") < 0);
            assertEquals(1, lap(car));
            assertEquals(0, Game.num(car, "finishTime"));
            assertEquals(Game.num(car, "levelMax"), Game.num(car, "health"));
        }
    }

    @Test
    public void f_finishCode() throws Exception {
        // typed on the grid, during the countdown: every car still has its grid speed
        Game.type("34647");
        assertEquals("still the countdown", 1, Game.num("racePhase"));
        Game.press('4');
        Game.until("race results", () -> Game.at(10));
        int[] order = (int[]) Game.get("order");
        int points = 0;
        for (int k = 0; k < order.length; k++) {
            int time = Game.num(cars()[order[k]], "finishTime");
            assertTrue(time > 0);
            assertTrue(k == 0 || time >= Game.num(cars()[order[k - 1]], "finishTime"));
            points += Game.num(Game.member(cars()[k], "driver"), "points");
        }
        assertEquals(10 + 8 + 6 + 5 + 4 + 3 + 2 + 1, points);
        Game.press(Game.SOFT_LEFT);
        Game.until("the game still takes keys", () -> Game.at(2));
    }

    @Test
    public void g_outOfFuel() throws Exception {
        choose(0);
        warmUp();
        Game.until("first lesson", () -> Game.num("messageBox") != -1);
        Game.press(Game.FIRE);
        Game.put(me(), "fuel", 0);
        Game.until("out of fuel", () -> Game.num("messageBox") != -1);
        assertEquals(((String[]) Game.get("strings"))[112], Game.get("itemText"));
        Game.press(Game.FIRE);
        Game.until("mode menu", () -> Game.at(3));
        assertEquals(0, Game.num("playMenuFocus"));
    }

    @Test
    public void h_quitToMainMenu() throws Exception {
        warmUp();
        pause();
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.until("quit question", () -> Game.at(21));
        Game.press(Game.SOFT_LEFT);
        Game.until("loading", () -> Game.screen() == 5);
        Game.until("main menu", () -> Game.at(2));
        assertEquals(0, Game.num("racePhase"));
        assertEquals(0, Game.mode());
        assertNull(Game.get("pixels"));
        // the race's arrays and sprite palettes are all released
        for (int[] kept : (int[][]) Game.get("palettes")) {
            assertNull(kept);
        }
        assertEquals(70, Game.num("musicTrack"));
    }
}
