/**
 * Close-range unit. Its advance moves it, updates its animation, then keeps or finds a target and
 * strikes when canShoot allows and the reload timer has run out. A strike launches a kind-1
 * projectile at the target and, unless the target's level is 2, sets the target's state to 0 and
 * spawns effect 47 at its position. The reload timer is then set to 70; without a target, the unit
 * shows the idle frame for its facing.
 */
public final class MeleeUnit extends Unit {
    /**
     * 11 x 11 coverage grid returned by getCoverage, with -1 at the corners, 0 at the centre and 0
     * to 15 elsewhere; it holds the same values as RangedUnit.table.
     */
    public static final byte[][] table = new byte[][]{{-1, -1, -1, -1, 8, 8, 8, -1, -1, -1, -1}, {-1, -1, 6, 7, 7, 8, 9, 9, 10, -1, -1}, {-1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1}, {-1, 5, 5, 6, 7, 8, 9, 10, 11, 11, -1}, {4, 5, 5, 5, 6, 8, 10, 11, 11, 11, 12}, {4, 4, 4, 4, 4, 0, 12, 12, 12, 12, 12}, {4, 3, 3, 3, 2, 0, 14, 13, 13, 13, 12}, {-1, 3, 3, 2, 1, 0, 15, 14, 13, 13, -1}, {-1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1}, {-1, -1, 2, 1, 1, 0, 15, 15, 14, -1, -1}, {-1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1}};

    public MeleeUnit(LevelMap map, int slot, byte owner) {
        super(map, slot, owner, 17, 16);
        this.level = 1;
        this.reloadDelay = 70;
        this.mover.speed = 2;
        this.mover.pace = 1;
        this.range = 5;
    }

    public final void advance() {
        this.mover.update();
        this.healthBar.update();

        // A found target is struck only if canShoot allows, and only attack stores targetIndex.
        // The idle frame is direction * 4, so direction 3 gives animation 12.
        if (this.targetIndex < 0) {
            int idx;
            if ((idx = this.findTarget()) >= 0) {
                if (this.canShoot(idx)) {
                    this.attack(idx);
                }
            } else {
                this.healthBar.setAnimation((byte) (this.mover.direction << 2));
            }
        } else if (!this.isWithinReach(this.targetIndex)) {
            this.targetIndex = this.findTarget();
        } else if (this.canShoot(this.targetIndex)) {
            this.attack(this.targetIndex);
            // attack may clear targetIndex, hence the check; a target that now has this unit's
            // owner is dropped.
            if (this.targetIndex >= 0 && this.map.sprites.items[this.targetIndex].owner == this.owner) {
                this.targetIndex = -1;
            }
        }

    }

    /**
     * Returns false only while reloading. A dead target clears targetIndex and still returns true,
     * and the target's position is read before the launch.
     */
    private boolean attack(int targetIdx) {
        if (reloadTimer > 0) {
            return false;
        } else if (this.map.sprites.items[targetIdx].alive) {
            this.targetIndex = targetIdx;
            int nx = this.map.sprites.items[targetIdx].pixelPos.x;
            int ny = this.map.sprites.items[targetIdx].pixelPos.y;
            this.map.launchProjectile(slot, targetIdx, -1, -1, -1, -1, (byte) 1);
            if (this.map.sprites.items[targetIdx].level != 2) {
                this.map.sprites.items[targetIdx].state = 0;
                this.map.spawnEffect(47, 2, nx, ny);
            }

            this.reloadTimer = this.reloadDelay;
        } else {
            this.targetIndex = -1;
        }

        return true;
    }

    public final byte[][] getCoverage() {
        return table;
    }

    public final void vacate() {
        super.vacate();
    }
}
