/*
 * Moves and draws one pooled missile. launch fills the fields for the chosen form, update advances
 * it once per game step, and draw renders it using world pixel positions minus Camera.viewRect.
 * update and draw share ticks: for a rocket it counts remaining flight steps, and for a bolt draw
 * cycles it to time flash effects. A bolt can end from draw as well as from update, when either
 * end unit has died.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A missile in one of two forms chosen by launch. State 0 flies a curved fixed-point path from the
 * source and strikes the 3×3 cells where it lands. States 1 and 2 are bolts redrawn between two
 * live units each frame until a 20-update delay runs out. Every path ends in reset, which hands
 * slot back to the enemy slot pool.
 */
public final class Missile
{
    public static byte[] offsetX = { 10, 13, 15, 18, 20, 18, 15, 13, 10, 7, 5, 3, 0, 3, 5, 7 };
    public static byte[] offsetY = { 0, 3, 5, 7, 10, 13, 15, 17, 20, 17, 15, 13, 10, 7, 5, 3 };
    public static int[][] palette = { { 70, 70, 255 }, { 140, 140, 255 }, { 210, 210, 255 } };
    public static int[][] altPalette = {  { 255, 255, 70 }, { 255, 255, 140 }, { 255, 255, 210 } };
    public boolean active;
    /**
     * 0 is the rocket; 1 and 2 are bolts that differ only in colour table and flash effect.
     */
    public byte state;
    /**
     * World pixel of the rocket sprite's top-left, recomputed from fixedX and fixedY each step.
     */
    public int posX;
    public int posY;
    // fixed-point position and velocity, 5 fractional bits
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    /**
     * Added to velX and velY every flight step to bend the path.
     */
    public int jitterX;
    public int jitterY;
    public byte speed;
    public int ticks;
    /**
     * Rocket sprite frame 0 to 15, also the index into offsetX and offsetY; -1 after impact hides
     * the sprite.
     */
    public int frame;
    public int slot;
    public TowerMap map;
    public Unit source;
    public Unit target;
    /**
     * Impact cell, -1 until the rocket lands, so it also tells update whether the damage has been
     * dealt.
     */
    public int tileX;
    public int tileY;
    /**
     * Updates left in a bolt's life.
     */
    public byte delay;
    /**
     * Shared by every missile and filled once at class load from MathUtil.randomRange(-3, 3). Flight
     * jitter and bolt zigzags both draw from this one 100-entry cycle.
     */
    private static int[] randomTable = new int[100];
    private static int randomIndex;
    
    public Missile(final TowerMap map, final int slot) {
        this.map = map;
        this.slot = slot;
        this.active = false;
    }
    
    public final void launch(final Unit source, final Unit target, final byte state) {
        this.active = true;
        this.ticks = 0;
        this.state = state;
        switch (this.state) {
            case 0: {
                this.source = source;
                final int width = SpriteBank.getWidth(20);
                final int height = SpriteBank.getHeight(20);
                // Centres the sprite on the source; before sprites load, getWidth and getHeight
                // return 0, so no offset is applied.
                this.posX = this.source.pixelPos.x - (width >> 1);
                this.posY = this.source.pixelPos.y - (height >> 1);
                this.speed = 2;
                // update reads offsetX and offsetY with this value before it first picks a frame,
                // so it must lie in 0 to 15.
                this.frame = this.source.animation.position;
                this.tileX = -1;
                this.tileY = -1;
                this.delay = 0;
                final int dx = target.pixelPos.x - this.posX;
                final int dxSquared = dx * dx;
                final int dy = target.pixelPos.y - this.posY;
                final int dySquared = dy * dy;
                this.fixedX = this.posX << 5;
                this.fixedY = this.posY << 5;
                if (this.speed > 0) {
                    // Flight length is distance / speed, truncated: a target 64 pixels straight
                    // right gives 32 steps and velX = (64 << 5) / 32 = 64, which is 2 pixels per
                    // step.
                    this.ticks = (int)(Math.sqrt(dxSquared + dySquared) / this.speed);
                    if (this.ticks > 0) {
                        final int scaledDx = dx << 5;
                        final int scaledDy = dy << 5;
                        this.velX = scaledDx / this.ticks;
                        this.velY = scaledDy / this.ticks;
                    }
                }
                this.jitterX = nextRandom();
                this.jitterY = nextRandom();
                final int halfTicks = this.ticks >> 1;
                // The velocity starts jitter × ticks/2 below the straight value and gains jitter
                // each step, so the bend mostly cancels out. With jitterX 3 and 32 steps, velX
                // runs from 19 to 112 and the path covers 2096 fixed units, about 65 pixels
                // instead of 64.
                this.velX -= this.jitterX * halfTicks;
                this.velY -= this.jitterY * halfTicks;
                break;
            }
            case 1:
            case 2: {
                // Here ticks is not a flight length but the start of draw's flash cycle.
                this.delay = 20;
                this.speed = 0;
                this.source = source;
                this.target = target;
                this.ticks = 6;
                break;
            }
        }
    }
    
