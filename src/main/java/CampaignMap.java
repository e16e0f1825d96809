/*
 * Runs a set of menu screens, each picked by the screen id in GameState.state and described by one
 * row of nodeTable. update() is called each frame. When the screen id or the screen width changes,
 * it rebuilds the layout through resetState() and layoutLevel(); after that it slides the tiled
 * background toward its resting offset and advances the background animation. handleKey() and
 * handlePointer() move the selection and run item actions, render() draws the result, and all of
 * them share the static fields below. Input and drawing are ignored until update() has laid out
 * the current screen, which it marks by setting lastScreenState. Screen 5 is a grid of priced
 * cells with no menu items, and screen 6 shows the stats of one unit in TowerMap.turrets.
 */
import javax.microedition.lcdui.Graphics;

public final class CampaignMap {

    public static LicenseChecker mainMenu = new LicenseChecker();
    /**
     * Menu items of the current screen, or null when its table row has none. Item y values are
     * relative to gridTop: render() adds gridTop when it places extras beside an item.
     */
    public static MenuItem[] nodes;
    /**
     * titleLine is a FontText line id drawn as the heading; a negative value means no heading.
     * anchorX is the heading's x position, set to centerX on each layout.
     */
    public static int titleLine, anchorX = -1;
    public static int lineHeight = -1;
    public static String label, statusLine, subtitle, footer;
    public static int gridLeft, gridTop, gridCols, gridRows;
    /**
     * selRow is clamped to 0..maxRow. On screens with items, maxRow is the index of the last item.
     */
    public static int selRow, maxRow;
    /**
     * selCol wraps around between 0 and maxCol instead of stopping at the ends.
     */
    public static int selCol, maxCol;
    public static int headerX;
    public static int gridPixelHeight, gridPixelWidth;
    public static int cellSize;
    /**
     * Frame of background sprite 26 shown by drawGrid(). update() counts it down and wraps it back
     * to the last frame.
     */
    public static int frameTick;
    /**
     * Resting value of gridTop. Each layout sets it to rowHeight, and update() moves gridTop
     * toward it.
     */
    public static int targetScroll;
    public static int scrollStep;
    /**
     * Index into TowerMap.turrets of the unit whose stats and range dots are shown on screen 6.
     */
    public static int pieceIndex;
    /**
     * Index of the highlighted item in nodes. It is always reset to 0 when the item list is built
     * or changed.
     */
    public static int selItem;
    public static int centerX;
    private static int lastMessage;

    public static int spacing;
    public static int lineGap;
    public static int rowHeight;
    /**
     * Screen id that the current layout was built for. While it differs from GameState.state,
     * handleKey(), handlePointer() and render() do nothing.
     */
    private static int lastScreenState;

    private static int backScreen;
    /**
     * Text that update() writes into the item with action 51 on screen 117. It is consumed once
     * and then cleared.
     */
    public static String pendingText;
    /**
     * FontText line ids drawn in the bottom corners, taken from row 2 of the screen's table entry.
     * A value of -1 draws nothing.
     */
    private static int leftBadgeId, rightBadgeId;
    /**
     * Touch rectangles for the five cells of screen 5, built lazily by handlePointer() and dropped
     * on every relayout.
     */
    private static Rect[] hitAreas;
    public static boolean extraEnabled;
    /**
     * Cleared for screens 206, 208 and 209 so that render() skips the tiled background.
     */
    private static boolean showGrid;

    // Per screen: {screen id, back screen}, {title line, column count},
    // {left badge, right badge}, then one {id, action} pair per menu item.
    public static final int[][][] nodeTable = {
        { { 101, -1 }, { -1, 1 }, { -1, -1 }, { 12, 1 }, { 93, 48 },
                { 139, 50 }, { 16, 2 }, { 30, 4 }, { 17, 5 } },
        { { 102, 101 }, { -1, 1 }, { -1, 53 }, { 14, 6 }, { 13, 7 }, },
        { { 111, 101 }, { 73, 0 }, { -1, 53 }, { 74, 8 }, { 75, 9 }, { 76, 10 }, },
        { { 103, 101 }, { -1, 1 }, { -1, 53 }, { 118, 15 }, { 112, 14 }, { 18, 3 }, },
        { { 104, 103 }, { -1, 1 }, { -1, 53 }, { 33, 17 }, { 34, 18 }, { 35, 19 }, },
        { { 106, 101 }, { -1, 1 }, { -1, 53 }, { 36, 20 }, { 37, 21 }, { 38, 22 }, { 39, 23 }, },
        { { 105, 101 }, { 29, 1 }, { -1, 53 }, { 27, 24 }, { 28, 25 }, },
        { { 107, 104 }, { 40, 1 }, { -1, 53 }, },
        { { 108, 104 }, { 41, 1 }, { -1, 53 }, },
        { { 109, 104 }, { 42, 1 }, { -1, 53 }, },
        { { 110, 104 }, { 43, 1 }, { -1, 53 }, { 105, -1 }, },
        { { 9, 1 }, { -1, 1 }, { -1, 53 }, { 44, 34 }, { 102, 42 }, { 88, 41 }, { 15, 35 }, },
        { { 10, 9 }, { 29, 1 }, { -1, 53 }, { 27, 36 }, { 28, 37 }, },
        { { 5, 1 }, { -1, 3 }, { -1, -1 }, },
        { { 6, 1 }, { -1, 1 }, { -1, 53 }, { 6, 43 }, { 64, 44 }, { 65, 45 }, },
        { { 7, -1 }, { 7, 0 }, { -1, -1 }, { 15, 36 }, },
        { { 8, -1 }, { 8, 0 }, { -1, -1 }, { 15, 36 }, },
        { { 112, 101 }, { 86, 0 }, { -1, 53 }, },
        { { 11, 9 }, { 89, 0 }, { -1, 53 }, { 91, 62 }, { 87, 46 }, },
        { { 12, 9 }, { 86, 0 }, { -1, 53 }, },
        { { 113, 101 }, { 90, 0 }, { -1, 53 }, { 91, 40 }, { 92, 47 }, { 87, 46 }, },
        { { 114, 9 }, { 94, 0 }, { -1, 53 }, },
        { { 116, 113 }, { 97, 0 }, { -1, 53 }, },
        { { 117, 101 }, { 138, 0 }, { -1, 53 }, { 143, 51 }, { 140, 52 }, },
        { { 119, 117 }, { 141, 0 }, { -1, 53 }, },
        { { 121, 117 }, { 148, 0 }, { -1, 53 }, },
        { { 122, 101 }, { 149, 0 }, { -1, 150 }, },
        { { 120, -1 }, { 94, 0 }, { -1, -1 }, },
        { { 13, -1 }, { 96, 0 }, { -1, -1 }, { 93, 48 }, { 15, 36 }, },
        { { 14, -1 }, { 96, 0 }, { -1, -1 }, { 93, 48 }, { 15, 36 }, },
        { { 15, -1 }, { 96, 0 }, { -1, -1 }, { 93, 48 }, { 15, 36 }, },
        { { 206, 101 }, { 145, 0 }, { -1, -1 }, { 146, 26 }, { 147, 27 }, { 152, 28 }, },
        { { 208, 206 }, { -1, 0 }, { -1, -1 }, { 153, 29 }, { 154, -1 }, { 155, -1 }, },
        { { 209, -1 }, { 29, 0 }, { -1, -1 }, { 28, 30 }, { 27, 31 }, },
    };

