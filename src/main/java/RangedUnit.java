/**
 * Ranged unit. Each advance moves it, updates its animation, keeps or finds a target and fires
 * when canShoot allows. Damage comes from map.waves.damage for its owner and its level, 4. attack
 * multiplies damage by 8 against level-2 targets and hands it to Unit.attack; on success it spawns
 * effect 26 at a muzzle offset chosen by the current animation frame. Its reload delay is 40.
 */
public final class RangedUnit extends Unit {
    public static final byte[][] table = new byte[][]{{-1, -1, -1, -1, 8, 8, 8, -1, -1, -1, -1}, {-1, -1, 6, 7, 7, 8, 9, 9, 10, -1, -1}, {-1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1}, {-1, 5, 5, 6, 7, 8, 9, 10, 11, 11, -1}, {4, 5, 5, 5, 6, 8, 10, 11, 11, 11, 12}, {4, 4, 4, 4, 4, 0, 12, 12, 12, 12, 12}, {4, 3, 3, 3, 2, 0, 14, 13, 13, 13, 12}, {-1, 3, 3, 2, 1, 0, 15, 14, 13, 13, -1}, {-1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1}, {-1, -1, 2, 1, 1, 0, 15, 15, 14, -1, -1}, {-1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1}};

    public RangedUnit(LevelMap map, int slot, byte owner) {
        super(map, slot, owner, 18, 19);
        this.level = 4;
        this.reloadDelay = 40;
        this.owner = owner;
        this.mover.pace = 2;
        this.range = 5;
    }

    public final void advance() {
        this.mover.update();
        this.healthBar.update();
        if (this.targetIndex >= 0) {
            if (!this.isWithinReach(this.targetIndex)) {
                this.targetIndex = this.findTarget();
            } else if (this.canShoot(this.targetIndex)) {
                this.attack(this.targetIndex, this.map.waves.damage[this.owner][this.level]);
                // Drops the target once it has this unit's owner.
                if (this.targetIndex >= 0 && this.map.sprites.items[this.targetIndex].owner == this.owner) {
                    this.targetIndex = -1;
                }
            }
        } else {
            int idx;
            if ((idx = this.findTarget()) >= 0) {
                if (this.canShoot(idx)) {
                    this.attack(idx, this.map.waves.damage[this.owner][this.level]);
                    // The new target is stored after the attack call, whatever attack did to
                    // targetIndex.
                    this.targetIndex = idx;
                }
            } else {
                this.healthBar.setAnimation((byte) (this.mover.direction << 2));
            }
        }

    }

    /**
     * Against a level-2 target, damage << 3 turns 5 into 40. The method returns true whatever
     * super.attack reported.
     */
    public final boolean attack(int targetIdx, int damage) {
        if (this.map.sprites.items[targetIdx].level == 2) {
            damage <<= 3;
        }

        if (super.attack(targetIdx, damage)) {
            this.map.spawnEffect(26, 2, this.pixelPos.x + this.pathOffsetX[this.healthBar.frame], this.pixelPos.y + this.pathOffsetY[this.healthBar.frame]);
        }

        return true;
    }

    public final byte[][] getCoverage() {
        return table;
    }
}
