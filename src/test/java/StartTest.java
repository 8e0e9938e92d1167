/*
 * Walks through the first start using the Host driver. It picks the second language, answers the
 * sound prompt with the left soft key, leaves the title step and reaches the main menu. At each
 * step it checks the labels, the saved slots and the settings record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first start: language list, sound prompt, title step, main menu. */
public class StartTest {
    @Test
    public void firstStartListsTheLanguagesThenAsksForSoundThenShowsTheTitleAndTheMenu() throws Exception {
        Host.start();
        Host.await(() -> Host.game().state == 1 && Host.label(true) != null);
        assertEquals("English|Français", Host.rows());
        assertEquals("OK", Host.label(true));
        // Moving down to the second row switches the soft label to French before the choice is
        // confirmed.
        Host.press(Host.DOWN);
        assertEquals("Valider", Host.label(true));

        Host.press(Host.SOFT_LEFT);
        Host.await(() -> Host.game().state == 2 && Host.get(Host.game(), "initialized").equals(Boolean.TRUE));
        assertEquals(1, SaveStore.getIntSlot(2));
        // The settings store is awaited because reaching state 2 does not by itself show that the
        // record has been written.
        Host.await(() -> SaveStore.openReader("settings") != null);
        assertEquals(1, Host.settingsRecord());
        assertEquals(24, DialogPanel.headerIcon.getWidth());
        assertEquals("Jouer avec le son ?", Host.page());
        assertEquals("Oui", Host.label(true));
        assertEquals("Non", Host.label(false));

        // Oui sits on the left soft key, so sound is turned on: slot 3 stays 0 and audio is
        // enabled.
        Host.press(Host.SOFT_LEFT);
        Host.await(() -> Host.game().state == 3);
        assertEquals(0, SaveStore.getIntSlot(3));
        assertTrue(((Boolean) Host.get(Host.game().audio, "enabled")).booleanValue());

        // RIGHT leaves the title step, and screen 2 with scene 0 is the main menu.
        Host.press(Host.RIGHT);
        Host.await(() -> Host.shows(2));
        assertEquals(0, SaveStore.getSceneId());
        assertEquals("Nouvelle partie|Options|Aide|À propos|Quitter", Host.rows());
    }
}
