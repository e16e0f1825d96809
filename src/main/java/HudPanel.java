/*
 * Keeps the in-game heads-up bar as static state. Setters turn wave, lives and money into cached
 * strings and mark the layout dirty; render re-runs layout only while it is dirty, then draws
 * labels, particles and the soft-key badges. Particles come from a fixed pool of 15 Effect2
 * objects whose free indices sit in freeList: spawnParticle and spawnText pop an index and count
 * it active, and releaseParticle pushes it back. activeCount lets the update and draw loops stop
 * after the last active particle, so it must stay in step with the pool.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static heads-up display holding labels for the wave, wave count, money and lives, the soft-key
 * bars and a pool of 15 particles.
 */
public final class HudPanel
{
    private static boolean showBackdrop = false;
    /**
     * Set by the setters and cleared by layout; render re-runs layout while it is true.
     */
    public static boolean dirty = true;
    private static String livesText = "";
    private static int lives;
    private static String waveText = "";
    private static int wave;
    private static String waveCountText = "";
    private static String moneyText = "";
    private static int money;
    private static Point livesLabel = new Point();
    private static Point waveLabel = new Point();
    private static Point moneyLabel = new Point();
    private static Point slashLabel = new Point();
    private static Point livesIcon = new Point();
    private static Point waveIcon = new Point();
    private static Point waveCountLabel = new Point();
    private static Effect2[] particles = new Effect2[15];
    public static IndexPool freeList;
    /**
     * Counts particles handed out by spawnParticle and spawnText minus those returned through
     * releaseParticle; the clamp in releaseParticle keeps it from going below 0.
     */
    private static int activeCount;

    /**
     * Pushes every index from 0 to 14 onto freeList, so all 15 particles start free.
     */
    static
    {
        freeList = new IndexPool(15);
        for (int i = 0; i < 15; i++)
        {
            particles[i] = new Effect2(i);
            freeList.push(i);
        }
    }

    public HudPanel()
    {
    }

    // ==================== LIFECYCLE ====================

    public static final void reset()
    {
        // showBackdrop is only ever set to true here, never cleared.
        if (Screen.detailLevel > 0 && GameState.settings[7] == 0 && !GameCanvas.smallScreen)
        {
            showBackdrop = true;
        }
        waveCountText = Integer.toString(25);
        // A setter given its current value is ignored. Because wave already starts at 0, the
        // first reset leaves waveText empty.
        setWave(0);
        setMoney(350);
        setLives(30);
    }

    // ==================== UPDATE ====================

    public static final void updateParticles()
    {
        // stagger drops by one per call and settles at -1: from 2 it reads 1, then 0, then -1, and
        // then stays at -1.
        if (Effect2.stagger >= 0)
        {
            Effect2.stagger--;
        }
        // The loop stops after activeCount active particles. When activeCount is 0, it still
        // updates the first active particle it finds, because the decrement takes remaining to -1
        // and only then breaks.
        int remaining = activeCount;
        for (int i = 0; i < PARTICLE_COUNT; i++)
        {
            Effect2 p = particles[i];
            if (p.active)
            {
                p.update();
                if (--remaining <= 0)
                {
                    break;
                }
            }
        }
    }

    // ==================== RENDERING ====================

    public static final void render(Graphics g)
    {
        if (dirty)
        {
            layout();
        }
        int backdropX = 0;
        if (showBackdrop)
        {
            // Drawn at y -18. The two left copies of sprite 26 are placed one sprite width apart,
            // and frame 1 of sprite 29 follows right after them.
            int backdropY = -18;
            SpriteBank.drawSprite(g, 26, 0, Screen.screenWidth - 36, backdropY);
            SpriteBank.drawSprite(g, 26, 0, backdropX, backdropY);
            backdropX += SpriteBank.getWidth(26);
            SpriteBank.drawSprite(g, 26, 0, backdropX, backdropY);
            backdropX += SpriteBank.getWidth(26);
            SpriteBank.drawSprite(g, 29, 1, backdropX, backdropY);
            SpriteBank.drawSprite(g, 29, 0, Screen.screenWidth - 54, backdropY);
        }
        FontText.drawText(g, moneyText, moneyLabel.x, moneyLabel.y, 2, 1);
        SpriteBank.drawSprite(g, 25, 1, waveIcon.x, waveIcon.y);
        FontText.drawText(g, waveText, waveLabel.x, waveLabel.y, 2, 0);
        FontText.drawLines(g, 85, slashLabel.x, slashLabel.y, 1, 0);
        FontText.drawText(g, waveCountText, waveCountLabel.x, waveCountLabel.y, 2, 0);
        SpriteBank.drawSprite(g, 25, 0, livesIcon.x, livesIcon.y);
        FontText.drawText(g, livesText, livesLabel.x, livesLabel.y, 2, 0);
        // Particles are drawn after the labels so they land on top, with the same early stop as
        // updateParticles.
        int remaining = activeCount;
        for (int i = 0; i < PARTICLE_COUNT; i++)
        {
            Effect2 p2 = particles[i];
            if (p2.active)
            {
                p2.draw(g);
                if (--remaining <= 0)
                {
                    break;
                }
            }
        }

        // Draw buttons based on game state
        drawRightBadge(g, 52);
        // loadMode 1 (multiplayer) takes precedence over the speed. Speeds other than 24, 48 and 96 draw no
        // left badge.
        if (GameState.loadMode == 1)
        {
            drawLeftBadge(g, 129);
            return;
        }

        switch (Screen.currentMode)
        {
        case 0x18/*24*/:
            drawLeftBadge(g, 109);
            return;
        case 0x30/*48*/:
            drawLeftBadge(g, 110);
            return;
        case 0x60/*96*/:
            drawLeftBadge(g, 111);
            return;
        }

    }

