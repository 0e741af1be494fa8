/*
 * Plays a career match from the stage map to its result and checks the saved winnings.
 * Phone.career starts stage 0's first game, which has 5 rounds; setting roundNumber to 5 jumps to
 * the last one. The waits dismiss hints and press FIRE in room state 1 until the result shows
 * (state 6), then until the stage map is back (state 2), where winnings must equal the board's
 * credits and the same int must be in the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GameRoomCareerTest {

    @Test
    public void careerMatchFromStageMapToResultSavesTheWinnings() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.career(0, 0);
        assertEquals(new Integer(5), Phone.get(CardTable.class, "totalRounds"));
        // the last of the 5 rounds
        CardTable.roundNumber = 5;
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                Phone.dismissHint();
                // FIRE is pressed only in state 1, so keys never reach the result screen.
                if (state() == 1) {
                    Phone.key(Phone.FIRE);
                }
                return state() == 6;
            }
        }, "the match result");
        final int purse = ((Integer) Phone.get(CardTable.class, "boardCredits")).intValue();
        assertTrue(CardTable.isWin() || CardTable.isLose() || CardTable.isPush());
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                Phone.dismissHint();
                return state() == 2;
            }
        }, "the stage map again");
        assertEquals(purse, CardTable.winnings);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameScreen.readRecord("gamedata")));
        // The record holds one byte per HintTable.textIds entry among the fields before the
        // winnings; the other counts are the byte sizes of the fields that precede it.
        in.skipBytes(4 + HintTable.textIds.length + 1 + 4 + 18 + 6 + 10);
        assertEquals(purse, in.readInt());
    }

    private static int state() {
        return ((Integer) Phone.get(Phone.room(), "currentState")).intValue();
    }
}
