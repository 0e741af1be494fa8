/*
 * Opens the rules overlay from poker's in-game menu and returns to play, toggles the control
 * captions with command 27 across a played phase, then hides and shows the canvas. dismissHints
 * closes each hint and extends its deadline by another second whenever one appears, so it returns
 * only after a full second with none. Hiding sets the host's paused flag, and showing again lands
 * on the in-game menu, screen 8, not the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameRoomMenuTest {

    @Test
    public void inGameMenuShowsTheRulesOverlayAndContinuesThePlayWithCaptionsKeyAndAfterSuspend() throws Exception {
        Phone.toMainMenu();
        Phone.freePlay(3);
        dismissHints();
        Phone.openRules();
        Phone.waitForScreen(28);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return new Integer(7).equals(Phone.get(Phone.room(), "currentState"));
            }
        }, "the rules overlay");
        Phone.command(1);
        Phone.waitForScreen(8);
        // FIRE on the in-game menu continues the game.
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return GameScreen3.screenId == 28 && Phone.room().isPlayingIdle();
            }
        }, "the game again");
        assertEquals(BettingGame.class, Phone.level().getClass());
        // the captions soft key switches the control captions on and off
        dismissHints();
        Phone.command(27);
        assertEquals(Boolean.TRUE, Phone.get(CardTable.class, "showBubbles"));
        // the game paints the captions over the controls and goes on
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                Phone.dismissHint();
                // Phase 5 is the hold phase that FIRE leads to with the captions on.
                return new Integer(5).equals(Phone.get(BettingGame.class, "phase"));
            }
        }, "the hold phase");
        dismissHints();
        // The game thread is still alive after painting the captions.
        assertTrue(((Thread) Phone.get(AppHost.getInstance(), "thread")).isAlive());
        Phone.command(27);
        assertEquals(Boolean.FALSE, Phone.get(CardTable.class, "showBubbles"));
        // hidden (a call comes in) and shown again: the game waits in the in-game menu
        GameScreen canvas = (GameScreen) Phone.get(Phone.class, "canvas");
        canvas.hideNotify();
        Phone.settle();
        assertEquals(Boolean.TRUE, Phone.get(AppHost.getInstance(), "paused"));
        canvas.showNotify();
        Phone.waitForScreen(8);
    }

    /** Dismisses hints until none comes for a while. */
    private static void dismissHints() throws Exception {
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            if (((Boolean) Phone.get(GameScreen3.class, "transitioning")).booleanValue()) {
                Phone.command(1);
                // Each hint closed restarts the one-second quiet period.
                end = System.currentTimeMillis() + 1000;
            }
            Thread.sleep(20);
        }
    }
}
