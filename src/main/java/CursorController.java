import javax.microedition.lcdui.Graphics;

public final class CursorController
{
    /**
     * Map cursor's position in terms of pixels and tiles on the map grid
     * Since the cursor is only snapped to the actual grid tile under it in some states, these don't have to be the same
     */
    public static Point cursorPixel = new Point();
    public static Point cursorTile = new Point();

    /**
     * The current mode of the cursor
     * Modes 0 - 2 are also the cursor's sprite IDs; 10 - 14 place a unit
     */
    public static int cursorMode = 1;

    /**
     * The speed the cursor is moving
     */
    public static int moveStep;

    /**
     * Area around the last tap; a tap inside it counts as a selection
     */
    private static Rect tapArea = new Rect();

    /**
     * Variable used for animation of the cursor
     */
    public static int modeTimer = 0;

    /**
     * Set to true in the event that the screen needs to scroll/recenter to account for the cursor's position
     */
    public static boolean cameraDirty;

    /**
     * Upgrade levels shown next to the info cursor
     */
    private static int highlightGrid [][] = new int[3][4];

    /**
     * Initialize the cursor position
     * @param x - The X component of the cursor's initial position in pixels
     * @param y - The Y component of the cursor's initial position in pixels
     */
    public static void setCursor(int x, int y)
    {
        if(x <= 0 || y <= 0)
        {
            x = Display.screenWidth >> 1;
            y = Display.screenHeight >> 1;
        }
        cursorPixel.x = x;
        cursorPixel.y = y;
        cursorTile.x = x / LevelMap.TILE_SIZE;
        cursorTile.y = y / LevelMap.TILE_SIZE;
        moveStep = 0;
        cameraDirty = true;
        keyRepeat = 0;
    }

    /**
     * Move the cursor to a tapped position
     * @return whether the tap fell inside the area of the previous tap
     * @param x - The X component of the click, in pixels
     * @param y - The Y component of the click, in pixels
     */
    public static boolean selectAt(int x, int y)
    {
        boolean result = false;
        cursorPixel.x = x + Camera.view.left;
        cursorPixel.y = y + Camera.view.top;
        if (tapArea.contains(cursorPixel)) result = true;
        tapArea.setBounds(cursorPixel.x - 20, cursorPixel.y - 20, cursorPixel.x + 20, cursorPixel.y + 20);
        cameraDirty = true;
        return result;
    }

    /**
     * Frames to skip between cursor moves at the slower frame settings
     */
    private static int keyRepeat;

    /**
     * Frames until the tile-snapped cursor may step again
     */
    public static int cursorCooldown;

    /**
     * Respond to a key input relative to the CURSOR
     * Camera scrolling is handled by updateCursor()
     * @param key - The appropriate key ID
     */
    public static void handleKey(int key)
    {
        if(GameScreen.currentMap == null) return;
        if(key == 16 || key == 5)
        {
            LevelMap map = GameScreen.currentMap.level;
            switch(cursorMode)
            {
                case 0:
                    GameScreen.state = 4;
                    break;

                case 2:
                    int i = map.getTowerIndex(cursorTile.x, cursorTile.y);
                    if(i >= 0)
                    {
                        if(map.sprites.units[i].containerID == GameScreen.mapLayer)
                        {
                            if(map.sprites.units[i].unitType >= 10)
                            {
                                GameScreen.state = 8;
                                MenuScreen.selectedSlot = i;
                            }
                        }
                    }
                    break;

                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    GameScreen.state = 1;
                    GameScreen.currentMap.placeUnit(cursorMode, cursorTile.x, cursorTile.y, GameScreen.mapLayer);
                    cursorMode = 1;
                    break;
            }
        }
        if(key == 18)
        {
            cursorMode = 1;
            GameScreen.state = 1;
            updateCursor();
            return;
        }

        boolean move = true;
        if(Display.frameDelay != 24)
        {
            if(keyRepeat > 0)
            {
                keyRepeat--;
                move = false;
            }
            else
            {
                switch(Display.frameDelay)
                {
                    case 48:
                        keyRepeat = 2;
                        break;

                    case 96:
                        keyRepeat = 4;
                }
            }
        }
        switch(GameScreen.state)
        {
            case 1:
                switch(key)
                {
                    case 2:
                    case 12:
                        if(move) cursorPixel.y -= moveStep >> 1;
                        cameraDirty = true;
                        break;

                    case 8:
                    case 14:
                        if(move) cursorPixel.y += moveStep >> 1;
                        cameraDirty = true;
                        break;

                    case 4:
                    case 15:
                        if(move) cursorPixel.x -= moveStep >> 1;
                        cameraDirty = true;
                        break;

                    case 6:
                    case 13:
                        if(move) cursorPixel.x += moveStep >> 1;
                        cameraDirty = true;
                        break;
                }
                break;

            case 5:
                if ((cursorCooldown--) > 0) break;
                cursorCooldown = 8;
                switch(key)
                {
                    case 2:
                    case 12:
                        cursorTile.y--;
                        cursorPixel.y = cursorTile.y * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                        break;

                    case 8:
                    case 14:
                        cursorTile.y++;
                        cursorPixel.y = cursorTile.y * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                        break;

                    case 4:
                    case 15:
                        cursorTile.x--;
                        cursorPixel.x = cursorTile.x * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                        break;

                    case 6:
                    case 13:
                        cursorTile.x++;
                        cursorPixel.x = cursorTile.x * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                }
        }
    }

