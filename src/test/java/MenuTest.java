/*
 * Drives the game's menus through Phone with key codes and checks the canvas fields that result:
 * the highlight moving and wrapping, soft keys going back or quitting, the championship and
 * time-trial scripts filling save bytes 64-66 before a race, the level lock and its unlock
 * sequence, the best-times and help lists scrolling, and options that persist in record 1 of store
 * "S". Every test begins with Phone.fresh, so no saved record carries over except where
 * Phone.start restarts on purpose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /**
     * Positions of the main-menu items in the order menus() lists them, which are also the values
     * menuSelection takes.
     */
    static final int CHAMPIONSHIP = 0, TIME_TRIAL = 1, BEST_TIMES = 2, OPTIONS = 3, HELP = 4, ABOUT = 5;

    @Test
    public void mainMenuMovesWrapsOpensAndGoesBack() {
        RacingCanvas game = Phone.fresh();
        assertEquals(6, game.menuItemCount);
        // The highlight wraps both ways: up from Championship (0) lands on About (5), and down
        // from 5 returns to 0.
        Phone.press(Phone.UP);
        assertEquals(ABOUT, game.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(CHAMPIONSHIP, game.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(TIME_TRIAL, game.menuSelection);
        // Bit 0x80 of itemFlags follows the highlight: it is set on the item just selected and
        // clear on the one left.
        assertTrue((game.itemFlags[TIME_TRIAL] & 0x80) != 0);
        assertEquals(0, game.itemFlags[CHAMPIONSHIP] & 0x80);
        // Right soft goes back to menu 0 with the highlight still on Options; at the main menu
        // left soft confirms like fire, so Options opens again.
        Phone.open(OPTIONS);
        assertEquals(2, Phone.menu());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        assertEquals(OPTIONS, game.menuSelection);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.menu());
    }

    @Test
    public void rightSoftKeyAtTheRootQuits() {
        RacingCanvas game = Phone.fresh();
        CTmidlet midlet = game.midlet;
        // Menu 0 has nothing to go back to, so right soft ends the MIDlet; a null screen is also
        // what Phone.stop waits for.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitFor(() -> midlet.screen == null, 3000));
        assertTrue(game.stopRequested);
    }

    @Test
    public void destroyAppEndsTheGame() {
        RacingCanvas game = Phone.fresh();
        // Called the way the platform would call it, destroyApp alone must bring the screen to
        // null within three seconds.
        game.midlet.destroyApp(true);
        assertTrue(Phone.waitFor(() -> game.midlet.screen == null, 3000));
    }

    @Test
    public void championshipStartsTheRaceOfTheSavedLevel() {
        RacingCanvas game = Phone.fresh();
        // Save byte 2 is championship progress; script 1 sets byte 64 to 0 and copies byte 2 into
        // 65 before opening menu 1, whose race loads that level.
        game.saveData[2] = 3;
        Phone.open(CHAMPIONSHIP);
        assertEquals(0, game.saveData[64]);
        assertEquals(3, game.saveData[65]);
        assertTrue(Phone.waitFor(() -> game.stateMachine == 2, 3000));
        assertEquals(3, game.levelIndex);
    }

    @Test
    public void finishedChampionshipStartsAgainAtTheFirstLevel() {
        RacingCanvas game = Phone.fresh();
        // Progress 6 makes script 1's IF reset byte 2 to 0 first, so level 0 starts.
        game.saveData[2] = 6;
        Phone.open(CHAMPIONSHIP);
        assertTrue(Phone.waitFor(() -> game.stateMachine == 2, 3000));
        assertEquals(0, game.levelIndex);
        assertEquals(0, game.saveData[2]);
    }

    @Test
    public void timeTrialLevelSelectCyclesAndKeepsLockedLevelsShut() {
        RacingCanvas game = Phone.fresh();
        // With byte 3 at 2, level 1 can start and level 2 stays shut.
        game.saveData[3] = 2;
        Phone.open(TIME_TRIAL);
        assertEquals(1, game.saveData[64]);
        assertEquals(4, game.menuType);
        // Byte 66 is the chosen level: left from 0 wraps to 5, then three rights go 5, 0, 1, 2.
        Phone.press(Phone.LEFT);
        assertEquals(5, game.saveData[66]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, game.saveData[66]);
        // Fire on a locked level changes nothing: still menu type 4 and stateMachine 1.
        Phone.press(Phone.FIRE);
        assertEquals(4, game.menuType);
        assertEquals(1, game.stateMachine);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> game.stateMachine == 2, 3000));
        assertEquals(1, game.levelIndex);
    }

    @Test
    public void keySequenceUnlocksEveryLevel() {
        RacingCanvas game = Phone.fresh();
        Phone.open(TIME_TRIAL);
        // The first seven of the eight keys; unlocked stays false until the last one.
        for (int key : new int[] {Phone.UP, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.DOWN, Phone.RIGHT, Phone.RIGHT}) {
            Phone.press(key);
        }
        assertFalse(game.unlocked);
        Phone.press(Phone.DOWN);
        assertTrue(game.unlocked);
        // With every level open, left wraps to 5 and fire starts it.
        Phone.press(Phone.LEFT);
        assertEquals(5, game.saveData[66]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(() -> game.stateMachine == 2, 3000));
        assertEquals(5, game.levelIndex);
    }

    @Test
    public void bestTimesListTheSixLevelsAndTheTotalAndScroll() {
        RacingCanvas game = Phone.fresh();
        Phone.open(BEST_TIMES);
        assertEquals(3, game.menuType);
        assertEquals(7, game.menuItemsVisible);
        // Five downs leave the seven-line list scrolled three rows (offset -3) and one up brings
        // it back one.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(-3, game.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(-2, game.scrollOffset);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.menu());
    }

    @Test
    public void optionsToggleSaveAtOnceAndKeepOnTheNextStart() throws Exception {
        RacingCanvas game = Phone.fresh();
        Phone.open(OPTIONS);
        assertEquals("Sound On", game.itemLabels[0]);
        // Script 7 flips byte 0, silences and relabels, and the record is written at once.
        Phone.press(Phone.FIRE);
        assertEquals("Sound Off", game.itemLabels[0]);
        assertEquals(0, Phone.record()[0]);
        assertEquals(-1, game.currentSound);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Vibration Off", game.itemLabels[1]);
        assertEquals(0, Phone.record()[1]);
        // start relaunches over the same home folder, so bytes 0 and 1 come back as 0 and no sound
        // is requested.
        game = Phone.start();
        assertEquals(0, game.saveData[0]);
        assertEquals(0, game.saveData[1]);
        assertEquals(-1, game.soundRequested);
        Phone.open(OPTIONS);
        assertEquals("Sound Off", game.itemLabels[0]);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.record()[0]);
        assertEquals(1, game.currentSound);
    }

    @Test
    public void resetConfirmationRestoresTargetTimesOnYesOnly() throws Exception {
        RacingCanvas game = Phone.fresh();
        // A value unlike the stored time, so that a reset shows.
        game.saveData[38] = 1;
        Phone.open(OPTIONS);
        // Reset times opens confirmation menu 3, highlight on No; fire there goes back and byte 38
        // keeps its value.
        Phone.open(2);
        assertEquals(3, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.menu());
        assertEquals(1, game.saveData[38]);
        Phone.open(2);
        // Yes sets save byte 68 and goes back; then byte 38, in memory and in the record, holds
        // bits 16-23 of lapTimes[0].
        Phone.open(1);
        assertEquals(2, Phone.menu());
        assertEquals((byte) (game.lapTimes[0] >> 16), game.saveData[38]);
        assertEquals((byte) (game.lapTimes[0] >> 16), Phone.record()[38]);
    }

    @Test
    public void helpIsWrappedAndScrollsAndAboutShowsTheCredits() {
        RacingCanvas game = Phone.fresh();
        // The one help text is split into lines of 1 to 32 characters, more than four of them
        // visible.
        Phone.open(HELP);
        assertEquals(1, game.menuType);
        assertTrue(game.menuItemsVisible > 4);
        for (int i = 0; i < game.menuItemCount; i++) {
            assertTrue(game.itemLabels[i], game.itemLabels[i].length() > 0 && game.itemLabels[i].length() <= 32);
        }
        Phone.press(Phone.DOWN);
        assertEquals(-1, game.scrollOffset);
        // About is menu 7 of type 6 with no items; there left soft goes back instead of
        // confirming.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.open(ABOUT);
        assertEquals(6, game.menuType);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.menu());
    }

    /** Turns one of the options (0 sound, 1 vibration) off and races until GO. */
    static RacingCanvas raceWithOptionOff(int option) {
        RacingCanvas game = Phone.fresh();
        Phone.open(OPTIONS);
        // Both options are on in a fresh record, so confirming one turns it off.
        Phone.open(option);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.open(CHAMPIONSHIP);
        RaceTest.waitForGo(game, 8000);
        // A few frames past GO give the game thread time to start any sound or vibration.
        Phone.frames(3);
        return game;
    }

    @Test
    public void soundOffAsksForNoSound() {
        RacingCanvas game = raceWithOptionOff(0);
        assertEquals(-1, game.currentSound);
        for (int i = 0; i < 7; i++) {
            // In the Sound class used here state 0 means playing; a sound never created counts as
            // silent.
            assertTrue(game.sounds[i] == null || game.sounds[i].getState() != 0);
        }
    }

    @Test
    public void vibrationOffStartsNoVibration() throws Exception {
        raceWithOptionOff(1);
        // vibraUntil is private, so reflection reads it; a time already past means nothing is
        // vibrating.
        java.lang.reflect.Field vibra = com.nokia.mid.ui.DeviceControl.class.getDeclaredField("vibraUntil");
        vibra.setAccessible(true);
        assertTrue(vibra.getLong(null) < System.currentTimeMillis());
    }
}
