/**
 * Sets up a level and feeds play input to it. The constructor builds a LevelMap for the mode and
 * loads the named map; on failure it asks GameScreen to restart loading and skips the timer and
 * camera setup. tick ends the level once a winner is set, or else advances the map and lets each
 * of the first 15 units with a health bar find a target. Placement and the three upgrade calls act
 * only in mode 0.
 */
public final class LevelLoader
{
    public LevelMap game;

    public LevelLoader(String mapName, int mode)
    {
        game = new LevelMap(mode);
        if (!game.loadMap(mapName))
        {
            GameScreen.restartLoad();
            return;
        }
        Display.startTime = System.currentTimeMillis();
        Display.frameCount = 0;
        Camera.init(game);
    }

    public final void tryPlace(int type, int cellX, int cellY, int owner)
    {
        if (game.mapBounds.contains(cellX, cellY) && GameScreen.state == 1)
        {
            // A cell that is occupied (towerGrid not -1) or has flag bit 0 set rejects placement.
            if (game.towerGrid[cellX][cellY] != -1 || (game.cellFlags[cellX][cellY] & 1) == 1)
            {
                return;
            }
            if (game.mode == 0)
            {
                GameScreen.currentMap.game.tryPlace(type, cellX, cellY, owner, -1);
            }
        }
    }

    public final void tick()
    {
        if (game.winner < game.pathCount)
        {
            if (game.winner != GameScreen.mapLayer)
            {
                GameScreen.state = 11;
                return;
            }
            // For mapType 0 a win sets this map's bit in params[0] (mapIndex 3 gives 8) and saves;
            // other map types change no state here.
            if (GameScreen.mapType == 0)
            {
                int bit = 1 << GameScreen.mapIndex;
                GameScreen.params[0] |= bit;
                GameScreen.params[5] = -1;
                GameScreen.saveSettings();
                GameScreen.state = 10;
                return;
            }
        }
        else
        {
            game.update();
            for (int i = 0; i < 15; i++)
            {
                if (GameScreen.units[i].healthBar)
                {
                    GameScreen.units[i].findTarget();
                }
            }
        }
    }

    public final void upgradePower(int index)
    {
        if (game.mode == 0)
        {
            game.upgradePower(index);
        }
    }

    public final void upgradeRange(int index)
    {
        if (game.mode == 0)
        {
            game.upgradeRange(index);
        }
    }

    public final void upgradeRate(int index)
    {
        if (game.mode == 0)
        {
            game.upgradeRate(index);
        }
    }
}
