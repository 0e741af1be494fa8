import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameRoomHintTest {

    @Test
    public void eachHintShowsOnceAndDismissingItReturnsToTheGame() throws Exception {
        Phone.toMainMenu();
        Phone.freePlay(0);
        // the slots' idle hints 12, 13, 14 and 57 come one after another, each once
        int shown = 0;
        // A second without a hint ends the count.
        while (hintWithin(1000)) {
            shown++;
            Phone.command(1);
        }
        assertEquals(4, shown);
        assertTrue(Progress.isShown(12) && Progress.isShown(13) && Progress.isShown(14) && Progress.isShown(57));
        assertTrue(Phone.room().isPlayingIdle());
        // Soft key 3 showing 9 means the game takes input again.
        assertEquals(9, GameScreen.getSoftKeyId(3));
        Phone.command(9);
        Phone.waitForScreen(8);
        // After the 4-byte bankroll comes one byte per hint id; byte 4 + 12 records hint 12 as
        // shown.
        assertEquals(1, GameScreen.readRecord("gamedata")[4 + 12]);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(28);
        assertFalse(hintWithin(1000));
        // poker's first hint is cut off by a suspend, and the game is left by Quit game:
        // the slots opened again show no hint, as theirs are all seen
        Phone.toCarousel();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        // Poker's first hint gets a longer wait than the slots' hints.
        assertTrue(hintWithin(5000));
        GameScreen canvas = (GameScreen) Phone.get(Phone.class, "canvas");
        // hideNotify is the suspend; showNotify resumes into the in-game menu (screen 8).
        canvas.hideNotify();
        Phone.settle();
        canvas.showNotify();
        Phone.waitForScreen(8);
        Phone.quitGame();
        Phone.freePlayFromPlayMenu(0);
        assertFalse(hintWithin(1000));
    }

    private static boolean hintWithin(int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
