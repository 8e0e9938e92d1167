/*
 * Works each StoryScene screen type through key presses in the headless host, reading rows, pages,
 * soft-key labels and the SaveStore slots they change. Tests share one MIDlet and run in name
 * order from the main menu (stage 2). open moves the selection bar down to a row and fires, then
 * waits for the target stage to be built. back uses the right soft key, and the @After step
 * returns to the top row of the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every kind of StoryScene screen in the shipped menu file, as a player uses it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Host.start();
        Host.toMenu();
    }

    /** Each test leaves for the main menu; this brings its first row back under the bar. */
    @After
    public void backToTheMainMenu() {
        Host.await(() -> Host.shows(2));
        // The main menu has five rows, so six Up presses are enough to reach the top from any row.
        for (int i = 0; i < 6 && SaveStore.selection > 0; i++) {
            Host.press(Host.UP);
        }
    }

    private static void open(int row, int stage) {
        // Only moves down, so it expects the bar at or above the row; six presses bound the loop.
        for (int i = 0; i < 6 && SaveStore.selection < row; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.await(() -> Host.shows(stage));
    }

    private static void back(int stage) {
        // The right soft key is Back on these screens and returns to the parent stage.
        Host.press(Host.SOFT_RIGHT);
        Host.await(() -> Host.shows(stage));
    }

    @Test
    public void listMovesStayInsideTheListAndEachScreenKeepsItsSelection() {
        assertEquals("New game|Options|Help|About|Exit", Host.rows());
        // A repeated key moves the bar like a press: one step from 0 to 1.
        Host.display().keyRepeated(Host.DOWN);
        Host.frames(2);
        assertEquals("a held key goes on moving", 1, SaveStore.selection);
        // The bar stops at the last row, 4, rather than wrapping to the top.
        for (int i = 0; i < 6; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(4, SaveStore.selection);
        // Three Up presses leave the bar on row 1, so open(1, 3) fires at once.
        Host.press(Host.UP);
        Host.press(Host.UP);
        Host.press(Host.UP);
        open(1, 3);
        // Options opens on its first row, and returning restores the main menu's row 1.
        assertEquals(0, SaveStore.selection);
        Host.press(Host.DOWN);
        back(2);
        assertEquals(1, SaveStore.selection);
    }

    @Test
    public void theSoundOptionCyclesBothWaysInSlot3AndTurnsTheMusicOnAndOff() {
        open(1, 3);
        // toTitle chose no sound, so slot 3 holds 1, shown as Off. Right cycles forward to 0 (On)
        // and starts the audio, and Right again returns to 1.
        assertEquals("Sound [Off]|Name|Language", Host.rows());
        Host.press(Host.RIGHT);
        assertEquals(0, SaveStore.getIntSlot(3));
        assertTrue(Host.rows().startsWith("Sound [On]"));
        Host.await(() -> ((Boolean) Host.get(Host.game().audio, "enabled")).booleanValue());
        Host.press(Host.RIGHT);
        assertEquals(1, SaveStore.getIntSlot(3));
        Host.press(Host.LEFT);
        assertEquals(0, SaveStore.getIntSlot(3));
        // Left from 0 wraps to the last value, 1; Fire also cycles, to 0 and back to 1.
        Host.press(Host.LEFT);
        assertEquals("wraps to the last option", 1, SaveStore.getIntSlot(3));
        Host.await(() -> !((Boolean) Host.get(Host.game().audio, "enabled")).booleanValue());
        Host.press(Host.FIRE);
        assertEquals(0, SaveStore.getIntSlot(3));
        Host.press(Host.FIRE);
        assertEquals(1, SaveStore.getIntSlot(3));
        back(2);
    }

    @Test
    public void anEntryHiddenByItsExtraSlotTakesNoRow() {
        // The extra slot is set only while the screen is built, so later screens show Language
        // again. With two rows, two Down presses stop at row 1.
        SaveStore.setExtraSlot(2, 1);
        open(1, 3);
        SaveStore.setExtraSlot(2, 0);
        assertEquals("Sound [Off]|Name", Host.rows());
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(1, SaveStore.selection);
        back(2);
    }

    @Test
    public void aboutShowsItsMessageAndLeavesWithBackOrFire() {
        open(3, 5);
        // About is stage 5, a single page with Back on the right soft key; both Back and Fire
        // leave it.
        assertEquals("The Long Road, a game for phones with MIDP 2.0. Placeholder art and music.", Host.page());
        assertEquals("Back", Host.label(false));
        back(2);
        open(3, 5);
        Host.press(Host.FIRE);
    }

    @Test
    public void helpPagesDownAndIsLeftAtItsEndOrWithFire() {
        open(2, 4);
        assertTrue(Host.page().startsWith("Walk with the arrow keys"));
        int pages = 1;
        // Down turns pages until isAtEnd, at most ten times, and help has at least three pages.
        while (!DialogPanel.isAtEnd() && pages < 10) {
            Host.press(Host.DOWN);
            pages++;
        }
        assertTrue(pages >= 3);
        Host.press(Host.UP);
        assertFalse(DialogPanel.isAtEnd());
        // Back on the last page, one Down stays in help (stage 4); a further Down leaves for the
        // main menu.
        Host.press(Host.DOWN);
        assertEquals(4, SaveStore.getStage());
        Host.press(Host.DOWN);
        Host.await(() -> Host.shows(2));
        open(2, 4);
        Host.press(Host.FIRE);
    }

    @Test
    public void nameEntryTypesLettersByTapsDeletesAndStopsAtTwentyCharacters() {
        open(1, 3);
        open(1, 6);
        assertEquals("Back", Host.label(false));
        // Multi-tap: key 2 once gives a and twice gives b. Once text exists, the right soft key
        // reads Delete.
        Host.press(Host.digit(2));
        Host.press(Host.digit(2));
        assertEquals("the same key again changes the letter", "b", SaveStore.getStringSlot(0));
        assertEquals("Delete", Host.label(false));
        // After a 1.4 s pause, or after a delete, the same key starts a new letter rather than
        // cycling the last one.
        Host.sleep(1400);
        Host.press(Host.digit(2));
        assertEquals("after a pause the same key starts a new letter", "ba", SaveStore.getStringSlot(0));
        Host.press(Host.SOFT_RIGHT);
        Host.press(Host.digit(2));
        assertEquals("after a delete too", "ba", SaveStore.getStringSlot(0));
        Host.press(Host.SOFT_RIGHT);
        Host.press(Host.SOFT_RIGHT);
        assertEquals("", SaveStore.getStringSlot(0));
        assertEquals("Back", Host.label(false));
        // Keys 3 and 4 alternate d and g up to the 20-character limit; the 21st press (key 3)
        // turns the last letter into d instead of adding one.
        for (int i = 0; i < 21; i++) {
            Host.press(Host.digit(3 + i % 2));
        }
        assertEquals("dgdgdgdgdgdgdgdgdgdd", SaveStore.getStringSlot(0));
        // Delete frees one place, key 4 adds g, then key 6 at the limit swaps that g for m. The
        // left soft key confirms and returns to Options.
        Host.press(Host.SOFT_RIGHT);
        Host.press(Host.digit(4));
        Host.press(Host.digit(6));
        Host.press(Host.SOFT_LEFT);
        Host.await(() -> Host.shows(3));
        assertEquals("dgdgdgdgdgdgdgdgdgdm", SaveStore.getStringSlot(0));
        back(2);
    }

    @Test
    public void theLanguageListSavesTheLocaleAndTheNextScreensUseIt() throws Exception {
        open(1, 3);
        // Language is row 2 of Options and opens stage 9.
        open(2, 9);
        assertEquals("English|Français", Host.rows());
        // Choosing the second language stores 1 in slot 2 and in the settings record, and Options
        // is rebuilt in French. Selecting English afterwards restores the English rows.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await(() -> Host.shows(3));
        assertEquals(1, SaveStore.getIntSlot(2));
        Host.await(() -> SaveStore.openReader("settings") != null);
        assertEquals(1, Host.settingsRecord());
        assertEquals("Son [Non]|Nom|Langue", Host.rows());
        open(2, 9);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await(() -> Host.shows(3) && Host.rows().startsWith("Sound"));
        back(2);
    }

    @Test
    public void theEndScreenJumpsOnSlot5ToTheWonOrTheLostMessage() throws Exception {
        // endGame is private, so it is called through reflection while the loop is paused. Result
        // 0 leads to the won screen (stage 7) and result 1 to the lost screen (stage 8).
        Method end = FantasyWarrior2_Good.class.getDeclaredMethod("endGame", int.class);
        end.setAccessible(true);
        for (int result = 0; result < 2; result++) {
            Host.newGame();
            Host.pause();
            end.invoke(Host.game(), result);
            Host.resume();
            int stage = 7 + result;
            Host.await(() -> Host.shows(stage));
            assertEquals(result == 0 ? "You found the road home. Well done!" : "You fell in battle. Try again!", Host.page());
            Host.press(Host.FIRE);
            Host.await(() -> Host.shows(2));
        }
    }
}
