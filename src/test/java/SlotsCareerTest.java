import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career match at stage 1, whose first game is the four-reel machine with the double-up. */
public class SlotsCareerTest {

    private static int slotState() {
        return ((Integer) Phone.get(GameScreen4.class, "m_inputState")).intValue();
    }

    @Test
    public void rivalsLostDoubleUpOnItsLastTurnEndsTheMatch() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.career(1, 0);
        assertEquals(new Integer(2), Phone.get(GameScreen4.class, "gameType"));
        // the last of the 5 rounds; the rival always guesses the double-up card wrong
        CardTable.roundNumber = 5;
        // For nextInt(2) the result is always the losing side of the double-up: 0 when
        // m_doubleResult is true, else 1. Every other bound is left to Random.
        CardTable.random = new java.util.Random() {
            public int nextInt(int n) {
                if (n == 2) {
                    return ((Boolean) Phone.get(GameScreen4.class, "m_doubleResult")).booleanValue() ? 0 : 1;
                }
                return super.nextInt(n);
            }
        };
        boolean prized = false;
        long end = System.currentTimeMillis() + 90000;
        // the human spins and collects; the rival's spin wins and it gambles while the human leads
        while (!new Integer(6).equals(Phone.get(Phone.room(), "currentState"))) {
            assertTrue("the match ends", System.currentTimeMillis() < end);
            Phone.dismissHint();
            synchronized (AppHost.getInstance()) {
                int state = slotState();
                if (CardTable.playerTurn && state == 0) {
                    Phone.press(Phone.FIRE);
                } else if (CardTable.playerTurn && state == 7) {
                    Phone.press(Phone.DOWN);
                } else if (!CardTable.playerTurn && state == 2 && !prized) {
                    prized = true;
                    // Done once: the rival's spin wins one bet step, and its purse is set to one
                    // bet step.
                    Phone.set(GameScreen4.class, "m_caughtPrize", new Integer(CardTable.betStep));
                    Phone.set(GameScreen4.class, "m_hasWon", Boolean.TRUE);
                    Phone.set(CardTable.class, "rivalCredits", new Integer(CardTable.betStep));
                }
            }
            Thread.sleep(50);
        }
        assertTrue(prized);
        // The lost double-up left no prize.
        assertEquals(new Integer(0), Phone.get(GameScreen4.class, "m_caughtPrize"));
        // no spin after the lost double-up: the rival's purse is as it was
        assertEquals(new Integer(CardTable.betStep), Phone.get(CardTable.class, "rivalCredits"));
    }
}
