/*
 * Plays one free-play slots round and checks that the new bankroll is saved and carried to poker.
 * The round starts at 1000; the wait dismisses hints and presses FIRE until the game is idle with
 * a different bankroll that matches the first int of the saved record. Row 3 of the carousel then
 * opens a BettingGame whose displayedChips equals that bankroll.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class GameRoomFreePlayTest {

    @Test
    public void freePlayRoundSavesTheBankrollAndTheNextGameStartsWithIt() throws Exception {
        Phone.toMainMenu();
        Phone.freePlay(0);
        assertEquals(1000, Progress.getAmount());
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                Phone.dismissHint();
                int state = ((Integer) Phone.get(GameScreen4.class, "m_inputState")).intValue();
                // && binds before ||, so FIRE starts a spin only while the bankroll is still 1000,
                // and otherwise is pressed only in input state 6.
                if (state == 6 || state == 0 && Progress.getAmount() == 1000) {
                    Phone.key(Phone.FIRE);
                }
                return state == 0 && Progress.getAmount() != 1000 && savedBankroll() == Progress.getAmount();
            }
        }, "a spin played and saved");
        final int bankroll = Progress.getAmount();
        Phone.toCarousel();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.room().isPlayingIdle();
            }
        }, "the poker table");
        assertEquals(BettingGame.class, Phone.level().getClass());
        assertEquals(new Integer(bankroll), Phone.get(CardTable.class, "displayedChips"));
    }

    private static int savedBankroll() {
        try {
            return new DataInputStream(new ByteArrayInputStream(GameScreen.readRecord("gamedata"))).readInt();
        } catch (Exception e) {
            // -1 stands for a record that could not be read, so the check does not pass on it.
            return -1;
        }
    }
}
