/*
 * A stationary unit built on a spawn-flagged cell, optionally paid for from its owner's funds.
 * Each advance counts down its reload timer and keeps a target, picking a new one when the target
 * dies or leaves reach. When the timer allows, it fires at the target. Each hit slows the target's
 * Mover for 100 ticks and spawns effects. getCoverage picks a square table by range.
 */
import javax.microedition.lcdui.Graphics;

public final class Cannon extends Unit
{
 public static byte rangeTableA[][] = {
        { 6, 7, 8, 9, 10},
        { 5, 6, 8, 10, 11},
        { 4, 4, -1, 12, 12},
        { 3, 2, 0, 14, 13},
        { 2, 1, 0, 15, 14}
 };

 public static byte rangeTableB[][] = {
        {-1, 7, 7, 8, 9, 9, -1},
        { 5,  6, 7, 8, 9, 10, 11},
        { 5,  5, 6, 8, 10, 11, 11},
        { 4,  4, 4, -1, 12, 12, 12},
        { 3,  3, 2, 0, 14, 13, 13},
        { 3,  2, 1, 0, 15, 14, 13},
        {-1,  1, 1, 0, 15, 15, -1}
 };

 public static byte rangeTableC[][] = {
        {-1, -1, -1, 7, 8, 9, -1, -1, -1},
        {-1, 6, 7, 7, 8, 9, 9, 10, -1},
        {-1, 5, 6, 7, 8, 9, 10, 11, -1},
        { 5, 5, 5, 6, 8, 10, 11, 11, 11},
        { 4,  4, 4, 4,  -1, 12, 12, 12, 12},
        { 3, 3, 3, 2, 0, 14, 13, 13, 13},
        {-1,  3, 2, 1, 0, 15, 14, 13, -1},
        {-1,  2, 1, 1, 0, 15, 15, 14, -1},
        {-1, -1, -1,  1, 0, 15, -1, -1, -1}
 };

 public Cannon(LevelMap map, int unitId, byte owner)
 {
  super(map, unitId, owner, 22, -1);
  // Overrides the level that the super constructor set.
  super.level = 13;
 }

 /**
  * Fails on a cell that already has a tower or is blocked for the owner, or that lacks the spawn
  * flag. Only a forced build costs 150 funds, and it fails without charging when funds are below
  * that. Success sets fixed stats, marks the ground by owner and spawns the unit.
  */
 public final boolean trySpawn(int x, int y, boolean force)
 {
  if(map.getTowerIndex(x, y) != -1
   || map.isBlocked(x, y, owner)) {
   return false;
  }
  else
  if(!map.hasSpawnFlag(x, y)) {
   return false;
  }
  else
  {
   if(force) {
    if(map.funds[owner] < 150) {
     return false;
    } else {
     map.funds[owner] -= 150;
    }
   }

   health = 1000;
   damage = 0;
   reloadDelay = 200;
   range = 2;
   // Owner 1 gets ground tile 118 and every other owner gets 117.
   if(owner == 1)
   	map.setGround(x, y, 118);
   else
   	map.setGround(x, y, 117);

   GameScreen.resizePending = false;
   speed = -1;
   maxEnergy = 150;
   energy = 150;
   cooldown = 0;
   charge = 0;
   bounty = 0;
   super.spawn(x, y);
   return true;
  }
 }

 public final void advance()
 {
  healthBar.tick();
  if(reloadTimer > 0)
   reloadTimer--;
  if(targetIndex >= 0)
  {
   // A target that is dead or out of reach is replaced, and no shot is fired on that tick, even if
   // the new target could be hit.
   if(!isWithinReach(targetIndex)
      || !map.sprites.units[targetIndex].alive)
   {
    targetIndex = findTarget();
    return;
   } else
   if(canShoot(targetIndex))
    attack(targetIndex, 100);
  } else
  {
   targetIndex = findTarget();
  }
 }

 public final boolean attack(int target, int damage)
 {
  // Any remaining reload blocks the shot without changing the target.
  if(reloadTimer > 0) {
   return false;
  }
  else
  if(!map.sprites.units[target].alive)
  {
   targetIndex = -1;
   return true;
  }
  else
  {
   targetIndex = target;
   int px = map.sprites.units[target].pixelPos.posX;
   int py = map.sprites.units[target].pixelPos.posY;
   map.launchProjectile(slot, target, -1, -1, -1, -1, (byte)1);
   // Mover.step drops this unit's speed to 1 while slowTicks is positive, so each hit slows the
   // target for 100 of its movement ticks.
   map.sprites.units[target].mover.slowTicks = 100;
   map.spawnEffect(47, 2, px, py);
   reloadTimer = reloadDelay;
   // When all three conditions hold, the damage argument is replaced by the damage of the owner's
   // unit at map.targetIndex, and that damage is applied to the target.
   if(targetUnit >= 0
      && map.pathActive[owner]
      && map.targetIndex[owner] >= 0)
   {
    damage = map.sprites.units[map.targetIndex[owner]].damage;
    map.sprites.units[target].takeDamage(owner, damage);
    map.launchProjectile(slot, target, -1, -1, -1, -1, (byte)2);
    map.spawnEffect(40, 2, map.sprites.units[target].pixelPos.posX, map.sprites.units[target].pixelPos.posY);
    completeAttack(slot);
   }
  }
  return true;
 }

 /**
  * Ranges 2, 3 and 4 select the 5x5, 7x7 and 9x9 tables. Any other range falls back to the 5x5
  * one.
  */
 public final byte[][] getCoverage()
 {
  switch(range)
  {
   default:
    return rangeTableA;

   case 2: // '\002'
    return rangeTableA;

   case 3: // '\003'
    return rangeTableB;

   case 4: // '\004'
    return rangeTableC;
  }
 }

 /**
  * Only the health bar is drawn. The cannon itself has no sprite here.
  */
 public final void draw(Graphics g)
 {
  if(healthBar != null)
   healthBar.draw(g);
 }
}
