/**
 * Single-use tower: once any enemy is found, it damages every tower in the 3x3 cells around it,
 * its own cell included. It then removes itself.
 */
public final class Tower2 extends Unit {
	
	public Tower2(TowerMap olymap, int parentId, LevelState parent) {
		super(olymap, parentId, parent, -1, 7);
		
		level= 2;
		cooldownMax= 40;
		
		effect.accel= 3;
		sightRange= 1;
	}
	
	public static byte[][] defaultMask= new byte[][] {
			{ 1, 1, 1 },
			{ 1, 1, 1 },
			{ 1, 1, 1 }
	};
	
	public final void updateState() {
		
		// update animation
		effect.update();			
		if(effect.mode == 4) {
			// While state is 4, frames advance within the current sequence and wrap back to its
			// first frame.
			if(effect.frame < effect.frameOffsets[effect.currentDir]+ effect.frameCount- 1) {
				if(effect.delayCounter-- <= 0) {
					effect.delayCounter= effect.frameDelay;
					effect.frame++;
				}
			}
			else effect.frame= effect.frameOffsets[effect.currentDir];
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
					
					// A negative index means there is no tower in that cell.
					if(index >= 0) {
						
						// The damage is the owner's strengths entry for level 2.
						TowerMap.turrets[index].takeDamage(owner, owner.strengths[level]);
						
					}
				}
			}
			die();
		}
		
	}
	
	public final byte[][] getPassability() {
		return defaultMask;
	}	
}
