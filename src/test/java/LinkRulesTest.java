import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packet rules of the per-frame link step (processNetwork, J29/J30) against a scripted peer:
 * the L2CAP connection is a stand-in that records what the game sends, and packets "arrive" the
 * way BluetoothClient's receive thread hands them over (buffer, then a notify on eventLock). Each
 * step runs under the canvas monitor, so the game's own frames wait meanwhile.
 */
public class LinkRulesTest {
    static final List<byte[]> sent = new ArrayList<>();
    /** Per send, the packets the peer answers with; then what is on the air, in order. */
    static final ArrayDeque<byte[][]> replies = new ArrayDeque<>();
    static final ArrayDeque<byte[]> air = new ArrayDeque<>();
    static Class<?> client;

    @BeforeClass
    public static void link() throws Exception {
        Game.toMainMenu();
        ClassLoader loader = Game.type.getClassLoader();
        client = loader.loadClass("BluetoothClient");
        Object connection = Proxy.newProxyInstance(loader, new Class<?>[]{loader.loadClass("javax.bluetooth.L2CAPConnection")},
                (proxy, method, args) -> {
                    if (method.getName().equals("send")) {
                        synchronized (air) {
                            sent.add(((byte[]) args[0]).clone());
                            if (!replies.isEmpty()) {
                                air.addAll(Arrays.asList(replies.poll()));
                            }
                        }
                    }
                    return null;
                });
        client.getField("connection").set(null, connection);
        Thread receiver = new Thread(() -> {
            try {
                while (true) {
                    synchronized (air) {
                        if (Game.get("receivedPacket") == null && !air.isEmpty()) {
                            Game.set("receivedPacket", air.poll());
                            Object lock = Game.get("eventLock");
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        receiver.setDaemon(true);
        receiver.start();
    }

    static byte[] packet(int... v) {
        byte[] p = new byte[9];
        for (int i = 0; i < v.length; i++) {
            p[i] = (byte) v[i];
        }
        return p;
    }

    /** A fresh link in the given role, as onConnected leaves it, with the game's own link step off. */
    static void connect(boolean host, int linkStep) throws Exception {
        synchronized (Game.get("canvas")) {
            Game.call("onConnected");
            Game.set("linkPhase", 0);
            Game.set("isHost", host);
            Game.set("linkStep", linkStep);
            running(true);
            synchronized (air) {
                sent.clear();
                replies.clear();
                air.clear();
                Game.set("receivedPacket", null);
            }
        }
    }

    static void running(boolean on) throws Exception {
        Field f = client.getDeclaredField("running");
        f.setAccessible(true);
        f.set(null, on);
    }

    static void step() throws Exception {
        synchronized (Game.get("canvas")) {
            Game.call("processNetwork");
        }
    }

    @Test
    public void hostSendsFirstSkipsAStaleReplyAndResendsUntilItsTagComesBack() throws Exception {
        connect(true, 1);
        Game.set("playerTeam", 4);
        Game.set("currentLevel", 5);
        Game.set("linkSeed", (byte) 33);
        // the first answer is the reply to the packet before (sequence - 1): read past it
        replies.add(new byte[][]{packet(255, 0, 9), packet(0, 1, 7)});
        step();
        assertArrayEquals(packet(0, 0, 4, 5, 33), sent.get(0));
        assertEquals(7, Game.num("opponentTeam"));
        assertEquals(3, Game.num("linkStep"));
        assertEquals(1, Game.num("sequenceNumber"));
        assertEquals(1, Game.num("lastTag"));
        // a reply for another sequence number is not taken
        Game.set("playerName", "AB");
        replies.add(new byte[][]{packet(9, 1, 'X')});
        step();
        assertArrayEquals(packet(1, 1, 'A', 'B'), sent.get(1));
        assertEquals(false, Game.get("remoteFrameReady"));
        assertEquals(3, Game.num("linkStep"));
        assertEquals(1, Game.num("sequenceNumber"));
        // the peer still asks for tag 1, so the same packet goes again, unchanged
        Game.set("playerName", "ZZ");
        replies.add(new byte[][]{packet(1, 2, 'X', 'Y')});
        step();
        assertArrayEquals(sent.get(1), sent.get(2));
        assertEquals("XY", Game.get("opponentName"));
        assertEquals(0, Game.num("linkStep"));
        assertEquals(2, Game.num("sequenceNumber"));
    }

    @Test
    public void joinerAnswersTakesTeamTrackSeedAndSkipsARepeatedPacket() throws Exception {
        connect(false, 2);
        Game.set("playerTeam", 3);
        Game.set("playerName", "JO");
        air.add(packet(0, 0, 6, 4, 21));
        step();
        assertArrayEquals(packet(0, 1, 3), sent.get(0));
        assertEquals(6, Game.num("opponentTeam"));
        assertEquals(4, Game.num("currentLevel"));
        assertEquals(4, Game.num("linkStep"));
        assertEquals(1, Game.num("sequenceNumber"));
        assertEquals(new Random(21).nextInt(), ((Random) Game.get("raceRandom")).nextInt());
        // the host sent its packet again (our answer was late), then the next one
        air.add(packet(0, 0, 6, 4, 21));
        air.add(packet(1, 1, 'H', 'O'));
        step();
        assertEquals(2, sent.size());
        assertArrayEquals(packet(1, 2, 'J', 'O'), sent.get(1));
        assertEquals("HO", Game.get("opponentName"));
        assertEquals(0, Game.num("linkStep"));
        assertEquals(2, Game.num("sequenceNumber"));
    }

    @Test
    public void timeoutIsWaitedOutButALostLinkOpensTheInGameMenu() throws Exception {
        connect(true, 1);
        Game.set("currentMode", 16);
        Object canvas = Game.get("canvas");
        long start = System.currentTimeMillis();
        synchronized (canvas) {
            Game.set("linkPhase", 5);
            Game.call("processNetwork");
            Game.set("linkPhase", 0);
        }
        assertTrue(System.currentTimeMillis() - start >= 2900);
        assertEquals(false, Game.get("remoteFrameReady"));
        assertEquals(false, Game.get("paused"));
        assertEquals(1, Game.num("linkStep"));
        assertEquals(0, Game.num("sequenceNumber"));
        // the receive thread ended (peer closed)
        synchronized (canvas) {
            running(false);
            Game.set("linkPhase", 5);
            Game.call("processNetwork");
        }
        assertEquals(true, Game.get("paused"));
        Game.until("in-game menu", () -> Game.at(20));
    }
}
