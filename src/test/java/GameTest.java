/*
 * Plays the walking game on the Meadow and the Keep through real key presses in the headless host.
 * teleport and stepOn place the player on 17 px tiles, and each step is followed by a wait for
 * frames. Tests share one MIDlet and run in name order; each starts with a new game at level 40 on
 * the Meadow. Assertions cover movement and blocking, gates and story triggers, items and
 * level-gated objects, wandering map units, and the win at level 42. The test whose name starts
 * with z runs last because it ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game scene on its two walking maps, the Meadow (map 0) and the Keep (map 1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void start() {
        Host.start();
        Host.toMenu();
    }

    @Before
    public void newGame() {
        Host.newGame();
    }

    private static Unit player() {
        return FantasyWarrior2_Good.player;
    }

    private static int row() {
        // Tile row of the player: pixel y divided by the 17 px tile size.
        return player().pixelY / 17;
    }

    @Test
    public void aNewGameStartsOnTheMeadowAndTheArrowsWalkThePlayerUpToTheWalls() {
        assertEquals(0, FantasyWarrior2_Good.levelIndex);
        assertEquals(40, FantasyWarrior2_Good.level);
        assertEquals(10, player().pixelX / 17);
        assertEquals(19, row());
        // The right soft key reads Menu while walking.
        assertEquals("Menu", Host.label(false));
        Host.hold(Host.UP, 400);
        assertTrue(player().pixelY < 19 * 17);
        // Walking up keeps x on the tile centre 10 * 17 + 8 = 178 and faces him up (1).
        assertEquals(10 * 17 + 8, player().pixelX);
        assertEquals(1, player().facing);
        Host.hold(Host.LEFT, 300);
        assertTrue(player().pixelX < 10 * 17);
        assertEquals(0, player().facing);
        // Column 1 with trees to its west: half a second of Left cannot take him past column 1.
        Host.teleport(1, 19);
        Host.hold(Host.LEFT, 500);
        assertEquals("the trees stop him", 1, player().pixelX / 17);
    }

    @Test
    public void aClosedGateSaysSoUntilTheStoryTriggerOpensItAndTheTriggerWorksOnce() {
        // Name slot 0 is spliced into the elder's message below.
        SaveStore.setStringSlot(0, "ann");
        // At level 40 the gate tile (10,0) only shows this message and locks input until the
        // message is closed.
        Host.stepOn(10, 0);
        assertTrue(DialogPanel.active);
        assertEquals("The way to the Keep is closed.", DialogPanel.boxText);
        assertTrue(FantasyWarrior2_Good.isInputLocked());
        int x = player().pixelX;
        Host.hold(Host.LEFT, 300);
        assertEquals("keys do nothing while the message is open", x, player().pixelX);
        Host.closeMessage();

        // The elder at (2,13) opens a message starting with the name and raises the level to 41.
        Host.stepOn(2, 13);
        assertTrue(DialogPanel.boxText.startsWith("ann! The old elder takes your hand."));
        assertEquals(41, FantasyWarrior2_Good.level);
        Host.closeMessage();
        // Stepping on the same trigger again opens nothing and leaves the level at 41.
        Host.stepOn(2, 13);
        assertFalse("used up", DialogPanel.active);
        assertEquals(41, FantasyWarrior2_Good.level);

        // From level 41 the gate leads to the Keep, arriving in column 9.
        Host.stepOn(10, 0);
        Host.awaitFrame(() -> FantasyWarrior2_Good.levelIndex == 1);
        assertEquals(9, player().pixelX / 17);
        // The Keep's exit tile is above (2,1); leaving puts him in column 7 of the Meadow.
        Host.teleport(2, 1);
        Host.hold(Host.UP, 250);
        Host.awaitFrame(() -> FantasyWarrior2_Good.levelIndex == 0);
        assertEquals("the way back comes out beside the Meadow's gate", 7, player().pixelX / 17);
    }

    @Test
    public void aLongMessagePagesWithFireAndComesBackAfterThePauseList() {
        Host.stepOn(2, 13);
        String first = Host.page();
        assertTrue(first.contains("The old elder"));
        // The right soft key opens the pause list, stage 13, with Continue above Quit.
        Host.press(Host.SOFT_RIGHT);
        Host.await(() -> Host.shows(13));
        assertEquals("Continue|Quit", Host.rows());
        // Up keeps the bar on Continue; Host.newGame takes Down to reach Quit instead.
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        // Continuing brings back the game scene with the same message page, and his column and
        // level are unchanged.
        Host.awaitFrame(() -> SaveStore.getSceneId() == 1 && DialogPanel.active);
        assertEquals(first, Host.page());
        assertEquals(2, player().pixelX / 17);
        assertEquals(41, FantasyWarrior2_Good.level);
        // Fire now moves to the next page instead of closing the message.
        Host.press(Host.FIRE);
        assertTrue(DialogPanel.active);
        assertFalse(first.equals(Host.page()));
        Host.closeMessage();
    }

    @Test
    public void itemsTakeEffectOnceAndTheFourthGemIsRefused() {
        // Tile (15,18) heals him from 30 to 35; a second visit gives nothing.
        Host.stepOn(15, 18);
        assertEquals(35, player().health);
        assertTrue(FantasyWarrior2_Good.healAmount > 0);
        Host.stepOn(15, 18);
        assertEquals(35, player().health);
        Host.stepOn(5, 18);
        assertEquals(1, FantasyWarrior2_Good.shieldCharges);
        assertEquals(3, FantasyWarrior2_Good.shieldHits);
        Host.stepOn(16, 12);
        assertEquals(1, FantasyWarrior2_Good.reflectState);
        assertEquals(2, FantasyWarrior2_Good.reflectCharges);
        Host.stepOn(2, 3);
        assertTrue(FantasyWarrior2_Good.hasArmor());
        // Tile (16,3) gives no enemy modifier yet, because at level 40 the item there is not
        // available.
        Host.stepOn(16, 3);
        assertEquals("not there below level 41", 0, FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.enemyModifier]);
        Host.stepOn(7, 9);
        assertEquals(1, FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.playerModifier]);
        assertEquals(0, FantasyWarrior2_Good.itemFlags[5]);

        // The Keep's gems at columns 3, 5 and 7 of row 18 raise the player modifier from 1 to 3.
        // The third is refused, so its flag at 6 + 2 stays 1.
        Host.toTheKeep();
        for (int column = 3; column <= 7; column += 2) {
            Host.stepOn(column, 18);
        }
        assertEquals(3, FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.playerModifier]);
        assertEquals("the third gem of the Keep stays", 1, FantasyWarrior2_Good.itemFlags[6 + 2]);
        Host.stepOn(10, 14);
        assertEquals(1, FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.enemyModifier]);
    }

    @Test
    public void objectsBlockOnlyInsideTheirLevelRange() {
        // From row 7, pushing Up into (6,6) gets nowhere while the level is 40.
        Host.stepOn(6, 7);
        Host.hold(Host.UP, 400);
        assertEquals("the boulder stands until level 41", 7, row());
        // Walking up column 17 passes row 14, even though object 13 stands in its path.
        Host.teleport(17, 16);
        Host.hold(Host.UP, 800);
        assertTrue("object 13 never blocks", row() < 14);
        Host.stepOn(2, 13);
        Host.closeMessage();
        // After the elder's trigger raises the level to 41, the same walk gets past the boulder's
        // row 6.
        Host.stepOn(6, 7);
        Host.hold(Host.UP, 400);
        assertTrue("from level 41 the boulder is gone", row() < 6);

        Host.stepOn(10, 0);
        Host.awaitFrame(() -> FantasyWarrior2_Good.levelIndex == 1);
        // In the Keep, walking up from (11,4) stops at row 2 while the level is below 42.
        Host.teleport(11, 4);
        Host.hold(Host.UP, 800);
        assertEquals("the Keep's gate stone stands below level 42", 2, row());
    }

    @Test
    public void mapUnitsWanderNearTheirSpotsButStandStillInTheKeep() {
        Unit a = FantasyWarrior2_Good.actors[0];
        Unit b = FantasyWarrior2_Good.actors[1];
        Host.sleep(3000);
        // The units start on the centres of tiles (6,13) and (14,8); after three seconds at least
        // one of the four coordinates has changed.
        assertTrue(a.pixelX != 6 * 17 + 8 || a.pixelY != 13 * 17 + 8 || b.pixelX != 14 * 17 + 8 || b.pixelY != 8 * 17 + 8);
        // Each unit stays within 4 tiles of its start on both axes.
        assertTrue(Math.abs(a.pixelX / 17 - 6) <= 4 && Math.abs(a.pixelY / 17 - 13) <= 4);
        assertTrue(Math.abs(b.pixelX / 17 - 14) <= 4 && Math.abs(b.pixelY / 17 - 8) <= 4);

        Host.toTheKeep();
        Host.sleep(2000);
        assertEquals(3, FantasyWarrior2_Good.actorCount);
        for (int i = 0; i < 3; i++) {
            Unit u = FantasyWarrior2_Good.actors[i];
            // All three Keep units remain on tile centres, offset 8 px into the tile, and all face
            // direction 2.
            assertEquals(8, u.pixelX % 17);
            assertEquals(8, u.pixelY % 17);
            assertEquals(2, u.facing);
        }
    }

    @Test
    public void theKeepsTriggersRaiseItsOwnLevel() {
        Host.toTheKeep();
        // (12,5) does nothing until (4,5) has set the Keep's entry in levelLimits to 1, and the
        // global level stays 41 throughout.
        Host.stepOn(12, 5);
        assertFalse("needs the Keep's level 1", DialogPanel.active);
        Host.stepOn(4, 5);
        assertEquals("A stone with old letters hums under your hand. The first seal breaks.", DialogPanel.boxText);
        assertEquals(1, FantasyWarrior2_Good.levelLimits[1]);
        assertEquals(41, FantasyWarrior2_Good.level);
        Host.closeMessage();
        Host.stepOn(12, 5);
        assertEquals("The second seal answers the first. The Keep knows you now.", DialogPanel.boxText);
    }

    @Test
    public void zAtLevel42ThePlayerWalksNorthByHimselfAndWins() {
        Host.toTheKeep();
        // Tile (11,9) raises the level to 42 and locks input. The player then walks on alone until
        // the won screen, stage 7, appears; Fire leads back to the main menu.
        Host.stepOn(11, 9);
        assertEquals(42, FantasyWarrior2_Good.level);
        assertTrue(FantasyWarrior2_Good.isInputLocked());
        Host.await(() -> Host.shows(7));
        assertEquals("You found the road home. Well done!", Host.page());
        Host.press(Host.FIRE);
        Host.await(() -> Host.shows(2));
    }
}
