import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career match at stage 2 (its two games are poker modes 1 and 2): the rival's turns and the match end. */
public class PokerCareerTest {

    /**
     * The room's state; the match is over once it reaches 6.
     */
    private static int state() {
        return ((Integer) Phone.get(Phone.room(), "currentState")).intValue();
    }

    private static int phase() {
        return ((Integer) Phone.get(BettingGame.class, "phase")).intValue();
    }

    private static boolean humanTurn() {
        return ((Boolean) Phone.get(CardTable.class, "playerTurn")).booleanValue();
    }

    /** Dismisses a hint; true when none shows. */
    private static boolean noHint() {
        if (((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue()) {
            Phone.key(Phone.FIRE);
            return false;
        }
        return true;
    }

    @Test
    public void rivalPlaysItsTurnsUntilTheMatchEnds() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.career(2, 0);
        assertTrue(Phone.level() instanceof BettingGame);
        CardTable table = Phone.level();
        // the last of the 5 rounds
        CardTable.roundNumber = 5;
        int purse = table.getCredits(false);
        int paid = -1;
        int last = -1;
        // Ninety seconds for the whole match, so a stalled game fails the assertion below instead
        // of hanging.
        long end = System.currentTimeMillis() + 90000;
        // the human's hand (free follow-up hands in mode 1), the rival's, then the result
        while (state() != 6) {
            assertTrue("the match ends", System.currentTimeMillis() < end);
            int phase = phase();
            if (!noHint()) {
                // a hint took the key: press again
                last = -1;
            } else if (phase != last) {
                // Each phase is acted on once, when first seen, so one press can't carry over into
                // the phase after it.
                last = phase;
                if (humanTurn() && (phase == 2 || phase == 5)) {
                    Phone.key(Phone.FIRE);
                } else if (humanTurn() && phase == 8) {
                    Phone.key(Phone.DOWN);
                } else if (!humanTurn() && phase == 5 && paid == -1) {
                    // The rival's purse drop is taken the first time its hand reaches phase 5;
                    // later polls keep that value.
                    paid = purse - table.getCredits(false);
                }
            }
            Thread.sleep(20);
        }
        // The rival lost exactly its bet from its purse.
        assertEquals(CardTable.getBetAmount(false), paid);
        assertTrue(CardTable.isWin() || CardTable.isLose() || CardTable.isPush());
    }
}
