import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class BootTest {

    @Test
    public void startFindsBothLanguages() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "AppHost"});
        Thread.sleep(1000);
        assertNotNull(AppHost.getInstance());
        System.out.println("size " + GameScreen.getCanvasWidth() + "x" + GameScreen.getPlayAreaHeight());
        String[][] languages = GameScreen.getFileMap();
        assertEquals(2, languages.length);
    }
}
