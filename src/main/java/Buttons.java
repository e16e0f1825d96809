/*
 * Tracks a map cursor in world pixels and in tiles, and moves it by key or touch input. In state 1
 * the cursor glides by a step that grows while a direction is held. In state 2 it jumps one tile
 * at a time. handleKey changes the position and sets needsRedraw. update then uses that flag to
 * clamp the cursor, scroll the camera and pick the cursor mode from the tile underneath it. render
 * draws the overlay that belongs to that mode. The static block must have allocated the shared
 * Point, Rect and grid objects before any method runs.
 */
import javax.microedition.lcdui.Graphics;

public final class Buttons {
    /**
     * Counts down once per handleKey call in state 2 and blocks tile steps while it is positive.
     * After a step it is reset to 8, so a held key moves at most one tile every nine calls.
     */
    public static int moveCooldown;
    /**
     * Selects cursor behaviour and overlay: 0 over a reserved tile, 1 over a free tile, 2 over the
     * current player's tower of level 10 or more, and 10 to 14 for placement modes that spawn on
     * confirm. update only recomputes values below 3, so a placement mode lasts until confirm or
     * key 18.
     */
    public static int mode = 1;
    /**
     * Animation frame for the cursor sprite, using the current mode as the sprite number.
     */
    public static int modeTimer = 0;
    public static Point pixelPos;
    /**
     * Always pixelPos divided by tileSize, except in state 2, where pixelPos is derived from this
     * value instead.
     */
    public static Point tilePos;
    private static Point screenPos;
    /**
     * A 40-pixel square around the previous touch point.
     */
    private static Rect hitArea;
    /**
     * Counts consecutive update calls that had pending movement, capped at 25. Half of it is the
     * pixel step in state 1, so a held direction speeds up from 0 to 12 pixels per call.
     */
    public static int moveStep;

    /**
     * Set by every move or touch and cleared by update. An update that finds it clear resets
     * moveStep, which stops the acceleration.
     */
    public static boolean needsRedraw;

    /**
     * Reused by render in mode 2: 0 draws an empty cell, 1 a filled cell and 2 the alternate frame
     * of sprite 53.
     */
    private static int[][] highlightGrid;

    /**
     * While positive, handleKey skips free movement. It is re-armed according to Screen.currentMode.
     */
    private static int keyRepeatTimer;

    /**
     * A coordinate of zero or less falls back to the screen centre; for a 240x320 screen that is
     * (120,160). Acceleration, key repeat and mode are also reset.
     */
    public static void setCursorPosition(int x, int y) {
        if (x <= 0 || y <= 0) {
            x = Screen.screenWidth >> 1;
            y = Screen.screenHeight >> 1;
        }
        pixelPos.x = x;
        pixelPos.y = y;
        tilePos.x = x / TowerMap.tileSize;
        tilePos.y = y / TowerMap.tileSize;
        moveStep = 0;
        needsRedraw = true;
        keyRepeatTimer = 0;
        mode = 1;
    }

    /**
     * Adds the viewport origin to turn a screen touch into world pixels. The hit test runs before
     * hitArea moves, so it checks against the previous touch: after a touch at world (100,100), a
     * touch at (110,95) returns true.
     */
    public static boolean tryTouchAt(int x, int y) {
        pixelPos.x = x + Camera.viewRect.left;
        pixelPos.y = y + Camera.viewRect.top;
        boolean hit = false;
        if (hitArea.contains(pixelPos)) {
            hit = true;
        }

        hitArea.set(pixelPos.x - 20, pixelPos.y - 20, pixelPos.x + 20, pixelPos.y + 20);
        needsRedraw = true;
        return hit;
    }

