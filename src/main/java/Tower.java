/*
 * A placeable tower unit that targets enemies and fires on a 200-tick cooldown. tryPlaceOn claims
 * a free reserved cell, charging 150 money when asked, and sets starting stats. updateState,
 * called per tick, keeps a target while it is alive and reachable, fires through engage once
 * aimed, and otherwise picks the nearest enemy. engage adds bonus damage for units that
 * UnitSpawner.propagate linked to its root. getRangeTable picks a square table whose side is 2 *
 * sightRange + 1 (5, 7 or 9 cells), with -1 in the centre cell.
 */
import javax.microedition.lcdui.Graphics;

public final class Tower extends Unit
{
  public int spriteIndex;
  
  public static byte[][] rangeTable2 = {
    {
      6, 7, 8, 9, 10 }, 
      {
      5, 6, 8, 10, 11 }, 
      {
      4, 4, -1, 12, 12 }, 
      {
      3, 2, 0, 14, 13 }, 
      {
      2, 1, 0, 15, 14 } };
  


  public static byte[][] rangeTable3 = {
    {
      -1, 7, 7, 8, 9, 9, -1 }, 
      {
      5, 6, 7, 8, 9, 10, 11 }, 
      {
      5, 5, 6, 8, 10, 11, 11 }, 
      {
      4, 4, 4, -1, 12, 12, 12 }, 
      {
      3, 3, 2, 0, 14, 13, 13 }, 
      {
      3, 2, 1, 0, 15, 14, 13 }, 
      {
      -1, 1, 1, 0, 15, 15, -1 } };
  


  public static byte[][] rangeTable4 = {
    {
      -1, -1, -1, 7, 8, 9, -1, -1, -1 }, 
      {
      -1, 6, 7, 7, 8, 9, 9, 10, -1 }, 
      {
      -1, 5, 6, 7, 8, 9, 10, 11, -1 }, 
      {
      5, 5, 5, 6, 8, 10, 11, 11, 11 }, 
      {
      4, 4, 4, 4, -1, 12, 12, 12, 12 }, 
      {
      3, 3, 3, 2, 0, 14, 13, 13, 13 }, 
      {
      -1, 3, 2, 1, 0, 15, 14, 13, -1 }, 
      {
      -1, 2, 1, 1, 0, 15, 15, 14, -1 }, 
      {
      -1, -1, -1, 1, 0, 15, -1, -1, -1 } };
  


  public final boolean tryPlaceOn(int tx, int ty, boolean chargeCost)
  {
    // Fails on an occupied cell or one the map does not report as reserved, before any money is
    // taken.
    if ((TowerMap.getTowerIndex(tx, ty) != -1) || (!map.isReserved(tx, ty))) {
      return false;
    }
    
    if (chargeCost) {
      // Money is checked before deduction, so a failed charge leaves money unchanged.
      if (owner.money < 150) {
        return false;
      }
      owner.money -= 150;
    }
    
    hitPoints = 1000;
    strength = 0;
    cooldownMax = 200;
    sightRange = 2;
    
    GameState.doubleBufReady = false;
    
    powerCost = -1;
    rangeCost = 150;
    rateCost = 150;
    rateLevel = 0;
    rangeLevel = 0;
    powerLevel = 0;
    
    spriteIndex = Unit.terrainCost(tx, ty);
    placeOn(tx, ty);
    
    return true;
  }
  
  public Tower(TowerMap mapRef, int towerIndex, LevelState ownerState) {
    super(mapRef, towerIndex, ownerState, 18, -1);
    // Level 13 matches spawn type 13 in UnitSpawner and is at least 10, so propagate can link
    // towers.
    level = 13;
  }
  
  public final void updateState()
  {
    animation.advance();
    
    // The timer counts down before engage checks it: after a shot sets it to 200, it reaches 0 in
    // the 200th update and the tower fires again that same update.
    if (waitTimer > 0) {
      waitTimer -= 1;
    }
    
    if (targetIndex >= 0) {
      if ((canReach(targetIndex)) && 
        (TowerMap.turrets[targetIndex].alive)) {
        if (aimAt(targetIndex)) {
          engage(targetIndex, 100);
        }
        
      }
      else
      {
        targetIndex = findNearestEnemy();
      }
    } else { targetIndex = findNearestEnemy();
    }
  }
  

  public final boolean engage(int targetIndex, int damage)
  {
    // Returns false only during cooldown or with no target; a dead target still returns true and
    // just clears targetIndex.
    if (waitTimer > 0) {
      return false;
    }
    
    if (targetIndex < 0) {
      return false;
    }
    Unit u;
    if ((u = TowerMap.turrets[targetIndex]).alive) {
      this.targetIndex = targetIndex;
      
      map.addMissile(this, u, (byte)1);
      // Each hit also stalls the target's movement for 100 ticks.
      u.motion.waitTicks = 100;
      
      map.spawnEffect(39, 2, u.pixelPos.x, u.pixelPos.y);
      
      waitTimer = cooldownMax;
      
      // Bonus damage applies only to units linked by propagate while the spawner is enabled with a
      // root. The damage equals the root unit's strength.
      if ((targetSlot >= 0) && (owner.spawner.enabled) && 
        (owner.spawner.lastIndex >= 0))
      {
        int rootStrength = TowerMap.turrets[owner.spawner.lastIndex].strength;
        u.takeDamage(owner, rootStrength);
        
        map.addMissile(this, u, (byte)2);
        map.spawnEffect(34, 2, u.pixelPos.x, u.pixelPos.y);
        
        attackUnit(unitId);
      }
    } else {
      this.targetIndex = -1;
    }
    
    return true;
  }
  
  public final byte[][] getRangeTable()
  {
    switch (sightRange) {
    case 2: 
      return rangeTable2;
    case 3: 
      return rangeTable3;
    case 4: 
      return rangeTable4;
    }
    // Any sightRange other than 3 or 4 uses the radius-2 table.
    return rangeTable2;
  }
  

  public final void render(Graphics g)
  {
    drawUnit(g, this, spriteIndex);
    
    animation.draw(g);
  }
}
