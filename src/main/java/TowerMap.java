import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TowerMap {
    /**
     * Counts how many times the constructor has run; the constructor increments it and nothing in
     * this class reads it.
     */
    public static int instanceCount;

    /**
     * Number of finished update calls. It is 0 only on the first frame, which triggers
     * startFirstWave, and updateWave compares it for exact equality with WaveState.nextWaveAt.
     */
    public int updateCount;
    /**
     * Tile edge in pixels. The half and quarter values are worked out once, when the class is
     * initialised (24 gives 12 and 6), so assigning tileSize later does not change them.
     */
    public static int tileSize = 24, halfTileSize = TowerMap.tileSize >> 1, quarterTileSize = TowerMap.tileSize >> 2;
    /**
     * Map size in tiles, with left and top at 0. Because of that, loops use right and bottom
     * directly as the column and row counts; a 20 by 15 map is stored as (0, 0, 20, 15).
     */
    public static Rect mapBounds;
    /**
     * Map size in pixels, tile counts times tileSize; render compares it with the screen to decide
     * whether border bars are needed.
     */
    public Rect pixelBounds;
    /**
     * Set by update when a side's countdown reaches 0, or to the player's side in load mode 0 from
     * wave 25 on. Once it is non-null, update returns before any wave, unit or effect work, except
     * in load mode 2.
     */
    public LevelState winner = null;
    public int sideCount = 2;
    /**
     * Index 0 is the left side and index 1 the right side; the info layer ids 0 to 3 pick a side
     * by this index, and the player always gets sides[1].
     */
    public LevelState[] sides;
    /**
     * Turret slots shared by both sides. Values in towerIndexGrid, the result of tryPlace and the
     * argument of releaseTurret all index this array. The constructor sizes it to 150, or 300
     * outside load mode 0.
     */
    public static Unit[] turrets;

    // counter of placed turrets, in range of 0..turrets.length
    public int turretCount = 0;
    
    /**
     * Ground tile ids indexed [column][row], relative to the ground tileset's first gid; loadMap
     * may replace some of them with randomized ids, and drawGroundTiles draws them from sprite
     * bank 4.
     */
    public static int[][] groundTiles;
    /**
     * Turret index for each tile, or -1 when no turret stands there. loadMap refills it with -1 on
     * each load, and tryPlace and canBuildAt refuse any tile whose entry is not -1.
     */
    public static int[][] towerIndexGrid;
    /**
     * Bit flags per tile built from the constants below. loadMap first reads the info layer's tile
     * ids into this array and then overwrites each cell with flags.
     */
    public static int[][] tileFlags;
    
    /**
     * Free indices into effects. spawnEffect pops one per started effect and drops the request
     * when the pop is negative.
     */
    public IndexPool effectSlots;
    public Effect2[] effects;
    
    /**
     * Cap on type-2 effects, set again from Screen.detailLevel on each update (0, 5, 40 or 80).
     */
    public int maxEffects = 80;
    /**
     * Number of type-2 effects accepted so far; spawnEffect increments it and compares it with
     * maxEffects.
     */
    public int effectsBuilt = 0;
    
    /**
     * Free indices into bonusEffects; null together with bonusEffects when settings[7] is 1.
     */
    public IndexPool bonusEffectSlots;
    public Effect2[] bonusEffects;

    /**
     * Free indices into missiles; addMissile pops one per launch and drops the launch when the
     * pool returns -1.
     */
    public IndexPool missileSlots;
    public Missile[] missiles;
    
    /**
     * One Decoration per objects-layer tile whose relative id is 0, in row order; it stays null
     * when the map has no such tile.
     */
    public Decoration[] trees;

    /**
     * Flag bits combined in tileFlags. AVAILABLE is the empty value, MARKED excludes a tile from
     * building, RESERVED comes from info id 7, IMPASSABLE blocks both sides, BLOCKED_Y blocks side
     * 0 only and BLOCKED_N blocks side 1 only. Info id 7 sets RESERVED and IMPASSABLE, giving the
     * value 6.
     */
    private static final int AVAILABLE = 0;
    private static final int MARKED = 1;
    private static final int RESERVED = 2;
    private static final int IMPASSABLE = 4;
    private static final int BLOCKED_Y = 8;
    private static final int BLOCKED_N = 16;


    public static final int[] sideTileIds = {
        8, 33, 34, 44, 43, 42, 41, 40
    };
    public static final int[] borderTileIds = {
        17, 45, 46, 47, 48
    };


    /**
     * Screen area inside the border bars. It starts as the whole screen, render narrows it when
     * the map is smaller than the screen, and drawScreenFrame draws the frame along it.
     */
    public Rect screenBounds;

    /**
     * Lets saveGame show its hint message at most once per TowerMap instance.
     */
    private boolean hintPending = true;

    
    /**
     * Creates the effect, missile and turret pools and both sides of the map.
     * The map itself is loaded by loadMap().
     */
    public TowerMap() {
        instanceCount++;

        // Both bounds start with a right and bottom of -1, so the map has no real size until
        // loadMap sets one.
        mapBounds = new Rect(0, 0, -1, -1);
        pixelBounds = new Rect(0, 0, -1, -1);

        sideCount = 2;
        winner = null;

        int maxTurretCount;
        int i;

        // create structurally related objects
        maxTurretCount = 150;

        int maxAmount = 80;
        // With settings[7] == 1, the general pool shrinks to 40 and there is no bonus pool, so
        // bonusEffects stays null. The same setting also turns off ground randomization in
        // loadMap.
        if (GameState.settings[7] == 1) {
            maxAmount = 40;
        }

        // Every effect slot is pushed to the pool here, so all slots start out free.
        effects = new Effect2[maxAmount];
        effectSlots = new IndexPool(maxAmount);
        for (i = 0; i < effects.length; i++) {
            effects[i] = new Effect2(i);
            effectSlots.push(i);
        }
        if (GameState.settings[7] == 0) {
            maxAmount = 30;
            bonusEffects = new Effect2[maxAmount];
            bonusEffectSlots = new IndexPool(maxAmount);
            for (i = 0; i < bonusEffects.length; i++) {
                bonusEffects[i] = new Effect2(i);
                bonusEffectSlots.push(i);
            }

        }

        // The update and render loops run over exactly 50 missiles, so this size and those loops
        // must change together.
        missiles = new Missile[50];
        missileSlots = new IndexPool(50);
        for (i = 0; i < 50; i++) {
            missiles[i] = new Missile(this, i);
            missileSlots.push(i);
        }

        sides = new LevelState[sideCount];

        // In load mode 0 only sides[0] is built with true as the second argument; in the other
        // modes both sides get true and the turret pool doubles to 300 slots.
        if (GameState.loadMode == 0) {
            turrets = new Unit[maxTurretCount];

            sides[0] = new LevelState(0, true);
            sides[1] = new LevelState(1, false);

            GameState.playerSide = sides[1]; // right side is player's
            GameState.enemySide = sides[0];
        } else {
            turrets = new Unit[2 * maxTurretCount];

            sides[0] = new LevelState(0, true);
            sides[1] = new LevelState(1, true);

            GameState.playerSide = sides[1]; // right side is player's
            GameState.enemySide = sides[0];

        }

        // The frame bounds start at the full screen size; render shrinks them later if the map is
        // smaller than the screen.
        screenBounds = new Rect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    /**
     * 
     * @param mapTMX resource path of the TMX map
     * @return true if the map was loaded successfully, false otherwise
     */
    public final boolean loadMap(String mapTMX) {
        String mapContents;
        if ((mapContents = readResource(mapTMX)) == null) {
            return false;
        }

        // parseAttribute returns the first matching attribute in the whole text, so these values
        // come from the first width and height in the file. A missing or malformed value makes it
        // throw instead of returning.
        int mw = parseAttribute(mapContents, "width");
        int mh = parseAttribute(mapContents, "height");

        mapBounds.set(0, 0, mw, mh);
        // For example, a 20 by 15 map with 24-pixel tiles gives 480 by 360 pixels.
        pixelBounds.set(0, 0, mapBounds.right * tileSize, mapBounds.bottom * tileSize);

        // A map with no width or height is rejected before any layer is parsed, so the grids are
        // left as the previous load had them.
        if (mapBounds.right <= 0 || mapBounds.bottom <= 0) {
            return false;
        }

        // see if ground tiles need randomization
        groundTiles = parseLayer(mapContents, "ground");
        int gx, gy;

        if (GameState.settings[7] == 0) {
            for (gx = 0; gx < mapBounds.width; gx++) {
                for (gy = 0; gy < mapBounds.height; gy++) {
                    // Each matched id is replaced by the frame count of sprite bank 4 plus a
                    // random offset. For example, with a frame count of 20, id 16 and a roll of
                    // 17, the tile becomes 37. For id 8, a roll of 10 keeps the tile as it is.
                    // This loop uses width and height where the other loops use right and bottom.
                    int randGid, gid = groundTiles[gx][gy];

                    switch(gid) {
                        case 8:
                            if ((randGid = MathUtil.randomRange(8, 10)) != 10) {
                                groundTiles[gx][gy] = SpriteBank.getFrameCount(4) + randGid;
                            }
                            break;
                        case 11:
                            groundTiles[gx][gy] = SpriteBank.getFrameCount(4) + MathUtil.randomRange(0, 7) ;
                            break;
                        case 16:
                            groundTiles[gx][gy] = SpriteBank.getFrameCount(4) +  MathUtil.randomRange(15, 19);
                            break;
                        case 17:
                            groundTiles[gx][gy] = SpriteBank.getFrameCount(4) +  MathUtil.randomRange(20, 23);
                            break;
                        case 18:
                            groundTiles[gx][gy] = SpriteBank.getFrameCount(4) +  MathUtil.randomRange(10, 14) ;
                            break;
                    }
                }
            }
        }

        tileFlags = parseLayer(mapContents, "info");

        int tileGid;
        for (gx = 0; gx < mapBounds.right; gx++) {
            for (gy = 0; gy < mapBounds.bottom; gy++) {
                // Each cell is read first and then cleared before the switch, so the
                // setOccupancyFlag calls below OR their bits into an empty value and no raw layer
                // id stays in tileFlags.
                tileGid = tileFlags[gx][gy];
                
                // init the map
                tileFlags[gx][gy] = AVAILABLE;
                
                // Ids 0 and 1 pick the side directly and ids 2 and 3 pick it after subtracting 2.
                // For example, id 3 at (5, 7) sets the start of sides[1]. Ids 4 to 7 turn into
                // flag bits, and any other id leaves the tile AVAILABLE.
                switch (tileGid) {
                case 0: // marker of the left side
                case 1: // marker of the right side
                    sides[tileGid].addMarker(gx, gy);
                    break;
                case 2: // start of the left side
                case 3: // start of the right side
                    sides[tileGid - 2].setStart(gx, gy);
                    break;
                case 4: // impassable for both sides
                    setOccupancyFlag(gx, gy, -1, true);                     
                    break;
                case 5: // blocked for the left side
                    setOccupancyFlag(gx, gy, 0, true);
                    break;
                case 6: // blocked for the right side
                    setOccupancyFlag(gx, gy, 1, true);
                    break;                        
                case 7: // reserved and impassable
                    tileFlags[gx][gy] |= RESERVED;
                    setOccupancyFlag(gx, gy, -1, true);
                    break;
                default:
                    break;
                }
            }
        }

        // see if trees exist on this map
        int[][] objectGids;

        int x, y;        
        // In the objects layer, a tile id equal to the tileset's first gid (relative id 0) marks a
        // tree. The first pass only counts them so the second pass can fill an array of exactly
        // that size.
        objectGids = parseLayer(mapContents, "objects");

        int treeCount = 0;
        for (y = 0; y < mapBounds.bottom; y++) {
            for (x = 0; x < mapBounds.right; x++) {
                if (objectGids[x][y] == 0) {
                    treeCount++;
                }
            }
        }
        new StringBuffer().append("Trees found =").append(treeCount).toString();

        if (trees == null && treeCount > 0) {
            trees = new Decoration[treeCount];            
        }
                
        int treeX, treeY;
        int i = 0;
        for (y = 0; y < mapBounds.bottom; y++) {
            for (x = 0; x < mapBounds.right; x++) {
                if (objectGids[x][y] == 0 && trees != null) {
                    // Trees sit at the top-left pixel of their tile; tile (3, 2) gives (72, 48).
                    treeX = tileSize * x;
                    treeY = tileSize * y;
                    MathUtil.randomRange(3, 5);
                    trees[i] = new Decoration(treeX, treeY);
                    i++;
                }
            }
        }

        // set up the tile lookup table
        towerIndexGrid = new int[mapBounds.right][mapBounds.bottom];
        for (y = 0; y < mapBounds.bottom; y++) {
            for (x = 0; x < mapBounds.right; x++) {
                towerIndexGrid[x][y] = -1;
            }
        }

        // Each side loads only after tileFlags and towerIndexGrid exist, so anything it places or
        // checks sees this map's grids.
        for (i = 0; i < sideCount; i++) {
            sides[i].load(this);
        }

        // place default turrets where the ground layer has tiles 12 and 13
        for (x = 0; x < mapBounds.right; x++) {
            for (y = 0; y < mapBounds.bottom; y++) {
                // Ids 12 and 13 are not among the randomized ids, so these tiles are still
                // original here. Type 10 turrets go to sides[0] on 12 and to sides[1] on 13,
                // placed without cost.
                if (groundTiles[x][y] == 12) {
                    tryPlace(10, x, y, sides[0], false);
                }
                if (groundTiles[x][y] == 13) {
                    tryPlace(10, x, y, sides[1], false);
                }
            }
        }
        
        checkSides();
                
        // A saved game is restored only in load mode 0 and when settings[5] is not negative;
        // saveGame writes loadArg into settings[5] each time it saves.
        if (GameState.loadMode == 0) {
            if (GameState.settings[5] >= 0) {
                loadGame();
            }
        }

        return true;
    }

    /**
     * The unit stays in the array with alive set to false, so update and render skip it. Its owner
     * gets the index back through release.
     */
    public static void releaseTurret(int turretIndex) {
        Unit unit;
        unit = TowerMap.turrets[turretIndex];
        unit.alive = false;

        LevelState placer = unit.owner;
        placer.release(turretIndex);
        // This decrement pairs with waves.pendingCount++ in updateSide. A wave can only end once
        // every unit placed in it has been released.
        placer.waves.pendingCount--;
    }

    /**
     * Places a tower for the side with the given index (0 or 1), charging its cost. It returns the
     * new turret index, or -1 when the tile is off the map, taken or marked, or when the side
     * refuses the placement.
     */
    public final int placeTower(int type, int plotX, int plotY, int side) {
        return tryPlace(type, plotX, plotY, sides[side], true);
    }
    /**
     * Checks only map bounds, an empty towerIndexGrid entry and the MARKED bit; unlike canBuildAt
     * it does not look at the blocked bits. payCost is false for map defaults and restored
     * turrets.
     */
    private int tryPlace(int type, int plotX, int plotY, LevelState side, boolean payCost) {
        if (!mapBounds.contains(plotX, plotY)) {
            return -1;
        }
        
        if (towerIndexGrid[plotX][plotY] == -1 && !hasFlags(plotX, plotY, MARKED)) {
            return side.placeAt(type, plotX, plotY, payCost);
        }
        return -1;
    }

    // checks that every side is solvable
    private boolean checkSides() {
        boolean solvable;
        for (byte i = 0; i < sideCount; i++) {
            solvable = sides[i].isSolvable();
            if (!solvable) {
                return false;
            }
        }

        return true;
    }

    /**
     * Off-map tiles and IMPASSABLE tiles block every side. Otherwise side 0 is blocked by
     * BLOCKED_Y and side 1 by BLOCKED_N, and any other side index counts as blocked. For example,
     * a tile with flags 8 blocks side 0 but not side 1.
     */
    public static final boolean isBlockedFor(int x, int y, LevelState side) {
        if (!mapBounds.contains(x, y)) {
            return true;
        }

        if ((tileFlags[x][y] & IMPASSABLE) == IMPASSABLE) {
            return true;
        }
        
        switch (side.index) {
            case 0:
                if ((tileFlags[x][y] & BLOCKED_Y) == BLOCKED_Y) {
                    return true;
                }
                break;
            case 1:
                if ((tileFlags[x][y] & BLOCKED_N) == BLOCKED_N) {
                    return true;
                }
                break;
            default:
                return true;
        }

        return false;
    }


    /**
     * Side 0 maps to BLOCKED_Y, side 1 to BLOCKED_N and any other value, such as the -1 used by
     * loadMap, to IMPASSABLE. Clearing removes only that one bit, so MARKED and RESERVED survive.
     * Off-map tiles are ignored.
     */
    public static final void setOccupancyFlag(int x, int y, int side, boolean occupied) {
        if (!mapBounds.contains(x, y)) {
            return;
        }

        if (occupied) {
            switch(side) {
                case 0:
                    tileFlags[x][y] |= BLOCKED_Y;
                    break;
                case 1:
                    tileFlags[x][y] |= BLOCKED_N;
                    break;
                default:
                    tileFlags[x][y] |= IMPASSABLE;
                    break;
            }
        } else {
            switch(side) {
                case 0:
                    tileFlags[x][y] &= ~BLOCKED_Y;
                    break;
                case 1:
                    tileFlags[x][y] &= ~BLOCKED_N;
                    break;
                default:
                    tileFlags[x][y] &= ~IMPASSABLE;
                    break;
            }
        }
    }

    /**
     * Returns -1 for off-map tiles instead of throwing.
     */
    public final static int getGroundTile(int x, int y) {
        if (mapBounds.contains(x, y)) {
            return groundTiles[x][y];
        } else {
            return -1;
        }
    }


    /**
     * Writes outside the map are silently ignored.
     */
    public final static void setGroundTile(int x, int y, int tileId) {
        if (mapBounds.contains(x, y)) {
            groundTiles[x][y] = tileId;
        }
    }


    /**
     * Off-map tiles count as unmarked.
     */
    public static final boolean isMarked(int x, int y) {
        if (mapBounds.contains(x, y)) {
            return ((tileFlags[x][y] & MARKED) == MARKED);
        } else {
            return false;
        }
    }


    /**
     * Off-map tiles are ignored, and the other flag bits of the tile are kept.
     */
    public static final void setMarked(int x, int y, boolean marked) {
        if (mapBounds.contains(x, y)) {
            if (marked) {
                tileFlags[x][y] |= MARKED;
            } else {
                tileFlags[x][y] &= ~MARKED;
            }
        }
    }


    /**
     * Checks the bounds by hand instead of through contains. It returns -1 both for off-map tiles
     * and for empty tiles, so callers cannot tell the two apart.
     */
    public final static int getTowerIndex(int x, int y) {
        if (x < mapBounds.left || x >= mapBounds.right || y < mapBounds.top || y >= mapBounds.bottom) {
            return -1;
        }
        
        return towerIndexGrid[x][y];
    }


    /**
     * True only when the tile is on the map and every bit in k is set. For example, k = 6 matches
     * a tile from info id 7. A k of 0 is true for any tile on the map.
     */
    public static boolean hasFlags(int i, int j, int k)
    {
        if(!mapBounds.contains(i, j) || (tileFlags[i][j] & k) != k) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Performs updates related to substances of all the events within the current map.
     */
    public final void update() {
        // Runs in a fixed order: camera, buffer invalidation, effect cap, winner check, waves,
        // turrets, effects, missiles, trees and finally the HUD. updateCount rises only at the
        // very end, so the first frame still sees 0 when it reaches startFirstWave.
        Camera.update();
        
        // invalidate the background buffer while the camera is not settled
        if (Camera.isMoving()) {
            GameState.doubleBufReady = false;
        }
        
        // A detail level outside 0 to 3 leaves maxEffects at its last value.
        switch(Screen.detailLevel) {
            case 0:
                maxEffects = 0;
                break;
            case 1:
                maxEffects = 5;
                break;
            case 2:
                maxEffects = 40;
                break;
            case 3:
                maxEffects = 80;
                break;
        }
                
        // This only changes GameState.state; the rest of the frame still runs.
        if(WaveState.level >= 10) {
            if (GameState.settings[12] != GameState.settings[16]) {
                GameState.state = 15;                
            }
        }
        
        if (GameState.loadMode != 2) {
            if (winner != null) {
                return;
            }

            // Every side is checked, so when several countdowns are at 0 the last one wins. In
            // load mode 0 from wave 25 on, the player's side overrides the result.
            for (byte i = 0; i < sideCount; i++) {
                if (sides[i].countdown <= 0) {
                    winner = sides[i];
                }

                // on the final wave, use the player's side
                if (GameState.loadMode == 0) {
                    if (WaveState.level >= 25) {
                        winner = GameState.playerSide;
                    }
                }
            }
        }

        if (updateCount == 0) {
            startFirstWave();
        }

        updateWave();        

        Unit turret;
        // Only the first turretCount slots are visited, and dead ones are skipped.
        for (int n = 0; n < turretCount; n++) {
            turret = turrets[n];
            if (turret.alive) {
                turret.update();
            }
        }

        Effect2 effect;

        int effectIndex;
        // All slots are scanned each frame and only the active ones run, so a slot becomes active
        // as soon as start is called on it.
        for (effectIndex = 0; effectIndex < effects.length; effectIndex++) {
            effect = effects[effectIndex];
            if (effect.active) {
                effect.update();
            }
        }
        if (bonusEffects != null) {
            for (effectIndex = 0; effectIndex < bonusEffects.length; effectIndex++) {
                effect = bonusEffects[effectIndex];
                if (effect.active) {
                    effect.update();
                }
            }
        }

        Missile missile;
        for (int n = 0; n < 50; n++) {
            missile = missiles[n];
            if (missile.active) {
                missile.update();
            }
        }


        // Every tree is moved back to its home position each frame; empty entries are skipped.
        if(trees != null) {
            for(int i = 0; i < trees.length; i ++) {
                Decoration tree = trees[i];
                if(tree == null)
                    continue;
                tree.snapToHome();
            }
        }

        // The HUD shows the player's money and the wave number counted from 1.
        HudPanel.setMoney(GameState.playerSide.money);
        HudPanel.setWave(WaveState.level + 1);
        // The lives counter shows the enemy side's countdown.
        HudPanel.setLives(GameState.enemySide.countdown);
        updateCount++;
    }

    /**
     * Checks if this point can be used by the tower. 
     * @param x column index of the tile to check
     * @param y row index of the tile to check
     * @param side the side that wants to build
     * @return true if a tower can be built on the tile, false otherwise
     */
    public static boolean canBuildAt(int x, int y, LevelState side) {
        if (!mapBounds.contains(x, y)) {
            return false;
        }

        // prevent from placing directly onto a tower position
        if (towerIndexGrid[x][y] != -1) {
            return false;
        }

        // prevent from placing towers onto the side markers
        if((tileFlags[x][y] & MARKED) == MARKED) {
            return false;
        }

        // The tile checks come first, so an off-map tile returns before the grids are indexed.
        if (isBlockedFor(x, y, side)) {
            return false;
        }
        
        return true;
    }

    // renders the ground tiles into the background buffer, if one is available
    private void drawBackground() {
        if(!GameState.offscreenEnabled) {
            return;
        }
        if(GameState.offscreenGraphics == null) {
            return;
        }
        if(GameState.offscreenImage == null) {
            return;
        }
        drawGroundTiles(GameState.offscreenGraphics);

        // At detail level 1 the frame goes into the buffer, but drawScreenFrame returns below
        // detail 2 after at most the load-mode-2 scratch. At detail 2 and above, render draws the
        // frame on each frame instead.
        if (Screen.detailLevel < 2 && 
            Screen.detailLevel != 0) 
        {
            drawScreenFrame(GameState.offscreenGraphics, screenBounds);
        }
    }
    
    /**
     * Starts at the camera's first visible tile, shifted by the camera's pixel offset, and steps
     * one tile at a time until it passes the screen edge or the map edge. For example, offsetX -10
     * on a 240-pixel screen draws columns at -10, 14 and so on up to 230, which is 11 columns.
     */
    private static void drawGroundTiles(Graphics g) {        
        int mapX, scrX, mapY, scrY;

        scrY = Camera.offsetY;
        mapY = Camera.tileRange.top;

        while (scrY < Screen.screenHeight && mapY < mapBounds.bottom) {
            scrX = Camera.offsetX;
            mapX = Camera.tileRange.left;

            while (scrX < Screen.screenWidth && mapX < mapBounds.right) {
                SpriteBank.drawSprite(g, 4, groundTiles[mapX][mapY], scrX, scrY);
                scrX += TowerMap.tileSize;
                mapX++;                
            }
            scrY += TowerMap.tileSize;
            mapY++;
        }
    }

    public final void render(Graphics g) {
        // first, check if there is a map buffer available
        if (GameState.offscreenEnabled && GameState.offscreenGraphics != null) {
            // The buffered ground is redrawn only while doubleBufReady is false; update clears it
            // while the camera moves, and the end of render sets it again.
            if (!GameState.doubleBufReady) {
                drawBackground();
            }
            g.drawImage(GameState.offscreenImage, 0, 0, 0);            
        } else {
            drawGroundTiles(g);
        }

        // draw something over the viewport buffer

        Unit unit;
        int i, x, y;

        // A side's countdown is drawn at its target tile when that tile is in view, converted to
        // screen pixels by tile size minus the view origin. Tile (4, 2) with a view origin of (48,
        // 0) lands at (48, 48).
        for (i = 0; i < sideCount; i++) {
            if (Camera.tileRange.contains(sides[i].target)) {
                Point pos = sides[i].target;
                drawNumber(g, sides[i].countdown, pos.x * TowerMap.tileSize - Camera.viewRect.left, pos.y * TowerMap.tileSize - Camera.viewRect.top);
            }
        }

        // Bonus effects are drawn only at detail level 3 and up, from the highest index down.
        if (Screen.detailLevel >= 3 && bonusEffects != null) {
            for (i = bonusEffects.length - 1; i >= 0; i--) {               
                Effect2 effect = bonusEffects[i];
                if (effect.active && Camera.drawRect.contains(effect.pos)) {
                    effect.draw(g);
                }
            }
        }

        int index;

        // Rows are drawn top to bottom, so a turret on a lower row is painted over one above it.
        for (y = Camera.tileRange.top; y < Camera.tileRange.bottom; y++) {
            for (x = Camera.tileRange.left; x < Camera.tileRange.right; x++) {
                // This indexes towerIndexGrid directly, so Camera.tileRange must lie within
                // mapBounds.
                index = towerIndexGrid[x][y];
                if (index >= 0) {
                    unit = turrets[index];
                    if (unit.alive) {
                        unit.render(g);
                    }
                }
            }
        }
        
        // Trees come after turrets and are drawn whether or not they are in view, so they cover
        // turrets they overlap.
        if(trees != null) {
            for(i = 0; i < trees.length; i ++) {
                Decoration tree = trees[i];
                if(tree == null) {
                    continue;
                }
                tree.render(g);
            }
        }
        
        // General effects are drawn after trees, from the highest index down, and only when their
        // position lies in Camera.drawRect.
        for (i = effects.length - 1; i >= 0; i--) {
            Effect2 effect = effects[i];
            if (effect.active && Camera.drawRect.contains(effect.pos)) {
                effect.draw(g);
            }
        }

        Missile missile;
        for (i = 0; i < 50; i++) {
            missile = missiles[i];
            if (missile.active) {
                missile.draw(g);
            }
        }

        // drawScreenFrame here uses screenBounds as the previous render left them, since they are
        // updated further down.
        if (Screen.detailLevel >= 2) {            
            // draw window
            drawScreenFrame(g, screenBounds);
        }

        // The usable map area excludes one tile on each edge. For example, a 10-tile-high map is
        // 240 pixels, giving sh = 192; on a 320-pixel screen y = 64, so 64-pixel black bars are
        // drawn above and below and screenBounds becomes rows 64 to 256.
        int sw = pixelBounds.width - (tileSize << 1);
        int sh = pixelBounds.height - (tileSize << 1);

        if (sh < Screen.screenHeight) {
            //  render vertical frame
            y = (Screen.screenHeight - sh) >> 1;
            screenBounds.set(screenBounds.left, y, screenBounds.right, Screen.screenHeight - y);

            // fill with solid background; create top and bottom bars
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Screen.screenWidth, y);
            g.fillRect(0, Screen.screenHeight - y, Screen.screenWidth, y);

            // The top sprite's lower edge sits on the top bar's inner edge, and the bottom
            // sprite's upper edge sits on the bottom bar's inner edge, both centred across the
            // screen.
            SpriteBank.drawSprite(g, 48, 0, (Screen.screenWidth >> 1) - (SpriteBank.getWidth(48) >> 1), y - SpriteBank.getHeight(48));
            SpriteBank.drawSprite(g, 49, 0, (Screen.screenWidth >> 1) - (SpriteBank.getWidth(49) >> 1), Screen.screenHeight - y);
        }

        if (sw < Screen.screenWidth) {
            //  render horizontal frame
            x = (Screen.screenWidth - sw) >> 1;
            screenBounds.set(x, screenBounds.top, Screen.screenWidth - x, screenBounds.bottom);

            // fill with solid background; create left and right bars
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, x, Screen.screenHeight);
            g.fillRect(Screen.screenWidth - x, 0, x, Screen.screenHeight);

            // notched decorations
            SpriteBank.drawSprite(g, 46, 0, x - SpriteBank.getWidth(46), 0);
            SpriteBank.drawSprite(g, 47, 0, Screen.screenWidth - x, 0);
        }

        // Set even when no buffer is used, so the background is redrawn only after update clears
        // this flag again.
        GameState.doubleBufReady = true;
    }
    
    /**
     * Prints up to five digits, skipping leading zeros, half a tile apart; values below 10 are
     * shifted a quarter tile (6 pixels) right. For example, 305 skips the 10000 and 1000 places,
     * then draws 3, 0 and 5. For 0 the loop draws nothing and the final check draws one 0. A
     * negative value such as -3 never gives a positive digit, so it also shows 0.
     */
    private void drawNumber(Graphics g, int n, int x, int y) {
        int mask = 10000;
        int digit;
        boolean prefixed = false;

        if (n < 10) {
            x += tileSize >> 2;
        }

        while (mask > 0) {
            digit = n / mask;
            n %= mask;
            if (digit > 0) {
                prefixed = true;
            }
            if(prefixed) {
                drawDigit(g, digit, x, y);
                x += halfTileSize;
            }
            mask /= 10;
        }        
        
        if (!prefixed) {
            drawDigit(g, 0, x, y);
        }
    }
    

    /**
     * Digit 0 uses frame 9 and digits 1 to 9 use frames 0 to 8 of sprite 33. Any other value, such
     * as a leading digit of 10 or more from drawNumber, draws nothing.
     */
    private static void drawDigit(Graphics g, int n, int x, int y) {
        switch(n) {
        case 0:
            SpriteBank.drawSprite(g, 33, 9, x, y);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            n--;
            SpriteBank.drawSprite(g, 33, n, x, y);
            break;
        }
    }

    /**
     * True for tiles that came from info id 7.
     */
    public final boolean isReserved(int x, int y) {
        return hasFlags(x, y, RESERVED);
    }


    /**
     * Types 0 and 1 go into the general pool with no checks. Type 2 must be in view and under the
     * cap before it takes a general slot. Type 3 must be in view and uses the bonus pool, and is
     * dropped when there is none. Other types are ignored, and a request that finds its pool empty
     * is dropped.
     */
    public final void spawnEffect(int sprite, int type, int x, int y) {
        int idx;

        switch(type) {
            case 0:
            case 1:
                break;
            case 2:
                if(!Camera.drawRect.contains(x, y)) {
                    return;
                }
                // A type-2 request passes while effectsBuilt is at most maxEffects. With cap 5
                // the counter can reach 6, and with cap 0 one request still passes.
                if(effectsBuilt > maxEffects) {
                    return;
                }
                effectsBuilt++;
                break;
            case 3:
                if(bonusEffects == null) {
                    return;
                }
                if(!Camera.drawRect.contains(x, y)) {
                    return;
                }
                idx = bonusEffectSlots.pop();
                if(idx >= 0) {
                    bonusEffects[idx].start(sprite, type, x, y);
                }
                return;
            default:
                return;
        }
        
        idx = effectSlots.pop();
        if(idx >=0) {
            effects[idx].start(sprite, type, x, y);
        }        
    }


    /**
     * Inserts one missile into the array in order to be processed within the main game loop.
     * 
     * @param sourceUnit instance of the shooting unit
     * @param targetUnit target unit that the missile is being aiming at
     * @param projectileType type identifier of the flying projectile to launch
     */
    public final void addMissile(Unit sourceUnit, Unit targetUnit, byte projectileType) {
        // When all 50 missile slots are in use, the launch is dropped.
        int idx = missileSlots.pop();
        if(idx != -1) {
            missiles[idx].launch(sourceUnit, targetUnit, projectileType);
        }
    }
    
    
    /**
     * Reads 256 bytes at a time until read returns a negative value, then turns the bytes into
     * text with ByteArrayOutputStream.toString, which uses the platform default charset.
     */
    private String readResource(String resourceName) {
        InputStream is;
        ByteArrayOutputStream contents = null;
        byte[] buffer = new byte[256];
        int dataLength;
        String mapContents = null;

        try {
            is = getClass().getResourceAsStream(resourceName);            
            contents = new ByteArrayOutputStream();
                        
            // Reading stops at the end of the data. Any exception, including a missing resource,
            // leaves the result null.
            do {
                if ((dataLength = is.read(buffer)) > 0) {
                    contents.write(buffer, 0, dataLength);                    
                }
            } while (dataLength >= 0);
            
            is.close();
            mapContents = contents.toString();
            
        } catch (Exception e) {
            // ignore, return null-string 
        }
        
        return mapContents;
    }
    
    
    /**
     * Finds the tileset's firstgid in the 30 characters before the first occurrence of layerName.
     * It then finds the layer's width and height in the 60 characters after its layer tag, and
     * decodes the base64 data between the data tags. A missing name makes a substring index
     * negative, which throws. Returns null when the size is not positive.
     */
    private int[][] parseLayer(String content, String layerName) {
        String startTag, endTag, data;
        int layerOffset, layerStart, layerStop;
        int firstGid, mw, mh;
        
        int nameIndex = content.indexOf(layerName);
        startTag = "firstgid";
        layerStart = nameIndex - 30;
        layerStop = nameIndex;
        // The first occurrence of the name is expected to be the tileset's name attribute, with
        // firstgid inside the 30 characters before it.
        firstGid = parseAttribute(content.substring(layerStart, layerStop), startTag);
        
        // find the data block
        layerOffset = content.indexOf("<layer name=\"" + layerName);
                
        // parse it and store the result into the map
        mw = parseAttribute(content.substring(layerOffset, layerOffset + 60), "width");
        mh = parseAttribute(content.substring(layerOffset, layerOffset + 60), "height");
        
        if (mw <= 0 || mh <= 0) {
            return null;
        }
        
        int[][] layerTiles = new int[mw][mh];        
        startTag = "<data encoding=\"base64\">";
        endTag = "</data>";
        layerStart = content.indexOf(startTag, layerOffset) + startTag.length();
        layerStop = content.indexOf(endTag, layerOffset);
        
        // take the base64 encoded layer data
        data = content.substring(layerStart, layerStop).trim();
        
        byte[] bytes = null;
        try {
            bytes = Base64.decode(data, 0, data.length());            
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        
        int tmp;
        int channelValue, byteIndex = 0;
        // Each tile is a little-endian 32-bit value, in row order, stored here as [column][row].
        // The bytes are signed, so +256 turns negative values into 0 to 255. For example, the
        // bytes 65, 0, 0, 0 with firstgid 65 give 0. Cells past the end of the decoded data are
        // left at 0.
        for (int j = 0; j < mh; j++) {
            for (int i = 0; i < mw; i++, byteIndex += 4) {
                if (byteIndex >= bytes.length) {
                    continue; // skip the index and cut off the loop
                }
                
                channelValue = bytes[byteIndex];
                if (channelValue < 0) {
                    channelValue += 256;
                }
                tmp = channelValue;
                channelValue = bytes[byteIndex + 1];
                if (channelValue < 0) {
                    channelValue += 256;
                }
                tmp |= channelValue << 8;
                channelValue = bytes[byteIndex + 2];
                if (channelValue < 0) {
                    channelValue += 256;
                }
                tmp |= channelValue << 16;
                channelValue = bytes[byteIndex + 3];
                if (channelValue < 0) {
                    channelValue += 256;
                }
                tmp |= channelValue << 24;
                
                // make tile ids relative to the layer's first gid
                layerTiles[i][j] = tmp - firstGid;
            }
        }
        
        return layerTiles;
    }
    
    
    /**
     * Takes the first occurrence of the name, skips the name and the two characters after it (an
     * equals sign and a quote), and parses up to the next quote. For example, width="20" gives 20.
     * A match inside a longer name such as tilewidth also counts if it comes first. Parse failures
     * throw.
     */
    private static int parseAttribute(String data, String attrName) {
        int attrOffset, attrStart, tmp;
        attrOffset = data.indexOf(attrName);
        attrStart = attrOffset + attrName.length() + 2;
        tmp = data.indexOf("\"", attrStart);
        
        return Integer.parseInt(data.substring(attrStart, tmp));
    }

    
    /******************************************************************/
    /* Turret enhancing                                               */
    /******************************************************************/

    public static boolean upgradeTurretPower(int turretIndex) {
        if(turretIndex < 0) {
            return false;
        }
        
        if (turrets[turretIndex].level < 10) {
            return false;
        }
        
        Unit turret = turrets[turretIndex];
        LevelState side = turret.owner;

        if (turret.powerCost > 0 && turret.powerCost <= side.money) {
            if (turret.powerLevel < 4) {
                turret.powerLevel++;
                side.money -= turret.powerCost;
                turret.powerCost <<= 1;
                turret.strength <<= 1;
                if (turret.powerLevel >= 4) {
                    turret.powerCost = -1;
                }
                return true;
            }
        }
        return false;
    }
    

    /**
     * Each of the two upgrades charges rateCost, doubles it and removes a quarter of cooldownMax,
     * rounded down. For example, 40 becomes 30 and then 23. A rateCost of -1 after the second
     * upgrade blocks more.
     */
    public static boolean upgradeTurretRate(int turretIndex) {
        if(turretIndex < 0) {
            return false;
        }

        if (turrets[turretIndex].level < 10) {
            return false;
        }

        Unit turret = turrets[turretIndex];
        LevelState side = turret.owner;

        if (turret.rateCost > 0 && turret.rateCost <= side.money) {
            if (turret.rateLevel < 2) {
                turret.rateLevel++;
                side.money -= turret.rateCost;
                turret.rateCost <<= 1;
                turret.cooldownMax -= turret.cooldownMax >> 2;
                if (turret.rateLevel >= 2) {
                    turret.rateCost = -1;
                }
                return true;
            }
        }
        return false;
    }
    

    /**
     * Each of the two upgrades charges rangeCost, doubles it and adds 1 to sightRange. After the
     * second upgrade, rangeCost is -1 and the method returns false.
     */
    public static boolean upgradeTurretRange(int turretIndex) {
        if(turretIndex < 0) {
            return false;
        }

        if (turrets[turretIndex].level < 10) {
            return false;
        }

        Unit turret = turrets[turretIndex];
        LevelState side = turret.owner;

        if (turret.rangeCost > 0 && turret.rangeCost <= side.money) {
            if (turret.rangeLevel < 2) {
                side.money -= turret.rangeCost;

                turret.rangeCost <<= 1;
                turret.rangeLevel++;
                turret.sightRange++;

                if (turret.rangeLevel >= 2) {
                    turret.rangeCost = -1;
                }
                return true;
            }
        }
        return false;
    }
    

    /*******************************************************************/
    /* Unit placement                                                  */
    /*******************************************************************/


    // updates the progress of the troop placing at a single side
    private void updateSide(int side, Point p) {

        WaveState waves = sides[side].waves;

        // perform the increment according to the cached wave settings
        if (!waves.placing) {
            return;
        }

        int type, resp;
        type = waves.currentTypes[0][waves.stage];
        resp = -1;

        // The waves step through stages 0..4 (stage; placed counts the units placed in the
        // stage). Row 0 of currentTypes/currentCounts drives placement.
        // While the stage still has units to place, one unit is placed at this marker per call.
        // When the stage is full, the waves move to the next stage. After stage 4 it
        // deactivates and rewinds to stage 0, so stage stays within 0..4 for the lookup above.
        if (waves.placed < waves.currentCounts[0][waves.stage]) {
            // Wave units go through placeTower, so the side pays for each one. If placement fails,
            // for example because the marker tile is still occupied, nothing advances and the same
            // unit is tried again on the next call.
            resp = placeTower(type, p.x, p.y, side);
        } else {
            waves.stage++;
            waves.placed = 0;
            if (waves.stage > 4) {
                waves.placing = false;
                waves.placed = 0;
                waves.stage = 0;
            }
        }

        if (resp >= 0) {
            
            // pendingCount counts this side's units still alive in the wave. releaseTurret decrements
            // it, and updateWave waits for it to reach 0 on every side.
            waves.pendingCount++;
            
            waves.placed++;

            // Finishing a stage here lets the next call start the next stage at once, without
            // spending a call in the else branch above.
            if (waves.placed >= waves.currentCounts[0][waves.stage]) {
                waves.stage++;
                waves.placed = 0;
                if (waves.stage > 4) {
                    waves.placing = false;
                    waves.placed = 0;
                    waves.stage = 0;
                }
            }
        }        
    }
    

    private void updateWave()
    {
        // This is an exact frame match. WaveState.nextWaveAt (the next wave's frame) must be set to
        // a later updateCount, or the wave never starts. WaveState.phase is the wave state: 1
        // means waiting, 2 means placing, 0 means idle.
        if (updateCount == WaveState.nextWaveAt && WaveState.phase == 1) {
            // start a new wave
            new StringBuffer().append("Starting wave #").append(WaveState.level).toString();
            prepareNextWave();
        } else {
            // continue the action
            for (byte i = 0; i < sideCount; i++) {
                for (int j = 0; j < sides[i].markers.length; j++) {
                    if (sides[i].markers[j] != null) {
                        updateSide(i, sides[i].markers[j]);                        
                    }
                }
            }

            // A wave ends only in phase 2 and only when every side's pendingCount is 0; in phase 0
            // or 1 this never fires.
            boolean placementFinished = true;
            for (byte id = 0; id < sideCount; id++) {
                if (sides[id].waves.pendingCount == 0 && WaveState.phase == 2) {
                    // wave finished
                } else {
                    placementFinished = false;
                }
            }
            if (placementFinished) {
                advanceWave();
            }
        }
    }
        
    
    /**
     * Does nothing unless GameState.state is 1 or from wave 25 on. The side that is not the
     * player's supplies penalty and bonus, while credit comes from the player's side. The listing
     * that follows comes from row 1 of the enemy's wave tables, one line per stage with a positive
     * count.
     */
    private void sendWaveReport() {
        if (GameState.state != 1) {
            return;
        }
        
        if (WaveState.level >= 25) {
            return;
        }

        MessageBox.reset();

        LevelState lastResult = sides[0];
        if (GameState.playerSide == sides[0]) {
            lastResult = sides[1];
        }       
        
        // extract the information regarding the losses
        if (WaveState.level > 0) {
            if (lastResult.penalty > 0 || lastResult.bonus > 0) {
                MessageBox.appendMessage(80);
                MessageBox.appendNumber(lastResult.penalty, false);
                MessageBox.appendNewline();
                MessageBox.appendMessage(81);
                MessageBox.appendNumber(lastResult.bonus, false);                
                MessageBox.appendNewline();
                MessageBox.appendMessage(82);
                MessageBox.appendNumber(GameState.playerSide.credit, true);
                MessageBox.appendNewline();
                MessageBox.appendMessage(83);
                MessageBox.appendNewline();
            }
        }

        MessageBox.appendMessage(50);
        MessageBox.appendNumber(WaveState.level + 1, false);

        int count, type;
        for (int i = 0; i < 5; i++) {
            count = GameState.enemySide.waves.currentCounts[1][i];
            if (count > 0) {
                MessageBox.appendNewline();
                MessageBox.appendNumber(count, false);
                type = GameState.enemySide.waves.currentTypes[1][i];
                int key = 0;
                // Types 0 to 4 each map to a message key; any other type leaves key 0 and still
                // indexes hitPoints with that type.
                switch (type) {
                    case 0:
                        key = 54;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 55;
                        break;
                }
                MessageBox.appendMessage(key);
                MessageBox.appendMessage(0);
                MessageBox.appendNumber(GameState.enemySide.hitPoints[type], false);
            }
        }

        MessageBox.appendNewline();

        MessageBox.open(2, 300, true);
    }

    
    /**
     * Does nothing unless GameState.state is 1. The two flags choose an optional first line. The
     * first block then shows the enemy's penalty and bonus with the player's credit, followed by
     * the opponent's name (or message 39 without a network client), and the player's penalty and
     * bonus with the enemy's credit.
     */
    public static void sendPlacementReport(boolean lastPlaced, boolean damageApplied, boolean killer) {
        if (GameState.state != 1) {
            return;
        }
        
        MessageBox.reset();
                
        if (lastPlaced) {
            if (damageApplied) {
                MessageBox.appendMessage(killer ? 7 : 8);
            } else {
                MessageBox.appendMessage(137);
            }
            MessageBox.appendNewline();
        }
        
        MessageBox.appendMessage(131);
        MessageBox.appendNewline();

        MessageBox.appendMessage(80);
        MessageBox.appendNumber(GameState.enemySide.penalty, false);
        MessageBox.appendNewline();

        MessageBox.appendMessage(81);
        MessageBox.appendNumber(GameState.enemySide.bonus, false);
        MessageBox.appendNewline();                

        MessageBox.appendMessage(82);
        MessageBox.appendNumber(GameState.playerSide.credit, true);
        MessageBox.appendNewline();

        MessageBox.appendMessage(83);
        MessageBox.appendNewline();

        if (GameState.networkClient != null) {
            MessageBox.appendText(GameState.networkClient.opponentName);
        } else {
            MessageBox.appendMessage(39);
        }
        MessageBox.appendNewline();

        MessageBox.appendMessage(80);
        MessageBox.appendNumber(GameState.playerSide.penalty, false);
        MessageBox.appendNewline();

        MessageBox.appendMessage(81);
        MessageBox.appendNumber(GameState.playerSide.bonus, false);
        MessageBox.appendNewline();        

        MessageBox.appendMessage(82);
        MessageBox.appendNumber(GameState.enemySide.credit, true);

        MessageBox.open(2, 300, true);
    }
    
    
    /**
     * Shows a single message only while GameState.state is 1, passing 600 as the second argument
     * of open where the reports pass 300.
     */
    private static void sendMessage(int message) {
        if (GameState.state != 1) {
            return;
        }
                        
        MessageBox.reset();
        MessageBox.appendMessage(message);
        MessageBox.open(2, 600, true);
    }    
    
    
    /**
     * In load mode 2, a scratch column of sprite 41 is drawn at a random x on every call, even at
     * low detail. From detail 2 up, frames 0 and 1 of sprite 36 are repeated along the top and
     * bottom of the bounds and frames 2 and 3 along the left and right.
     */
    private static void drawScreenFrame(Graphics g, Rect bounds) {
        int tmp;

        if (GameState.loadMode == 2) {
            // draw the film effect's vertical scratch, at a new random x each frame
            tmp = MathUtil.randomRange(0, Screen.screenWidth);             
            for (int i = 0; i < Screen.screenHeight; i += SpriteBank.getHeight(41)) {
                SpriteBank.drawSprite(g, 41, 0, tmp, i);
            }
        }

        if (Screen.detailLevel < 2) {
            return;
        }

        int imageId = 36,
            frameImageW = SpriteBank.getWidth(imageId), 
            frameImageH = SpriteBank.getHeight(imageId);
        

        // The frame tiles straddle the bounds by half a tile. For example, top 4, bottom 316 and
        // height 8 give topY 0 and bottomY 312. In mode 2 they are drawn fully inside the bounds
        // instead.
        int topY = bounds.top - (frameImageH >> 1);
        int bottomY = bounds.bottom - (frameImageH >> 1);

        if (GameState.loadMode == 2) {
            topY = bounds.top;
            bottomY = bounds.bottom - frameImageH;
        }

        // Frames are laid at steps of the image size from the left edge, so the last one can reach
        // past bounds.right when the width is not a multiple.
        for (int i = bounds.left; i < bounds.right; i += frameImageW) {
            SpriteBank.drawSprite(g, 36, 0, i, topY);
            SpriteBank.drawSprite(g, 36, 1, i, bottomY);
        }

        int leftX = bounds.left - (frameImageW >> 1);
        int rightX = bounds.right - (frameImageW >> 1);

        if (GameState.loadMode == 2) {
            leftX = bounds.left;
            rightX = bounds.right - frameImageW;
        }

        for (int i = bounds.top; i < bounds.bottom; i += frameImageH) {
            SpriteBank.drawSprite(g, 36, 2, leftX, i);
            SpriteBank.drawSprite(g, 36, 3, rightX, i);            
        }        
    }
    
    
    private void prepareNextWave() {

        // initialize the state of both sides
        for (byte sideIndex = 0; sideIndex < sideCount; sideIndex++) {
            LevelState side = sides[sideIndex];
            // Only sides with checkSolvable set start placing. On wave 0 their waves are advanced
            // and applied first.
            if (side.checkSolvable) {

                if (WaveState.level == 0) {
                    side.waves.nextRound();
                    side.waves.commitRow();                                            
                }
                side.waves.placing = true;
            }
            // Credit, bonus and penalty are reset for every side, including sides that do not
            // start placing.
            side.credit = 0;
            side.bonus = 0;
            side.penalty = 0;
        }


        // Phase 2 is what lets updateWave end the wave once every side's pendingCount is back to
        // 0.
        WaveState.phase = 2;        
    }


    /**
     * Always bumps the level. In load mode 2 the next wave starts 300 updates later. Mode 1
     * notifies the network client, advances both sides' waves and returns with phase 0, so no wave
     * starts until phase is 1 again and nextWaveAt is a coming frame. Mode 0 advances the enemy,
     * reports and saves before waiting. Other modes return with phase 0.
     */
    private void advanceWave() {
        WaveState.phase = 0;
        WaveState.level++;
        
        switch(GameState.loadMode) {
            case 2:
                // use default the waiting time
                break;
            case 1:
                if (GameState.networkClient != null) {
                    GameState.networkClient.sendWaveEnd();
                }

                GameState.playerSide.waves.nextRound();
                GameState.playerSide.waves.commitRow();
                GameState.enemySide.waves.nextRound();
                GameState.enemySide.waves.commitRow();

                MessageBox.appendMessage(94);
                MessageBox.open(2, Integer.MAX_VALUE, true);

                return;
            case 0:
                // A player scale above 1 is put back to 1, with a HUD particle marking the change.
                if (GameState.playerSide.waves.scale > 1) {
                    HudPanel.spawnParticle(0x6b);
                    GameState.playerSide.waves.scale = 1;
                }
                
                if (WaveState.level > 0) {
                    GameState.enemySide.waves.nextRound();
                    GameState.enemySide.waves.commitRow();                    

                    sendWaveReport();
                    
                    saveGame();
                }

                break;
            default:
                return;
        }

        // The next wave starts 300 updates later, since updateWave needs updateCount to equal this
        // value exactly while phase is 1.
        WaveState.nextWaveAt = updateCount + 300;
        WaveState.phase = 1;
    }


    /**
     * Called from update only when updateCount is 0, so on a fresh game in load mode 0 the first
     * wave begins at update 600.
     */
    private void startFirstWave() {

        if (GameState.loadMode != 0) {
            return;
        }

        // only on a fresh game that has not been loaded from the saved state
        if (WaveState.level != 0 || GameState.loadArg != 0) {
            return;
        }        
        
        sendMessage(79);
        
        WaveState.nextWaveAt = updateCount + 600;
        WaveState.phase = 1;
    }


    private void saveGame() {
        // Stores which loadArg the save belongs to; loadMap restores a save only when settings[5]
        // is not negative.
        GameState.settings[5] = GameState.loadArg;
        GameState.saveSettings();

        // number of stored turrets
        int chunkCount;
        // The buffer holds a 12-byte header (money, enemy countdown, wave index) plus 52-byte
        // records of 13 ints each, in this order: level, x, y, owner index, powerCost, rateCost,
        // rangeCost, powerLevel, rateLevel, rangeLevel, damage (strength), reloadTime (cooldownMax),
        // range (sightRange).
        // There is room for a record for each slot of turrets.
        byte[] chunk = new byte[12 + turrets.length * 52];
        byte[] chunkList;

        chunkCount = 0;
        int sbIndex = 0;
        
        // side values and the wave number
        chunkList = MathUtil.intToBytes(GameState.playerSide.money);
        chunk[sbIndex++] = chunkList[0];
        chunk[sbIndex++] = chunkList[1];
        chunk[sbIndex++] = chunkList[2];
        chunk[sbIndex++] = chunkList[3];
        chunkList = MathUtil.intToBytes(GameState.enemySide.countdown);
        chunk[sbIndex++] = chunkList[0];
        chunk[sbIndex++] = chunkList[1];
        chunk[sbIndex++] = chunkList[2];
        chunk[sbIndex++] = chunkList[3];
        chunkList = MathUtil.intToBytes(WaveState.level);
        chunk[sbIndex++] = chunkList[0];
        chunk[sbIndex++] = chunkList[1];
        chunk[sbIndex++] = chunkList[2];
        chunk[sbIndex++] = chunkList[3];

        Unit unit;
        // Every slot is scanned, and empty, dead and below-level-10 units are skipped. The whole
        // buffer is written, so with 150 slots the store always holds 12 + 150 * 52 = 7812 bytes,
        // and the unused zero-filled tail ends loadGame's read loop.
        for (int i = 0; i < turrets.length; i++) {
            unit = turrets[i];

            if (unit == null) {
                continue;
            }

            // turret type
            if (unit.level < 10) {
                continue;
            }

            if (!unit.alive) {
                continue;
            }


            // dump the descriptor
            chunkList = MathUtil.intToBytes(unit.level);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];

            // X, Y plot coordinates
            chunkList = MathUtil.intToBytes(unit.gridPos.x);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            chunkList = MathUtil.intToBytes(unit.gridPos.y);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];

            // player ID
            chunkList = MathUtil.intToBytes(unit.owner.index);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];

            // turret properties
            chunkList = MathUtil.intToBytes(unit.powerCost);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            
            chunkList = MathUtil.intToBytes(unit.rateCost);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            
            chunkList = MathUtil.intToBytes(unit.rangeCost);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];

            chunkList = MathUtil.intToBytes(unit.powerLevel);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            
            chunkList = MathUtil.intToBytes(unit.rateLevel);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            
            chunkList = MathUtil.intToBytes(unit.rangeLevel);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            
            chunkList = MathUtil.intToBytes(unit.strength);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];

            chunkList = MathUtil.intToBytes(unit.cooldownMax);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            
            chunkList = MathUtil.intToBytes(unit.sightRange);
            chunk[sbIndex++] = chunkList[0];
            chunk[sbIndex++] = chunkList[1];
            chunk[sbIndex++] = chunkList[2];
            chunk[sbIndex++] = chunkList[3];
            
            
            // increment the chunk counter
            chunkCount++;
        }

        SaveData.writeStore("game", chunk);
        
        new StringBuffer().append("Storing game progress, turrets stored == ").append(chunkCount).toString();
        
        // The hint is shown only before wave 25, for loadArg 0, while settings[1] is below 3, and
        // only once at least three turrets were stored.
        if (WaveState.level >= 25) {
            return;
        }
        if(GameState.loadArg == 0) {
            if(GameState.settings[1] < 3) {
                if(chunkCount >= 3 && hintPending) {
                    // show the hint once, after at least three turrets have been stored
                    sendMessage(84);
                    hintPending = false;
                }
            }
        }
    }

    private void loadGame() {
        byte[] chunk= SaveData.readStore("game");
        int sbIndex = 0;

        // Java evaluates arguments from left to right, so each call reads the next four bytes in
        // the order saveGame wrote them.
        GameState.playerSide.money = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
        GameState.enemySide.countdown = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
        WaveState.level = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);

        int tp;

        int id;
        int created = 0;
        while (sbIndex < chunk.length) {
            tp = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
            // A type outside 10 to 14 ends the read, which is how the zero-filled tail of the
            // buffer stops it.
            if (tp < 10 || tp > 14) {
                break;
            }

            int plotX = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
            int plotY = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
            // The stored owner index picks the side directly, so it must be 0 or 1.
            int side = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
            
            // Restored turrets are placed without cost. Their type and position come from the
            // record, and the other nine values overwrite what placement set.
            id = tryPlace(tp, plotX, plotY, sides[side], false);
            // A default turret placed by loadMap already holds its tile; it takes its record.
            if (id < 0) id = getTowerIndex(plotX, plotY);
            if (id >= 0) {
                Unit unit = turrets[id];
                unit.powerCost = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.rateCost = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.rangeCost = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.powerLevel = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.rateLevel = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.rangeLevel = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.strength = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.cooldownMax = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                unit.sightRange  = MathUtil.bytesToInt(chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++], chunk[sbIndex++]);
                
                created++;
            } else {
                // a turret that can't be placed again: skip its nine values
                sbIndex += 36;
            }
        }

        // The enemy's waves are advanced as play through advanced them: once at wave 0 and once after
        // each finished wave, each time at that wave's level.
        int savedLevel = WaveState.level;
        // For example, a saved level of 3 calls nextRound at levels 0, 1, 2 and 3, then commitRow
        // once with the level restored.
        for (WaveState.level = 0; WaveState.level <= savedLevel; WaveState.level++) {
            GameState.enemySide.waves.nextRound();
        }
        WaveState.level = savedLevel;
        GameState.enemySide.waves.commitRow();
        
        new StringBuffer().append("State of the game restored to waveN == ").append(WaveState.level).
                append(", turrets added == ").append(created).toString();
    }

}