    /**
     * Clamp the cursor, scroll the camera to follow it and refresh the cursor mode
     */
    public static void updateCursor()
    {
        LevelMap map = GameScreen.currentMap.level;
        if(cameraDirty)
        {
            if(moveStep < 25) moveStep++;
            if(cursorPixel.y < Camera.bounds.top) cursorPixel.y = Camera.bounds.top;
            if(cursorPixel.x < Camera.bounds.left) cursorPixel.x = Camera.bounds.left;
            int maxY = ((Camera.bounds.bottom + Display.screenHeight) - 10);
            if(cursorPixel.y > maxY) cursorPixel.y = maxY;
            int maxX = ((Camera.bounds.right + Display.screenWidth) - 10);
            if(cursorPixel.x > maxX) cursorPixel.x = maxX;

            cursorTile.x = cursorPixel.x / LevelMap.TILE_SIZE;
            cursorTile.y = cursorPixel.y / LevelMap.TILE_SIZE;

            // Recenter the camera once the cursor nears the screen edge
            Point screenPos = new Point(cursorPixel.x - Camera.view.left, cursorPixel.y - Camera.view.top);
            if(screenPos.x < (GameScreen.viewWidth >> 3) || screenPos.x > GameScreen.viewWidth - (GameScreen.viewWidth >> 3)
                    || screenPos.y < GameScreen.viewHeight >> 3 || screenPos.y > GameScreen.viewHeight - (GameScreen.viewHeight >> 3))
                Camera.scrollTo(cursorPixel.x - (GameScreen.viewWidth >> 1),
                        cursorPixel.y - (GameScreen.viewHeight >> 1), true,false);

            cameraDirty = false;
        }
        else moveStep = 0;

        // Only in the plain cursor modes, not while placing a unit
        if(cursorMode < 3)
        {
            if(map.mapBounds.contains(cursorTile) && map.hasSpawnFlag(cursorTile.x, cursorTile.y)){
                // Buildable tile: mode 0, or mode 2 over one of our own towers
                cursorMode = 0;
                int targetSlot = map.getTowerIndex(cursorTile.x, cursorTile.y);
                if(targetSlot >= 0)
                {
                    if(map.sprites.units[targetSlot].containerID == GameScreen.mapLayer)
                    {
                        if(map.sprites.units[targetSlot].unitType >= 10) cursorMode = 2;
                    }
                }
            }else cursorMode = 1;

            if(modeTimer > 0)
            {
                modeTimer--;
                return;
            }
            modeTimer = SpriteAtlas.getSpriteFrameCount(cursorMode) - 1;
        }
    }

