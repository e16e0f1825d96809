/*
 * Pins edge rules of small helpers: fixed capacities, -1 as the empty marker, bound order, byte
 * order and the message log's ten-line window.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the small containers and helpers the game's jobs rest on. */
public class UtilRulesTest {

    @Test
    public void indexPoolRefusesPushPastCapacityAndPopsMinusOneWhenEmpty() {
        IndexPool pool = new IndexPool(2);
        assertTrue(pool.push(5));
        assertTrue(pool.push(6));
        assertFalse(pool.push(7));
        assertEquals(6, pool.pop()); // a refused push keeps what was stored
        assertEquals(5, pool.pop());
        assertEquals(-1, pool.pop());
        assertEquals(-1, pool.pop());
    }

    @Test
    public void intRingQueueMarksEmptyWithMinusOneAndWrapsAround() {
        IntRingQueue q = new IntRingQueue(3);
        assertEquals(-1, q.pop());
        q.push(1);
        q.push(2);
        q.push(3);
        q.push(4); // drops the oldest
        assertEquals(2, q.peek());
        assertEquals(2, q.pop());
        assertEquals(3, q.pop());
        assertEquals(4, q.pop());
        assertEquals(-1, q.pop());
    }

    @Test
    public void mathUtilSwapsReversedBoundsAndRoundTripsNegativeBytes() {
        for (int i = 0; i < 200; i++) {
            // The bounds are given reversed, and every one of 200 draws must still fall in the
            // inclusive range 2 to 5.
            int r = MathUtil.randomRange(5, 2);
            assertTrue(r >= 2 && r <= 5);
        }
        byte[] b = MathUtil.intToBytes(258);
        // 258 = 1 * 256 + 2, so the bytes come most significant first.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, b);
        int n = 0x12C4FF80;
        byte[] nb = MathUtil.intToBytes(n);
        // The low bytes 0xFF and 0x80 are negative as Java bytes, so this round trip shows that
        // bytesToInt masks their sign.
        assertEquals(n, MathUtil.bytesToInt(nb[0], nb[1], nb[2], nb[3]));
        assertEquals(-1, MathUtil.bytesToInt((byte) -1, (byte) -1, (byte) -1, (byte) -1));
    }

    @Test
    public void messageLogKeepsLastTenLinesWithItsPrefixes() {
        MessageLog log = new MessageLog();
        for (int i = 0; i < 12; i++) {
            log.addIndented("l" + i);
        }
        assertEquals(10, log.messages.length);
        // Twelve lines into ten slots pushes out l0 and l1.
        assertEquals("\tl2", log.messages[0]);
        assertEquals("< info", log.addInfo("info"));
        assertEquals("bob: hi", log.addPrefixed("hi", "bob"));
        // The two lines added above shifted the window by two more, dropping l2 and l3.
        assertEquals("\tl4", log.messages[0]);
    }
}
