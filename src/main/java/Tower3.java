/**
 * Defines a tower unit that fires on each advance at a target in reach, using the damage map.waves
 * holds for its owner and level. advance keeps a target while isWithinReach holds, finds a new one
 * when it leaves, and drops it once its owner matches the tower's; a target found but not yet
 * shootable is not remembered. attack multiplies damage by 8 against level 4 units, spawns a
 * muzzle effect at the healthBar.frame offset when the base attack succeeds, and returns true for
 * any non-negative index. getCoverage returns an 11 by 11 grid, 5 cells each side of centre like
 * range, where -1 marks cells outside and the others hold 0 to 15.
 */
public final class Tower3 extends Unit
{
    public static byte[][] rangeTable = {
        {-1, -1, -1, -1, 8, 8, 8, -1, -1, -1, -1},
        {-1, -1, 6, 7, 7, 8, 9, 9, 10, -1, -1},
        {-1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1},
        {-1, 5, 5, 6, 7, 8, 9, 10, 11, 11, -1},
        {4, 5, 5, 5, 6, 8, 10, 11, 11, 11, 12},
        {4, 4, 4, 4, 4, 0, 12, 12, 12, 12, 12},
        {4, 3, 3, 3, 2, 0, 14, 13, 13, 13, 12},
        {-1, 3, 3, 2, 1, 0, 15, 14, 13, 13, -1},
        {-1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1},
        {-1, -1, 2, 1, 1, 0, 15, 15, 14, -1, -1},
        {-1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1}
    };

    public Tower3(LevelMap map, int id, byte owner)
    {
        super(map, id, owner, 13, 12);
        level = 0;
        reloadDelay = 40;
        mover.stepSize = 1;
        range = 5;
    }

    public final void advance()
    {
        mover.reset();
        healthBar.reset();
        if (targetIndex >= 0)
        {
            if (!isWithinReach(targetIndex))
            {
                targetIndex = findTarget();
                return;
            }
            if (canShoot(targetIndex))
            {
                attack(targetIndex, map.waves.damage[owner][level]);
                if (targetIndex >= 0 && map.sprites.units[targetIndex].owner == owner)
                {
                    targetIndex = -1;
                    return;
                }
            }
        }
        else
        {
            int target;
            if ((target = findTarget()) >= 0)
            {
                if (canShoot(target))
                {
                    attack(target, map.waves.damage[owner][level]);
                    targetIndex = target;
                    return;
                }
            }
            else
            {
                healthBar.setDirection((byte)(mover.facing << 2));
            }
        }
    }

    public final boolean attack(int index, int damage)
    {
        if (index < 0)
        {
            return false;
        }
        if (map.sprites.units[index].level == 4)
        {
            damage <<= 3;
        }
        if (super.attack(index, damage))
        {
            map.spawnEffect(26, 2, pixelPos.x + pathOffsetX[healthBar.frame], pixelPos.y + pathOffsetY[healthBar.frame]);
        }
        return true;
    }

    public final byte[][] getCoverage()
    {
        return rangeTable;
    }
}
