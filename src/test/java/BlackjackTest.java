/*
 * Plays blackjack hands through the running game by key presses and checks credits and
 * BlackjackGame fields once each hand reaches a known step. Every test fixes the shoe with shoe
 * before any deal, then enter (or Phone.career) brings the table on screen. The static flags
 * started and career carry over from test to test, since all tests share one running program and
 * each begins wherever the previous one stopped. The wait helpers poll BlackjackGame's static
 * state together with handIndex, activeHand and the card counts, so a key is sent only when the
 * hand is at the step it acts on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Blackjack through the running program: the free table (row 7), the tournament (row 8), the
 * doubling ladder (row 9) and a career match (stage 3). Each hand uses a known shoe:
 * CardTable.random is swapped for one whose nextInt() is constant, so the shuffle gives the same
 * order every time (card ranks in comments).
 */
public class BlackjackTest {

    /**
     * Values of BlackjackGame.state that the waits compare against; AWAIT_CHOICE is where the
     * tournament and ladder tables wait before RIGHT starts play here.
     */
    private static final int BETTING = 3, PLAYER_TURN = 11, SHOW_RESULT = 19, AWAIT_CHOICE = 31;

    // player Q, A (blackjack); dealer K, 2
    private static final int BLACKJACK = 11;
    // player 6, 8; dealer 7, 9; next card 10
    private static final int BUST = 5;
    // player 7, 9; dealer 8, 10 (18 beats a standing 16)
    private static final int LOSE_ON_STAND = 6;
    // player 8, 8; dealer 6, J; then 3, 10 to the split hands and 6 to the dealer
    private static final int PAIR_OF_EIGHTS = 45325;

    // A career table deals player, rival, dealer, player, rival, dealer, then the draws.
    // player A, 7; rival 3, 9, then K (bust); dealer 5, J, then 2
    private static final int RIVAL_BUSTS = 208;
    // player J, A (blackjack); rival Q, 2, then 4, 5; dealer K, 3, then 6
    private static final int PLAYER_BLACKJACK = 10;
    // player J, K; rival 3, 5, then 8, A, 2 (five cards, 19); dealer 8, 2, then 9
    private static final int RIVAL_FIVE_CARDS = 11606;
    // player 4, 6, doubles on 6; rival 6, 2, then 3, 9 (20); dealer Q, 5, then 4
    private static final int PLAYER_DOUBLES = 56891;

    /**
     * started is set once boot has run, so later tests reach a table from the game in progress;
     * career marks a career match on screen, which enter leaves by Quit game and the play menu
     * instead of the in-game carousel route.
     */
    private static boolean started, career;

    @Test
    public void freeTablePaysBlackjackThreeToTwo() throws Exception {
        enter(7, BLACKJACK);
        waitState(BETTING);
        int before = CardTable.getCredits(true);
        // FIRE at the bet deals; a blackjack settles without a player turn, so the wait goes
        // straight to the result.
        Phone.key(Phone.FIRE);
        waitState(SHOW_RESULT);
        // The stake of 10 is taken, then returned with 15 for 3:2, so a bankroll of 1000 reads
        // 1015.
        assertEquals(before - 10 + 10 + 15, CardTable.getCredits(true));
    }

    @Test
    public void bustLosesTheStakeWithoutTheDealerDrawing() throws Exception {
        enter(7, BUST);
        waitState(BETTING);
        int before = CardTable.getCredits(true);
        Phone.key(Phone.FIRE);
        waitTurn(1);
        // FIRE on the turn draws: 6 + 8 = 14 takes the 10 and reaches 24.
        Phone.key(Phone.FIRE);
        waitState(SHOW_RESULT);
        assertEquals(before - 10, CardTable.getCredits(true));
        // Hand 0 holds the dealer's cards; still 2 means the dealer never drew after the bust.
        assertEquals(2, cards(0));
    }

    @Test
    public void splitHandsArePlayedOutAndBothPaid() throws Exception {
        enter(7, PAIR_OF_EIGHTS);
        waitState(BETTING);
        int before = CardTable.getCredits(true);
        Phone.key(Phone.FIRE);
        waitTurn(1);
        // LEFT splits the eights; hand 1 becomes 8, 3 and is waited for again until both its cards
        // are dealt.
        Phone.key(Phone.LEFT);
        waitTurn(1);
        // UP stands on 11 and play moves to hand 2, 8, 10, where UP stands again on 18.
        Phone.key(Phone.UP);
        waitTurn(2);
        Phone.key(Phone.UP);
        waitState(SHOW_RESULT);
        // The dealer's 6 + J = 16 takes the 6, busts at 22, and ends with three cards.
        assertEquals(3, cards(0));
        // Two stakes of 10 go out and both come back doubled, 40 in all, so credits end 20 above
        // before.
        assertEquals(before + 20, CardTable.getCredits(true));
    }

