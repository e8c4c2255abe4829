import static org.junit.Assert.*;
import org.junit.Test;

/** J11: the warm-up race with its tutorial, its checkpoint retry, and the Career unlock at the finish. */
public class WarmUpTest {
    static final int U = 65536;

    static Object me() throws Exception {
        return ((Object[]) Game.get("players"))[(Integer) Game.get("playerIndex")];
    }

    static String text(int index) throws Exception {
        return ((String[]) Game.get("strings"))[index];
    }

    static void answer(int index) throws Exception {
        Game.until("message " + index, () -> Game.num("messageBox") != -1 && text(index).equals(Game.get("itemText")));
        Game.press(Game.FIRE);
        Game.until("message answered", () -> Game.num("messageBox") == -1);
    }

    @Test
    public void warmUpTeachesRetriesAndUnlocksCareer() throws Exception {
        Game.toMainMenu();
        Game.press(Game.FIRE);
        Game.until("mode menu", () -> Game.at(3));
        Game.press(Game.DOWN);
        assertEquals("Career is locked before the warm-up", 0, Game.call("focusOffset"));
        Game.press(Game.FIRE);
        Game.until("race screen", () -> Game.screen() == 1 && Game.num("racePhase") == 1);
        assertEquals(1, Game.num("gameMode"));
        assertEquals(2, Game.num("raceLaps"));
        assertEquals(18, Game.num("levelIndex"));
        assertEquals(2, ((Object[]) Game.get("players")).length);

        // After the lights the first lesson shows; answering it frees its screen slot again.
        answer(182);
        int used = 0;
        for (int t : (int[]) Game.get("screenTypes")) {
            used += t != 0 ? 1 : 0;
        }
        assertEquals(1, used);
        // Checkpoint before the first bend, then no steering: the bend pushes the car into the
        // limit, which costs health, so the lesson fails and the car goes back to the checkpoint.
        answer(183);
        int health = Game.num(me(), "health");
        int back = Game.num("checkpointZ");
        answer(185);
        Game.until("retry at the checkpoint", () -> Game.screen() == 1 && !Game.fading() && Game.num(me(), "z") < back + 2 * U);
        assertEquals(health, Game.num(me(), "health"));
        assertEquals(1, Game.num("tutorialStep"));

        // The full warm-up takes 90 s (its lessons wait for distances on lap 1): skip to the last
        // lesson and the last metres of lap 2, and let the car cross the line.
        Game.set("tutorialStep", 15);
        Game.put(me(), "z", 2 * Game.num("trackLength") - U);
        answer(196);
        Game.until("mode menu after the finish", () -> Game.at(3));
        assertTrue(Game.num(me(), "finishTime") > 0);
        assertEquals(1, Game.at("unlockedLevels", 18));
        assertEquals("back in the menus", 0, Game.mode());
        Game.press(Game.DOWN);
        assertEquals("Career is enabled", 1, Game.call("focusOffset"));
        // saved in CareerStore: reading it back restores the flag
        ((int[]) Game.get("unlockedLevels"))[18] = 0;
        Game.call("loadCareer");
        assertEquals(1, Game.at("unlockedLevels", 18));
    }
}
