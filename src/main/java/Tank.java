/**
 * Picks the nearest enemy turret, waits until aimAt allows it, then engages with
 * strengths[level] each update.
 */
public final class Tank extends Unit
{
    public static byte[][] rangeTable;
    
    public Tank(final TowerMap towerMap, final int index, final LevelState levelState) {
        super(towerMap, index, levelState, 9, 8);
        this.level = 0;
        this.cooldownMax = 40;
        this.motion.accel = 1;
        this.sightRange = 5;
    }
    
    /**
     * Motion and animation advance on every call, before any targeting decision.
     */
    public final void updateState() {
        this.motion.update();
        this.animation.advance();
        if (this.targetIndex >= 0) {
            // An unreachable target is swapped for the nearest enemy, or -1, and nothing fires
            // this update.
            if (!this.canReach(this.targetIndex)) {
                this.targetIndex = this.findNearestEnemy();
                return;
            }
            if (!this.aimAt(this.targetIndex)) {
                return;
            }
            this.engage(this.targetIndex, this.owner.strengths[this.level]);
            // After firing, a target that now has this tank's owner is dropped so the next update
            // searches again.
            if (this.targetIndex >= 0 && TowerMap.turrets[this.targetIndex].owner == this.owner) {
                this.targetIndex = -1;
            }
        }
        else {
            final int nearestEnemy;
            if ((nearestEnemy = this.findNearestEnemy()) >= 0) {
                if (!this.aimAt(nearestEnemy)) {
                    return;
                }
                this.engage(nearestEnemy, this.owner.strengths[this.level]);
                // The target is remembered only after aimAt succeeds and the tank has fired.
                this.targetIndex = nearestEnemy;
            }
            else {
                // With nothing to attack, the animation faces currentDir × 4.
                this.animation.moveTo((byte)(this.motion.currentDir << 2));
            }
        }
    }
    
    public final boolean engage(final int turretIndex, int power) {
        if (turretIndex < 0) {
            return false;
        }
        // Level 4 turrets take eight times the power: 5 becomes 40.
        if (TowerMap.turrets[turretIndex].level == 4) {
            power <<= 3;
        }
        // Smoke appears at the gun position from circleX and circleY when Unit.engage reports
        // true; the method returns true whenever the index is non-negative.
        if (super.engage(turretIndex, power)) {
            this.map.spawnEffect(21, 2, this.pixelPos.x + Unit.circleX[this.animation.position], this.pixelPos.y + Unit.circleY[this.animation.position]);
        }
        return true;
    }
    
    public final byte[][] getRangeTable() {
        // Every Tank shares this one static array.
        return Tank.rangeTable;
    }
    
    static {
        Tank.rangeTable = new byte[][] { { -1, -1, -1, -1, 8, 8, 8, -1, -1, -1, -1 }, { -1, -1, 6, 7, 7, 8, 9, 9, 10, -1, -1 }, { -1, 6, 6, 7, 7, 8, 9, 9, 10, 10, -1 }, { -1, 5, 5, 6, 7, 8, 9, 10, 11, 11, -1 }, { 4, 5, 5, 5, 6, 8, 10, 11, 11, 11, 12 }, { 4, 4, 4, 4, 4, 0, 12, 12, 12, 12, 12 }, { 4, 3, 3, 3, 2, 0, 14, 13, 13, 13, 12 }, { -1, 3, 3, 2, 1, 0, 15, 14, 13, 13, -1 }, { -1, 2, 2, 1, 1, 0, 15, 15, 14, 14, -1 }, { -1, -1, 2, 1, 1, 0, 15, 15, 14, -1, -1 }, { -1, -1, -1, -1, 0, 0, 0, -1, -1, -1, -1 } };
    }
}
