/*
 * Holds shared game flags and a single Random, and offers small helpers: absolute value, an
 * inclusive random range, and conversion between an int and four big-endian bytes.
 */
import java.util.Random;

public final class MathUtil {
    public static boolean loading = true;

    public static boolean paused = false;

    public static boolean finished = false;

    public static Random random = new Random();

    public static int abs(int value) {
        if (value < 0)
            return -value;
        return value;
    }

    /**
     * Both ends are inclusive, and reversed bounds are swapped: randomRange(5,2) yields 2 to 5.
     */
    public static int randomRange(int min, int max) {

        if (max == min) {
            return min;
        }

        if (max < min) {
            min = max + min;
            max = min - max;
            min -= max;
        }

        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Most significant byte first: 258 gives {0,0,1,2}.
     */
    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n & 255);
        b[2] = (byte) ((n & 65280) >> 8);
        b[1] = (byte) ((n & 16711680) >> 16);
        b[0] = (byte) (n >> 24);

        return b;
    }

    /**
     * Each byte is masked with 255, so a negative byte counts as 128 to 255.
     */
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {

        int[] b = new int[4];
        b[0] = b0 & 255;
        b[1] = b1 & 255;
        b[2] = b2 & 255;
        b[3] = b3 & 255;

        return (b[0] << 24) + (b[1] << 16) + (b[2] << 8) + b[3];
    }
}
