/*
 * Plays races through Phone and the canvas's key methods, checking throttle, gears, steering and
 * braking, track events, fuel, the finish, pause and hide. The helpers chain: race gives a fresh
 * game at the main menu, unlocked by the key sequence if asked; startChampionship or a time-trial
 * open starts a race, waitForGo holds until it is live, and enterMenu takes the menu that follows.
 * Save byte 67 carries the outcome the tests check: 1 quit, 2 won, 3 too slow, 4 last level won, 5
 * out of fuel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /**
     * The same eight keys MenuTest uses to set unlocked.
     */
    static final int[] SEQUENCE = {Phone.UP, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN};

    /** A fresh game, the key sequence entered if asked, a championship race at the saved level, until GO. */
    static RacingCanvas race(boolean unlock) {
        // Returns at the main menu; the race itself is started by the caller.
        RacingCanvas game = Phone.fresh();
        if (unlock) {
            for (int key : SEQUENCE) {
                Phone.press(key);
            }
            assertTrue(game.unlocked);
        }
        return game;
    }

    static void startChampionship(RacingCanvas game) {
        Phone.open(MenuTest.CHAMPIONSHIP);
        waitForGo(game, 10000);
    }

    /** Waits for GO; startRace sets state 1 for a moment too, before raceStarted. */
    static void waitForGo(RacingCanvas game, long millis) {
        assertTrue(Phone.waitFor(() -> game.raceStarted && game.gameState == 1, millis));
    }

    /** Holds left or right while the car is off the target; gives the key up on the target. */
    static void steer(RacingCanvas game, int target) {
        // lateralPos keeps eight fraction bits, so x is whole pixels; for target 40 and x 20, left
        // is released and right pressed.
        int x = game.lateralPos >> 8;
        game.keyReleased(x > target + 8 ? Phone.RIGHT : Phone.LEFT);
        // Target 0 means no pickup ahead, so nothing is pressed; within 8 pixels the car counts as
        // on target.
        if (target != 0 && Math.abs(x - target) > 8) {
            game.keyPressed(x > target ? Phone.LEFT : Phone.RIGHT);
        }
    }

    /** After a race the menu waits for a key, which enters it. */
    static void enterMenu(RacingCanvas game) {
        assertTrue(Phone.waitFor(() -> game.stateMachine == 1, 10000));
        // Fire is pressed only once timerExpired is set.
        assertTrue(Phone.waitFor(() -> game.timerExpired, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(game.menuEntered);
    }

    /** The x of the nearest pickup not yet taken within the generated road, or 0. */
    static int pickupAhead(RacingCanvas game) {
        // 115 stays under the ring's 123 segments, so the modulo never visits a segment twice.
        for (int ahead = 0; ahead < 115; ahead++) {
            int seg = ((game.trackPos >> 8) + ahead) % 123;
            for (int side = 0; side < 4; side += 2) {
                // Four ints a segment: left object, its x, right object, its x; side 0 and 2 pick
                // the object words.
                int object = game.roadSegments[seg * 4 + side];
                // Pickup kinds sit in bits 28-30, where Tracks puts them; FUEL, for one, is
                // 0x30460200. A left pickup's x comes back negated.
                if (object != -1 && object > 0 && (object & 0x70000000) != 0) {
                    return side == 0 ? -game.roadSegments[seg * 4 + 1] : game.roadSegments[seg * 4 + 3];
                }
            }
        }
        return 0;
    }

    @Test
    public void countdownThenThrottleGearsSteeringAndBrake() {
        RacingCanvas game = race(false);
        startChampionship(game);
        // At GO countdownIndex reads 3; two frames later currentSound is 4.
        assertEquals(3, game.countdownIndex);
        Phone.frames(2);
        assertEquals(4, game.currentSound);
        // The car speeds up with no key: gear 2 and speed above 20000, lap digits running, some
        // fuel used, and HUD slot 6 mirroring the gear.
        assertTrue(Phone.waitFor(() -> game.gear >= 2, 5000));
        int speed = game.speed;
        assertTrue(speed > 20000);
        assertTrue(game.lapDigits[2] > 0 || game.lapDigits[3] > 0);
        assertTrue(game.fuel < 65536);
        assertEquals(game.gear, game.hudCache[6]);
        int x = game.lateralPos;
        // Right held four frames moves the car right; down held ten frames brakes.
        Phone.hold(Phone.RIGHT, 4);
        assertTrue(game.lateralPos > x);
        Phone.hold(Phone.DOWN, 10);
        assertTrue(game.speed < speed);
    }

    @Test
    public void drivingShowsSignsPushesInBendsJumpsAndTakesPickups() {
        RacingCanvas game = race(false);
        // Level 0 is the track the signs, jump and pickups are looked for on.
        game.saveData[2] = 0;
        startChampionship(game);
        boolean bendSign = false, forkSign = false, jumpSign = false, jumped = false, pickup = false, pushed = false;
        // Ends after 420 frames of the game's own counter, or sooner once every event was seen.
        for (int end = game.frameCounter + 420; game.frameCounter < end && !(bendSign && forkSign && jumpSign && jumped && pickup && pushed);) {
            int sign = game.eventSprite & 0xFFF;
            // Low 12 bits of 3 or 9 are bend signs; 4105 and 4099 are the same with bit 12
            // (0x1000) set and count as fork signs instead.
            bendSign |= game.eventSprite != -1 && game.eventSprite != 4105 && game.eventSprite != 4099 && (sign == 3 || sign == 9);
            forkSign |= game.eventSprite == 4105 || game.eventSprite == 4099;
            jumpSign |= game.flashSprite == 2;
            jumped |= game.airborne;
            pickup |= game.hitSprite == 6 || game.hitSprite == 7 || game.hitSprite == 8;
            int x = game.lateralPos;
            int curve = game.curveOffset;
            Phone.frames(1);
            // A bend moves curveOffset; if the car also moved sideways with no yaw or spin of its
            // own, the road pushed it.
            if (game.curveOffset != curve && game.yawRate == 0 && game.spinRate == 0 && game.lateralPos != x) {
                pushed = true;
            }
            // Steering each frame toward the nearest pickup makes taking one likely.
            steer(game, pickupAhead(game));
        }
        // Both keys are released so neither stays held after the loop.
        game.keyReleased(Phone.LEFT);
        game.keyReleased(Phone.RIGHT);
        assertTrue("bend sign", bendSign);
        assertTrue("fork sign", forkSign);
        assertTrue("jump sign", jumpSign);
        assertTrue("jump", jumped);
        assertTrue("pickup", pickup);
        assertTrue("pushed out in a bend", pushed);
    }

    @Test
    public void steeringLeftAtTheForkTakesTheSecondBranchAndReturnsToTheMainLine() {
        RacingCanvas game = race(false);
        startChampionship(game);
        // Left held up to the fork gives turnDir 2; the race then runs on row 2 of the level
        // matrix and comes back to row 0, the main line, past offset 6.
        game.keyPressed(Phone.LEFT);
        assertTrue(Phone.waitFor(() -> game.turnDir != 0, 15000));
        assertEquals(2, game.turnDir);
        game.keyReleased(Phone.LEFT);
        assertTrue(Phone.waitFor(() -> game.eventIndex == 2, 15000));
        assertTrue(Phone.waitFor(() -> game.eventIndex == 0, 15000));
        assertTrue(game.eventOffset > 6);
    }

    @Test
    public void collisionsWithTheSidesSlowAndShakeTheCar() {
        RacingCanvas game = race(false);
        startChampionship(game);
        // Right held drives into the side; the loop stops at the first frame with spin and a
        // positive steer angle, and the hit must leave the car in gear 3 or below.
        game.keyPressed(Phone.RIGHT);
        boolean bounced = false;
        for (int frame = 0; frame < 200 && !bounced; frame++) {
            Phone.frames(1);
            bounced = Math.abs(game.spinRate) > 0 && game.steerAngle > 0;
        }
        game.keyReleased(Phone.RIGHT);
        assertTrue(bounced);
        assertTrue(game.gear <= 3);
    }

    @Test
    public void runningOutOfFuelEndsTheRaceWithMenu11() {
        RacingCanvas game = race(false);
        startChampionship(game);
        // Set while paused, so the game thread's own fuel update cannot overwrite it.
        Phone.press(Phone.LEFT_SOFT);
        game.fuel = 0;
        Phone.press(Phone.FIRE);
        // gameState 2 is out of fuel; outcome 5 then shows menu 11, and fire returns to menu 0.
        assertTrue(Phone.waitFor(() -> game.gameState == 2, 2000));
        assertTrue(Phone.waitFor(() -> game.stateMachine == 1 && game.menuEntered, 15000));
        assertEquals(5, game.saveData[67]);
        assertEquals(11, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void championshipWinShowsResultAndTablesSavesProgressAndStartsTheNextLevel() throws Exception {
        RacingCanvas game = race(true);
        startChampionship(game);
        // In an unlocked game up takes the car to the finish: gameState 5, outcome 2, and progress
        // byte 2 saved as 1 at once.
        Phone.press(Phone.UP);
        assertTrue(Phone.waitFor(() -> game.gameState == 5, 5000));
        Phone.frames(2);
        assertEquals(2, game.saveData[67]);
        assertEquals(1, Phone.record()[2]);
        // States 6 and 7 each wait 30 idle ticks before fire is taken; either the next state or
        // the menu may follow.
        for (int state = 6; state <= 7; state++) {
            assertTrue(Phone.waitFor(() -> game.idleTicks >= 30, 5000));
            Phone.press(Phone.FIRE);
            final int next = state;
            assertTrue(Phone.waitFor(() -> game.gameState >= next || game.stateMachine == 1, 3000));
        }
        enterMenu(game);
        // The championship goes straight on to its next race: byte 65 and levelIndex are 1.
        assertTrue(Phone.waitFor(() -> game.stateMachine == 2, 3000));
        assertEquals(1, game.saveData[65]);
        assertEquals(1, game.levelIndex);
    }

    @Test
    public void slowFinishLosesTheRaceWithMenu11() throws Exception {
        RacingCanvas game = race(true);
        startChampionship(game);
        // A 9 in lap digit 4 makes the time too slow, so the finish is a loss: outcome 3, menu 11,
        // progress still 0.
        game.lapDigits[4] = 9;
        Phone.press(Phone.UP);
        enterMenu(game);
        assertEquals(3, game.saveData[67]);
        assertEquals(11, Phone.menu());
        assertEquals(0, Phone.record()[2]);
    }

    /** Wins the sixth level of a championship at once and enters the menu that follows. */
    static void winLastLevel(RacingCanvas game) {
        // Progress 5 makes script 1 start the sixth level, index 5.
        game.saveData[2] = 5;
        startChampionship(game);
        Phone.press(Phone.UP);
        // After the finish, states 5 and 6 each need 30 idle ticks before fire moves on.
        for (int state = 5; state <= 6; state++) {
            final int now = state;
            assertTrue(Phone.waitFor(() -> game.gameState == now && game.idleTicks >= 30, 5000));
            Phone.press(Phone.FIRE);
        }
        enterMenu(game);
        assertEquals(4, game.saveData[67]);
    }

    @Test
    public void winningTheLastLevelWithTheBestTotalShowsMenu10() throws Exception {
        RacingCanvas game = race(true);
        winLastLevel(game);
        // Menu 10 adds the best-total lines; finishing the last level puts progress byte 2 back to
        // 0.
        assertEquals(10, Phone.menu());
        assertTrue(game.newHighScore);
        assertEquals(0, Phone.record()[2]);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void winningTheLastLevelWithoutTheBestTotalShowsMenu9() throws Exception {
        RacingCanvas game = race(true);
        // With save bytes 62 and 63 zeroed, this run's total does not beat the stored one: menu 9
        // and no new high score.
        game.saveData[62] = 0;
        game.saveData[63] = 0;
        winLastLevel(game);
        assertEquals(9, Phone.menu());
        assertFalse(game.newHighScore);
        assertEquals(0, Phone.record()[2]);
    }

    @Test
    public void timeTrialFinishSavesABetterTime() throws Exception {
        RacingCanvas game = race(true);
        Phone.open(MenuTest.TIME_TRIAL);
        // Fire on level select starts the chosen level, 0 on a fresh record.
        Phone.press(Phone.FIRE);
        waitForGo(game, 10000);
        Phone.frames(20);
        Phone.press(Phone.UP);
        enterMenu(game);
        // A time trial returns to menu 0 with outcome 2, not to the championship menus.
        assertEquals(2, game.saveData[67]);
        assertEquals(0, Phone.menu());
        byte[] record = Phone.record();
        // Level 0's time takes bytes 36-39, low byte first; only byte 39, the top one, keeps its
        // sign.
        int saved = record[36] & 0xFF | (record[37] & 0xFF) << 8 | (record[38] & 0xFF) << 16 | record[39] << 24;
        assertEquals(game.finishTime, saved);
        // The saved time beats the default in lapTimes[0], so it replaced it.
        assertTrue(saved < game.lapTimes[0]);
    }

    @Test
    public void pauseResumesOrQuitsTheRace() {
        RacingCanvas game = race(false);
        startChampionship(game);
        // Left soft pauses; distance stays frozen over five frames, and fire resumes.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(game.paused);
        int distance = game.distance;
        Phone.frames(5);
        assertEquals(distance, game.distance);
        Phone.press(Phone.FIRE);
        assertFalse(game.paused);
        // Right soft pauses too; down moves to Quit (1), and fire ends the race with outcome 1 at
        // menu 0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.pauseSelection);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> game.stateMachine == 1 && game.menuEntered, 5000));
        assertEquals(1, game.saveData[67]);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void hidingPausesTheRaceAndStopsSound() {
        RacingCanvas game = race(false);
        startChampionship(game);
        // Called the way the platform would; it pauses and stops every sound.
        game.hideNotify();
        assertTrue(game.paused);
        for (int i = 0; i < 7; i++) {
            assertTrue(game.sounds[i] == null || game.sounds[i].getState() != 0);
        }
        game.showNotify();
        // showPending is cleared later, not by showNotify itself, so the test waits for it.
        assertTrue(Phone.waitFor(() -> !game.showPending, 2000));
        assertFalse(game.hidden);
    }
}
