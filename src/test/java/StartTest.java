import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLoadingTitleThenMainMenuAndSavesDefaults() throws Exception {
        RacingCanvas game = Phone.fresh();
        assertEquals(1, game.stateMachine);
        assertEquals(0, game.menuType);
        assertEquals(Integer.MIN_VALUE, game.currentMenuId);
        byte[] record = Phone.record();
        assertEquals(64, record.length);
        assertEquals(1, record[0]);
        assertEquals(1, record[1]);
        assertEquals(0, record[2]);
        assertTrue(game.soundRequested == 1 || game.currentSound == 1);
    }
}
