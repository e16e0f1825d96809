import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {
    public static int TILE_SIZE = 24;
    public static int smallOffset = TILE_SIZE >> 2;
    public static int digitSpacing = TILE_SIZE >> 1;
    public Rect mapBounds;
    public Rect visibleArea;
    public TileEffect[] tileEffects;
    public int pathCount;
    public int[][] groundTiles;
    public int[][][] distances;
    public int[][] towerGrid;
    public int[][] cellFlags;
    public UnitManager sprites;
    public Effect[] towers;
    public int towerLimit = 80;
    public FixedStack freeTowerIds;
    public Effect[] secondaryTowers;
    public FixedStack freeBuildingIds;
    public Projectile[] enemies;
    public FixedStack freeEnemyIds;
    public Reticle[] decorations;
    private int[][] delayedActions;
    public Genome waves;
    public int selectedLane = Integer.MAX_VALUE;
    public int[] lives;
    public int[] killCount;
    public int[] leakCount;
    public int[] score;
    public int[] funds;
    public int mode;
    public int tick;
    public int[] targetIndex;
    public boolean[] pathActive;
    public static final int[] TOWER_TILE_IDS = new int[]{
            38, 39, 40, 41, 42, 47, 48, 49, 50, 51
    };
    public static final int[] HUD_TILE_IDS = new int[]{
            56, 59, 60, 69
    };
    public GridPoint[][] spawnPoints;
    public GridPoint[] entryPoints;
    private GridPoint[] exitPoints;
    private FixedStack[] frontierX;
    private FixedStack[] frontierY;
    public FixedStack[] rangeSearch;
    public Rect screenRect;
    public static int instanceCount = 0;
    private boolean warningShown;
    public int spawnedCount;

    public LevelMap(int var1) {
        ++instanceCount;
        this.warningShown = true;
        this.spawnedCount = 0;
        this.mapBounds = new Rect(0, 0, -1, -1);
        this.visibleArea = new Rect(0, 0, -1, -1);
        this.mode = var1;
        this.pathCount = 2;
        this.waves = new Genome();
        if (this.mode == 2) {
            this.waves.bestCost = 1;
        }

        this.tileEffects = new TileEffect[this.pathCount];
        int var3 = 80;
        if (GameScreen.params[7] == 1) {
            var3 = 40;
        }

        this.towers = new Effect[var3];
        this.freeTowerIds = new FixedStack(var3);

        int var2;
        for (var2 = 0; var2 < var3; ++var2) {
            this.towers[var2] = new Effect(var2);
            this.freeTowerIds.push(var2);
        }

        if (GameScreen.params[7] == 0) {
            this.secondaryTowers = new Effect[30];
            this.freeBuildingIds = new FixedStack(30);

            for (var2 = 0; var2 < 30; ++var2) {
                this.secondaryTowers[var2] = new Effect(var2);
                this.freeBuildingIds.push(var2);
            }
        }

        this.enemies = new Projectile[50];
        this.freeEnemyIds = new FixedStack(50);

        for (var2 = 0; var2 < 50; ++var2) {
            this.enemies[var2] = new Projectile(this, var2);
            this.freeEnemyIds.push(var2);
        }

        this.sprites = new UnitManager(this, this.mode);
        this.targetIndex = new int[this.pathCount];
        this.pathActive = new boolean[this.pathCount];

        for (var2 = 0; var2 < this.pathCount; ++var2) {
            this.targetIndex[var2] = -1;
        }

        for (var2 = 0; var2 < this.pathCount; ++var2) {
            this.pathActive[0] = false;
        }

        this.spawnPoints = new GridPoint[this.pathCount][4];
        this.entryPoints = new GridPoint[this.pathCount];
        this.exitPoints = new GridPoint[this.pathCount];

        int var4;
        for (var2 = 0; var2 < this.pathCount; ++var2) {
            for (var4 = 0; var4 < 4; ++var4) {
                this.spawnPoints[var2][var4] = new GridPoint(-1, -1);
            }

            this.entryPoints[var2] = new GridPoint();
            this.exitPoints[var2] = new GridPoint();
        }

        this.lives = new int[this.pathCount];
        this.lives[0] = 30;
        this.lives[1] = 30;
        this.killCount = new int[this.pathCount];
        this.leakCount = new int[this.pathCount];
        this.score = new int[this.pathCount];
        this.funds = new int[this.pathCount];

        for (var2 = 0; var2 < this.pathCount; ++var2) {
            this.funds[var2] = 350;
        }

        this.delayedActions = new int[30][5];
        this.rangeSearch = new FixedStack[2];
        this.rangeSearch[0] = new FixedStack(1024);
        this.rangeSearch[1] = new FixedStack(1024);
        this.screenRect = new Rect(0, 0, Display.width, Display.height);
    }

    public final boolean loadMap(String var1) {
        String var2;
        if ((var2 = this.readResource(var1)) == null) {
            return false;
        } else {
            this.mapBounds.right = readAttribute(var2, "width");
            this.mapBounds.bottom = readAttribute(var2, "height");
            this.visibleArea.setBounds(0, 0, this.mapBounds.right * TILE_SIZE, this.mapBounds.bottom * TILE_SIZE);
            if (this.mapBounds.right > 0 && this.mapBounds.bottom > 0) {
                this.groundTiles = this.readLayer(var2, "ground");
                this.cellFlags = this.readLayer(var2, "info");

                int var4;
                int var5;
                int var6;
                int var7;
                // The "info" layer holds marker codes, which are replaced in place by flag bits
                for (var4 = 0; var4 < this.mapBounds.right; ++var4) {
                    for (var5 = 0; var5 < this.mapBounds.bottom; ++var5) {
                        var6 = this.cellFlags[var4][var5];
                        this.cellFlags[var4][var5] = 0;
                        switch (var6) {
                            case 0:
                            case 1:
                                if (this.mode == 1) {
                                    this.tileEffects[var6] = new TileEffect(this, var6);
                                    this.tileEffects[var6].setPosition(var4, var5);
                                }

                                for (var7 = 0; var7 < 4; ++var7) {
                                    if (this.spawnPoints[var6][var7].x == -1 || this.spawnPoints[var6][var7].y == -1) {
                                        this.spawnPoints[var6][var7].set(var4, var5);
                                        break;
                                    }
                                }

                                break;
                            case 2:
                            case 3:
                                this.entryPoints[var6 - 2].x = var4;
                                this.entryPoints[var6 - 2].y = var5;
                                break;
                            case 4:
                                this.setCellFlag(var4, var5, -1, true);
                                break;
                            case 5:
                                this.setCellFlag(var4, var5, 0, true);
                                break;
                            case 6:
                                this.setCellFlag(var4, var5, 1, true);
                                break;
                            case 7:
                                int[] var10000 = this.cellFlags[var4];
                                var10000[var5] |= 2;
                                this.setCellFlag(var4, var5, -1, false);
                                break;
                            default:
                                break;
                        }
                    }
                }

                var4 = 0;
                int[][] var9 = this.readLayer(var2, "objects");

                int var3;
                for (var3 = 0; var3 < this.mapBounds.bottom; ++var3) {
                    for (var5 = 0; var5 < this.mapBounds.right; ++var5) {
                        if (var9[var5][var3] == 0) {
                            ++var4;
                        }
                    }
                }

                (new StringBuffer()).append("Trees found =").append(var4).toString();
                if (this.decorations == null && var4 > 0) {
                    this.decorations = new Reticle[var4];
                }

                var3 = 0;

                for (var4 = 0; var4 < this.mapBounds.bottom; ++var4) {
                    for (var5 = 0; var5 < this.mapBounds.right; ++var5) {
                        if (var9[var5][var4] == 0 && this.decorations != null) {
                            Reticle[] var10 = this.decorations;
                            int var8 = TILE_SIZE * var5;
                            var6 = TILE_SIZE * var4;
                            RandomUtil.randomRange(3, 5);
                            var10[var3] = new Reticle(var8, var6);
                            ++var3;
                        }
                    }
                }

                this.towerGrid = new int[this.mapBounds.right][this.mapBounds.bottom];

                int var11;
                for (var4 = 0; var4 < this.mapBounds.bottom; ++var4) {
                    for (var5 = 0; var5 < this.mapBounds.right; ++var5) {
                        this.towerGrid[var5][var4] = -1;
                    }
                }

                this.distances = new int[this.pathCount][this.mapBounds.right][this.mapBounds.bottom];
                var11 = (this.mapBounds.right + this.mapBounds.bottom) * 2;
                this.frontierX = new FixedStack[2];
                this.frontierY = new FixedStack[2];
                this.frontierX[0] = new FixedStack(var11);
                this.frontierY[0] = new FixedStack(var11);
                this.frontierX[1] = new FixedStack(var11);
                this.frontierY[1] = new FixedStack(var11);

                for (var4 = 0; var4 < this.pathCount; ++var4) {
                    if (this.entryPoints[var4].x == this.mapBounds.right - 1) {
                        this.exitPoints[var4] = new GridPoint(this.entryPoints[var4].x - 1, this.entryPoints[var4].y);
                    } else if (this.entryPoints[var4].x == 0) {
                        this.exitPoints[var4] = new GridPoint(1, this.entryPoints[var4].y);
                    } else if (this.entryPoints[var4].y == this.mapBounds.bottom - 1) {
                        this.exitPoints[var4] = new GridPoint(this.entryPoints[var4].x, this.entryPoints[var4].y - 1);
                    } else if (this.entryPoints[var4].y == 0) {
                        this.exitPoints[var4] = new GridPoint(this.entryPoints[var4].x, 1);
                    }
                }

                for (var4 = 0; var4 < this.mapBounds.right; ++var4) {
                    for (var5 = 0; var5 < this.mapBounds.bottom; ++var5) {
                        if (this.groundTiles[var4][var5] == 117) {
                            this.placeSprite(10, var4, var5, 0, false);
                        }

                        if (this.groundTiles[var4][var5] == 118) {
                            this.placeSprite(10, var4, var5, 1, false);
                        }
                    }
                }

                this.checkAllPaths();

                Trap.hasSpawned = false;
                if (GameScreen.mapType == 0 && GameScreen.params[5] >= 0) {
                    this.loadGame();
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public final int tryPlace(int var1, int var2, int var3, int var4, int var5) {
        if (var5 >= 0 && var5 > this.tick) {
            // Queue the placement until the given tick is reached
            for (int var6 = 0; var6 < 30; ++var6) {
                if (this.delayedActions[var6][0] == 0) {
                    this.delayedActions[var6][0] = var5;
                    this.delayedActions[var6][1] = var1;
                    this.delayedActions[var6][2] = var2;
                    this.delayedActions[var6][3] = var3;
                    this.delayedActions[var6][4] = var4;
                    break;
                }
            }

            return -1;
        } else {
            return this.placeAt(var1, var2, var3, var4);
        }
    }

    private int placeAt(int var1, int var2, int var3, int var4) {
        return this.placeSprite(var1, var2, var3, var4, true);
    }

    private int placeSprite(int var1, int var2, int var3, int var4, boolean var5) {
        int var6;
        if (!this.mapBounds.contains(var2, var3)) {
            return -1;
        } else if (this.towerGrid[var2][var3] == -1 && !this.hasFlag(var2, var3, 1)) {
            var6 = this.sprites.addUnit(var4, var1, var2, var3, var5);
            if (var6 >= 0 && var1 >= 10 && this.targetIndex[var4] >= 0) {
                this.propagateTarget(var4);
            }

            return var6;
        } else {
            return -1;
        }
    }

    // Flag bits: 4 blocks every path, 8 blocks path 0, 16 blocks path 1
    public final boolean isBlocked(int var1, int var2, int var3) {
        if (!this.mapBounds.contains(var1, var2)) {
            return true;
        } else if ((this.cellFlags[var1][var2] & 4) == 4) {
            return true;
        } else {
            switch (var3) {
                case 0:
                    if ((this.cellFlags[var1][var2] & 8) == 8) {
                        return true;
                    }

                    return false;
                case 1:
                    if ((this.cellFlags[var1][var2] & 16) == 16) {
                        return true;
                    }

                    return false;
                default:
                    return true;
            }
        }
    }

    public final void setCellFlag(int var1, int var2, int var3, boolean var4) {
        if (this.mapBounds.contains(var1, var2)) {
            if (var4) {
                switch (var3) {
                    case 0:
                        int[] var10000 = this.cellFlags[var1];
                        var10000[var2] |= 8;
                        break;
                    case 1:
                        var10000 = this.cellFlags[var1];
                        var10000[var2] |= 16;
                        break;
                    default:
                        var10000 = this.cellFlags[var1];
                        var10000[var2] |= 4;
                }

            } else {
                switch (var3) {
                    case 0:
                        int[] var10001 = this.cellFlags[var1];
                        var10001[var2] &= -9;
                        break;
                    case 1:
                        var10001 = this.cellFlags[var1];
                        var10001[var2] &= -17;
                        break;
                    default:
                        var10001 = this.cellFlags[var1];
                        var10001[var2] &= -5;
                }

            }
        }
    }

    public final int getGround(int var1, int var2) {
        return this.mapBounds.contains(var1, var2) ? this.groundTiles[var1][var2] : -1;
    }

    public final void setGround(int var1, int var2, int var3) {
        if (this.mapBounds.contains(var1, var2)) {
            this.groundTiles[var1][var2] = var3;
        }
    }

    public final boolean isReserved(int var1, int var2) {
        if (this.mapBounds.contains(var1, var2)) {
            return (this.cellFlags[var1][var2] & 1) == 1;
        } else {
            return false;
        }
    }

    public final void setReserved(int var1, int var2, boolean var3) {
        if (this.mapBounds.contains(var1, var2)) {
            if (var3) {
                int[] var10000 = this.cellFlags[var1];
                var10000[var2] |= 1;
            } else {
                int[] var4 = this.cellFlags[var1];
                var4[var2] &= -2;
            }
        }

    }

    public final int getTowerIndex(int var1, int var2) {
        return this.mapBounds.contains(var1, var2) ? this.towerGrid[var1][var2] : -1;
    }

    public final boolean hasFlag(int var1, int var2, int var3) {
        return this.mapBounds.contains(var1, var2) && (this.cellFlags[var1][var2] & var3) == var3;
    }

    // Breadth-first fill of distances from the entry point; true if the first spawn point is reached
    private boolean pathExists(int var1) {
        int var2 = this.spawnPoints[var1][0].x;
        int var3 = this.spawnPoints[var1][0].y;
        int var4 = this.entryPoints[var1].x;
        int var5 = this.entryPoints[var1].y;

        int var6;
        int var7;
        for (var6 = 0; var6 < this.mapBounds.right; ++var6) {
            for (var7 = 0; var7 < this.mapBounds.bottom; ++var7) {
                this.distances[var1][var6][var7] = -1;
            }
        }

        var6 = 0;
        var7 = this.mapBounds.right * this.mapBounds.bottom;
        int var8 = 0;
        int var9 = 1;
        this.distances[var1][var4][var5] = 0;
        this.frontierX[0].push(var4);
        this.frontierY[0].push(var5);
        int var10 = 0;
        boolean var11 = false;

        int var14 = 0;
        int var15 = 0;

        int var12;
        int var13;
        while (var6 < var7) {
            ++var6;
            var12 = 1;

            while (var12 != 0) {
                var4 = this.frontierX[var8].pop();
                var5 = this.frontierY[var8].pop();
                if (var4 == -1 || var5 == -1) {
                    var12 = 0;
                    if (var8 == 0) {
                        var8 = 1;
                        var9 = 0;
                    } else {
                        var8 = 0;
                        var9 = 1;
                    }
                } else {
                    if (var4 > 0) {
                        var13 = var4 - 1;
                        if (this.distances[var1][var13][var5] == -1 && !this.isBlocked(var13, var5, var1)) {
                            this.distances[var1][var13][var5] = var6;
                            this.frontierX[var9].push(var13);
                            this.frontierY[var9].push(var5);
                        }
                    }

                    if (var4 < this.mapBounds.right - 1) {
                        var13 = var4 + 1;
                        if (this.distances[var1][var13][var5] == -1 && !this.isBlocked(var13, var5, var1)) {
                            this.distances[var1][var13][var5] = var6;
                            this.frontierX[var9].push(var13);
                            this.frontierY[var9].push(var5);
                        }
                    }

                    if (var5 > 0) {
                        var13 = var5 - 1;
                        if (this.distances[var1][var4][var13] == -1 && !this.isBlocked(var4, var13, var1)) {
                            this.distances[var1][var4][var13] = var6;
                            this.frontierX[var9].push(var4);
                            this.frontierY[var9].push(var13);
                        }
                    }

                    if (var5 < this.mapBounds.bottom - 1) {
                        var13 = var5 + 1;
                        if (this.distances[var1][var4][var13] == -1 && !this.isBlocked(var4, var13, var1)) {
                            this.distances[var1][var4][var13] = var6;
                            this.frontierX[var9].push(var4);
                            this.frontierY[var9].push(var13);
                        }
                    }

                    if (var4 == var2 && var5 == var3) {
                        var11 = true;
                    }
                }
            }
        }

        return var11;
    }

    public final void update() {
        switch (Display.detailLevel) {
            case 0:
                this.towerLimit = 0;
                break;
            case 1:
                this.towerLimit = 5;
                break;
            case 2:
                this.towerLimit = 40;
                break;
            case 3:
                this.towerLimit = 80;
        }

        int var1;
        if (this.mode != 2) {
            if (this.selectedLane < this.pathCount) {
                return;
            }

            for (var1 = 0; var1 < this.pathCount; ++var1) {
                if (this.lives[var1] <= 0) {
                    this.selectedLane = var1;
                }

                if (this.mode == 0 && this.waves.level > 25) {
                    this.selectedLane = GameScreen.mapLayer;
                }
            }
        }

        for (var1 = 0; var1 < 30; ++var1) {
            if (this.delayedActions[var1][0] > 0 && this.delayedActions[var1][0] <= this.tick) {
                this.placeAt(this.delayedActions[var1][1], this.delayedActions[var1][2], this.delayedActions[var1][3], this.delayedActions[var1][4]);
                this.delayedActions[var1][0] = 0;
            }
        }

        this.updateWaves();
        ++this.tick;
        Camera.update();
        this.sprites.update();

        for (var1 = 0; var1 < this.towers.length; ++var1) {
            if (this.towers[var1].active) {
                this.towers[var1].update();
            }
        }

        if (this.secondaryTowers != null) {
            for (var1 = 0; var1 < this.secondaryTowers.length; ++var1) {
                if (this.secondaryTowers[var1].active) {
                    this.secondaryTowers[var1].update();
                }
            }
        }

        for (var1 = 0; var1 < 50; ++var1) {
            if (this.enemies[var1].active) {
                this.enemies[var1].update();
            }
        }

        for (var1 = 0; var1 < this.tileEffects.length; ++var1) {
            if (this.tileEffects[var1] != null) {
                this.tileEffects[var1].update();
            }
        }

        if (this.decorations != null) {
            for (var1 = 0; var1 < this.decorations.length; ++var1) {
                if (this.decorations[var1] != null) {
                    this.decorations[var1].updateScreen();
                }
            }
        }
    }

    public final boolean canBuild(int var1, int var2, int var3) {
        if (!this.mapBounds.contains(var1, var2)) {
            return false;
        } else if (this.towerGrid[var1][var2] != -1) {
            return false;
        } else if ((this.cellFlags[var1][var2] & 1) == 1) {
            return false;
        } else {
            return !this.isBlocked(var1, var2, var3);
        }
    }

    private void renderBackground() {
        if (GameScreen.bufferEnabled && GameScreen.backBuffer != null) {
            Graphics var1 = GameScreen.backBuffer.getGraphics();
            this.drawTiles(var1);
            if (Display.detailLevel < 2 && Display.detailLevel != 0) {
                drawBorders(var1, this.screenRect);
            }

        }
    }

    private void drawTiles(Graphics var1) {
        int var3 = Camera.visibleArea.top;

        for (int var2 = Camera.topY; var2 < GameScreen.screenHeight && var3 < this.mapBounds.bottom; var2 += TILE_SIZE, ++var3) {
            int var5 = Camera.leftX;
            int var4 = Camera.visibleArea.left;

            for (; var5 < GameScreen.screenWidth && var4 < this.mapBounds.right; var5 += TILE_SIZE, ++var4) {
                SpriteAtlas.drawSpriteRaw(var1, 4, this.groundTiles[var4][var3], var5, var2);
            }
        }

    }

    public final void render(Graphics var1) {
        if (!Camera.isMoved()) {
            GameScreen.resizePending = false;
        }

        if (GameScreen.bufferEnabled && GameScreen.backBuffer != null) {
            if (Camera.isMoved() && !GameScreen.resizePending) {
                this.renderBackground();
                GameScreen.resizePending = true;
            }

            if (GameScreen.resizePending) {
                var1.drawImage(GameScreen.backBuffer, 0, 0, 0);
            } else {
                this.drawTiles(var1);
            }
        } else {
            this.drawTiles(var1);
        }

        int var2;
        for (var2 = 0; var2 < this.pathCount; ++var2) {
            if (Camera.visibleArea.contains(this.exitPoints[var2])) {
                this.drawNumber(var1, this.lives[var2], this.exitPoints[var2].x * TILE_SIZE - Camera.pixelRect.left, this.exitPoints[var2].y * TILE_SIZE - Camera.pixelRect.top);
            }
        }

        if (Display.detailLevel >= 3 && this.secondaryTowers != null) {
            var2 = this.secondaryTowers.length - 1;

            while (true) {
                if (var2 < 0) {
                    break;
                }

                if (this.secondaryTowers[var2].active) {
                    if (Camera.visibleRect.contains(this.secondaryTowers[var2].position)) {
                        this.secondaryTowers[var2].draw(var1);
                    }
                }

                --var2;
            }
        }

        for (int var5 = Camera.visibleArea.top; var5 < Camera.visibleArea.bottom; ++var5) {
            for (int var3 = Camera.visibleArea.left; var3 < Camera.visibleArea.right; ++var3) {
                int var4;
                if ((var4 = this.towerGrid[var3][var5]) >= 0 && this.sprites.units[var4].alive) {
                    this.sprites.units[var4].draw(var1);
                }
            }
        }

        if (this.decorations != null) {
            for (var2 = 0; var2 < this.decorations.length; ++var2) {
                if (this.decorations[var2] != null) {
                    this.decorations[var2].draw(var1);
                }
            }
        }

        var2 = this.towers.length - 1;

        while (true) {
            if (var2 < 0) {
                break;
            }

            if (this.towers[var2].active && Camera.visibleRect.contains(this.towers[var2].position)) {
                this.towers[var2].draw(var1);
            }

            --var2;
        }

        for (var2 = 0; var2 < 50; ++var2) {
            if (this.enemies[var2].active) {
                this.enemies[var2].render(var1);
            }
        }

        if (Display.detailLevel >= 2) {
            drawBorders(var1, this.screenRect);
        }

        // Letterbox the screen when the map is smaller than the display
        int var6;
        int var7 = this.visibleArea.width - (TILE_SIZE << 1);
        if ((var6 = this.visibleArea.height - (TILE_SIZE << 1)) < Display.height) {
            var2 = Display.height - var6 >> 1;
            this.screenRect.setBounds(this.screenRect.left, var2, this.screenRect.right, Display.height - var2);
            var1.setColor(0, 0, 0);
            var1.fillRect(0, 0, Display.width, var2);
            var1.fillRect(0, Display.height - var2, Display.width, var2);
            SpriteAtlas.drawSpriteRaw(var1, 56, 0, (Display.width >> 1) - (SpriteAtlas.getSpriteWidth(56) >> 1), var2 - SpriteAtlas.getSpriteHeight(56));
            SpriteAtlas.drawSpriteRaw(var1, 57, 0, (Display.width >> 1) - (SpriteAtlas.getSpriteWidth(57) >> 1), Display.height - var2);
        }

        if (var7 < Display.width) {
            var2 = Display.width - var7 >> 1;
            this.screenRect.setBounds(var2, this.screenRect.top, Display.width - var2, this.screenRect.bottom);
            var1.setColor(0, 0, 0);
            var1.fillRect(0, 0, var2, Display.height);
            var1.fillRect(Display.width - var2, 0, var2, Display.height);
            SpriteAtlas.drawSpriteRaw(var1, 54, 0, var2 - SpriteAtlas.getSpriteWidth(54), 0);
            SpriteAtlas.drawSpriteRaw(var1, 55, 0, Display.width - var2, 0);
        }
    }

    private void drawNumber(Graphics var1, int var2, int var3, int var4) {
        boolean var5 = false;
        if (var2 < 10) {
            var3 += TILE_SIZE >> 2;
        }

        for (int var6 = 10000; var6 > 0; var6 /= 10) {
            int var7 = var2 / var6;
            var2 %= var6;
            if (var7 > 0) {
                var5 = true;
            }

            if (var5) {
                drawDigit(var1, var7, var3, var4);
                var3 += digitSpacing;
            }
        }

        if (!var5) {
            drawDigit(var1, 0, var3, var4);
        }

    }

    private static void drawDigit(Graphics var0, int var1, int var2, int var3) {
        switch (var1) {
            case 0:
                SpriteAtlas.drawSpriteRaw(var0, 39, 9, var2, var3);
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
                SpriteAtlas.drawSpriteRaw(var0, 39, var1 - 1, var2, var3);
            default:
        }
    }

    private boolean checkAllPaths() {
        for (byte var1 = 0; var1 < this.pathCount; ++var1) {
            boolean var2;
            if (!(var2 = this.pathExists(var1))) {
                return false;
            }
        }

        return true;
    }

    public final boolean hasSpawnFlag(int var1, int var2) {
        return this.hasFlag(var1, var2, 2);
    }

    public final void spawnTower(int var1, int var2, int var3, int var4) {
        switch (var2) {
            case 0:
            case 1:
                break;
            case 2:
                if (!Camera.visibleRect.contains(var3, var4)) {
                    return;
                }

                if (this.spawnedCount > this.towerLimit) {
                    return;
                }

                ++this.spawnedCount;
                break;
            case 3:
                if (this.secondaryTowers == null) {
                    return;
                }

                if (!Camera.visibleRect.contains(var3, var4)) {
                    return;
                }

                int var7;
                if ((var7 = this.freeBuildingIds.pop()) >= 0) {
                    this.secondaryTowers[var7].start(var1, var2, var3, var4);
                }
            default:
                return;
        }

        int var5;
        if ((var5 = this.freeTowerIds.pop()) >= 0) {
            this.towers[var5].start(var1, var2, var3, var4);
        }
    }

    public final void spawnEnemy(int var1, int var2, int var3, int var4, int var5, int var6, byte var7) {
        int var8;
        if ((var8 = this.freeEnemyIds.pop()) != -1) {
            this.enemies[var8].launch(var1, var2, var3, var4, var5, var6, var7);
        }
    }

    private String readResource(String var1) {
        String var5 = null;

        try {
            InputStream var6 = this.getClass().getResourceAsStream(var1);
            ByteArrayOutputStream var7 = new ByteArrayOutputStream();
            byte[] var4 = new byte[256];

            int var8;
            do {
                if ((var8 = var6.read(var4)) > 0) {
                    var7.write(var4, 0, var8);
                }
            } while (var8 >= 0);

            var6.close();
            var5 = var7.toString();
        } catch (Exception var9) {
        }

        return var5;
    }

    private int[][] readLayer(String var1, String var2) {
        int var10 = var1.indexOf(var2);
        int var3 = readAttribute(var1.substring(var10 - 30, var10), "firstgid");
        String var4 = "<layer name=\"" + var2;
        int var11 = var1.indexOf(var4);
        int var5 = readAttribute(var1.substring(var11, var11 + 60), "width");
        int var6 = readAttribute(var1.substring(var11, var11 + 60), "height");
        if (var5 > 0 && var6 > 0) {
            int[][] var14 = new int[var5][var6];
            var4 = "<data encoding=\"base64\">";
            String var16 = var1.substring(var1.indexOf(var4, var11) + var4.length(), var1.indexOf("</data>", var11)).trim();
            byte[] var17 = null;

            try {
                var17 = Base64Decoder.decode(var16, 0, var16.length());
            } catch (IOException var13) {
                var13.printStackTrace();
            }

            int var12 = 0;

            // Each tile is a little-endian 32-bit id, made relative to the tileset's firstgid
            for (int var8 = 0; var8 < var6; ++var8) {
                for (int var9 = 0; var9 < var5 && var12 < var17.length; ++var9) {
                    int var15;
                    if ((var15 = var17[var12]) < 0) {
                        var15 += 256;
                    }

                    int var18;
                    if ((var18 = var17[var12 + 1]) < 0) {
                        var18 += 256;
                    }

                    int var19;
                    if ((var19 = var17[var12 + 2]) < 0) {
                        var19 += 256;
                    }

                    int var20;
                    if ((var20 = var17[var12 + 3]) < 0) {
                        var20 += 256;
                    }

                    var15 = var15 | var18 << 8 | var19 << 16 | var20 << 24;
                    var12 = var12 + 1 + 1 + 1 + 1;
                    var15 -= var3;
                    var14[var9][var8] = var15;
                }
            }

            return var14;
        } else {
            return null;
        }
    }

    private static int readAttribute(String var0, String var1) {
        int var2 = var0.indexOf(var1);
        var2 = var2 + var1.length() + 2;
        var0 = var0.substring(var2, var0.indexOf("\"", var2));
        return Integer.parseInt(var0);
    }

    public final boolean upgradeSpeed(int var1) {
        if (var1 < 0) {
            return false;
        } else {
            byte var2;
            if ((var2 = this.sprites.units[var1].level) < 10) {
                return false;
            } else {
                byte var3 = this.sprites.units[var1].owner;
                if (this.sprites.units[var1].speed > 0 && this.sprites.units[var1].speed <= this.funds[var3] && this.sprites.units[var1].bounty < 4) {
                    ++this.sprites.units[var1].bounty;
                    int[] var10000 = this.funds;
                    var10000[var3] -= this.sprites.units[var1].speed;
                    int var4 = this.sprites.units[var1].damage << 1;
                    int var5 = this.sprites.units[var1].speed << 1;
                    this.sprites.units[var1].damage = var4;
                    this.sprites.units[var1].speed = var5;
                    if (this.sprites.units[var1].bounty >= 4) {
                        this.sprites.units[var1].speed = -1;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public final boolean upgradeDamage(int var1) {
        if (var1 < 0) {
            return false;
        } else {
            byte var2;
            if ((var2 = this.sprites.units[var1].level) < 10) {
                return false;
            } else {
                byte var3 = this.sprites.units[var1].owner;
                if (this.sprites.units[var1].maxEnergy > 0 && this.sprites.units[var1].maxEnergy <= this.funds[var3] && this.sprites.units[var1].damageLevel < 2) {
                    ++this.sprites.units[var1].damageLevel;
                    int[] var10000 = this.funds;
                    var10000[var3] -= this.sprites.units[var1].maxEnergy;
                    int var4 = this.sprites.units[var1].maxEnergy << 1;
                    int var5 = this.sprites.units[var1].reloadDelay - (this.sprites.units[var1].reloadDelay >> 2);
                    this.sprites.units[var1].maxEnergy = var4;
                    this.sprites.units[var1].reloadDelay = var5;
                    if (this.sprites.units[var1].damageLevel >= 2) {
                        this.sprites.units[var1].maxEnergy = -1;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public final boolean upgradeRate(int var1) {
        if (var1 < 0) {
            return false;
        } else {
            byte var2;
            if ((var2 = this.sprites.units[var1].level) < 10) {
                return false;
            } else {
                byte var3 = this.sprites.units[var1].owner;
                if (this.sprites.units[var1].rateCost > 0 && this.sprites.units[var1].rateCost <= this.funds[var3] && this.sprites.units[var1].rateLevel < 2) {
                    int[] var10000 = this.funds;
                    var10000[var3] -= this.sprites.units[var1].rateCost;
                    int var5 = this.sprites.units[var1].rateCost << 1;
                    int var4 = this.sprites.units[var1].range + 1;
                    ++this.sprites.units[var1].rateLevel;
                    this.sprites.units[var1].range = var4;
                    this.sprites.units[var1].rateCost = var5;
                    if (this.sprites.units[var1].rateLevel >= 2) {
                        this.sprites.units[var1].rateCost = -1;
                    }

                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    private void advanceWaveLane(int var1, GridPoint var2) {
        if (this.waves.unitActive[var1]) {
            int var3 = this.waves.slotGenes[0][var1][this.waves.unitScores[var1]];
            int var4 = -1;
            if (this.waves.unitTimers[var1] < this.waves.slotWeights[0][var1][this.waves.unitScores[var1]]) {
                var4 = this.placeAt(var3, var2.x, var2.y, var1);
            } else {
                ++this.waves.unitScores[var1];
                this.waves.unitTimers[var1] = 0;
                if (this.waves.unitScores[var1] > 4) {
                    this.waves.unitActive[var1] = false;
                    this.waves.unitTimers[var1] = 0;
                    this.waves.unitScores[var1] = 0;
                    int[] var10000 = this.funds;
                    var10000[var1] += this.waves.scoreTable[0][var1];
                }
            }

            if (var4 >= 0) {
                ++this.waves.selectedIndex;
                ++this.waves.unitTimers[var1];
                if (this.waves.unitTimers[var1] >= this.waves.slotWeights[0][var1][this.waves.unitScores[var1]]) {
                    ++this.waves.unitScores[var1];
                    this.waves.unitTimers[var1] = 0;
                    if (this.waves.unitScores[var1] > 4) {
                        this.waves.unitActive[var1] = false;
                        this.waves.unitTimers[var1] = 0;
                        this.waves.unitScores[var1] = 0;
                        int[] var10001 = this.funds;
                        var10001[var1] += this.waves.scoreTable[0][var1];
                    }
                }
            }

        }
    }

    private void updateWaves() {
        int var1;
        if (this.tick == this.waves.bestCost) {
            (new StringBuffer()).append("Starting wave #").append(this.waves.level).toString();
            this.resetWaveLanes();
        }

        for (int var2 = 0; var2 < this.pathCount; ++var2) {
            for (var1 = 0; var1 < 4; ++var1) {
                if (this.spawnPoints[var2][var1].x != -1 && this.spawnPoints[var2][var1].y != -1) {
                    this.advanceWaveLane(var2, this.spawnPoints[var2][var1]);
                }
            }
        }

        if (this.waves.selectedIndex == 0 && this.waves.bestCost == Integer.MAX_VALUE) {
            this.startNextWave();
        }

        if (this.waves.bestCost < Integer.MAX_VALUE && this.waves.bestCost + 37 < this.tick) {
            this.waves.bestCost = Integer.MAX_VALUE;
        }

    }

    private void reportWave() {
        if (GameScreen.state != 1) {
            ;
        } else if (this.waves.level >= 25) {
            ;
        } else {
            Board.reset();
            byte var1 = 0;
            if (GameScreen.mapLayer == 0) {
                var1 = 1;
            }

            int var4;
            if (this.waves.level > 0 && (this.killCount[var1] > 0 || this.leakCount[var1] > 0)) {
                Board.addCell(110);
                Board.addNumber(this.killCount[var1], false);
                Board.nextLine();
                Board.addCell(111);
                Board.addNumber(this.leakCount[var1], false);
                Board.nextLine();
                Board.addCell(112);
                Board.addNumber(this.score[GameScreen.mapLayer], true);
                Board.nextLine();
                Board.addCell(113);
                Board.nextLine();
            }

            Board.addCell(78);
            Board.addNumber(this.waves.level + 1, false);

            for (int var2 = 0; var2 < 5; ++var2) {
                if ((var4 = this.waves.slotWeights[1][var1][var2]) > 0) {
                    Board.nextLine();
                    Board.addNumber(var4, false);
                    int var3 = this.waves.slotGenes[1][var1][var2];
                    short var5 = 0;
                    switch (var3) {
                        case 0:
                            var5 = 84;
                            break;
                        case 1:
                            var5 = 87;
                            break;
                        case 2:
                            var5 = 88;
                            break;
                        case 3:
                            var5 = 86;
                            break;
                        case 4:
                            var5 = 85;
                    }

                    Board.addCell(var5);
                    Board.addCell(2);
                    Board.addNumber(this.waves.hitPoints[var1][var3], false);
                }
            }

            Board.start(-1, -1, 300);
        }
    }

    private static void logEvent(int var0) {
        if (GameScreen.state != 1) {
            ;
        } else {
            Board.reset();
            Board.addCell(var0);
            Board.start(-1, -1, 600);
        }
    }

    private void propagateTarget(int var1) {
        if (this.targetIndex[var1] < 0) {
            return;
        }

        for (int var4 = 0; var4 < this.sprites.units.length; ++var4) {
            if (this.sprites.units[var4] != null && this.sprites.units[var4].level >= 10 && this.sprites.units[var4].owner == var1) {
                this.sprites.units[var4].targetUnit = -1;
            }
        }

        this.sprites.units[this.targetIndex[var1]].targetUnit = this.sprites.units[this.targetIndex[var1]].slot;
        int var2 = 1;
        int var3 = 0;
        int var5 = 1;
        this.rangeSearch[0].push(this.targetIndex[var1]);

        // Spread outwards over own turrets within three cells, alternating between two queues
        while (var2 != 0) {
            var2 = 0;

            for (int var9 = this.rangeSearch[var3].pop(); var9 != -1; var9 = this.rangeSearch[var3].pop()) {
                int var8 = this.sprites.units[var9].cell.x - 3;
                int var10 = this.sprites.units[var9].cell.y - 3;
                int var11 = this.sprites.units[var9].cell.x + 3;
                int var12 = this.sprites.units[var9].cell.y + 3;

                for (int var6 = var8; var6 <= var11; ++var6) {
                    for (int var13 = var10; var13 <= var12; ++var13) {
                        int var7;
                        if ((var7 = this.getTowerIndex(var6, var13)) >= 0 && this.sprites.units[var7].owner == var1 && this.sprites.units[var7].alive && this.sprites.units[var7].level >= 10 && this.sprites.units[var7].targetUnit < 0) {
                            this.sprites.units[var7].targetUnit = var9;
                            this.rangeSearch[var5].push(var7);
                            var2 = 1;
                        }
                    }
                }
            }

            var3 = var5;
            if (var5 == 0) {
                var5 = 1;
            } else {
                var5 = 0;
            }
        }
    }

    private static void drawBorders(Graphics var0, Rect var1) {
        int var2;
        int var3;
        if (GameScreen.mapType == 2) {
            var2 = RandomUtil.randomRange(0, Display.width);

            for (int var4 = 0; var4 < Display.height; var4 += SpriteAtlas.getSpriteHeight(49)) {
                SpriteAtlas.drawSpriteRaw(var0, 49, 0, var2, var4);
            }
        }

        if (Display.detailLevel >= 2) {
            var2 = SpriteAtlas.getSpriteWidth(42);
            var3 = SpriteAtlas.getSpriteHeight(42);
            int var6 = var1.top - (var3 >> 1);
            int var11 = var1.bottom - (var3 >> 1);
            if (GameScreen.mapType == 2) {
                var6 = var1.top;
                var11 = var1.bottom - var3;
            }

            int var5;
            for (var5 = var1.left; var5 < var1.right; var5 += var2) {
                SpriteAtlas.drawSpriteRaw(var0, 42, 0, var5, var6);
                SpriteAtlas.drawSpriteRaw(var0, 42, 1, var5, var11);
            }

            var5 = var1.left - (var2 >> 1);
            int var7 = var1.right - (var2 >> 1);
            if (GameScreen.mapType == 2) {
                var5 = var1.left;
                var7 = var1.right - var2;
            }

            for (int var8 = var1.top; var8 < var1.bottom; var8 += var3) {
                SpriteAtlas.drawSpriteRaw(var0, 42, 2, var5, var8);
                SpriteAtlas.drawSpriteRaw(var0, 42, 3, var7, var8);
            }

        }
    }

    private void resetWaveLanes() {
        for (int var1 = 0; var1 < this.pathCount; ++var1) {
            this.waves.unitActive[var1] = true;
            this.waves.saveSlots();
            this.waves.computeScores();
            this.score[var1] = 0;
            this.leakCount[var1] = 0;
            this.killCount[var1] = 0;
        }

    }

    private void startNextWave() {
        if (this.waves.level == 0 && GameScreen.mapIndex == 0) {
            logEvent(109);
            this.waves.bestCost = this.tick + 600;
        } else {
            this.waves.bestCost = this.tick + 300;
        }

        if (this.waves.mutationRate > 1) {
            GameScreen.spawnUnit(139);
            this.waves.mutationRate = 1;
        }

        if (this.mode == 0) {
            this.saveGame();
            this.waves.evolve();
            if (this.waves.level > 0) {
                this.reportWave();
            }
        }

        ++this.waves.level;
    }

    // Stores funds, the other lane's lives, the wave number and every built turret as 4-byte values
    private void saveGame() {
        byte var1 = 0;
        int var2 = 0;

        int var3;
        if ((var3 = GameScreen.mapLayer) == 0) {
            var1 = 1;
        }

        int var5 = 0;
        byte[] var6 = new byte[12 + this.sprites.units.length * 52];
        byte[] var8 = RandomUtil.intToBytes(this.funds[GameScreen.mapLayer]);
        int var7 = var5 + 1;
        var6[var5] = var8[0];
        var5 = var7 + 1;
        var6[var7] = var8[1];
        var7 = var5 + 1;
        var6[var5] = var8[2];
        var5 = var7 + 1;
        var6[var7] = var8[3];
        var8 = RandomUtil.intToBytes(this.lives[var1]);
        var7 = var5 + 1;
        var6[var5] = var8[0];
        var5 = var7 + 1;
        var6[var7] = var8[1];
        var7 = var5 + 1;
        var6[var5] = var8[2];
        var5 = var7 + 1;
        var6[var7] = var8[3];
        var8 = RandomUtil.intToBytes(this.waves.level);
        var7 = var5 + 1;
        var6[var5] = var8[0];
        var5 = var7 + 1;
        var6[var7] = var8[1];
        var7 = var5 + 1;
        var6[var5] = var8[2];
        var5 = var7 + 1;
        var6[var7] = var8[3];

        for (var3 = 0; var3 < this.sprites.units.length; ++var3) {
            if (this.sprites.units[var3] != null && this.sprites.units[var3].level >= 10 && this.sprites.units[var3].alive) {
                ++var2;
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].level);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].cell.x);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].cell.y);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].owner);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].speed);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].maxEnergy);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].rateCost);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].bounty);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].damageLevel);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].rateLevel);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].damage);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].reloadDelay);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
                var8 = RandomUtil.intToBytes(this.sprites.units[var3].range);
                var7 = var5 + 1;
                var6[var5] = var8[0];
                var5 = var7 + 1;
                var6[var7] = var8[1];
                var7 = var5 + 1;
                var6[var5] = var8[2];
                var5 = var7 + 1;
                var6[var7] = var8[3];
            }
        }

        RecordStorage.writeBytes("game", var6);
        (new StringBuffer()).append("Storing game progress, turrets stored == ").append(var2).toString();
        if (this.waves.level >= 25) {
            ;
        } else if (GameScreen.mapIndex == 1 && GameScreen.params[1] < 3 && var2 >= 3 && this.warningShown) {
            logEvent(114);
            this.warningShown = false;
        }
    }

    private void loadGame() {
        byte[] var1 = RecordStorage.readBytes("game");
        int var5 = 0;
        byte var4 = 0;

        if (GameScreen.mapLayer == 0) {
            var4 = 1;
        }

        int[] var10000 = this.funds;
        int var6 = GameScreen.mapLayer;
        var10000[var6] = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
        this.lives[var4] = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
        this.waves.level = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
        int var11 = 0;

        int var15;
        // Each stored turret: type, x, y, owner, then its nine upgrade values
        while (var5 < var1.length && (var15 = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++])) >= 10 && var15 <= 14) {
            int var14;
            if ((var14 = this.placeSprite(var15, RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]), RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]),
                    RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]), false)) >= 0) {
                this.sprites.units[var14].speed = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].maxEnergy = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].rateCost = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].bounty = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].damageLevel = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].rateLevel = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].damage = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].reloadDelay = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                this.sprites.units[var14].range = RandomUtil.bytesToInt(var1[var5++], var1[var5++], var1[var5++], var1[var5++]);
                ++var11;
            } else {
                var5 += 36;
            }
        }

        for (int var2 = 0; var2 < this.waves.level; ++var2) {
            this.waves.evolve();
        }

        (new StringBuffer()).append("State of the game restored to waveN == ").append(this.waves.level).append(", turrets added == ").append(var11).toString();
    }

}
