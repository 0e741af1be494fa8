/*
 * Types the digit sequence on the main menu to set cheatUnlocked, then opens Career and goes to
 * the stage map. There, four RIGHT presses reach stage 4, which is locked until '#' is pressed;
 * command 0 enters it, and RIGHT with FIRE starts the stage's second game, a PuzzleLevel in game
 * mode 5. After any hint showing is closed, the '0' key sets rivalCredits to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameRoomCheatTest {

    @Test
    public void cheatSequenceOpensAStageWithHashAndZeroesTheRivalWith0() throws Exception {
        Phone.start();
        ((String[]) Phone.get(GameScreen.class, "deviceInfo"))[15] = "1";
        Phone.toMainMenu();
        int[] code = {'2', '4', '4', '6', '6', '6', '3', '9'};
        for (int i = 0; i < code.length; i++) {
            Phone.key(code[i]);
        }
        assertTrue(((Boolean) Phone.get(GameScreen3.class, "cheatUnlocked")).booleanValue());
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(28);
        toStageMap();
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertFalse(stageOpen(4));
        Phone.key('#');
        assertTrue(stageOpen(4));
        Phone.command(0);
        // The room must be in state 0 with no pending state before the keys that pick the game are
        // sent.
        waitForState(0);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.room().isPlayingIdle();
            }
        }, "the stage's second game starts");
        assertTrue(Phone.level() instanceof PuzzleLevel);
        assertEquals(5, CardTable.gameMode);
        // A hint may be open; closing it first lets the '0' key reach the game.
        if (((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue()) {
            Phone.command(1);
        }
        Phone.key('0');
        assertEquals(new Integer(0), Phone.get(CardTable.class, "rivalCredits"));
    }

    private static boolean stageOpen(int stage) {
        return ((boolean[]) Phone.get(GameScreen2.class, "stageUnlocked"))[stage];
    }

    /** Dismisses the career intro pages until the stage map takes keys. */
    private static void toStageMap() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                if (((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue()) {
                    Phone.command(1);
                }
                // The map takes keys once the intro is gone and soft key 3 shows command 13.
                return !((Boolean) Phone.get(GameScreen2.class, "showIntro")).booleanValue()
                    && GameScreen.getSoftKeyId(3) == 13;
            }
        }, "the stage map");
    }

    private static void waitForState(final int state) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return new Integer(state).equals(Phone.get(Phone.room(), "currentState"))
                    && new Integer(-1).equals(Phone.get(Phone.room(), "pendingState"));
            }
        }, "state " + state);
    }
}
