/*
 * Sets the bankroll to 0 during free play; after hints are closed, the out-of-chips notice (screen
 * 38) shows with the bankroll back at 1000, and closing it reaches the play menu with 1000 saved
 * as the record's first int.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GameRoomOutOfChipsTest {

    @Test
    public void aBrokePlayerSeesTheNoticeAndGetsTheBankrollBack() throws Exception {
        Phone.toMainMenu();
        Phone.freePlay(0);
        Progress.setAmount(0);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                if (((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue()) {
                    Phone.command(1);
                }
                return GameScreen3.screenId == 38;
            }
        }, "the out-of-chips notice");
        assertEquals(1000, Progress.getAmount());
        Phone.command(1);
        Phone.waitForScreen(2);
        assertEquals(1000, new DataInputStream(new ByteArrayInputStream(GameScreen.readRecord("gamedata"))).readInt());
    }
}
