/*
 * A placeable unit that takes a free, reserved cell, optionally charging 100 money, and then
 * resets its stats to strength 180, cooldown 125 and sightRange 4. On each update it lowers its
 * cooldown timer, swaps a dead or unreachable target for the nearest enemy, and calls engage once
 * aimAt reports it is aimed. engage doubles damage against level 4 targets, passes the result to
 * super.engage and spawns an effect at the animation's circle point when that call returns true.
 * render draws the sprite picked at placement, then the animation.
 */
import javax.microedition.lcdui.Graphics;

public final class Mage extends Unit {
    /**
     * Set from Unit.terrainCost when the unit is placed, and passed to drawUnit in render.
     */
    public int spriteIndex;
    /**
     * Unlike Archer's table, cells near the centre are -1 as well as the corners. getRangeTable
     * picks one table by sightRange.
     */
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

    /**
     * This table is 13 rows square, which is 2*6+1, just as the level 4 and level 5 tables are 9
     * and 11 rows for sightRange 4 and 5.
     */
    public static byte[][] rangeTableLevel6 = {
            {-1, -1, -1, -1, 8, 8, 8, 8, 8, -1, -1, -1, -1},
            {-1, -1, -1, 7, 7, 8, 8, 8, 9, 9, -1, -1, -1},
            {-1, -1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1, -1},
            {-1, 5, 6, 6, 7, -1, -1, -1, 9, 10, 10, 11, -1},
            {4, 5, 5, 5, -1, -1, -1, -1, -1, 11, 11, 11, 12},
            {4, 4, 5, -1, -1, -1, -1, -1, -1, -1, 11, 12, 12},
            {4, 4, 4, -1, -1, -1, -1, -1, -1, -1, 12, 12, 12},
            {4, 4, 3, -1, -1, -1, -1, -1, -1, -1, 13, 12, 12},
            {4, 3, 3, 3, -1, -1, -1, -1, -1, 13, 13, 13, 12},
            {-1, 3, 2, 2, 1, -1, -1, -1, 15, 14, 14, 13, -1},
            {-1, -1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1, -1},
            {-1, -1, -1, 1, 1, 0, 0, 0, 15, 15, -1, -1, -1},
            {-1, -1, -1, -1, 0, 0, 0, 0, 0, -1, -1, -1, -1}
    };

    // Constructor
    public Mage(TowerMap map, int unitId, LevelState levelState) {
        super(map, unitId, levelState, 17, -1);
        level = 11;
    }

    // Method: update
    public final void updateState() {
        animation.advance();
        if (waitTimer > 0)
            waitTimer--;

        if (targetIndex >= 0) {
            // A dead or unreachable target is replaced by the nearest enemy, and no shot is fired
            // on this tick.
            if (!canReach(targetIndex) || !TowerMap.turrets[targetIndex].alive) {
                targetIndex = findNearestEnemy();
                return;
            }
            if (aimAt(targetIndex)) {
                // The damage passed is strength, which is 180 after placement, before engage
                // applies any doubling.
                engage(targetIndex, strength);
                return;
            }
        } else {
            // Without a target this tick only searches, so the first shot comes on a later update.
            targetIndex = findNearestEnemy();
        }
    }

    // Method: engage
    public final boolean engage(int index, int damage) {
        // The index check guards the array access; a negative index skips the doubling and goes
        // straight to super.engage.
        if (index >= 0) {
            Unit target = TowerMap.turrets[index];
            // Adding damage to itself doubles it, so 180 becomes 360 against a level 4 target.
            if (target.level == 4)
                damage += damage;

        }
        // The effect is spawned only when super.engage returns true, but the method returns true
        // either way.
        if (super.engage(index, damage))
            map.spawnEffect(23, 2,
                    pixelPos.x + Unit.circleX[animation.position],
                    pixelPos.y + Unit.circleY[animation.position]);
    
        return true;
    }

    // Method: tryPlaceOn
    public final boolean tryPlaceOn(int x, int y, boolean chargeCost) {
        if (TowerMap.getTowerIndex(x, y) != -1)
            return false;
        if (!map.isReserved(x, y))
            return false;
        // The 100 cost is only charged when chargeCost is set. A money below 100 refuses
        // placement.
        if (chargeCost) {
            if (owner.money < 100)
                return false;
            owner.money -= 100;
        }
        // Every placement resets the stats and upgrade levels, and sets all three upgrade costs to
        // the same 100 as the placement cost.
        hitPoints = 1000;
        strength = 180;
        cooldownMax = 125;
        sightRange = 4;
        GameState.doubleBufReady = false;
        powerCost = 100;
        rangeCost = 100;
        rateCost = 100;
        rateLevel = 0;
        rangeLevel = 0;
        powerLevel = 0;
        // The sprite index comes from Unit.terrainCost at the placed cell and is used later by
        // render.
        spriteIndex = Unit.terrainCost(x, y);

        super.placeOn(x, y);
        return true;
    }

    // Method: render
    public final void render(Graphics g) {
        Unit.drawUnit(g, this, spriteIndex);
        animation.draw(g);
    }

    // Method: getRangeTable
    public final byte[][] getRangeTable() {
        switch (sightRange) {
            case 4:
                return rangeTableLevel4;
            case 5:
                return rangeTableLevel5;
            case 6:
                return rangeTableLevel6;
    
            default:
                // Any other sightRange falls back to the 9 by 9 table, the one that fits the
                // placement value of 4.
                return rangeTableLevel4;
        }
    }
}
