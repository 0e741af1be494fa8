import javax.microedition.lcdui.Graphics;

/**
 * Plays and draws frame sets. Each Frame given is one sequence; the sprite shows one frame of the
 * current sequence, or one module after setModule. A sequence runs a number of times: -1 for
 * ever, 0 holds the frame, n plays n runs and stops on the last frame. A new sprite plays
 * sequence 0 for ever (loop) or once.
 */
public class Sprite {

    private Frame[] sequences;
    private int sequence;
    private int frame;
    private int time;
    private int module;
    private int loops;
    private int runsLeft;
    private boolean ended;

    public Sprite(Frame frames) {
        this(frames, false);
    }

    public Sprite(Frame frames, boolean loop) {
        this(new Frame[] { frames }, loop);
    }

    public Sprite(Frame[] sequences, boolean loop) {
        this.sequences = sequences;
        // -1 runs for ever, 1 runs once. setFrame copies this into runsLeft.
        loops = loop ? -1 : 1;
        setFrame(0);
    }

    /**
     * Plays sequence seq runs times from its first frame. With keep set, a call that asks for
     * what is already playing leaves it running, so it can be repeated every paint.
     */
    public void setAnimation(int seq, int runs, boolean keep) {
        // Compares with the runs asked for, not those left, so a finished sequence asked for again
        // with keep stays finished.
        if (keep && seq == sequence && runs == loops) {
            return;
        }
        sequence = seq;
        loops = runs;
        setFrame(0);
    }

    /** Shows frame index of the current sequence and plays on from it with the runs last asked for. */
    public void setFrame(int index) {
        frame = index;
        time = 0;
        module = -1;
        runsLeft = loops;
        // With 0 runs the frame is held and counts as finished at once. update then returns early
        // because runsLeft is 0.
        ended = loops == 0;
    }

    public void reset() {
        setFrame(0);
    }

    /** Shows the current sequence as it stands ms after its start. */
    public void setValue(int ms) {
        setFrame(0);
        // Replays from frame 0, so the result doesn't depend on earlier updates.
        update(ms);
    }

    public void setModule(int index) {
        module = index;
    }

    public void update(int ms) {
        Frame f = sequences[sequence];
        // Nothing advances once the runs are used up, or for a sequence whose length is 0.
        if (runsLeft == 0 || f.length == 0) {
            return;
        }
        ended = false;
        // One update may cross several frames. With frame times 100,100, looping, update(250)
        // wraps to frame 0 with 50 ms left over.
        for (time += ms; runsLeft != 0 && time >= f.times[frame];) {
            time -= f.times[frame];
            if (++frame == f.times.length) {
                if (runsLeft > 0) {
                    runsLeft--;
                }
                ended = runsLeft <= 0;
                // On the last run the index steps back, so the final frame stays shown. runsLeft 0
                // also ends the loop.
                frame = runsLeft == 0 ? frame - 1 : 0;
            }
        }
    }

    /** True once the runs are over, and for a sequence that loops, on the update that wrapped. */
    public boolean isFinished() {
        return ended;
    }

    public int getLength() {
        return sequences[sequence].length;
    }

    public int getFrameCount() {
        return sequences[sequence].times.length;
    }

    public int getModuleCount() {
        return sequences[sequence].modules.length;
    }

    public int getModuleIndex() {
        // A module set by setModule wins until the next setFrame puts module back to -1.
        return module >= 0 ? module : sequences[sequence].moduleOf[frame];
    }

    public Frame getFrame() {
        return sequences[sequence];
    }

    private Message shown() {
        return sequences[sequence].modules[getModuleIndex()];
    }

    public void draw(Graphics g, int x, int y) {
        if (getFrameCount() > 0) {
            Message m = shown();
            // The sprite position is the module's origin, not its top-left corner.
            m.draw(g, x - m.originX, y - m.originY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getWidth() {
        return shown().width;
    }

    public int getHeight() {
        return shown().height;
    }

    /** How far the shown module reaches above the sprite position. */
    public int getOffsetY() {
        return shown().originY;
    }

    public int getFrameWidth(int index) {
        Frame f = sequences[sequence];
        return f.modules[f.moduleOf[index]].width;
    }

    public Anchor[] getAnchors() {
        return sequences[sequence].anchors[frame];
    }

    /** Rectangle index of the shown frame, or null when the frame has fewer. */
    public Anchor getAnchor(int index) {
        Anchor[] list = getAnchors();
        return index < list.length ? list[index] : null;
    }

    public void release() {
        for (int i = 0; i < sequences.length; i++) {
            sequences[i].png = null;
            sequences[i].image = null;
        }
    }
}