    public final void update() {
        switch (this.state) {
            case 0: {
                // The test comes before the decrement: with ticks 32 the rocket moves 32 times,
                // the 33rd update deals the impact and leaves ticks at -1, and the 34th resets it.
                if (this.ticks-- <= 0) {
                    if (this.tileX == -1 && this.tileY == -1) {
                        this.frame = -1;
                        // Adding half a tile rounds the top-left to the nearest cell.
                        this.tileX = (this.posX + TowerMap.halfTileSize) / TowerMap.tileSize;
                        this.tileY = (this.posY + TowerMap.halfTileSize) / TowerMap.tileSize;
                        int minX = 0;
                        final int left = this.tileX - 1;
                        final int top = this.tileY - 1;
                        int maxX = this.tileX + 1;
                        int maxY = this.tileY + 1;
                        // The 3×3 block is clamped to the map: tileX 0 gives columns 0 to 1, and
                        // the last column stops at width - 1.
                        if (left >= 0) {
                            minX = left;
                        }
                        if (maxX >= TowerMap.mapBounds.width) {
                            maxX = TowerMap.mapBounds.width - 1;
                        }
                        int minY = 0;
                        if (top >= 0) {
                            minY = top;
                        }
                        if (maxY >= TowerMap.mapBounds.height) {
                            maxY = TowerMap.mapBounds.height - 1;
                        }
                        // settings[7] 0 spawns two effects at the impact; any other value scatters
                        // nine, each offset by nextRandom() × 5 pixels per axis.
                        if (GameState.settings[7] == 0) {
                            this.map.spawnEffect(34, 2, this.posX + 15, this.posY + 15);
                            this.map.spawnEffect(37, 2, this.posX + TowerMap.halfTileSize, this.posY + TowerMap.halfTileSize);
                        }
                        else {
                            for (int i = 0; i < 9; ++i) {
                                this.map.spawnEffect(23, 2, this.posX + nextRandom() * 5, this.posY + nextRandom() * 5);
                            }
                        }
                        // hit the units of other owners in the cells around the impact; turrets
                        // (no motion) are left alone, as Unit's bounty, pools and hp bar hold
                        // levels 0 to 4 only
                        for (int j = minX; j <= maxX; ++j) {
                            for (int k = minY; k <= maxY; ++k) {
                                final int turretIndex;
                                if ((turretIndex = TowerMap.towerIndexGrid[j][k]) >= 0) {
                                    final Unit unit = TowerMap.turrets[turretIndex];
                                    if (unit.owner != this.source.owner && unit.motion != null) {
                                        final int strength = this.source.strength;
                                        // Units whose motion speed is below 2 receive double
                                        // strength.
                                        if (unit.motion.speed < 2) {
                                            unit.takeDamage(this.source.owner, strength << 1);
                                        }
                                        else {
                                            unit.takeDamage(this.source.owner, strength);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        this.reset();
                    }
                    return;
                }
                this.velX += this.jitterX;
                this.velY += this.jitterY;
                // Velocity changes before position, so the jitter already counts on the first
                // step.
                this.fixedX += this.velX;
                this.fixedY += this.velY;
                this.posX = this.fixedX >> 5;
                this.posY = this.fixedY >> 5;
                // Detail 0 turns smoke off; 1, 2 and 3 puff every 10, 6 and 4 steps, and other
                // details keep 4.
                int smokeInterval = 4;
                switch (Screen.detailLevel) {
                    case 0: {
                        smokeInterval = 0;
                        break;
                    }
                    case 1: {
                        smokeInterval = 10;
                        break;
                    }
                    case 2: {
                        smokeInterval = 6;
                        break;
                    }
                    case 3: {
                        smokeInterval = 4;
                        break;
                    }
                }
                if (smokeInterval > 0 && this.ticks % smokeInterval == 0) {
                    // At this point frame is still the one chosen on the previous step.
                    final int smokeX = this.posX + Missile.offsetX[this.frame];
                    final int smokeY = this.posY + Missile.offsetY[this.frame];
                    this.map.spawnEffect(21, 2, smokeX, smokeY);
                }
                // choose one of 16 sprite directions from the slope of the velocity
                int slope = -666;
                if (this.velX != 0) {
                    // slope is velY / velX scaled by 128 and truncated, and the thresholds ±24,
                    // 83, 189 and 601 split each horizontal direction into bands. Example: velX
                    // 64, velY 0 gives slope 0 and frame 12; velX -64 gives frame 4.
                    slope = (this.velY << 7) / this.velX;
                }
                else {
                    // Vertical motion: moving down the screen (velY > 0) is frame 0, and moving up
                    // or being at rest is frame 8.
                    this.frame = ((this.velY > 0) ? 0 : 8);
                }
                if (slope != -666) {
                    // Leftward frames run 0 to 8 and rightward frames run 8 to 15 then 0, so steep
                    // slopes on both sides meet at frame 0 going down and frame 8 going up.
                    if (this.velX < 0) {
                        if (slope >= -601) {
                            if (slope < -189) {
                                this.frame = 1;
                                // Each break leaves the state switch, skipping the remaining
                                // tests.
                                break;
                            }
                            if (slope < -83) {
                                this.frame = 2;
                                break;
                            }
                            if (slope < -24) {
                                this.frame = 3;
                                break;
                            }
                            if (slope < 24) {
                                this.frame = 4;
                                break;
                            }
                            if (slope < 83) {
                                this.frame = 5;
                                break;
                            }
                            if (slope < 189) {
                                this.frame = 6;
                                break;
                            }
                            if (slope < 601) {
                                this.frame = 7;
                                break;
                            }
                            this.frame = 8;
                        }
                        else {
                            this.frame = 0;
                        }
                    }
                    else {
                        if (slope < -601) {
                            this.frame = 8;
                            break;
                        }
                        if (slope < -189) {
                            this.frame = 9;
                            break;
                        }
                        if (slope < -83) {
                            this.frame = 10;
                            break;
                        }
                        if (slope < -24) {
                            this.frame = 11;
                            break;
                        }
                        if (slope < 24) {
                            this.frame = 12;
                            break;
                        }
                        if (slope < 83) {
                            this.frame = 13;
                            break;
                        }
                        if (slope < 189) {
                            this.frame = 14;
                            break;
                        }
                        if (slope < 601) {
                            this.frame = 15;
                            break;
                        }
                        this.frame = 0;
                    }
                }
                break;
            }
            case 1:
            case 2: {
                // With delay 20 the bolt is reset on the 21st update unless draw resets it first.
                if (this.delay > 0) {
                    --this.delay;
                    break;
                }
                this.reset();
                break;
            }
        }
    }
    
    private void reset() {
        this.posX = -1;
        this.posY = -1;
        this.tileX = -1;
        this.tileY = -1;
        this.ticks = 0;
        this.frame = 0;
        this.active = false;
        this.speed = 0;
        this.delay = 0;
        GameState.world.map.missileSlots.push(this.slot);
    }
    
    private static int nextRandom() {
        // Walks the table downward and wraps from 0 to 99; randomIndex starts at 0, so the first
        // call returns entry 99.
        if (--Missile.randomIndex < 0) {
            Missile.randomIndex = Missile.randomTable.length - 1;
        }
        return Missile.randomTable[Missile.randomIndex];
    }
    
    public final void draw(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                // Only shown while the top-left is inside Camera.drawRect and before impact sets
                // frame to -1.
                if (Camera.drawRect.contains(this.posX, this.posY) && this.frame >= 0) {
                    SpriteBank.drawSprite(graphics, 20, this.frame, this.posX - Camera.viewRect.left, this.posY - Camera.viewRect.top);
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                // Outside GameState states 1 and 2, a bolt is drawn only when loadMode is 2.
                if (GameState.state != 1 && GameState.state != 2 && GameState.loadMode != 2) {
                    return;
                }
                // A dead source or target ends the bolt at once, before delay runs out.
                if (!this.source.alive || !this.target.alive) {
                    this.reset();
                    return;
                }
                final int targetX = this.target.pixelPos.x - Camera.viewRect.left;
                final int targetY = this.target.pixelPos.y - Camera.viewRect.top;
                final int sourceX = this.source.pixelPos.x - Camera.viewRect.left;
                int sourceY = this.source.pixelPos.y - Camera.viewRect.top;
                // Bolts from level 1 sources start a quarter tile higher.
                if (this.source.level == 1) {
                    sourceY -= TowerMap.quarterTileSize;
                }
                // Skipped only when both ends are off screen, so a bolt with one visible end is
                // still drawn.
                if ((sourceX < 0 || sourceX > Screen.screenWidth || sourceY < 0 || sourceY > Screen.screenHeight) && (targetX < 0 || targetX > Screen.screenWidth || targetY < 0 || targetY > Screen.screenHeight)) {
                    break;
                }
                // draw a jittered bolt from source to target in segments of about 10 pixels
                final int dx = targetX - sourceX;
                final int dy = targetY - sourceY;
                int steps;
                // One segment per 10 pixels of the longer axis, truncated: dx 35, dy -12 gives 3
                // segments of (11, -4). Below 10 pixels steps is 0, and one straight segment joins
                // the ends.
                if (MathUtil.abs(dx) > MathUtil.abs(dy)) {
                    steps = dx / 10;
                }
                else {
                    steps = dy / 10;
                }
                int segments = 1;
                int stepX = 0;
                int stepY;
                if (steps != 0) {
                    segments = (stepY = MathUtil.abs(steps));
                    stepX = dx / stepY;
                    stepY = dy / stepY;
                }
                else {
                    segments = (stepY = 1);
                }
                // Detail 0 or 1 draws one layer, 2 draws two, and 3 or any other value draws
                // three, one palette row each.
                int layers = 3;
                switch (Screen.detailLevel) {
                    case 0:
                    case 1: {
                        layers = 1;
                        break;
                    }
                    case 2: {
                        layers = 2;
                        break;
                    }
                    case 3: {
                        layers = 3;
                        break;
                    }
                }
                // ticks runs 5 down to 0 over the first six draws after launch, then 4 down to 0,
                // so flashes fire on the 6th draw and every 5th after that.
                --this.ticks;
                if (this.ticks < 0) {
                    this.ticks = 4;
                }
                // Every layer shares both end points but gets its own zigzag, as nextRandom
                // advances per vertex.
                for (int i = 0; i < layers; ++i) {
                    int fromX = sourceX;
                    int fromY = sourceY;
                    int toX = sourceX;
                    int toY = sourceY;
                    switch (this.state) {
                        case 1: {
                            graphics.setColor(Missile.palette[i][0], Missile.palette[i][1], Missile.palette[i][2]);
                            break;
                        }
                        case 2: {
                            graphics.setColor(Missile.altPalette[i][0], Missile.altPalette[i][1], Missile.altPalette[i][2]);
                            break;
                        }
                    }
                    for (int j = 0; j < segments; ++j) {
                        // The last vertex snaps to the target, so truncated steps and jitter leave
                        // no gap.
                        if (j == segments - 1) {
                            toX = targetX;
                            toY = targetY;
                        }
                        else {
                            toX += stepX + nextRandom();
                            toY += stepY + nextRandom();
                        }
                        // Drawn when either end lies strictly inside the screen.
                        if ((fromX > 0 && fromX < Screen.screenWidth && fromY > 0 && fromY < Screen.screenHeight) || (toX > 0 && toX < Screen.screenWidth && toY > 0 && toY < Screen.screenHeight)) {
                            graphics.drawLine(fromX, fromY, toX, toY);
                        }
                        // Flashes need detail above 1 and appear only on the first layer; state 2
                        // marks every third vertex from index 1, and state 1 every odd vertex,
                        // converted back to world coordinates by adding viewRect.
                        if (Screen.detailLevel > 1) {
                            if (this.state == 2) {
                                if (i == 0 && this.ticks == 0 && j % 3 == 1) {
                                    this.map.spawnEffect(37, 2, toX + Camera.viewRect.left, toY + Camera.viewRect.top);
                                }
                            }
                            else if (i == 0 && this.ticks == 0 && (j & 0x1) == 0x1) {
                                this.map.spawnEffect(38, 2, toX + Camera.viewRect.left, toY + Camera.viewRect.top);
                            }
                        }
                        fromX = toX;
                        fromY = toY;
                    }
                }
                break;
            }
        }
    }
    
    static {
        for (int i = 0; i < 100; ++i) {
            Missile.randomTable[i] = MathUtil.randomRange(-3, 3);
        }
    }
}
