import javax.microedition.lcdui.Graphics;

public final class Turret extends Unit {

    public int spriteIndex;

    /**
     * getRangeTable returns this static array itself, so every turret shares it.
     */
    public static byte[][] rangeTable = new byte[][]{
            {-1, 7, 7, 8, 9, 9, -1},
            {5, 6, 7, 8, 9, 10, 11},
            {5, 5, 6, 8, 10, 11, 11},
            {4, 4, 4, -1, 12, 12, 12},
            {3, 3, 2, 0, 14, 13, 13},
            {3, 2, 1, 0, 15, 14, 13},
            {-1, 1, 1, 0, 15, 15, -1}
    };

    public Turret(TowerMap map, int unitId, LevelState levelState) {
        super(map, unitId, levelState, 19, -1);
        this.level = 14;
    }

    /**
     * Fails without charging when the cell holds a tower, isn't reserved, or another unit is
     * already registered in lastIndex. With payCost, at least 1000 of money is required, then
     * deducted.
     */
    public final boolean tryPlaceOn(int x, int y, boolean payCost) {
        boolean blocked = TowerMap.getTowerIndex(x, y) != -1;

        if (blocked || !map.isReserved(x, y)) {
            return false;
        }

        if (owner.spawner.lastIndex != -1) {
            return false;
        }

        if (payCost) {
            if (owner.money < 1000) {
                return false;
            }
            owner.money -= 1000;
        }

        hitPoints = 1000;
        strength = 10000;

        cooldownMax = 400;

        sightRange = 3;

        // Registering this unit blocks further placements until lastIndex returns to -1.
        owner.spawner.lastIndex = unitId;

        GameState.doubleBufReady = false;

        powerCost = 1000;

        rangeCost = -1;
        rateCost = -1;
        rateLevel = 0;

        rangeLevel = 0;
        powerLevel = 0;

        this.spriteIndex = Unit.terrainCost(x, y);

        super.placeOn(x, y);

        return true;
    }

    public final boolean engage(int index, int damage) {
        // The index and damage are ignored; only an expired waitTimer matters.
        return waitTimer <= 0;
    }

    public final void updateState() {
        animation.advance();

        // While the spawner is disabled, waitTimer counts down and then re-enables it.
        if (!owner.spawner.enabled) {
            if (waitTimer > 0) {
                waitTimer--;
            } else {
                owner.spawner.enabled = true;
            }
        }
        if (animation.position > 0) {
            animation.position--;
            return;
        }

        // The frame counts down to 0 and then wraps to the last frame of sprite 19.
        animation.position = (byte) (SpriteBank.getFrameCount(19) - 1);
    }

    public final byte[][] getRangeTable() {
        return rangeTable;
    }

    public final void render(Graphics g) {
        drawUnit(g, this, this.spriteIndex);
        animation.draw(g);
    }
}
