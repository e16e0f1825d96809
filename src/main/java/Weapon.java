/*
 * Turns a unit's sprite toward a requested frame index one step at a time and draws it at the
 * owner's position relative to the camera. aim picks the target and the turn direction, tick
 * advances position every second call until it reaches target, and aim refuses new targets until
 * then.
 */
import javax.microedition.lcdui.Graphics;

public final class Weapon
{
 public Unit	owner;
 public int		spriteId;
 public byte	target;
 public byte	step;
 public byte	position;
 public byte	state;
 public byte	delay;

 public Weapon(Unit owner, int sprite)
 {
  this.owner = owner;
  spriteId = sprite;
  state = 0;
  target = 0;
  position = 0;
  delay = 1;
 }

 public final void reset()
 {
  state = 0;
  target = 0;
  position = 0;
  delay = 1;
 }

 /**
  * Returns true only when idle and already aimed at angle. A new angle starts a turn and returns
  * false, as do out-of-range angles and calls made during a turn.
  */
 public final boolean aim(byte angle)
 {
  if(angle < 0 || angle > 15) {
   return false;
  }
  else {
   if(state == 0)
   {
    if(target != angle)
    {
     state = 1;
     target = angle;

     int halfSpacing = SpriteAtlas.getSpriteFrameCount(spriteId) >> 1;
     int delta;
// Проверка для определения направления
     if(RandomUtil.abs(delta = angle - position) > halfSpacing)
     {
      if(delta <= 0)
      {
       step = 1;
       return false;
      }
     }
     else
     if(delta > 0)
     {
      step = 1;
      return false;
     }

// Если ничего не подошло — step становится -1 в любом случае
     step = -1;
     return false;
    }
    else {
     return true;
    }
   }
   else {
    return false;
   }
  }
 }

 public final void tick()
 {
  switch(state)
  {
   default:
    break;

   case 1: //'\001'
    // delay resets to 1 after each move, so position changes on every other tick and wraps within
    // 0 to spacing-1.
    if(delay <= 0)
    {
     delay = 1;
     position += step;
     if(position >= SpriteAtlas.getSpriteFrameCount(spriteId))
      position = 0;
     else
     if(position < 0)
      position = (byte)(SpriteAtlas.getSpriteFrameCount(spriteId) - 1);
     if(position == target)
      state = 0;
     break;
    }
    delay--;
    break;
  }
 }

 public final void draw(Graphics g)
 {
  SpriteAtlas.drawSpriteAligned(g, spriteId, position,
                     owner.pixelPos.x - Camera.view.left,
                     owner.pixelPos.y - Camera.view.top);
 }
}
