/*
 * Runs the first start: the language list holds two codes, DOWN and FIRE choose the second, FIRE
 * on the sound prompt sets the effects level to 3, and FIRE passes screens 22, 39 and 37 until the
 * main menu, screen 0, shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

    @Test
    public void firstRunChoosesLanguageAnswersSoundPromptAndReachesMainMenu() throws Exception {
        Phone.start();
        String[] codes = (String[]) Phone.get(GameScreen.class, "languageCodes");
        assertEquals(2, codes.length);
        assertEquals("x0", codes[0]);
        assertEquals("x1", codes[1]);
        Phone.waitForScreen(6);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(5);
        assertEquals("x1", GameScreen.getLanguageCode());
        // the focus skips the prompt's text and starts on Yes, which turns the sound on
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(22);
        assertEquals(3, GameScreen.getSfxLevel());
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(39);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(37);
        // Screen 37 may need several presses; keyWhile stops pressing as soon as it ends.
        Phone.keyWhile(Phone.FIRE, 37);
        Phone.waitForScreen(0);
    }
}