    @Test
    public void tournamentTakesBuyInAndBetsFromItsPool() throws Exception {
        enter(8, LOSE_ON_STAND);
        waitState(AWAIT_CHOICE);
        int before = CardTable.getCredits(true);
        // RIGHT joins: the 100 buy-in leaves the credits and the first bet is 50.
        Phone.key(Phone.RIGHT);
        waitTurn(1);
        assertEquals(before - 100, CardTable.getCredits(true));
        assertEquals(50, get("firstBet"));
        Phone.key(Phone.UP);
        waitState(SHOW_RESULT);
        // The lost 50 is taken from chipPool, which ends at 50, while the credits stay where the
        // buy-in left them.
        assertEquals(50, get("chipPool"));
        assertEquals(before - 100, CardTable.getCredits(true));
    }

    @Test
    public void rulesOverlayShowsTheTournamentNumbers() throws Exception {
        enter(8, LOSE_ON_STAND);
        waitState(AWAIT_CHOICE);
        Phone.openRules();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                // State 7 of the room is the rules panel.
                return new Integer(7).equals(Phone.get(Phone.room(), "currentState"));
            }
        }, "the rules panel");
        // The pause gives the overlay time to fill its items before item 0 is read.
        Thread.sleep(200);
        Object item = ((java.util.Vector) Phone.get(BlackjackGame.overlayPainter, "items")).elementAt(0);
        assertEquals(GameScreen.formatText(GameScreen.readString(220), new String[] {"100", "10", "500", "50"}),
            Phone.get(item, "label"));
        // Command 1 closes the panel and returns to the in-game menu, screen 8.
        Phone.command(1);
        Phone.waitForScreen(8);
    }

    @Test
    public void ladderTakesBuyInAndDoublesTheStakeAfterAWin() throws Exception {
        enter(9, BLACKJACK);
        waitState(AWAIT_CHOICE);
        int before = CardTable.getCredits(true);
        // RIGHT pays the 50 buy-in and deals the first hand at 10, a blackjack that settles at
        // once.
        Phone.key(Phone.RIGHT);
        waitState(SHOW_RESULT);
        assertEquals(before - 50, CardTable.getCredits(true));
        assertEquals(10, get("firstBet"));
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return BlackjackGame.state == SHOW_RESULT && get("handIndex") == 2;
            }
        }, "the second hand settles");
        // One win doubles the stake from 10 to 20 for hand 2, which the same shoe makes another
        // blackjack.
        assertEquals(20, get("firstBet"));
        assertEquals(40, get("chipPool"));
    }

    @Test
    public void ladderLosesALifeOnALossAndKeepsTheStake() throws Exception {
        enter(9, LOSE_ON_STAND);
        waitState(AWAIT_CHOICE);
        Phone.key(Phone.RIGHT);
        waitTurn(1);
        assertEquals(3, get("livesLeft"));
        // UP stands on 7 + 9 = 16 and loses to 18, taking livesLeft from 3 to 2.
        Phone.key(Phone.UP);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return get("livesLeft") == 2;
            }
        }, "a life is lost");
        waitTurn(1);
        assertEquals(10, get("firstBet"));
    }

    @Test
    public void ladderStakeDoublesFromItsPoolPastASmallBankroll() throws Exception {
        enter(9, BLACKJACK);
        waitState(AWAIT_CHOICE);
        // The bankroll is kept and restored after the hands, since later tests run in the same
        // program.
        int bankroll = Progress.getAmount();
        // 110 is small next to the stakes the ladder reaches: 10, 20, 40, then 80 on hand 4.
        Progress.setAmount(110);
        Phone.key(Phone.RIGHT);
        // Each pass waits for hand 1, 2 or 3 to settle as a blackjack, then deals the next with
        // FIRE.
        for (int hand = 1; hand < 4; hand++) {
            waitHand(hand);
            Phone.key(Phone.FIRE);
        }
        waitHand(4);
        Progress.setAmount(bankroll);
        // Three wins double 10 to 80; the pool holds 160 and the HUD shows the same stake.
        assertEquals(80, get("firstBet"));
        assertEquals(160, get("chipPool"));
        assertEquals("the HUD shows the stake", "$80", Phone.get(Phone.level(), "betText"));
    }

    @Test
    public void careerDealerPlaysWhileAHandOfPlayerOrRivalStands() throws Exception {
        shoe(RIVAL_BUSTS);
        // A first run boots and opens the play menu; otherwise Quit game leaves the current table
        // for the play menu.
        if (!started) {
            boot();
            Phone.key(Phone.FIRE);
            Phone.waitForScreen(2);
        } else {
            Phone.quitGame();
        }
        // Set before entering, so the next enter leaves this match by the play-menu route.
        career = true;
        // stage 3 holds roulette and blackjack: the room's random pick takes the second game
        Phone.career(3, 1);
        waitState(BETTING);
        Phone.key(Phone.FIRE);
        waitTurn(1);
        // UP stands on A, 7 = 18; the rival busts on the K, yet the dealer still draws the 2 to 17
        // because the player stands.
        Phone.key(Phone.UP);
        waitHand(1);
        assertEquals("the dealer plays against the player's 18", 3, cards(0));
        // Each new shoe is set while the previous hand shows its result, so the next FIRE shuffles
        // with it.
        shoe(PLAYER_BLACKJACK);
        Phone.key(Phone.FIRE);
        waitHand(2);
        // Index 3 is the rival's hand: Q, 2 plus 4 and 5, drawn while only the rival stands
        // against the dealer.
        assertEquals("the rival plays its own 12", 4, cards(3));
        shoe(RIVAL_FIVE_CARDS);
        Phone.key(Phone.FIRE);
        waitTurn(1);
        Phone.key(Phone.UP);
        waitHand(3);
        assertEquals("the dealer plays against the player's 20", 3, cards(0));
        shoe(PLAYER_DOUBLES);
        int player = CardTable.getCredits(true), rival = CardTable.getCredits(false);
        Phone.key(Phone.FIRE);
        waitTurn(1);
        // RIGHT doubles 4, 6 and takes the 6 to 16; the rival draws 3 and 9 to 20 and the dealer
        // Q, 5 draws the 4 to 19.
        Phone.key(Phone.RIGHT);
        waitHand(4);
        assertEquals("the rival hits its 11 after the player's double", 4, cards(3));
        // The player's 16 loses firstBet to 19, while the rival's 20 wins rivalLastBet.
        assertEquals(player - get("firstBet"), CardTable.getCredits(true));
        assertEquals(rival + get("rivalLastBet"), CardTable.getCredits(false));
    }

    /** Starts the carousel row with a shoe shuffled by the constant c, from boot or from a game. */
    private static void enter(final int row, final int c) throws Exception {
        // The shoe is swapped first so the table's opening shuffle uses it.
        shoe(c);
        if (!started) {
            boot();
            Phone.freePlay(row);
            return;
        }
        if (career) {
            career = false;
            Phone.quitGame();
            // From the play menu, DOWN and FIRE choose Free play and open the carousel, screen 28.
            Phone.key(Phone.DOWN);
            Phone.key(Phone.FIRE);
            Phone.waitForScreen(28);
        } else {
            Phone.toCarousel();
        }
        // The pause lets the carousel take keys before selectedIndex is read.
        Thread.sleep(200);
        // Each pass re-reads selectedIndex and moves one row toward the target; Phone.key settles,
        // so each key is handled before the next read.
        while (get("selectedIndex") != row) {
            Phone.key(get("selectedIndex") < row ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.room().isPlayingIdle() && Phone.level() instanceof BlackjackGame;
            }
        }, "the game is ready");
    }

    /** The next shuffles use the constant c. */
    private static void shoe(final int c) {
        // Only nextInt() is replaced; returning c every time makes every later shuffle through it
        // give the same order.
        CardTable.random = new Random() {
            public int nextInt() {
                return c;
            }
        };
    }

    private static void boot() throws Exception {
        // Set first, so later tests take the in-game route even if a step below fails.
        started = true;
        Phone.toMainMenu();
        // Marking every entry of Progress.shown as seen keeps one-time hints from holding the
        // tables.
        Arrays.fill((boolean[]) Phone.get(Progress.class, "shown"), true);
    }

    private static int get(String field) {
        // selectedIndex is the carousel's static field on GameScreen2; every other name is a
        // static field of BlackjackGame.
        Class type = field.equals("selectedIndex") ? GameScreen2.class : BlackjackGame.class;
        return ((Integer) Phone.get(type, field)).intValue();
    }

    private static int cards(int hand) {
        // Entry 0 of a hand's row is its card count; hand 0 is the dealer, 1 and 2 the player's
        // hands, 3 the rival.
        return ((int[][]) Phone.get(BlackjackGame.class, "handCounts"))[hand][0];
    }

    private static void waitState(final int state) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return BlackjackGame.state == state;
            }
        }, "state " + state);
    }

    /** The n-th hand of the stage is settled. */
    private static void waitHand(final int n) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return BlackjackGame.state == SHOW_RESULT && get("handIndex") == n;
            }
        }, "hand " + n + " settles");
    }

    /** The hand has two cards and waits for the player's choice. */
    private static void waitTurn(final int hand) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                // Requiring two cards keeps a key from reaching a split hand before its second
                // card is dealt.
                return BlackjackGame.state == PLAYER_TURN && get("activeHand") == hand && cards(hand) == 2;
            }
        }, "the turn of hand " + hand);
    }
}
