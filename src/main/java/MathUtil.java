public class MathUtil {

    /**
     * Sine of an angle in degrees with 8 fraction bits (90 << 8 is a quarter turn); the result
     * has 15 fraction bits, so 1.0 is 32768.
     */
    public static int sin(int angle) {
        // Example: 7680 (30 degrees) gives 16383, because the cast truncates toward zero.
        return (int) (Math.sin(Math.toRadians(angle / 256.0)) * 32768);
    }
}
