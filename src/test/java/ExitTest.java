/*
 * Checks that the main menu's Exit row ends the MIDlet: four Down presses from New game reach row
 * 4, and Fire stops the game thread within five seconds, sets cleanedUp and saves a settings
 * record whose first int is 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Host.start();
        Host.toMenu();
        FantasyWarrior2_Good game = Host.game();
        Thread loop = (Thread) Host.get(game, "gameThread");
        for (int i = 0; i < 4; i++) {
            Host.press(Host.DOWN);
        }
        Host.display().keyPressed(Host.FIRE);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(Boolean.TRUE, Host.get(game, "cleanedUp"));
        assertEquals(0, Host.settingsRecord());
    }
}
