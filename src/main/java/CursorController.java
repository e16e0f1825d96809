import javax.microedition.lcdui.Graphics;

public final class CursorController
{
    /**
     * Map cursor's position in terms of pixels and tiles on the map grid
     * Since the cursor is only snapped to the actual grid tile under it in some states, these don't have to be the same
     */
    public static GridPoint cursorPixel = new GridPoint();
    public static GridPoint cursorTile = new GridPoint();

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
    private static Rect cameraBounds = new Rect();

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
     * @param iX - The X component of the cursor's initial position in pixels
     * @param iY - The Y component of the cursor's initial position in pixels
     */
    public static void setCursor(int iX, int iY)
    {
        if(iX <= 0 || iY <= 0)
        {
            iX = Display.screenWidth >> 1;
            iY = Display.screenHeight >> 1;
        }
        cursorPixel.posX = iX;
        cursorPixel.posY = iY;
        cursorTile.posX = iX / LevelMap.TILE_SIZE;
        cursorTile.posY = iY / LevelMap.TILE_SIZE;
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
        cursorPixel.posX = x + Camera.view.left;
        cursorPixel.posY = y + Camera.view.top;
        if (cameraBounds.contains(cursorPixel)) result = true;
        cameraBounds.setBounds(cursorPixel.posX - 20, cursorPixel.posY - 20, cursorPixel.posX + 20, cursorPixel.posY + 20);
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
                    int i = map.getTowerIndex(cursorTile.posX, cursorTile.posY);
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
                    GameScreen.currentMap.placeUnit(cursorMode, cursorTile.posX, cursorTile.posY, GameScreen.mapLayer);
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
                        if(move) cursorPixel.posY -= moveStep >> 1;
                        cameraDirty = true;
                        break;

                    case 8:
                    case 14:
                        if(move) cursorPixel.posY += moveStep >> 1;
                        cameraDirty = true;
                        break;

                    case 4:
                    case 15:
                        if(move) cursorPixel.posX -= moveStep >> 1;
                        cameraDirty = true;
                        break;

                    case 6:
                    case 13:
                        if(move) cursorPixel.posX += moveStep >> 1;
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
                        cursorTile.posY--;
                        cursorPixel.posY = cursorTile.posY * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                        break;

                    case 8:
                    case 14:
                        cursorTile.posY++;
                        cursorPixel.posY = cursorTile.posY * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                        break;

                    case 4:
                    case 15:
                        cursorTile.posX--;
                        cursorPixel.posX = cursorTile.posX * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                        break;

                    case 6:
                    case 13:
                        cursorTile.posX++;
                        cursorPixel.posX = cursorTile.posX * LevelMap.TILE_SIZE;
                        cameraDirty = true;
                }
        }
    }

    /**
     * Clamp the cursor, scroll the camera to follow it and refresh the cursor mode
     */
    public static void updateCursor()
    {
        LevelMap l = GameScreen.currentMap.level;
        if(cameraDirty)
        {
            if(moveStep < 25) moveStep++;
            if(cursorPixel.posY < Camera.bounds.top) cursorPixel.posY = Camera.bounds.top;
            if(cursorPixel.posX < Camera.bounds.left) cursorPixel.posX = Camera.bounds.left;
            int bY_1 = ((Camera.bounds.bottom + Display.screenHeight) - 10);
            if(cursorPixel.posY > bY_1) cursorPixel.posY = bY_1;
            int bX_1 = ((Camera.bounds.right + Display.screenWidth) - 10);
            if(cursorPixel.posX > bX_1) cursorPixel.posX = bX_1;

            cursorTile.posX = cursorPixel.posX / LevelMap.TILE_SIZE;
            cursorTile.posY = cursorPixel.posY / LevelMap.TILE_SIZE;

            // Recenter the camera once the cursor nears the screen edge
            GridPoint r_1 = new GridPoint(cursorPixel.posX - Camera.view.left, cursorPixel.posY - Camera.view.top);
            if(r_1.posX < (GameScreen.viewWidth >> 3) || r_1.posX > GameScreen.viewWidth - (GameScreen.viewWidth >> 3)
                    || r_1.posY < GameScreen.viewHeight >> 3 || r_1.posY > GameScreen.viewHeight - (GameScreen.viewHeight >> 3))
                Camera.scrollTo(cursorPixel.posX - (GameScreen.viewWidth >> 1),
                        cursorPixel.posY - (GameScreen.viewHeight >> 1), true,false);

            cameraDirty = false;
        }
        else moveStep = 0;

        // Only in the plain cursor modes, not while placing a unit
        if(cursorMode < 3)
        {
            if(l.mapBounds.contains(cursorTile) && l.hasSpawnFlag(cursorTile.posX, cursorTile.posY)){
                // Buildable tile: mode 0, or mode 2 over one of our own towers
                cursorMode = 0;
                int targetSlot = l.getTowerIndex(cursorTile.posX, cursorTile.posY);
                if(targetSlot >= 0)
                {
                    if(l.sprites.units[targetSlot].containerID == GameScreen.mapLayer)
                    {
                        if(l.sprites.units[targetSlot].unitType >= 10) cursorMode = 2;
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

    public static void render(Graphics b)
    {
        int campX = Camera.view.left;
        int campY = Camera.view.top;
        LevelMap l = GameScreen.currentMap.level;
        switch (cursorMode)
        {
            case 0: // Still Cursor
                if (l.getTowerIndex(cursorTile.posX, cursorTile.posY) == -1 && !l.isReserved(cursorTile.posX, cursorTile.posY))
                    SpriteAtlas.drawSpriteRaw(b, 3, 0,
                            (cursorTile.posX * LevelMap.TILE_SIZE) - campX, (cursorTile.posY * LevelMap.TILE_SIZE) - campY);
                else SpriteAtlas.drawSpriteRaw(b, 3, 1,
                        (cursorTile.posX * LevelMap.TILE_SIZE) - campX, (cursorTile.posY * LevelMap.TILE_SIZE) - campY);
                SpriteAtlas.drawSpriteAligned(b, 0, modeTimer, cursorPixel.posX - campX, cursorPixel.posY - campY - 11);
                break;

            case 1:
                if(modeTimer >= SpriteAtlas.getSpriteFrameCount(1))
                    modeTimer = SpriteAtlas.getSpriteFrameCount(1)-1;
                SpriteAtlas.drawSpriteAligned(b, 1, modeTimer, cursorPixel.posX - campX, cursorPixel.posY - campY - 11);
                break;

            case 2:

                SpriteAtlas.drawSpriteRaw(b, 3, 0,
                        (cursorTile.posX * LevelMap.TILE_SIZE) - campX + 2, (cursorTile.posY * LevelMap.TILE_SIZE) - campY + 2);
                int ti = l.getTowerIndex(cursorTile.posX, cursorTile.posY);
                if(ti < 0) break;
                else if(l.sprites.units[ti].containerID != GameScreen.mapLayer) break;
                else if(l.sprites.units[ti].unitType < 10) break;
                // Upgrade grid: row 0 has four cells, rows 1 and 2 have two
                // 1 marks a bought level, 2 marks a stat that can't be upgraded
                for(int ot = 0; ot < 3; ot++){
                    for(int j = 0; j < 4; j++) highlightGrid[ot][j] = 0;
                }

                int sie = l.sprites.units[ti].bountyLevel;
                int ra = l.sprites.units[ti].bounty;
                if(ra < 0 && sie == 0)
                {
                    for(int j = 0; j < 4; j++) highlightGrid[0][j] = 2;
                }
                else
                {
                    for(int j = 0; j < sie; j++) highlightGrid[0][j] = 1;
                }

                sie = l.sprites.units[ti].energyLevel;
                ra = l.sprites.units[ti].maxEnergy;
                if(ra < 0 && sie == 0)
                {
                    for(int j = 0; j < 2; j++) highlightGrid[1][j] = 2;
                }
                else
                {
                    for(int j = 0; j < sie; j++) highlightGrid[1][j] = 1;
                }

                sie = l.sprites.units[ti].bonusLevel;
                ra = l.sprites.units[ti].bonus;
                if(ra < 0 && sie == 0)
                {
                    for(int j = 0; j < 2; j++) highlightGrid[2][j] = 2;
                }
                else
                {
                    for(int j = 0; j < sie; j++) highlightGrid[2][j] = 1;
                }

                int iteri = 0;
                int stepper = SpriteAtlas.getSpriteHeight(61);
                // Top-left corner of the grid, beside the cursor
                int ovCPX = cursorPixel.posX - campX;
                int ovCPY = cursorPixel.posY - campY - 11;
                ovCPX += 7;
                ovCPY -= 7;

                for(int drX = 0; drX < 3; drX++){
                    for(int drY = 0; drY < 4; drY++){
                        if(drX == 0){
                            SpriteAtlas.drawSpriteRaw(b, 61,
                                    highlightGrid[drX][drY], ovCPX + (stepper * drY), ovCPY + (stepper * drX));
                            continue;
                        }

                        if(drY >= 2) break;
                        SpriteAtlas.drawSpriteRaw(b, 61, highlightGrid[drX][drY],
                                ovCPX + (stepper * drY), ovCPY + (stepper * drX));
                    }
                }
                SpriteAtlas.drawSpriteAligned(b, 2, modeTimer, ovCPX - 7, ovCPY + 7);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: // All cursor states which lay a unit
                if(!l.hasFlag(cursorTile.posX, cursorTile.posY, 2)){
                    SpriteAtlas.drawSpriteRaw(b, 3, 1,
                            (cursorTile.posX * LevelMap.TILE_SIZE) - campX, (cursorTile.posY * LevelMap.TILE_SIZE) - campY);
                    return;
                }

                byte cA [][] = CannonTower.placementA;
                switch(cursorMode)
                {
                    case 10:
                        cA = CannonTower.placementA;
                        break;

                    case 11:
                        cA = Tower.shape4;
                        break;

                    case 12:
                        cA = Tower2.shapeTable3;
                        break;

                    case 13:
                        cA = Cannon.placementShape;
                        break;

                    case 14:
                        cA = Trap.shape;
                }

                int DIM = cA.length - 1;
                DIM >>= 1;
                for(int Y = 0; Y < cA.length; Y++)
                {
                    for(int X = 0; X < cA.length; X++)
                    {
                        if(cA[X][Y] < 0) continue;
                        SpriteAtlas.drawSpriteRaw(b, 3, 0,
                                ((cursorTile.posX-DIM+X) * LevelMap.TILE_SIZE) - campX,
                                ((cursorTile.posY-DIM+Y) * LevelMap.TILE_SIZE) - campY);
                    }
                }
                int CPX = cursorTile.posX * LevelMap.TILE_SIZE;
                CPX -= campX + 2;
                int CPY = cursorTile.posY * LevelMap.TILE_SIZE;
                CPY -= campY + 2;
                int _CPX = CPX + (LevelMap.TILE_SIZE >> 1);
                int _CPY = CPY + (LevelMap.TILE_SIZE >> 1);
                int id = 0;
                switch(cursorMode){
                    case 10:
                        id = 20;
                        break;

                    case 11:
                        id = 21;
                        break;

                    case 12:
                        id = 15;
                        break;

                    case 13:
                        id = 22;
                        break;

                    case 14:
                        id = 23;
                }
                SpriteAtlas.drawSpriteAligned(b, 34, 0, _CPX, _CPY);
                SpriteAtlas.drawSpriteAligned(b, id, 0, _CPX, _CPY);
                break;
            default:
                break;
        }
    }
}
