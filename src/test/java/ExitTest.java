/*
 * From the main menu, three DOWN presses reach Exit; a second later the MIDlet's running flag is
 * false and MicroEmulator holds no context for it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Thread.sleep(1000);
        assertFalse(((Boolean) Phone.get(AppHost.getInstance(), "running")).booleanValue());
        assertNull(org.microemu.MIDletBridge.getMIDletContext(AppHost.getInstance()));
    }
}
