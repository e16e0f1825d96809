/**
 * A level-2 one-shot blast tower. Each updateState() steps its animation; once findNearestEnemy()
 * returns 0 or more, it spawns an effect, damages every turret in the 3x3 cells around its grid
 * position, including its own, with owner.strengths[level], and dies.
 */
public final class Tower2 extends Unit {
	
	public Tower2(TowerMap map, int unitId, LevelState levelState) {
		super(map, unitId, levelState, -1, 7);
		
		level= 2;
		cooldownMax= 40;
		
		motion.accel= 3;
		sightRange= 1;
	}
	
	public static byte[][] defaultMask= new byte[][] {
			{ 1, 1, 1 },
			{ 1, 1, 1 },
			{ 1, 1, 1 }
	};
	
	public final void updateState() {
		
		// update animation
		motion.update();			
		if(motion.mode == 4) {
			// In mode 4 frames advance every frameDelay + 1 ticks and wrap to the current
			// direction's first frame.
			if(motion.frame < motion.frameOffsets[motion.currentDir]+ motion.frameCount- 1) {
				if(motion.delayCounter-- <= 0) {
					motion.delayCounter= motion.frameDelay;
					motion.frame++;
				}
			}
			else motion.frame= motion.frameOffsets[motion.currentDir];
		}
		
		int target= findNearestEnemy();
		
		if(target >= 0) {
			
			int left= gridPos.x- 1;
			int top= gridPos.y- 1;
			int right= gridPos.x+ 1;
			int bottom= gridPos.y+ 1;
			
			map.spawnEffect(34, 2, pixelPos.x, pixelPos.y);
			
			for(int i= left; i <= right; i++) {
				for(int j= top; j <= bottom; j++) {
					int index= TowerMap.getTowerIndex(i, j);
					
					if(index >= 0) {
						
						// The damage is the owner's strengths entry for level 2.
						TowerMap.turrets[index].takeDamage(owner, owner.strengths[level]);
						
					}
				}
			}
			die();
		}
		
	}
	
	public final byte[][] getRangeTable() {
		return defaultMask;
	}	
}
