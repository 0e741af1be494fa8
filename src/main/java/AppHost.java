import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It owns the game thread, which steps the current screen with the real elapsed
 * time and renders a frame through GameScreen.renderFrame().
 */
public class AppHost extends MIDlet implements Runnable, GameHost {

    private static AppHost instance;
    private static final int FRAME_MS = 40;

    private Thread thread;
    private boolean started;
    private volatile boolean running;
    private volatile boolean paused;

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

    public void startApp() {
        paused = false;
        if (started) {
            return;
        }
        started = true;
        GameScreen.setGame(this);
        GameScreen.loadConfig();
        GameScreen.setFullScreen(true);
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void pauseApp() {
        paused = true;
        stopAll();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        stopAll();
    }

    public void stopAll() {
        GameScreen.releaseSfx();
        GameScreen.releaseMusic();
    }

    public void setLanguage(int index) {
        GameScreen.setLevelIndex(index);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - last);
            last = now;
            if (!paused) {
                synchronized (this) {
                    update(dt);
                    GameScreen.renderFrame();
                }
            }
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(Math.max(1, FRAME_MS - spent));
            } catch (InterruptedException e) {
            }
        }
    }

    private void update(int dt) {
    }

    public void handleKey(int code, int type) {
    }

    public void addBackgroundIndicator(int x, int y, int type) {
    }

    public void paintGame(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameScreen.getCanvasWidth(), GameScreen.getPlayAreaHeight());
    }

    public void paintOverlay(Graphics g) {
    }

    public void setOrientation(int orientation) {
    }

    public void setLandscape(boolean landscape) {
    }
}
