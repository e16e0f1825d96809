/*
 * Base class for units that occupy one cell of a TowerMap grid, belong to one of two sides
 * (LevelState) and fight units of the other side. placeOn makes a unit alive, sets per-level stats
 * from its owner and calls moveToCell, which stores the unit's id in towerIndexGrid. die clears
 * that cell and hands the slot back with releaseTurret. Each tick, update runs a small state
 * machine: state 0 counts down timers and calls the subclass's updateState, state 5 plays hit
 * effects, and state 7 calls die. Targeting uses findNearestEnemy, canReach and aimAt, all checked
 * against the subclass's getRangeTable square, and takeDamage pays the attacker a reward once hit
 * points fall to zero.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Unit {
	/**
	 * Size of the shared offset table; nextRandom cycles through these 50 entries.
	 */
	private static final int MAX_RANDOM_OFFSET_ENTRIES = 50;

	/**
	 * Pairs with circleY by index to give 16 pixel offsets around a centre, reaching 16 pixels at
	 * the extremes.
	 */
	public static final int[] circleX = { 0, -4, -12, -12, -16, -12, -12,
			-4, 0, 4, 12, 12, 16, 12, 12, 4 };

	public static final int[] circleY = { 16, 12, 12, 4, 0, -4, -12, -12,
			-16, -12, -12, -4, 0, 4, 12, 12 };

	/**
	 * Direction index 0..3 maps through dirDx and dirDy to the steps (0,1), (-1,0), (0,-1) and
	 * (1,0); die uses it with motion.currentDir.
	 */
	public static final byte[] dirDx = { 0, -1, 0, 1 };

	public static final byte[] dirDy = { 1, 0, -1, 0 };

	/**
	 * Filled once by the static block with values between minus and plus halfTileSize, so effects
	 * land within about half a tile of a unit's centre.
	 */
	private static int[] randomTable = new int[MAX_RANDOM_OFFSET_ENTRIES];
	/**
	 * Starts at 0, so the first nextRandom call wraps to the last entry.
	 */
	private static int randomIndex;

	// Pre-computed pixel offsets used for hit and explosion effects
	static {
		for (int i = 0; i < MAX_RANDOM_OFFSET_ENTRIES; i++) {
			randomTable[i] = MathUtil.randomRange(-TowerMap.halfTileSize,
					TowerMap.halfTileSize);
		}
	}

	public LevelState owner;

	public int unitId;

	/**
	 * Counts ticks inside states 4 and 5 of update; placeOn resets it, and so does the end of
	 * state 4.
	 */
	private byte stateTimer;

	/**
	 * -1 means no current target; it is reset on placement, on death and when engage finds the
	 * target dead.
	 */
	public int targetIndex = -1;

	public Point pixelPos;

	public Point gridPos;

	public PathWalker animation;

	public Effect motion;

	public int strength;

	public byte hitFlash;

	public int hitPoints;

	public int waitTimer;

	public boolean alive;

	public byte level;

	public int state;

	public int powerLevel;

	public int sightRange;

	public int rateCost;

	public int rangeCost;

	public int cooldownMax;

	public int rateLevel;

	public int rangeLevel;

	/**
	 * Slot in map.turrets that attackUnit forwards to; placeOn sets it to -1, and engage's chained
	 * attack needs it to be non-negative.
	 */
	public int targetSlot;

	public int powerCost;

	public TowerMap map;

        public int reloadTimer;

	/**
	 * A negative animType or effectType leaves animation or motion null; placeOn, render and die
	 * check for that, but aimAt needs animation.
	 */
	public Unit(TowerMap towerMap, int unitId, LevelState owner,
			int animType, int effectType) {

		if (animType >= 0)
			animation = new PathWalker(this, animType);

		if (effectType >= 0)
			motion = new Effect(this, effectType);

		this.owner = owner;

		map = towerMap;

		this.unitId = unitId;

		alive = false;

		// (-1,-1) marks a unit that is not on the grid; die sets it back to this.
		this.gridPos = new Point(-1, -1);

		pixelPos = new Point();
	}

	public final boolean placeOn(int x, int y) {
		// Units of level 5 and up skip the build check.
		if (this.level < 5) {
			if (!this.map.canBuildAt(x, y, this.owner)) {
				return false;
			}
		}

		this.alive = true;

		if (this.motion != null) {
			this.motion.reset();
		}

		if (this.animation != null) {
			this.animation.reset();
		}

		this.hitFlash = 0;
		this.targetIndex = -1;
		this.waitTimer = 0;
		this.state = 0;
		this.stateTimer = 0;
		this.targetSlot = -1;

		// Only levels 0..4 have entries in the owner's hitPoints and strengths arrays; other
		// levels keep their previous values.
		if ((this.level >= 0) && (this.level < 5)) {
			this.hitPoints = this.owner.hitPoints[this.level];
			this.strength = this.owner.strengths[this.level];
		}

		// moveToCell leaves the position unchanged if the cell is out of bounds or already held,
		// and placeOn still returns true.
		moveToCell(x, y);

		return true;
	}

	// The base implementation ignores checkCollision
	public boolean tryPlaceOn(int x, int y, boolean checkCollision) {
		return placeOn(x, y);
	}

	public final void moveToCell(int x, int y) {
		// Only an in-bounds, empty cell is taken. A move to the current cell is skipped, because
		// the grid already holds this unit's id there.
		if ((this.map.mapBounds.contains(x, y))
				&& (this.map.towerIndexGrid[x][y] == -1)) {
			this.map.towerIndexGrid[x][y] = this.unitId;
			this.map.setMarked(x, y, true);

			this.pixelPos.y = (y * TowerMap.tileSize + TowerMap.halfTileSize);
			this.pixelPos.x = (x * TowerMap.tileSize + TowerMap.halfTileSize);

			// The new cell is claimed before the old one is freed; the initial (-1,-1) position is
			// freed only if mapBounds contains it.
			if (this.map.mapBounds.contains(this.gridPos)) {
				this.map.towerIndexGrid[this.gridPos.x][this.gridPos.y] = -1;

				this.map.setMarked(this.gridPos.x, this.gridPos.y, false);
			}

			this.gridPos.x = x;
			this.gridPos.y = y;
		}
	}

	public final void takeDamage(LevelState attacker, int damage) {
		// Negative hit points mean the unit is already finished, so further hits do nothing; a
		// unit at exactly 0 can still be hit.
		if (this.hitPoints < 0) {
			return;
		}
		if (attacker == this.owner) {
			return;
		}
		this.hitPoints -= damage;

		// Two successive entries from the offset table jitter the hit effect around the unit's
		// centre.
		int rx = nextRandom();
		int ry = nextRandom();

		int x = this.pixelPos.x + rx;
		int y = this.pixelPos.y + ry;

		this.map.spawnEffect(23, 2, x, y);

		// The state 4/5 check pays the reward only once; with reward 3 and the attacker's
		// waves scale 2 (the x2 boost) the attacker gains 6 money and 6 credit.
		if ((this.hitPoints <= 0) && (this.state != 5)
				&& (this.state != 4)) {
			this.state = 5;

			int reward = this.owner.rewards[this.level]
					* attacker.waves.scale;

			attacker.money += reward;

			// The side that owns the dead unit gets its penalty count raised.
			this.owner.penalty++;

			attacker.credit += reward;

			if (GameState.playerSide == attacker) {
				this.map.spawnEffect(reward, 0, this.pixelPos.x,
						this.pixelPos.y);
			}
		}
		// Shows the health bar for the next 50 render calls, which count it down.
		this.hitFlash = 50;
	}

	public boolean engage(int slotIndex, int damage) {
		if (slotIndex < 0) {
			return false;
		}
		// slotIndex must be a valid turrets entry; only a negative index is rejected.
		Unit target = this.map.turrets[slotIndex];

		// Units of level 10 and up that have a targetSlot, while the spawner is enabled and has a
		// lastIndex, also deal that unit's strength to the target and start an attackUnit chain
		// from this unit.
		if (this.level >= 10) {
			int rootIndex = this.owner.spawner.lastIndex;

			boolean active = this.owner.spawner.enabled;

			if ((this.targetSlot >= 0) && (rootIndex >= 0) && (active)) {
				int rootStrength = this.map.turrets[rootIndex].strength;

				target.takeDamage(this.owner, rootStrength);
				this.map.addMissile(this, target, (byte) 2);

				this.map.spawnEffect(34, 2, target.pixelPos.x,
						target.pixelPos.y);

				attackUnit(this.unitId);
			}
		}

		if (target.alive) {
			// Cooldown gate: a hit sets waitTimer to cooldownMax, and update lowers it by one per
			// tick in state 0, so a hit lands at most once per cooldown.
			if (this.waitTimer > 0) {
				return false;
			}
			this.waitTimer = this.cooldownMax;
			
			target.takeDamage(this.owner, damage);

			return true;
		}
		// A dead target is dropped and false is returned.
		this.targetIndex = -1;
		return false;
	}

	public void die() {
		this.alive = false;

		this.targetIndex = -1;

		// These calls use gridPos, so they must run before gridPos is reset below.
		this.map.towerIndexGrid[this.gridPos.x][this.gridPos.y] = -1;

		this.map.setMarked(this.gridPos.x, this.gridPos.y, false);

		this.map.setOccupancyFlag(this.gridPos.x, this.gridPos.y, -1, false);

		// With motion state 0 the neighbour cell in the motion's direction is also marked, so it
		// is cleared too.
		if ((this.motion != null) && (this.motion.mode == 0)) {
			this.map.setMarked(this.gridPos.x + dirDx[this.motion.currentDir],
					this.gridPos.y + dirDy[this.motion.currentDir], false);
		}

		int index;
		// Only negative hit points change the ground. If the cell holds one of the sideTileIds, it
		// becomes tile 8 when settings[7] is 1 and otherwise a random borderTileIds entry, and
		// doubleBufReady is cleared.
		if (this.hitPoints < 0) {
			index = MathUtil
					.randomRange(0, TowerMap.borderTileIds.length - 1);

			for (int i = 0; i < TowerMap.sideTileIds.length; i++) {
				if (this.map.getGroundTile(this.gridPos.x,
						this.gridPos.y) == TowerMap.sideTileIds[i]) {
					GameState.doubleBufReady = false;

                                        if (GameState.settings[7] == 1){
                                            this.map.setGroundTile(this.gridPos.x,
						this.gridPos.y, 8);
                                            break;
                                        }

					this.map.setGroundTile(this.gridPos.x,
							this.gridPos.y,
							TowerMap.borderTileIds[index]);

					break;
				}
			}
		}

		this.gridPos.x = -1;
		this.gridPos.y = -1;

		// Past wave level 10 with dayCycle 0, a random draw equal to 50 switches GameState.state
		// to 13 when settings[13] and settings[17] differ.
		if ((WaveState.level > 10) && (GameState.dayCycle == 0)) {
			index = MathUtil.randomRange(0, 100);

			if ((index == 50) && (GameState.settings[13] != GameState.settings[17])) {
				GameState.state = 13;
			}

		}

		// Called last, after the grid and position fields are cleared.
		this.map.releaseTurret(this.unitId);
	}

	public abstract void updateState();

	public final int findNearestEnemy() {
		// Below level 10, targets are picked only outside the campaign (loadMode 0).
		if ((this.level < 10) && (GameState.loadMode == 0)) {
			return -1;
		}
		// The scan covers a square of side 2*sightRange+1 centred on this unit; with sightRange 2
		// at (4,4) it checks x and y from 2 to 6.
		int startX = this.gridPos.x - this.sightRange;

		int startY = this.gridPos.y - this.sightRange;

		int endX = this.gridPos.x + this.sightRange;

		int endY = this.gridPos.y + this.sightRange;

		Unit target = null;
		LevelState opponent;
		if (this.owner.index == 0) {
			opponent = this.map.sides[1];
		} else {
			opponent = this.map.sides[0];
		}
		// Nearest means the smallest value in the opposing side's distances map at the unit's
		// cell; without that map the first unit found wins, and ties also keep the earlier one.
		int[][] distMap = opponent.distances;

		for (int x = startX; x <= endX; x++) {
			for (int y = startY; y <= endY; y++) {
				
				// Get unit index at tile
				int index = this.map.getTowerIndex(x, y);

				// If there's no unit there, skip to the next tile
				if (index < 0) {
					continue;
				}
				Unit unit = this.map.turrets[index];

				// Skips own units, dead units and units of level 10 and up.
				if ((unit.owner == this.owner) || (!unit.alive)
						|| (unit.level >= 10)) {
					continue;
				}

				if (!canReach(index)) {
					continue;
				}

				if (target == null) {
					target = unit;
				} else if ((distMap != null)
						&& (distMap[unit.gridPos.x][unit.gridPos.y] < distMap[target.gridPos.x][target.gridPos.y])) {
					target = unit;
				}

			}

		}

		return target != null ? target.unitId : -1;
	}

	public final boolean canReach(int unitIndex) {
		if (unitIndex < 0) {
			return false;
		}
		Unit unit = this.map.turrets[unitIndex];

		// Offsets index the (2*sightRange+1)-wide square from getRangeTable(), centred on this
		// unit: with sightRange 3, this at (5,5) and the other at (7,4), offsetX is 5 and offsetY
		// is 2, inside 0..6.
		int offsetX = unit.gridPos.x + this.sightRange - this.gridPos.x;

		int offsetY = unit.gridPos.y + this.sightRange - this.gridPos.y;

		int maxRange = this.sightRange << 1;

		if ((offsetX < 0) || (offsetX > maxRange) || (offsetY < 0)
				|| (offsetY > maxRange)) {
			return false;
		}

		// A negative table entry marks a cell inside the square that is out of reach.
		int frame = getRangeTable()[offsetY][offsetX];

		return frame >= 0;
	}

	public final boolean aimAt(int unitIndex) {
		// Turning is allowed only while the animation is in state 4.
		if (this.animation.state != 4) {
			return false;
		}
		if (unitIndex < 0) {
			return false;
		}
		Unit unit = this.map.turrets[unitIndex];

		int targetX = unit.gridPos.x;
		int targetY = unit.gridPos.y;
		// Uses the same offsets and bounds as canReach; a reachable entry is passed to
		// animation.moveTo as a frame, and its result is returned.
		int offsetX = this.sightRange + (targetX - this.gridPos.x);
		int offsetY = this.sightRange + (targetY - this.gridPos.y);
		int maxRange = this.sightRange << 1;
		byte frame;

		if ((offsetX < 0) || (offsetX > maxRange) || (offsetY < 0) || (offsetY > maxRange)) {
			frame = -1;
		} else {
			frame = getRangeTable()[offsetY][offsetX];
		}

		if (frame >= 0) {
			return this.animation.moveTo(frame);
		}
		return false;
	}

	public void render(Graphics g) {
		int y = this.pixelPos.y - Camera.viewRect.top;

		int x = this.pixelPos.x - Camera.viewRect.left;

		// A detail level above 1 adds a base sprite chosen by side, one tile up and left of the
		// centre; a level below 1 skips the health bar.
		if (Screen.detailLevel > 1) {
			if (this.owner.index == 0) {
				SpriteBank.drawSprite(g, 24, 0, x
						- TowerMap.tileSize, y - TowerMap.tileSize);
			} else {
				SpriteBank.drawSprite(g, 24, 1, x
						- TowerMap.tileSize, y - TowerMap.tileSize);
			}

		}

		if (this.motion != null) {
			this.motion.draw(g);
		}

		if (this.animation != null) {
			this.animation.draw(g);
		}

		if (Screen.detailLevel < 1) {
			return;
		}

		if (this.hitFlash > 0) {
			this.hitFlash = ((byte) (this.hitFlash - 1));

			int maxPoints = 0;

			if (this.level < 5) {
				maxPoints = this.owner.hitPoints[this.level];
			}

			y -= 4;
			y -= TowerMap.halfTileSize;

			x -= TowerMap.halfTileSize;

			int barWidth = 0;

			// barWidth scales hit points to a tile width, so 30 of 40 hit points gives three
			// quarters of tileSize; comparing it with halfTileSize and quarterTileSize picks
			// sprite 50, 51 or 52, and zero or less draws nothing.
			if (maxPoints > 0) {
				barWidth = this.hitPoints
						* TowerMap.tileSize
						/ maxPoints;

				if (barWidth > TowerMap.halfTileSize) {
					SpriteBank.drawSprite(g, 50, barWidth, x, y);
				} else if (barWidth > TowerMap.quarterTileSize) {
					SpriteBank.drawSprite(g, 51, barWidth, x, y);
				} else if (barWidth > 0) {
					SpriteBank.drawSprite(g, 52, barWidth, x, y);
				}
			}
		}
	}

	public final void update() {
		// A unit standing on its owner's startPoint pays the owner its reward, lowers countdown,
		// raises bonus and dies at once, skipping the state machine.
		if (this.owner.startPoint != null) {
			int dx = this.gridPos.x - this.owner.startPoint.x;

			int dy = this.gridPos.y - this.owner.startPoint.y;

			if ((dx == 0) && (dy == 0)) {
				if (this.owner == GameState.playerSide) {
					int offset = 0;

					if (this.pixelPos.y - Camera.viewRect.top < 40) {
						offset = 30;
					}

					this.map.spawnEffect(
							this.owner.rewards[this.level],
							0, this.pixelPos.x, this.pixelPos.y
									+ offset);
				}

				this.owner.countdown--;

				this.owner.money += this.owner.rewards[this.level];

				this.owner.credit += this.owner.rewards[this.level];

				this.owner.waves.doubleReward = true;

				this.owner.bonus++;

				die();

				return;
			}
		}
		int flashX;
		int flashY;
		switch (this.state) {
		case 0:
			if (this.hitPoints > 0) {
				if (this.waitTimer > 0) {
					this.waitTimer -= 1;
				}

				// Below half of the level's maximum (for example under 20 of 40), a smoke effect
				// spawns every seventh tick as reloadTimer runs from 6 down to -1.
				if ((this.level < 5)
						&& (this.hitPoints < this.owner.hitPoints[this.level] >> 1)) {
					this.reloadTimer -= 1;

					if (this.reloadTimer < 0) {
						this.reloadTimer = 6;

						this.map.spawnEffect(22, 2, this.pixelPos.x,
								this.pixelPos.y);
					}

				}

				updateState();
			} else {
				// Hit points at or below zero move the unit to state 5 without calling
				// updateState.
				this.state = 5;
			}
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			// State 4 waits 61 ticks, then returns to 0.
			this.stateTimer += 1;

			if (this.stateTimer > 60) {
				this.stateTimer = 0;
				this.state = 0;
			}
			break;
		case 5:
			// State 5 spawns a jittered hit effect on ticks 1 to 10, plus one extra effect half a
			// tile down and right on tick 2, then moves to state 7 on tick 11.
			this.stateTimer += 1;

			if (this.stateTimer <= 10) {
				int rx = nextRandom();
				int ry = nextRandom();

				this.map.spawnEffect(23, 2, this.pixelPos.x
						+ rx, this.pixelPos.y + ry);

				if (this.stateTimer == 2) {
					flashX = this.pixelPos.x + TowerMap.halfTileSize;

					flashY = this.pixelPos.y + TowerMap.halfTileSize;

					this.map.spawnEffect(37, 2, flashX, flashY);
				}
			} else {
				this.state = 7;
			}
			break;
		case 6:
			break;
		case 7:
			// State is set to 4 before die, so a later update of this unit only counts state 4's
			// timer.
			this.state = 4;

			die();
		}
	}

	public static int nextRandom() {
		// Walks the table backwards and wraps, so values repeat every 50 calls; all units share
		// this one index.
		randomIndex -= 1;

		if (randomIndex < 0) {
			randomIndex = randomTable.length - 1;
		}

		return randomTable[randomIndex];
	}
	
           /**
            * Fires a missile at turrets[index]. A level 14 unit then disables its owner's spawner
            * and starts its own cooldown. Any other unit passes the call on, with its own id, to
            * the unit in its targetSlot, so the chain goes on unit by unit.
            */
           public final void attackUnit(int index) {
		if (index < 0) {
			return;
		}
		this.map.addMissile(this, this.map.turrets[index], (byte) 2);

		if (this.level == 14) {
			this.owner.spawner.enabled = false;
			this.waitTimer = this.cooldownMax;
		} else {
			this.map.turrets[this.targetSlot].attackUnit(this.unitId);
		}
	}

	public static final void drawUnit(Graphics g, Unit unit, int frame) {
		int spriteId = 55;

		if (unit.owner.index == 1) {
			spriteId = 54;
		}

		int x = unit.pixelPos.x - Camera.viewRect.left;

		int y = unit.pixelPos.y - Camera.viewRect.top + 3;

		// With offscreen drawing on and the buffer not ready, the sprite goes only to the
		// offscreen buffer, or nowhere if that buffer is null; otherwise it is drawn to g.
		if ((GameState.offscreenEnabled) && (!GameState.doubleBufReady)
				&& (GameState.offscreenGraphics != null)) {
			SpriteBank.drawCentered(GameState.offscreenGraphics, spriteId, frame, x, y);
		}

		if ((!GameState.offscreenEnabled) || (GameState.doubleBufReady)) {
			SpriteBank.drawCentered(g, spriteId, frame, x, y);
		}
	}

	/**
	 * Square of side 2*sightRange+1, indexed [y][x]; negative entries are out of reach, and other
	 * entries are frames for aimAt.
	 */
	public abstract byte[][] getRangeTable();

	/**
	 * Ground tiles 0, 5 and 15 cost 2; tiles 4, 9 and 19 cost 3; tiles 20, 23 and 24 cost 1, and
	 * their fall-through into the empty cases keeps that value; every other tile leaves 0.
	 */
	public static final int terrainCost(int x, int y) {
		int cost = 0;

		switch (TowerMap.getGroundTile(x, y)) {
		case 0:
		case 5:
		case 15:
			cost = 2;
			break;
		case 4:
		case 9:
		case 19:
			cost = 3;
			break;
		case 20:
		case 23:
		case 24:
			cost = 1;
		case 1:
		case 2:
		case 3:
		case 6:
		case 7:
		case 8:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 21:
		case 22:
		}

		return cost;
	}

}
