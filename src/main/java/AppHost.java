/*
 * Runs the game as one MIDlet with one game thread, which waits until the canvas is shown, builds
 * GameScreen3 and a boot sequence of screen ids, then loops. Each frame it drains queued key,
 * pointer, pause and resume events under the object lock, steps the current screen with the real
 * elapsed milliseconds, and renders outside the lock. It sleeps out the rest of a 40 ms frame.
 * Navigation is table-driven: FORMS describes form screens, built into a Painter on entry, and
 * EXITS maps a custom screen's exit code to its next screen. enter() resolves the special targets
 * and may insert a loading phase, and show() switches the screen. The fields screenId, formTable,
 * form and the loading fields are changed on the game thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the screen framework that drives GameScreen3 (the Screen delegate). It owns the
 * game thread, which steps the current screen with the real elapsed time and renders a frame
 * through GameScreen.renderFrame(). Screens are either forms, built through the delegate's
 * callbacks each time they are entered, or custom screens that the delegate paints and updates.
 */
public class AppHost extends MIDlet implements Runnable, GameHost {

    /**
     * Set by the constructor; OptionsMenu reaches the MIDlet through getInstance() to call
     * platformRequest.
     */
    private static AppHost instance;
    /**
     * Target frame length: run() sleeps for FRAME_MS minus the time the frame took, at least 1 ms,
     * so a frame that took 15 ms sleeps for 25.
     */
    private static final int FRAME_MS = 40;

    // targets besides screen ids
    private static final int STAY = -1;
    /**
     * Step along the boot sequence: enter() replaces it with boot[++bootPosition].
     */
    private static final int NEXT = -2;
    /**
     * Stops all sound, ends the game loop and tells the platform the MIDlet is destroyed.
     */
    private static final int QUIT = -9;

    // item types of the table: 0 selectable, 1 text, 2 slider
    private static final int SLIDER = 2;

    // soft-key commands: command id, string id, placement flags
    private static final int[][] COMMANDS = {
        {0, 315, 0}, {1, 315, 0}, {2, 320, 0}, {7, 321, 2}, {9, 317, 2},
        {10, 316, 1}, {13, 316, 2}, {14, 318, 1}, {27, 319, 1}};

    // form screens: screen id, back target, form mode, then items of
    // {item index, string id, type, action, target}
    private static final int[][][] FORMS = {
        {{0, STAY, 0}, {0, -1, 0, -1, 25}, {1, 326, 0, 2, 24}, {2, 322, 0, -1, 2}, {4, 323, 0, -1, 3},
            {5, 327, 0, 2, 24}, {7, 324, 0, -1, 1}, {9, 325, 0, -1, QUIT}},
        {{1, 0, 0}, {1, 343, 0, -1, 12}, {2, 344, 0, -1, 13}, {3, 345, 0, -1, 14}, {4, 346, 0, -1, 15},
            {5, 347, 0, -1, 16}, {6, 348, 0, -1, 17}, {7, 349, 0, -1, 18}, {8, 350, 0, -1, 21}},
        {{2, 0, 0}, {0, 328, 0, 11, 28}, {1, 329, 0, 12, 28}, {2, 330, 0, -1, 40}},
        {{3, 0, 0}, {1, 331, SLIDER, 22, STAY}, {4, 332, 0, -1, 7}, {5, 333, 0, -1, 9}, {6, 334, 0, -1, 27}},
        {{5, STAY, 4}, {0, 341, 1, -1, STAY}, {1, 320, 0, 27, NEXT}, {2, 321, 0, 28, NEXT}},
        {{6, STAY, 0}},
        {{7, 3, 0}},
        {{8, 28, 0}, {0, 337, 0, 5, 28}, {1, 338, 0, 4, 28}, {2, 339, 0, 18, 28},
            {4, 331, SLIDER, 14, STAY}, {7, 340, 0, 18, 2}},
        {{9, 3, 4}, {0, 342, 1, -1, STAY}, {1, 320, 0, 16, 3}, {2, 321, 0, -1, 3}},
        {{12, 1, 0}, {0, 343, 1, -1, STAY}, {1, 351, 1, -1, STAY}},
        {{13, 1, 0}, {0, 344, 1, -1, STAY}, {1, 352, 1, -1, STAY}},
        {{14, 1, 0}, {0, 345, 1, -1, STAY}, {1, 353, 1, -1, STAY}},
        {{15, 1, 0}, {0, 346, 1, -1, STAY}, {1, 354, 1, -1, STAY}},
        {{16, 1, 0}, {0, 347, 1, -1, STAY}, {1, 355, 1, -1, STAY}, {2, 212, 1, -1, STAY},
            {3, 218, 1, -1, STAY}},
        {{17, 1, 0}, {0, 348, 1, -1, STAY}, {1, 356, 1, -1, STAY}},
        {{18, 1, 0}, {0, 349, 1, -1, STAY}, {1, 357, 1, -1, STAY}},
        {{21, 1, 0}, {0, 350, 1, -1, STAY}, {1, 358, 1, -1, STAY}}};

