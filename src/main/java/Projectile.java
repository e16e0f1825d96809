/*
 * Runs one shot in one of two styles. Mode 0 is a shell that flies in fixed point with a small
 * random sideways drift, turns its sprite to one of 16 frames by its velocity, leaves trail
 * effects and on arrival damages units in the 3x3 cells around it. Modes 1 and 2 are beams joining
 * two units, drawn blue or yellow as jittered lines and kept for a countdown of updates. launch
 * primes the fields for a mode, update advances one tick, render draws, and reset hands ownerId
 * back to the current map's freeProjectileIds.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile
{
    public LevelMap game;
    /**
     * Pixel offsets from the shell's top-left corner, indexed by angle 0 to 15, where update
     * spawns the trail effect.
     */
    public static byte[] dxTable = {10, 13, 15, 18, 20, 18, 15, 13, 10, 7, 5, 3, 0, 3, 5, 7};
    public static byte[] dyTable = {0, 3, 5, 7, 10, 13, 15, 17, 20, 17, 15, 13, 10, 7, 5, 3};
    /**
     * One colour per beam line, lightest last; render indexes rows by beam, and it draws at most
     * three lines.
     */
    public static int[][] blueBeamColors = {{70, 70, 255}, {140, 140, 255}, {210, 210, 255}};
    public static int[][] yellowBeamColors = {{255, 255, 70}, {255, 255, 140}, {255, 255, 210}};
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    public int angle;
    public byte mode;
    public int targetOwner;
    public byte fadeTimer;
    public int cellY;
    public int cellX;
    public int driftX;
    public int driftY;
    public byte speedDivisor;
    public boolean active;
    public int timer;
    public int ownerId;
    public int y;
    public int x;
    public int targetIndex;
    /**
     * Filled once from RandomUtil.randomRange(-3, 3) and reused cyclically, so the jitter sequence
     * repeats every 100 draws and is shared by all projectiles.
     */
    private static int[] randomTable = new int[100];
    private static int randomIndex;

    static
    {
        for (int i = 0; i < 100; i++)
        {
            randomTable[i] = RandomUtil.randomRange(-3, 3);
        }
    }

    public Projectile(LevelMap game, int ownerId)
    {
        this.game = game;
        this.ownerId = ownerId;
        active = false;
    }

    /**
     * For mode 0, targetIndex names the unit whose owner and damage the shell uses. For modes 1
     * and 2, targetIndex and origin are the two unit indices the beam joins, stored in targetOwner
     * and angle.
     */
    public final void launch(int targetIndex, int origin, int startX, int startY, int targetX, int targetY, byte mode)
    {
        active = true;
        timer = 0;
        this.mode = mode;
        switch (this.mode)
        {
            case 0:
                int width = SpriteAtlas.getSpriteWidth(24);
                int height = SpriteAtlas.getSpriteHeight(24);
                // x and y are the sprite's top-left, so the start point sits in the sprite's
                // middle; dx and dy below are measured from this corner to the target point.
                x = startX - (width >> 1);
                y = startY - (height >> 1);
                speedDivisor = 2;
                this.targetIndex = targetIndex;
                targetOwner = game.sprites.units[targetIndex].owner;
                angle = (byte)origin;
                cellX = -1;
                cellY = -1;
                fadeTimer = 0;
                int dx, dxSq = (dx = targetX - x) * dx;
                int dy, dySq = (dy = targetY - y) * dy;
                // positions are kept in 1/32 pixel fixed point
                fixedX = x << 5;
                fixedY = y << 5;
                if (speedDivisor > 0)
                {
                    // Flight lasts one tick per speedDivisor pixels: from 40 across and 30 down
                    // the distance is 50, giving 25 ticks and velocities 1280/25 = 51 and 960/25 =
                    // 38. Under 2 pixels the timer is 0, velX and velY are not recomputed, and the
                    // shell impacts on its first update.
                    timer = (int)(Math.sqrt(dxSq + dySq) / speedDivisor);
                    if (timer > 0)
                    {
                        int scaledDx = dx << 5;
                        int scaledDy = dy << 5;
                        velX = scaledDx / timer;
                        velY = scaledDy / timer;
                    }
                }
                // Each tick adds the drift to the velocity, so starting half a flight's worth of
                // drift back makes the path bow out and return. With 25 ticks and half 12, the net
                // effect is -12*25 + 25*26/2 = 25 drift units, at most 75/32, about 2 pixels off
                // the aimed point.
                driftX = nextRandom();
                driftY = nextRandom();
                int half = timer >> 1;
                velX -= driftX * half;
                velY -= driftY * half;
                break;
            case 1:
            case 2:
                fadeTimer = 20;
                speedDivisor = 0;
                // A negative unit index releases the slot at once through reset.
                if (targetIndex >= 0 && origin >= 0)
                {
                    targetOwner = targetIndex;
                    angle = origin;
                }
                else
                {
                    reset();
                }
                // For beams, timer paces spark spawning in render, not flight.
                timer = 6;
                break;
        }
    }

    public final void update()
    {
        switch (mode)
        {
            case 0:
                // Post-decrement: a launch timer of 25 gives 25 moves, and the following update
                // impacts.
                if (timer-- > 0)
                {
                    velX += driftX;
                    velY += driftY;
                    fixedX += velX;
                    fixedY += velY;
                    x = fixedX >> 5;
                    y = fixedY >> 5;
                    // Trail effects appear every interval ticks, by detail level: none at 0, every
                    // 10 at 1, every 6 at 2, and every 4 at 3 or any other level.
                    int interval = 4;
                    switch (Display.detailLevel)
                    {
                        case 0:
                            interval = 0;
                            break;
                        case 1:
                            interval = 10;
                            break;
                        case 2:
                            interval = 6;
                            break;
                        case 3:
                            interval = 4;
                            break;
                    }
                    if (interval > 0 && timer % interval == 0)
                    {
                        int spawnX = x + dxTable[angle];
                        int spawnY = y + dyTable[angle];
                        game.spawnEffect(26, 2, spawnX, spawnY);
                    }
                    // slope scaled by 128 picks one of 16 sprite directions
                    int slope = -666;
                    if (velX != 0)
                    {
                        // From the launch example, velX 51 and velY 38 give 4864/51 = 95; with
                        // velX positive that is below 189, so frame 14 is picked. Leftward
                        // velocities use frames 1 to 8 instead, and a zero velX picks 0 or 8 by
                        // the sign of velY.
                        slope = (velY << 7) / velX;
                    }
                    else if (velY > 0)
                    {
                        angle = 0;
                    }
                    else
                    {
                        angle = 8;
                    }
                    if (slope != -666)
                    {
                        if (velX < 0)
                        {
                            if (slope >= -601)
                            {
                                if (slope < -189)
                                {
                                    angle = 1;
                                }
                                else if (slope < -83)
                                {
                                    angle = 2;
                                }
                                else if (slope < -24)
                                {
                                    angle = 3;
                                }
                                else if (slope < 24)
                                {
                                    angle = 4;
                                }
                                else if (slope < 83)
                                {
                                    angle = 5;
                                }
                                else if (slope < 189)
                                {
                                    angle = 6;
                                }
                                else if (slope < 601)
                                {
                                    angle = 7;
                                }
                                else
                                {
                                    angle = 8;
                                }
                            }
                            else
                            {
                                angle = 0;
                            }
                        }
                        else if (slope < -601)
                        {
                            angle = 8;
                        }
                        else if (slope < -189)
                        {
                            angle = 9;
                        }
                        else if (slope < -83)
                        {
                            angle = 10;
                        }
                        else if (slope < -24)
                        {
                            angle = 11;
                        }
                        else if (slope < 24)
                        {
                            angle = 12;
                        }
                        else if (slope < 83)
                        {
                            angle = 13;
                        }
                        else if (slope < 189)
                        {
                            angle = 14;
                        }
                        else if (slope < 601)
                        {
                            angle = 15;
                        }
                        else
                        {
                            angle = 0;
                        }
                    }
                }
                else if (cellX == -1 && cellY == -1)
                {
                    // impact: damage every enemy unit in the surrounding 3x3 cells
                    angle = -1;
                    cellX = (x + LevelMap.digitSpacing) / LevelMap.TILE_SIZE;
                    cellY = (y + LevelMap.digitSpacing) / LevelMap.TILE_SIZE;
                    // The 3x3 box around the cell is clamped to the map so border shells don't
                    // index outside towerGrid.
                    int minX = cellX - 1;
                    int minY = cellY - 1;
                    int maxX = cellX + 1;
                    int maxY = cellY + 1;
                    if (minX < 0)
                    {
                        minX = 0;
                    }
                    if (maxX >= game.mapBounds.width)
                    {
                        maxX = game.mapBounds.width - 1;
                    }
                    if (minY < 0)
                    {
                        minY = 0;
                    }
                    if (maxY >= game.mapBounds.height)
                    {
                        maxY = game.mapBounds.height - 1;
                    }
                    // params[7] picks the impact look: two fixed effects when 0, otherwise nine
                    // bursts of effect 28 scattered up to 15 pixels each way (jitter times 5).
                    if (GameScreen.params[7] == 0)
                    {
                        game.spawnEffect(40, 2, x + 15, y + 15);
                        game.spawnEffect(43, 2, x + LevelMap.digitSpacing, y + LevelMap.digitSpacing);
                    }
                    else
                    {
                        for (int j = 0; j < 9; j++)
                        {
                            game.spawnEffect(28, 2, x + nextRandom() * 5, y + nextRandom() * 5);
                        }
                    }
                    for (int cx = minX; cx <= maxX; cx++)
                    {
                        for (int cy = minY; cy <= maxY; cy++)
                        {
                            int unit;
                            // Hits every unit in the box not owned by targetOwner, for the damage
                            // of the unit at targetIndex; a unit whose mover.stepCount is under 2
                            // takes double.
                            if ((unit = game.towerGrid[cx][cy]) >= 0 && game.sprites.units[unit].owner != targetOwner)
                            {
                                int damage = game.sprites.units[targetIndex].damage;
                                if (game.sprites.units[unit].mover.stepCount < 2)
                                {
                                    game.sprites.units[unit].takeDamage(targetOwner, damage << 1);
                                }
                                else
                                {
                                    game.sprites.units[unit].takeDamage(targetOwner, damage);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Reached on the update after impact.
                    reset();
                }
                break;
            case 1:
            case 2:
                // fadeTimer starts at 20, so a beam resets on the 21st update after launch.
                if (fadeTimer > 0)
                {
                    fadeTimer--;
                }
                else
                {
                    reset();
                }
                break;
        }
    }

    private void reset()
    {
        x = -1;
        y = -1;
        cellX = -1;
        cellY = -1;
        timer = 0;
        angle = 0;
        active = false;
        speedDivisor = 0;
        fadeTimer = 0;
        // The slot goes back to the free list of GameScreen.currentMap's game, which is read here
        // rather than through the game field.
        GameScreen.currentMap.game.freeProjectileIds.push(ownerId);
    }

    /**
     * Walks the table backwards from index 99 and wraps below 0, so shell drift, impact scatter
     * and beam jitter all consume one shared sequence.
     */
    private static int nextRandom()
    {
        randomIndex--;
        if (randomIndex < 0)
        {
            randomIndex = randomTable.length - 1;
        }
        return randomTable[randomIndex];
    }

    public final void render(Graphics graphics)
    {
        switch (mode)
        {
            case 0:
                // angle is -1 after impact, which keeps the spent shell from being drawn.
                if (Camera.viewport.contains(x, y) && angle >= 0)
                {
                    SpriteAtlas.drawSpriteRaw(graphics, 24, angle, x - Camera.origin.x, y - Camera.origin.y);
                }
                break;
            case 1:
            case 2:
                // Beams draw only in states 1 and 5, and a beam whose endpoint unit has died
                // releases itself here rather than in update.
                if (GameScreen.state != 1 && GameScreen.state != 5)
                {
                    return;
                }
                if (!game.sprites.units[angle].alive || !game.sprites.units[targetOwner].alive)
                {
                    reset();
                    return;
                }
                // The beam runs from unit angle at (x1, y1) to unit targetOwner at (x2, y2) in
                // screen coordinates; a level 1 target is aimed smallOffset higher.
                int x1 = game.sprites.units[angle].pixelPos.x - Camera.origin.x;
                int y1 = game.sprites.units[angle].pixelPos.y - Camera.origin.y;
                int x2 = game.sprites.units[targetOwner].pixelPos.x - Camera.origin.x;
                int y2 = game.sprites.units[targetOwner].pixelPos.y - Camera.origin.y;
                if (game.sprites.units[targetOwner].level == 1)
                {
                    y2 -= LevelMap.smallOffset;
                }
                // Skipped only when both endpoints are off screen, so a beam crossing the view
                // still shows.
                if ((x2 < 0 || x2 > Display.width || y2 < 0 || y2 > Display.height) && (x1 < 0 || x1 > Display.width || y1 < 0 || y1 > Display.height))
                {
                    return;
                }
                // the beam is drawn as jittered segments of roughly 10 pixels
                int dx = x1 - x2;
                int dy = y1 - y2;
                int stepDiv;
                // The longer axis sets the segment count: for dx 95 and dy 20, stepDiv is 9,
                // giving 9 segments that each step 10 across and 2 down before jitter. Under 10
                // pixels along that axis stepDiv is 0, and one straight segment is drawn.
                if (RandomUtil.abs(dx) > RandomUtil.abs(dy))
                {
                    stepDiv = dx / 10;
                }
                else
                {
                    stepDiv = dy / 10;
                }
                int scale;
                if (stepDiv != 0)
                {
                    scale = RandomUtil.abs(stepDiv);
                    dx /= scale;
                    dy /= scale;
                }
                else
                {
                    scale = 1;
                }
                // More lines at higher detail, each with its own jitter: 1 at levels 0 and 1, 2 at
                // level 2, 3 otherwise.
                int lineCount = 3;
                switch (Display.detailLevel)
                {
                    case 0:
                    case 1:
                        lineCount = 1;
                        break;
                    case 2:
                        lineCount = 2;
                        break;
                    case 3:
                        lineCount = 3;
                        break;
                }
                // timer cycles from 4 down to 0 once per render call, so sparks along the beam
                // spawn on one frame in five.
                timer--;
                if (timer < 0)
                {
                    timer = 4;
                }
                for (int beam = 0; beam < lineCount; beam++)
                {
                    int px = x2;
                    int py = y2;
                    int cx = x2;
                    int cy = y2;
                    switch (mode)
                    {
                        case 1:
                            graphics.setColor(blueBeamColors[beam][0], blueBeamColors[beam][1], blueBeamColors[beam][2]);
                            break;
                        case 2:
                            graphics.setColor(yellowBeamColors[beam][0], yellowBeamColors[beam][1], yellowBeamColors[beam][2]);
                            break;
                    }
                    for (int step = 0; step < scale; step++)
                    {
                        // The last segment ends exactly on the source unit, absorbing rounding and
                        // accumulated jitter.
                        if (step == scale - 1)
                        {
                            cx = x1;
                            cy = y1;
                        }
                        else
                        {
                            cx += dx + nextRandom();
                            cy += dy + nextRandom();
                        }
                        // A segment is drawn when either end lies strictly inside the screen.
                        if (px > 0 && px < Display.width && py > 0 && py < Display.height || cx > 0 && cx < Display.width && cy > 0 && cy < Display.height)
                        {
                            graphics.drawLine(px, py, cx, cy);
                        }
                        // Sparks need detail above 1 and come only from the first line, on every
                        // third step for mode 2 and odd steps for mode 1, converted back to world
                        // coordinates.
                        if (Display.detailLevel > 1)
                        {
                            if (mode == 2)
                            {
                                if (beam == 0 && timer == 0 && step % 3 == 1)
                                {
                                    game.spawnEffect(43, 2, cx + Camera.origin.x, cy + Camera.origin.y);
                                }
                            }
                            else if (beam == 0 && timer == 0 && (step & 1) == 1)
                            {
                                game.spawnEffect(46, 2, cx + Camera.origin.x, cy + Camera.origin.y);
                            }
                        }
                        px = cx;
                        py = cy;
                    }
                }
                break;
        }
    }
}
