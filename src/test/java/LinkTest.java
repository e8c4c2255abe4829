import static org.junit.Assert.*;

import java.net.ServerSocket;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bluetooth play (J27-J30) between two copies of the game, each in its own JVM, over BlueCove's
 * emulator stack; this JVM runs the air server (bluecove-emu, settings in
 * bluecove.emulator.properties) on a free port of localhost. Phone a hosts, phone b joins. The
 * methods run in name order, each going on from where the one before left the phones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest {
    static final int FIRE = Game.FIRE, UP = Game.UP, DOWN = Game.DOWN, SOFT_LEFT = Game.SOFT_LEFT,
            SOFT_RIGHT = Game.SOFT_RIGHT;
    static Phone a, b;

    @BeforeClass
    public static void air() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("java.rmi.server.hostname", "localhost");
        com.intel.bluetooth.emu.EmuServer.main(new String[]{"--port", "" + port});
        // this JVM's own device, used only as a stranger in the join errors
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", "" + port);
        a = new Phone(port, "a");
        b = new Phone(port, "b");
        // both at the Host/Join menu
        a.press(DOWN, FIRE);
        b.press(DOWN, FIRE);
        a.until(26);
        b.until(26);
    }

    @AfterClass
    public static void off() throws Exception {
        for (Phone p : new Phone[]{a, b}) {
            if (p != null) {
                p.close();
            }
        }
    }

    /** Join with the focus on the Join row; the message the join ends with, back at Host/Join. */
    static String joinFails() throws Exception {
        b.press(FIRE);
        b.until(31);
        String text = b.get("messageText");
        b.press(FIRE);
        b.until(26);
        return text;
    }

    @Test(timeout = 120000)
    public void t1HostWaitsAndCancels() throws Exception {
        // nobody is discoverable yet
        b.press(DOWN);
        assertEquals("No phones found.", joinFails());
        a.press(FIRE);
        a.until(27);
        assertEquals(3, a.num("linkPhase"));
        assertEquals("true", a.get("isHost"));
        a.press(SOFT_RIGHT);
        a.until(26);
        assertTrue(a.get("lastError"), a.get("lastError").contains("accept closed"));
        // cancelling put back the mode the phone had: discoverable, with no game on it
        assertEquals("No game found on that phone.", joinFails());
    }

    @Test(timeout = 120000)
    public void t2JoinStepsCancelAndErrors() throws Exception {
        // a stranger offers the game's service but never accepts
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
        Connection stranger = Connector.open("btl2cap://localhost:177c33e0635411dbbd130800200c9a66;name=X");
        assertEquals("Connection failed.", joinFails());
        stranger.close();
        LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        // Cancel during the inquiry
        b.press(FIRE);
        b.until(28);
        b.press(SOFT_RIGHT);
        b.until(26);
        // a hosts, b finds it, searches its service and connects: both at name entry
        a.press(FIRE);
        a.until(27);
        b.press(FIRE);
        b.until(28);
        a.until(4);
        b.until(4);
        assertEquals(5, a.num("linkPhase"));
        assertEquals(5, b.num("linkPhase"));
        assertEquals(3, b.num("sessionType"));
    }

    @Test(timeout = 120000)
    public void t3LinkedRace() throws Exception {
        // names "A" and "D", then b picks the third team and waits, a the first team and track 2
        a.press('2');
        b.press('3');
        Thread.sleep(1100);
        assertEquals("A", a.get("inputBuffer"));
        assertEquals("D", b.get("inputBuffer"));
        a.press(SOFT_LEFT);
        b.press(SOFT_LEFT);
        b.until(5);
        b.press(DOWN, DOWN, FIRE);
        b.until(30);
        a.until(5);
        a.press(FIRE);
        a.until(6);
        a.press(DOWN, FIRE);
        a.until(7);
        b.until(7);
        assertEquals("D", a.get("opponentName"));
        assertEquals("A", b.get("opponentName"));
        assertEquals(2, a.num("opponentTeam"));
        assertEquals(0, b.num("opponentTeam"));
        for (String f : new String[]{"currentLevel", "weather", "raining"}) {
            assertEquals(f, a.get(f), b.get(f));
        }
        assertEquals(1, b.num("currentLevel"));
        // track info OK, b raises a setup level, both OK
        a.press(SOFT_LEFT);
        b.press(SOFT_LEFT);
        b.until(8);
        b.ask("h " + Game.RIGHT + " 200");
        b.press(SOFT_LEFT);
        a.until(8);
        a.press(SOFT_LEFT);
        Game.until("countdown", () -> a.num("racePhase") == 1 && b.num("racePhase") == 1);
        assertEquals(3, a.num("raceLaps"));
        assertEquals(b.car(1, "stats"), a.car(1, "stats"));
        assertNotEquals(a.car(0, "stats"), a.car(1, "stats"));
        // shortened for the test on both phones before the cars move: one lap, 20 units to go
        int z = a.num("trackLength") - 20 * 65536;
        for (Phone p : new Phone[]{a, b}) {
            p.ask("s raceLaps 1");
            p.ask("m players 0 z " + z);
            p.ask("m players 1 z " + z);
        }
        // a pauses: b's race stops and opens its in-game menu; both resume and resync
        a.until(101);
        a.press(SOFT_LEFT);
        a.until(20);
        b.until(20);
        a.press(FIRE);
        b.press(FIRE);
        Game.until("race", () -> a.num("racePhase") == 2 && b.num("racePhase") == 2);
        a.ask("h " + Game.RIGHT + " 1500");
        a.until(10);
        b.until(10);
        assertEquals(a.get("cells"), b.get("cells"));
        assertTrue(a.get("cells").startsWith("[[1, "));
        // a's car went right, alike on both phones
        assertEquals(a.car(0, "x"), b.car(0, "x"));
        assertTrue(Integer.parseInt(a.car(0, "x")) > -98304);
    }

    @Test(timeout = 120000)
    public void t4LeaveAndLinkLoss() throws Exception {
        a.press(SOFT_LEFT);
        b.press(SOFT_LEFT);
        a.until(5);
        b.until(5);
        // a: in-game menu, Quit, Yes
        a.press(SOFT_RIGHT);
        a.until(20);
        a.press(UP, FIRE);
        a.until(21);
        a.press(SOFT_LEFT);
        a.until(2);
        assertEquals(0, a.num("linkPhase"));
        // b finds the link gone at its next exchange and opens its in-game menu
        b.press(FIRE);
        b.until(20);
        assertNotNull(b.get("lastError"));
        b.press(UP, FIRE);
        b.until(21);
        b.press(SOFT_LEFT);
        b.until(2);
        assertEquals(0, b.num("linkPhase"));
    }
}
