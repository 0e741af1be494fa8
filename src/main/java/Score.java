import java.io.EOFException;
import java.util.Vector;

/**
 * Loads frame sets without a checked exception, and keeps the queue of frame sets whose image
 * decode was deferred, so that a level can decode them one by one while it loads.
 */
public class Score {

    private static Vector pending = new Vector();

    public static Frame load(int id) {
        return load(id, true);
    }

    public static Frame load(int id, boolean now) {
        try {
            return new Frame(id, now);
        } catch (EOFException e) {
            Assert.report(e, "Score.load " + id);
            return null;
        }
    }

    static void defer(Frame frame) {
        pending.addElement(frame);
    }

    public static int getDeferredCount() {
        return pending.size();
    }

    public static void loadNext() {
        // Oldest deferred frame set first. Check getDeferredCount before calling, as elementAt(0)
        // on an empty Vector throws.
        Frame frame = (Frame) pending.elementAt(0);
        pending.removeElementAt(0);
        frame.load();
    }
}
