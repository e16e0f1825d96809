/*
 * Moves a unit across the grid one cell at a time, following the owner's distance map downhill.
 * step works as a phase machine: 0 picks a direction, 1 rotates the sprite through turn frames, 2
 * walks pixel by pixel until a full tile is covered, and 7 waits after a turn and retries the
 * move. startMove claims the next cell by setting a flag before walking, and Unit.moveTo commits
 * the cell once the walk is done. Frames 0-11 are rotation frames, and walking frames per
 * direction follow them.
 */
import javax.microedition.lcdui.Graphics;

public final class Mover
{
 public Unit owner;
 public byte spriteId;
 public byte dir;
 public byte nextDir;
 /**
  * Indexed by current and new direction, it gives the frame step for turning: +1, -1, or 0 when
  * they are equal.
  */
 public static final byte turnTable[][] = {
  {0, 1, 1, -1},
  {-1, 0, 1, 1},
  {-1, -1, 0, 1},
  {1, -1, -1, 0}
 };
 public byte turnStep;
 public byte phase;
 public byte speed;
 public byte baseSpeed;
 public byte moved;
 public byte frame;
 public byte frameOffsets[];
 public byte stride;
 public byte pauseTicks;
 public byte animFrames[];
 public byte frameCount;
 public byte animDelay = 0;
 public byte animCounter = 0;
 public int slowTicks;
 public int waitTicks;

 public Mover(Unit unit, int sprite) {
  owner = unit;
  spriteId = (byte)sprite;
  stride = 12;
  frameCount = 0;

  if(sprite >= 0) {
   // Frames past the 12 rotation frames are split evenly among the 4 directions. With a spacing of
   // 28, frameCount is 4, and the walking frames start at 12, 16, 20 and 24.
   frameCount = (byte)(SpriteAtlas.getSpriteFrameCount(sprite) - stride >> 2);
   animFrames = new byte[4];
   for(byte index = 0; index < 4; index++)
    animFrames[index] = (byte)(stride + index * frameCount);
  }

  frameOffsets = new byte[4];
  // Each direction's rotation frame is index * 3, giving 0, 3, 6 and 9.
  for(byte index = 0; index < 4; index++)
   frameOffsets[index] = (byte)(index * (stride >> 2));
  frame = frameOffsets[dir];
  phase = 0;
  dir = 0;
  nextDir = dir;
  speed = 1;
  pauseTicks = 2;
  slowTicks = 0;
 }

 public final void reset() {
  phase = 0;
  frame = 0;
  moved = 0;
  pauseTicks = 1;
  dir = 0;
  nextDir = dir;
  slowTicks = 0;

  if(frameCount > 0)
   frame = animFrames[dir];
 }

 private void startMove(byte newDir) {
  if(owner.health <= 0)
   return;

  // Moving on in the current heading works only when idle or right after a turn. The target cell
  // gets flag bit 1 only if canBuild allows it, and otherwise the unit stays where it is.
  if(dir == newDir) {
   if(phase != 0 && phase != 7) {
    return;
   }
   int nx = owner.cell.posX + Unit.dirDeltaX[newDir];
   int ny = owner.cell.posY + Unit.dirDeltaY[newDir];
   if(owner.map.canBuild(nx, ny, owner.owner)) {
    owner.map.cellFlags[nx][ny] |= 1;
    phase = 2;
   }
  } else {
   // A new heading starts rotation from the current heading's frame. For example, turning from 0
   // to 3 gives turnStep -1, so the frames run 0, 11, 10, 9.
   phase = 1;
   frame = frameOffsets[dir];
   nextDir = newDir;
   turnStep = turnTable[dir][newDir];
  }
 }

