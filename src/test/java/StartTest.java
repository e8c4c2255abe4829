/*
 * Starts the game, brings it to the main menu, and checks container state 2 and loaded strings.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void startsAtTheLanguageListThenTheMainMenu() throws Exception {
        Game.toMainMenu();
        assertEquals(2, Game.stateOf());
        assertNotNull(Game.get("strings"));
    }
}
