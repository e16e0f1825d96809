/*
 * Shows a timed popup panel. Lines of text ids and numbers are queued with addCell, addNumber and
 * nextLine. start sizes a grid of tile sprites around a point and arms a countdown. Each update
 * moves the grid's top-left corner from the centre toward its final origin, half a tile per axis,
 * and draw spreads the tiles over the current span; once both axes stop, it draws a border and the
 * queued content. All state is static and shared, queuing and start are ignored while the panel is
 * shown, and reset closes it when the timer runs out or through onKey.
 */
import javax.microedition.lcdui.Graphics;

public final class Board {
    private static int line;
    /**
     * Content grid: cells[line][i] holds a text id, or a number offset by 10000000 or 20000000;
     * lineLengths counts used slots per line and lineWidths sums their pixel widths.
     */
    private static int cells[][] = new int[30][30];
    private static int lineLengths[] = new int[30];
    private static int lineWidths[] = new int[30];
    private static int originX;
    private static int originY;
    private static int offsetX;
    private static int offsetY;
    private static int columns = 0;
    private static int rows = 0;
    private static int maxSpan;
    private static int frame;
    private static boolean canScrollX = true;
    private static boolean canScrollY = true;
    public static boolean active;
    private static int timer;
    /**
     * Vertical position of the bottom hint; it starts at the screen bottom and update raises it.
     */
    private static int baseY = Display.screenHeight;
    private static boolean scrolling = true;
    private static int targetX;
    private static int targetY;

    public static void reset() {
        resetGrid(0, 0);
    }

    /**
     * Clears all content and state and records the requested grid size. A positive count is kept
     * (columns can still be replaced for wide text), zero fits the content, and a negative value
     * fills the screen, as worked out in start.
     */
    public static void resetGrid(int cols, int rowCount) {
        for (int idx = 0; idx < 30; idx++) {
            for (int col = 0; col < 30; col++) {
                cells[idx][col] = 0;
            }

            lineLengths[idx] = 0;
            lineWidths[idx] = 0;
        }

        columns = cols;
        rows = rowCount;
        baseY = Display.screenHeight;
        scrolling = true;
        active = false;
        originX = 0;
        originY = 0;
        offsetX = 0;
        offsetY = 0;
        maxSpan = 0;
        frame = 0;
        canScrollX = true;
        canScrollY = true;
        timer = 0;
        targetX = 0;
        targetY = 0;
        line = 0;
    }

    /**
     * Sizes and places the panel and shows it for the given number of updates. An x or y below
     * zero centres it on that axis.
     */
    public static void start(int x, int y, int duration) {
        if (active) {
            return;
        }

        targetX = x;
        targetY = y;
        if (targetX < 0) {
            targetX = Display.screenWidth >> 1;
        }
        if (targetY < 0) {
            targetY = Display.screenHeight >> 1;
        }
        int cellHeight = SpriteAtlas.getSpriteHeight(31);
        int cellWidth = SpriteAtlas.getSpriteWidth(31);
        int maxLineWidth;
        canScrollX = true;
        canScrollY = true;
        // The widest content line decides the width, but never less than the requested columns.
        maxLineWidth = columns * cellWidth;
        int col;
        for (col = 0; col < 30; col++) {
            if (lineWidths[col] > maxLineWidth) {
                maxLineWidth = lineWidths[col];
            }

        }

        if (columns < 0) {
            columns = Display.screenWidth / cellWidth + 1;
        }
        // Fit to content: a 150 px widest line with 16 px tiles gives 150 / 16 + 1 = 10 columns.
        if (columns == 0) {
            columns = maxLineWidth / cellWidth + 1;
        }
        // Content as wide as the screen, or a non-positive count, falls back to a screen-width
        // grid, one tile wider on small screens.
        if (columns <= 0 || maxLineWidth >= Display.screenWidth) {
            if (GameCanvas.smallScreen) {
                columns = Display.screenWidth / cellWidth + 1;
            } else {
                columns = Display.screenWidth / cellWidth;
            }
        }
        // Usable text width is the grid width less the padding on both sides.
        maxSpan = columns * cellWidth - (TextRenderer.padding << 1);
        int textHeight = line + 1;
        if (maxLineWidth > maxSpan) {
            textHeight += maxLineWidth / (maxSpan - 10);
        }
        textHeight *= 15;

        if (rows < 0) {
            rows = Display.screenHeight / cellHeight - 1;
        }
        if (rows == 0) {
            rows = textHeight / cellHeight + 1;
        }
        if (rows <= 0) {
            rows = Display.screenHeight / cellHeight;
        }

        // The grid starts as one tile centred on the target. update then moves offsetX/offsetY
        // toward originX/originY, the top-left of the full grid, which is clamped to the screen's
        // top and left edges.
        offsetX = targetX - (cellWidth >> 1);
        offsetY = targetY - (cellHeight >> 1);
        originX = targetX - ((columns * cellWidth) >> 1);
        originY = targetY - ((rows * cellHeight) >> 1);

        if (originX < 0) {
            originX = 0;
        }
        if (originY < 0) {
            originY = 0;
        }
        timer = duration;
        active = true;
    }