    /**
     * Builds the current screen. It resets defaults, sets the fixed grid sizes of screens 5 and 6
     * and the labels of screens 11 and 113, then copies the matching nodeTable row into the title,
     * back screen, column count, badges and stacked MenuItems. It then applies per-screen edits
     * and finally sizes the background from the total height in curY. curY sums the heights of
     * everything stacked, so each step that adds, removes or resizes content also changes curY.
     */
    private static final void layoutLevel() {
        String str;

        resetState();
        // curY starts one text line down and gains the height of each label, title and item in
        // turn.
        int curY = lineHeight = FontText.getLineSpacing();
        switch (GameState.state) {
        case 5:
            gridCols = 4;
            gridRows = 3;
            gridPixelWidth = gridCols * cellSize;
            gridPixelHeight = gridRows * cellSize;
            // Centers the fixed grid horizontally. For example, with cellSize 24 on a 240-pixel
            // screen, centerX is 120 and the 4-column grid is 96 wide, so gridLeft is 72. A grid
            // wider than the screen is pinned to the left edge.
            gridLeft = centerX - (gridPixelWidth >> 1);
            if (gridLeft < 0) {
                gridLeft = 0;
            }
            break;
        case 6:
            // Screen 6 reserves five text lines at the top for the stat rows that render() draws
            // there.
            curY = (FontText.getLineSpacing() * 5);
            gridCols = 5;
            gridPixelWidth = gridCols * cellSize;
            gridLeft = centerX - (gridPixelWidth >> 1);
            if (gridLeft < 0) {
                gridLeft = 0;
            }
            break;
        case 11:
            str = FontText.getLineText(89);
            label = FontText.fillPlaceholders(str, new StringBuffer().append("").append(GameState.settings[6]).toString(), null, null);
            curY += FontText.getTextHeight(label) + spacing;
            break;
        case 113:
            str = FontText.getLineText(90);
            label = FontText.fillPlaceholders(str, statusLine, subtitle, footer);
            curY += FontText.getTextHeight(label) + spacing;
            break;
        }
        int i = 0;

        // Scans for the first row whose screen id matches. If no row matches, nodes stays null and
        // the per-screen code below still runs.
        while (i < nodeTable.length) {
            if (nodeTable[i][0][0] != GameState.state) {
                i++;
            } else {
                titleLine = nodeTable[i][1][0];
                // backScreen is the screen that resolveScreen() goes back to. A negative value
                // keeps the current screen.
                backScreen = nodeTable[i][0][1];
                maxCol = nodeTable[i][1][1];
                leftBadgeId = nodeTable[i][2][0];
                rightBadgeId = nodeTable[i][2][1];
                // A label already added its own height above, so the title line's height is
                // counted only when no label replaces it.
                if ((titleLine >= 0) && (label == null)) {
                    curY += FontText.getLineHeight(titleLine) + spacing;
                }

                // Entries after the first three are items. For example, the row for screen 102 has
                // five entries, which gives two items and maxRow 1.
                if (nodeTable[i].length - 3 > 0) {
                    nodes = new MenuItem[nodeTable[i].length - 3];
                    maxRow = nodeTable[i].length - 4;
                    for (int j = 3; j < nodeTable[i].length; j++) {
                        nodes[(j - 3)] = new MenuItem(nodeTable[i][j][0],
                                nodeTable[i][j][1]);
                        nodes[(j - 3)].setPosition(centerX, curY);
                        // Each item moves curY down by spacing plus its width field, minus the
                        // line spacing.
                        curY += spacing
                                + nodes[(j - 3)].width
                                - FontText.getLineSpacing();
                    }
                    selItem = 0;
                    nodes[selItem].activate(true);
                }
                break;
            }
        }
        switch (GameState.state) {
        case 9:
            // Screen 9 drops its item with action 41 when settings[16] and settings[12] differ,
            // and takes one spacing off the height.
            if (GameState.settings[16] != GameState.settings[12]) {
                removeItem(41);
                curY -= spacing;
            }
            break;
        case 12:
        case 112:
            // Screens 12 and 112 use the shared LicenseChecker.entries in place of table items.
            // maxRow comes from the number of records, so the selection range follows
            // records.size() and not the length of the entries array.
            maxRow = (LicenseChecker.records.size() - 1);
            nodes = LicenseChecker.entries;
            for (i = 0; i < nodes.length; i++) {
                nodes[i].setPosition(centerX, curY);
                nodes[i].activate(false);
                nodes[i].anchor = 2;
                curY += spacing;
            }
            selItem = 0;
            nodes[selItem].activate(true);
            break;
        case 13:
        case 14:
        case 15:
            // Clearing settings[5] stops screen 101 from inserting its extra item (image 44, action
            // 0) the next time it is laid out.
            GameState.settings[5] = -1;
            break;
        case 206:
        case 208:
        case 209:
            showGrid = false;
            break;
        case 101:
            // Screen 101 removes items by action value, not by image. Each branch changes curY by
            // one spacing so that the background height below tracks the edits.
            if (GameState.settings[15] == GameState.settings[11]) {
                removeItem(48);
                removeItem(50);
                curY -= spacing;
            }
            if (extraEnabled) {
                removeItem(4);
                curY -= spacing;
            }
            // A non-negative settings[5] adds an item (image 44, action 0) at the top.
            // insertItem() then reselects index 0, so the added item starts highlighted.
            if (GameState.settings[5] >= 0) {
                insertItem(0, 44, 0);
                curY += spacing;
            }
            break;
        case 103:
            // The table gives images 118 and 112 for the first two items. These switches swap them
            // to match settings[10] and settings[9], and any other value keeps the table image.
            switch (GameState.settings[10]) {
            case 0:
                nodes[0].imageId = 118;
                break;
            case 1:
                nodes[0].imageId = 117;
                break;
            }
            switch (GameState.settings[9]) {
            case -1:
                nodes[1].imageId = 112;
                break;
            case 0:
                nodes[1].imageId = 116;
                break;
            case 1:
                nodes[1].imageId = 115;
                break;
            case 2:
                nodes[1].imageId = 114;
                break;
            case 3:
                nodes[1].imageId = 113;
            }
            break;
        }

        // Only screens without a fixed grid reach this (every screen except 5). The background is
        // centered on gridTop = -height/2 and rounded up to whole cells. For example, curY 100
        // with cellSize 24 gives gridTop -50, 5 rows and a height of 120.
        if (gridRows < 0) {
            gridPixelHeight = curY;
            gridTop = -(gridPixelHeight >> 1);
            gridRows = gridPixelHeight / cellSize + 1;
            gridPixelHeight = cellSize * gridRows;
        }
        // Screen 116 stretches the background to nearly the full screen height. For example, a
        // height of 320 with cellSize 24 raises 5 rows to (320 - 24) / 24 = 12 rows.
        if (GameState.state == 116) {
            gridRows = (gridRows * cellSize < Screen.screenHeight - cellSize) ? (Screen.screenHeight - cellSize) / cellSize
                    : gridRows;
        }
    }