    public static void handleKey(int keyCode) {
        // No loaded world means there is no active game, so all input is ignored.
        if (GameState.world == null) {
            return;
        }

        // Confirm keys. In mode 0 the game moves to state 5. In mode 2 ownership and level are
        // checked again before state 6, and the tower index is stored for CampaignMap. Modes 10 to
        // 14 spawn unit type mode on the cursor tile for the current player and return to the free
        // cursor. Movement handling still runs afterwards.
        if (keyCode == 16 || keyCode == 5) {
            switch (mode) {
                case 0:
                    GameState.state = 5;
                    break;
                case 1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                default:
                    break;
                case 2:
                    int index;
                    if ((index = TowerMap.getTowerIndex(tilePos.x, tilePos.y)) >= 0) {
                        Unit unit;
                        if ((unit = TowerMap.turrets[index]).owner == GameState.playerSide)
                            if (unit.level >= 10) {
                                GameState.state = 6;
                                CampaignMap.pieceIndex = index;
                            }
                    }
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    GameState.state = 1;
                    GameState.world.placeUnit(mode, tilePos.x, tilePos.y, GameState.playerSide);
                    mode = 1;
                    break;
            }
        }
        // Cancels any mode and calls update right away, so the cursor mode is chosen again from
        // the tile under it.
        if (keyCode == 18) {
            mode = 1;
            GameState.state = 1;
            update();
            return;
        }
        boolean moveAllowed = true;
        // Repeat throttle for free movement. While the timer runs, each call spends one tick and
        // moves nothing. When it runs out, speed 48 re-arms it for 2 calls and 96 for 4. Speed 24
        // skips the throttle entirely.
        if (Screen.currentMode != 24) {
            if (keyRepeatTimer > 0) {
                keyRepeatTimer--;
                moveAllowed = false;
            } else
                switch (Screen.currentMode) {
                    case 48:
                        keyRepeatTimer = 2;
                        break;
                    case 96:
                        keyRepeatTimer = 4;
                        break;
                    default:
                        break;
                }
        }
        switch (GameState.state) {

            case 2:
                // Tile-by-tile movement, throttled by a cooldown
                if (moveCooldown-- > 0) {
                    return;
                }
                // Reset before the key is examined, so even a key that is not a direction starts a
                // new wait.
                moveCooldown = 8;
                switch (keyCode) {
                    case 2:
                    case 12:
                        tilePos.y--;
                        // Snaps the pixel position to the tile's top-left corner, keeping the
                        // cursor on the grid. update clamps it later.
                        pixelPos.y = tilePos.y * TowerMap.tileSize;
                        needsRedraw = true;
                        return;
                    case 4:
                    case 15:
                        tilePos.x--;
                        pixelPos.x = tilePos.x * TowerMap.tileSize;
                        needsRedraw = true;
                        return;
                    case 6:
                    case 13:
                        tilePos.x++;
                        pixelPos.x = tilePos.x * TowerMap.tileSize;
                        needsRedraw = true;
                        return;
                    case 8:
                    case 14:
                        tilePos.y++;
                        pixelPos.y = tilePos.y * TowerMap.tileSize;
                        needsRedraw = true;
                        return;
                    default:
                        return;
                }
            // The step is moveStep/2, so the first press moves nothing; it only sets needsRedraw
            // so update can raise moveStep. After 10 updates with movement the step is 5 pixels.
            // needsRedraw is set even when throttled, so the acceleration keeps building.
            case 1:
                switch (keyCode) {
                    case 2:
                    case 12:
                        if (moveAllowed)
                            pixelPos.y -= moveStep >> 1;
                        needsRedraw = true;
                        return;
                    case 4:
                    case 15:
                        if (moveAllowed)
                            pixelPos.x -= moveStep >> 1;
                        needsRedraw = true;
                        return;
                    case 6:
                    case 13:
                        if (moveAllowed)
                            pixelPos.x += moveStep >> 1;
                        needsRedraw = true;
                        return;
                    case 8:
                    case 14:
                        if (moveAllowed)
                            pixelPos.y += moveStep >> 1;
                        needsRedraw = true;
                        return;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Dereferences GameState.world, so it needs a loaded world. Movement is applied only when
     * needsRedraw is set, and the mode and animation advance on every call.
     */
    public static void update() {
        TowerMap world = GameState.world.map;
        if (needsRedraw) {
            if (moveStep < 25)
                moveStep++;
            if (pixelPos.y < Camera.bounds.top) {
                pixelPos.y = Camera.bounds.top;
            }
            if (pixelPos.x < Camera.bounds.left) {
                pixelPos.x = Camera.bounds.left;
            }
            // Lower and right limits are the camera bounds plus the screen size minus 10. With
            // bounds.bottom 200 and screenHeight 320, y is held at 510 or less.
            int maxY = Camera.bounds.bottom + Screen.screenHeight - 10;
            if (pixelPos.y > maxY) {
                pixelPos.y = maxY;
            }
            int maxX = Camera.bounds.right + Screen.screenWidth - 10;
            if (pixelPos.x > maxX) {
                pixelPos.x = maxX;
            }
            // The tile is recomputed after clamping, so tilePos never points past the clamped
            // pixel.
            tilePos.x = pixelPos.x / TowerMap.tileSize;
            tilePos.y = pixelPos.y / TowerMap.tileSize;
            screenPos.set(pixelPos.x - Camera.viewRect.left, pixelPos.y - Camera.viewRect.top);
            // The margin is one eighth of the view. For screenWidth 240, a screen x below 30 or
            // above 210 recentres the camera so the cursor sits in the middle of the view.
            if ((screenPos.x < Screen.screenWidth >> 3 || screenPos.x > Screen.screenWidth - (Screen.screenWidth >> 3))
                    || (screenPos.y < Screen.screenHeight >> 3
                            || screenPos.y > Screen.screenHeight - (Screen.screenHeight >> 3))) {

                Camera.moveTo(pixelPos.x - (Screen.screenWidth >> 1), pixelPos.y - (Screen.screenHeight >> 1), true,
                        false);
            }
            needsRedraw = false;
        } else {
            moveStep = 0;
        }
        // Placement modes (3 and above) are left alone here.
        if (mode < 3) {
            // isReserved is only asked about tiles inside mapBounds. A reserved tile gives mode 0,
            // upgraded to 2 for the current player's tower of level 10 or more; any other tile
            // gives mode 1.
            if (TowerMap.mapBounds.contains(tilePos) && world.isReserved(tilePos.x, tilePos.y)) {
                mode = 0;

                int index;
                if ((index = TowerMap.getTowerIndex(tilePos.x, tilePos.y)) >= 0) {
                    Unit unit;
                    if ((unit = TowerMap.turrets[index]).owner == GameState.playerSide)
                        if (unit.level >= 10) {
                            mode = 2;
                        }
                }
            } else {
                mode = 1;
            }
            // Counts down and wraps to the last frame; a 4-frame sprite cycles 3,2,1,0,3.
            if (modeTimer > 0) {
                modeTimer--;
            } else {
                modeTimer = SpriteBank.getFrameCount(mode) - 1;
            }
        }
        return;
    }

    /**
     * Subtracts the viewport origin so everything is drawn in screen coordinates.
     */
    public static void render(Graphics g) {
        int offsetX = Camera.viewRect.left;
        int offsetY = Camera.viewRect.top;
        switch (mode) {
            case 0:

                // The tile highlight uses frame 0 for an empty, unmarked tile and frame 1
                // otherwise. The cursor icon is drawn 11 pixels above the point.
                if (TowerMap.getTowerIndex(tilePos.x, tilePos.y) == -1 && !TowerMap.isMarked(tilePos.x, tilePos.y)) {

                    SpriteBank.drawSprite(g, 3, 0, tilePos.x * TowerMap.tileSize - offsetX,
                            tilePos.y * TowerMap.tileSize - offsetY);
                } else {

                    SpriteBank.drawSprite(g, 3, 1, tilePos.x * TowerMap.tileSize - offsetX,
                            tilePos.y * TowerMap.tileSize - offsetY);
                }

                SpriteBank.drawCentered(g, 0, modeTimer, pixelPos.x - offsetX, pixelPos.y - offsetY - 11);
                return;
            case 1:
                // modeTimer may still hold a frame from a sprite with more frames, so it is
                // clamped before drawing.
                if (modeTimer >= SpriteBank.getFrameCount(1)) {
                    modeTimer = SpriteBank.getFrameCount(1) - 1;
                }
                SpriteBank.drawCentered(g, 1, modeTimer, pixelPos.x - offsetX, pixelPos.y - offsetY - 11);
                return;
            case 2:

                SpriteBank.drawSprite(g, 3, 0, tilePos.x * TowerMap.tileSize - offsetX + 2,
                        tilePos.y * TowerMap.tileSize - offsetY + 2);
                int index;
                if ((index = TowerMap.getTowerIndex(tilePos.x, tilePos.y)) >= 0) {

                    Unit unit;
                    if ((unit = TowerMap.turrets[index]).owner == GameState.playerSide)
                        if (unit.level >= 10) {
                            // The grid is shared between calls, so it is cleared before each draw.
                            int r;
                            int j;
                            for (r = 0; r < 3; r++) {
                                for (j = 0; j < 4; j++) {
                                    highlightGrid[r][j] = 0;
                                }
                            }

                            // Each row fills p cells from the left with 1; powerLevel 3 gives
                            // 1,1,1,0. A negative powerCost with zero powerLevel instead fills all 4
                            // cells with 2. Rows 1 and 2 use the same rule with
                            // rangeLevel/rangeCost and rateLevel/rateCost, but only two cells.
                            int p = unit.powerLevel;
                            int cost;
                            if ((cost = unit.powerCost) < 0 && p == 0) {
                                for (r = 0; r < 4; r++) {
                                    highlightGrid[0][r] = 2;
                                }
                            } else {
                                for (r = 0; r < p; r++) {
                                    highlightGrid[0][r] = 1;
                                }
                            }
                            p = unit.rangeLevel;
                            if ((cost = unit.rangeCost) < 0 && p == 0) {
                                for (r = 0; r < 2; r++) {
                                    highlightGrid[1][r] = 2;
                                }
                            } else {
                                for (r = 0; r < p; r++) {
                                    highlightGrid[1][r] = 1;
                                }
                            }
                            p = unit.rateLevel;
                            if ((cost = unit.rateCost) < 0 && p == 0) {
                                for (r = 0; r < 2; r++) {
                                    highlightGrid[2][r] = 2;
                                }
                            } else {

                                for (r = 0; r < p; r++) {
                                    highlightGrid[2][r] = 1;
                                }
                            }

                            // The grid origin is 7 pixels right of the cursor and 18 above it.
                            // Cells are square, sized by the height of sprite 53. Rows 1 and 2
                            // draw only their first two columns.
                            cost = 0;
                            p = SpriteBank.getHeight(53);
                            offsetX = pixelPos.x - offsetX + 7;

                            offsetY = pixelPos.y - offsetY - 11 - 7;
                            for (r = 0; r < 3; r++) {
                                for (j = 0; j < 4; j++) {
                                    if (r == 0) {
                                        SpriteBank.drawSprite(g, 53, highlightGrid[r][j], offsetX + p * j, offsetY + p * r);
                                    } else {
                                        if (j < 2)
                                            SpriteBank.drawSprite(g, 53, highlightGrid[r][j], offsetX + p * j,
                                                    offsetY + p * r);
                                    }
                                }
                            }
                            // Subtracting 7 and adding 7 again puts the icon back at the cursor
                            // point, 11 pixels up.
                            SpriteBank.drawCentered(g, 2, modeTimer, offsetX - 7, offsetY + 7);
                            return;
                        }
                    return;
                }
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // A tile without flag 2 only gets the frame 1 highlight; the range preview is
                // drawn only on tiles that have it.
                if (!TowerMap.hasFlags(tilePos.x, tilePos.y, 2)) {

                    SpriteBank.drawSprite(g, 3, 1, tilePos.x * TowerMap.tileSize - offsetX,
                            tilePos.y * TowerMap.tileSize - offsetY);
                } else {

                    int icon = 0;
                    byte[][] chart;
                    switch (mode) {
                        case 10:

                            chart = Scout.rangeTableScout;
                            break;
                        case 11:
                            chart = Mage.rangeTableLevel4;
                            break;
                        case 12:
                            chart = Catapult.rangeTableLevel3;
                            break;
                        case 13:
                            chart = Tower.rangeTable2;
                            break;
                        case 14:
                            chart = Turret.rangeTable;
                            break;
                        default:
                            chart = Scout.rangeTableScout;
                            break;
                    }
                    int size;
                    // The chart is square and centred on the cursor tile. A 7x7 chart gives range
                    // 3, so cell (i,j) lands on tile (x-3+i, y-3+j); i runs along x and j along y.
                    // Negative entries are skipped.
                    int range = (size = chart.length) - 1 >> 1;
                    for (int i = 0; i < size; i++) {
                        for (int j = 0; j < size; j++) {
                            if (chart[i][j] >= 0) {
                                SpriteBank.drawSprite(g, 3, 0, (tilePos.x - range + i) * TowerMap.tileSize
                                        - offsetX, (tilePos.y - range + j) * TowerMap.tileSize - offsetY);
                            }
                        }
                    }

                    // The preview icon is centred on the tile, shifted 2 pixels up and left. A
                    // backdrop chosen by team is drawn 3 pixels lower, then the icon for the mode
                    // on top.
                    int screenX = tilePos.x * TowerMap.tileSize - offsetX - 2;
                    int screenY = tilePos.y * TowerMap.tileSize - offsetY - 2;
                    int spriteX = screenX + (TowerMap.tileSize >> 1);
                    int spriteY = screenY + (TowerMap.tileSize >> 1);

                    switch (mode) {
                        case 10:

                            icon = 16;
                            break;
                        case 11:

                            icon = 17;
                            break;
                        case 12:

                            icon = 11;
                            break;
                        case 13:

                            icon = 18;
                            break;
                        case 14:

                            icon = 19;
                            break;
                    }

                    int backdrop = 54;
                    if (GameState.playerSide.index == 0) {
                        backdrop = 55;
                    }
                    SpriteBank.drawCentered(g, backdrop, 0, spriteX, spriteY + 3);
                    SpriteBank.drawCentered(g, icon, 0, spriteX, spriteY);
                    return;
                }
                return;
        }
    }

    static {
        // Allocated once at class load, so the other methods use these objects without null
        // checks.
        Buttons.pixelPos = new Point();
        Buttons.tilePos = new Point();
        Buttons.screenPos = new Point();
        Buttons.hitArea = new Rect();
        Buttons.highlightGrid = new int[3][4];
    }
}
