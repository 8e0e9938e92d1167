/*
 * Drives fights (gameMode 1) in the headless host. Most steps first pause the host loop and then
 * call tick directly through run, so frames advance a fixed 30 ms and no second thread moves units
 * between setup and check. All tests share one started MIDlet and run in name order. Each test
 * begins from a new game, and the @After step resumes the loop if a test left it paused. meet
 * stands in for a collision to start a band's fight, only cuts the fight down to one enemy, and
 * hit bypasses the damage cooldown and reports what a blow cost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fights (gameMode 1): starting, winning, losing, and the rules of a hit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Running total passed to tick as elapsed time; static, so it keeps rising from one test to
     * the next rather than restarting at zero.
     */
    private static int time;

    @BeforeClass
    public static void start() {
        Host.start();
        Host.toMenu();
    }

    @Before
    public void newGame() {
        Host.newGame();
    }

    @After
    public void resume() {
        // meet and several tests end with the loop paused; Host.newGame waits on totalTime
        // changing, so it would time out unless the loop runs again.
        if (((Boolean) Host.get(Host.game(), "paused")).booleanValue()) {
            Host.resume();
        }
    }

    private static Unit player() {
        return FantasyWarrior2_Good.player;
    }

    /** Frames of the game run by the test while the host's loop stands. */
    private static void run(int ms) {
        // One tick per 30 ms started: 600 gives 20 ticks, and a value that is not a multiple of 30
        // rounds up, so 100 gives 4.
        for (int t = 0; t < ms; t += 30) {
            Host.game().tick(30, time += 30);
        }
    }

    /** The player touches a unit of this band, as Unit.processCollision reports it, and the fight starts. */
    private static void meet(int group) {
        // Paused first so the host loop cannot run a frame of its own between setting the fields
        // and the single tick below.
        Host.pause();
        // group plus touchedUnit 0 is the state the collision report leaves; one tick is then
        // enough to switch into fight mode.
        player().group = group;
        player().touchedUnit = 0;
        run(30);
        assertEquals(1, FantasyWarrior2_Good.gameMode);
    }

    /** Leaves only the enemy of this subtype in the fight. */
    private static Unit only(int subtype) {
        // If several enemies share the subtype, the last one scanned is kept; null comes back when
        // none matches.
        Unit kept = null;
        for (int i = 0; i < FantasyWarrior2_Good.actorCount; i++) {
            Unit u = FantasyWarrior2_Good.actors[i];
            if (u.subtype == subtype) {
                kept = u;
            } else {
                // Every other enemy is set to state 4 and is not checked again by this helper.
                u.state = 4;
            }
        }
        return kept;
    }

    private static int hit(Unit target, int strength) {
        int before = target.health;
        // cooldown -1 lets the blow land; with cooldown 0, takeDamage refuses it, as the shield
        // test shows.
        target.cooldown = -1;
        assertTrue(target.takeDamage(strength));
        return before - target.health;
    }

    @Test
    public void aTouchedUnitStartsItsBandsFightAndWinningLeavesItGoneForGood() {
        Unit unit = FantasyWarrior2_Good.actors[0];
        Host.pause();
        player().cooldown = -1;
        player().health = 27;
        // on the unit's spot: a wandering unit has no time to step out of reach
        player().setPixelPos(unit.pixelX, unit.pixelY);
        // Remembered so the player can be checked after the fight: he must come back within one 17
        // px tile of this spot.
        int x = player().pixelX;
        int y = player().pixelY;
        Host.resume();
        Host.awaitFrame(() -> FantasyWarrior2_Good.gameMode == 1);
        // The Meadow band is three enemies of subtypes 0, 5 and 6. Touching them costs no life and
        // no health, and the fight opens with one bullet of kind 2.
        assertEquals(3, FantasyWarrior2_Good.lives);
        assertEquals(3, FantasyWarrior2_Good.actorCount);
        assertEquals(0, FantasyWarrior2_Good.actors[0].subtype);
        assertEquals(5, FantasyWarrior2_Good.actors[1].subtype);
        assertEquals(6, FantasyWarrior2_Good.actors[2].subtype);
        assertEquals("the player keeps his health", 27, player().health);
        assertEquals(1, BulletPool.count);
        assertEquals(2, BulletPool.kind[0]);

        Host.pause();
        // A blow of strength 100 on each of the three ends the fight once the loop runs again.
        for (int i = 0; i < 3; i++) {
            hit(FantasyWarrior2_Good.actors[i], 100);
        }
        Host.resume();
        Host.awaitFrame(() -> FantasyWarrior2_Good.gameMode == 0);
        assertEquals(0, FantasyWarrior2_Good.levelIndex);
        assertEquals(x, player().pixelX, 17);
        assertEquals(y, player().pixelY, 17);
        // Only the other map unit, subtype 1, is left on the Meadow, and touchedUnit is back to
        // -1, so the player does not collide with it again at once.
        assertEquals(1, FantasyWarrior2_Good.actorCount);
        assertEquals(1, FantasyWarrior2_Good.actors[0].subtype);
        assertEquals(-1, player().touchedUnit);

        // The round trip to the Keep and back rebuilds the Meadow, so the count of 1 shows that
        // the beaten band is not restored.
        Host.toTheKeep();
        Host.teleport(2, 1);
        Host.hold(Host.UP, 250);
        Host.awaitFrame(() -> FantasyWarrior2_Good.levelIndex == 0);
        assertEquals("still gone", 1, FantasyWarrior2_Good.actorCount);
    }

    @Test
    public void losingShowsTheLostScreenAndTheNextGameStartsAfresh() {
        meet(0);
        hit(player(), 100);
        assertFalse(player().isAlive());
        // Fifty ticks after his death the fight is still on, so the end screen comes only later,
        // once the resumed loop runs on.
        run(1500);
        assertEquals("his fall is not over", 1, FantasyWarrior2_Good.gameMode);
        Host.resume();
        Host.await(() -> Host.shows(8));
        assertEquals("You fell in battle. Try again!", Host.page());
        Host.press(Host.FIRE);
        // A fresh game resets health to 30, level to 40 and the Meadow's two map units.
        Host.newGame();
        assertEquals(0, FantasyWarrior2_Good.gameMode);
        assertEquals(30, player().health);
        assertEquals(40, FantasyWarrior2_Good.level);
        assertEquals(2, FantasyWarrior2_Good.actorCount);
    }

    @Test
    public void aHitCostsThreeQuartersToAllOfItsStrengthHalfWithTheShieldAndAllHealthWithArmour() {
        Host.pause();
        // Twenty blows of strength 8 each cost 6 to 8; health is reset to 30 after each so no blow
        // can kill him.
        for (int i = 0; i < 20; i++) {
            int lost = hit(player(), 8);
            assertTrue(lost >= 6 && lost <= 8);
            player().health = 30;
        }
        player().cooldown = 0;
        assertFalse("no second hit while cooling down", player().takeDamage(8));

        // Shield with two hits left: a blow of 8 costs only 3 or 4 and spends one hit, the next
        // spends the last and removes the shield, and the third costs full damage again.
        FantasyWarrior2_Good.shieldCharges = 1;
        FantasyWarrior2_Good.shieldHits = 2;
        int lost = hit(player(), 8);
        assertTrue(lost >= 3 && lost <= 4);
        assertEquals(1, FantasyWarrior2_Good.shieldHits);
        hit(player(), 8);
        assertEquals("its hits spent, the shield is gone", 0, FantasyWarrior2_Good.shieldCharges);
        assertTrue(hit(player(), 8) >= 6);

        Host.resume();
        // Tile (2,3) on the Meadow holds the armour.
        Host.stepOn(2, 3);
        assertTrue(FantasyWarrior2_Good.hasArmor());
        Host.pause();
        // Health above the usual 30, so the expected loss of 30 can be seen without health
        // reaching zero.
        player().health = 40;
        assertEquals(30, hit(player(), 2));
    }

    @Test
    public void reflectionTurnsShotsBackFromEitherSideUntilItsChargesAreSpent() {
        Host.pause();
        FantasyWarrior2_Good.reflectState = 1;
        FantasyWarrior2_Good.reflectCharges = 2;
        // A single bullet is reused for every shot below; positions are 16.16 fixed point, hence
        // the shifts by 16.
        int shot = BulletPool.spawn(1);
        int foot = Unit.getPlayerFootY();
        // side 1 puts the shot 20 px to his right, aimed 100 px past him on the left, and side -1
        // mirrors it. A reflected shot's velX takes the sign of side, so it moves away from him.
        for (int side = 1; side >= -1; side -= 2) {
            BulletPool.setPosition(player().worldX + side * (20 << 16), foot, shot);
            BulletPool.launch(player().pixelX - side * 100, foot >> 16, 60, shot);
            for (int i = 0; i < 20; i++) {
                BulletPool.updateAll(20);
            }
            assertTrue("turned back", BulletPool.velX[shot] * side > 0);
        }
        // Two reflections used both charges, so reflection is off and no shot has hurt him.
        assertEquals(0, FantasyWarrior2_Good.reflectState);
        assertEquals(30, player().health);

        BulletPool.setPosition(player().worldX + (20 << 16), foot, shot);
        BulletPool.launch(player().pixelX - 100, foot >> 16, 60, shot);
        BulletPool.hitStrength[shot] = 5;
        player().cooldown = -1;
        for (int i = 0; i < 20; i++) {
            BulletPool.updateAll(20);
        }
        assertTrue("without reflection the shot hits", player().health < 30);

        int health = player().health;
        player().cooldown = -1;
        // The same shot 13 px lower than his foot line misses him entirely, so his health stays as
        // it was.
        BulletPool.setPosition(player().worldX + (20 << 16), foot + (13 << 16), shot);
        BulletPool.launch(player().pixelX - 100, (foot >> 16) + 13, 60, shot);
        for (int i = 0; i < 20; i++) {
            BulletPool.updateAll(20);
        }
        assertEquals("a shot 13 px below his middle passes him", health, player().health);
    }

    @Test
    public void thePlayersThrowHitsTheEnemyHeFacesAndHisRunHitsHarderWithTheSwordGems() {
        meet(0);
        Unit enemy = only(0);
        // Set high for this test and cleared at its end, so later tests do not inherit it.
        FantasyWarrior2_Good.stunTimer = 10000;
        enemy.setPixelPos(player().pixelX + 40, player().pixelY);
        enemy.cooldown = -1;
        // facing 3 while the enemy stands 40 px to his right; GameTest shows 0 for left and 1 for
        // up.
        player().facing = 3;
        Host.display().keyPressed(Host.FIRE);
        Host.display().keyReleased(Host.FIRE);
        // The sleep lets the host deliver both key events before the paused frames run.
        Host.sleep(200);
        run(600);
        assertEquals("a throw of strength 1", 11, enemy.health);

        // The slot indexed by enemyModifier is set to 3 as three gems; the run below must then
        // cost 6 to 8 rather than 4.
        FantasyWarrior2_Good.modifiers[FantasyWarrior2_Good.enemyModifier] = 3;
        // Only 12 px off, so holding Right for four frames runs the player into the enemy.
        enemy.setPixelPos(player().pixelX + 12, player().pixelY);
        enemy.cooldown = -1;
        Host.display().keyPressed(Host.RIGHT);
        run(120);
        Host.display().keyReleased(Host.RIGHT);
        int lost = 11 - enemy.health;
        assertTrue("a run of 4, doubled: " + lost, lost >= 6 && lost <= 8);
        FantasyWarrior2_Good.stunTimer = 0;
    }

    private static int field(Unit unit, String name) {
        return ((Integer) Host.get(unit, name)).intValue();
    }

    @Test
    public void aJumperLandsMidTileHurtsWhenRunIntoAndStunsBesideItsLandingSpot() {
        meet(1);
        Unit jumper = only(1);
        jumper.setPixelPos(player().pixelX + 40, player().pixelY);
        player().cooldown = -1;
        // Up to 2000 frames until the jumper is in state 3 with pathTime past attackDelay, which
        // is the point where it leaves the ground toward targetPx.
        for (int t = 0; t < 2000 && (jumper.state != 3 || field(jumper, "pathTime") <= field(jumper, "attackDelay")); t++) {
            run(30);
        }
        // Tiles are 17 px and a centre sits 8 px in, so a landing on tile 10 gives 178, and 178 %
        // 17 is 8.
        assertEquals(8, field(jumper, "targetPx") % 17);

        // it leaves the ground: the player runs into it
        player().setPixelPos(jumper.pixelX - 4, jumper.pixelY);
        Host.display().keyPressed(Host.RIGHT);
        run(30);
        Host.display().keyReleased(Host.RIGHT);
        assertTrue("it hurts him", player().health < 30);
        // The jumper loses nothing from the collision and keeps all 14 health.
        assertEquals("he does not hurt it", 14, jumper.health);

        // Moved 60 px clear of the landing spot so the landing itself does not touch him.
        player().setPixelPos(field(jumper, "targetPx") + 60, field(jumper, "targetPy"));
        for (int t = 0; t < 200 && jumper.state == 3; t++) {
            run(30);
        }
        player().recoverTimer = 0;
        // 10 px beside the impact point; one frame there sets recoverTimer to 2080.
        player().setPixelPos(jumper.hitX + 10, jumper.hitY);
        run(30);
        assertEquals("stunned just after the landing", 2080, player().recoverTimer);
    }

    @Test
    public void enemiesOfEachAiModeHurtThePlayer() {
        // Band and subtype pairs, one for each aiMode under test.
        int[][] bandAndSubtype = { { 0, 6 }, { 1, 3 }, { 2, 8 } };
        for (int i = 0; i < bandAndSubtype.length; i++) {
            meet(bandAndSubtype[i][0]);
            Unit enemy = only(bandAndSubtype[i][1]);
            // near him and past his grace from the last win, so that its first attack counts
            enemy.setPixelPos(player().pixelX + 40, player().pixelY);
            player().cooldown = -1;
            for (int t = 0; t < 2000 && player().health == 30; t++) {
                run(30);
            }
            assertTrue("aiMode " + enemy.aiMode + " hurts", player().health < 30);
            player().health = 30;
            // Every unit in the fight is set to state 2 with no health, so after 20 ticks the game
            // is back in walking mode.
            for (int n = 0; n < FantasyWarrior2_Good.actorCount; n++) {
                FantasyWarrior2_Good.actors[n].state = 2;
                FantasyWarrior2_Good.actors[n].health = 0;
            }
            run(600);
            assertEquals(0, FantasyWarrior2_Good.gameMode);
            Host.resume();
        }
    }
}
