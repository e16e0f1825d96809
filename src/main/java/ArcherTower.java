/**
 * Defines a turret unit that, on each update, tracks one index into TowerMap.turrets, turns toward
 * it and launches missiles of kind 0 on a cooldown. updateState drives the flow: it steps motion
 * and animation, keeps or replaces targetIndex through canReach and findNearestEnemy, and calls
 * engage once aimAt reports the gun is on target. engage fires through waitTimer, and
 * getRangeTable returns the shared static table.
 */
public final class ArcherTower extends Unit
{
    public static byte[][] rangeTable = {
        {6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10},
        {6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10},
        {6, 6, 6, 6, 7, 7, 8, 8, 8, 9, 9, 10, 10, 10, 10},
        {5, 5, 6, 6, 6, 7, 7, 8, 9, 9, 10, 10, 10, 11, 11},
        {5, 5, 5, 6, 6, 7, 7, 8, 9, 9, 10, 10, 11, 11, 11},
        {5, 5, 5, 5, 5, -1, -1, -1, -1, -1, 11, 11, 11, 11, 11},
        {4, 4, 4, 5, 5, -1, -1, -1, -1, -1, 11, 11, 12, 12, 12},
        {4, 4, 4, 4, 4, -1, -1, -1, -1, -1, 12, 12, 12, 12, 12},
        {4, 4, 4, 3, 3, -1, -1, -1, -1, -1, 13, 13, 12, 12, 12},
        {3, 3, 3, 3, 3, -1, -1, -1, -1, -1, 13, 13, 13, 13, 13},
        {3, 3, 3, 2, 2, 1, 1, 0, 15, 15, 14, 14, 13, 13, 13},
        {3, 3, 2, 2, 2, 1, 1, 0, 15, 15, 14, 14, 14, 13, 13},
        {2, 2, 2, 2, 1, 1, 0, 0, 0, 15, 15, 14, 14, 14, 14},
        {2, 2, 2, 1, 1, 1, 0, 0, 0, 15, 15, 15, 14, 14, 14},
        {2, 2, 2, 1, 1, 1, 0, 0, 0, 15, 15, 15, 14, 14, 14}
    };

    public ArcherTower(TowerMap map, int unitId, LevelState levelState)
    {
        super(map, unitId, levelState, 11, 10);
        level = 3;
        cooldownMax = 50;
        sightRange = 7;
        motion.accel = 2;
    }

    public final void updateState()
    {
        motion.update();
        animation.advance();
        // A held target that is out of reach is swapped for the nearest enemy, and this update
        // ends without aiming; the replacement may be -1.
        if (targetIndex >= 0)
        {
            if (!canReach(targetIndex))
            {
                targetIndex = findNearestEnemy();
                return;
            }
            if (aimAt(targetIndex))
            {
                engage(targetIndex, 0);
                // After engaging, a target whose owner now matches this tower's owner is dropped,
                // so the next update searches again.
                if (targetIndex >= 0 && TowerMap.turrets[targetIndex].owner == owner)
                {
                    targetIndex = -1;
                    return;
                }
            }
        }
        else
        {
            int target = findNearestEnemy();
            if (target >= 0)
            {
                if (aimAt(target))
                {
                    engage(target, 0);
                    // A new target is remembered only once the gun has turned onto it; until then
                    // each update searches again.
                    targetIndex = target;
                    return;
                }
            }
            else
            {
                // With no enemy found, the gun turns to the heading motion.currentDir times four.
                animation.moveTo((byte) (motion.currentDir << 2));
            }
        }
    }

    public final boolean engage(int index, int damage)
    {
        if (index < 0)
        {
            return false;
        }
        Unit target = TowerMap.turrets[index];
        // Fires only when the cooldown has run out, yet returns true either way; it returns false
        // only for a negative index. waitTimer is reset to the literal 50, which equals
        // cooldownMax here, so changing cooldownMax alone does not change this tower's rate.
        if (waitTimer <= 0)
        {
            map.addMissile(this, target, (byte) 0);
            waitTimer = 50;
        }
        return true;
    }

    public final byte[][] getRangeTable()
    {
        return rangeTable;
    }
}