    /**
     * Appends a text id to the current line and adds its rendered width. lineLengths is capped at
     * 29, so draw shows at most 29 entries per line.
     */
    public static void addCell(int textId) {
        if (active) {
            return;
        }

        cells[line][lineLengths[line]] = textId;
        lineWidths[line] = lineWidths[line] + TextRenderer.textWidth(textId);
        ++lineLengths[line];
        if (lineLengths[line] >= 30) {
            lineLengths[line] = 29;
        }
    }

    /**
     * Appends a number, estimating its width as 5 px per digit plus 5, with 5 more when
     * highlighted. For 345 the loop leaves weight 4, giving 20 px, or 25 px highlighted; 0 gives 5
     * px. draw decodes by range, so text ids and plain numbers must stay below 10000000.
     */
    public static void addNumber(int number, boolean highlight) {
        if (active) {
            return;
        }

        int rest = number;
        int weight = 1;
        while (rest > 0) {
            rest /= 10;
            weight += 1;
        }

        // Numbers are stored offset so draw() can tell them apart from text ids
        if (highlight) {
            lineWidths[line] = lineWidths[line] + (weight * 5 + 5);
            number += 20000000;
        } else {
            lineWidths[line] = lineWidths[line] + weight * 5;
            number += 10000000;
        }

        cells[line][lineLengths[line]] = number;
        ++lineLengths[line];
        if (lineLengths[line] >= 30) {
            lineLengths[line] = 29;
        }
    }

    public static void nextLine() {
        if (active) {
            return;
        }

        line += 1;
        if (line >= 30) {
            line = 29;
        }
    }

    /**
     * Keys 16, 18 and 5 close the panel at once and clear its content.
     */
    public static void onKey(int keyId) {
        if (keyId == 16 || keyId == 18 || keyId == 5) {
            resetGrid(0, 0);
        }
    }

    /**
     * Runs one animation step, only while shown and while GameScreen.state is 1, 12 or 111.
     */
    public static void update() {
        if (!active) {
            return;
        }

        if (GameScreen.state != 1 && GameScreen.state != 12 && GameScreen.state != 111) {
            return;
        }
        // Steps the tile animation backwards, wrapping to the last frame of sprite 31.
        frame -= 1;
        if (frame < 0) {
            frame = SpriteAtlas.getSpriteFrameCount(31) - 1;
        }

        // Slides the bottom hint up 1 px per update until it sits above the screen bottom by half
        // the height of sprite 35.
        if (scrolling) {
            baseY -= 1;
            int line = Display.screenHeight - (SpriteAtlas.getSpriteHeight(35) >> 1);
            if (baseY < line) {
                scrolling = false;
            }
        }

        int cellWidth = SpriteAtlas.getSpriteWidth(31);
        int cellHeight = SpriteAtlas.getSpriteHeight(31);
        // Each axis moves half a tile per update until it passes its origin, where it is clamped
        // and stops. draw waits for both axes to stop before drawing the border and text.
        if (canScrollX) {
            offsetX = offsetX - (cellWidth >> 1);
        }

        if (canScrollY) {
            offsetY = offsetY - (cellHeight >> 1);
        }
        if (offsetX < originX) {
            offsetX = originX;
            canScrollX = false;
        }
        if (offsetY < originY) {
            offsetY = originY;
            canScrollY = false;
        }
        // The post-decrement closes the panel on update duration + 2: with duration 0, the first
        // call leaves -1 and the second resets.
        if (timer-- < 0) {
            reset();
        }
    }

