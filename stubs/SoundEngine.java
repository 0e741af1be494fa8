// Stand-in for the device or operator service module behind screens 25-27, 30, 31 and the
// main-menu status item, which this project does not hold. It runs in normal mode (not 4), has
// no status text, offers only option 2 (the canvas has pointer events), and its page ends on
// the first key press or tap (not on the release of the key that opened it).

import javax.microedition.lcdui.Graphics;

public class SoundEngine {

    private final boolean pointer;
    private boolean done;

    public SoundEngine(boolean pointer) {
        this.pointer = pointer;
    }

    public int getMode() {
        return 0;
    }

    public String getStatusText() {
        return null;
    }

    public boolean hasOption(int option) {
        return option == 2 && pointer;
    }

    public void start() {
        done = false;
    }

    /** Returns 1 once the page has been ended by a key or tap, else 0. */
    public int update(int ms) {
        return done ? 1 : 0;
    }

    public void paint(Graphics g) {
    }

    public void keyEvent(int code, int type) {
        done = done || type == 0 || type == 3;
    }

    public void pointerEvent(int x, int y, int type) {
        done = done || type == 0;
    }
}