    /**
     * Restores the defaults that every layout starts from. cellSize and centerX are computed first
     * because the grid width and the header position depend on them. The selection, label, item
     * list and badges are cleared here, so layoutLevel() only has to set what a screen changes.
     */
    private static final void resetState() {
        spacing = Screen.screenHeight >> 3;
        cellSize = SpriteBank.getHeight(26);
        centerX = Screen.screenWidth >> 1;
        headerX = centerX - (SpriteBank.getWidth(40) >> 1);
        // Touch devices space rows by the height of sprite 25 plus 3 pixels; other devices use a
        // sixteenth of the screen height.
        if (GameCanvas.pointerEvents) {
            rowHeight = SpriteBank.getHeight(25) + 3;
        } else {
            rowHeight = Screen.screenHeight >> 4;
        }
        nodes = null;
        label = null;
        targetScroll = rowHeight;
        selRow = 0;
        maxRow = 1;
        selCol = 0;
        maxCol = 1;
        anchorX = centerX;
        gridCols = gridRows = -1;
        gridPixelHeight = gridPixelWidth = -1;
        // One column more than fits, so the tiles reach the right edge when the width is not a
        // multiple of cellSize. For example, a width of 240 with cellSize 24 gives 11 columns
        // covering 264 pixels.
        gridCols = Screen.screenWidth / cellSize + 1;
        gridPixelWidth = Screen.screenWidth;
        gridLeft = 0;
        showGrid = true;
        pendingText = null;
        leftBadgeId = rightBadgeId = -1;

    }