 public final void step() {
  if(owner.health <= 0)
   return;

  if(!owner.alive)
   return;

  switch(phase) {
  case 0: {
   byte best = -1;
   int blocked = 0;

   // Probes run forward, the heading plus one, the heading minus one, and then the reverse
   // heading, each wrapped into 0-3. Cells with a negative distance are skipped as unreachable.
   for(byte probe = 0; probe < 4; probe++) {
    byte cand;

    if(probe < 2)
     cand = (byte)(dir + probe);
    else
    if(probe < 3)
     cand = (byte)(dir - 1);
    else
     cand = (byte)(dir - 2);

    if(cand < 0)
     cand += 4;
    if(cand > 3)
     cand -= 4;

    int nx = owner.cell.posX + Unit.dirDeltaX[cand];
    int ny = owner.cell.posY + Unit.dirDeltaY[cand];

    if(!owner.map.mapBounds.contains(nx, ny))
     continue;

    if(owner.map.canBuild(nx, ny, owner.owner)) {
     if(owner.map.distances[owner.owner][nx][ny] < 0)
      continue;
     // The first neighbour closer to the goal wins. step is called again at once so the move
     // begins on this tick.
     if(owner.map.distances[owner.owner][nx][ny] < owner.map.distances[owner.owner][owner.cell.posX][owner.cell.posY]) {
      startMove(cand);
      step();
      return;
     }
     if(best < 0)
      best = cand;
    } else {
     int blockerIndex;
     // An occupied closer cell whose unit moves faster than 1 counts as a blocker, and it stops
     // the sideways fallback below.
     if((blockerIndex = owner.map.getTowerIndex(nx, ny)) >= 0
      && owner.map.distances[owner.owner][nx][ny] >= 0
      && owner.map.distances[owner.owner][nx][ny] < owner.map.distances[owner.owner][owner.cell.posX][owner.cell.posY]
      && owner.map.sprites.units[blockerIndex].mover.speed > 1) {
      blocked = 1;
     }
    }
   }

   // Only a unit faster than 1 takes a move that brings it no closer, and only into the first
   // free, reachable probe.
   if(speed > 1 && best >= 0 && blocked == 0)
    startMove(best);
   return;
  }

  case 1:
   waitTicks = 0;
   // pauseTicks sets the ticks between rotation frames, by owner level. Level 2 and levels above 4
   // rotate one frame per tick.
   if(pauseTicks <= 0) {
    switch(owner.level) {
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

    frame += turnStep;
    // Frames wrap within the 12 rotation frames, 0 to stride-1.
    if(frame > stride - 1)
     frame = 0;
    else
    if(frame < 0)
     frame = (byte)(stride - 1);

    if(frame == frameOffsets[nextDir]) {
     dir = nextDir;
     phase = 7;
     if(owner.level != 1) {
      if(Unit.dirDeltaX[dir] == 0)
       owner.map.spawnEffect(53, 3, owner.cell.posX * LevelMap.TILE_SIZE, owner.cell.posY * LevelMap.TILE_SIZE);
      else
       owner.map.spawnEffect(52, 3, owner.cell.posX * LevelMap.TILE_SIZE, owner.cell.posY * LevelMap.TILE_SIZE);
     }
     // After turning, a sprite with walking frames switches to the first walking frame of its new
     // heading.
     if(frameCount > 0)
      frame = animFrames[dir];
    }
   } else {
    pauseTicks--;
   }
   break;

  case 2:
   waitTicks = 0;
   // While slowed, the unit moves 1 pixel per tick; otherwise it moves at baseSpeed.
   if(slowTicks > 0) {
    slowTicks--;
    speed = 1;
   } else
    speed = baseSpeed;

   owner.pixelPos.x += Unit.dirDeltaX[dir] * speed;
   owner.pixelPos.y += Unit.dirDeltaY[dir] * speed;
   moved += speed;

   if(frameCount > 0) {
    // The walking frame advances once every animDelay+1 ticks and returns to the direction's first
    // frame after its last one.
    if(frame < animFrames[dir] + frameCount - 1) {
     if(animCounter-- <= 0) {
      animCounter = animDelay;
      frame++;
     }
    } else {
     frame = animFrames[dir];
    }
   }

   // The cell changes only after a full TILE_SIZE of pixels, and then phase returns to 0 so the
   // next direction is chosen on the next tick. Tower 53 is spawned for vertical moves and 52 for
   // horizontal ones, except at level 1.
   if(moved >= LevelMap.TILE_SIZE) {
    moved = 0;
    phase = 0;
    owner.moveTo(owner.cell.posX + Unit.dirDeltaX[dir], owner.cell.posY + Unit.dirDeltaY[dir]);
    if(owner.level != 1) {
     if(Unit.dirDeltaX[dir] == 0) {
      owner.map.spawnEffect(53, 3, owner.cell.posX * LevelMap.TILE_SIZE, owner.cell.posY * LevelMap.TILE_SIZE);
      break;
     }
     owner.map.spawnEffect(52, 3, owner.cell.posX * LevelMap.TILE_SIZE, owner.cell.posY * LevelMap.TILE_SIZE);
    }
   }
   break;

  case 7:
   // startMove is retried on each of 21 ticks. On the 22nd the unit gives up and returns to phase
   // 0 to choose again.
   if(waitTicks++ > 20) {
    waitTicks = 0;
    phase = 0;
    break;
   }
   startMove(dir);
   break;
  }
 }

 public final void draw(Graphics graphics)
 {
  SpriteAtlas.drawSpriteAligned(graphics,
                     spriteId,
                     frame,
                     owner.pixelPos.x - Camera.view.left,
                     owner.pixelPos.y - Camera.view.top);
 }
}
