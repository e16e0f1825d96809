import javax.microedition.lcdui.Graphics;

/**
 * Static heads-up display holding labels for money, gold, hint and lives, the soft-key bars and a
 * pool of 15 particles.
 */
public final class HudPanel
{
    private static boolean showBonus = false;
    public static boolean dirty = true;
    private static String livesText = "";
    private static int lives;
    private static String moneyText = "";
    private static int money;
    private static String hintText = "";
    private static String goldText = "";
    private static int gold;
    private static Point livesLabel = new Point();
    private static Point moneyLabel = new Point();
    private static Point titleLabel = new Point();
    private static Point cashLabel = new Point();
    private static Point hintLabel = new Point();
    private static Point waveLabel = new Point();
    private static Point goldLabel = new Point();
    private static Effect2[] particles = new Effect2[15];
    public static IndexPool freeList;
    private static int activeCount;

    static
    {
        // Every particle slot starts out free.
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
        // showBonus is only ever set to true here, never cleared.
        if (Screen.detailLevel > 0 && GameState.settings[7] == 0 && !GameCanvas.smallScreen)
        {
            showBonus = true;
        }
        hintText = Integer.toString(25);
        // A setter given its current value is ignored. Because money already starts at 0, the
        // first reset leaves moneyText empty.
        setMoney(0);
        setGold(350);
        setLives(30);
    }

    // ==================== UPDATE ====================

    public static final void updateParticles()
    {
        // stagger counts down to -1 and stays there.
        if (Effect2.stagger >= 0)
        {
            Effect2.stagger--;
        }
        // Stops after activeCount active particles, so the count has to match the active flags.
        // With a count of 0, the first active particle is still updated.
        int drawn = activeCount;
        for (int i = 0; i < PARTICLE_COUNT; i++)
        {
            Effect2 p = particles[i];
            if (p.active)
            {
                p.update();
                if (--drawn <= 0)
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
        int iconW = 0;
        if (showBonus)
        {
            // Drawn at y -18, so these sprites begin above the top edge.
            int bonusY = -18;
            SpriteBank.drawSprite(g, 26, 0, Screen.screenWidth - 36, bonusY);
            SpriteBank.drawSprite(g, 26, 0, iconW, bonusY);
            iconW += SpriteBank.getWidth(26);
            SpriteBank.drawSprite(g, 26, 0, iconW, bonusY);
            iconW += SpriteBank.getWidth(26);
            SpriteBank.drawSprite(g, 29, 1, iconW, bonusY);
            SpriteBank.drawSprite(g, 29, 0, Screen.screenWidth - 54, bonusY);
        }
        FontText.drawText(g, goldText, titleLabel.x, titleLabel.y, 2, 1);
        SpriteBank.drawSprite(g, 25, 1, waveLabel.x, waveLabel.y);
        FontText.drawText(g, moneyText, moneyLabel.x, moneyLabel.y, 2, 0);
        FontText.drawLines(g, 85, cashLabel.x, cashLabel.y, 1, 0);
        FontText.drawText(g, hintText, goldLabel.x, goldLabel.y, 2, 0);
        SpriteBank.drawSprite(g, 25, 0, hintLabel.x, hintLabel.y);
        FontText.drawText(g, livesText, livesLabel.x, livesLabel.y, 2, 0);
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
        drawTopBar(g, 52);
        // loadMode 1 (multiplayer) takes precedence over the speed. Speeds other than 24, 48 and 96 draw no
        // bottom bar.
        if (GameState.loadMode == 1)
        {
            drawBottomBar(g, 129);
            return;
        }

        switch (Screen.currentMode)
        {
        case 0x18/*24*/:
            drawBottomBar(g, 109);
            return;
        case 0x30/*48*/:
            drawBottomBar(g, 110);
            return;
        case 0x60/*96*/:
            drawBottomBar(g, 111);
            return;
        }

    }

    private static final void drawTopBar(Graphics g, int index)
    {
        // Drawn 18 px above the bottom edge, with the label placed 2 px from the right edge.
        int barY = Screen.screenHeight - 18;
        if (Screen.detailLevel != 0 && GameState.settings[7] == 0 && !GameCanvas.smallScreen)
        {
            SpriteBank.drawSprite(g, 29, 0, Screen.screenWidth - 46, barY);
            SpriteBank.drawSprite(g, 26, 0, Screen.screenWidth - 30, barY);
        }
        FontText.drawLines(g, index, Screen.screenWidth - 2, barY + 1, 2, 1);
    }

    private static final void drawBottomBar(Graphics g, int index)
    {
        int barY = Screen.screenHeight - 18;
        if (Screen.detailLevel != 0 && GameState.settings[7] == 0 && !GameCanvas.smallScreen)
        {
            SpriteBank.drawSprite(g, 26, 0, -10, barY);
            SpriteBank.drawSprite(g, 26, 0, 26, barY);
            SpriteBank.drawSprite(g, 29, 1, 62, barY);
        }
        FontText.drawLines(g, index, 0, barY + 1, 2, 0);
    }

    private static final void layout()
    {
        // Places labels left to right, each after the previous width. With sprite 25 at 16 px wide
        // and moneyText at 20 px, money sits at 16 and the cash label at 36. Lives follows the
        // second sprite by that same sprite width.
        int x = 0;
        waveLabel.set(x, 0);
        int w = SpriteBank.getWidth(25);
        moneyLabel.set(0 + w, x);
        x += (w + FontText.getMaxWidth(moneyText));
        cashLabel.set(x, 0);
        x += FontText.getMaxLineWidth(85);
        goldLabel.set(x, 0);
        x += FontText.getMaxWidth(hintText);
        hintLabel.set(x, 0);
        livesLabel.set(x + w, 0);
        titleLabel.set(Screen.screenWidth, 0);
        dirty = false;
    }

    public static final void setMoney(int newGold)
    {
        // Skips unchanged values, so layout reruns only on real changes.
        if (newGold == money)
        {
            return;
        }
        money = newGold;
        moneyText = Integer.toString(newGold);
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

    public static final void setGold(int newHealth)
    {
        if (newHealth == gold)
        {
            return;
        }
        gold = newHealth;
        goldText = (new StringBuffer()).append("$").append(Integer.toString(newHealth)).toString();
        dirty = true;
    }

    public static final void spawnParticle(int index)
    {
        int idx = freeList.pop();
        // When the pool is empty, the request is dropped.
        if (idx >= 0)
        {
            particles[idx].start(index, 1, -1, -1);
            activeCount++;
        }
    }

    public static final void spawnText(String err)
    {
        int idx = freeList.pop();
        if (idx >= 0)
        {
            particles[idx].showText(err);
            activeCount++;
        }
    }

    public static final void releaseParticle(int idx)
    {
        // Counts down only when the pool accepts the index. The clamp keeps activeCount from going
        // negative.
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
