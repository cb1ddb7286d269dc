/*
 * Checks a first launch from an empty home folder: loading phase 3, title phase 1, text 8 read
 * from the data file, the main menu, music starting, and the 64-byte default record written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLoadingThenTitleThenMainMenuAndSavesDefaults() throws Exception {
        RacingCanvas game = Phone.freshLaunch();
        assertTrue(Phone.waitFor(() -> game.phase == 3 && game.loadingImage != null, 3000));
        assertTrue(Phone.waitFor(() -> game.phase == 1 && game.splashImage != null, 12000));
        // Texts are sliced from one string by offsets, text i running from textOffsets[i] to
        // textOffsets[i + 1].
        assertEquals("Racing", game.textData.substring(game.textOffsets[8], game.textOffsets[9]));
        assertTrue(Phone.waitFor(() -> game.stateMachine == 1 && game.menuEntered, 10000));
        assertEquals(0, game.menuType);
        assertEquals(Integer.MIN_VALUE, game.currentMenuId);
        assertEquals(6, game.menuItemCount);
        Phone.frames(2);
        // Sound is on by default, so two frames later sound 1, the one script 7 plays, is current.
        assertEquals(1, game.currentSound);
        byte[] record = Phone.record();
        assertEquals(64, record.length);
        assertEquals(1, record[0]);
        assertEquals(1, record[1]);
        assertEquals(0, record[2]);
        // Level i's time sits at bytes 36 + 4i to 39 + 4i, low byte first, so byte 59 is the top
        // byte of level 5's.
        assertEquals((byte) (game.lapTimes[5] >> 24), record[59]);
    }
}