    /**
     * Inserts a new item at index and pushes every later item down one slot. Each pushed item
     * takes the position of the item that followed it, and the last one goes one spacing below the
     * old last item. For example, items at y 10, 33 and 56 with spacing 23 and index 0 end at 10,
     * 33, 56 and 79, with the new item at 10. nodes must be non-null, because the current
     * selection is deactivated first.
     */
    private static void insertItem(int index, int imageId, int action) {
        nodes[selItem].activate(false);
        MenuItem[] oldNodes = nodes;
        nodes = new MenuItem[oldNodes.length + 1];
        // The loop runs upward so that each old position is read before that item is itself moved
        // at the next step.
        for (int i = 0; i < oldNodes.length + 1; i++) {
            if (i == index) {
                nodes[i] = new MenuItem(imageId, action);
                if (i != oldNodes.length) {
                    nodes[i].setPosition(oldNodes[i].x, oldNodes[i].y);
                } else {
                    nodes[i].setPosition(oldNodes[(i - 1)].x,
                            oldNodes[(i - 1)].y + spacing);
                }
            } else {
                if (i < index) {
                    nodes[i] = oldNodes[i];
                } else {
                    nodes[i] = oldNodes[(i - 1)];
                    if (i != oldNodes.length) {
                        nodes[i].setPosition(oldNodes[i].x, oldNodes[i].y);
                    } else {
                        nodes[i].setPosition(oldNodes[(i - 1)].x,
                                oldNodes[(i - 1)].y + spacing);
                    }
                }
            }
        }
        // The item count grows by one, so maxRow grows too. Selection goes back to the first item.
        maxRow += 1;
        selItem = 0;
        nodes[selItem].activate(true);
    }

