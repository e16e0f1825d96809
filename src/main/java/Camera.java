/**
 * Keeps one static viewport over a TowerMap: setWorld sizes the scroll bounds and resets state,
 * moveTo, centerAt and scrollBy set a target, and update eases the view toward that target once
 * per call. scrollPos holds the position in eighths of a pixel, and each update step covers one
 * eighth of what remains, so scrolling slows as it nears the target. Whenever the view moves, the
 * visible tile range, the pixel offset of its first tile and the draw rectangle are recomputed for
 * rendering. setWorld must run first, because it allocates every point and rect the other methods
 * use.
 */
public final class Camera
{
	public static TowerMap world;
	private static Point scrollPos;
	private static Point scrollTarget;
	public static Rect viewRect, tileRange, bounds, drawRect;
	public static int offsetX, offsetY;
	private static boolean lockX = false, lockY = false;
	private static boolean moving;
	
	
	
	public static final void centerAt(int x, int y, boolean jump)
	{
		moveTo(x - (Screen.screenWidth >> 1), y - (Screen.screenHeight >> 1), true, jump);
	}
	
	
	
	public static final void moveTo(int x, int y, boolean clamp, boolean jump)
	{
		if (world == null)
		{
			return;
		}
		
		// A locked axis keeps its current view edge, whatever value the caller passed.
		if (lockX)
		{
			x = viewRect.left;
		}
		
		if (lockY)
		{
			y = viewRect.top;
		}
		
		if (clamp)
		{
			if (x < bounds.left && !lockX)
			{
				x = bounds.left;
			}
			else if (x > bounds.right && !lockX)
			{
				x = bounds.right;
			}
			
			if (y < bounds.top && !lockY)
			{
				y = bounds.top;
			}
			else if (y > bounds.bottom && !lockY)
			{
				y = bounds.bottom;
			}
		}
		
		scrollTarget.x = x;
		scrollTarget.y = y;
		
		// Without jump, only the target changes and update does the gradual scroll; with jump, the
		// view and the fixed-point position are set at once.
		if (jump)
		{
			viewRect.set(x, y, x + Screen.screenWidth, y + Screen.screenHeight);
			
			scrollPos.x = x << 3;
			scrollPos.y = y << 3;
			
			updateHorizontalTiles();
			updateVerticalTiles();
		}
	}
	
	
	
	public static final void scrollBy(int dx, int dy)
	{
		if (world == null)
		{
			return;
		}
		
		if (lockX)
		{
			dx = 0;
		}
		
		if (lockY)
		{
			dy = 0;
		}
		
		moveTo(viewRect.left + dx, viewRect.top + dy, true, true);
		GameState.doubleBufReady = false;
	}
	
	
	
	public static final void setWorld(TowerMap world)
	{
		Camera.world = world;
		
		offsetX = 0;
		offsetY = 0;
		
		scrollPos = new Point();
		scrollTarget = new Point();
		viewRect = new Rect();
		tileRange = new Rect();
		drawRect = new Rect();
		bounds = new Rect();

		lockX = false;
		lockY = false;
		
		bounds.set
		(
			TowerMap.tileSize,
			TowerMap.tileSize,
			Camera.world.pixelBounds.right - Screen.screenWidth - TowerMap.tileSize,
			Camera.world.pixelBounds.bottom - Screen.screenHeight - TowerMap.tileSize
		);
		
		// Each side of the bounds is inset by one tile from the world edges, so the view normally
		// starts one tile in.
		moveTo(TowerMap.tileSize, TowerMap.tileSize, false, true);
		
		// If the world is narrower than the screen, the view is placed at a negative x so the
		// world sits centred: a 240-wide screen and a 176-wide world give x = -(120 - 88) = -32.
		// The lock is set only after moveTo, because a locked moveTo would replace x with
		// viewRect.left.
		if (bounds.width <= 0)
		{
			moveTo(-((Screen.screenWidth >> 1) - (Camera.world.pixelBounds.width >> 1)), TowerMap.tileSize, false, true);
			lockX = true;
		}
		
		if (bounds.height <= 0)
		{
			moveTo(TowerMap.tileSize, -((Screen.screenHeight >> 1) - (Camera.world.pixelBounds.height >> 1)), false, true);
			lockY = true;
		}
		
		GameState.doubleBufReady = false;
	}
	
	
	
	private static final void updateHorizontalTiles()
	{
		// One extra tile of margin on each side, plus a spare tile at the right: a left edge of
		// 100 with 16-pixel tiles gives left = 6 - 1 = 5 and offsetX = 80 - 100 = -20.
		tileRange.left = (viewRect.left / TowerMap.tileSize) - 1;
		tileRange.right = tileRange.left + (Screen.screenWidth / TowerMap.tileSize) + 3;
		
		if (tileRange.left < 0)
		{
			tileRange.left = 0;
		}
		if (tileRange.right >= TowerMap.mapBounds.right)
		{
			tileRange.right = TowerMap.mapBounds.right - 1;
		}
		
		offsetX = (tileRange.left * TowerMap.tileSize) - viewRect.left;

		drawRect.left = viewRect.left - 30;
		drawRect.right = viewRect.right;
	}
	
	
	
	private static final void updateVerticalTiles()
	{
		tileRange.top = (viewRect.top / TowerMap.tileSize) - 1;
		tileRange.bottom = tileRange.top + (Screen.screenHeight / TowerMap.tileSize) + 3;
		
		if (tileRange.top < 0)
		{
			tileRange.top = 0;
		}
		if (tileRange.bottom >= TowerMap.mapBounds.bottom)
		{
			tileRange.bottom = TowerMap.mapBounds.bottom - 1;
		}
		
		offsetY = (tileRange.top * TowerMap.tileSize) - viewRect.top;

		drawRect.top = viewRect.top - 30;
		drawRect.bottom = viewRect.bottom;
	}
	
	
	
	public static final void update()
	{
		moving = false;
		
		int target;
		int dist;
		
		if ((viewRect.left != scrollTarget.x) && !lockX)
		{	
			// The subtraction is done before the shift. From 0 toward a target of 80 px (640 in
			// eighths), the first step is 80, the next (640 - 80) >> 3 = 70, and so on. Once less
			// than 8 eighths remain, dist is 0 and the else branch snaps to the target exactly.
			if ((dist = (target = scrollTarget.x << 3) - scrollPos.x >> 3) != 0)
			{
				scrollPos.x += dist;
				
				viewRect.left = scrollPos.x >> 3;
			}
			else
			{
				scrollPos.x += target - scrollPos.x;
				viewRect.left = scrollPos.x >> 3;
			}
			
			viewRect.right = viewRect.left + Screen.screenWidth;
			updateHorizontalTiles();
			
			// The moving flag is set whenever either axis stepped during this call.
			moving = true;
		}
		
		if ((viewRect.top != scrollTarget.y) && !lockY)
		{
			if ((dist = (target = scrollTarget.y << 3) - scrollPos.y >> 3) != 0)
			{
				scrollPos.y += dist;
				viewRect.top = scrollPos.y >> 3;
				viewRect.bottom = viewRect.top + Screen.screenHeight;
			}
			else
			{
				scrollPos.y += target - scrollPos.y;
				viewRect.top = scrollPos.y >> 3;
			}
			
			viewRect.bottom = viewRect.top + Screen.screenHeight;
			updateVerticalTiles();
			
			moving = true;
		}
	}
	
	
	
	public static final boolean isMoving()
	{
		return moving;
	}
}
