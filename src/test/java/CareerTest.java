/*
 * Drives one running game through its menus and checks the single-race and career flows, reading
 * and setting its fields and calling its methods by name through the Game helper. All tests share
 * that game and run in name order, so each one starts on the screen, options and saved data the
 * previous one left behind. The static helpers wrap the common steps: pressAt presses a key and
 * waits for a menu state, code types key sequences with pauses, and race waits for the green light
 * before typing one. Several tests change data kept in RecordStore, and b2 restarts the MIDlet to
 * check that this data survives.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Single race and career (J12-J20, J22, J23, J32-J34), played through the menus in one game;
 * the methods run in name order and each goes on from where the last one stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    /**
     * Key sequence that race() types to end a session at once; a5, a6, b1 and b3 use it.
     */
    static final String FINISH = "346474";

    /**
     * Blocks until Game.at reports the state, with 40000 passed to Game.until as its limit.
     */
    static void waitState(int state) throws Exception {
        Game.until("state " + state, () -> Game.at(state), 40000);
    }

    /**
     * Most menu steps use this, so the next assertion reads the screen the key led to and not the
     * one being left.
     */
    static void pressAt(int key, int state) throws Exception {
        Game.press(key);
        waitState(state);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) Game.get(name);
    }

    /**
     * java.lang.reflect.Array.get works on arrays of any element type, so the same helper reads
     * players, drivers and strings.
     */
    static Object item(String array, int i) throws Exception {
        return Array.get(Game.get(array), i);
    }

    /**
     * Writes an int field even when it is private; getDeclaredField finds only fields declared on
     * the object's own class, such as an Actor's z or points.
     */
    static void put(Object o, String field, int v) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(o, v);
    }

    /**
     * Entry i of the game's strings array, used to build the messages that the tests compare
     * against.
     */
    static String text(int i) throws Exception {
        return (String) item("strings", i);
    }

    /**
     * First index of v, or -1; used to find a menu entry by its id and the player's row by its
     * font value 1.
     */
    static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** Types a cheat code; the game counts code keys as they arrive, so no frame wait is needed. */
    static void code(String keys) throws Exception {
        // Each key is held 20 then followed by a 30 ms gap; the final 100 ms sleep gives the game
        // time to act on the last key before any assertion runs.
        for (char c : keys.toCharArray()) {
            Game.hold(c, 20);
            Thread.sleep(30);
        }
        Thread.sleep(100);
    }

    /** Waits for the green light of a session, then ends it with the FINISH code (J31). */
    static void race(String code) throws Exception {
        // Typing starts only when all three conditions hold: screen 1, racePhase 2 and no fade; a7
        // passes an empty code and so only waits for the start.
        Game.until("racing", () -> Game.screen() == 1 && Game.num("racePhase") == 2 && !Game.fading(), 40000);
        code(code);
    }

    /**
     * The player's car; its driver member holds the name and points.
     */
    static Object player() throws Exception {
        return Game.call("getPlayerActor");
    }

    /**
     * Results table text; column 1 holds names and column 2 holds gaps or points, depending on the
     * screen.
     */
    static String cell(int row, int col) throws Exception {
        return ((String[][]) Game.get("cells"))[row][col];
    }

    /** The table's highlighted rows must be exactly the player's. */
    static void playerRowOnly(int row) throws Exception {
        // rowFonts is 1 for a highlighted row and 0 for any other, so exactly one row may be 1.
        int[] fonts = ints("rowFonts");
        for (int r = 0; r < fonts.length; r++) {
            assertEquals("row " + r, r == row ? 1 : 0, fonts[r]);
        }
    }

    @Test
    public void a1_singleRaceNeedsAnUnlockThenNameEntry() throws Exception {
        Game.toMainMenu();
        pressAt(Game.FIRE, 3);
        // Single race is found by its id 21 in indexList, since its position in the menu is not
        // fixed.
        int single = indexOf(ints("indexList"), 21);
        assertFalse("Single race locked on a first start", ((boolean[]) Game.get("enabled"))[single]);
        // While single race is locked, UP leaves focus on entry 0; after the unlock the same press
        // lands on it, so focus skips disabled entries.
        Game.press(Game.UP);
        assertEquals(0, Game.call("focusOffset"));
        pressAt(Game.SOFT_RIGHT, 2);
        code("865625732663"); // UNLOCKSECOND
        assertEquals(1, ints("unlockedLevels")[1]);
        pressAt(Game.FIRE, 3);
        Game.press(Game.UP);
        assertEquals(single, Game.call("focusOffset"));
        pressAt(Game.FIRE, 4);
        assertEquals(1, Game.num("sessionType"));
        Game.press(Game.SOFT_LEFT); // an empty name is refused
        Thread.sleep(500);
        assertTrue(Game.at(4));
        // Repeated presses of one key cycle through its letters, and a 1200 ms pause commits the
        // letter, which gives the buffer checked below.
        Game.type("555");
        Thread.sleep(1200);
        Game.type("666");
        Thread.sleep(1200);
        Game.type("2");
        assertEquals("LOA", Game.get("inputBuffer").toString());
        Game.press(Game.CLEAR);
        assertEquals("LO", Game.get("inputBuffer").toString());
        pressAt(Game.SOFT_LEFT, 5);
        assertEquals("LO", Game.get("playerName"));
        // The name is stored at once: record 1 of SettingsStore holds an int and a boolean before
        // the UTF name, so both are skipped.
        RecordStore rs = RecordStore.openRecordStore("SettingsStore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        in.readInt();
        in.readBoolean();
        assertEquals("LO", in.readUTF());
    }

    @Test
    public void a2_teamThenTrackListWithLockedTracks() throws Exception {
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        pressAt(Game.FIRE, 6);
        // Two DOWNs from the first team pick team 2, and the player's car and driver are set to
        // it.
        assertEquals(2, Game.num("playerTeam"));
        assertEquals(2, Game.call("getPlayerTeam"));
        Object me = Game.member(player(), "driver");
        assertEquals("LO", Game.member(me, "name"));
        // 22 drivers spread over 11 teams must give exactly two per team.
        int[] drivers = new int[11];
        for (int i = 0; i < 22; i++) {
            drivers[Game.num(item("drivers", i), "team")]++;
        }
        for (int t = 0; t < 11; t++) {
            assertEquals("drivers of team " + t, 2, drivers[t]);
        }
        boolean[] enabled = (boolean[]) Game.get("enabled");
        // Of the 18 tracks, only track 1 (unlocked in a1) may be selectable.
        for (int i = 0; i < 18; i++) {
            assertEquals("track " + i, i == 1, enabled[i]);
        }
        Game.press(Game.DOWN);
        Game.press(Game.DOWN); // focus does not move onto a locked track
        assertEquals(1, Game.call("focusOffset"));
        pressAt(Game.FIRE, 7);
        assertEquals(1, Game.num("currentLevel"));
    }

    @Test
    public void a3_trackInfoShowsNoBestTimeYet() throws Exception {
        String info = (String) Game.get("infoText");
        assertTrue(info, info.startsWith(text(128)));
        // With no best time recorded, the info text ends with string 49 and an empty time.
        assertTrue(info, info.endsWith(text(49) + " --:--.--"));
        int weather = Game.num("weather");
        assertTrue(weather >= 0 && weather <= 2);
        assertEquals(weather, Game.num("infoWeather"));
    }

    @Test
    public void a4_garageChangesTheCarForTheNextSession() throws Exception {
        pressAt(Game.FIRE, 8);
        assertEquals(6, Game.mode());
        // Each hold is followed by a 400 ms wait so the garage handles one move before the next,
        // which yields the upgrade levels and bonuses checked below.
        Game.hold(Game.RIGHT, 150);
        Thread.sleep(400);
        Game.hold(Game.DOWN, 150);
        Thread.sleep(400);
        Game.hold(Game.LEFT, 150);
        Thread.sleep(400);
        assertArrayEquals(new int[]{2, 0}, ints("upgradeLevels"));
        assertArrayEquals(new int[]{-1, -2, 1, 2}, ints("statBonuses"));
        Game.press(Game.FIRE);
        Game.until("qualifying", () -> Game.screen() == 1 && Game.num("gameMode") == 2, 40000);
        // Stats are 16.16 fixed point with 65536 as baseline, so the bonuses show up once
        // qualifying starts: 73400 is about 1.12 and 62916 is 0.96.
        assertArrayEquals(new int[]{62916, 60949, 73400, 60949}, (int[]) Game.member(player(), "stats"));
    }

    @Test
    public void a5_qualifyingResultsThenTheGridInThatOrder() throws Exception {
        race(FINISH);
        waitState(9);
        // Copied so that this session's order is kept for the grid check after the race session
        // starts.
        int[] order = ints("order").clone();
        int last = 0;
        for (int row = 0; row < order.length; row++) {
            Object car = item("players", order[row]);
            // Rows must be sorted by finish time, and each row must name the driver of its car.
            assertTrue(Game.num(car, "finishTime") >= last);
            last = Game.num(car, "finishTime");
            assertEquals(Game.member(Game.member(car, "driver"), "name"), cell(row, 1));
        }
        playerRowOnly(indexOf(order, 0));
        pressAt(Game.FIRE, 8);
        assertEquals(5, Game.mode());
        // Each setup must open on its first row, even after a4 moved the cursor.
        assertEquals(0, Game.num("upgradeCursor")); // each setup starts on its first row
        Game.press(Game.FIRE);
        Game.until("grid", () -> Game.screen() == 1 && Game.num("racePhase") == 1 && Game.num("gameMode") == 0, 40000);
        for (int p = 1; p < order.length; p++) {
            // placeOnGrid puts place p at z = -ROW*(p/2+1) - (p&1)*ROW/2, for example -3.0, -4.5
            // and -6.0 for places 0 to 2, so each better qualifier stands strictly further
            // forward.
            assertTrue("grid place " + p, Game.num(item("players", order[p - 1]), "z") > Game.num(item("players", order[p]), "z"));
        }
    }

    @Test
    public void a6_raceResultsUnlockAndBestTime() throws Exception {
        race(FINISH);
        waitState(10);
        int[] order = ints("order");
        int lastTime = 0;
        int lastGap = -1;
        for (int row = 0; row < order.length; row++) {
            int time = Game.num(item("players", order[row]), "finishTime");
            assertTrue(time >= lastTime);
            lastTime = time;
            // A gap such as "+1.23" is stripped to 123; gaps must rise strictly from the first
            // row, since the start value is -1.
            int gap = Integer.parseInt(cell(row, 2).replace("+", "").replace(".", ""));
            assertTrue(cell(row, 2), gap > lastGap);
            lastGap = gap;
        }
        playerRowOnly(indexOf(order, 0));
        // The first finish on a track becomes its best time.
        assertEquals(Game.num(player(), "finishTime"), ints("bestTimes")[1]);
        pressAt(Game.FIRE, 2);
        assertEquals(0, Game.mode());
    }

    @Test
    public void a7_beatingTheBestTimeShowsTheMargin() throws Exception {
        // Opens the options, turns qualifying off and goes back, so this race starts without a
        // qualifying session.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        pressAt(Game.FIRE, 16);
        Game.press(Game.FIRE); // qualifying off
        pressAt(Game.SOFT_RIGHT, 2);
        assertFalse((Boolean) Game.get("qualifyingOn"));
        Game.press(Game.UP);
        Game.press(Game.UP);
        pressAt(Game.FIRE, 3);
        pressAt(Game.FIRE, 4);
        assertEquals("LO", Game.get("inputBuffer").toString());
        pressAt(Game.SOFT_LEFT, 5);
        pressAt(Game.FIRE, 6);
        Game.press(Game.DOWN);
        pressAt(Game.FIRE, 7);
        int best = ints("bestTimes")[1];
        // Now that a best time exists, the info text ends with it, formatted by the game's
        // formatTime.
        assertTrue(((String) Game.get("infoText")).endsWith(" " + Game.call("formatTime", best)));
        pressAt(Game.FIRE, 8);
        assertEquals(5, Game.mode());
        Game.press(Game.FIRE);
        race("");
        int length = Game.num("trackLength");
        Object car = player();
        // z = 3*length - 8192 is 0.125 short of the end of lap 3, where getLap gives 3. The car's
        // own moves carry it over, and the placement repeats until checkEnd sets a finishTime,
        // which gives a time below the record.
        Game.until("record message", () -> {
            if (Game.num(car, "finishTime") == 0) {
                put(car, "z", 3 * length - 8192);
            }
            return (Boolean) Game.call("isMessageShown");
        }, 20000);
        int time = Game.num(car, "finishTime");
        assertTrue(time < best);
        // Message 115 with %1 replaced by the formatted margin, best minus new time.
        assertEquals(((String) Game.call("replaceAll", text(115), "%1", Game.call("formatTime", best - time))),
                Game.get("itemText"));
        Game.press(Game.FIRE);
        waitState(10);
        assertEquals(time, ints("bestTimes")[1]);
        // the rule: a slower time keeps the record, a track without one takes any time
        assertEquals(-1, Game.call("getImprovement", 1, time + 1));
        assertEquals(0, Game.call("getImprovement", 5, 99999));
        pressAt(Game.FIRE, 2);
    }

    @Test
    public void b1_newCareerRoundOnePointsAndStandings() throws Exception {
        code("865625927687"); // UNLOCKWARMUP
        assertEquals(1, ints("unlockedLevels")[18]);
        pressAt(Game.FIRE, 3);
        Game.press(Game.UP);
        pressAt(Game.FIRE, 4);
        assertEquals(2, Game.num("sessionType"));
        pressAt(Game.SOFT_LEFT, 5);
        pressAt(Game.FIRE, 7);
        assertEquals(0, Game.num("currentLevel"));
        // Track 0 stays locked until its round has been finished.
        assertEquals(0, ints("unlockedLevels")[0]);
        pressAt(Game.FIRE, 8);
        Game.press(Game.FIRE);
        race(FINISH);
        waitState(10);
        assertEquals(1, Game.num("careerRaces"));
        assertEquals(1, ints("unlockedLevels")[0]); // a finished round unlocks its track
        int[] order = ints("order");
        // Places 1 to 8 score 10, 8, 6, 5, 4, 3, 2 and 1; every later place scores nothing.
        int[] weights = {10, 8, 6, 5, 4, 3, 2, 1};
        for (int place = 0; place < order.length; place++) {
            Object driver = Game.member(item("players", order[place]), "driver");
            assertEquals("place " + place, place < 8 ? weights[place] : 0, Game.num(driver, "points"));
        }
        pressAt(Game.FIRE, 11);
        assertEquals("10", cell(0, 2));
        int[] own = new int[22];
        for (int row = 0; row < 22; row++) {
            own[row] = Integer.parseInt(cell(row, 2));
            assertTrue(row == 0 || own[row] <= own[row - 1]);
        }
        playerRowOnly(indexOf(ints("rowFonts"), 1));
        assertEquals(Game.get("playerName"), cell(indexOf(ints("rowFonts"), 1), 1));
        pressAt(Game.FIRE, 12);
        int sum = 0;
        for (int row = 0; row < 11; row++) {
            int team = Integer.parseInt(cell(row, 2));
            assertTrue(row == 0 || team <= Integer.parseInt(cell(row - 1, 2)));
            sum += team;
        }
        // After one round the team totals hold every point handed out: 10+8+6+5+4+3+2+1 = 39.
        assertEquals(39, sum);
        int mine = indexOf(ints("rowFonts"), 1);
        playerRowOnly(mine);
        // The player's highlighted team row must carry the name of team 0.
        assertEquals(Game.call("getTeamName", 0), cell(mine, 1));
        pressAt(Game.FIRE, 7);
        // Leaving the standings moves the career on to the next round's track.
        assertEquals(1, Game.num("currentLevel"));
    }

    /** Leaves through the game's Exit and starts a new copy of the MIDlet; RMS stays. */
    static void restart() throws Exception {
        // Exit asks for confirmation in state 24; the wait ends once the running MIDlet is no
        // longer the game's class.
        pressAt(Game.SOFT_RIGHT, 24);
        Game.press(Game.SOFT_LEFT);
        Game.until("exit", () -> MIDletBridge.getCurrentMIDlet().getClass() != Game.type);
        Game.restart();
        Game.toMainMenu();
    }

    @Test
    public void b2_continueCareerAfterARestart() throws Exception {
        pressAt(Game.SOFT_RIGHT, 20);
        Game.press(Game.UP);
        // Focus must rest on the menu entry with id 40 before it is chosen.
        assertEquals(40, ints("indexList")[(Integer) Game.call("focusOffset")]);
        pressAt(Game.FIRE, 21);
        pressAt(Game.SOFT_LEFT, 2);
        // Points, unlocks and best times are snapshotted here and compared after the restart.
        int[] points = new int[22];
        for (int i = 0; i < 22; i++) {
            points[i] = Game.num(item("drivers", i), "points");
        }
        int[] unlocks = ints("unlockedLevels").clone();
        int[] times = ints("bestTimes").clone();
        restart();
        assertArrayEquals(unlocks, ints("unlockedLevels"));
        assertArrayEquals(times, ints("bestTimes"));
        assertEquals("LO", Game.get("playerName"));
        pressAt(Game.FIRE, 3);
        Game.press(Game.DOWN);
        pressAt(Game.FIRE, 14);
        pressAt(Game.SOFT_LEFT, 7);
        assertEquals(2, Game.num("sessionType"));
        assertEquals(1, Game.num("currentLevel"));
        // Continuing a career sets team 0 and round 1 from the saved data, not from the
        // single-race choices.
        assertEquals(0, Game.num("playerTeam"));
        for (int i = 0; i < 22; i++) {
            assertEquals(points[i], Game.num(item("drivers", i), "points"));
        }
    }

    @Test
    public void b3_endSeasonThenTheFinalPosition() throws Exception {
        pressAt(Game.FIRE, 8);
        Game.press(Game.FIRE);
        race("363732766"); // ENDSEASON
        waitState(10);
        // The season-ending code leaves only the final round: 17 races counted, track 16 unlocked
        // and track 17 next.
        assertEquals(17, Game.num("careerRaces"));
        assertEquals(1, ints("unlockedLevels")[16]);
        pressAt(Game.FIRE, 11);
        pressAt(Game.FIRE, 12);
        pressAt(Game.FIRE, 7);
        assertEquals(17, Game.num("currentLevel"));
        pressAt(Game.FIRE, 8);
        Game.press(Game.FIRE);
        race(FINISH);
        waitState(10);
        pressAt(Game.FIRE, 11);
        pressAt(Game.FIRE, 12);
        pressAt(Game.FIRE, 13);
        int own = Game.num(Game.member(player(), "driver"), "points");
        // Rank is 1 plus the number of drivers with more points, so tied drivers share a rank; for
        // example, 5 drivers ahead give rank 6.
        int rank = 1;
        for (int i = 0; i < 22; i++) {
            rank += Game.num(item("drivers", i), "points") > own ? 1 : 0;
        }
        // Only four icon entries exist, so any rank of 4 or worse uses the last one.
        int entry = Math.min(rank, 4) - 1;
        assertEquals(ints("placeIconSheets")[entry], Game.num("placeIconSheet"));
        assertEquals(ints("placeIconFrames")[entry], Game.num("placeIconFrame"));
        assertEquals(Game.call("replaceAll", text(62), "%1", "" + rank), Game.get("seasonText"));
        pressAt(Game.FIRE, 2);
        assertEquals(0, Game.mode());
    }

    @Test
    public void b4_careerStoreRoundTrip() throws Exception {
        Game.set("careerRaces", 5);
        for (int i = 0; i < 22; i++) {
            put(item("drivers", i), "points", 100 + i);
        }
        ints("bestTimes")[3] = 12345;
        int[] unlocks = ints("unlockedLevels").clone();
        // Save, then wipe and alter the live values, so that only loadCareer can bring them back.
        Game.call("saveCareer");
        Game.call("clearScores");
        Game.set("careerRaces", 0);
        Game.set("playerTeam", 7);
        Game.call("loadCareer");
        assertArrayEquals(unlocks, ints("unlockedLevels"));
        assertEquals(12345, ints("bestTimes")[3]);
        assertEquals(5, Game.num("careerRaces"));
        // Loading derives the current round from careerRaces (5 gives 5) and resets the team to 0.
        assertEquals(5, Game.num("currentLevel"));
        assertEquals(0, Game.num("playerTeam"));
        for (int i = 0; i < 22; i++) {
            assertEquals(100 + i, Game.num(item("drivers", i), "points"));
        }
    }

    @Test
    public void b5_unlockCodes() throws Exception {
        int[] saved = ints("unlockedLevels").clone();
        code("8656256663"); // UNLOCKNONE: unlocks and best times cleared, not saved
        assertArrayEquals(new int[19], ints("unlockedLevels"));
        assertArrayEquals(new int[19], ints("bestTimes"));
        // Reloading brings the earlier unlocks back, so the clearing code did not save.
        Game.call("loadCareer");
        assertArrayEquals(saved, ints("unlockedLevels"));
        code("8656256663");
        code("8656255278"); // UNLOCKLAST
        int[] last = new int[19];
        last[17] = 1;
        // After a clear, this code unlocks only track 17.
        assertArrayEquals(last, ints("unlockedLevels"));
        code("0865625255"); // UNLOCKALL after a key that ends every code in progress
        Game.call("clearScores");
        // Clearing and then reloading still shows all 19 tracks unlocked, so this code saved its
        // result.
        Game.call("loadCareer");
        for (int i = 0; i < 19; i++) {
            assertEquals(1, ints("unlockedLevels")[i]);
        }
    }
}
