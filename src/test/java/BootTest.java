import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

    @Test
    public void firstRunChoosesLanguageAnswersSoundPromptAndReachesMainMenu() throws Exception {
        Phone.start();
        String[][] languages = GameScreen.getFileMap();
        assertEquals(2, languages.length);
        Phone.waitForScreen(6);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(5);
        assertEquals("x1", GameScreen.getLevelName());
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(22);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(39);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(37);
        Phone.keyWhile(Phone.FIRE, 37);
        Phone.waitForScreen(0);
    }
}