    public static void render(Graphics g)
    {
        int viewX = Camera.view.left;
        int viewY = Camera.view.top;
        LevelMap map = GameScreen.currentMap.level;
        switch (cursorMode)
        {
            case 0: // Still Cursor
                if (map.getTowerIndex(cursorTile.x, cursorTile.y) == -1 && !map.isReserved(cursorTile.x, cursorTile.y))
                    SpriteAtlas.drawSpriteRaw(g, 3, 0,
                            (cursorTile.x * LevelMap.TILE_SIZE) - viewX, (cursorTile.y * LevelMap.TILE_SIZE) - viewY);
                else SpriteAtlas.drawSpriteRaw(g, 3, 1,
                        (cursorTile.x * LevelMap.TILE_SIZE) - viewX, (cursorTile.y * LevelMap.TILE_SIZE) - viewY);
                SpriteAtlas.drawSpriteAligned(g, 0, modeTimer, cursorPixel.x - viewX, cursorPixel.y - viewY - 11);
                break;

            case 1:
                if(modeTimer >= SpriteAtlas.getSpriteFrameCount(1))
                    modeTimer = SpriteAtlas.getSpriteFrameCount(1)-1;
                SpriteAtlas.drawSpriteAligned(g, 1, modeTimer, cursorPixel.x - viewX, cursorPixel.y - viewY - 11);
                break;

            case 2:

                SpriteAtlas.drawSpriteRaw(g, 3, 0,
                        (cursorTile.x * LevelMap.TILE_SIZE) - viewX + 2, (cursorTile.y * LevelMap.TILE_SIZE) - viewY + 2);
                int index = map.getTowerIndex(cursorTile.x, cursorTile.y);
                if(index < 0) break;
                else if(map.sprites.units[index].containerID != GameScreen.mapLayer) break;
                else if(map.sprites.units[index].unitType < 10) break;
                // Upgrade grid: row 0 has four cells, rows 1 and 2 have two
                // 1 marks a bought level, 2 marks a stat that can't be upgraded
                for(int row = 0; row < 3; row++){
                    for(int j = 0; j < 4; j++) highlightGrid[row][j] = 0;
                }

                int level = map.sprites.units[index].bountyLevel;
                int cost = map.sprites.units[index].bounty;
                if(cost < 0 && level == 0)
                {
                    for(int j = 0; j < 4; j++) highlightGrid[0][j] = 2;
                }
                else
                {
                    for(int j = 0; j < level; j++) highlightGrid[0][j] = 1;
                }

                level = map.sprites.units[index].energyLevel;
                cost = map.sprites.units[index].maxEnergy;
                if(cost < 0 && level == 0)
                {
                    for(int j = 0; j < 2; j++) highlightGrid[1][j] = 2;
                }
                else
                {
                    for(int j = 0; j < level; j++) highlightGrid[1][j] = 1;
                }

                level = map.sprites.units[index].bonusLevel;
                cost = map.sprites.units[index].bonus;
                if(cost < 0 && level == 0)
                {
                    for(int j = 0; j < 2; j++) highlightGrid[2][j] = 2;
                }
                else
                {
                    for(int j = 0; j < level; j++) highlightGrid[2][j] = 1;
                }

                int cellSize = SpriteAtlas.getSpriteHeight(61);
                // Top-left corner of the grid, beside the cursor
                int gridX = cursorPixel.x - viewX;
                int gridY = cursorPixel.y - viewY - 11;
                gridX += 7;
                gridY -= 7;

                for(int row = 0; row < 3; row++){
                    for(int column = 0; column < 4; column++){
                        if(row == 0){
                            SpriteAtlas.drawSpriteRaw(g, 61,
                                    highlightGrid[row][column], gridX + (cellSize * column), gridY + (cellSize * row));
                            continue;
                        }

                        if(column >= 2) break;
                        SpriteAtlas.drawSpriteRaw(g, 61, highlightGrid[row][column],
                                gridX + (cellSize * column), gridY + (cellSize * row));
                    }
                }
                SpriteAtlas.drawSpriteAligned(g, 2, modeTimer, gridX - 7, gridY + 7);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: // All cursor states which lay a unit
                if(!map.hasFlag(cursorTile.x, cursorTile.y, 2)){
                    SpriteAtlas.drawSpriteRaw(g, 3, 1,
                            (cursorTile.x * LevelMap.TILE_SIZE) - viewX, (cursorTile.y * LevelMap.TILE_SIZE) - viewY);
                    return;
                }

                byte shape [][] = CannonTower.placementA;
                switch(cursorMode)
                {
                    case 10:
                        shape = CannonTower.placementA;
                        break;

                    case 11:
                        shape = Tower.shape4;
                        break;

                    case 12:
                        shape = Tower2.shapeTable3;
                        break;

                    case 13:
                        shape = Cannon.placementShape;
                        break;

                    case 14:
                        shape = Trap.shape;
                }

                int half = shape.length - 1;
                half >>= 1;
                for(int y = 0; y < shape.length; y++)
                {
                    for(int x = 0; x < shape.length; x++)
                    {
                        if(shape[x][y] < 0) continue;
                        SpriteAtlas.drawSpriteRaw(g, 3, 0,
                                ((cursorTile.x-half+x) * LevelMap.TILE_SIZE) - viewX,
                                ((cursorTile.y-half+y) * LevelMap.TILE_SIZE) - viewY);
                    }
                }
                int cellX = cursorTile.x * LevelMap.TILE_SIZE;
                cellX -= viewX + 2;
                int cellY = cursorTile.y * LevelMap.TILE_SIZE;
                cellY -= viewY + 2;
                int centerX = cellX + (LevelMap.TILE_SIZE >> 1);
                int centerY = cellY + (LevelMap.TILE_SIZE >> 1);
                int sprite = 0;
                switch(cursorMode){
                    case 10:
                        sprite = 20;
                        break;

                    case 11:
                        sprite = 21;
                        break;

                    case 12:
                        sprite = 15;
                        break;

                    case 13:
                        sprite = 22;
                        break;

                    case 14:
                        sprite = 23;
                }
                SpriteAtlas.drawSpriteAligned(g, 34, 0, centerX, centerY);
                SpriteAtlas.drawSpriteAligned(g, sprite, 0, centerX, centerY);
                break;
            default:
                break;
        }
    }
}
