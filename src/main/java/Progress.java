import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Free-play progress kept in the "gamedata" record: the bankroll and which tutorial hints have
 * been shown.
 */
public class Progress {

    /** Bankroll at the start and after the out-of-chips refill (screen 38). */
    private static final int START_AMOUNT = 1000;
    private static final int MAX_AMOUNT = 1000000000;

    private static int amount = START_AMOUNT;
    /**
     * One flag per HintTable text id. save and load write and read exactly this many booleans, so
     * changing the table length changes the record layout.
     */
    private static boolean[] shown = new boolean[HintTable.textIds.length];
    private static boolean notice;

    /** Like the other purses, an add that would pass one billion is dropped; the player is told. */
    public static void add(int value) {
        // An add past the cap leaves the bankroll unchanged, e.g. 999,999,500 + 600 is dropped and
        // only sets the notice.
        if (amount + value <= MAX_AMOUNT) {
            amount += value;
        } else {
            notice = true;
        }
    }

    public static void subtract(int value) {
        // Clamps at zero: taking 50 from 30 leaves 0.
        amount = Math.max(amount - value, 0);
    }

    public static int getAmount() {
        return amount;
    }

    public static void setAmount(int value) {
        // Stored as given, without setCurrent's negative check or the one-billion cap.
        amount = value;
    }

    /** A negative value restores the starting bankroll. */
    public static void setCurrent(int value) {
        amount = value < 0 ? START_AMOUNT : value;
    }

    public static boolean hasNotice() {
        return notice;
    }

    public static void clearNotice() {
        notice = false;
    }

    public static boolean isShown(int hint) {
        return shown[hint];
    }

    public static void markShown(int hint) {
        shown[hint] = true;
    }

    public static void reset() {
        amount = START_AMOUNT;
        // Keeps the array length, so save and load still match the hint table.
        shown = new boolean[shown.length];
        notice = false;
    }

    public static void save(DataOutputStream out) throws IOException {
        out.writeInt(amount);
        for (int i = 0; i < shown.length; i++) {
            out.writeBoolean(shown[i]);
        }
    }

    public static void load(DataInputStream in) throws IOException {
        // Reads in the order save writes: the bankroll, then one boolean per hint.
        amount = in.readInt();
        for (int i = 0; i < shown.length; i++) {
            shown[i] = in.readBoolean();
        }
    }
}
