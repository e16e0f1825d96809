/*
 * Runs one pooled on-screen effect. start() or showText() places it by type and activates it, and
 * update() advances it each tick until finish() deactivates it and returns its slot to that type's
 * pool. draw() renders it. Types are 0 rising number, 1 top text box, 2 building animation played
 * once and 3 timed three-frame sprite. After finishing, the type is -1, which matches no case, so
 * update() and draw() do nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect2 {
	
	public int spriteId;
	public String text= null;
	public byte effectType;
	public byte frame= 0;
	public int slot;
	
	public int timer;
	public Point pos;
	public boolean active= false;
	
	private int textWidth;
	
	/**
	 * Shared by all instances, so each new text box starts 15 pixels higher than the previous one:
	 * the first at y -10, the second at -25.
	 */
	public static int stagger= 0;
	
	public Effect2(int slot ) {
		this.slot= slot;
		
		active= false;
		pos= new Point();
		
	}
	
	public final void showText(String message) {
		text= message;
		effectType= 1;
		active= true;
		
		textWidth= FontText.getMaxWidth(text);
		pos.x= 3;
		
		pos.y= -10 - stagger;
		stagger+= 15;
		
		
		timer= 0;
	}
	
	public final void start(int sprite, int effect, int atX, int atY) {
		
		switch(effect) {
		
		case 0:
			pos.x= atX;
			pos.y= atY;
			break;
			
		// top text box
		case 1:
			textWidth= FontText.getMaxLineWidth(sprite);
			pos.x= 3;
			
			pos.y= -10 - stagger;
			stagger+= 15;
			break;			
			
		// building effect
		case 2:
			if(sprite >= 0) {
				int hw= SpriteBank.getWidth(sprite) >> 1;
				int hh= SpriteBank.getHeight(sprite) >> 1;
				
				// Centres the sprite on the point; e.g. a 32x16 sprite at (100, 50) gets its
				// top-left at (84, 42).
				pos.x= atX- hw;
				pos.y= atY- hh;
			}
			break;

		case 3:
			if(sprite >= 0) {
				
				pos.x= atX;
				pos.y= atY;
			}
			break;
		}
		
		spriteId= sprite;
		effectType= (byte)(effect);
		timer= 0;
		
		active= true;
	}
	
	public final void update() {
		
		switch(effectType) {
		
		case 0:			
			pos.y--;
			
			// The old value is compared before incrementing, so the number rises for 32 ticks
			// before finishing.
			if(timer++ > 30) {
				finish(); return;
			}
			break;
		
		// top text box
		case 1:			
			
			if(stagger >= 0)
				pos.y++;
			// The timer only counts once the box is on screen; after 90 such ticks the box slides
			// left 10 pixels per tick until its whole width has left the screen.
			if(pos.y > 0) timer++;
			
			if(timer > 90) {
				pos.x-= 10;
				if(pos.x < -textWidth) {
					finish();
					return;
					
				}
			}			
			break;
			
		// building effect
		case 2:
			if(frame < SpriteBank.getFrameCount(spriteId)- 1) {
				frame++;
			}
			else {
				finish();
				return;
			}
			break;

		case 3:
			// Frame 0 until the timer reaches 61, frame 1 up to 120, frame 2 up to 181, then
			// finish: about 60 ticks per frame.
			if(timer++ > 180) {
				finish();
				return;
			}
			else if(timer > 120) {
				frame= 2;
			}
			else if(timer > 60) {
				frame= 1;
			}
			
			break;
		}
	}
	
	private void finish() {
		frame= 0;
		active= false;
		switch(effectType)
		{
			case 0:
				GameState.world.map.effectSlots.push(slot);
				break;
			case 2:
				GameState.world.map.effectsBuilt--;
				if(GameState.world.map.effectsBuilt < 0)
					GameState.world.map.effectsBuilt= 0;
				GameState.world.map.effectSlots.push(slot);
				break;
			case 3:
				GameState.world.map.bonusEffectSlots.push(slot);
				break;
			case 1:
				HudPanel.releaseParticle(slot);
				text= null;
				break;
		}
		effectType= -1;
	}
	
	public final void draw(Graphics g) {
		
		switch(effectType) {
		
		case 0: {
			FontText.drawNumber(g, spriteId,
					pos.x - Camera.viewRect.left,
					pos.y - Camera.viewRect.top, 1, 2);
			
		} break;
		
		// top text box
		case 1: {
			if(text==null)
			{
				FontText.drawLines(g, spriteId, pos.x, pos.y, 2		, 0);
			}
			else
				FontText.drawText(g,text, pos.x, pos.y, 2		, 0);
		} break;
			
		// building effect
		case 2: {
			SpriteBank.drawSprite(g, spriteId, frame,
						pos.x- Camera.viewRect.left, pos.y- Camera.viewRect.top);
		} break;

		case 3: {
			SpriteBank.drawSprite(g, spriteId, frame,
					pos.x- Camera.viewRect.left, pos.y- Camera.viewRect.top);
		} break;		
		}
	}

}
