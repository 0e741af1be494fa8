import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Video poker (LEVEL_TABLE rows 3-5 = BettingGame modes 0-2) in free play, on a stacked deck. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PokerTest {

    private static int num(String field) {
        return ((Integer) Phone.get(BettingGame.class, field)).intValue();
    }

    /** suit 0-3, rank 1-13; rank 0 is a joker */
    private static int c(int suit, int rank) {
        // Suit goes in the high nibble and rank in the low one, so every card fits in one byte:
        // c(2, 11) = 0x2B = 43.
        return suit << 4 | rank;
    }

    /** Waits for the phase, dismissing the one-time hints that hold the game on the way. */
    private static void waitPhase(final int phase) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                if (((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue()) {
                    Phone.key(Phone.FIRE);
                }
                return num("phase") == phase;
            }
        }, "poker phase " + phase);
        Phone.hints();
    }

    /** Stacks the deck from position 0: the hand, the first and second draw (5-9, 10-14), then the double-up (15); -1 keeps a card. */
    private static void stack(int[] cards) {
        // Four cards to an int, the first in the top byte: card i is in deck[i / 4] at shift 24 -
        // 8 * (i % 4). Card 5, for example, is in deck[1], bits 16-23.
        int[] deck = (int[]) Phone.get(CardTable.class, "cards");
        // Done under the app's lock, the same lock taken around every other change to game state
        // here.
        synchronized (AppHost.getInstance()) {
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] >= 0) {
                    int shift = 24 - 8 * (i % 4);
                    // Clears that one byte, then ORs in the card. This needs every card below 256,
                    // which c() always gives.
                    deck[i / 4] = deck[i / 4] & ~(255 << shift) | cards[i] << shift;
                }
            }
        }
    }

    private static void waitCredits(final int credits) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Progress.getAmount() == credits;
            }
        }, "credits " + credits);
    }

    private static void open(int row) throws Exception {
        if (row == 3) {
            Phone.toMainMenu();
            Phone.freePlay(row);
        } else {
            Phone.toCarousel();
            // the carousel stays on the last game
            Phone.key(Phone.RIGHT);
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.room().isPlayingIdle() && Phone.level() instanceof BettingGame;
            }
        }, "the poker game");
        // The game's mode is the row minus 3.
        assertEquals(new Integer(row - 3), Phone.get(BettingGame.class, "mode"));
    }

    private static void setMode(int mode) {
        Phone.set(BettingGame.class, "mode", new Integer(mode));
    }

    private static int rule(int mode, int[] hand) throws Exception {
        setMode(mode);
        // A kind of -1 is a hand that pays nothing.
        return BettingGame.evaluateHand(hand, new int[5], new int[8]);
    }

    /** Runs before the phone starts, so no game reads the mode meanwhile. */
    @Test
    public void t0_handRules() throws Exception {
        int[] jacks = {c(0, 11), c(1, 11), c(2, 2), c(3, 5), c(0, 8)};
        // Jacks pay in mode 1 but not in mode 0.
        assertEquals(-1, rule(0, jacks));
        assertEquals(1, rule(1, jacks));
        assertEquals(2, rule(0, new int[] {c(0, 13), c(1, 13), c(2, 2), c(3, 5), c(0, 8)}));
        // a joker fills the gap: 3 4 _ 6 7 and the ace-low A 2 3 4 _
        assertEquals(5, rule(0, new int[] {c(0, 3), c(1, 4), c(0, 0), c(3, 6), c(0, 7)}));
        assertEquals(5, rule(0, new int[] {c(0, 1), c(1, 2), c(1, 0), c(3, 3), c(0, 4)}));
        // two jokers and a pair make four of a kind; a full house
        assertEquals(8, rule(0, new int[] {c(0, 0), c(1, 0), c(2, 5), c(3, 5), c(0, 9)}));
        assertEquals(7, rule(1, new int[] {c(0, 4), c(1, 4), c(2, 4), c(3, 9), c(0, 9)}));
        // royal flush: with a joker (x100) only in mode 0, natural in every mode
        assertEquals(12, rule(0, new int[] {c(2, 0), c(2, 10), c(2, 11), c(2, 12), c(2, 13)}));
        assertEquals(15, rule(2, new int[] {c(2, 1), c(2, 10), c(2, 11), c(2, 12), c(2, 13)}));
        // an ace is not both high and low
        assertEquals(-1, rule(1, new int[] {c(0, 9), c(1, 10), c(2, 11), c(3, 12), c(0, 1)}));
    }

    @Test
    public void t1_jokersWildHoldDrawDoubleUpAndCollect() throws Exception {
        open(3);
        waitPhase(2);
        int before = Progress.getAmount();
        int bet = Phone.level().getBetAmount(true);
        // K 3 joker 7 9; first draw 5-9; the double-up card comes from 15
        stack(new int[] {c(0, 13), c(1, 3), c(0, 0), c(2, 7), c(3, 9),
            -1, c(1, 9), -1, c(0, 2), -1, -1, -1, -1, -1, -1, c(1, 5)});
        Phone.key(Phone.FIRE);
        waitPhase(5);
        // The bet is taken when the hand is dealt.
        assertEquals(before - bet, Progress.getAmount());
        // kings or better with the joker: king and joker are held for the player
        assertEquals(2, num("resultKind"));
        // Bit i holds card i, so 1 | 4 is the king and the joker.
        assertEquals(1 | 4, num("heldMask"));
        // Four steps right move the cursor from card 0 to card 4, the 9, and UP holds it.
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.UP);
        assertEquals(1 | 4 | 16, num("heldMask"));
        // The draw replaces card i with deck position 5 + i, so cards 1 and 3 come from positions
        // 6 and 8.
        Phone.key(Phone.FIRE);
        waitPhase(8);
        // K 9 joker 2 9: three nines pay 2
        assertEquals(4, num("resultKind"));
        // Three of a kind puts 2 bets in the pot.
        assertEquals(2 * bet, num("pot"));
        Phone.key(Phone.UP);
        waitPhase(10);
        Phone.key(Phone.LEFT);
        waitPhase(12);
        // The double-up card from position 15 is won, so the pot doubles to 4 bets.
        assertEquals(4 * bet, num("pot"));
        Phone.key(Phone.DOWN);
        waitCredits(before - bet + 4 * bet);
        waitPhase(2);
    }

    /** A key held for a few frames, as on a phone. */
    private static void hold(int code) throws Exception {
        GameScreen canvas = (GameScreen) Display.getDisplay(AppHost.getInstance()).getCurrent();
        synchronized (AppHost.getInstance()) {
            canvas.keyPressed(code);
        }
        // The key stays down for 150 ms, so several frames see it pressed.
        Thread.sleep(150);
        synchronized (AppHost.getInstance()) {
            canvas.keyReleased(code);
        }
    }

    private static void setCheat(boolean on) {
        Phone.set(CardTable.class, "cheatsEnabled", Boolean.valueOf(on));
    }

    /** Cheat mode (CardTable.cheatsEnabled): 9 adds 1000 to the purse, # shows the coming cards. */
    @Test
    public void t2_cheatKeys() throws Exception {
        int before = Progress.getAmount();
        setCheat(true);
        hold('9');
        waitCredits(before + 1000);
        hold('#');
        assertTrue(((Boolean) Phone.get(BettingGame.class, "showNextCards")).booleanValue());
        hold('#');
        assertTrue(!((Boolean) Phone.get(BettingGame.class, "showNextCards")).booleanValue());
        // Cheats are switched off again so later tests get the normal keys.
        setCheat(false);
    }

    @Test
    public void t3_streakDealsFreeDoubledHandsAndBanksOnALoss() throws Exception {
        open(4);
        waitPhase(2);
        int before = Progress.getAmount();
        int bet = Phone.level().getBetAmount(true);
        // J J 2 5 8, draw 3 6 9: jacks or better x1
        stack(new int[] {c(0, 11), c(1, 11), c(2, 2), c(3, 5), c(0, 8), -1, -1, c(2, 3), c(3, 6), c(1, 9)});
        Phone.key(Phone.FIRE);
        waitPhase(5);
        // Jacks are held for the player, so the mask is 1 | 2.
        assertEquals(3, num("heldMask"));
        Phone.key(Phone.FIRE);
        waitPhase(0);
        // A winning hand in mode 1 starts the streak at x2.
        assertEquals(2, num("multiplier"));
        // Q Q K K 4, draw 7: two pairs x2, doubled by the streak; dealt free, even when fire meets the deal
        stack(new int[] {c(0, 12), c(1, 12), c(2, 13), c(3, 13), c(0, 4), -1, -1, -1, -1, c(1, 7)});
        boolean fired = false;
        // Polls every millisecond and presses under the lock in the same frame phase 2 is seen.
        // This checks that a fire meeting the deal does not charge a bet.
        while (!fired && num("phase") < 4) {
            Thread.sleep(1);
            synchronized (AppHost.getInstance()) {
                if (fired = num("phase") == 2) {
                    Phone.press(Phone.FIRE);
                }
            }
        }
        assertTrue(fired);
        waitPhase(5);
        assertEquals(15, num("heldMask"));
        Phone.key(Phone.FIRE);
        waitPhase(0);
        assertEquals(4, num("multiplier"));
        // Total win = bet x1 for the jacks, plus 2 bets for two pairs doubled by the streak: 5
        // bets.
        assertEquals(bet + 2 * 2 * bet, num("totalWin"));
        // Only the first hand was charged.
        assertEquals(before - bet, Progress.getAmount());
        // A losing hand with a losing draw, dealt with no key pressed.
        stack(new int[] {c(0, 2), c(1, 5), c(2, 8), c(3, 10), c(0, 13), c(0, 3), c(1, 6), c(2, 9), c(3, 11), c(0, 1)});
        waitPhase(5);
        Phone.key(Phone.FIRE);
        waitPhase(8);
        assertEquals(-1, num("resultKind"));
        Phone.key(Phone.DOWN);
        // The loss banks the streak's 5 bets.
        waitCredits(before - bet + 5 * bet);
        // The streak resets after the loss.
        assertEquals(1, num("multiplier"));
    }

    @Test
    public void t4_twoDrawsThenTheRules() throws Exception {
        open(5);
        waitPhase(2);
        int before = Progress.getAmount();
        int bet = Phone.level().getBetAmount(true);
        stack(new int[] {c(0, 2), c(1, 5), c(2, 8), c(3, 11), c(0, 12),
            c(1, 11), c(3, 4), c(0, 9), -1, c(2, 13),
            c(0, 11), c(2, 11), c(0, 3), -1, c(1, 6), c(3, 5)});
        Phone.key(Phone.FIRE);
        waitPhase(5);
        // Nothing pays in this hand, so nothing is held for the player.
        assertEquals(0, num("heldMask"));
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        // Phase 7 runs between the two draws.
        waitPhase(7);
        // J 4 9 J K: back to hold with the jacks held
        waitPhase(5);
        assertEquals(1 | 8, num("heldMask"));
        // the first jack is thrown away too
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        waitPhase(8);
        // J J 3 J 6
        assertEquals(4, num("resultKind"));
        // the double-up card is the unused 5 of suit 3, not the discarded jack of suit 1
        Phone.key(Phone.UP);
        waitPhase(10);
        Phone.key(Phone.RIGHT);
        waitPhase(12);
        // A won double-up doubles the 2-bet prize to 4 bets.
        assertEquals(4 * bet, num("pot"));
        Phone.key(Phone.DOWN);
        waitCredits(before - bet + 4 * bet);

        Phone.openRules();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return ((Integer) Phone.get(Phone.room(), "currentState")).intValue() == 7;
            }
        }, "the rules");
        // the pay table's text (black) inside the panel, as the room paints it
        Image shot = Image.createImage(240, 301);
        synchronized (AppHost.getInstance()) {
            Phone.room().paint(shot.getGraphics());
        }
        int[] pixels = new int[200 * 100];
        // A 200 x 100 region starting at (20, 33).
        shot.getRGB(pixels, 0, 200, 20, 33, 200, 100);
        int text = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0) {
                text++;
            }
        }
        // Over 100 pure-black pixels show that the text was drawn.
        assertTrue(text > 100);
    }
}
