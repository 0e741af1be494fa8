/**
 * Debug checks. check() reports when its condition holds, the way its callers word them
 * ("index >= count", "decks > 8" name the fault); report() logs a caught exception.
 */
public class Assert {

    /**
     * failed is the fault condition: true prints the message, false prints nothing.
     */
    public static void check(boolean failed, String message) {
        if (failed) {
            System.out.println("Assert: " + message);
        }
    }

    public static void report(Exception ex, String where) {
        System.out.println(where + ": " + ex);
    }
}
