/*
 * A placeable unit that takes a free, reserved cell, optionally paying 130 money, and resets its
 * stats there. On each update it counts down its cooldown, keeps or reacquires a target, and calls
 * engage once aimAt reports it is aimed. engage adds a missile and restarts the cooldown, and it
 * can first apply an extra hit whose damage comes from the turret the owner's spawner last used.
 * sightRange picks which static table getRangeTable returns, and render draws the sprite chosen at
 * placement, then the animation.
 */
import javax.microedition.lcdui.Graphics;

public final class Catapult extends Unit {
    // Range tables, chosen by sight range
    public static byte[][] rangeTableLevel3 = {
            {-1, 7, 7, 8, 9, 9, -1},
            {5, 6, 7, 8, 9, 10, 11},
            {5, 5, -1, -1, -1, 11, 11},
            {4, 4, -1, -1, -1, 12, 12},
            {3, 3, -1, -1, -1, 13, 13},
            {3, 2, 1, 0, 15, 14, 13},
            {-1, 1, 1, 0, 15, 15, -1}
    };

    public static byte[][] rangeTableLevel4 = {
            {-1, -1, -1, 7, 8, 9, -1, -1, -1},
            {-1, 6, 7, 7, 8, 9, 9, 10, -1},
            {-1, 5, 6, 7, -1, 9, 10, 11, -1},
            {5, 5, 5, -1, -1, -1, 11, 11, 11},
            {4, 4, -1, -1, -1, -1, -1, 12, 12},
            {3, 3, 3, -1, -1, -1, 13, 13, 13},
            {-1, 3, 2, 1, -1, 15, 14, 13, -1},
            {-1, 2, 1, 1, 0, 15, 15, 14, -1},
            {-1, -1, -1, 1, 0, 15, -1, -1, -1}
    };

    public static byte[][] rangeTableLevel5 = {
            {-1, -1, -1, -1, 8, 8, 8, -1, -1, -1, -1},
            {-1, -1, 6, 7, 7, 8, 9, 9, 10, -1, -1},
            {-1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1},
            {-1, 5, 5, 6, -1, -1, -1, 10, 11, 11, -1},
            {4, 5, 5, -1, -1, -1, -1, -1, 11, 11, 12},
            {4, 4, 4, -1, -1, -1, -1, -1, 12, 12, 12},
            {4, 3, 3, -1, -1, -1, -1, -1, 13, 13, 12},
            {-1, 3, 3, 2, -1, -1, -1, 14, 13, 13, -1},
            {-1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1},
            {-1, -1, 2, 1, 1, 0, 15, 15, 14, -1, -1},
            {-1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1}
    };

    // Instance fields
    public int spriteIndex;

    // Constructor
    public Catapult(TowerMap map, int unitId, LevelState levelState) {
        super(map, unitId, levelState, 11, -1);
        level = 12;
    }

    // Method: tryPlaceOn
    public final boolean tryPlaceOn(int x, int y, boolean chargeCost) {
        // A cell that already holds a tower is refused.
        if (TowerMap.getTowerIndex(x, y) != -1)
            return false;
        if (!map.isReserved(x, y))
            return false;

        if (chargeCost) {
            // Placement costs 130 from the owner's money, only when chargeCost is set. Every
            // check runs before anything changes.
            if (owner.money < 130)
                return false;
            owner.money -= 130;
        }

        // Each placement resets the stats, sets all three upgrade levels to 0 and sets every
        // upgrade cost to 130, the same as the placement cost.
        hitPoints = 1000;
        strength = 200;
        cooldownMax = 100;
        sightRange = 3;
        GameState.doubleBufReady = false;
        powerCost = 130;
        rangeCost = 130;
        rateCost = 130;
        rateLevel = 0;
        rangeLevel = 0;
        powerLevel = 0;
        // The sprite index comes from Unit.terrainCost at the placed cell and is used later by
        // render.
        spriteIndex = Unit.terrainCost(x, y);

        super.placeOn(x, y);
        return true;
    }

    // Method: update
    public final void updateState() {
        animation.advance();
        if (waitTimer > 0)
            waitTimer--;
        if (targetIndex >= 0) {
            // A dead target triggers reacquisition just as an unreachable one does, and the tick
            // ends without firing.
            if (!canReach(targetIndex) || !TowerMap.turrets[targetIndex].alive) {
                targetIndex = findNearestEnemy();
                return;
            }
            if (aimAt(targetIndex)) {
                engage(targetIndex, strength);
                return;
            }
        } else {
            // With no target, this tick only searches, so firing can start no earlier than the
            // next update.
            targetIndex = findNearestEnemy();
        }
    }

    // Method: engage
    public final boolean engage(int targetIndex, int hitpoints) {
        if (targetIndex < 0)
            return false;

        // A shot happens only when waitTimer, which update lowers by one each tick, has reached 0.
        // Each shot resets it to cooldownMax, 100 after placement, so the next shot waits about
        // 100 updates.
        if (waitTimer <= 0) {
            Unit target = TowerMap.turrets[targetIndex];
            // The extra hit needs a target slot and an enabled spawner holding a turret. Its damage
            // is that turret's strength, not the hitpoints argument.
            if (targetSlot >= 0 && owner.spawner.enabled && owner.spawner.lastIndex >= 0) {
                int damage = TowerMap.turrets[owner.spawner.lastIndex].strength;
                target.takeDamage(owner, damage);
                map.addMissile(this, target, (byte) 2);
                map.spawnEffect(34, 2, target.pixelPos.x, target.pixelPos.y);
                attackUnit(unitId);
            }
            // The kind-0 missile is added whether or not the extra hit happened.
            map.addMissile(this, target, (byte) 0);
            waitTimer = cooldownMax;
        }
        // The method returns true even when the cooldown blocks firing, and false only for a
        // negative index.
        return true;
    }

    // Method: render
    public final void render(Graphics g) {
        Unit.drawUnit(g, this, spriteIndex);
        animation.draw(g);
    }

    // Method: getRangeTable
    public final byte[][] getRangeTable() {
        // The three tables are 7, 9 and 11 rows square, which is 2*sightRange+1 for sightRange 3,
        // 4 and 5.
        switch (sightRange) {
            case 3:
                return rangeTableLevel3;
            case 4:
                return rangeTableLevel4;
            case 5:
                return rangeTableLevel5;

            default:
                // Any other sightRange falls back to the smallest table, the one used right after
                // placement.
                return rangeTableLevel3;
        }
    }
}
