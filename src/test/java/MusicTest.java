import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Which track the game asks MidiPlayer for, and when. A track asked for is a new media player in
 * MidiPlayer (this machine may have no sound device to play it on); a track not asked again keeps
 * the same player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    /**
     * Runs once for the whole class, so the tests share one game and depend on the name order. b
     * expects a to have ended on a walking map, and c starts its own game.
     */
    @BeforeClass
    public static void start() {
        Host.start();
        Host.toTitle(true);
    }

    private static Object player() {
        return Host.get(Host.game().audio, "player");
    }

    /** The track the game last asked for: 0 title and menu, 1 walking maps, 2 fights. */
    private static int track() {
        return ((Integer) Host.get(Host.game(), "track")).intValue();
    }

    private static void awaitTrack(int track) {
        // Waits for the player as well as the track, so a test never reads a null player taken
        // before the asked-for track has one.
        Host.await(() -> track() == track && player() != null);
    }

    @Test
    public void aEachPartAsksForItsTrackOnceWhenEntered() {
        awaitTrack(0);
        Object title = player();
        Host.press(Host.FIRE);
        Host.await(() -> Host.shows(2));
        // Lets a few frames pass, so a late second request for a track would have already replaced
        // the player by the time assertSame runs.
        Host.frames(5);
        assertSame("the menu goes on with the title's track", title, player());

        Host.newGame();
        awaitTrack(1);
        Object map = player();
        assertNotSame(title, map);
        Host.frames(5);
        assertSame(map, player());

        // Pauses before writing the fields so the game loop cannot act on half-set values. Zero in
        // both fields starts a fight, which asks for track 2.
        Host.pause();
        FantasyWarrior2_Good.player.group = 0;
        FantasyWarrior2_Good.player.touchedUnit = 0;
        Host.resume();
        awaitTrack(2);
        assertNotSame(map, player());
        Host.pause();
        // Zeroing every actor's health ends the fight, and the game goes back to the map's track.
        for (int i = 0; i < FantasyWarrior2_Good.actorCount; i++) {
            FantasyWarrior2_Good.actors[i].health = 0;
        }
        Host.resume();
        awaitTrack(1);

        Host.press(Host.SOFT_RIGHT);
        awaitTrack(0);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        awaitTrack(1);
    }

    @Test
    public void bAHostPauseStopsTheMusicAndResumingAsksForTheTrackAgain() {
        awaitTrack(1);
        Object before = player();
        // Calls pauseApp directly, as the platform does. The 150 ms gives the music time to stop
        // before the null check.
        Host.game().pauseApp();
        Host.sleep(150);
        assertNull(player());
        Host.resume();
        awaitTrack(1);
        assertNotSame(before, player());
    }

    /** The game's Menu key, Quit on the pause list, then Options on the main menu. */
    private static void fromTheGameToTheOptions() {
        Host.press(Host.SOFT_RIGHT);
        Host.await(() -> Host.shows(13));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await(() -> Host.shows(2));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await(() -> Host.shows(3));
    }

    @Test
    public void cWithSoundOffNothingIsAskedForAndSoundOnPlaysTheCurrentPartsTrack() {
        Host.newGame();
        fromTheGameToTheOptions();
        // RIGHT on the options screen turns sound off and stores it as 1 in slot 3.
        Host.press(Host.RIGHT);
        assertEquals(1, SaveStore.getIntSlot(3));
        Host.frames(2);
        assertNull(player());

        Host.press(Host.SOFT_RIGHT);
        Host.await(() -> Host.shows(2));
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        // Goes back into the game while sound is off. The test waits for scene 1 before checking
        // that no track was asked for.
        Host.await(() -> SaveStore.getSceneId() == 1);
        Host.frames(5);
        assertNull("nothing asked for while sound is off", player());

        fromTheGameToTheOptions();
        // LEFT turns sound on again, and the menu's track 0 is asked for at once.
        Host.press(Host.LEFT);
        awaitTrack(0);
        assertNotNull(player());
    }
}
