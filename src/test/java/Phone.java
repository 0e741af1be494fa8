import javax.microedition.lcdui.Display;

/**
 * Starts the real MIDlet once per test JVM in MicroEmulator's headless host and drives it
 * through the canvas, the way the phone's keys and screen do.
 */
public class Phone {

    /**
     * Keypad digits serve as the direction keys; 5 is fire.
     */
    public static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

    /**
     * Set once the MIDlet is up; later calls to start() reuse it.
     */
    private static GameScreen canvas;

    public static void start() throws Exception {
        if (canvas == null) {
            // The system class loader gives the tests the same classes, and so the same static
            // fields, that the game uses.
            org.microemu.app.Headless.main(new String[]{
                "--appclassloader", "system", "--resizableDevice", "240", "320", "AppHost"});
            waitFor(new Check() {
                public boolean done() {
                    return AppHost.getInstance() != null
                        && get(AppHost.getInstance(), "screen") != null;
                }
            }, "the canvas shows");
            // Taken only once the MIDlet's screen field is set.
            canvas = (GameScreen) Display.getDisplay(AppHost.getInstance()).getCurrent();
        }
    }

    /** From a fresh start: first language, sound on, splashes and intro skipped, to the main menu. */
    public static void toMainMenu() throws Exception {
        start();
        waitForScreen(6);
        key(FIRE);
        waitForScreen(5);
        key(FIRE);
        waitForScreen(22);
        // keyWhile, because these screens may take several presses, and a press must never land on
        // the next screen.
        keyWhile(FIRE, 22);
        keyWhile(FIRE, 39);
        keyWhile(FIRE, 37);
        waitForScreen(0);
    }

    /** From the main menu: Play, Free play, then the carousel row, into the game. */
    public static CardTable freePlay(int row) throws Exception {
        key(FIRE);
        waitForScreen(2);
        return freePlayFromPlayMenu(row);
    }

    /** From the play menu: Free play, then the carousel row, into the game. */
    public static CardTable freePlayFromPlayMenu(int row) throws Exception {
        key(DOWN);
        key(FIRE);
        waitForScreen(28);
        // Pause after the carousel shows, before it is stepped.
        Thread.sleep(200);
        for (int i = 0; i < row; i++) {
            key(RIGHT);
        }
        key(FIRE);
        waitFor(new Check() {
            public boolean done() {
                return room().isPlayingIdle();
            }
        }, "the game is ready");
        return level();
    }

    /** From a game: the in-game menu (unless it shows already), then Change game, until the carousel shows. */
    public static void toCarousel() throws Exception {
        // Screen 8 is the in-game menu; command 9 opens it.
        if (GameScreen3.screenId != 8) {
            command(9);
            waitForScreen(8);
        }
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor(new Check() {
            public boolean done() {
                return GameScreen3.screenId == 28 && new Integer(0).equals(get(room(), "currentState"));
            }
        }, "the carousel");
    }

    /** From a game or the in-game menu: Quit game, to the play menu. */
    public static void quitGame() throws Exception {
        if (GameScreen3.screenId != 8) {
            command(9);
            waitForScreen(8);
        }
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitForScreen(2);
    }

