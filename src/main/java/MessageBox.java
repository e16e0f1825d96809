/*
 * A single static message box. While the box is hidden, the append methods build its text. open
 * measures that text in tiles of sprite 26, places the box at the top, middle or bottom, and
 * starts it as a one-tile strip. On each update the strip grows by one tile height until it
 * reaches full height, while the duration timer counts down and finally calls reset. paint draws
 * the tiled background and, once growth stops, the sprite 27 border and the text. Interactive
 * boxes also draw a rising prompt, and onKey lets them scroll or close.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
    private static Rect targetRect;
    private static Rect currentRect;
    private static Rect tileGrid;
    private static Rect boxSize;
    private static int frame;
    private static boolean expanding = true;
    public static boolean visible = false;
    private static int timer;
    /**
     * The prompt starts at the screen's bottom edge and moves up during update.
     */
    private static int promptY = Screen.screenHeight;
    private static boolean promptSliding = true;
    private static Point center;
    private static String text = "";
    private static boolean interactive = false;

    static {
        targetRect = new Rect();
        currentRect = new Rect();
        tileGrid = new Rect();
        boxSize = new Rect();
        center = new Point();
        promptY = Screen.screenHeight;
        promptSliding = true;
        visible = false;
        text = new String();
    }

    public static final void reset() {
        tileGrid.clear();
        boxSize.clear();
        targetRect.clear();
        currentRect.clear();
        promptY = Screen.screenHeight;
        promptSliding = true;
        visible = false;
        frame = 0;
        expanding = true;
        timer = 0;
        center.set(0, 0);
        text = "";
        interactive = false;
    }

    public static final void open(int position, int duration, boolean isInteractive) {
        // Opening while a box is already visible is ignored, so the text and timer of that box
        // stay as they are.
        if (visible)
            return;
        interactive = isInteractive;

        center.x = Screen.screenWidth >> 1;
        int tileHeight = SpriteBank.getHeight(26);
        int tileWidth = SpriteBank.getWidth(26);
        expanding = true;

        int cols,
                rows;
        // Width is rounded down to whole tiles plus one spare tile. For example, text 100 pixels
        // wide with 16-pixel tiles gives 100/16+1 = 7 columns, or 112 pixels. Text as wide as the
        // screen is sized from the screen width instead.
        int textWidth = FontText.getMaxWidth(text);
        if (textWidth >= Screen.screenWidth)
            cols = Screen.screenWidth / tileWidth + 1;
        else
            cols = textWidth / tileWidth + 1;
        int boxWidth = cols * tileWidth;

        rows = FontText.getTextHeight(text) / tileHeight + 1;
        int boxHeight = rows * tileHeight;

        // Positions 3, 2 and 4 centre the box at the top, middle and bottom. Any other value
        // returns before visible is set, though interactive and expanding have already been
        // changed.
        switch (position) {
            case 3:
                center.y = boxHeight >> 1;
                break;

            case 2:
                center.y = Screen.screenHeight >> 1;
                break;

            case 4:
                center.y = Screen.screenHeight - (boxHeight >> 1);
                break;

            default:
                return;
        }
        // A box taller than its space would start above y 0, so its centre is moved down until the
        // top edge sits at 0.
        if (center.y - (boxHeight >> 1) < 0)
            center.y = boxHeight >> 1;
        // The current rectangle starts one tile high around the centre, while the target rectangle
        // spans the full height over the same columns.
        currentRect.set(center.x - (boxWidth >> 1), center.y - (tileHeight >> 1),
                center.x + (boxWidth >> 1), center.y + (tileHeight >> 1));
        targetRect.set(currentRect.left, center.y - (boxHeight >> 1), currentRect.right, center.y
                + (boxHeight >> 1));
        boxSize.set(0, 0, boxWidth, boxHeight);
        tileGrid.set(0, 0, cols, rows);
        timer = duration;
        visible = true;
    }

    /**
     * All the append methods are ignored while a box is showing, so text for the next message can
     * only be built after the current one closes.
     */
    public static final void appendMessage(int messageIndex) {
        if (visible)
            return;
        String message = "";
        // The words of the chosen line array are joined with single spaces, stopping at the first
        // null entry.
        for (int i = 0; i < FontText.lines[messageIndex].length && FontText.lines[messageIndex][i] != null; i++) {
            if (i != 0)
                message = message + " ";
            message = message + FontText.lines[messageIndex][i];
        }

        text += message;
    }

    public static final void appendText(String value) {
        if (visible)
            return;
        text += value;
    }

    public static final void appendNumber(int value, boolean withDollar) {
        if (visible)
            return;
        if (withDollar)
            text += "$";
        text += Integer.toString(value);
    }

    public static final void appendNewline() {
        if (visible)
            return;
        text += "\n";
    }

    public static final void update() {
        if (!visible)
            return;
        // The background frame steps backward and wraps around to the last frame of sprite 26.
        frame--;
        if (frame < 0)
            frame = SpriteBank.getFrameCount(26) - 1;
        if (promptSliding) {
            promptY--;
            // The prompt rises one pixel per tick until it is above the screen height minus half
            // the height of sprite 29.
            int promptStop = Screen.screenHeight - (SpriteBank.getHeight(29) >> 1);
            if (promptY < promptStop)
                promptSliding = false;
        }
        int tileHeight = SpriteBank.getHeight(26);
        if (expanding)
            currentRect.set(currentRect.left, currentRect.top - (tileHeight >> 1), currentRect.right,
                    currentRect.bottom + (tileHeight >> 1));
        // When the growing strip passes the target top, it is snapped to the target rectangle and
        // growth stops. From then on, paint draws the border and text, and onKey reacts.
        if (currentRect.top < targetRect.top) {
            currentRect.set(currentRect.left, targetRect.top, currentRect.right, targetRect.bottom);
            expanding = false;
        }
        // The timer is compared before it is decremented, so a duration d resets the box on update
        // d+2. For example, with duration 0, the first update sees 0 and leaves -1, and the second
        // update resets.
        if (timer-- < 0)
            reset();
    }

    public static final void onKey(int key) {
        if (!interactive)
            return;
        if (expanding)
            return;
        switch (key) {
            default:
                break;

            // The up keys move the box down by one line height, but only while its top is at or
            // above the screen top.
            case 2:
            case 12:
                if (currentRect.top > 0)
                    break;
                int upStep = FontText.getLineHeight(1);
                currentRect.top += upStep;
                currentRect.bottom += upStep;
                targetRect.top += upStep;
                targetRect.bottom += upStep;
                break;

            case 8:
            case 14:
                // The down keys move the box up by one line height, but only while its bottom
                // reaches or passes the screen bottom.
                if (currentRect.bottom < Screen.screenHeight)
                    break;
                int downStep = FontText.getLineHeight(1);
                currentRect.top -= downStep;
                currentRect.bottom -= downStep;
                targetRect.top -= downStep;
                targetRect.bottom -= downStep;
                break;

            // These keys close the box at once by clearing all its state.
            case 5:
            case 16:
            case 18:
                reset();
                break;
        }
    }

    public static final void paint(Graphics g) {
        if (!visible)
            return;
        int borderWidth = SpriteBank.getWidth(27);
        int borderHeight = SpriteBank.getHeight(27);
        int tileHeight = SpriteBank.getHeight(26);
        int tileWidth = SpriteBank.getWidth(26);

        int x = currentRect.left;
        // The background fills the current rectangle tile by tile, so it grows with the opening
        // animation.
        for (; x < currentRect.right; x += tileWidth) {
            int y = currentRect.top;
            for (; y < currentRect.bottom; y += tileHeight)
                SpriteBank.drawSprite(g, 26, frame, x, y);
        }
        if (!expanding) {
            int rightX = currentRect.right - borderWidth;
            int sideY = currentRect.top + borderHeight;
            int leftX = currentRect.left;
            // Side pieces cover rows 1 to height-2, and the corners take the first and last rows.
            // For example, 3 rows give one side piece on each side.
            int sideCount = tileGrid.height - 1;
            int i;
            for (i = 1; i < sideCount; i++) {
                SpriteBank.drawSprite(g, 27, 3, leftX, sideY);
                SpriteBank.drawSprite(g, 27, 4, rightX, sideY);
                sideY += borderHeight;
            }

            int edgeX = leftX + borderWidth;
            int bottomY = currentRect.bottom - borderHeight;
            int edgeCount = tileGrid.width - 1;
            for (i = 1; i < edgeCount; i++) {
                SpriteBank.drawSprite(g, 27, 1, edgeX, currentRect.top);
                SpriteBank.drawSprite(g, 27, 6, edgeX, bottomY);
                edgeX += borderWidth;
            }

            SpriteBank.drawSprite(g, 27, 0, leftX, currentRect.top);
            SpriteBank.drawSprite(g, 27, 2, rightX, currentRect.top);

            SpriteBank.drawSprite(g, 27, 5, leftX, bottomY);
            SpriteBank.drawSprite(g, 27, 7, rightX, bottomY);
            int textX = currentRect.left;
            // A box wider than the screen has a negative left edge, so its text starts at x 3
            // instead.
            if (textX < 0)
                textX = 3;
            FontText.drawText(g, text, textX, currentRect.top, 2, 0);
        }
        // The prompt appears only for interactive boxes, and only when pointer input is off.
        if (interactive && !GameCanvas.pointerEvents) {
            int promptX = center.x - (borderWidth >> 1) - SpriteBank.getWidth(29);

            if (Screen.detailLevel != 0 && GameState.settings[7] == 0) {
                SpriteBank.drawSprite(g, 29, 0, promptX, promptY);
                promptX += SpriteBank.getWidth(29);
                SpriteBank.drawSprite(g, 26, 0, promptX, promptY);
                promptX += SpriteBank.getWidth(26);
                SpriteBank.drawSprite(g, 29, 1, promptX, promptY);
            }

            FontText.drawLines(g, 78, Screen.screenWidth >> 1, promptY, 2, 2);

        }
    }
}
