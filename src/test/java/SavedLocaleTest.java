/*
 * Checks that the locale picked on the language list is kept across restarts through the
 * "settings" record store, and that a record too short to hold it brings the list back. Each test
 * starts the game through Host, destroys it, changes the stored state, then starts it again and
 * checks which screen comes up.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SavedLocaleTest {
    @Test
    public void aSavedLocaleSkipsTheListOnTheNextStart() {
        Host.start();
        Host.await(() -> Host.game().state == 1 && Host.label(true) != null);
        Host.press(Host.DOWN);
        Host.press(Host.SOFT_LEFT);
        Host.await(() -> Host.game().state == 2);

        // the next start: nothing but the settings record carries the locale over
        Host.game().destroyApp(true);
        // Clearing slot 2 before the restart means a value of 1 afterwards must have been read
        // back from the settings record.
        SaveStore.setIntSlot(2, 0);
        Host.start();
        Host.await(() -> Host.get(Host.game(), "initialized").equals(Boolean.TRUE));
        // Reaching state 2 straight after start shows that the language list, state 1, was
        // skipped.
        assertEquals(2, Host.game().state);
        assertEquals(1, SaveStore.getIntSlot(2));
        assertEquals("Jouer avec le son ?", Host.page());
    }

    @Test
    public void aSettingsRecordTooShortForTheLocaleShowsTheListAgain() throws Exception {
        Host.start();
        Host.game().destroyApp(true);
        RecordStore settings = RecordStore.openRecordStore("settings", true);
        // Record 1 is overwritten with just two bytes, too few to reach the locale.
        settings.setRecord(1, new byte[] { 0, 1 }, 0, 2);
        settings.closeRecordStore();
        Host.start();
        Host.await(() -> Host.game().state == 1 && Host.label(true) != null);
        assertEquals("English|Français", Host.rows());
    }
}