    /**
     * From the play menu: Career, past the intro pages to the stage map, then the match of the
     * stage (unlocked here) that the room's random draw, fixed to pick, chooses: 0 the first game.
     */
    public static CardTable career(int stage, final int pick) throws Exception {
        key(FIRE);
        waitFor(new Check() {
            public boolean done() {
                dismissHint();
                return GameScreen3.screenId == 28 && GameScreen.getSoftKeyId(3) == 13
                    && !((Boolean) get(GameScreen2.class, "showIntro")).booleanValue();
            }
        }, "the stage map");
        ((boolean[]) get(GameScreen2.class, "stageUnlocked"))[stage] = true;
        try {
            // Every nextInt(n) of the room returns pick, whatever n is, so pick must be below the
            // number of games in the stage.
            java.lang.reflect.Field random = GameScreen2.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(null, new java.util.Random() {
                public int nextInt(int n) {
                    return pick;
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        while (((Integer) get(GameScreen2.class, "stageIndex")).intValue() != stage) {
            key(RIGHT);
        }
        command(0);
        waitFor(new Check() {
            public boolean done() {
                dismissHint();
                // In room state 0 with command 0 on the left soft key, -6 presses that key.
                if (new Integer(0).equals(get(room(), "currentState")) && GameScreen.getSoftKeyId(1) == 0) {
                    key(-6);
                }
                return room().isPlayingIdle();
            }
        }, "the stage's match");
        return level();
    }

    public static GameScreen2 room() {
        return (GameScreen2) get(get(AppHost.getInstance(), "screen"), "menu");
    }

    public static CardTable level() {
        return (CardTable) get(room(), "activeLevel");
    }

    /** Dismisses the one-time hints, which hold the game while they show. */
    public static void hints() throws Exception {
        while (true) {
            Thread.sleep(300);
            // While transitioning is true a hint holds the game; FIRE closes it.
            if (!((Boolean) get(GameScreen3.class, "transitioning")).booleanValue()) {
                return;
            }
            key(FIRE);
        }
    }

    /** In a game: the in-game menu's Rules item. */
    public static void openRules() {
        command(9);
        try {
            waitForScreen(8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        key(DOWN);
        key(FIRE);
    }

    /** Reads a field of the game's own state, static (pass the Class) or not. */
    public static Object get(Object target, String name) {
        try {
            // Static fields take a null receiver. So passing a Class reads its statics, never
            // fields of java.lang.Class itself.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of the game's own state, static (pass the Class) or not. */
    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(Object target, String name) {
        // getDeclaredField sees only a class's own fields, so superclasses are searched upward;
        // the first match, the one lowest in the hierarchy, wins.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw new AssertionError("no field " + name);
                }
            }
        }
    }

    public interface Check {
        boolean done();
    }

    public static void waitFor(Check check, String what) throws Exception {
        // Each wait gets 20 s, polled every 20 ms on the test thread.
        long end = System.currentTimeMillis() + 20000;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + " (screen " + GameScreen3.screenId + ")");
            }
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(final int id) throws Exception {
        waitFor(new Check() {
            public boolean done() {
                return GameScreen3.screenId == id;
            }
        }, "screen " + id);
    }

    /** Presses the key again and again while the screen shows; never on the screen after it. */
    public static void keyWhile(int code, int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The screen check and the press happen under one lock, so the game thread cannot
            // change the screen between them.
            synchronized (AppHost.getInstance()) {
                if (GameScreen3.screenId != id) {
                    return;
                }
                press(code);
            }
            settle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + id + " did not end");
            }
            Thread.sleep(100);
        }
    }

    public static void key(int code) {
        press(code);
        settle();
    }

    /** Sends the key without waiting: under the lock on the MIDlet it meets the state just read. */
    public static void press(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /** Waits until the game thread has handled every event sent so far. */
    public static void settle() {
        // The queue empties as the game thread takes an event, not when it has handled it.
        java.util.Vector events = (java.util.Vector) get(AppHost.getInstance(), "events");
        while (!events.isEmpty()) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Taking the lock waits out the event still being handled.
        synchronized (AppHost.getInstance()) {
        }
    }

    /**
     * Presses the soft key that shows the command. The soft keys are read under the lock on the
     * MIDlet, so a hint the game thread is still opening is never seen without its key.
     */
    public static void command(int id) {
        synchronized (AppHost.getInstance()) {
            // -6 is the left soft key (slot 1), -7 the right one (slot 3).
            int side = GameScreen.getSoftKeyId(1) == id ? -6 : GameScreen.getSoftKeyId(3) == id ? -7 : 0;
            if (side == 0) {
                throw new AssertionError("no soft key shows command " + id + " on screen " + GameScreen3.screenId);
            }
            press(side);
        }
        settle();
    }

    /**
     * Closes a hint with the left soft key when one shows. The hint is read under the lock on the
     * MIDlet, so the game thread is never caught halfway through opening or closing it.
     */
    public static void dismissHint() {
        synchronized (AppHost.getInstance()) {
            if (((Boolean) get(GameScreen3.class, "transitioning")).booleanValue()) {
                // -6 is the left soft key, which closes the hint.
                press(-6);
            }
        }
        settle();
    }

    public static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        settle();
    }
}
