/**
 * A unit that, on each tick, advances its motion and animation, keeps or reacquires a target, and
 * fires through engage once aimAt reports it is aimed. Damage comes from the owner's strengths,
 * and engage doubles it against level 2 targets. The result of super.engage decides whether a hit
 * effect is spawned at the animation's circle point. getRangeTable always returns the single
 * static 11 by 11 table, which fits sightRange 5 as 2*5+1.
 */
public final class Archer extends Unit {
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

    // Constructor
    public Archer(TowerMap map, int unitId, LevelState levelState) {
        super(map, unitId, levelState, 14, 15);
        level = 4;
        cooldownMax = 40;
        motion.accel = 2;
        sightRange = 5;
    }

    // Method: update
    public final void updateState() {
        motion.update();
        animation.advance();
        if (targetIndex >= 0) {
            // An unreachable target is replaced by the nearest enemy, and the tick ends without
            // firing even if a new one is found.
            if (!canReach(targetIndex)) {
                targetIndex = findNearestEnemy();
                return;
            }
            if (aimAt(targetIndex)) {
                // Damage comes from the owner's strengths entry for this unit's level, 4.
                int damage = owner.strengths[level];
                engage(targetIndex, damage);
                // If the turret's owner matches this unit's owner after the hit, the target is
                // cleared so that the next tick searches again.
                if (targetIndex >= 0 && TowerMap.turrets[targetIndex].owner == owner) {
                    targetIndex = -1;
                    return;
                }
            }
        } else {
            int nearest = findNearestEnemy();
            if (nearest >= 0) {
                if (aimAt(nearest)) {
                    int damage = owner.strengths[level];
                    engage(nearest, damage);
                    targetIndex = nearest;
                    return;
                }
            } else {
                // With no enemy, the animation turns to the motion direction times four; direction
                // 3 gives 12.
                animation.moveTo((byte) (motion.currentDir << 2));
            }
        }
    
    }

    // Method: engage
    public final boolean engage(int index, int damage) {
        Unit target = TowerMap.turrets[index];
        // The left shift doubles the damage, so 50 becomes 100.
        if (target.level == 2)
            damage <<= 1;

        if (super.engage(index, damage))
            map.spawnEffect(21, 2, pixelPos.x + Unit.circleX[animation.position], pixelPos.y + Unit.circleY[animation.position]);
    
        return true;
    }

    // Method: getRangeTable
    public final byte[][] getRangeTable() {
        return rangeTable;
    }
}
