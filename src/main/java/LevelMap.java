/*
 * Loads a tile map from an XML resource with base64 layers and runs one level on it. The level has
 * two lanes, and each lane has spawn cells, an entry cell, lives, funds, kills and a score. The
 * constructor sets up fixed pools of effects, projectiles and delayed placements. loadMap must
 * then build the ground, flag and tower grids before update or render runs, because both read
 * those grids directly. Each update fires any placements that are due, advances the wave state in
 * waves (spawning units through placeAt), advances tick, and then updates units, effects,
 * projectiles and decorations. In mode 0, saveGame writes the built turrets to record storage at
 * each wave start, and loadGame rebuilds them when a map loads.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {
    /**
     * Pixel edge of one square tile. smallOffset (6) and digitSpacing (12) are computed from it
     * once, when the class initialises, so a later change to TILE_SIZE does not update them.
     */
    public static int TILE_SIZE = 24;
    public static int smallOffset = TILE_SIZE >> 2;
    public static int digitSpacing = TILE_SIZE >> 1;
    /**
     * Map size in tiles: loadMap stores the width in right and the height in bottom. Every grid
     * access goes through contains on this rect first.
     */
    public Rect mapBounds;
    public Rect pixelBounds;
    /**
     * One slot per lane, filled only in mode 1 by info markers 0 and 1. update skips null entries.
     */
    public TileEffect[] tileEffects;
    public int pathCount;
    /**
     * Tile id of each cell, indexed [x][y], already reduced by the tileset's firstgid. drawTiles
     * draws it as a frame of atlas sheet 4.
     */
    public int[][] groundTiles;
    /**
     * BFS step counts from each lane's entry cell, indexed [lane][x][y]. pathExists refills them,
     * with -1 for cells it cannot reach.
     */
    public int[][][] distances;
    /**
     * Index into sprites.units of the unit on each cell, or -1 when the cell is empty. placeSprite
     * refuses occupied cells, and render finds units to draw by scanning this grid.
     */
    public int[][] towerGrid;
    /**
     * Bit set per cell: 1 marks a reserved cell, 2 the spawn flag, and 4, 8 and 16 the blocking
     * bits read by isBlocked. loadMap builds it from the info layer's marker codes.
     */
    public int[][] cellFlags;
    public UnitManager sprites;
    public Effect[] effects;
    /**
     * Cap on type 2 effects started through spawnEffect, compared with effectCount. update sets it
     * again every tick from Display.detailLevel.
     */
    public int effectLimit = 80;
    /**
     * Ids of free effect slots. spawnEffect pops one, and a negative result skips the effect.
     */
    public FixedStack freeEffectIds;
    /**
     * Allocated only when GameScreen.params[7] is 0, so every use checks it for null.
     */
    public Effect[] bonusEffects;
    public FixedStack freeBonusEffectIds;
    /**
     * Fixed pool of 50; the update and render loops use the literal 50 as its size.
     */
    public Projectile[] projectiles;
    public FixedStack freeProjectileIds;
    /**
     * One entry per cell whose objects-layer id is 0, placed at that cell's pixel position. Stays
     * null on a map without such cells.
     */
    public Reticle[] decorations;
    /**
     * Up to 30 queued placements. Each row holds fire tick, type, x, y and owner, and a fire tick
     * of 0 marks a free row.
     */
    private int[][] delayedActions;
    public Genome waves;
    /**
     * Integer.MAX_VALUE while undecided. Once update stores a lane index here, which is below
     * pathCount, every later update returns before doing anything but the effect cap.
     */
    public int winner = Integer.MAX_VALUE;
    /**
     * Per-lane counters; the lane index is the same value passed as owner when placing units.
     */
    public int[] lives;
    public int[] killCount;
    public int[] leakCount;
    public int[] score;
    public int[] funds;
    /**
     * In the shown code, mode 0 turns on saving, wave reports and the finish after wave 25. Mode 1
     * creates tile effects. Mode 2 starts the first wave at tick 1 and skips the winner checks in
     * update.
     */
    public int mode;
    /**
     * Advanced once per update, after delayed placements and waves have been handled. Delayed rows
     * and nextWaveAt are compared against it.
     */
    public int tick;
    /**
     * Per-owner index into sprites.units of the unit that propagateTarget spreads from, or -1 when
     * there is none.
     */
    public int[] targetIndex;
    public boolean[] pathActive;
    public static final int[] TOWER_TILE_IDS = new int[]{
            38, 39, 40, 41, 42, 47, 48, 49, 50, 51
    };
    public static final int[] HUD_TILE_IDS = new int[]{
            56, 59, 60, 69
    };
    /**
     * Up to four spawn cells per lane, filled from info markers 0 and 1. A slot still at (-1,-1)
     * is unused, and updateWaves skips it.
     */
    public Point[][] spawnPoints;
    public Point[] entryPoints;
    /**
     * Cell one step inward from each lane's entry cell. render draws that lane's lives count
     * there.
     */
    private Point[] exitPoints;
    /**
     * Two x stacks and two y stacks that pathExists swaps at each BFS layer. They hold twice the
     * map's width plus height.
     */
    private FixedStack[] frontierX;
    private FixedStack[] frontierY;
    /**
     * Two index queues of 1024 entries, used alternately by propagateTarget.
     */
    public FixedStack[] rangeSearch;
    /**
     * Area framed by drawBorders. It starts as the full display, and render narrows it to the
     * letterboxed area when the map is smaller than the screen.
     */
    public Rect screenRect;
    public static int instanceCount = 0;
    /**
     * Lets saveGame call logEvent(114) at most once for this map.
     */
    private boolean hintPending;
    /**
     * Number of type 2 effects started so far. spawnEffect stops starting them once this exceeds
     * effectLimit.
     */
    public int effectCount;

    /**
     * Sets up state for two lanes, each with 30 lives and 350 funds. Also builds fixed object
     * pools whose free ids are kept on FixedStacks. The map grids stay null until loadMap fills
     * them.
     */
    public LevelMap(int mode) {
        ++instanceCount;
        this.hintPending = true;
        this.effectCount = 0;
        this.mapBounds = new Rect(0, 0, -1, -1);
        this.pixelBounds = new Rect(0, 0, -1, -1);
        this.mode = mode;
        this.pathCount = 2;
        this.waves = new Genome();
        // updateWaves runs before tick is advanced, so with nextWaveAt at 1 the lanes start
        // placing on the second update.
        if (this.mode == 2) {
            this.waves.nextWaveAt = 1;
        }

        this.tileEffects = new TileEffect[this.pathCount];
        // GameScreen.params[7] picks the effect budget. 0 gives 80 effects plus 30 bonus effects,
        // 1 gives 40 and no bonus pool, and any other value gives 80 and no bonus pool.
        int poolSize = 80;
        if (GameScreen.params[7] == 1) {
            poolSize = 40;
        }

        this.effects = new Effect[poolSize];
        this.freeEffectIds = new FixedStack(poolSize);

        int i;
        // Every id is pushed so that all pool slots start free.
        for (i = 0; i < poolSize; ++i) {
            this.effects[i] = new Effect(i);
            this.freeEffectIds.push(i);
        }

        if (GameScreen.params[7] == 0) {
            this.bonusEffects = new Effect[30];
            this.freeBonusEffectIds = new FixedStack(30);

            for (i = 0; i < 30; ++i) {
                this.bonusEffects[i] = new Effect(i);
                this.freeBonusEffectIds.push(i);
            }
        }

        this.projectiles = new Projectile[50];
        this.freeProjectileIds = new FixedStack(50);

        for (i = 0; i < 50; ++i) {
            this.projectiles[i] = new Projectile(this, i);
            this.freeProjectileIds.push(i);
        }

        this.sprites = new UnitManager(this, this.mode);
        this.targetIndex = new int[this.pathCount];
        this.pathActive = new boolean[this.pathCount];

        // -1 means no target, so placeSprite does not call propagateTarget for that owner.
        for (i = 0; i < this.pathCount; ++i) {
            this.targetIndex[i] = -1;
        }

        for (i = 0; i < this.pathCount; ++i) {
            this.pathActive[0] = false;
        }

        // Slots start at (-1,-1), which loadMap uses to find the first free one and updateWaves
        // uses to skip unused ones.
        this.spawnPoints = new Point[this.pathCount][4];
        this.entryPoints = new Point[this.pathCount];
        this.exitPoints = new Point[this.pathCount];

        int j;
        for (i = 0; i < this.pathCount; ++i) {
            for (j = 0; j < 4; ++j) {
                this.spawnPoints[i][j] = new Point(-1, -1);
            }

            this.entryPoints[i] = new Point();
            this.exitPoints[i] = new Point();
        }

        this.lives = new int[this.pathCount];
        // Lives are set by index 0 and 1, which relies on pathCount being 2.
        this.lives[0] = 30;
        this.lives[1] = 30;
        this.killCount = new int[this.pathCount];
        this.leakCount = new int[this.pathCount];
        this.score = new int[this.pathCount];
        this.funds = new int[this.pathCount];

        for (i = 0; i < this.pathCount; ++i) {
            this.funds[i] = 350;
        }

        // A new int array is all zero, so all 30 rows start free.
        this.delayedActions = new int[30][5];
        this.rangeSearch = new FixedStack[2];
        this.rangeSearch[0] = new FixedStack(1024);
        this.rangeSearch[1] = new FixedStack(1024);
        this.screenRect = new Rect(0, 0, Display.width, Display.height);
    }

    /**
     * Returns false when the resource cannot be read or its width or height is not positive.
     * mapBounds and pixelBounds are already updated at that point, while the grids from any
     * earlier load stay in place. A missing or non-numeric attribute makes readAttribute throw
     * instead of returning false.
     */
    public final boolean loadMap(String fileName) {
        String contents;
        if ((contents = this.readResource(fileName)) == null) {
            return false;
        } else {
            // readAttribute takes the first width and height found anywhere in the text as the map
            // size in tiles.
            this.mapBounds.right = readAttribute(contents, "width");
            this.mapBounds.bottom = readAttribute(contents, "height");
            this.pixelBounds.setBounds(0, 0, this.mapBounds.right * TILE_SIZE, this.mapBounds.bottom * TILE_SIZE);
            if (this.mapBounds.right > 0 && this.mapBounds.bottom > 0) {
                this.groundTiles = this.readLayer(contents, "ground");
                this.cellFlags = this.readLayer(contents, "info");

                int x;
                int y;
                int marker;
                int slot;
                // The "info" layer holds marker codes, which are replaced in place by flag bits
                for (x = 0; x < this.mapBounds.right; ++x) {
                    for (y = 0; y < this.mapBounds.bottom; ++y) {
                        marker = this.cellFlags[x][y];
                        this.cellFlags[x][y] = 0;
                        // Marker codes: 0 and 1 add a spawn cell for that lane (plus a TileEffect
                        // in mode 1). 2 and 3 set the entry cell of lane 0 or 1. 4, 5 and 6 set
                        // blocking bits 4, 8 and 16. 7 sets bit 2, which hasSpawnFlag reads, and
                        // clears bit 4. Any other code leaves the cell at 0.
                        switch (marker) {
                            case 0:
                            case 1:
                                if (this.mode == 1) {
                                    // Each marker replaces the lane's previous TileEffect, so only
                                    // the last one scanned is kept.
                                    this.tileEffects[marker] = new TileEffect(this, marker);
                                    this.tileEffects[marker].setPosition(x, y);
                                }

                                // Takes the first slot still at -1, so a fifth marker for the same
                                // lane finds no slot and is ignored. Columns are the outer loop,
                                // so slots fill in x-then-y order.
                                for (slot = 0; slot < 4; ++slot) {
                                    if (this.spawnPoints[marker][slot].x == -1 || this.spawnPoints[marker][slot].y == -1) {
                                        this.spawnPoints[marker][slot].set(x, y);
                                        break;
                                    }
                                }

                                break;
                            case 2:
                            case 3:
                                // A later marker with the same code overwrites the earlier entry
                                // cell.
                                this.entryPoints[marker - 2].x = x;
                                this.entryPoints[marker - 2].y = y;
                                break;
                            case 4:
                                this.setCellFlag(x, y, -1, true);
                                break;
                            case 5:
                                this.setCellFlag(x, y, 0, true);
                                break;
                            case 6:
                                this.setCellFlag(x, y, 1, true);
                                break;
                            case 7:
                                this.cellFlags[x][y] |= 2;
                                this.setCellFlag(x, y, -1, false);
                                break;
                            default:
                                break;
                        }
                    }
                }

                int treeCount = 0;
                // Cells with objects id 0 are counted first so the decoration array can be sized
                // exactly. They are then filled in row order at their top-left pixel.
                int[][] objects = this.readLayer(contents, "objects");

                int i;
                for (y = 0; y < this.mapBounds.bottom; ++y) {
                    for (x = 0; x < this.mapBounds.right; ++x) {
                        if (objects[x][y] == 0) {
                            ++treeCount;
                        }
                    }
                }

                (new StringBuffer()).append("Trees found =").append(treeCount).toString();
                if (this.decorations == null && treeCount > 0) {
                    this.decorations = new Reticle[treeCount];
                }

                i = 0;

                for (y = 0; y < this.mapBounds.bottom; ++y) {
                    for (x = 0; x < this.mapBounds.right; ++x) {
                        if (objects[x][y] == 0 && this.decorations != null) {
                            int treeX = TILE_SIZE * x;
                            int treeY = TILE_SIZE * y;
                            RandomUtil.randomRange(3, 5);
                            this.decorations[i] = new Reticle(treeX, treeY);
                            ++i;
                        }
                    }
                }

                // A fresh grid with every cell set to -1, so no unit from an earlier load remains
                // in it.
                this.towerGrid = new int[this.mapBounds.right][this.mapBounds.bottom];

                int capacity;
                for (y = 0; y < this.mapBounds.bottom; ++y) {
                    for (x = 0; x < this.mapBounds.right; ++x) {
                        this.towerGrid[x][y] = -1;
                    }
                }

                // BFS storage is rebuilt here because its size depends on this map's dimensions.
                this.distances = new int[this.pathCount][this.mapBounds.right][this.mapBounds.bottom];
                capacity = (this.mapBounds.right + this.mapBounds.bottom) * 2;
                this.frontierX = new FixedStack[2];
                this.frontierY = new FixedStack[2];
                this.frontierX[0] = new FixedStack(capacity);
                this.frontierY[0] = new FixedStack(capacity);
                this.frontierX[1] = new FixedStack(capacity);
                this.frontierY[1] = new FixedStack(capacity);

                // Each exit cell is the entry's inward neighbour, tested in the order right, left,
                // bottom, top edge. For example, on a map 20 wide an entry at (19,5) gives (18,5).
                // An entry on no edge keeps the Point created by the constructor.
                for (i = 0; i < this.pathCount; ++i) {
                    if (this.entryPoints[i].x == this.mapBounds.right - 1) {
                        this.exitPoints[i] = new Point(this.entryPoints[i].x - 1, this.entryPoints[i].y);
                    } else if (this.entryPoints[i].x == 0) {
                        this.exitPoints[i] = new Point(1, this.entryPoints[i].y);
                    } else if (this.entryPoints[i].y == this.mapBounds.bottom - 1) {
                        this.exitPoints[i] = new Point(this.entryPoints[i].x, this.entryPoints[i].y - 1);
                    } else if (this.entryPoints[i].y == 0) {
                        this.exitPoints[i] = new Point(this.entryPoints[i].x, 1);
                    }
                }

                // Ground tiles 117 and 118 each get a type 10 unit for lane 0 or 1 at no cost.
                // This runs after towerGrid is reset and before checkAllPaths.
                for (x = 0; x < this.mapBounds.right; ++x) {
                    for (y = 0; y < this.mapBounds.bottom; ++y) {
                        if (this.groundTiles[x][y] == 117) {
                            this.placeSprite(10, x, y, 0, false);
                        }

                        if (this.groundTiles[x][y] == 118) {
                            this.placeSprite(10, x, y, 1, false);
                        }
                    }
                }

                // Fills distances lane by lane and stops at the first lane with no route. Any
                // later lane keeps the zeros of the freshly allocated array.
                this.checkAllPaths();

                Trap.hasSpawned = false;
                // A saved game is restored only on map type 0 with params[5] not negative. It must
                // come after the grids exist, because loadGame places turrets through placeSprite.
                if (GameScreen.mapType == 0 && GameScreen.params[5] >= 0) {
                    this.loadGame();
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Places a unit now, or queues it when atTick is later than the current tick. For example, at
     * tick 100 an atTick of 120 queues the unit, and update places it during the update where tick
     * is 120. A queued call returns -1, as it also does when all 30 rows are busy and nothing is
     * stored. Otherwise the result is placeAt's unit index or -1.
     */
    public final int tryPlace(int type, int x, int y, int owner, int atTick) {
        // tick starts at 0 and only grows, so a queued atTick is always above 0 and cannot look
        // like the free-row marker.
        if (atTick >= 0 && atTick > this.tick) {
            // Queue the placement until the given tick is reached
            for (int i = 0; i < 30; ++i) {
                if (this.delayedActions[i][0] == 0) {
                    this.delayedActions[i][0] = atTick;
                    this.delayedActions[i][1] = type;
                    this.delayedActions[i][2] = x;
                    this.delayedActions[i][3] = y;
                    this.delayedActions[i][4] = owner;
                    break;
                }
            }

            return -1;
        } else {
            return this.placeAt(type, x, y, owner);
        }
    }

    /**
     * Paid placement, used by tryPlace, by due delayed rows and by wave spawning. loadMap and
     * loadGame call placeSprite directly with payCost false.
     */
    private int placeAt(int type, int x, int y, int owner) {
        return this.placeSprite(type, x, y, owner, true);
    }

    /**
     * Adds a unit through sprites.addUnit only when the cell is inside the map, has no unit and is
     * not reserved (bit 1). The blocking bits are not tested here, unlike in canBuild. A
     * successful placement of type 10 or above, for an owner with a target set, rebuilds that
     * owner's target links. Returns the unit index, or -1 when the cell is refused.
     */
    private int placeSprite(int type, int x, int y, int owner, boolean payCost) {
        int index;
        if (!this.mapBounds.contains(x, y)) {
            return -1;
        } else if (this.towerGrid[x][y] == -1 && !this.hasFlag(x, y, 1)) {
            index = this.sprites.addUnit(owner, type, x, y, payCost);
            if (index >= 0 && type >= 10 && this.targetIndex[owner] >= 0) {
                this.propagateTarget(owner);
            }

            return index;
        } else {
            return -1;
        }
    }

    // Flag bits: 4 blocks every path, 8 blocks path 0, 16 blocks path 1
    public final boolean isBlocked(int x, int y, int path) {
        // Cells outside the map count as blocked. Any path number other than 0 or 1 is blocked on
        // every cell that reaches the switch.
        if (!this.mapBounds.contains(x, y)) {
            return true;
        } else if ((this.cellFlags[x][y] & 4) == 4) {
            return true;
        } else {
            switch (path) {
                case 0:
                    if ((this.cellFlags[x][y] & 8) == 8) {
                        return true;
                    }

                    return false;
                case 1:
                    if ((this.cellFlags[x][y] & 16) == 16) {
                        return true;
                    }

                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * Sets or clears one blocking bit: path 0 uses bit 8, path 1 uses bit 16, and any other path
     * uses the shared bit 4. The negative masks are complements, so -9 clears only bit 8. Cells
     * outside the map are ignored. In the shown code only pathExists rewrites distances, so
     * changing these bits does not refresh them.
     */
    public final void setCellFlag(int x, int y, int path, boolean set) {
        if (this.mapBounds.contains(x, y)) {
            if (set) {
                switch (path) {
                    case 0:
                        this.cellFlags[x][y] |= 8;
                        break;
                    case 1:
                        this.cellFlags[x][y] |= 16;
                        break;
                    default:
                        this.cellFlags[x][y] |= 4;
                }

            } else {
                switch (path) {
                    case 0:
                        this.cellFlags[x][y] &= -9;
                        break;
                    case 1:
                        this.cellFlags[x][y] &= -17;
                        break;
                    default:
                        this.cellFlags[x][y] &= -5;
                }

            }
        }
    }

    public final int getGround(int x, int y) {
        return this.mapBounds.contains(x, y) ? this.groundTiles[x][y] : -1;
    }

    public final void setGround(int x, int y, int tile) {
        if (this.mapBounds.contains(x, y)) {
            this.groundTiles[x][y] = tile;
        }
    }

    /**
     * Cells outside the map read as not reserved, although placeSprite and canBuild refuse them
     * anyway.
     */
    public final boolean isReserved(int x, int y) {
        if (this.mapBounds.contains(x, y)) {
            return (this.cellFlags[x][y] & 1) == 1;
        } else {
            return false;
        }
    }

    /**
     * The mask -2 clears only bit 1 and leaves the spawn and blocking bits alone.
     */
    public final void setReserved(int x, int y, boolean reserved) {
        if (this.mapBounds.contains(x, y)) {
            if (reserved) {
                this.cellFlags[x][y] |= 1;
            } else {
                this.cellFlags[x][y] &= -2;
            }
        }

    }

    public final int getTowerIndex(int x, int y) {
        return this.mapBounds.contains(x, y) ? this.towerGrid[x][y] : -1;
    }

    /**
     * True only when every bit in flags is set; for example, flags 6 needs both bit 2 and bit 4.
     * Cells outside the map give false.
     */
    public final boolean hasFlag(int x, int y, int flags) {
        return this.mapBounds.contains(x, y) && (this.cellFlags[x][y] & flags) == flags;
    }

    // Breadth-first fill of distances from the entry point; true if the first spawn point is reached
    private boolean pathExists(int path) {
        // Success is measured against spawn slot 0 only. If that slot is still (-1,-1), the target
        // is never reached and the result is false.
        int targetX = this.spawnPoints[path][0].x;
        int targetY = this.spawnPoints[path][0].y;
        int x = this.entryPoints[path].x;
        int y = this.entryPoints[path].y;

        int step;
        int stepLimit;
        for (int i = 0; i < this.mapBounds.right; ++i) {
            for (int j = 0; j < this.mapBounds.bottom; ++j) {
                this.distances[path][i][j] = -1;
            }
        }

        step = 0;
        // Each step drains one layer, and the loop always runs width times height steps, even
        // after the frontier empties.
        stepLimit = this.mapBounds.right * this.mapBounds.bottom;
        int current = 0;
        int next = 1;
        // The entry cell gets 0 whatever its flags say. Its open neighbours get 1, theirs get 2,
        // and so on. For example, with the entry at (0,0) and no walls, cell (2,1) gets 3.
        this.distances[path][x][y] = 0;
        this.frontierX[0].push(x);
        this.frontierY[0].push(y);
        boolean found = false;

        int running;
        int neighbour;
        while (step < stepLimit) {
            ++step;
            running = 1;

            while (running != 0) {
                x = this.frontierX[current].pop();
                y = this.frontierY[current].pop();
                // A -1 from pop is treated as an empty stack: the layer is finished, and current
                // and next swap so the layer just filled is drained on the next step.
                if (x == -1 || y == -1) {
                    running = 0;
                    if (current == 0) {
                        current = 1;
                        next = 0;
                    } else {
                        current = 0;
                        next = 1;
                    }
                } else {
                    if (x > 0) {
                        neighbour = x - 1;
                        // A cell is claimed only the first time it is reached, with the current
                        // step as its distance. Blocked cells stay at -1.
                        if (this.distances[path][neighbour][y] == -1 && !this.isBlocked(neighbour, y, path)) {
                            this.distances[path][neighbour][y] = step;
                            this.frontierX[next].push(neighbour);
                            this.frontierY[next].push(y);
                        }
                    }

                    if (x < this.mapBounds.right - 1) {
                        neighbour = x + 1;
                        if (this.distances[path][neighbour][y] == -1 && !this.isBlocked(neighbour, y, path)) {
                            this.distances[path][neighbour][y] = step;
                            this.frontierX[next].push(neighbour);
                            this.frontierY[next].push(y);
                        }
                    }

                    if (y > 0) {
                        neighbour = y - 1;
                        if (this.distances[path][x][neighbour] == -1 && !this.isBlocked(x, neighbour, path)) {
                            this.distances[path][x][neighbour] = step;
                            this.frontierX[next].push(x);
                            this.frontierY[next].push(neighbour);
                        }
                    }

                    if (y < this.mapBounds.bottom - 1) {
                        neighbour = y + 1;
                        if (this.distances[path][x][neighbour] == -1 && !this.isBlocked(x, neighbour, path)) {
                            this.distances[path][x][neighbour] = step;
                            this.frontierX[next].push(x);
                            this.frontierY[next].push(neighbour);
                        }
                    }

                    // The target counts as reached when it is popped, so an entry cell that is
                    // also spawn slot 0 is found on the first step.
                    if (x == targetX && y == targetY) {
                        found = true;
                    }
                }
            }
        }

        return found;
    }

    /**
     * Order within a tick matters: due delayed rows and wave spawns use the current tick, then
     * tick advances before units, effects, projectiles, tile effects and decorations update.
     */
    public final void update() {
        // Detail levels 0 to 3 map to effect caps of 0, 5, 40 and 80. Any other level keeps the
        // previous cap.
        switch (Display.detailLevel) {
            case 0:
                this.effectLimit = 0;
                break;
            case 1:
                this.effectLimit = 5;
                break;
            case 2:
                this.effectLimit = 40;
                break;
            case 3:
                this.effectLimit = 80;
        }

        int i;
        // A lane with no lives left sets winner to its own index. In mode 0, passing wave 25 is
        // tested after the lives check for each lane, so it wins the assignment and sets
        // GameScreen.mapLayer. The rest of this tick still runs, and the freeze starts on the next
        // update.
        if (this.mode != 2) {
            if (this.winner < this.pathCount) {
                return;
            }

            for (i = 0; i < this.pathCount; ++i) {
                if (this.lives[i] <= 0) {
                    this.winner = i;
                }

                if (this.mode == 0 && this.waves.level > 25) {
                    this.winner = GameScreen.mapLayer;
                }
            }
        }

        // Fires every row whose tick has arrived, including overdue ones, then frees the row. A
        // placement that is refused is dropped, not retried.
        for (i = 0; i < 30; ++i) {
            if (this.delayedActions[i][0] > 0 && this.delayedActions[i][0] <= this.tick) {
                this.placeAt(this.delayedActions[i][1], this.delayedActions[i][2], this.delayedActions[i][3], this.delayedActions[i][4]);
                this.delayedActions[i][0] = 0;
            }
        }

        this.updateWaves();
        ++this.tick;
        Camera.update();
        this.sprites.update();

        for (i = 0; i < this.effects.length; ++i) {
            if (this.effects[i].active) {
                this.effects[i].update();
            }
        }

        if (this.bonusEffects != null) {
            for (i = 0; i < this.bonusEffects.length; ++i) {
                if (this.bonusEffects[i].active) {
                    this.bonusEffects[i].update();
                }
            }
        }

        for (i = 0; i < 50; ++i) {
            if (this.projectiles[i].active) {
                this.projectiles[i].update();
            }
        }

        for (i = 0; i < this.tileEffects.length; ++i) {
            if (this.tileEffects[i] != null) {
                this.tileEffects[i].update();
            }
        }

        if (this.decorations != null) {
            for (i = 0; i < this.decorations.length; ++i) {
                if (this.decorations[i] != null) {
                    this.decorations[i].updateScreen();
                }
            }
        }
    }

    public final boolean canBuild(int x, int y, int path) {
        if (!this.mapBounds.contains(x, y)) {
            return false;
        } else if (this.towerGrid[x][y] != -1) {
            return false;
        } else if ((this.cellFlags[x][y] & 1) == 1) {
            return false;
        } else {
            return !this.isBlocked(x, y, path);
        }
    }

    private void renderBackground() {
        if (GameScreen.bufferEnabled && GameScreen.backBuffer != null) {
            Graphics g = GameScreen.backBuffer.getGraphics();
            this.drawTiles(g);
            if (Display.detailLevel < 2 && Display.detailLevel != 0) {
                drawBorders(g, this.screenRect);
            }

        }
    }

    private void drawTiles(Graphics g) {
        int mapY = Camera.visibleArea.top;

        for (int screenY = Camera.topY; screenY < GameScreen.screenHeight && mapY < this.mapBounds.bottom; screenY += TILE_SIZE, ++mapY) {
            int screenX = Camera.leftX;
            int mapX = Camera.visibleArea.left;

            for (; screenX < GameScreen.screenWidth && mapX < this.mapBounds.right; screenX += TILE_SIZE, ++mapX) {
                SpriteAtlas.drawSpriteRaw(g, 4, this.groundTiles[mapX][mapY], screenX, screenY);
            }
        }

    }

    public final void render(Graphics g) {
        // The back buffer caches the ground while the camera moves. On the first moved frame it is
        // redrawn and resizePending is set, and later moved frames only copy it. The first frame
        // with the camera still clears the flag, so tiles are drawn straight to g again.
        if (!Camera.isMoved()) {
            GameScreen.resizePending = false;
        }

        if (GameScreen.bufferEnabled && GameScreen.backBuffer != null) {
            if (Camera.isMoved() && !GameScreen.resizePending) {
                this.renderBackground();
                GameScreen.resizePending = true;
            }

            if (GameScreen.resizePending) {
                g.drawImage(GameScreen.backBuffer, 0, 0, 0);
            } else {
                this.drawTiles(g);
            }
        } else {
            this.drawTiles(g);
        }

        int i;
        // Each lane's lives count is drawn at its exit cell, converted from tiles to screen pixels
        // using the camera's pixel offset.
        for (i = 0; i < this.pathCount; ++i) {
            if (Camera.visibleArea.contains(this.exitPoints[i])) {
                this.drawNumber(g, this.lives[i], this.exitPoints[i].x * TILE_SIZE - Camera.pixelRect.left, this.exitPoints[i].y * TILE_SIZE - Camera.pixelRect.top);
            }
        }

        // Bonus effects are drawn only at the top detail level. They are walked from the last
        // index down, so lower indexes are painted over higher ones.
        if (Display.detailLevel >= 3 && this.bonusEffects != null) {
            i = this.bonusEffects.length - 1;

            while (true) {
                if (i < 0) {
                    break;
                }

                if (this.bonusEffects[i].active) {
                    if (Camera.visibleRect.contains(this.bonusEffects[i].position)) {
                        this.bonusEffects[i].draw(g);
                    }
                }

                --i;
            }
        }

        // Units are drawn by scanning the visible tile window of towerGrid, so a unit appears only
        // when its cell is visible and it is alive. visibleArea must stay inside the map for these
        // array reads.
        for (int y = Camera.visibleArea.top; y < Camera.visibleArea.bottom; ++y) {
            for (int x = Camera.visibleArea.left; x < Camera.visibleArea.right; ++x) {
                int index;
                if ((index = this.towerGrid[x][y]) >= 0 && this.sprites.units[index].alive) {
                    this.sprites.units[index].draw(g);
                }
            }
        }

        if (this.decorations != null) {
            for (i = 0; i < this.decorations.length; ++i) {
                if (this.decorations[i] != null) {
                    this.decorations[i].draw(g);
                }
            }
        }

        // Same back-to-front walk as the bonus effects, with effects outside visibleRect skipped.
        i = this.effects.length - 1;

        while (true) {
            if (i < 0) {
                break;
            }

            if (this.effects[i].active && Camera.visibleRect.contains(this.effects[i].position)) {
                this.effects[i].draw(g);
            }

            --i;
        }

        for (i = 0; i < 50; ++i) {
            if (this.projectiles[i].active) {
                this.projectiles[i].render(g);
            }
        }

        // At detail 2 or more the borders are painted here, over everything else. At detail 1,
        // renderBackground calls drawBorders instead.
        if (Display.detailLevel >= 2) {
            drawBorders(g, this.screenRect);
        }

        // Letterbox the screen when the map is smaller than the display
        int frameHeight;
        int frameWidth = this.pixelBounds.width - (TILE_SIZE << 1);
        // The frame drops one tile at each edge. A map 10 tiles high is 240 pixels, giving a frame
        // of 192. On a 320 pixel display, bar = (320 - 192) >> 1 = 64, so black bands cover rows 0
        // to 63 and 256 to 319. screenRect's top and bottom become 64 and 256, and sprites 56 and
        // 57 are centred inside the bands against their inner edges.
        if ((frameHeight = this.pixelBounds.height - (TILE_SIZE << 1)) < Display.height) {
            int bar = Display.height - frameHeight >> 1;
            this.screenRect.setBounds(this.screenRect.left, bar, this.screenRect.right, Display.height - bar);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Display.width, bar);
            g.fillRect(0, Display.height - bar, Display.width, bar);
            SpriteAtlas.drawSpriteRaw(g, 56, 0, (Display.width >> 1) - (SpriteAtlas.getSpriteWidth(56) >> 1), bar - SpriteAtlas.getSpriteHeight(56));
            SpriteAtlas.drawSpriteRaw(g, 57, 0, (Display.width >> 1) - (SpriteAtlas.getSpriteWidth(57) >> 1), Display.height - bar);
        }

        // Same letterboxing across the width, with bands at the sides and sprites 54 and 55 placed
        // against their inner edges.
        if (frameWidth < Display.width) {
            int bar = Display.width - frameWidth >> 1;
            this.screenRect.setBounds(bar, this.screenRect.top, Display.width - bar, this.screenRect.bottom);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, bar, Display.height);
            g.fillRect(Display.width - bar, 0, bar, Display.height);
            SpriteAtlas.drawSpriteRaw(g, 54, 0, bar - SpriteAtlas.getSpriteWidth(54), 0);
            SpriteAtlas.drawSpriteRaw(g, 55, 0, Display.width - bar, 0);
        }
    }

    /**
     * Writes value in decimal without leading zeros, up to five digits, advancing digitSpacing
     * pixels per digit; a single digit is shifted a quarter tile right. For 307, divisors 10000
     * and 1000 give 0 and draw nothing, 100 gives 3 and starts the output, then 0 and 7 follow.
     * Any value of 0 or below never starts the output and draws a single 0.
     */
    private void drawNumber(Graphics g, int value, int x, int y) {
        boolean started = false;
        if (value < 10) {
            x += TILE_SIZE >> 2;
        }

        for (int divisor = 10000; divisor > 0; divisor /= 10) {
            int digit = value / divisor;
            value %= divisor;
            if (digit > 0) {
                started = true;
            }

            if (started) {
                drawDigit(g, digit, x, y);
                x += digitSpacing;
            }
        }

        if (!started) {
            drawDigit(g, 0, x, y);
        }

    }

    /**
     * Sheet 39 has digits 1 to 9 at frames 0 to 8 and 0 at frame 9. A digit outside 0 to 9 draws
     * nothing.
     */
    private static void drawDigit(Graphics g, int digit, int x, int y) {
        switch (digit) {
            case 0:
                SpriteAtlas.drawSpriteRaw(g, 39, 9, x, y);
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                SpriteAtlas.drawSpriteRaw(g, 39, digit - 1, x, y);
            default:
        }
    }

    /**
     * True only when every lane's spawn slot 0 is reachable from its entry cell.
     */
    private boolean checkAllPaths() {
        for (byte i = 0; i < this.pathCount; ++i) {
            if (!this.pathExists(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Bit 2 is set by info marker 7 in loadMap.
     */
    public final boolean hasSpawnFlag(int x, int y) {
        return this.hasFlag(x, y, 2);
    }

    /**
     * Types 0 and 1 always take a free effect slot. Type 2 also needs the point inside visibleRect
     * and effectCount not above effectLimit, and it counts itself; with a limit of 5, counts 0
     * through 5 all pass, so six start. Type 3 goes only to the bonus pool, and only when that
     * pool exists and the point is visible. Other types are dropped, as is any effect when its
     * pool is empty.
     */
    public final void spawnEffect(int sprite, int type, int x, int y) {
        switch (type) {
            case 0:
            case 1:
                break;
            case 2:
                if (!Camera.visibleRect.contains(x, y)) {
                    return;
                }

                if (this.effectCount > this.effectLimit) {
                    return;
                }

                ++this.effectCount;
                break;
            case 3:
                if (this.bonusEffects == null) {
                    return;
                }

                if (!Camera.visibleRect.contains(x, y)) {
                    return;
                }

                int bonusIndex;
                if ((bonusIndex = this.freeBonusEffectIds.pop()) >= 0) {
                    this.bonusEffects[bonusIndex].start(sprite, type, x, y);
                }
            // Case 3 falls through to here, so a bonus effect never also takes a normal slot.
            default:
                return;
        }

        int index;
        if ((index = this.freeEffectIds.pop()) >= 0) {
            this.effects[index].start(sprite, type, x, y);
        }
    }

    /**
     * When all 50 projectiles are in use, pop gives -1 and the shot is dropped.
     */
    public final void launchProjectile(int shooter, int aim, int startX, int startY, int targetX, int targetY, byte type) {
        int index;
        if ((index = this.freeProjectileIds.pop()) != -1) {
            this.projectiles[index].launch(shooter, aim, startX, startY, targetX, targetY, type);
        }
    }

    /**
     * Reads the whole resource in 256 byte chunks and converts it using the platform's default
     * encoding. Any exception, including the one from a missing resource whose stream is null,
     * yields null, which loadMap turns into false.
     */
    private String readResource(String name) {
        String contents = null;

        try {
            InputStream in = this.getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[256];

            int length;
            do {
                if ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } while (length >= 0);

            in.close();
            contents = out.toString();
        } catch (Exception e) {
        }

        return contents;
    }

    /**
     * Returns one layer as a [column][row] grid of tile ids relative to its tileset, or null when
     * width or height is not positive. The first occurrence of layerName is taken as the tileset's
     * name, so its firstgid must appear within the 30 characters before it. The layer's width and
     * height must appear within 60 characters of its opening tag. The data is the base64 text
     * between the next data tags after that tag.
     */
    private int[][] readLayer(String contents, String layerName) {
        int nameIndex = contents.indexOf(layerName);
        int firstGid = readAttribute(contents.substring(nameIndex - 30, nameIndex), "firstgid");
        String tag = "<layer name=\"" + layerName;
        int layerOffset = contents.indexOf(tag);
        int width = readAttribute(contents.substring(layerOffset, layerOffset + 60), "width");
        int height = readAttribute(contents.substring(layerOffset, layerOffset + 60), "height");
        if (width > 0 && height > 0) {
            int[][] tiles = new int[width][height];
            tag = "<data encoding=\"base64\">";
            String data = contents.substring(contents.indexOf(tag, layerOffset) + tag.length(), contents.indexOf("</data>", layerOffset)).trim();
            byte[] bytes = null;

            try {
                bytes = Base64.decode(data, 0, data.length());
            } catch (IOException e) {
                e.printStackTrace();
            }

            int byteIndex = 0;

            // Each tile is a little-endian 32-bit id, made relative to the tileset's firstgid
            for (int row = 0; row < height; ++row) {
                // Rows follow each other in the data. If the bytes run out, the remaining cells
                // keep the 0 of the new array.
                for (int column = 0; column < width && byteIndex < bytes.length; ++column) {
                    int tile;
                    // Java bytes are signed, so a negative byte is lifted by 256 to give 0 to 255.
                    if ((tile = bytes[byteIndex]) < 0) {
                        tile += 256;
                    }

                    int byte1;
                    if ((byte1 = bytes[byteIndex + 1]) < 0) {
                        byte1 += 256;
                    }

                    int byte2;
                    if ((byte2 = bytes[byteIndex + 2]) < 0) {
                        byte2 += 256;
                    }

                    int byte3;
                    if ((byte3 = bytes[byteIndex + 3]) < 0) {
                        byte3 += 256;
                    }

                    // For example, bytes 5, 1, 0, 0 give 5 | 1 << 8 = 261, stored as 260 with
                    // firstgid 1. A raw 0 becomes minus firstgid.
                    tile = tile | byte1 << 8 | byte2 << 16 | byte3 << 24;
                    byteIndex += 4;
                    tile -= firstGid;
                    tiles[column][row] = tile;
                }
            }

            return tiles;
        } else {
            return null;
        }
    }

    /**
     * Finds the first occurrence of name, skips it and the two characters =" after it, and parses
     * up to the next quote. For example, asking for height in width="20" height="15" gives 15. Any
     * text containing name matches, so the wanted attribute must be the first such text in data. A
     * missing name or a non-number throws.
     */
    private static int readAttribute(String data, String name) {
        int start = data.indexOf(name);
        start = start + name.length() + 2;
        data = data.substring(start, data.indexOf("\"", start));
        return Integer.parseInt(data);
    }

    /**
     * Needs a unit with level 10 or more whose owner can pay the price held in speed. Up to four
     * times, it pays that price, doubles both damage and the price, and counts the step in bounty.
     * After the fourth step speed becomes -1, which fails the speed > 0 test. With price 100 and
     * damage 10, four upgrades cost 100 + 200 + 400 + 800 = 1500 and leave damage at 160.
     */
    public final boolean upgradePower(int index) {
        if (index < 0) {
            return false;
        } else {
            if (this.sprites.units[index].level < 10) {
                return false;
            } else {
                byte owner = this.sprites.units[index].owner;
                if (this.sprites.units[index].speed > 0 && this.sprites.units[index].speed <= this.funds[owner] && this.sprites.units[index].bounty < 4) {
                    ++this.sprites.units[index].bounty;
                    this.funds[owner] -= this.sprites.units[index].speed;
                    this.sprites.units[index].damage <<= 1;
                    this.sprites.units[index].speed <<= 1;
                    if (this.sprites.units[index].bounty >= 4) {
                        this.sprites.units[index].speed = -1;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Price is held in maxEnergy and the step count in damageLevel, with two steps allowed. Each
     * step cuts reloadDelay by a quarter, rounded down, so 20 becomes 15 and then 12. The price
     * doubles after the first step and becomes -1 after the second.
     */
    public final boolean upgradeRate(int index) {
        if (index < 0) {
            return false;
        } else {
            if (this.sprites.units[index].level < 10) {
                return false;
            } else {
                byte owner = this.sprites.units[index].owner;
                if (this.sprites.units[index].maxEnergy > 0 && this.sprites.units[index].maxEnergy <= this.funds[owner] && this.sprites.units[index].damageLevel < 2) {
                    ++this.sprites.units[index].damageLevel;
                    this.funds[owner] -= this.sprites.units[index].maxEnergy;
                    this.sprites.units[index].maxEnergy <<= 1;
                    this.sprites.units[index].reloadDelay -= this.sprites.units[index].reloadDelay >> 2;
                    if (this.sprites.units[index].damageLevel >= 2) {
                        this.sprites.units[index].maxEnergy = -1;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Price is held in rateCost and the step count in rateLevel, with two steps allowed. Each step
     * adds 1 to range, and the price goes, for example, from 50 to 100 and then to -1.
     */
    public final boolean upgradeRange(int index) {
        if (index < 0) {
            return false;
        } else {
            if (this.sprites.units[index].level < 10) {
                return false;
            } else {
                byte owner = this.sprites.units[index].owner;
                if (this.sprites.units[index].rateCost > 0 && this.sprites.units[index].rateCost <= this.funds[owner] && this.sprites.units[index].rateLevel < 2) {
                    this.funds[owner] -= this.sprites.units[index].rateCost;
                    ++this.sprites.units[index].rateLevel;
                    ++this.sprites.units[index].range;
                    this.sprites.units[index].rateCost <<= 1;
                    if (this.sprites.units[index].rateLevel >= 2) {
                        this.sprites.units[index].rateCost = -1;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Called once per used spawn cell per tick, so a lane with four spawn cells can place up to
     * four units in one tick. While placing, it places the current stage's type from row 0 until
     * placed reaches that stage's count, then moves to the next of five stages. After stage 4 the
     * lane stops, resets, and is paid scoreTable[0][lane].
     */
    private void advanceWaveLane(int lane, Point point) {
        if (this.waves.placing[lane]) {
            int type = this.waves.types[0][lane][this.waves.stage[lane]];
            int index = -1;
            // A stage whose count is 0 is passed by a call that places nothing.
            if (this.waves.placed[lane] < this.waves.counts[0][lane][this.waves.stage[lane]]) {
                index = this.placeAt(type, point.x, point.y, lane);
            } else {
                ++this.waves.stage[lane];
                this.waves.placed[lane] = 0;
                if (this.waves.stage[lane] > 4) {
                    this.waves.placing[lane] = false;
                    this.waves.placed[lane] = 0;
                    this.waves.stage[lane] = 0;
                    this.funds[lane] += this.waves.scoreTable[0][lane];
                }
            }

            // Only a successful placement counts. A refused cell leaves placed unchanged, so the
            // next call retries. Reaching the count here advances the stage at once, so the next
            // call already uses the new type.
            if (index >= 0) {
                ++this.waves.enemiesAlive;
                ++this.waves.placed[lane];
                if (this.waves.placed[lane] >= this.waves.counts[0][lane][this.waves.stage[lane]]) {
                    ++this.waves.stage[lane];
                    this.waves.placed[lane] = 0;
                    if (this.waves.stage[lane] > 4) {
                        this.waves.placing[lane] = false;
                        this.waves.placed[lane] = 0;
                        this.waves.stage[lane] = 0;
                        this.funds[lane] += this.waves.scoreTable[0][lane];
                    }
                }
            }

        }
    }

    /**
     * nextWaveAt set to Integer.MAX_VALUE means idle. When tick equals nextWaveAt, every lane
     * starts placing. When enemiesAlive is 0 and the timer is idle, startNextWave schedules the
     * next start 300 or 600 ticks ahead.
     */
    private void updateWaves() {
        int point;
        if (this.tick == this.waves.nextWaveAt) {
            (new StringBuffer()).append("Starting wave #").append(this.waves.level).toString();
            this.resetWaveLanes();
        }

        for (int lane = 0; lane < this.pathCount; ++lane) {
            for (point = 0; point < 4; ++point) {
                if (this.spawnPoints[lane][point].x != -1 && this.spawnPoints[lane][point].y != -1) {
                    this.advanceWaveLane(lane, this.spawnPoints[lane][point]);
                }
            }
        }

        if (this.waves.enemiesAlive == 0 && this.waves.nextWaveAt == Integer.MAX_VALUE) {
            this.startNextWave();
        }

        // The timer returns to idle 38 ticks after a start, which lets the next wave be scheduled;
        // a start at tick 500 is cleared in the update where tick is 538.
        if (this.waves.nextWaveAt < Integer.MAX_VALUE && this.waves.nextWaveAt + 37 < this.tick) {
            this.waves.nextWaveAt = Integer.MAX_VALUE;
        }

    }

    /**
     * Runs only in GameScreen.state 1 and before wave 25. It fills a Board message about the lane
     * that is not GameScreen.mapLayer: its kills and leaks, plus mapLayer's score, when there were
     * any. Then come the upcoming wave number and one line per stage with a count, giving the unit
     * type and its hit points. It reads row 1 of counts and types, while spawning uses row 0.
     */
    private void reportWave() {
        if (GameScreen.state != 1) {
            ;
        } else if (this.waves.level >= 25) {
            ;
        } else {
            Board.reset();
            byte other = 0;
            if (GameScreen.mapLayer == 0) {
                other = 1;
            }

            int count;
            if (this.waves.level > 0 && (this.killCount[other] > 0 || this.leakCount[other] > 0)) {
                Board.addCell(110);
                Board.addNumber(this.killCount[other], false);
                Board.nextLine();
                Board.addCell(111);
                Board.addNumber(this.leakCount[other], false);
                Board.nextLine();
                Board.addCell(112);
                Board.addNumber(this.score[GameScreen.mapLayer], true);
                Board.nextLine();
                Board.addCell(113);
                Board.nextLine();
            }

            Board.addCell(78);
            Board.addNumber(this.waves.level + 1, false);

            for (int slot = 0; slot < 5; ++slot) {
                if ((count = this.waves.counts[1][other][slot]) > 0) {
                    Board.nextLine();
                    Board.addNumber(count, false);
                    int type = this.waves.types[1][other][slot];
                    short line = 0;
                    // Unit types 0 to 4 each have their own Board cell. Any other type keeps cell
                    // 0.
                    switch (type) {
                        case 0:
                            line = 84;
                            break;
                        case 1:
                            line = 87;
                            break;
                        case 2:
                            line = 88;
                            break;
                        case 3:
                            line = 86;
                            break;
                        case 4:
                            line = 85;
                    }

                    Board.addCell(line);
                    Board.addCell(2);
                    Board.addNumber(this.waves.hitPoints[other][type], false);
                }
            }

            Board.start(-1, -1, 300);
        }
    }

    /**
     * Shows a one-cell Board message, only in GameScreen.state 1.
     */
    private static void logEvent(int line) {
        if (GameScreen.state != 1) {
            ;
        } else {
            Board.reset();
            Board.addCell(line);
            Board.start(-1, -1, 600);
        }
    }

    /**
     * Links the owner's units of level 10 or more into a tree rooted at targetIndex[owner]. All
     * links are cleared, and the root's targetUnit is set to its slot. Each round, every alive
     * unit of that kind within three cells in x and y of one already linked stores that unit's
     * index. Only units with targetUnit below 0 are taken, so each joins once; the loop ends after
     * a round that links nothing.
     */
    private void propagateTarget(int owner) {
        if (this.targetIndex[owner] < 0) {
            return;
        }

        for (int i = 0; i < this.sprites.units.length; ++i) {
            if (this.sprites.units[i] != null && this.sprites.units[i].level >= 10 && this.sprites.units[i].owner == owner) {
                this.sprites.units[i].targetUnit = -1;
            }
        }

        this.sprites.units[this.targetIndex[owner]].targetUnit = this.sprites.units[this.targetIndex[owner]].slot;
        int spread = 1;
        int current = 0;
        int next = 1;
        this.rangeSearch[0].push(this.targetIndex[owner]);

        // Spread outwards over own turrets within three cells, alternating between two queues
        while (spread != 0) {
            spread = 0;

            for (int index = this.rangeSearch[current].pop(); index != -1; index = this.rangeSearch[current].pop()) {
                // A 7 by 7 square around the unit. For example, with the root at (5,5), a turret
                // at (8,2) joins in the first round, and one at (11,2) joins through it in the
                // second round.
                int minX = this.sprites.units[index].cell.x - 3;
                int minY = this.sprites.units[index].cell.y - 3;
                int maxX = this.sprites.units[index].cell.x + 3;
                int maxY = this.sprites.units[index].cell.y + 3;

                for (int x = minX; x <= maxX; ++x) {
                    for (int y = minY; y <= maxY; ++y) {
                        int neighbour;
                        if ((neighbour = this.getTowerIndex(x, y)) >= 0 && this.sprites.units[neighbour].owner == owner && this.sprites.units[neighbour].alive && this.sprites.units[neighbour].level >= 10 && this.sprites.units[neighbour].targetUnit < 0) {
                            this.sprites.units[neighbour].targetUnit = index;
                            this.rangeSearch[next].push(neighbour);
                            spread = 1;
                        }
                    }
                }
            }

            current = next;
            if (next == 0) {
                next = 1;
            } else {
                next = 0;
            }
        }
    }

    /**
     * On map type 2, first draws a column of sprite 49 at a random x on every call. At detail 2 or
     * more, tiles frames 0 and 1 of sprite 42 along the top and bottom of bounds and frames 2 and
     * 3 down the sides. Normally they straddle each edge by half a sprite, while map type 2 keeps
     * them inside bounds. At detail 1, only the type 2 column is drawn.
     */
    private static void drawBorders(Graphics g, Rect bounds) {
        int width;
        int height;
        if (GameScreen.mapType == 2) {
            int scratchX = RandomUtil.randomRange(0, Display.width);

            for (int y = 0; y < Display.height; y += SpriteAtlas.getSpriteHeight(49)) {
                SpriteAtlas.drawSpriteRaw(g, 49, 0, scratchX, y);
            }
        }

        if (Display.detailLevel >= 2) {
            width = SpriteAtlas.getSpriteWidth(42);
            height = SpriteAtlas.getSpriteHeight(42);
            int topY = bounds.top - (height >> 1);
            int bottomY = bounds.bottom - (height >> 1);
            if (GameScreen.mapType == 2) {
                topY = bounds.top;
                bottomY = bounds.bottom - height;
            }

            int leftX;
            for (int x = bounds.left; x < bounds.right; x += width) {
                SpriteAtlas.drawSpriteRaw(g, 42, 0, x, topY);
                SpriteAtlas.drawSpriteRaw(g, 42, 1, x, bottomY);
            }

            leftX = bounds.left - (width >> 1);
            int rightX = bounds.right - (width >> 1);
            if (GameScreen.mapType == 2) {
                leftX = bounds.left;
                rightX = bounds.right - width;
            }

            for (int y = bounds.top; y < bounds.bottom; y += height) {
                SpriteAtlas.drawSpriteRaw(g, 42, 2, leftX, y);
                SpriteAtlas.drawSpriteRaw(g, 42, 3, rightX, y);
            }

        }
    }

    /**
     * Starts placing in every lane and clears each lane's score, leaks and kills. commitRows and
     * computeScores run once per lane, so twice with two lanes.
     */
    private void resetWaveLanes() {
        for (int lane = 0; lane < this.pathCount; ++lane) {
            this.waves.placing[lane] = true;
            this.waves.commitRows();
            this.waves.computeScores();
            this.score[lane] = 0;
            this.leakCount[lane] = 0;
            this.killCount[lane] = 0;
        }

    }

    /**
     * The very first wave on map index 0 waits 600 ticks and shows event 109; every other wave
     * waits 300. A scale above 1 becomes one GameScreen.spawnUnit(139) call and is reset. In mode
     * 0 the save comes before nextRound and the level increment, so a save at level L has seen L
     * earlier nextRound calls, which loadGame replays. The report shows level + 1, the value level
     * holds once this method returns.
     */
    private void startNextWave() {
        if (this.waves.level == 0 && GameScreen.mapIndex == 0) {
            logEvent(109);
            this.waves.nextWaveAt = this.tick + 600;
        } else {
            this.waves.nextWaveAt = this.tick + 300;
        }

        if (this.waves.scale > 1) {
            GameScreen.spawnUnit(139);
            this.waves.scale = 1;
        }

        if (this.mode == 0) {
            this.saveGame();
            this.waves.nextRound();
            if (this.waves.level > 0) {
                this.reportWave();
            }
        }

        ++this.waves.level;
    }

    // Stores funds, the other lane's lives, the wave number and every built turret as 4-byte values
    private void saveGame() {
        byte other = 0;
        int stored = 0;

        int i;
        if (GameScreen.mapLayer == 0) {
            other = 1;
        }

        int pos = 0;
        // Room for a 12 byte header plus 52 bytes, thirteen 4-byte values, per unit slot. Only
        // alive units of level 10 or more are written, so the unused tail keeps its zeros. Each
        // turret's values are level, x, y and owner, then speed, maxEnergy, rateCost, bounty,
        // damageLevel, rateLevel, damage, reloadDelay and range, matching the reads in loadGame.
        byte[] buffer = new byte[12 + this.sprites.units.length * 52];
        // Header order: funds of lane GameScreen.mapLayer, lives of the other lane, then
        // waves.level.
        byte[] bytes = RandomUtil.intToBytes(this.funds[GameScreen.mapLayer]);
        // pos and nextPos leapfrog so bytes 0 to 3 land in four consecutive positions. After each
        // group, pos has moved on by exactly 4.
        int nextPos = pos + 1;
        buffer[pos] = bytes[0];
        pos = nextPos + 1;
        buffer[nextPos] = bytes[1];
        nextPos = pos + 1;
        buffer[pos] = bytes[2];
        pos = nextPos + 1;
        buffer[nextPos] = bytes[3];
        bytes = RandomUtil.intToBytes(this.lives[other]);
        nextPos = pos + 1;
        buffer[pos] = bytes[0];
        pos = nextPos + 1;
        buffer[nextPos] = bytes[1];
        nextPos = pos + 1;
        buffer[pos] = bytes[2];
        pos = nextPos + 1;
        buffer[nextPos] = bytes[3];
        bytes = RandomUtil.intToBytes(this.waves.level);
        nextPos = pos + 1;
        buffer[pos] = bytes[0];
        pos = nextPos + 1;
        buffer[nextPos] = bytes[1];
        nextPos = pos + 1;
        buffer[pos] = bytes[2];
        pos = nextPos + 1;
        buffer[nextPos] = bytes[3];

        for (i = 0; i < this.sprites.units.length; ++i) {
            // The first value written for each turret is its level field, which loadGame reads
            // back as the unit type and accepts only from 10 to 14.
            if (this.sprites.units[i] != null && this.sprites.units[i].level >= 10 && this.sprites.units[i].alive) {
                ++stored;
                bytes = RandomUtil.intToBytes(this.sprites.units[i].level);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].cell.x);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].cell.y);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].owner);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].speed);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].maxEnergy);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].rateCost);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].bounty);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].damageLevel);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].rateLevel);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].damage);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].reloadDelay);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
                bytes = RandomUtil.intToBytes(this.sprites.units[i].range);
                nextPos = pos + 1;
                buffer[pos] = bytes[0];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[1];
                nextPos = pos + 1;
                buffer[pos] = bytes[2];
                pos = nextPos + 1;
                buffer[nextPos] = bytes[3];
            }
        }

        RecordStorage.writeBytes("game", buffer);
        (new StringBuffer()).append("Storing game progress, turrets stored == ").append(stored).toString();
        // Hint 114 needs map index 1, params[1] below 3, at least three stored turrets and a level
        // below 25.
        if (this.waves.level >= 25) {
            ;
        } else if (GameScreen.mapIndex == 1 && GameScreen.params[1] < 3 && stored >= 3 && this.hintPending) {
            logEvent(114);
            this.hintPending = false;
        }
    }

    /**
     * Restores the funds of GameScreen.mapLayer, the other lane's lives and waves.level, then
     * places each turret again at no cost and overwrites its upgrade fields. If a turret's cell is
     * refused, its remaining 36 bytes (nine values) are skipped so later records stay aligned.
     * Reading stops at the end of data or at a type outside 10 to 14.
     */
    private void loadGame() {
        byte[] data = RecordStorage.readBytes("game");
        int pos = 0;
        byte other = 0;

        if (GameScreen.mapLayer == 0) {
            other = 1;
        }

        // Java evaluates arguments left to right, so each pos++ passes the bytes in stored order.
        this.funds[GameScreen.mapLayer] = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        this.lives[other] = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        this.waves.level = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
        int added = 0;

        int type;
        // Each stored turret: type, x, y, owner, then its nine upgrade values
        while (pos < data.length && (type = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++])) >= 10 && type <= 14) {
            int index;
            // The three reads in this call take x, y and owner in stored order, again because
            // arguments are evaluated left to right.
            if ((index = this.placeSprite(type, RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]), RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]),
                    RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]), false)) >= 0) {
                this.sprites.units[index].speed = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].maxEnergy = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].rateCost = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].bounty = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].damageLevel = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].rateLevel = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].damage = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].reloadDelay = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                this.sprites.units[index].range = RandomUtil.bytesToInt(data[pos++], data[pos++], data[pos++], data[pos++]);
                ++added;
            } else {
                pos += 36;
            }
        }

        // Runs nextRound level times, which matches the number of calls waves had received when
        // the game was saved.
        for (int i = 0; i < this.waves.level; ++i) {
            this.waves.nextRound();
        }

        (new StringBuffer()).append("State of the game restored to waveN == ").append(this.waves.level).append(", turrets added == ").append(added).toString();
    }

}
