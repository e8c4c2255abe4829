/*
 * Races with tilt steering on a phone that reports a motion sensor, feeding readings through the
 * emulator's sensor Connection and reading the game's fields back by reflection. The tests share
 * one warm-up race and depend on running in order: a answers the tilt question and leaves tilt
 * steering on, b turns it off through the options and resumes, c needs no race input, and d
 * switches tilt back on by setting the field directly. Each test waits with race(), which clears
 * tutorial messages on every poll so a pending message cannot hold the race while the check waits.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sensor.Connection;

/**
 * Tilt steering (J6) and the rotated race view (J7), with the sensor present: the readings go
 * through the sensor stand-in to the game's SensorReader. One warm-up race serves every test, in
 * name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TiltTest {
    /**
     * Fixed-point 1.0 for steer and brake, so -95 * ONE / 255 is -24415 after integer division.
     */
    static final int ONE = 65536;

    @BeforeClass
    public static void startWithSensor() throws Exception {
        // Set before the game starts; the options test in b relies on the tilt row that only shows
        // with a sensor.
        System.setProperty("microedition.sensor.version", "1.0");
        Game.toMainMenu();
    }

    @Test
    public void a_answeringYesSteersByTiltAndNotByKeys() throws Exception {
        Game.press(Game.FIRE); // Play
        Game.until("play list", () -> Game.at(3));
        Game.press(Game.FIRE); // Warm-up
        Game.until("tilt question in the countdown", () -> Game.screen() == 1 && !Game.fading()
                && (Integer) Game.get("racePhase") == 1 && (Boolean) Game.get("pendingDialog"));
        // An unchanged stateTime after 600 ms shows the countdown stays frozen while the question
        // is open.
        int step = (Integer) Game.get("stateTime");
        Thread.sleep(600);
        assertEquals("the countdown holds", step, Game.get("stateTime"));
        Game.press(Game.FIRE); // Yes
        // Read right after the press, without polling.
        assertEquals(true, Game.get("tiltSteering"));
        race("racing", () -> (Integer) Game.get("racePhase") == 2);

        // A left-leaning reading at z 700 steers without braking; z 400 and z 300 below show the
        // brake.
        feed(-200, 900, 700);
        race("left tilt", () -> steer() < 0);
        assertEquals(-95 * ONE / 255, steer());
        int time = (Integer) Game.get("raceTime");
        // raceTime moving on proves the race ran during the hold, so the unchanged steer means the
        // key was ignored.
        Game.hold(Game.RIGHT, 400);
        assertTrue((Integer) Game.get("raceTime") > time);
        assertEquals("the right key does not steer", -95 * ONE / 255, steer());

        feed(200, 900, 700);
        race("right tilt", () -> steer() > 0);
        assertEquals(95 * ONE / 255, steer());
        // tilted toward the player (z < 600): it brakes, and steers as it would without the brake
        feed(-200, 900, 400);
        race("left tilt with brake", () -> steer() < 0);
        assertEquals(-95 * ONE / 255, steer());
        // 170 * ONE / 255 is 43690, against a full ONE at z 300 below.
        assertEquals(170 * ONE / 255, Game.member(player(), "brake"));
        // held straight up: no sideways part, so it does not steer; z 300 brakes fully
        feed(0, 900, 300);
        race("straight up", () -> steer() == 0);
        assertEquals(ONE, Game.member(player(), "brake"));
    }

    @Test
    public void b_sidewaysReadingsTurnTheRaceViewAndTheKeys() throws Exception {
        // A large x with y under 100 turns the view, and the screen size and back buffer swap to
        // 220 by 176.
        feed(700, 50, 700);
        race("turned view", () -> rotation() == 1);
        assertEquals(220, Game.get("screenWidth"));
        assertEquals(176, Game.get("screenHeight"));
        assertEquals(220, ((Image) Game.get("backBuffer")).getWidth());
        feed(700, -200, 700); // tilted to the turned screen's right
        race("right tilt when turned", () -> steer() > 0);

        // The press is retried on each poll, and only while the race shows with no fade and no
        // message, until the in-game menu (state 20) appears.
        race("in-game menu", () -> {
            if (Game.screen() == 1 && !Game.fading() && (Integer) Game.get("messageBox") == -1) {
                Game.press(Game.SOFT_LEFT);
            }
            return Game.at(20);
        });
        assertEquals("menus stay upright", 0, rotation());
        assertEquals(176, Game.get("screenWidth"));
        // Arguments to choose are action codes from indexList, not row positions.
        choose(12);
        Game.until("options", () -> Game.at(16));
        assertEquals("the tilt row shows with a sensor", 5, Array.getLength(Game.get("labels")));
        choose(36);
        assertEquals(false, Game.get("tiltSteering"));
        Game.press(Game.SOFT_RIGHT);
        Game.until("in-game menu", () -> Game.at(20));
        choose(5);
        Game.until("race turned again", () -> Game.screen() == 1 && !Game.fading() && rotation() == 1);

        // Tilt is now off, so keys steer; in rotation 1, UP maps to bit 4, which is LEFT when
        // upright.
        holdUntil(Game.UP, () -> steer() < 0); // up on the keypad is left on the turned screen
        feed(-700, 50, 700);
        race("turned the other way", () -> rotation() == 2);
        holdUntil(Game.UP, () -> steer() > 0);
        feed(50, 900, 700);
        race("upright", () -> rotation() == 0);
        assertEquals(176, Game.get("screenWidth"));
        assertEquals(220, Game.get("screenHeight"));
    }

    @Test
    public void c_directionNeedsSixHundredOnOneAxisAndUnderAHundredOnTheOther() throws Exception {
        // A reading that turns the view needs one axis at 600 or more and the other under 100;
        // otherwise the direction stays, so (599, 99) and (600, 100) keep 0.
        int[][] steps = { // x, y, direction after it
            {599, 99, 0}, {600, 100, 0}, {600, 99, 1}, {-599, 50, 1}, {100, 600, 1}, {99, 599, 1},
            {-600, -99, 2}, {-99, -600, 2}, {99, 600, 0}, {-600, 99, 2}, {-99, 700, 0}};
        for (int[] s : steps) {
            feed(s[0], s[1], 700);
            assertEquals(s[0] + "," + s[1], s[2], Game.get("sensorRotation"));
        }
    }

    @Test
    public void d_readingsAndKeysFollowTheRotation() throws Exception {
        // Set directly because b left tilt steering off.
        Game.set("tiltSteering", true);
        // per rotation: a sideways reading to reach it, then one that is (200, 700) on its screen
        int[][] turns = {{50, 900, 200, 700}, {700, 50, 700, -200}, {-700, 50, -700, 200}};
        int upright = 0;
        for (int r = 0; r < 3; r++) {
            int[] t = turns[r];
            feed(t[0], t[1], 700);
            final int want = r;
            race("rotation " + r, () -> rotation() == want);
            feed(t[2], t[3], 700);
            int bits = (Integer) Game.get("tiltInput");
            if (r == 0) {
                upright = bits;
                // 131 << 4 is 2096; later rotations must match it, so readings are judged in the
                // turned screen's frame.
                assertEquals("right, bits 4-11", 131 << 4, bits);
            } else {
                assertEquals("rotation " + r, upright, bits);
            }
        }
        // 255 << 4 is 4080, the full reading.
        feed(200, 700, 700); // the upright reading, on the screen turned this way: past 30 degrees
        assertEquals(255 << 4, Game.get("tiltInput"));
        Game.set("tiltSteering", false);
        // With tilt off, even a braking reading leaves tiltInput at 0.
        feed(-700, 200, 400);
        assertEquals("no tilt steering: no reading", 0, Game.get("tiltInput"));

        // keys: up, down, left, right, fire, 1, 3, 7, 9 per rotation
        int[] codes = {Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT, Game.FIRE, '1', '3', '7', '9'};
        // One row per rotation, in codes order; FIRE stays 16 in all, and 0 means the key gives no
        // input bit.
        int[][] bits = {{1, 2, 4, 8, 16, 6, 10, 0, 0}, {4, 8, 2, 1, 16, 0, 6, 0, 10}, {8, 4, 1, 2, 16, 10, 0, 6, 0}};
        // Loaded through the game's class loader so it is the GameCanvas the running game uses;
        // mapKey is static, hence invoke(null, ...).
        Method mapKey = Game.type.getClassLoader().loadClass("GameCanvas").getDeclaredMethod("mapKey", int.class);
        mapKey.setAccessible(true);
        // Runs 2, 1, 0 so the view ends upright.
        for (int r : new int[] {2, 1, 0}) {
            int[] t = turns[r];
            feed(t[0], t[1], 700);
            final int want = r;
            race("rotation " + r, () -> rotation() == want);
            for (int k = 0; k < codes.length; k++) {
                assertEquals("rotation " + r + " key " + codes[k], bits[r][k], mapKey.invoke(null, codes[k]));
            }
        }
    }

    static void feed(int x, int y, int z) {
        assertTrue("the game listens to the sensor", Connection.setReading(x, y, z));
    }

    static Object player() throws Exception {
        return Array.get(Game.get("players"), (Integer) Game.get("playerIndex"));
    }

    static int steer() throws Exception {
        return (Integer) Game.member(player(), "steer");
    }

    static int rotation() throws Exception {
        return (Integer) Game.call("getRotation");
    }

    /** Answers a tutorial message, which holds the race, as a player would. */
    static void dismiss() throws Exception {
        if ((Integer) Game.get("messageBox") != -1 && !Game.fading()) {
            Game.press(Game.FIRE);
        }
    }

    static void race(String what, Game.Check check) throws Exception {
        Game.until(what, () -> {
            dismiss();
            return check.ok();
        });
    }

    /**
     * The release in finally keeps a timed-out wait from leaving the key held.
     */
    static void holdUntil(int key, Game.Check check) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(key);
        try {
            race("key " + key, check);
        } finally {
            da.keyReleased(key);
        }
    }

    static int focused() throws Exception {
        int[] actions = (int[]) Game.get("indexList");
        // floorMod wraps a focus index outside the list, so -1 with 5 actions gives index 4.
        return actions[Math.floorMod((Integer) Game.get("focusIndex"), actions.length)];
    }

    /** Focuses the list row with this action and selects it. */
    static void choose(int action) throws Exception {
        // After at most 8 DOWN presses, FIRE selects whatever row has focus, even when the action
        // was not found.
        for (int i = 0; i < 8 && focused() != action; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }
}
