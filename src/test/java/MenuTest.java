/*
 * Tests run in name order against one running game, and each test starts from the screen and
 * settings the one before left, so reordering or skipping a test breaks the ones after it. The
 * helpers drive the real menus. moveTo and pick move the focus with key presses. option finds a
 * row by its action id in indexList rather than by position. settings reads the stored record back
 * from RMS. locked runs game methods under the canvas monitor so a frame cannot run halfway
 * through them.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Menus and settings (jobs J1-J5, J8-J10) on one game, in order: start, language, sound,
 * vibration, qualifying, quit, the next start, help, about, the rules, then a race for its music
 * and the in-game help, and text wrapped narrower than a letter. The game runs with a sensor, so
 * quitting has a sensor reader to close.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        // Set before Game.start, so the property is in place when the MIDlet starts.
        System.setProperty("microedition.sensor.version", "1.0");
        Game.start();
    }

    /**
     * Calls the game's static focusOffset with no arguments; the tests treat its result as the
     * focused row index.
     */
    static int focus() throws Exception {
        return (Integer) Game.call("focusOffset");
    }

    /** Moves the list focus down (wrapping) to the row and selects it with FIRE. */
    static void pick(int row) throws Exception {
        moveTo(row);
        Game.press(Game.FIRE);
    }

    /**
     * Presses DOWN at most 8 times, so it reaches any row only when the list wraps and has at most
     * 9 rows. For example, with focus on row 3 of a 5-row list and row 1 wanted, the presses go 4,
     * 0, 1 and then stop; an unreached row fails the assert.
     */
    static void moveTo(int row) throws Exception {
        for (int i = 0; i < 8 && focus() != row; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(row, focus());
    }

    /** Opens Options from the main menu and selects the row with this action. */
    static void option(int action) throws Exception {
        // Options is opened from main-menu row 2 only when it is not already on show, so
        // consecutive option calls stay inside Options.
        if (!Game.at(16)) {
            pick(2);
            Game.until("options", () -> Game.at(16));
        }
        // indexList holds the action id of each visible row; an action absent from it runs the
        // index off the end and fails with ArrayIndexOutOfBoundsException.
        int[] rows = (int[]) Game.get("indexList");
        int row = 0;
        while (rows[row] != action) {
            row++;
        }
        pick(row);
    }

    /**
     * A slot can hold null, which g_ and k_ check for, so callers must not assume a player exists.
     */
    static Player player(int slot) throws Exception {
        return (Player) ((Object[]) Game.get("soundPlayers"))[slot];
    }

    static String text(int i) throws Exception {
        return ((String[]) Game.get("strings"))[i];
    }

    static DataInputStream settings() throws Exception {
        // Opened with createIfNecessary false, so a missing store throws instead of yielding an
        // empty record; the fields follow the order given in j_rules.
        RecordStore rs = RecordStore.openRecordStore("SettingsStore", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    /**
     * Reads the row 21 pixels above the bottom of the emulator's display image and counts exact
     * fill-colour pixels; alpha is masked off so only RGB is compared.
     */
    static int barPixels() throws Exception {
        BufferedImage screen = (BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device
                .DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int n = 0;
        for (int x = 0; x < screen.getWidth(); x++) {
            n += (screen.getRGB(x, screen.getHeight() - 21) & 0xffffff) == 0x02a3e9 ? 1 : 0; // bar fill
        }
        return n;
    }

    static Thread canvasThread() throws Exception {
        // Loaded through the game's own class loader, because the test loader's copy of GameCanvas
        // would be a separate class with its own statics; the field is null once the game has
        // quit.
        java.lang.reflect.Field f = Game.type.getClassLoader().loadClass("GameCanvas").getDeclaredField("gameThread");
        f.setAccessible(true);
        return (Thread) f.get(null);
    }

    /** Runs game code from the test under the canvas lock, as the game thread runs its frames. */
    static Object locked(String method, Object... args) throws Exception {
        // Holds the same monitor the frames run under, so the game thread waits until the call
        // returns.
        synchronized (Game.get("canvas")) {
            return Game.call(method, args);
        }
    }

    @Test
    public void a_startShowsTheLoadingBarThenTheLanguageList() throws Exception {
        Game.until("loading screen", () -> Game.screen() == 5);
        Game.press(Game.FIRE); // keys during loading are ignored
        // Two waits: first for any fill, then for more fill than that first count, which shows the
        // bar grows rather than appearing full.
        Game.until("bar drawn", () -> barPixels() > 0);
        int bar = barPixels();
        Game.until("bar filling", () -> barPixels() > bar);
        Game.until("language list", () -> Game.at(0));
        // Five rows means five languages, which the wrap trace in b_ relies on.
        assertEquals(5, ((int[]) Game.get("indexList")).length);
        assertEquals(0, focus());
        assertEquals("Language", text(37));
        assertTrue(canvasThread().isAlive()); // frames go on past DeviceControl.setLights
    }

    @Test
    public void b_languageSwitchesTheTextsAndIsStored() throws Exception {
        // Row 1 is German, as the texts checked next show, and the settings record stores it as
        // language 1.
        pick(1);
        Game.until("sound question", () -> Game.at(1));
        assertEquals("Spielen", text(38));
        assertEquals(1, settings().readInt());
        Game.press(Game.FIRE); // yes, sound on
        Game.until("main menu", () -> Game.at(2));
        // Action 34 cycles the language on each FIRE: 1 goes to 2 (French), then four more presses
        // go 3, 4, 0 and back to 1; the focus stays on row 3 throughout.
        option(34);
        assertEquals("Jouer", text(38));
        for (int i = 0; i < 4; i++) {
            assertEquals(3, focus());
            Game.press(Game.FIRE);
        }
        assertEquals("Spielen", text(38));
        assertEquals(1, Game.get("languageIndex"));
    }

    @Test
    public void c_soundPlaysTheMenuMusicLoopedAndOffStopsIt() throws Exception {
        assertEquals(Player.STARTED, player(0).getState());
        // In MMAPI a loop count of -1 means the player loops indefinitely.
        assertEquals(-1, Game.member(player(0), "iLoopCount"));
        option(30);
        assertEquals(false, Game.get("musicOn"));
        assertNotEquals(Player.STARTED, player(0).getState());
        // The focus is still on the sound row, so FIRE turns the music back on.
        Game.press(Game.FIRE);
        assertEquals(Player.STARTED, player(0).getState());
        Object canvas = Game.get("canvas");
        java.lang.reflect.Method hide = canvas.getClass().getMethod("hideNotify");
        java.lang.reflect.Method show = canvas.getClass().getMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        // Called by reflection because these are the platform's visibility callbacks, which the
        // test cannot trigger by keys.
        hide.invoke(canvas); // hidden and shown again: resume restarts the selected track
        show.invoke(canvas);
        assertEquals(Player.STARTED, player(0).getState());
    }

    @Test
    public void d_vibrationTogglesVibratesWhenTurnedOnAndIsSavedOnLeaving() throws Exception {
        // lastVibrate holds a System time stamp, so a larger value means a vibration happened
        // after this point.
        long before = (Long) Game.get("lastVibrate");
        option(33);
        assertEquals(false, Game.get("vibrateOn"));
        assertEquals(before, Game.get("lastVibrate")); // off: no vibration
        Game.press(Game.FIRE);
        assertTrue((Long) Game.get("lastVibrate") > before);
        // The second FIRE turns vibration off again, so false is what SOFT_RIGHT then saves.
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        Game.until("main menu", () -> Game.at(2));
        DataInputStream record = settings();
        assertEquals(1, record.readInt());
        assertFalse(record.readBoolean());
    }

    @Test
    public void e_qualifyingTogglesAndIsSavedOnLeaving() throws Exception {
        assertEquals(true, Game.get("qualifyingOn"));
        option(35);
        assertEquals(false, Game.get("qualifyingOn"));
        assertTrue(((String[]) Game.get("labels"))[focus()].endsWith(text(65)));
        Game.press(Game.SOFT_RIGHT);
        Game.until("main menu", () -> Game.at(2));
        DataInputStream record = settings();
        // Skips the language, vibration and name fields to reach the qualifying flag.
        record.readInt();
        record.readBoolean();
        record.readUTF();
        assertFalse(record.readBoolean());
    }

    @Test
    public void f_quitAsksNoGoesBackYesEndsTheMidlet() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.until("exit question", () -> Game.at(24));
        Game.press(Game.SOFT_RIGHT);
        Game.until("main menu", () -> Game.at(2));
        // Captured before quitting, because the static is cleared once the game ends.
        Thread frames = canvasThread();
        // setReading returns true only while a sensor connection is open, which proves the game
        // has a reader to close.
        assertTrue(org.microemu.cldc.sensor.Connection.setReading(0, 0, 0));
        Game.press(Game.SOFT_RIGHT);
        Game.until("exit question", () -> Game.at(24));
        // On the exit question SOFT_LEFT answers yes and SOFT_RIGHT answers no, as the first round
        // above shows.
        Game.press(Game.SOFT_LEFT);
        frames.join(2000);
        assertFalse(frames.isAlive());
        assertNull(canvasThread());
        assertFalse(org.microemu.cldc.sensor.Connection.setReading(0, 0, 0)); // sensor closed
        assertNotEquals(Player.STARTED, player(0).getState());
        Game.until("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() == null
                || MIDletBridge.getCurrentMIDlet().getClass() != Game.type);
    }

    @Test
    public void g_theNextStartReadsTheSettingsBack() throws Exception {
        // The new class loader gives fresh statics, so everything asserted below comes from the
        // RMS record kept from the run before.
        Game.restart();
        Game.until("language list", () -> Game.at(0));
        // The focus starts on the stored language, 1; UP then FIRE picks language 0, English.
        assertEquals(1, focus());
        assertEquals(false, Game.get("vibrateOn"));
        assertEquals(false, Game.get("qualifyingOn"));
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.until("sound question", () -> Game.at(1));
        Game.press(Game.SOFT_RIGHT); // no: nothing plays
        Game.until("main menu", () -> Game.at(2));
        assertEquals("Play", text(38));
        // The menu track stays selected even when sound is off; only the player is left stopped or
        // absent.
        assertEquals(70, Game.get("musicTrack"));
        assertTrue(player(0) == null || player(0).getState() != Player.STARTED);
    }

    @Test
    public void h_helpPagesWrapScrollAndGoBack() throws Exception {
        pick(3);
        Game.until("help", () -> Game.at(17));
        assertEquals(5, ((String[]) Game.get("optionNames")).length);
        // Held rather than pressed, so any repeat-scroll would show; the target stays 0 at the
        // top.
        Game.hold(Game.UP, 400); // already at the top: stays
        assertEquals(0, Game.get("sliderTarget"));
        // The pages wrap both ways: LEFT from page 0 goes to 4, and FIRE from 4 goes to 0.
        Game.press(Game.LEFT);
        assertEquals(4, Game.get("optionIndex"));
        Game.press(Game.FIRE);
        assertEquals(0, Game.get("optionIndex"));
        for (int i = 0; i < 3; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(3, Game.get("optionIndex"));
        assertEquals(true, Game.get("textScrolls"));
        // Only page 3 has text long enough to scroll; the longer UP hold gives it time to return
        // all the way to 0.
        Game.hold(Game.DOWN, 400);
        Game.until("scrolled", () -> (Integer) Game.get("sliderPos") > 0);
        Game.hold(Game.UP, 1500);
        Game.until("scrolled back", () -> (Integer) Game.get("sliderPos") == 0);
        Game.press(Game.SOFT_RIGHT);
        Game.until("main menu", () -> Game.at(2));
    }

    @Test
    public void i_aboutHasTwoPagesAndGoesBack() throws Exception {
        pick(4);
        Game.until("about", () -> Game.at(18));
        assertEquals(2, ((String[]) Game.get("optionNames")).length);
        // With two pages, RIGHT wraps from 1 back to 0.
        Game.press(Game.RIGHT);
        assertEquals(1, Game.get("optionIndex"));
        Game.press(Game.RIGHT);
        assertEquals(0, Game.get("optionIndex"));
        Game.press(Game.SOFT_RIGHT);
        Game.until("main menu", () -> Game.at(2));
    }

    @Test
    public void j_rules() throws Exception {
        // Settings record: int language, bool vibration, UTF name, bool qualifying.
        Game.set("languageIndex", 3);
        Game.set("vibrateOn", true);
        Game.set("playerName", "ABC");
        Game.set("qualifyingOn", false);
        locked("saveSettings");
        DataInputStream record = settings();
        assertEquals(3, record.readInt());
        assertTrue(record.readBoolean());
        assertEquals("ABC", record.readUTF());
        assertFalse(record.readBoolean());
        // A record out of range and cut short: the language is clamped, the rest keeps defaults.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Only language 9 and one boolean are written, so the name and qualifying flag are missing
        // from the record.
        out.writeInt(9);
        out.writeBoolean(false);
        RecordStore rs = RecordStore.openRecordStore("SettingsStore", false);
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
        // Command 1 reads the settings again. Language 9 is clamped to 4, the highest of the five,
        // vibration takes the stored false, and qualifying falls back to true.
        locked("dispatchCommand", 1);
        assertEquals(4, Game.get("languageIndex"));
        assertEquals(false, Game.get("vibrateOn"));
        assertEquals(true, Game.get("qualifyingOn"));
        // With no store at all, every field takes its default: language 0 and vibration on.
        RecordStore.deleteRecordStore("SettingsStore");
        locked("dispatchCommand", 1);
        assertEquals(0, Game.get("languageIndex"));
        assertEquals(true, Game.get("vibrateOn"));

        // A string table that fails to load keeps the old one.
        String[] paths = (String[]) Game.get("resourcePaths");
        String[] table = (String[]) Game.get("strings");
        // Entry 100 is the path loadStrings uses for language 1; it is put back right after the
        // failed load, then language 0 is loaded again for the later tests.
        paths[100] = "/missing";
        locked("loadStrings", 1);
        paths[100] = "/4";
        assertSame(table, Game.get("strings"));
        locked("loadStrings", 0);

        // Multi-tap: a key cycles its letters and wraps; a pause or another key commits; at most 7.
        Game.set("playerName", "");
        locked("showNameMenu", 0);
        Game.type("22222");
        assertEquals("A", Game.get("inputBuffer").toString());
        // Waits longer than the commit pause, so the pending A is committed.
        Thread.sleep(1300);
        // 2 starts a new A, and 3 commits it and starts D.
        Game.type("23");
        assertEquals("AAD", Game.get("inputBuffer").toString());
        // CLEAR removes the D. Then 4 to 8 add G, J, M, P and T for seven letters, and the 9 is
        // dropped at the limit.
        Game.press(Game.CLEAR);
        Game.type("456789");
        assertEquals("AAGJMPT", Game.get("inputBuffer").toString());

        // Menu wrap: up from the first row lands on the last; rows not yet open are skipped.
        locked("startFade", 25, 255, 0);
        Game.until("main menu", () -> Game.at(2));
        moveTo(0);
        Game.press(Game.UP);
        // Row 5 is the last open row of the main menu, reached by wrapping up from 0.
        assertEquals(5, focus());
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.until("mode menu", () -> Game.at(3));
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        assertEquals(0, focus());
    }

    @Test
    public void k_raceMusicLoopsAndTheInGameHelpReturnsToTheGameMenu() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.until("main menu", () -> Game.at(2));
        // g_ left sound off, so action 30 turns the music on for the race.
        option(30);
        Game.press(Game.SOFT_RIGHT);
        Game.until("main menu", () -> Game.at(2));
        pick(0);
        Game.until("mode menu", () -> Game.at(3));
        pick(0);
        Game.until("race", () -> Game.screen() == 1);
        // The player slot is the level's track id minus 70, the same offset under which the menu
        // track 70 sits in slot 0.
        int track = ((int[]) Game.get("levelMusic"))[(Integer) Game.get("levelIndex")] - 70;
        assertEquals(Player.STARTED, player(track).getState());
        assertEquals(-1, Game.member(player(track), "iLoopCount"));
        assertNull(player(0)); // the menu music was released
        Game.until("tilt question", () -> (Boolean) Game.call("isMessageShown"));
        // SOFT_RIGHT answers the tilt question, and SOFT_LEFT then opens the game menu.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_LEFT);
        Game.until("game menu", () -> Game.at(20));
        int[] rows = (int[]) Game.get("indexList");
        int help = 0;
        // The in-game help row is found by its action id 13, because the rows shown in the game
        // menu vary.
        while (rows[help] != 13) {
            help++;
        }
        pick(help);
        Game.until("help", () -> Game.at(23));
        Game.press(Game.SOFT_RIGHT);
        Game.until("game menu", () -> Game.at(20));
    }

    /**
     * The timeout fails the test if wrapping at width 1 loops forever instead of finishing.
     */
    @Test(timeout = 10000)
    public void l_wrapNarrowerThanALetterKeepsOneLetterALine() throws Exception {
        java.lang.reflect.Method wrap = Game.type.getClassLoader().loadClass("TextRenderer")
                .getDeclaredMethod("wrapText", String.class, int.class, int.class);
        wrap.setAccessible(true);
        // Width 1 is narrower than any letter, so each letter must still take a line of its own;
        // trim drops the edge whitespace before the compare.
        assertEquals("O\nK", ((String) wrap.invoke(null, "OK", Game.call("loadFont", 67), 1)).trim());
    }
}
