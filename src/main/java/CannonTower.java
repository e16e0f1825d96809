/**
 * Defines a slower turret that follows the same update steps as the archer tower but fires
 * missiles of kind 1 through fire. fire also sets the hit unit's state to 4 and spawns effect 39
 * at its pixel position. Here the remembered target is set inside fire, not by updateState, so a
 * target is kept only after a shot at a live unit.
 */
public final class CannonTower extends Unit
{
    public static final byte[][] rangeTable = {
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

    public CannonTower(TowerMap map, int unitId, LevelState levelState)
    {
        super(map, unitId, levelState, 13, 12);
        level = 1;
        cooldownMax = 70;
        motion.frameDelay = 2;
        motion.accel = 1;
        sightRange = 5;
    }

    public final void updateState()
    {
        motion.update();
        animation.advance();
        if (targetIndex >= 0)
        {
            if (!canReach(targetIndex))
            {
                targetIndex = findNearestEnemy();
                return;
            }
            if (aimAt(targetIndex))
            {
                fire(targetIndex);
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
                    fire(target);
                }
            }
            else
            {
                animation.moveTo((byte) (motion.currentDir << 2));
            }
        }
    }

    private boolean fire(int index)
    {
        // Returns false only while waitTimer is above 0, and true otherwise. A live target is
        // remembered and shot, and the cooldown restarts from cooldownMax, 70 here. A dead target
        // clears targetIndex so the next update searches again.
        if (waitTimer > 0)
        {
            return false;
        }
        Unit t = TowerMap.turrets[index];
        if (t.alive)
        {
            targetIndex = index;
            map.addMissile(this, t, (byte) 1);
            t.state = 4;
            map.spawnEffect(39, 2, t.pixelPos.x, t.pixelPos.y);
            waitTimer = cooldownMax;
        }
        else
        {
            targetIndex = -1;
        }
        return true;
    }

    public final byte[][] getRangeTable()
    {
        return rangeTable;
    }

    public final void die()
    {
        super.die();
    }
}