    /**
     * Removes the first item whose action equals the argument and moves each later item up by one
     * spacing. It does nothing when the list is null or empty or no item matches. Afterwards
     * selection returns to index 0 and maxRow shrinks by one.
     */
    private static void removeItem(int action) {

        if (nodes == null)
            return;
        if (nodes.length <= 0)
            return;

        int found = -1;
        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].action == action) {
                found = i;
                break;
            }
        }
        if (found < 0) {
            return;
        }

        nodes[selItem].activate(false);
        MenuItem[] oldNodes = nodes;
        nodes = new MenuItem[oldNodes.length - 1];
        // Items before the removed one keep their place. Each later item moves into the slot below
        // its old index and shifts up by spacing from its own y.
        for (int i = 0; i < oldNodes.length - 1; i++) {
            if (i < found) {
                nodes[i] = oldNodes[i];
            } else if (i != oldNodes.length) {
                nodes[i] = oldNodes[(i + 1)];
                nodes[i].setPosition(oldNodes[(i + 1)].x,
                        oldNodes[(i + 1)].y - spacing);
            }
        }
        maxRow -= 1;
        selItem = 0;
        nodes[selItem].activate(true);
    }

    /**
     * Returns the first item whose action matches, or null when there are no items or none
     * matches.
     */
    public static MenuItem findItem(int action) {
        if (nodes == null)
            return null;
        if (nodes.length <= 0)
            return null;
        int found = -1;

        for (int i = 0; i < nodes.length; i++) {
            if (nodes[i].action == action) {
                found = i;
                break;
            }
        }

        if (found < 0) {
            return null;
        }
        return nodes[found];
    }

    // On screen 102, moves the camera to the spot of the selected entry.
    public static final void runTransition() {
        if (GameState.state == 102) {
            if (selItem == 0)
                Camera.centerAt(0, 0, false);
            else if (selItem == 1)
                Camera.centerAt(220, 220, false);
            else
                Camera.centerAt(0, 500, false);
        }
    }

    /**
     * Handles one key code for the current screen. Codes 2/12 and 8/14 step through rows and
     * items, and 4/15 and 6/13 step through columns. Codes 5/16 run the selected item or, on
     * screen 5, buy from the selected cell. Code 18 goes to the back screen.
     */
    public static final void handleKey(int key) {
        if (GameState.state != lastScreenState)
            return;
        // Under these combined game conditions, a random roll can switch to screen 14 before the
        // key is processed, and the key is then dropped.
        if ((GameState.world != null) && (GameState.loadMode != 2)
                && (WaveState.level > 11) && (GameState.dayCycle == 1)
                && (MathUtil.randomRange(0, 10) == 0)
                && (GameState.settings[14] != GameState.settings[18])) {
            GameState.state = 14;
            return;
        }
        // Screen 116 lets InputPanel consume or translate the key before the shared handling
        // below.
        if (GameState.state == 116)
            key = InputPanel.handleKey(key);
        switch (key) {
        case 2:
        case 12:
            // selRow and selItem move together and are clamped to the same 0..maxRow range, so on
            // screens with items they stay equal. render() depends on this for screen 111.
            selRow -= 1;
            if (selRow < 0) {
                selRow = 0;
            }
            if (nodes != null) {
                nodes[selItem].activate(false);
                selItem -= 1;
                if (selItem < 0) {
                    selItem = 0;
                }
                nodes[selItem].activate(true);
                return;
            }
            break;
        case 8:
        case 14:
            selRow += 1;
            if (selRow > maxRow) {
                selRow = maxRow;
            }
            if (nodes != null) {
                nodes[selItem].activate(false);
                selItem += 1;
                if (selItem > maxRow) {
                    selItem = maxRow;
                }
                nodes[selItem].activate(true);
                return;
            }
            break;
        case 4:
        case 15:
            // Column moves wrap around. For example, with maxCol 3, moving left from 0 gives 3,
            // and moving right from 3 gives 0.
            selCol -= 1;
            if (selCol < 0) {
                selCol = maxCol;
            } else {
                break;
            }
            break;
        case 6:
        case 13:
            selCol += 1;
            if (selCol > maxCol) {
                selCol = 0;
            } else {
                break;
            }
            break;

        case 5:
        case 16:
            int cost;
            int money;
            // On a screen with items, selection always runs the highlighted item's action, and the
            // grid branch is only reached when nodes is null.
            if (nodes != null) {
                nodes[selItem].runAction();
                return;
            }
            switch (GameState.state) {
            case 5:
                MessageBox.reset();
                cost = 0;
                money = GameState.playerSide.money;
                // The cell index is column + 4 * row. This table of costs and actions must match
                // the ones in render() and showCellMessage(). Cells past index 4 have no entry, so
                // selecting them does nothing. Gold is only checked here, not taken.
                switch (selCol + 4 * selRow) {
                case 0:
                    cost = 65;
                    if (money < cost) {
                        return;
                    }
                    Buttons.mode = 10;
                    GameState.state = 2;
                    return;
                case 1:
                    cost = 100;
                    if (money < cost) {
                        return;
                    }
                    Buttons.mode = 11;
                    GameState.state = 2;
                    return;

                case 2:
                    cost = 130;
                    if (money < cost) {
                        return;
                    }
                    Buttons.mode = 12;
                    GameState.state = 2;
                    return;

                case 3:
                    cost = 150;
                    if (money < cost) {
                        return;
                    }
                    Buttons.mode = 13;
                    GameState.state = 2;
                    return;
                case 4:
                    cost = 1000;
                    if (money < cost) {
                        return;
                    }
                    Buttons.mode = 14;
                    GameState.state = 2;
                    return;
                }
                break;
            }
            break;

        // Moves to the row's back screen and clears any open message. The next update() sees the
        // new state and relays out.
        case 18:
            GameState.state = resolveScreen();
            MessageBox.reset();
            break;
        }
    }

    /**
     * Runs once per frame before render(). It relayouts when needed, keeps the screen 5 cell
     * message in sync, applies per-screen updates, then animates the background scroll and frames.
     */
    public static final void update() {
        // A change in screen width makes the stored centerX stale, so the layout is rebuilt even
        // when the screen id is unchanged.
        if ((GameState.state != lastScreenState)
                || (centerX != Screen.screenWidth >> 1)) {
            // The touch rectangles of screen 5 depend on gridLeft and gridTop, so they are dropped
            // to be rebuilt against the new layout.
            hitAreas = null;
            layoutLevel();
            // This is set only after layoutLevel() completes, which stops input and drawing from
            // seeing a half-built screen.
            lastScreenState = GameState.state;
        }
        showCellMessage();
        switch (GameState.state) {
        case 116:
            InputPanel.animate();
            break;
        case 117:
            // The text is written into the item only when it differs, and pendingText is cleared
            // in either case so it is applied at most once.
            if (pendingText != null) {
                MenuItem item = findItem(51);
                if ((item != null) && ((item.text == null) || (!item.text.equals(pendingText)))) {
                    item.text = pendingText;
                }
                pendingText = null;
            }
            break;
        case 101:
            Camera.centerAt(0, 0, false);
            break;
        }

        // Screens 5 and 6 skip the slide and jump to the resting offset. maxRow is also forced to
        // the number of grid rows (1) or stat rows (2) minus one.
        if (gridTop != targetScroll) {
            if (GameState.state == 5) {
                maxRow = 1;
                gridTop = targetScroll;
                return;
            }
            if (GameState.state == 6) {
                maxRow = 2;
                gridTop = targetScroll;
                return;
            }
        }
        if (gridTop != targetScroll) {
            // Moves gridTop by scrollStep each frame and snaps once it is closer than one step.
            // For example, going from -50 to 20 with a step of 10 takes seven frames.
            if (scrollStep > MathUtil.abs(gridTop - targetScroll)) {
                gridTop = targetScroll;
            } else {
                if (gridTop < targetScroll) {
                    gridTop += scrollStep;
                }
                if (gridTop > targetScroll) {
                    gridTop -= scrollStep;
                }
            }
        }
        // Plays the frames of sprite 26 from last to first and wraps to the last frame after frame
        // 0.
        if (frameTick > 0)
            frameTick -= 1;
        else {
            frameTick = (SpriteBank.getFrameCount(26) - 1);
        }
        // Every item gets its scrollIntoView() call each frame, after gridTop has moved.
        if (nodes != null)
            for (int i = 0; i < nodes.length; i++)
                nodes[i].scrollIntoView();
    }

    public static final void exitApp() {
        Midlet.inst.quit();
    }

    /**
     * Hands the URL to the platform. MIDP's platformRequest returns true when the MIDlet has to
     * exit before the request can be served; in that case, or when exit is true, the app quits. If
     * the request throws, the method returns without quitting, even when exit is true.
     */
    public static final void launchUrl(String url, boolean exit) {
        boolean mustExit;
        try {
            mustExit = Midlet.inst.platformRequest(url);
        } catch (Exception e) {
            return;
        }
        if (mustExit || exit)
            exitApp();
    }

    /**
     * Tiles sprite 26 over gridRows by gridCols cells at cellSize steps from gridLeft and gridTop.
     * At detail level 2 or higher it also draws a frame from sprite 27: its frames 3 and 4 on the
     * side cells, 1 and 6 on the top and bottom cells, and 0, 2, 5 and 7 in the corners.
     */
    private static final void drawGrid(Graphics graphics) {
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridCols; j++) {
                int x = gridLeft + j * cellSize;
                int y = gridTop + i * cellSize;
                SpriteBank.drawSprite(graphics, 26, frameTick, x, y);
            }
        }
        if (Screen.detailLevel < 2) {
            return;
        }
        // Border pieces are spaced by the width of sprite 27, not by cellSize, and the edge loops
        // skip the first and last cell because the corners cover them.
        int w = SpriteBank.getWidth(27);
        int right = gridLeft + ((gridCols - 1) * w);
        int left = gridLeft;
        int top = gridTop;
        int sideY = gridTop + w;
        int sideX = gridLeft;
        for (int i = 1; i < gridRows - 1; i++) {
            SpriteBank.drawSprite(graphics, 27, 3, sideX, sideY);
            SpriteBank.drawSprite(graphics, 27, 4, right, sideY);
            sideY += w;
        }
        int edgeX = sideX + w;
        int bottomY = gridTop + ((gridRows - 1) * w);
        for (int i = 1; i < gridCols - 1; i++) {
            SpriteBank.drawSprite(graphics, 27, 1, edgeX, top);
            SpriteBank.drawSprite(graphics, 27, 6, edgeX, bottomY);
            edgeX += w;
        }
        SpriteBank.drawSprite(graphics, 27, 0, left, top);
        SpriteBank.drawSprite(graphics, 27, 2, right, top);
        SpriteBank.drawSprite(graphics, 27, 5, left, bottomY);
        SpriteBank.drawSprite(graphics, 27, 7, right, bottomY);
    }

    /**
     * On screen 6, marks with sprite 3 each tile that the unit's range table allows. The table is
     * a square centered on the unit's grid position. Positions are converted to screen pixels with
     * the tile size and the camera's view offset.
     */
    private static final void drawMoveDots(Graphics graphics) {
        if (pieceIndex < 0)
            return;
        if (GameState.state != 6)
            return;

        Unit p = null;
        p = TowerMap.turrets[pieceIndex];
        byte m[][] = p.getRangeTable();
        int w = -1 + m.length;
        // left is the table's half-width. For example, a 5 by 5 table gives left 2, so for a unit
        // at (10, 7) entry [0][0] lands on tile (8, 5). The first index selects x and the second
        // selects y.
        int left = w >> 1;
        int x = p.gridPos.x;
        int y = p.gridPos.y;

        for (int j = 0; j < m.length; j++) {
            for (int i = 0; i < m.length; i++) {
                if (m[j][i] < 0)
                    continue;
                SpriteBank.drawSprite(graphics, 3, 0, (x - left + j)
                        * TowerMap.tileSize - Camera.viewRect.left, (y - left + i)
                        * TowerMap.tileSize - Camera.viewRect.top);
            }
        }
    }

    /**
     * Draws the current screen in layers: header, range dots, background, title, items, per-screen
     * extras, then badges. It does nothing until update() has laid out the current screen.
     * Vertical positions add gridTop, so everything moves with the scroll.
     */
    public static final void render(Graphics gc) {
        if (GameState.state != lastScreenState)
            return;
        int i, cost, tileX, tileY, backdrop, lineY;
        // The header sprite appears only on screens 101 to 198 and only at a non-zero detail
        // level.
        if ((GameState.state > 100) && (GameState.state < 199)
                && (Screen.detailLevel != 0))
            SpriteBank.drawSprite(gc, 40, 0, headerX, 0);
        if (GameState.state == 6) {
            drawMoveDots(gc);
        }
        if (showGrid) {
            drawGrid(gc);
        }
        // A label built during layout replaces the title line's stored text.
        if (titleLine >= 0) {
            if (label == null)
                FontText.drawLines(gc, titleLine, anchorX, gridTop + lineHeight,
                        2, 2);
            else {
                FontText.drawText(gc, label, anchorX, gridTop + lineHeight, 2,
                        2);
            }
        }
        if (nodes != null) {
            for (i = 0; i < nodes.length; i++)
                nodes[i].draw(gc);
        }
        switch (GameState.state) {
        case 5:
            cost = 0;
            int gold = GameState.playerSide.money;
            // The row stride here is maxCol + 1. The screen 5 table row gives maxCol 3, so this
            // equals the stride of 4 used in handleKey() and showCellMessage().
            switch (selCol + selRow * (maxCol + 1)) {
            case 0:
                cost = 65;
                break;
            case 1:
                cost = 100;
                break;
            case 2:
                cost = 130;
                break;
            case 3:
                cost = 150;
                break;
            case 4:
                cost = 1000;
            }

            // tileX is used here as the frame of the highlight sprite 24: frame 2 when the player
            // can afford the cell and frame 0 when not.
            tileX = 2;
            if (cost > gold) {
                tileX = 0;
            }
            tileY = cellSize >> 1;
            SpriteBank.drawCentered(gc, 24, tileX, gridLeft + cellSize
                    * selCol + tileY, gridTop + cellSize * selRow + tileY);
            tileX = gridLeft + (cellSize >> 1);
            tileY = gridTop + (cellSize >> 1);
            // The cell backdrop depends on which side the player is on: 55 for side index 0 and 54
            // otherwise.
            backdrop = 54;
            if (GameState.playerSide.index == 0) {
                backdrop = 55;
            }
            // Draws an icon for each cell that has a price. With maxCol 3 and maxRow 1, cells 5 to
            // 7 have no icon and are skipped.
            for (int x = 0; x <= maxCol; x++) {
                for (int y = 0; y <= maxRow; y++) {
                    i = -1;
                    switch (y * (maxCol + 1) + x) {
                    case 0:
                        i = 16;
                        break;
                    case 1:
                        i = 17;
                        break;
                    case 2:
                        i = 11;
                        break;
                    case 3:
                        i = 18;
                        break;
                    case 4:
                        i = 19;
                    }

                    if (i < 0)
                        continue;
                    SpriteBank.drawCentered(gc, backdrop, 0, tileX + cellSize * x,
                            tileY + cellSize * y + 3);
                    SpriteBank.drawCentered(gc, i, 0, tileX + cellSize * x,
                            tileY + cellSize * y);
                }
            }

            // The price line goes one row below the grid and is drawn in the affordable or
            // unaffordable style. It is hidden when the selected cell has no price.
            if (cost > 0) {
                lineY = 2;
                if (cost > gold) {
                    lineY = 0;
                }
                int textY = tileY + cellSize * (maxRow + 1);
                FontText.drawLines(gc, 51, tileX, textY, 2, 0);
                FontText.drawNumber(gc, cost, tileX
                        + FontText.getMaxLineWidth(51), textY, 1, lineY);
            }
            break;
        case 6:
            Unit piece = TowerMap.turrets[pieceIndex];
            // Stat rows are one line height minus a pixel apart, and the first row starts half a
            // step down from gridTop.
            int lineStep = -1 + FontText.getLineHeight(1);
            lineY = lineStep >> 1;
            // Values start at 120 pixels from gridLeft, or at 70 on touch devices.
            int valueX = 120;
            if (GameCanvas.pointerEvents) {
                valueX = 70;
            }
            FontText.drawLines(gc, 1, gridLeft + 5, gridTop + lineY, 2, 0);
            if (piece.strength > 0) {
                FontText.drawNumber(gc, piece.strength, gridLeft + valueX, gridTop
                        + lineY, 0, 2);
            } else {
                FontText.drawLines(gc, 71, gridLeft + valueX, gridTop + lineY, 2, 0);
            }

            lineY += lineStep;
            FontText.drawLines(gc, 67, gridLeft + 5, gridTop + lineY, 2, 0);
            switch (piece.rangeLevel) {
            case 0:
                i = 68;
                break;
            case 1:
                i = 69;
                break;
            case 2:
                i = 70;
                break;
            default:
                i = 71;
            }

            FontText.drawLines(gc, i, gridLeft + valueX, gridTop + lineY, 2, 0);

            lineY += lineStep;
            FontText.drawLines(gc, 66, gridLeft + 5, gridTop + lineY, 2, 0);
            switch (piece.rateLevel) {
            case 0:
                i = 68;
                break;
            case 1:
                i = 69;
                break;
            case 2:
                i = 70;
                break;
            default:
                i = 71;
            }

            FontText.drawLines(gc, i, gridLeft + valueX, gridTop + lineY, 2, 0);

            lineY += lineStep;
            FontText.drawLines(gc, 72, gridLeft + 5, gridTop + lineY, 2, 0);
            i = 0;
            // The cost shown follows the selected row: 0 is powerCost, 1 is rangeCost and 2 is
            // rateCost. It is coloured by whether the player's gold covers it.
            switch (selRow) {
            case 0:
                i = piece.powerCost;
                break;
            case 1:
                i = piece.rangeCost;
                break;
            case 2:
                i = piece.rateCost;
            }
            tileX = gridLeft + FontText.getMaxLineWidth(72) + 10;
            if (i > 0) {
                cost = GameState.playerSide.money;
                tileY = 2;
                if (i > cost) {
                    tileY = 0;
                }
                FontText.drawNumber(gc, i, tileX, gridTop + lineY, 1, tileY);
            } else {
                FontText.drawLines(gc, 71, tileX, gridTop + lineY, 2, 0);
            }
            break;
        case 9:
            i = GameState.settings[6];
            tileX = FontText.getMaxLineWidth(102);
            FontText.drawNumber(gc, i, (Screen.screenWidth >> 1) + (tileX >> 1),
                    nodes[1].y + gridTop, 2, 2);
            break;
        case 104:
            if (Midlet.Version != null)
                FontText.drawText(gc, Midlet.Version, 0, Screen.screenHeight
                        - FontText.getLineSpacing(), 1, 0);
            break;
        case 111:
            // When the flag for the selected row is not set, sprite 42 is drawn on both sides of
            // the selected item, placed from the item's measured width.
            if (!GameState.isFlagSet(selRow)) {
                tileX = nodes[selRow].measure();
                tileY = nodes[selRow].y + gridTop;
                SpriteBank.drawSprite(gc, 42, 0, centerX - (tileX >> 1)
                        - SpriteBank.getWidth(42), tileY);
                SpriteBank.drawSprite(gc, 42, 0, centerX + (tileX >> 1), tileY);
            }
            break;
        case 116:
            // The input bar has six pieces of sprite 32 (a left cap, four middles and a right cap)
            // and starts three widths left of center, so it is centered. It sits just below the
            // title.
            int barY = gridTop + lineHeight + FontText.getLineHeight(titleLine);
            int barX = (Screen.screenWidth >> 1) - (3 * (SpriteBank.getWidth(32)));
            InputPanel.paint(gc);
            SpriteBank.drawSprite(gc, 32, 0, barX, barY);
            barX += SpriteBank.getWidth(32);
            for (i = 0; i < 4; i++) {
                SpriteBank.drawSprite(gc, 32, 1, barX, barY);
                barX += SpriteBank.getWidth(32);
            }
            SpriteBank.drawSprite(gc, 32, 2, barX, barY);
            FontText.drawText(gc, InputPanel.inputText,
                    Screen.screenWidth >> 1, barY + 1, 2, 2);
        }

        // Badges are drawn last so that they sit on top of the rest of the screen.
        if (leftBadgeId >= 0) {
            drawLeftBadge(gc, leftBadgeId);
        }
        if (rightBadgeId >= 0) {
            drawRightBadge(gc, rightBadgeId);
        }
    }

    private static final void drawRightBadge(Graphics graphics, int lineId) {
        int lineY = Screen.screenHeight - 18;
        // The decorative sprites behind the badge appear only at a non-zero detail level, with
        // settings[7] at 0 and on non-touch devices. The text is always drawn.
        if ((Screen.detailLevel != 0) && (GameState.settings[7] == 0)
                && (!GameCanvas.pointerEvents)) {
            SpriteBank.drawSprite(graphics, 29, 0, Screen.screenWidth - 46, lineY);
            SpriteBank.drawSprite(graphics, 26, 0, Screen.screenWidth - 30, lineY);
        }
        FontText.drawLines(graphics, lineId, Screen.screenWidth - 2, lineY + 1, 2, 1);
    }

    /**
     * Mirrors drawRightBadge() at the left edge, with its own decoration and the text starting at
     * x 0.
     */
    private static final void drawLeftBadge(Graphics graphics, int lineId) {
        int lineY = Screen.screenHeight - 18;
        if ((Screen.detailLevel != 0) && (GameState.settings[7] == 0)
                && (!GameCanvas.pointerEvents)) {
            SpriteBank.drawSprite(graphics, 26, 0, -10, lineY);
            SpriteBank.drawSprite(graphics, 26, 0, 26, lineY);
            SpriteBank.drawSprite(graphics, 29, 1, 62, lineY);
        }
        FontText.drawLines(graphics, lineId, 0, lineY + 1, 2, 0);
    }

    /**
     * A negative back screen returns lastScreenState, which matches the current screen while its
     * layout is current, so the screen stays.
     */
    private static final int resolveScreen() {
        if (backScreen >= 0) {
            return backScreen;
        }
        return lastScreenState;
    }

    /**
     * Handles a pointer event of the given type at (x, y). Screen 116 forwards every press to
     * InputPanel, and events of type 4 are ignored. On a screen with items, the first tap on an
     * item selects it and a second tap runs it. Screen 5 does the same with its five cells.
     */
    public static final void handlePointer(int type, int x, int y) {
        if (GameState.state != lastScreenState)
            return;

        if (GameState.state == 116) {
            InputPanel.handlePress(x, y);
            return;
        }
        if (type == 4)
            return;
        if (nodes != null) {
            for (int j = 0; j < nodes.length; j++) {
                // Items are tested by y only. The first hit item wins, and tapping it also moves
                // selRow so that keys and rendering follow.
                if (nodes[j].isHit(type, y)) {
                    if (selItem == j) {
                        nodes[selItem].runAction();
                    } else {
                        nodes[selItem].activate(false);
                        selItem = j;
                        selRow = j;
                        nodes[selItem].activate(true);
                    }
                    return;
                }
            }
        } else if (GameState.state == 5) {
            // The rectangles are built on first use after each layout. Because update() settles
            // gridTop for screen 5 before any input is accepted, they match the drawn cells: four
            // in the top row and one below the first.
            if (hitAreas == null) {
                hitAreas = new Rect[5];
                hitAreas[0] = new Rect(gridLeft, gridTop, gridLeft
                        + cellSize, gridTop + cellSize);
                hitAreas[1] = new Rect(gridLeft + cellSize, gridTop, gridLeft
                        + (2 * cellSize), gridTop + cellSize);
                hitAreas[2] = new Rect(gridLeft + (2 * cellSize), gridTop,
                        gridLeft + (3 * cellSize), gridTop + cellSize);
                hitAreas[3] = new Rect(gridLeft + (3 * cellSize), gridTop,
                        gridLeft + (4 * cellSize), gridTop + cellSize);
                hitAreas[4] = new Rect(gridLeft, gridTop + cellSize, gridLeft
                        + cellSize, gridTop + (2 * cellSize));
            }
            // Only events of type 2 act. Tapping the selected cell buys it through the same path
            // as the select key, and tapping another cell only moves the selection there.
            if (type == 2) {
                int index = selCol + selRow * 4;
                for (int i = 0; i < 5; i++) {
                    if (hitAreas[i].contains(x, y)) {
                        if (index == i) {
                            handleKey(16);
                        } else {
                            selCol = (i % 4);
                            selRow = (i / 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the message for the selected cell of screen 5 on non-touch devices. The cell index
     * uses the same column + 4 * row as handleKey().
     */
    private static void showCellMessage() {
        if ((GameState.state == 5) && (!GameCanvas.pointerEvents)) {
            int messageId = -1;
            switch (selCol + selRow * 4) {
            case 0:
                messageId = 59;
                break;
            case 1:
                messageId = 60;
                break;
            case 2:
                messageId = 61;
                break;
            case 3:
                messageId = 62;
                break;
            case 4:
                messageId = 63;
                break;
            }
            // lastMessage keeps the message box from being reopened every frame. It only reopens
            // when the cell changes, and cells without a message clear the box.
            if (messageId < 0) {
                lastMessage = messageId;
                MessageBox.reset();
            } else if (lastMessage != messageId) {
                lastMessage = messageId;
                MessageBox.reset();
                MessageBox.appendMessage(messageId);
                MessageBox.open(4, 10000, false);
                return;
            }
        }
    }

    static {
        String[] countries = {"USA", "Germany", "Spain", "Turkey", "Russia"};
        frameTick = 0;
        // The scroll step is a thirty-second of the screen height per frame. For example, a height
        // of 320 slides 10 pixels a frame.
        scrollStep = Screen.screenHeight >> 5;
        pieceIndex = 0;
        selItem = -1;
        centerX = 0;
        lastMessage = 0;
        // Screens 200 pixels high or less use tighter item spacing and line gaps.
        spacing = (Screen.screenHeight <= 200) ? 18 : 23;
        lineGap = (Screen.screenHeight <= 200) ? 10 : 13;

        rowHeight = Screen.screenHeight >> 4;
        // No screen in nodeTable has id -1, so the first update() always builds the layout of any
        // listed screen.
        lastScreenState = -1;
        backScreen = -1;

        extraEnabled = false;
        showGrid = true;
    }
}
