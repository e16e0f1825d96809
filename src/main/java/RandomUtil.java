import java.util.Random;

/**
 * A Class which houses basic utility functions which are not already defined in JavaME's internal classes
 */
public final class RandomUtil
{
    public static boolean musicOn = true;

    public static boolean soundOn = false;

    public static boolean paused = false;

    /**
     * The MIDlet's PRNG.
     */
    public static Random random;

    static
    {
        random = new Random();
    }

    /**
     * Return the absolute value of a number.
     * @param i - The number.
     * @return int
     */
    public static int abs(int i) {
        if (i < 0) { return -i; }
        return i;
    }

    /**
     * Fetch a random number in the range of {@code low} to {@code high}.
     * @param low - Lower bound of the range, inclusive.
     * @param high - Upper bound of the range, inclusive.
     * @return int will be high>=x>=low
     */
    public static int randomRange(int low, int high) {
        if (high == low) { return low; }

        if (high < low) {
            high = high + low; low = high - low; high = high - low;
        }

        return (RandomUtil.random.nextInt(high - low + 1) + low);
    }

    /**
     * Convert an int primitive into a 4 value array of bytes
     * @param i - The int primitive
     * @return byte array of length 4
     */
    public static byte[] intToBytes(int i) {
        int b3 = i & 0x000000FF;
        int b2 = i & 0x0000FF00;
        b2 = b2 >> 8;
        int b1 = i & 0x00FF0000;
        b1 = b1 >> 16;
        int b0 = i & 0xFF000000;
        b0 = b0 >> 24;

        byte[] bytes = new byte[4];
        bytes[3] = (byte) b3; bytes[2] = (byte) b2; bytes[1] = (byte) b1; bytes[0] = (byte) b0;

        return bytes;
    }

    /**
     * Convert 4 consecutive bytes into an int primitive
     * @param b0 - High-order byte
     * @param b1 - 2nd highest-order byte
     * @param b2 - 3rd highest-order byte
     * @param b3 - Lowest-order byte
     * @return int primitive type
     */
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        int[] q = new int[4];
        q[0] = b0 & 0xff; q[1] = b1 & 0xff;
        q[2] = b2 & 0xff; q[3] = b3 & 0xff;

        return (q[0] << 24) + (q[1] << 16) + (q[2] << 8) + q[3];
    }
}
