/*
 * Drives the three slot machines with simulated phone keys, reading and writing the game's private
 * fields through Phone.get and Phone.set. The tests share one running phone and run in name order:
 * open boots to the main menu only on its first call, t4 opens the rules overlay that t5 leaves
 * through the in-game menu, and t5 ends in a career match. Spins are random, so spin and winGamble
 * loop until the reels give the wanted state, bounded by the 120 second test timeouts. Board and
 * sprite edits are made under the AppHost lock so the game loop never sees a half-written change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The three slot machines (LEVEL_TABLE rows 0-2) played in free play with the phone's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlotsTest {

    /**
     * Set by the first open call; later calls reach the carousel from the running game, which
     * holds only because the tests run in name order.
     */
    private static boolean booted;

    private static Object slot(String field) {
        return Phone.get(GameScreen4.class, field);
    }

    private static int num(Object target, String field) {
        return ((Integer) Phone.get(target, field)).intValue();
    }

    private static int credits() {
        return Progress.getAmount();
    }

    private static void waitState(final int state) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return num(GameScreen4.class, "m_inputState") == state;
            }
        }, "slot state " + state);
    }

    /** Starts the row from the carousel: from the main menu first, then by the in-game menu's Change game. */
    private static void open(int row) throws Exception {
        if (!booted) {
            booted = true;
            Phone.toMainMenu();
            Phone.freePlay(row);
        } else {
            Phone.toCarousel();
            // Presses LEFT three times (i from -3 to -1) and then RIGHT once per row; for row 2
            // that is LEFT LEFT LEFT RIGHT RIGHT.
            for (int i = -3; i < row; i++) {
                Phone.key(i < 0 ? Phone.LEFT : Phone.RIGHT);
            }
            Phone.key(Phone.FIRE);
            Phone.waitFor(new Phone.Check() {
                public boolean done() {
                    return Phone.room().isPlayingIdle() && Phone.level() instanceof GameScreen4;
                }
            }, "the slot machine");
        }
        // The opened machine's gameType must equal the requested row before the one-time hints are
        // dismissed.
        assertEquals(new Integer(row), slot("gameType"));
        Phone.hints();
    }

    /** Spins with fire and checks the bet is charged once the reels run; returns the credits before. */
    private static int spin(int bet) throws Exception {
        int before = credits();
        Phone.key(Phone.FIRE);
        waitState(2);
        // The bet is already taken from the credits by the time the reels reach state 2.
        assertEquals(before - bet, credits());
        return before;
    }

    /** The middle-row prize multiplier of a 3-reel table: three alike (2), two side by side (4), two split (5). */
    private static int lineMultiplier(int[][] table, int a, int b, int c) {
        // Three equal symbols give combination 2, a pair on reels 1-2 or 2-3 gives 4, and only the
        // outer pair gives 5. The symbol is c when b equals c, otherwise a; for example 3,1,1
        // gives combination 4 with symbol 1, and 1,3,1 gives 5 with symbol 1.
        int combination = a == b && b == c ? 2 : a == b || b == c ? 4 : a == c ? 5 : 0;
        int symbol = b == c ? c : a;
        // Each table row is {combination, symbol, multiplier}; a board matching no row pays 0.
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == combination && table[i][1] == symbol) {
                return table[i][2];
            }
        }
        return 0;
    }

    @Test(timeout = 120000)
    public void t1_holdRespinIsFreeAndAWinningBoardPaysTheTable() throws Exception {
        open(0);
        int bet = num(CardTable.class, "currentBet");
        int before;
        // State 6 is the hold offer; state 0 means the spin ended without one, so the loop spins
        // again.
        do {
            before = spin(bet);
            Phone.waitFor(new Phone.Check() {
                public boolean done() {
                    int s = num(GameScreen4.class, "m_inputState");
                    return s == 6 || s == 0;
                }
            }, "hold offer or next spin");
        } while (num(GameScreen4.class, "m_inputState") != 6);
        int[][] board = (int[][]) slot("m_slotsArray");
        // Row index 1 is the middle row, so both reels show symbol 1 there and holding them keeps
        // that pair through the respin.
        synchronized (AppHost.getInstance()) {
            board[0] = new int[] {0, 1, 2, 0};
            board[1] = new int[] {3, 1, 4, 0};
        }
        // LEFT then UP must leave reels 0 and 1 held, which the wait below confirms before firing.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        final boolean[] held = (boolean[]) slot("m_holdArray");
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return held[0] && held[1];
            }
        }, "reels 1 and 2 held");
        Phone.key(Phone.FIRE);
        waitState(2);
        // The respin charges nothing: credits stay at one bet below the starting amount.
        assertEquals(before - bet, credits());
        waitState(0);
        assertEquals(1, board[0][1]);
        assertEquals(1, board[1][1]);
        // The middle row is 1, 1, x, so the symbol is 1 either way: x equal to 1 gives combination
        // 2, any other x gives combination 4.
        int prize = lineMultiplier((int[][]) slot("m_fixedPrizes"), 1, 1, board[2][1]) * bet;
        assertEquals(new Integer(prize), slot("m_caughtPrize"));
        assertEquals(before - bet + prize, credits());
    }

    @Test(timeout = 120000)
    public void t2_multiplierPickTriplesThePrize() throws Exception {
        open(1);
        int bet = num(CardTable.class, "currentBet");
        int before;
        int prize;
        do {
            before = credits();
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE); // fire while the reels start up picks nothing
            waitState(2);
            assertEquals(before - bet, credits());
            synchronized (AppHost.getInstance()) {
                // fire while the character shows the x3 pick
                ((Sprite) slot("m_spriteSelect")).setFrame(2);
                Phone.press(Phone.FIRE);
            }
            waitState(0);
            assertEquals(new Integer(2), slot("m_bonusType"));
            int[][] board = (int[][]) slot("m_slotsArray");
            // The prize is the rare table's line multiplier times the bet times 3; the loop
            // repeats until a spin pays, because a zero prize would not show the tripling.
            prize = lineMultiplier((int[][]) slot("m_rarePrizes"), board[0][1], board[1][1], board[2][1]) * bet * 3;
            assertEquals(new Integer(prize), slot("m_caughtPrize"));
            assertEquals(before - bet + prize, credits());
        } while (prize == 0);
    }

    /** Spins until the board wins and the double-up is offered; returns the credits before the spin. */
    private static int winGamble(int bet) throws Exception {
        while (true) {
            int before = spin(bet);
            Phone.waitFor(new Phone.Check() {
                public boolean done() {
                    int s = num(GameScreen4.class, "m_inputState");
                    return s == 7 || s == 0;
                }
            }, "gamble offer or next spin");
            if (num(GameScreen4.class, "m_inputState") == 7) {
                assertEquals(before - bet, credits());
                return before;
            }
        }
    }

    @Test(timeout = 120000)
    public void t3_gambleDoublesOrLosesThePrize() throws Exception {
        open(2);
        // Five RIGHT presses raise the active lines to 6, and the bet grows with them to 6 bet
        // steps.
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(new Integer(6), slot("m_numActiveLines"));
        int bet = num(CardTable.class, "currentBet");
        assertEquals(6 * num(CardTable.class, "betStep"), bet);

        int before = winGamble(bet);
        int prize = num(GameScreen4.class, "m_caughtPrize");
        Phone.key(Phone.UP);
        waitState(8);
        // Choosing the side that m_doubleResult names wins: the prize doubles and the game returns
        // to the gamble offer (state 7), where DOWN collects it.
        Phone.key(((Boolean) slot("m_doubleResult")).booleanValue() ? Phone.RIGHT : Phone.LEFT);
        waitState(7);
        assertEquals(new Integer(2 * prize), slot("m_caughtPrize"));
        Phone.key(Phone.DOWN);
        waitState(0);
        assertEquals(before - bet + 2 * prize, credits());

        before = winGamble(bet);
        Phone.key(Phone.UP);
        waitState(8);
        // The opposite side loses the whole prize and ends the turn, so only the bet is gone from
        // the credits.
        Phone.key(((Boolean) slot("m_doubleResult")).booleanValue() ? Phone.LEFT : Phone.RIGHT);
        waitState(0);
        assertEquals(new Integer(0), slot("m_caughtPrize"));
        assertEquals(before - bet, credits());
    }

    @Test(timeout = 120000)
    public void t4_rulesShowThePayTable() throws Exception {
        // maxScroll stays 0 until the pay table has been drawn, so a positive value shows the
        // rules screen rendered.
        assertEquals(0, num(CardTable.class, "maxScroll"));
        Phone.openRules();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return num(CardTable.class, "maxScroll") > 0;
            }
        }, "the pay table is drawn");
        assertEquals(7, num(Phone.room(), "currentState"));
    }

    @Test(timeout = 120000)
    public void t5_playersKeysLeaveTheRivalsHoldsInACareerMatch() throws Exception {
        // from the rules overlay: the in-game menu, Quit game, then Career; stage 0 opens the three-reel machine
        Phone.command(1);
        Phone.waitForScreen(8);
        Phone.quitGame();
        Phone.career(0, 0);
        assertEquals(new Integer(0), slot("gameType"));
        // the human spins (and respins) until the rival's spin loses and it is offered its hold;
        // fire is sent under the lock, so it reaches the state it was meant for
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            assertTrue("the rival is offered its hold", System.currentTimeMillis() < end);
            Phone.dismissHint();
            synchronized (AppHost.getInstance()) {
                boolean human = ((Boolean) Phone.get(CardTable.class, "playerTurn")).booleanValue();
                int state = num(GameScreen4.class, "m_inputState");
                if (!human && state == 6) {
                    break;
                }
                // The human's fire starts a spin in state 0 and takes the respin in state 6, so
                // the match keeps moving toward the rival's hold offer.
                if (human && (state == 0 || state == 6)) {
                    Phone.press(Phone.FIRE);
                }
            }
            Thread.sleep(50);
        }
        // These keys arrive during the rival's hold offer; at most one of the first three reels
        // may end up held afterwards.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT);
        boolean[] held = (boolean[]) slot("m_holdArray");
        assertTrue((held[0] ? 1 : 0) + (held[1] ? 1 : 0) + (held[2] ? 1 : 0) <= 1);
    }
}