    /**
     * Draws the tile grid, then the border and content once the grid is fully open, then the
     * bottom hint.
     */
    public static void draw(Graphics g) {
        if (!active) {
            return;
        }

        int centerX = Display.screenWidth >> 1;
        // The current span is twice the distance from the target to the top-left corner. At start
        // that is one tile, so all tiles stack near the centre, and the span widens as the offsets
        // reach the origin: 10 columns over 160 px gives a spacing of 16.
        int width = targetX - offsetX;
        int height = targetY - offsetY;
        width <<= 1;
        height <<= 1;
        int cellWidth = SpriteAtlas.getSpriteWidth(32);
        int spacingX = width / columns;
        int spacingY = height / rows;
        int col;
        int row;
        for (col = 0; col < columns; col++) {
            for (row = 0; row < rows; row++) {
                SpriteAtlas.drawSpriteRaw(g, 31, frame, offsetX + spacingX * col, offsetY + spacingY * row);
            }
        }

        if (!canScrollX && !canScrollY) {
            // Border pieces from sprite 32 step by its width on both axes. Frames 3 and 4 run down
            // the left and right edges, 1 and 6 along the top and bottom, and 0, 2, 5 and 7 fill
            // the corners.
            int rightX = originX + (columns - 1) * cellWidth;
            int leftX = originX;
            int borderEdge = originY + cellWidth;
            int topEdge = originY;
            int edgeRows = rows - 1;
            for (row = 1; row < edgeRows; row++) {
                SpriteAtlas.drawSpriteRaw(g, 32, 3, leftX, borderEdge);
                SpriteAtlas.drawSpriteRaw(g, 32, 4, rightX, borderEdge);
                borderEdge += cellWidth;
            }

            leftX += cellWidth;
            borderEdge = originY + (rows - 1) * cellWidth;
            edgeRows = columns - 1;
            for (col = 1; col < edgeRows; col++) {
                SpriteAtlas.drawSpriteRaw(g, 32, 1, leftX, topEdge);
                SpriteAtlas.drawSpriteRaw(g, 32, 6, leftX, borderEdge);
                leftX += cellWidth;
            }
            SpriteAtlas.drawSpriteRaw(g, 32, 0, originX, originY);
            SpriteAtlas.drawSpriteRaw(g, 32, 2, rightX, originY);
            SpriteAtlas.drawSpriteRaw(g, 32, 5, originX, borderEdge);
            SpriteAtlas.drawSpriteRaw(g, 32, 7, rightX, borderEdge);
            width = originX + 2;
            height = originY;
            if (height < 0) {
                height = 5;
            }
            int index;
            int cell;
            // Each of the 30 lines takes 15 px, empty or not. Values decode by range: below
            // 10000000 is a text id, then plain numbers, then highlighted numbers (style 1), and
            // the cursor advances by each drawn width.
            for (col = 0; col < 30; col++) {
                for (index = 0; index < lineLengths[col]; index++) {
                    cell = cells[col][index];

                    if (cell < 10000000) {
                        TextRenderer.drawText(g, cell, width, height, maxSpan, 2, 0);
                        width += TextRenderer.textWidth(cell);
                    } else if (cell < 20000000) {
                        width += TextRenderer.drawNumber(g, cell - 10000000, width, height, 0, 2);
                    } else {
                        width += TextRenderer.drawNumber(g, cell - 20000000, width, height, 1, 2);
                    }

                }

                height += 15;
                width = originX + 2;
            }
        }

        // The bottom hint is left out in states 111 and 12 and on small screens.
        if (GameScreen.state == 111 || GameScreen.state == 12) {
            return;
        }
        if (GameCanvas.smallScreen) {
            return;
        }
        width = centerX - (cellWidth >> 1);
        width -= SpriteAtlas.getSpriteWidth(35);
        // The framed icon is drawn only when Display.hintMode is nonzero and GameScreen.params[7]
        // is zero; text 108 is drawn centred either way.
        if (!(Display.hintMode == 0 || GameScreen.params[7] != 0)) {
            int bonusWidth = SpriteAtlas.getSpriteWidth(35);
            SpriteAtlas.drawSpriteRaw(g, 35, 0, width, baseY);
            width += bonusWidth;
            SpriteAtlas.drawSpriteRaw(g, 31, 0, width, baseY);
            width += SpriteAtlas.getSpriteWidth(31);
            SpriteAtlas.drawSpriteRaw(g, 35, 1, width, baseY);
        }

        TextRenderer.drawText(g, 108, Display.screenWidth >> 1, baseY, 0, 2, 2);
    }
}
