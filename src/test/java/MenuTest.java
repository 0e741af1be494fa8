import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus of the screen framework, walked with the phone's keys from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Kept across tests so the main menu is reached from a fresh start only once.
     */
    private static boolean booted;

    @Before
    public void mainMenu() throws Exception {
        if (!booted) {
            Phone.toMainMenu();
            booted = true;
        }
        Phone.waitForScreen(0);
    }

    /** Main menu focus starts on Play; Options, Help and Exit follow it. */
    private static void open(int downs, int screen) throws Exception {
        for (int i = 0; i < downs; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(screen);
    }

    @Test
    public void soundSliderChangesTheLevelAndSavesIt() throws Exception {
        open(1, 3);
        int level = GameScreen.getSfxLevel();
        Phone.key(Phone.LEFT);
        // LEFT lowers the level by one and stops at 0.
        assertEquals(Math.max(0, level - 1), GameScreen.getSfxLevel());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        // Example: from level 3, LEFT gives 2 and two RIGHT presses give 4, one above the start.
        assertEquals(level + 1, GameScreen.getSfxLevel());
        RecordStore settings = RecordStore.openRecordStore("settings", false);
        // Byte 1 of record 1 in the settings store holds the saved level.
        assertEquals(level + 1, settings.getRecord(1)[1]);
        settings.closeRecordStore();
        Phone.command(13);
        Phone.waitForScreen(0);
    }

    @Test
    public void languageListSwitchesTheStringsAndSoftKeys() throws Exception {
        assertEquals("x0", GameScreen.getLanguageCode());
        open(1, 3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(7);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(3);
        assertEquals("x1", GameScreen.getLanguageCode());
        // The right soft key's name now comes from the second language's strings.
        assertEquals("x1:316", Phone.get(GameScreen.class, "rightSoftKeyName"));
        Phone.command(13);
        Phone.waitForScreen(0);
    }

    @Test
    public void helpPageOpensAndGoesBack() throws Exception {
        open(2, 1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(13);
        Phone.command(13);
        Phone.waitForScreen(1);
        Phone.command(13);
        Phone.waitForScreen(0);
    }

    @Test
    public void trophyGalleryBrowsesItsTenEntries() throws Exception {
        open(0, 2);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(40);
        // Twelve RIGHT presses stop on index 9, the last of ten entries, so the selection does not
        // wrap.
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals(new Integer(9), Phone.get(GameScreen3.class, "selectedIndex"));
        Phone.key(Phone.LEFT);
        assertEquals(new Integer(8), Phone.get(GameScreen3.class, "selectedIndex"));
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(2);
        Phone.command(13);
        Phone.waitForScreen(0);
    }

    @Test
    public void resetProgressBringsTheIntroBack() throws Exception {
        Object delegate = Phone.get(AppHost.getInstance(), "screen");
        // Feature 50 is off before the reset and on after it is confirmed on screen 9.
        assertFalse(((GameScreen3) delegate).isFeatureEnabled(50));
        open(1, 3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(9);
        Phone.key(Phone.FIRE);
        Phone.waitForScreen(3);
        assertTrue(((GameScreen3) delegate).isFeatureEnabled(50));
        Phone.command(13);
        Phone.waitForScreen(0);
    }
}