    // exit codes of custom screens: screen id, code, target
    private static final int[][] EXITS = {
        {22, -2, 39}, {39, -2, NEXT}, {24, -3, 0}, {23, -3, 0}, {29, -3, 0}, {32, -3, 0},
        {25, -2, 0}, {26, -2, NEXT}, {31, -2, NEXT}, {30, -2, 31}, {27, -3, 3},
        {28, 8, 8}, {28, 6, 2}, {28, 9, 2}, {28, 10, 38}, {37, -2, NEXT}, {37, 5, NEXT},
        {38, 19, 2}, {40, 9, 2}};

    // input and lifecycle events for the game thread
    private static final int KEY = 0;
    private static final int POINTER = 1;
    private static final int PAUSE = 2;
    private static final int RESUME = 3;
    /**
     * FIFO of int arrays whose first element is KEY, POINTER, PAUSE or RESUME; filled from other
     * threads and emptied in order by run().
     */
    private final Vector events = new Vector();

    /**
     * Null until init() runs, which is why key(), pointer() and suspend() check it.
     */
    private Screen screen;
    private Thread thread;
    private boolean started;
    /**
     * Volatile because destroyApp() can clear it from a thread other than the game loop.
     */
    private volatile boolean running;
    private volatile boolean paused;

    /**
     * -1 until the first show(); show() hands the old id to enterState() before replacing it.
     */
    private int screenId = -1;
    /**
     * The FORMS row of the current screen (row 0 holds the screen id, back target and form mode),
     * or null for a custom screen.
     */
    private int[][] formTable;
    private Painter form;
    /**
     * Screen ids entered in turn at start-up; at most seven are written, so eight slots are
     * enough.
     */
    private int[] boot;
    private int bootPosition;
    /**
     * Makes the group-4 unload run only the first time screen 39 is left.
     */
    private boolean bootUnloaded;
    /**
     * Once group 4 has been loaded, entering 22 or 39 again skips the loading phase.
     */
    private boolean splashLoaded;

    // loading: the screen being entered, its load group, step and step count
    private int loadingScreen = -1;
    /**
     * While loadingScreen is not -1, update() runs one load step per frame, input is dropped and
     * paintGame draws progress.
     */
    private int loadGroup;
    private int loadStep;
    private int loadSteps;

    public AppHost() {
        instance = this;
    }

    public static AppHost getInstance() {
        return instance;
    }

    /** Resource and record reads run on the game thread; nothing has to be set up first. */
    public static void prepareIo() {
    }

    public static void showCanvas(GameScreen canvas) {
        Display.getDisplay(instance).setCurrent(canvas);
    }