    /**
     * Draws soft-key line lineId at x screen width minus 2, 1 px below the top of an 18 px bar at
     * the screen bottom. The sprites behind it use the three conditions reset checks for the
     * backdrop, except that any nonzero detail level counts here.
     */
    private static final void drawRightBadge(Graphics g, int lineId)
    {
        int barY = Screen.screenHeight - 18;
        if (Screen.detailLevel != 0 && GameState.settings[7] == 0 && !GameCanvas.smallScreen)
        {
            SpriteBank.drawSprite(g, 29, 0, Screen.screenWidth - 46, barY);
            SpriteBank.drawSprite(g, 26, 0, Screen.screenWidth - 30, barY);
        }
        FontText.drawLines(g, lineId, Screen.screenWidth - 2, barY + 1, 2, 1);
    }

    /**
     * Mirrors drawRightBadge for the left soft key: the text starts at x 0, and the sprites tile
     * from x -10 in 36 px steps.
     */
    private static final void drawLeftBadge(Graphics g, int lineId)
    {
        int barY = Screen.screenHeight - 18;
        if (Screen.detailLevel != 0 && GameState.settings[7] == 0 && !GameCanvas.smallScreen)
        {
            SpriteBank.drawSprite(g, 26, 0, -10, barY);
            SpriteBank.drawSprite(g, 26, 0, 26, barY);
            SpriteBank.drawSprite(g, 29, 1, 62, barY);
        }
        FontText.drawLines(g, lineId, 0, barY + 1, 2, 0);
    }

    private static final void layout()
    {
        // Places labels left to right, each after the previous width. With sprite 25 at 16 px wide
        // and waveText at 20 px, the wave number sits at 16 and the slash at 36. Lives follows the
        // second sprite by that same sprite width.
        int x = 0;
        waveIcon.set(x, 0);
        int w = SpriteBank.getWidth(25);
        waveLabel.set(w, 0);
        x += (w + FontText.getMaxWidth(waveText));
        slashLabel.set(x, 0);
        x += FontText.getMaxLineWidth(85);
        waveCountLabel.set(x, 0);
        x += FontText.getMaxWidth(waveCountText);
        livesIcon.set(x, 0);
        livesLabel.set(x + w, 0);
        moneyLabel.set(Screen.screenWidth, 0);
        dirty = false;
    }

    public static final void setWave(int newWave)
    {
        if (newWave == wave)
        {
            return;
        }
        wave = newWave;
        waveText = Integer.toString(newWave);
        dirty = true;
    }

    public static final void setLives(int newLives)
    {
        if (newLives == lives)
        {
            return;
        }
        lives = newLives;
        livesText = Integer.toString(newLives);
        dirty = true;
    }

    public static final void setMoney(int newMoney)
    {
        // money starts at 0, so setMoney(0) before any other value leaves moneyText empty; for 350
        // the label becomes "$350".
        if (newMoney == money)
        {
            return;
        }
        money = newMoney;
        moneyText = (new StringBuffer()).append("$").append(Integer.toString(newMoney)).toString();
        dirty = true;
    }

    public static final void spawnParticle(int lineId)
    {
        int idx = freeList.pop();
        // A negative index from freeList means no particle is free, and the request is dropped
        // without being counted.
        if (idx >= 0)
        {
            particles[idx].start(lineId, 1, -1, -1);
            activeCount++;
        }
    }

    public static final void spawnText(String text)
    {
        int idx = freeList.pop();
        if (idx >= 0)
        {
            particles[idx].showText(text);
            activeCount++;
        }
    }

    public static final void releaseParticle(int idx)
    {
        // activeCount changes only when freeList accepts the index, so a rejected push leaves the
        // count as it was.
        if (freeList.push(idx))
        {
            activeCount--;
            if (activeCount < 0)
            {
                activeCount = 0;
            }
        }
    }

    public static final int PARTICLE_COUNT = 15;

}
