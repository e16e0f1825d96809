import javax.microedition.lcdui.Graphics;

public final class Trap extends Unit
{
    /**
     * Pattern cut into grid while placing the trap
     */
    public static byte shape[][] =
            {
                    {-1, 7, 7, 8, 9, 9, -1},
                    {5, 6, 7, 8, 9, 10, 11},
                    {5, 5, 6, 8, 10, 11, 11},
                    {4, 4, 4, -1, 12, 12, 12},
                    {3, 3, 2, 0, 14, 13, 13},
                    {3, 2, 1, 0, 15, 14, 13},
                    {-1, 1, 1, 0, 15, 15, -1}
            };

    /**
     * Set once any trap has been constructed
     */
    public static boolean hasSpawned = false;

    /**
     * @param parent - LevelMap instance, passed as reference at spawn time
     * @param myIndex - Index of this Trap in LevelMap.sprites
     * @param ownerId - The owner ID for this trap
     */
    public Trap(LevelMap parent, int myIndex, byte ownerId)
    {
        super(parent, myIndex, ownerId, 23, -1);

        unitType = 14;
        hasSpawned = true;
    }

    /**
     * @param tX - Trap Position on map X in tiles
     * @param tY - Trap Position on map Y in tiles
     * @param cost - Whether this tower costs money
     * @return success
     */
    public final boolean trySpawn(int tX, int tY, boolean cost)
    {
        if(parent.getTowerIndex(tX, tY) != -1 || parent.isBlocked(tX, tY, containerID) || !parent.hasSpawnFlag(tX, tY))
            return false;
        else if (parent.targetIndex[containerID] != -1) return false;
        else if(cost)
        {
            if(parent.funds[containerID] < 1000) return false;
            parent.funds[containerID] -= 1000;
        }

        health = 1000;
        damage = 10000;
        range = 3;
        reloadDelay = 400;

        if(containerID == 1) parent.setGround(tX, tY, 118);
        else parent.setGround(tX, tY, 117);

        parent.targetIndex[containerID] = slotIndex;

        GameScreen.resizePending = false;

        bounty = 1000;
        maxEnergy = -1;
        bonus = -1;
        bonusLevel = 0;
        energyLevel = 0;
        bountyLevel = 0;

        super.spawn(tX, tY);

        return true;
    }

    /**
     * Update Trap data for the next frame
     */
    public final void advance()
    {
        healthBar.vacate();

        if(!parent.pathActive[containerID])
        {
            if (tickTimer > 0) tickTimer--;
            else parent.pathActive[containerID] = true;
        }

        if(healthBar.frame > 0) healthBar.frame--;
        else healthBar.frame = (byte) (SpriteAtlas.getSpriteFrameCount(23) - 1);
    }

    public final boolean attack(int tIndex, int i)
    {
        if (tickTimer > 0) return false;
        return true;
    }

    public final byte[][] getCoverage()
    {
        return shape;
    }

    public final void draw(Graphics b)
    {
        healthBar.draw(b);
    }
}
