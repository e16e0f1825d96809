/*
 * Loads one image and cuts it into frame rectangles. A sheet is a grid (given column and row
 * counts), a horizontal strip (given a frame count) or unsplit. load picks the mode, rewrites cols
 * and rows to the frame width and height in pixels and fills regions; drawFrame then blits one
 * region. An image is loaded only when the requested tier is at least minQuality; otherwise sheet
 * and regions are dropped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet
{
    public byte halfCol;
    public byte halfRow;
    private String path;
    public Image sheet;
    public boolean loaded;
    public int count;
    public int cols;
    public int rows;
    private byte minQuality;
    private Rect[] regions;

    /**
     * Builds a strip sheet: cols and rows stay 0, so load splits the image into total frames side
     * by side.
     */
    public TileSheet(String file, int total, int tier)
    {
        loaded = false;
        path = file;
        count = total;
        minQuality = (byte) tier;
        cols = 0;
        rows = 0;
        loaded = false;
        sheet = null;
    }

    /**
     * Builds a grid sheet; count stays 0 until load sets it to columnCount times rowCount.
     */
    public TileSheet(String file, int columnCount, int rowCount, int tier)
    {
        loaded = false;
        cols = columnCount;
        rows = rowCount;
        minQuality = (byte) tier;
        path = file;
        sheet = null;
        loaded = false;
    }

    public final void load(int tier)
    {
        // A sheet whose minQuality exceeds tier is released instead of loaded.
        if (minQuality > tier)
        {
            sheet = null;
            regions = null;
            loaded = false;
            return;
        }
        try
        {
            sheet = Image.createImage(path);
            int h = sheet.getHeight();
            int w = sheet.getWidth();
            boolean grid = false;
            if (cols > 0 && rows > 0)
            {
                grid = true;
            }
            if (grid)
            {
                // From here on, cols and rows hold the frame width and height in pixels, not
                // counts. A 64x32 image with 4 columns and 2 rows gives 8 frames of 16x16, and
                // halfCol and halfRow become 8.
                count = cols * rows;
                cols = w / cols;
                rows = h / rows;
                regions = new Rect[count];
            }
            else if (count > 0)
            {
                // For a strip, a 96x16 image with count 6 gives frames 16 px wide and 16 px high.
                cols = w / count;
                rows = h;
                regions = new Rect[count];
            }
            else
            {
                cols = 1;
                rows = h;
                regions = new Rect[w];
            }
            halfCol = (byte) (cols >> 1);
            halfRow = (byte) (rows >> 1);
            int frame;
            if (grid)
            {
                frame = 0;
                // Frames are numbered left to right, then top to bottom.
                for (int top = 0; top < h; top += rows)
                {
                    for (int left = 0; left < w; left += cols)
                    {
                        if (frame < regions.length)
                        {
                            regions[frame] = new Rect(left, top, left + cols, top + rows);
                        }
                        frame++;
                    }

                }

            }
            else
            {
                for (frame = 0; frame < count;)
                {
                    int left = cols * frame;
                    regions[frame] = new Rect(left, 0, left + cols, rows);
                    frame++;
                }

            }
            loaded = true;
            return;
        }
        catch (Throwable e)
        {
            // Any failure leaves loaded false; only an OutOfMemoryError also shows the memory
            // error.
            loaded = false;
            if (e instanceof OutOfMemoryError)
            {
                GameState.showMemoryError();
            }
        }
        return;
    }

    public final void drawFrame(Graphics g, int idx, int x, int y)
    {
        // With a negative count, idx is the width of a full-height region taken from the image's
        // left edge.
        if (count < 0)
        {
            g.drawRegion(sheet, 0, 0, idx, rows, 0, x, y, 0);
            return;
        }
        Rect region = regions[idx];
        g.drawRegion(sheet, region.left, region.top, region.width, region.height, 0, x, y, 0);
    }
}
