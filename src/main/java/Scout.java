// The turret of type 10, the cheapest one, also placed free on ground tiles 12 and 13 by TowerMap.loadMap.
import javax.microedition.lcdui.Graphics;

public final class Scout extends Unit {
    /**
     * Chosen from Unit.terrainCost of the cell at placement, then passed to Unit.drawUnit on every
     * render.
     */
    public int spriteIndex;

    public static byte[][] rangeTableScout = {
            {-1, 7, 7, 8, 9, 9, -1},
            {5, 6, 7, 8, 9, 10, 11},
            {5, 5, 6, 8, 10, 11, 11},
            {4, 4, 4, -1, 12, 12, 12},
            {3, 3, 2, 0, 14, 13, 13},
            {3, 2, 1, 0, 15, 14, 13},
            {-1, 1, 1, 0, 15, 15, -1}
    };

    public Scout(TowerMap map, int unitId, LevelState levelState) {
        super(map, unitId, levelState, 16, -1);
        level = 10;
    }

    /**
     * Returns false, leaving money untouched, when a tower index is already at the cell or the map
     * has not reserved it; otherwise sets the stats and places the unit.
     */
    public final boolean tryPlaceOn(int x, int y, boolean chargeCost) {
        if (TowerMap.getTowerIndex(x, y) != -1)
            return false;
        if (!map.isReserved(x, y))
            return false;
        // The charge is all or nothing: with 100 money the scout is placed and leaves 35, while
        // with 60 it is refused and nothing is taken.
        if (chargeCost) {
            if (owner.money < 65)
                return false;
            owner.money -= 65;
        }
        hitPoints = 1000;
        strength = 50;
        cooldownMax = 50;
        sightRange = 3;
        GameState.doubleBufReady = false;
        // Power and rate upgrades cost 65; range is fixed, as there is one table.
        powerCost = 65;
        rangeCost = -1;
        rateCost = 65;
        rateLevel = 0;
        rangeLevel = 0;
        powerLevel = 0;
        // Read before super.placeOn, from the cell the scout is about to occupy.
        spriteIndex = Unit.terrainCost(x, y);

        super.placeOn(x, y);
        return true;
    }

    /**
     * Runs once an update: it advances the animation, counts waitTimer down to zero, and then
     * either fires at its target or picks a new one.
     */
    public final void updateState() {
        animation.advance();
        if (waitTimer > 0)
            waitTimer--;

        if (targetIndex >= 0) {
            // A target that cannot be reached or is dead is replaced by the nearest enemy, and
            // nothing is fired in this update.
            if (!canReach(targetIndex) || !TowerMap.turrets[targetIndex].alive) {
                targetIndex = findNearestEnemy();
                return;
            }
            if (aimAt(targetIndex)) {
                engage(targetIndex, strength);
            }
        } else {
            targetIndex = findNearestEnemy();
        }
    }

    public final void render(Graphics g) {
        Unit.drawUnit(g, this, spriteIndex);
        animation.draw(g);
    }

    public final byte[][] getRangeTable() {
        return rangeTableScout;
    }
}
