/**
 * Each call to advance updates the mover and the health bar, keeps or picks a target index into
 * the map's unit array, and fires through attack. attack asks the map to launch a projectile and
 * sets the reload timer back to 50. The constructor fixes level, reload delay, range and turn
 * rate. getCoverage returns the shared static placement table.
 */
public final class ArrowTower extends Unit {

    /**
     * Shared table that any code can change, returned as is by getCoverage, so a change reaches
     * every ArrowTower.
     */
    public static byte[][] placement = {new byte[]{6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10}, new byte[]{6, 6, 6, 7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10}, new byte[]{6, 6, 6, 6, 7, 7, 8, 8, 8, 9, 9, 10, 10, 10, 10}, new byte[]{5, 5, 6, 6, 6, 7, 7, 8, 9, 9, 10, 10, 10, 11, 11}, new byte[]{5, 5, 5, 6, 6, 7, 7, 8, 9, 9, 10, 10, 11, 11, 11}, new byte[]{5, 5, 5, 5, 5, -1, -1, -1, -1, -1, 11, 11, 11, 11, 11}, new byte[]{4, 4, 4, 5, 5, -1, -1, -1, -1, -1, 11, 11, 12, 12, 12}, new byte[]{4, 4, 4, 4, 4, -1, -1, -1, -1, -1, 12, 12, 12, 12, 12}, new byte[]{4, 4, 4, 3, 3, -1, -1, -1, -1, -1, 13, 13, 12, 12, 12}, new byte[]{3, 3, 3, 3, 3, -1, -1, -1, -1, -1, 13, 13, 13, 13, 13}, new byte[]{3, 3, 3, 2, 2, 1, 1, 0, 15, 15, 14, 14, 13, 13, 13}, new byte[]{3, 3, 2, 2, 2, 1, 1, 0, 15, 15, 14, 14, 14, 13, 13}, new byte[]{2, 2, 2, 2, 1, 1, 0, 0, 0, 15, 15, 14, 14, 14, 14}, new byte[]{2, 2, 2, 1, 1, 1, 0, 0, 0, 15, 15, 15, 14, 14, 14}, new byte[]{2, 2, 2, 1, 1, 1, 0, 0, 0, 15, 15, 15, 14, 14, 14}};

    public ArrowTower(LevelMap map, int slot, byte owner) {
        super(map, slot, owner, 15, 14);
        this.level = 3;
        this.reloadDelay = 50;
        this.range = 7;
        this.mover.turnRate = 2;
    }

    public final void advance() {
        this.mover.update();
        this.healthBar.update();
        // A held target is checked first. If it has left reach, a new one is chosen, but it is not
        // fired on until the next call.
        if (this.targetIndex >= 0) {
            if (!isWithinReach(this.targetIndex)) {
                this.targetIndex = findTarget();
                return;
            } else if (canShoot(this.targetIndex)) {
                attack(this.targetIndex, 0);
                // Stop targeting a unit that now belongs to this tower's owner
                if (this.targetIndex >= 0 && this.map.sprites.units[this.targetIndex].owner == this.owner) {
                    this.targetIndex = -1;
                    return;
                }
                return;
            } else {
                return;
            }
        }
        // A fresh search runs only when no target is held, and its result is kept only when a shot
        // could be taken.
        int target = findTarget();
        if (target >= 0) {
            if (canShoot(target)) {
                attack(target, 0);
                this.targetIndex = target;
                return;
            }
            return;
        }
        // With nothing to shoot, the health bar frame turns to the heading times four, e.g.
        // heading 3 gives 12.
        this.healthBar.turnTo((byte) (this.mover.heading << 2));
    }

    public final boolean attack(int target, int damage) {
        if (target < 0) {
            return false;
        }
        // Returns true for any valid target, even while the reload timer is above zero and nothing
        // is launched.
        if (this.reloadTimer <= 0) {
            // Aims at the target's pixel position moved up and left by LevelMap.digitSpacing,
            // starting from this unit's position and passing the health bar frame along.
            int targetX = this.map.sprites.units[target].pixelPos.posX - LevelMap.digitSpacing;
            int targetY = this.map.sprites.units[target].pixelPos.posY - LevelMap.digitSpacing;
            this.map.launchProjectile(this.slot, this.healthBar.frame, this.pixelPos.x, this.pixelPos.y, targetX, targetY, (byte) 0);
            // After this, attack launches nothing again until something lowers reloadTimer to zero
            // or below.
            this.reloadTimer = 50;
            return true;
        }
        return true;
    }

    public final byte[][] getCoverage() {
        return placement;
    }
}
