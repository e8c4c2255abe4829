import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * One phone for the link tests: the game in its own JVM with BlueCove's emulator stack, run by the
 * test through standard input. Lines in: "k CODE" presses a key, "h CODE MS" holds it, "g NAME"
 * reads a static field of the game, "s NAME INT" sets one, "m NAME I FIELD [INT]" reads (or sets)
 * a field of element I of an array field, "state" gives the container state on show, 100 + the type
 * of another screen, or -1 while a fade runs. Each answer is one line starting with "= ".
 */
final class Phone implements AutoCloseable {
    final Process process;
    final PrintStream in;
    final BufferedReader out;

    /** Starts a phone whose stack finds the air server at localhost:port. */
    Phone(int port, String name) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647",
                "-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
                "-Dbluecove.emu.rmiRegistryPort=" + port, "-Djava.rmi.server.hostname=localhost",
                "-Dbluecove.connect.timeout=4000", "-cp", cp, "Phone")
                .redirectError(new File("target/phone-" + name + ".log")).start();
        in = new PrintStream(process.getOutputStream(), true);
        out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    synchronized String ask(String line) throws Exception {
        in.println(line);
        for (String s; (s = out.readLine()) != null;) {
            if (s.startsWith("= ")) {
                return s.substring(2);
            }
        }
        throw new IllegalStateException("phone ended");
    }

    void press(int... codes) throws Exception {
        for (int c : codes) {
            ask("k " + c);
        }
    }

    String get(String name) throws Exception {
        return ask("g " + name);
    }

    int num(String name) throws Exception {
        return Integer.parseInt(get(name));
    }

    String car(int i, String field) throws Exception {
        return ask("m players " + i + " " + field);
    }

    int state() throws Exception {
        return Integer.parseInt(ask("state"));
    }

    void until(int state) throws Exception {
        Game.until("state " + state, () -> state() == state, 30000);
    }

    /** The phone's JVM exits at the end of its input; one that does not is stopped. */
    public void close() throws Exception {
        in.close();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    static String show(Object o) {
        return o instanceof int[] ? Arrays.toString((int[]) o)
                : o instanceof Object[] ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
    }

    public static void main(String[] args) throws Exception {
        Game.toMainMenu();
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null;) {
            String[] w = line.split(" ");
            String answer = "";
            try {
                if (w[0].equals("k")) {
                    Game.press(Integer.parseInt(w[1]));
                } else if (w[0].equals("h")) {
                    Game.hold(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                } else if (w[0].equals("s")) {
                    Game.set(w[1], Integer.parseInt(w[2]));
                } else if (w[0].equals("m")) {
                    Object o = Array.get(Game.get(w[1]), Integer.parseInt(w[2]));
                    Field f = o.getClass().getDeclaredField(w[3]);
                    f.setAccessible(true);
                    if (w.length > 4) {
                        f.set(o, Integer.parseInt(w[4]));
                    }
                    answer = show(f.get(o));
                } else if (w[0].equals("state")) {
                    answer = "" + (Game.fading() ? -1 : Game.screen() == 3 ? Game.stateOf() : 100 + Game.screen());
                } else {
                    answer = show(Game.get(w[1]));
                }
            } catch (Exception e) {
                answer = "! " + e;
            }
            System.out.println("= " + answer);
        }
        System.exit(0);
    }
}
