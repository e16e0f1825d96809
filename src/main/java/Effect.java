/*
 * Drives one unit across the grid as a small state machine stepped by update. In mode 4 it picks a
 * neighbour with a lower value in the owner's distances table. Mode 1 rotates the facing frame
 * toward a new direction, mode 0 slides pixel by pixel into the next cell, and mode 2 retries the
 * forward move before giving up. turnTo is the switch between them: it either starts a rotation
 * or, when already facing the cell, marks it and starts sliding. Sprite frames 0 to 11 form a
 * rotation ring with sides three apart, followed by frameCount walking frames per direction.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect
{
	public Unit owner;

	public byte spriteId;
	
	public byte currentDir, targetDir;
	/**
	 * moveStep for each current/target pair: +1 or -1 is the way frame turns around the 12-frame
	 * ring, and the diagonal 0 is never used because turnTo only rotates when the two directions
	 * differ.
	 */
	public static final byte[][] dirDeltas = { {0, 1, 1, -1}, {-1, 0, 1, 1}, {-1, -1, 0, 1}, {1, -1, -1, 0} };
	public byte moveStep;
	
	public byte mode;
	public byte speed;
	public byte accel;
	public byte distance;
	
	public byte frame;
	public byte[] sideOffsets;
	public byte turnFrames;
	public byte pauseTicks;
	public byte[] frameOffsets;
	public byte frameCount;
	public byte frameDelay = 0;
	public byte delayCounter = 0;
	public int waitTicks;
	public int idleTicks;



	public Effect(Unit owner, int spriteId)
	{
		this.owner = owner;
		this.spriteId = (byte) spriteId;
		
		this.turnFrames = 12;
		this.frameCount = 0;
		
		if (spriteId >= 0)
		{
			// The shift applies after the subtraction, so a sprite with 28 frames gives (28 - 12)
			// >> 2 = 4 walking frames per direction, starting at 12, 16, 20 and 24. A negative
			// spriteId leaves frameCount 0 and frameOffsets null, and the code that reads
			// frameOffsets checks frameCount first.
			this.frameCount = (byte) (SpriteBank.getFrameCount(spriteId) - this.turnFrames >> 2);
			this.frameOffsets = new byte[4];
			
			for (byte idx = 0; idx < 4; idx++)
			{
				this.frameOffsets[idx] = (byte) (this.turnFrames + (idx * this.frameCount));
			}
		}
		
		this.sideOffsets = new byte[4];
		
		for (byte idx = 0; idx < 4; idx++)
		{
			this.sideOffsets[idx] = (byte) (idx * (this.turnFrames >> 2));
		}
		
		// currentDir is still its default 0 here, so the first frame is side 0.
		this.frame = sideOffsets[this.currentDir];
		
		this.mode = 4;
		this.currentDir = 0;
		this.targetDir = this.currentDir;
		this.speed = 1;
		this.pauseTicks = 2;
		this.waitTicks = 0;
	}
	
	
	
	public final void reset()
	{
		this.mode = 4;
		this.frame = 0;
		this.distance = 0;
		this.pauseTicks = 1;
		this.currentDir = 0;
		this.targetDir = this.currentDir;
		this.waitTicks = 0;
		
		if (this.frameCount > 0)
		{
			this.frame = frameOffsets[this.currentDir];
		}
	}
	
	
	
	private void turnTo(byte direction)
	{
		if (owner.hitPoints <= 0)
		{
			return;
		}
		
		if (currentDir == direction)
		{
			// Facing the cell only starts a slide from mode 4 or 2, and only if the cell is
			// buildable; bit 1 of its tileFlags is set before the unit leaves.
			if ((mode == 4) || (mode == 2))
			{
				int nx = owner.gridPos.x + Unit.dirDx[direction];
				int ny = owner.gridPos.y + Unit.dirDy[direction];
				
				if (TowerMap.canBuildAt(nx, ny, owner.owner))
				{
					TowerMap.tileFlags[nx][ny] |= 1;
					mode = 0;
				}
				
				return;
			}
		}
		else
		{
			mode = 1;
			frame = sideOffsets[currentDir];
			targetDir = direction;
			moveStep = dirDeltas[currentDir][direction];
			
			return;
		}
	}
	
	
	
	public final void update()
	{
		if (owner.hitPoints <= 0)
		{
			return;
		}
		
		switch (this.mode)
		{
			case 0:
				idleTicks = 0;
				
				if (waitTicks > 0)
				{
					waitTicks--;
					speed = 1;
				}
				else
				{
					speed = accel;
				}
				
				owner.pixelPos.x += Unit.dirDx[currentDir] * speed;
				owner.pixelPos.y += Unit.dirDy[currentDir] * speed;
				distance += speed;
				
				if (frameCount > 0)
				{
					if (frame < frameOffsets[currentDir] + frameCount - 1)
					{
						// The counter is compared before it is decremented, so frameDelay 2
						// advances a frame every third tick and frameDelay 0 advances one every
						// tick.
						if (delayCounter-- <= 0)
						{
							delayCounter = frameDelay;
							frame++;
						}
					}
					else
					{
						frame = frameOffsets[currentDir];
					}
				}
				
				// Arriving hands the grid cell over and returns to mode 4 to pick the next step;
				// effect 45 is spawned after vertical moves and 44 after horizontal ones, except
				// at level 1.
				if (distance >= TowerMap.tileSize)
				{
					distance = 0;
					mode = 4;
					owner.moveToCell(owner.gridPos.x + Unit.dirDx[currentDir], owner.gridPos.y + Unit.dirDy[currentDir]);
					
					if (owner.level != 1)
					{
						if (Unit.dirDx[currentDir] == 0)
						{
							owner.map.spawnEffect(45, 3, owner.gridPos.x * TowerMap.tileSize, owner.gridPos.y * TowerMap.tileSize);
						}
						else
						{
							owner.map.spawnEffect(44, 3, owner.gridPos.x * TowerMap.tileSize, owner.gridPos.y * TowerMap.tileSize);
						}
					}
				}
				
				break;
			
			case 1:
				idleTicks = 0;
				
				if (pauseTicks > 0)
				{
					pauseTicks--;
				}
				else
				{
					// The reload sets how many ticks pass between rotation frames; level 0 reloads
					// 2, so the frame steps every third tick.
					switch (owner.level)
					{
						case 0:
							pauseTicks = 2;
							break;
						
						case 1:
							pauseTicks = 3;
							break;
						
						case 2:
							pauseTicks = 0;
							break;
						
						case 3:
							pauseTicks = 3;
							break;
						
						case 4:
							pauseTicks = 1;
							break;
						
						default:
							pauseTicks = 0;
							break;
					}
					
					frame += moveStep;
					
					// Wraps the rotation frame within 0 to 11. From side 0 to side 1, moveStep +1
					// walks frame 0, 1, 2, 3 and stops at sideOffsets[1].
					if (frame > turnFrames - 1)
					{
						frame = 0;
					}
					else if (frame < 0)
					{
						frame = (byte) (turnFrames - 1);
					}
					
					if (frame == sideOffsets[targetDir])
					{
						currentDir = targetDir;
						mode = 2;
						
						if (owner.level != 1)
						{
							if (Unit.dirDx[currentDir] == 0)
							{
								owner.map.spawnEffect(45, 3, owner.gridPos.x * TowerMap.tileSize, owner.gridPos.y * TowerMap.tileSize);
							}
							else
							{
								owner.map.spawnEffect(44, 3, owner.gridPos.x * TowerMap.tileSize, owner.gridPos.y * TowerMap.tileSize);
							}
						}
						
						if (frameCount > 0)
						{
							frame = frameOffsets[currentDir];
						}
					}
				}
				
				break;
			
			case 2:
				// The post-increment gives 21 forward attempts; on the 22nd call the unit drops
				// back to mode 4 to choose again.
				if (idleTicks++ > 20)
				{
					idleTicks = 0;
					mode = 4;
				}
				else
				{
					turnTo(currentDir);
				}
				
				break;
			
			case 3:
				break;
			
			case 4:
				int candidateDir;
				int fallbackDir = -1;
				int towerAhead = 0;
				
				// Candidates are tried in the order currentDir, +1, -1, then -2 (the opposite
				// side), each wrapped into 0 to 3.
				for (byte idx = 0; idx < 4; idx++)
				{
					if (idx < 2)
					{
						candidateDir = currentDir + idx;
					}
					else if (idx < 3)
					{
						candidateDir = currentDir - 1;
					}
					else
					{
						candidateDir = currentDir - 2;
					}
					
					if (candidateDir < 0)
					{
						candidateDir += 4;
					}
					if (candidateDir > 3)
					{
						candidateDir -= 4;
					}
					
					int nx = owner.gridPos.x + Unit.dirDx[candidateDir];
					int ny = owner.gridPos.y + Unit.dirDy[candidateDir];
					
					if (TowerMap.mapBounds.contains(nx, ny))
					{
						if (TowerMap.canBuildAt(nx, ny, owner.owner))
						{
							int dist;
							
							if ((dist = owner.owner.distances[nx][ny]) >= 0)
							{
								if (dist < owner.owner.distances[owner.gridPos.x][owner.gridPos.y])
								{
									// Calling update again right away starts the rotation or slide
									// in this same tick. turnTo has just moved the unit out of
									// mode 4, so the recursion ends there.
									turnTo((byte) candidateDir);
									update();
									
									return;
								}
								else if (fallbackDir < 0)
								{
									// If no neighbour is strictly nearer, the first reachable one
									// is kept as a fallback.
									fallbackDir = candidateDir;
								}
							}
						}
						else
						{
							int towerIdx;
							int dist;
							
							if ((towerIdx = TowerMap.getTowerIndex(nx, ny)) >= 0)
							{
								if ((dist = owner.owner.distances[nx][ny]) >= 0)
								{
									if (dist < owner.owner.distances[owner.gridPos.x][owner.gridPos.y])
									{
										// A tower on a nearer cell whose own motion speed exceeds
										// 1 blocks the fallback turn below.
										if (TowerMap.turrets[towerIdx].motion.speed > 1)
										{
											towerAhead = 1;
										}
									}
								}
							}
						}
					}
				}
				
				if ((speed > 1) && (fallbackDir >= 0) && (towerAhead == 0))
				{
					turnTo((byte) fallbackDir);
				}
				
				break;
			
			default:
				break;
		}
	}
	
	
	
	public final void draw(Graphics g)
	{
		SpriteBank.drawCentered(g, spriteId, frame, owner.pixelPos.x - Camera.viewRect.left, owner.pixelPos.y - Camera.viewRect.top);
	}
}
