import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Baccarat (PuzzleLevel) from the free-play carousel: stakes, the deal, payout, re-bet or clear. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaccaratTest {

    /**
     * Shared by all tests, which run in name order: mode0, mode1, thirdCardRules. Each reuses the
     * table the previous one opened.
     */
    private static int row = -1;

    /** Opens the carousel row 10 (mode 0) or 11 (mode 1), from the main menu or the in-game menu. */
    private static void table(int wanted) throws Exception {
        // Only the first call goes through the main menu. Later calls step one carousel entry left
        // or right, which reaches the other table because rows 10 and 11 are adjacent.
        if (row == -1) {
            Phone.toMainMenu();
            Phone.freePlay(wanted);
        } else if (row != wanted) {
            Phone.toCarousel();
            Thread.sleep(300);
            Phone.key(wanted > row ? Phone.RIGHT : Phone.LEFT);
            Phone.key(Phone.FIRE);
            Phone.waitFor(new Phone.Check() {
                public boolean done() {
                    return Phone.room().isPlayingIdle();
                }
            }, "the game is ready");
        }
        row = wanted;
        // Row 10 is mode 0 and row 11 is mode 1.
        assertEquals(row - 10, ((Integer) Phone.get(PuzzleLevel.class, "mode")).intValue());
    }

    private static int phase() {
        return PuzzleLevel.phase;
    }

    private static int[] stakes() {
        return (int[]) Phone.get(PuzzleLevel.class, "stakesA");
    }

    private static int cards(int hand) {
        return ((int[][]) Phone.get(PuzzleLevel.class, "handCardCounts"))[hand][0];
    }

    private static boolean hint() {
        return ((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue();
    }

    /** Waits for a phase of the round, dismissing the one-time hints on the way (a hint opens a frame after its phase). */
    private static void waitPhase(final int wanted) throws Exception {
        // Checks again after 100 ms, because the phase may be reached a frame before its hint
        // opens.
        do {
            waitPhaseOnce(wanted);
            Thread.sleep(100);
        } while (hint());
    }

    private static void waitPhaseOnce(final int wanted) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                if (hint()) {
                    Phone.key(Phone.FIRE);
                    return false;
                }
                return phase() == wanted;
            }
        }, "phase " + wanted);
    }

    /** Keeps an arrow down for a few frames, as the bet editor reads held keys. */
    private static void hold(int code) throws Exception {
        GameScreen canvas = (GameScreen) Phone.get(Phone.class, "canvas");
        // Takes the same lock as shoe, around each key event.
        synchronized (AppHost.getInstance()) {
            canvas.keyPressed(code);
        }
        // Held for 120 ms so the editor sees the key down across several frames.
        Thread.sleep(120);
        synchronized (AppHost.getInstance()) {
            canvas.keyReleased(code);
        }
        Thread.sleep(60);
    }

    /** Stacks the top of the freshly shuffled shoe (ranks of suit 0; dealt player, banker, player, banker, ...). */
    private static void shoe(int[] ranks) throws Exception {
        int[] deck = CardTable.cards;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            synchronized (AppHost.getInstance()) {
                // Only in phase 7 with nothing dealt yet. Later the first cards are already out.
                if (phase() == 7 && ((Integer) Phone.get(CardTable.class, "dealIndex")).intValue() == 0) {
                    for (int i = 0; i < ranks.length; i++) {
                        // Four ranks per int, high byte first. Rank i goes into deck[i / 4], e.g.
                        // i = 5 shifts by 16 into deck[1].
                        int shift = 24 - 8 * (i % 4);
                        deck[i / 4] = deck[i / 4] & ~(255 << shift) | ranks[i] << shift;
                    }
                    return;
                }
            }
            Thread.sleep(2);
        }
        throw new AssertionError("no fresh shoe, phase " + phase());
    }

    /** Plays one round on the stakes already placed; returns at the result (phase 19). */
    private static void round(int[] ranks) throws Exception {
        shoe(ranks);
        waitPhase(19);
    }

    @Test
    public void mode0BankerPaysTwiceThenDownClearsTheStakes() throws Exception {
        table(10);
        waitPhase(3);
        Phone.key(Phone.UP);
        hold(Phone.RIGHT);
        assertEquals(10, stakes()[1]);
        int credits = CardTable.getCredits(true);
        Phone.key(Phone.FIRE);
        round(new int[] {13, 3, 6, 4});   // player K,6 = 6 stands; banker 3,4 = 7 stands
        // Banker 7 beats player 6, so the 10 staked comes back as 20.
        assertEquals(credits - 10 + 20, CardTable.getCredits(true));
        // DOWN at the result clears every stake instead of re-betting.
        Phone.key(Phone.DOWN);
        waitPhase(3);
        assertEquals(0, stakes()[0] + stakes()[1] + stakes()[2]);
    }

    @Test
    public void mode1DoublesBeforeTheThirdCardAndRebetsTheFirstStake() throws Exception {
        table(11);
        waitPhase(3);
        hold(Phone.RIGHT);
        int credits = CardTable.getCredits(true);
        Phone.key(Phone.FIRE);
        shoe(new int[] {1, 13, 2, 12, 5, 6});   // player A,2 = 3 draws 5 = 8; banker K,Q = 0 draws 6
        waitPhase(9);
        // At phase 9 in mode 1, RIGHT doubles the stake from 10 to 20 before the third card.
        Phone.key(Phone.RIGHT);
        waitPhase(19);
        assertEquals(20, stakes()[0]);
        // Player 8 beats banker 6, so the doubled 20 comes back as 40.
        assertEquals(credits - 20 + 40, CardTable.getCredits(true));
        // The re-bet places the first stake of 10, not the doubled 20: credits - 20 + 40 - 10 =
        // credits + 10.
        Phone.key(Phone.FIRE);
        waitPhase(7);
        assertEquals(10, stakes()[0]);
        assertEquals(credits + 10, CardTable.getCredits(true));
    }

    @Test
    public void thirdCardRules() throws Exception {
        table(10);
        waitPhase(3);
        hold(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        round(new int[] {4, 2, 4, 3, 9, 9});   // player 8 natural against 5: nobody draws
        // cards(1) is the player's hand and cards(0) the banker's.
        assertEquals(2, cards(1));
        assertEquals(2, cards(0));
        Phone.key(Phone.FIRE);
        round(new int[] {1, 13, 2, 3, 8, 9});   // 3 against 3, player's third card 8: banker stands
        assertEquals(3, cards(1));
        assertEquals(2, cards(0));
        Phone.key(Phone.FIRE);
        round(new int[] {1, 13, 2, 3, 9, 5});   // player's third card 9: banker draws on 3
        assertEquals(3, cards(0));
    }
}
