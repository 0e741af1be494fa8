import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Roulette (carousel row 6) in free play: bets by cursor and touch, spin, payout, next round; the career rival's bets. */
public class RouletteTest {

    private static CardTable game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        for (int i = 46; i <= 51; i++) {
            // Hints 46-51 are marked as seen so none of them takes a key.
            Progress.markShown(i); // a player who has seen the roulette hints
        }
        game = Phone.freePlay(6);
    }

    @Test
    public void straightBetPaysThirtyFiveToOneAndLosingBetIsLost() throws Exception {
        emptyTable();
        Phone.key(Phone.FIRE); // the cursor starts on number 1
        waitMode(7);
        Phone.key(Phone.FIRE);
        waitMode(2);
        bet(35000, 15000); // number 2, by touch
        Phone.command(10);
        waitMode(0);
        int before = Progress.getAmount();
        Phone.key(Phone.FIRE);
        waitMode(4);
        synchronized (AppHost.getInstance()) {
            set("resultNumber", 0); // the ball lands on number 1
        }
        Phone.key(Phone.FIRE);
        waitMode(5);
        // Two bets of 10 are placed: the straight on number 1 returns its stake plus 35 to 1 (36 x
        // 10), and the bet on 2 is lost.
        assertEquals(before - 20 + 36 * 10, Progress.getAmount());
        Phone.key(Phone.FIRE);
        waitMode(0);
        // The bets stay on the table for the next round.
        assertEquals(2, num("placedCount"));
        assertEquals(20, num("totalBet"));
    }

    @Test
    public void splitAndCornerCoverTheirCells() throws Exception {
        emptyTable();
        bet(40000, 25000); // line between 5 and 6
        bet(30000, 30000); // corner of 4, 5, 7, 8
        int[][] cells = (int[][]) Phone.get(game, "placedCells");
        int[] kinds = (int[]) Phone.get(game, "placedKind");
        assertEquals(17, kinds[0]);
        // Cells count from 0: numbers 5 and 6 are cells 4 and 5.
        assertArrayEquals(new int[]{4, 5}, cells[0]);
        assertEquals(8, kinds[1]);
        assertArrayEquals(new int[]{3, 4, 6, 7}, cells[1]);
    }

    @Test
    public void twentyFirstBetIsRefusedWithTheMessage() throws Exception {
        emptyTable();
        for (int i = 0; i < 20; i++) {
            // Twenty spots on a grid 3 columns wide and 7 rows deep, so (45000, 75000) is the 21st
            // spot.
            bet(25000 + 10000 * (i % 3), 15000 + 10000 * (i / 3));
        }
        // Tapped twice, as bet() does, in case the first tap only moves the cursor.
        tap(45000, 75000);
        tap(45000, 75000);
        waitMode(8);
        Object item = ((java.util.Vector) Phone.get(Phone.get(game, "panel"), "items")).elementAt(0);
        // The refusal message is the fifth entry of labels2.
        assertEquals(((String[]) Phone.get(RouletteScreen.class, "labels2"))[4], Phone.get(item, "label"));
        Phone.key(Phone.FIRE);
        waitMode(2);
        assertEquals(20, num("placedCount"));
        tap(25000, 15000); // a spot that holds a bet can still be edited
        waitMode(7);
        Phone.key(Phone.FIRE);
        waitMode(2);
    }

    @Test
    public void rivalBetsCoverNumbersAndArePaidInFullFromItsPurse() throws Exception {
        // stage 3 holds roulette and blackjack: the room's random pick takes the first game
        Phone.quitGame();
        game = Phone.career(3, 0);
        emptyTable();
        bet(25000, 15000);
        Phone.command(10);
        waitMode(0);
        synchronized (AppHost.getInstance()) {
            CardTable.setCredits(1000, false); // one step left in the rival's purse
            // a draw that, unmended, gives 3 bets, the first past the right edge of the table
            CardTable.random.setSeed(882);
            Phone.press(Phone.FIRE);
        }
        Phone.settle();
        waitMode(11);
        int[][] cells = (int[][]) Phone.get(game, "rivalCells");
        for (int i = 0; i < num("rivalCount"); i++) {
            assertTrue("the rival's bet " + i + " covers numbers", cells[i].length > 0);
        }
        // The rival's stake equals what left its purse.
        assertEquals("the rival pays its stake in full", num("rivalTotal"), 1000 - CardTable.getCredits(false));
        Phone.quitGame();
        // Roulette in free play is reopened so the other tests find it as start() left it.
        game = Phone.freePlayFromPlayMenu(6);
    }

    /** From the table or the bet screen, clears any bets (past the help text) and opens the empty table. */
    private static void emptyTable() throws Exception {
        if (num("mode") == 2) {
            Phone.command(10);
        }
        waitMode(0);
        // With no bets, UP opens the table. Otherwise DOWN clears the bets and may show help text
        // in mode 9.
        if (num("totalBet") == 0) {
            Phone.key(Phone.UP);
        } else {
            Phone.key(Phone.DOWN);
            Phone.waitFor(new Phone.Check() {
                public boolean done() {
                    return num("mode") != 0;
                }
            }, "the bets are cleared");
            if (num("mode") == 9) {
                Phone.key(Phone.FIRE);
            }
        }
        waitMode(2);
        assertEquals(0, num("placedCount"));
    }

    /** Taps the spot at table units (x, y) until the bet editor opens, then stores one step. */
    private static void bet(int x, int y) throws Exception {
        tap(x, y);
        if (num("mode") == 2) {
            tap(x, y);
        }
        waitMode(7);
        Phone.key(Phone.FIRE);
        waitMode(2);
    }

    /** A press and a release on the full table, each seen by its own frame. */
    private static void tap(int x, int y) throws Exception {
        Sprite felt = ((Sprite[]) Phone.get(game, "sprites"))[7];
        // The table is 5 felt tiles plus 8 pixels wide, centred in 240, with a 3-pixel border. x
        // counts ten-thousandths of a tile. With 40-pixel tiles, x = 35000 gives (240 - 208) / 2 +
        // 3 + 140 = 159.
        int px = (240 - 5 * felt.getWidth() - 8) / 2 + 3 + felt.getWidth() * x / 10000;
        int py = num("tableTop") + 3 + felt.getHeight() * y / 10000;
        GameScreen canvas = (GameScreen) Phone.get(Phone.class, "canvas");
        for (int type = 0; type < 2; type++) {
            synchronized (AppHost.getInstance()) {
                if (type == 0) {
                    canvas.pointerPressed(px, py);
                } else {
                    canvas.pointerReleased(px, py);
                }
            }
            // Each event waits until the game marks it handled with -1, so the press and the
            // release never land in one frame.
            Phone.settle();
            Phone.waitFor(new Phone.Check() {
                public boolean done() {
                    return num("lastTouchType") == -1;
                }
            }, "the touch is handled");
        }
    }

    private static int num(String field) {
        return ((Integer) Phone.get(game, field)).intValue();
    }

    private static void set(String field, int value) {
        Phone.set(game, field, new Integer(value));
    }

    private static void waitMode(final int mode) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return num("mode") == mode;
            }
        }, "roulette mode " + mode);
    }
}