    /**
     * The first call starts the game thread; every later call only queues a resume for that
     * thread.
     */
    public void startApp() {
        if (started) {
            // every later call is a resume (showNotify)
            events.addElement(new int[]{RESUME});
            return;
        }
        started = true;
        GameScreen.setGame(this);
        GameScreen.setFullScreen(true);
        // Set before the thread starts, so the loop in run() does not exit at once.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /** Runs once the canvas shows: the graphics the game keeps are only valid from then on. */
    private synchronized void init() {
        GameScreen.loadConfig();
        registerCommands();
        Font2 font = null;
        try {
            // With null metrics Font2 reads nothing and only uses the system font, so the
            // IOException cannot arise here.
            font = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (java.io.IOException e) {
        }
        screen = new GameScreen3(this, font, font, font);
        // Boot order: optional screen 6, then 5 and 22, the optional 26, 30 and 37, and finally
        // the main menu, screen 0.
        boot = new int[8];
        int count = 0;
        if (screen.isFeatureEnabled(41)) {
            boot[count++] = 6;
        }
        boot[count++] = 5;
        boot[count++] = 22;
        if (screen.isFeatureEnabled(45)) {
            boot[count++] = 26;
        }
        if (screen.isFeatureEnabled(46)) {
            boot[count++] = 30;
        }
        if (screen.isFeatureEnabled(50)) {
            boot[count++] = 37;
        }
        boot[count++] = 0;
        bootPosition = 0;
        enter(boot[0], -1);
    }

    public void pauseApp() {
        events.addElement(new int[]{PAUSE});
    }

    /**
     * Does nothing when the state is already as asked, so two pauses in a row act once. Hiding
     * drops focus, sends system event 2 and stops sound; showing again sends event 1 and asks the
     * screen to restart.
     */
    private void suspend(boolean hide) {
        if (paused == hide || screen == null) {
            return;
        }
        paused = hide;
        screen.onFocusChange(screenId, !hide);
        screen.onSystemEvent(screenId, hide ? 2 : 1);
        if (hide) {
            stopAll();
        } else {
            screen.requestRestart();
        }
    }

    /**
     * The loop ends after its current frame once running is false.
     */
    protected void destroyApp(boolean unconditional) {
        running = false;
        stopAll();
    }

    public void stopAll() {
        GameScreen.releaseSfx();
        GameScreen.releaseMusic();
    }

    /**
     * The soft-key commands are registered again under the new language index.
     */
    public void setLanguage(int index) {
        GameScreen.setLanguageIndex(index);
        registerCommands();
    }

    private static void registerCommands() {
        for (int i = 0; i < COMMANDS.length; i++) {
            GameScreen.registerCommand(COMMANDS[i][0], COMMANDS[i][1], null, COMMANDS[i][2]);
        }
    }

    public void run() {
        Display display = Display.getDisplay(this);
        // Polls every 10 ms until the canvas is current and shown.
        while (display.getCurrent() == null || !display.getCurrent().isShown()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        init();
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Real elapsed time since the previous frame, including the sleep, so a screen's
            // timing follows the clock and not the frame count.
            int dt = (int) (now - last);
            last = now;
            // The same monitor that init() holds, so events and updates never interleave with each
            // other or with init.
            synchronized (this) {
                while (!events.isEmpty()) {
                    int[] event = (int[]) events.elementAt(0);
                    events.removeElementAt(0);
                    if (event[0] == KEY) {
                        key(event[1], event[2]);
                    } else if (event[0] == POINTER) {
                        pointer(event[1], event[2], event[3]);
                    } else {
                        // Anything that is neither KEY nor POINTER is PAUSE or RESUME: PAUSE hides
                        // and RESUME shows.
                        suspend(event[0] == PAUSE);
                    }
                }
                if (!paused) {
                    update(dt);
                }
            }
            // painting waits for the event thread, so it runs outside the lock
            if (!paused) {
                // Skipped while paused, so nothing is drawn between a pause and its resume.
                GameScreen.renderFrame();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(Math.max(1, FRAME_MS - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * While loading, each call runs one step and returns. With loadSteps 3, three frames run steps
     * 0, 1 and 2, and the fourth drains Score's deferred queue and shows the target.
     */
    private void update(int dt) {
        if (loadingScreen != -1) {
            if (loadStep < loadSteps) {
                screen.onLoadStep(loadGroup, loadStep++);
                return;
            }
            while (Score.getDeferredCount() > 0) {
                Score.loadNext();
            }
            splashLoaded |= loadGroup == 4;
            int target = loadingScreen;
            // Cleared before show(), so input and normal painting resume with the new screen.
            loadingScreen = -1;
            show(target);
            return;
        }
        if (form != null) {
            form.update(dt);
        }
        // The custom screen's result: -1 and 0 keep it, and any other code is looked up in EXITS
        // by screen and code. The first match is entered, so screen 28 with code 10 goes to 38. A
        // code with no entry is ignored.
        int code = screen.handleKey(screenId, dt);
        if (code == -1 || code == 0) {
            return;
        }
        for (int i = 0; i < EXITS.length; i++) {
            if (EXITS[i][0] == screenId && EXITS[i][1] == code) {
                enter(EXITS[i][2], -1);
                return;
            }
        }
    }

    /** Goes to the target after the chosen item's action has reached the screen still current. */
    private void enter(int target, int action) {
        // The action reaches the screen that is still current, because screenId changes only in
        // show().
        if (action != -1) {
            screen.onItemAction(screenId, action);
        }
        if (target == STAY) {
            return;
        }
        if (target == QUIT) {
            stopAll();
            running = false;
            notifyDestroyed();
            return;
        }
        if (target == NEXT) {
            // With no optional features, boot is {5, 22, 0}; 22 exits to 39, and NEXT from 39 then
            // reads boot[2], the main menu.
            target = boot[++bootPosition];
        }
        // Screens 22 and 39 share load group 4; screens 0, 2 and 3 load the group of their own id;
        // all other screens load nothing.
        int group = target == 22 || target == 39 ? 4 : target == 0 || target == 2 || target == 3 ? target : -1;
        if (group != -1 && !(group == 4 && splashLoaded)) {
            loadGroup = group;
            loadStep = 0;
            // The step count the screen reports for the group; when it is 0 the screen is shown at
            // once.
            loadSteps = screen.getItemHeight(group);
            if (loadSteps > 0) {
                loadingScreen = target;
                GameScreen.clearSlots();
                return;
            }
        }
        show(target);
    }

    private void show(int target) {
        int old = screenId;
        // Leaving screen 39 the first time unloads group 4.
        if (old == 39 && !bootUnloaded) {
            bootUnloaded = true;
            screen.onUnload(4, 0);
        }
        GameScreen.clearSlots();
        formTable = null;
        // No break: the last matching row wins, and each screen id appears once in FORMS.
        for (int i = 0; i < FORMS.length; i++) {
            if (FORMS[i][0][0] == target) {
                formTable = FORMS[i];
            }
        }
        form = formTable == null ? null : buildForm(target);
        // Called before screenId changes, so the screen sees both the old and the new id.
        screen.enterState(old, target, form);
        screenId = target;
        if (target >= 23 && target <= 31) {
            // starts the module or link pages, and gives the game room its soft keys
            screen.updateScreen();
            if (target != 28) {
                GameScreen.clearSlots();
                GameScreen.setSoftKey(13, 0);
            }
        }
    }

    /**
     * count is the highest item index plus one, at least 1: screen 8 uses indices 0, 1, 2, 4 and
     * 7, so 8 slots.
     */
    private Painter buildForm(int target) {
        Painter f = new Painter();
        int count = 1;
        for (int i = 1; i < formTable.length; i++) {
            count = Math.max(count, formTable[i][0] + 1);
        }
        screen.layoutItems(target, f, 1, count, 3);
        // A nonzero form mode, 4 for screens 5 and 9, is passed to addSpacer.
        if (formTable[0][2] != 0) {
            screen.addSpacer(target, f, formTable[0][2]);
        }
        // Screens 6 and 7 have no items but still get the select key, because select() handles
        // them itself.
        boolean selectable = target == 6 || target == 7;
        for (int i = 1; i < formTable.length; i++) {
            int[] item = formTable[i];
            // Item 6 of screen 3 is shown only when feature 42 is on.
            if (target == 3 && item[0] == 6 && !screen.isFeatureEnabled(42)) {
                continue;
            }
            String label = screen.getItemText(target, item[1], item[0]);
            if (item[2] == SLIDER) {
                screen.addSlider(target, f, item[0], label, null, null, 0, 5, item[3]);
            } else {
                screen.addItem(target, f, item[0], item[2], label, null, null, item[3]);
                selectable |= item[2] == 0;
            }
        }
        screen.onChoiceAction(target, f, 1);
        screen.onChoiceAction(target, f, 2);
        screen.layoutForm(target, f);
        // Soft key 0 appears only when something can be selected, and soft key 13 only when the
        // form has a back target.
        if (selectable) {
            GameScreen.setSoftKey(0, 0);
        }
        if (formTable[0][1] != STAY) {
            GameScreen.setSoftKey(13, 0);
        }
        return f;
    }

    /**
     * Maps the Painter's focus index to its table row; null when nothing is focused or the index
     * has no row.
     */
    private int[] focusedItem() {
        int index = form.getSelectedIndex();
        for (int i = 1; i < formTable.length; i++) {
            if (formTable[i][0] == index) {
                return formTable[i];
            }
        }
        return null;
    }

    /** Fire or the select command on a form: the focused item's action, then its target. */
    private void select() {
        // Screen 6 sends action 29 and steps along the boot sequence; screen 7 sends action 25 and
        // goes to screen 3.
        if (screenId == 6 || screenId == 7) {
            enter(screenId == 6 ? NEXT : 3, screenId == 6 ? 29 : 25);
            return;
        }
        int[] item = focusedItem();
        // Only type 0 items react; text items and sliders are skipped.
        if (item != null && item[2] == 0) {
            enter(item[4], item[3]);
        }
    }

    private void back() {
        // Screen 8 has no back target in its table; back sends action 5 and returns to screen 28.
        if (screenId == 8) {
            enter(28, 5);
        } else if (formTable[0][1] != STAY) {
            enter(formTable[0][1], -1);
        }
    }

    /** Input arrives on the event thread and is handed to the game thread in order. */
    public void handleKey(int code, int type) {
        events.addElement(new int[]{KEY, code, type});
    }

    public void handlePointer(int x, int y, int type) {
        events.addElement(new int[]{POINTER, x, y, type});
    }

    /**
     * Type 3 is a command: command 0 selects and 13 goes back, and both stop there. A type 0 key
     * that maps to '5' (53) also selects, as in OptionsMenu. Keys that are not type 1 go to the
     * form; if that changes the focused slider's value, the slider's action is sent.
     */
    private void key(int code, int type) {
        if (screen == null || loadingScreen != -1) {
            return;
        }
        if (form != null) {
            if (type == 3) {
                if (code == 0) {
                    select();
                    return;
                }
                if (code == 13) {
                    back();
                    return;
                }
            } else if (type == 0 && GameScreen.mapKeyCode(code) == 53) {
                select();
                return;
            } else if (type != 1) {
                int[] item = focusedItem();
                int value = item != null && item[2] == SLIDER ? form.getValue(item[0]) : 0;
                form.keyEvent(code, type);
                if (item != null && item[2] == SLIDER && form.getValue(item[0]) != value) {
                    screen.onItemAction(screenId, item[3]);
                }
            }
        }
        // Whatever select or back did not consume also reaches the screen.
        screen.onKeyEvent(screenId, code, type);
    }

    /**
     * A slider sends its action when the pointer moves the focus onto it or changes its value. A
     * tap selects: the press focuses the item, and the release (type 1) still finds that same item
     * focused.
     */
    private void pointer(int x, int y, int type) {
        if (screen == null || loadingScreen != -1) {
            return;
        }
        if (form != null) {
            int[] before = focusedItem();
            int value = before != null && before[2] == SLIDER ? form.getValue(before[0]) : 0;
            form.pointerEvent(x, y, type);
            int[] item = focusedItem();
            if (item != null && item[2] == SLIDER) {
                if (item != before || form.getValue(item[0]) != value) {
                    screen.onItemAction(screenId, item[3]);
                }
            } else if (type == 1 && item != null && item == before) {
                select();
                return;
            }
        }
        screen.onPointerEvent(screenId, x, y, type);
    }

    public void paintGame(Graphics g) {
        if (loadingScreen != -1) {
            // Progress as a percentage: step 2 of 4 shows 50. The zero check keeps the division
            // defined.
            screen.drawProgress(g, loadSteps == 0 ? 100 : loadStep * 100 / loadSteps);
        } else if (form != null) {
            screen.paintWithForm(screenId, g, form);
        } else {
            screen.paintScreen(screenId, g);
        }
    }

    public void paintOverlay(Graphics g) {
    }

    public void setOrientation(int orientation) {
    }

    public void setLandscape(boolean landscape) {
    }
}
