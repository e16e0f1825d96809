/*
 * Checks which source rectangle TileSheet draws for a frame, using a Graphics that records
 * drawRegion's arguments instead of painting, and that a load below the sheet's tier (the last
 * constructor argument) leaves it or makes it unloaded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TileSheet cuts its image into frames: a strip of count frames, a grid, or slices of any width. */
public class TileSheetTest {

    @BeforeClass
    public static void runtime() {
        Midp.init();
    }

    /** The source region of the frame drawn: x, y, width, height. */
    private static int[] region(TileSheet sheet, int frame) {
        int[] r = new int[4];
        // Only drawRegion is overridden, so r holds the last region drawFrame asked for, or zeros
        // if it drew none.
        sheet.drawFrame(new Graphics() {
            public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int a) {
                r[0] = x;
                r[1] = y;
                r[2] = w;
                r[3] = h;
            }
        }, frame, 0, 0);
        return r;
    }

    @Test
    public void stripAndGridFramesAreCutFromTheImageSize() {
        TileSheet strip = new TileSheet("/back_noise.png", 6, 0);
        strip.load(0);
        assertTrue(strip.loaded);
        int w = strip.sheet.getWidth() / 6, h = strip.sheet.getHeight();
        // cols and rows hold one frame's pixel width and height, not counts.
        assertEquals(w, strip.cols);
        assertEquals(h, strip.rows);
        assertArrayEquals(new int[] {5 * w, 0, w, h}, region(strip, 5));

        TileSheet grid = new TileSheet("/ground.png", 5, 5, 0);
        grid.load(0);
        assertEquals(25, grid.count);
        int cw = grid.sheet.getWidth() / 5, ch = grid.sheet.getHeight() / 5;
        // Frames are numbered across each row first, five to a row.
        assertArrayEquals(new int[] {2 * cw, ch, cw, ch}, region(grid, 7)); // row 1, column 2
        assertArrayEquals(new int[] {4 * cw, 4 * ch, cw, ch}, region(grid, 24));
    }

    @Test
    public void aNegativeCountDrawsASliceOfTheGivenWidthAndTooLowATierLoadsNothing() {
        TileSheet bar = new TileSheet("/hp.png", -1, 0);
        bar.load(0);
        // With a negative count the frame argument, 7, is the slice width, cut from the left edge
        // over the full height.
        assertArrayEquals(new int[] {0, 0, 7, bar.sheet.getHeight()}, region(bar, 7));

        TileSheet frame = new TileSheet("/menu_frame.png", 8, 1);
        frame.load(0);
        assertNull(frame.sheet);
        assertFalse(frame.loaded);

        // loaded at its tier, dropped below it, loaded again
        frame.load(1);
        assertTrue(frame.loaded);
        // Loading below the tier also discards a sheet already loaded.
        frame.load(0);
        assertFalse(frame.loaded);
        frame.load(1);
        assertTrue(frame.loaded);
        assertNotNull(frame.sheet);
    }
}
