/*
 * Turns a unit's facing sprite toward a requested frame, one frame every second advance call,
 * taking the shorter way around the frame ring. moveTo starts a turn only from the idle state 4
 * and returns true only when idle at that frame already; advance does the stepping while state is
 * 1; draw shows the current frame at the owner's screen position.
 */
import javax.microedition.lcdui.Graphics;

public final class PathWalker {
  public Unit owner;
  public int type;
  public byte target;
  public byte step;
  public byte position;
  public byte state;
  public byte delay;
  
  public PathWalker(Unit owner, int spriteType) {
    this.owner = owner;
    type = spriteType;
    
    state = 4;
    target = 0;
    position = 0;
    delay = 1;
  }
  
  public final void reset() {
    state = 4;
    target = 0;
    position = 0;
    delay = 1;
  }
  
  public final boolean moveTo(byte requestedTarget) {
    if (state == 4) {
      if (target != requestedTarget) {
        state = 1;
        target = requestedTarget;
        
        int half = SpriteBank.getFrameCount(type) >> 1;
        int diff;
        
        // Turn the shorter way around the frame ring
        if (MathUtil.abs(diff = requestedTarget - position) > half) {
          if (diff <= 0) {
            step = 1;
            return false;
          }
        } else if (diff > 0) {
          step = 1;
          return false;
        }
        
        step = -1;
        return false;
      }
      return true;
    }
    return false;
  }
  
  public final void advance() {
    if (state == 1) {
      // delay alternates between 1 and 0, so a frame step happens every second call.
      if (delay <= 0) {
        delay = 1;
        position = ((byte)(position + step));
        
        if (position >= SpriteBank.getFrameCount(type)) {
          position = 0;
        } else if (position < 0) {
          position = ((byte)(SpriteBank.getFrameCount(type) - 1));
        }
        
        if (position == target) {
          state = 4;
          return;
        }
      } else {
        delay = ((byte)(delay - 1));
      }
    }
  }
  
  public final void draw(Graphics graphics) {
    SpriteBank.drawCentered(graphics, type, position, 
      owner.pixelPos.x - Camera.viewRect.left, owner.pixelPos.y - Camera.viewRect.top);
  }
}
