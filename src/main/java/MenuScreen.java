/*
 * Drives a menu screen whose content is chosen by GameScreen.state. update notices a state change
 * or a changed display height, rebuilds the layout from the menuLayouts table, then eases scrollY
 * toward targetScroll and ticks animations. All state is static and shared among layout, onKey,
 * onPointer and paint, so a rebuild resets focus, selection and geometry before input or drawing
 * uses them. onKey, onPointer and paint each do nothing until update has laid out the current
 * state, because they compare the state against lastScreen. Screens with items hand focus and
 * activation to MenuItem; state 4 instead uses a grid of five priced slots selected by row and
 * column, and state 8 paints unit statistics.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
	/**
	 * Entries of the current screen. Null when the matched layout row has no entries and the state
	 * is not 112, which makes fire fall back to the slot grid and pointer input to its rectangles.
	 */
	public static MenuItem[] items;
	public static int titleLine, textX = -1, startY = -1;
	public static String title, subtitle, footer, hint;
	/**
	 * lastIndex is the highest index that focus may reach; selectedRow moves alongside focusIndex
	 * and also serves as the grid row and the stats upgrade row.
	 */
	public static int listX, scrollY, visibleCount, rowCount, selectedRow, lastIndex;
	/**
	 * scrollStep is a 32nd of Display.width, the amount scrollY slides per update; focusIndex is
	 * the focused entry in items, -1 until a layout assigns one.
	 */
	public static int selectedCol, colCount, titleX, gridHeight, gridWidth, cellSize, animTick = 0, targetScroll,
	        scrollStep = Display.width >> 5, selectedSlot, focusIndex = -1;
	/**
	 * layout recomputes rowGap from Display.width, so these initial values only hold before the
	 * first layout.
	 */
	public static int centerX, rowGap = (GameScreen.width <= 200 ? 18 : 23);
	public static int lineHeight = (GameScreen.width <= 200 ? 10 : 13), topMargin = Display.width >> 4;
	/**
	 * Five cell rectangles for the state-4 grid, built lazily on the first tap and dropped on each
	 * relayout so they follow the current listX and scrollY.
	 */
	private static Rect[] hitRects;
	/**
	 * State the current layout was built for; -1 forces a layout on the first update.
	 */
	private static int lastScreen = -1;
	/**
	 * When set, the layout of state 101 drops the entry whose command is 4.
	 */
	public static boolean transitionPending = false;

	/**
	 * Constructs an UpdateChecker at class load, before any layout runs; state 112 later reads its
	 * levels and listeners.
	 */
	static
	{
		new UpdateChecker();
	}

	/**
	 * One row per screen. Entry 0 holds the state it matches and the column count. Entry 1 holds
	 * the visible cell count and an optional fixed row count, used only when positive. Entry 2
	 * holds the label line for the title, or -1. Each later pair is a MenuItem id and anchor.
	 * Example: the row starting {105,1} gives a panel 4 cells wide with automatic height, label 51
	 * and two items.
	 */
	public static final int[][][] menuLayouts = {
	{
	{ 101, 1 }, { 6, -1 }, { -1, -1 },
	{ 34, 1 }, { 38, 2 }, { 39, 5 } }, 
	{ { 102, 1 }, { 7, -1 }, { -1, -1 }, { 36, 6 }, { 35, 7 } }, 
	{ { 111, 0 }, { 6, -1 }, { 103, -1 }, { 104, 8 }, { 105, 9 }, { 106, 10 } }, 
	{ { 112, 1 }, { 6, -1 }, { -1, -1 } },
	{ { 103, 1 }, { 6, -1 }, { -1, -1 }, { 150, 15 }, { 144, 14 } },
	{ { 104, 1 }, { 6, -1 }, { -1, -1 }, { 58, 17 }, { 59, 18 }, { 60, 19 } },
	{ { 105, 1 }, { 4, -1 }, { 51, -1 }, { 49, 24 }, { 50, 25 } },
	{ { 107, 1 }, { 6, -1 }, { 65, -1 } }, { { 108, 1 }, { 7, -1 }, { 66, -1 } },
	{ { 109, 1 }, { 7, -1 }, { 67, -1 } }, { { 110, 1 }, { 12, -1 }, { 68, -1 }, { 137, -1 } },
	{ { 12, 1 }, { 6, -1 }, { -1, -1 }, { 69, 34 }, { 37, 35 } },
	{ { 13, 1 }, { 4, -1 }, { 51, -1 }, { 49, 36 }, { 50, 37 } },
	{ { 4, 3 }, { 5, 7 }, { -1, -1 } }, { { 8, 1 }, { 7, -1 }, { -1, -1 }, { 21, 43 }, { 94, 44 }, { 95, 45 } },
	{ { 10, 0 }, { 3, -1 }, { 29, -1 }, { 37, 36 } }, { { 11, 0 }, { 3, -1 }, { 30, -1 }, { 37, 36 } } };

	/**
	 * Rebuilds all geometry and the item list for the current state; update calls it and then
	 * records lastScreen.
	 */
	private static void layout()
	{
		rowGap = Display.width >> 3;
		int lineY = TextRenderer.getLineHeight();
		MenuItem.history[0] = -1;
		cellSize = SpriteAtlas.getSpriteHeight(31);
		// The horizontal centre comes from Display.height, matching the check in update that
		// triggers a relayout when it changes.
		centerX = Display.height >> 1;
		titleX = centerX - (SpriteAtlas.getSpriteWidth(48) >> 1);
		if (GameCanvas.smallScreen)
			topMargin = SpriteAtlas.getSpriteHeight(30) + 3;
		else
			topMargin = Display.width >> 4;
		// targetScroll is the resting position; scrollY is reset below only when the row count
		// stays automatic.
		targetScroll = topMargin;
		selectedRow = 0;
		lastIndex = 1;
		selectedCol = 0;
		colCount = 1;
		startY = lineY;
		textX = centerX;
		// -1 marks the row count as automatic until a layout row supplies a positive value.
		rowCount = -1;
		
		// State 8 starts content below five text lines, leaving room for the stats block painted
		// later.
		if (GameScreen.state == 8)
		{
			lineY = (TextRenderer.ascent + TextRenderer.getLineHeight()) * 5;
		}
		// A title set elsewhere survives only in state 113; other states fall back to the label
		// line.
		if (GameScreen.state != 113)
		{
			title = null;
		}
		// Panel width is capped at one cell more than Display.height holds; e.g. height 320 with
		// 32-pixel cells allows 11.
		int maxRows = (Display.height / cellSize) + 1;
		int i = 0;
		// Only the first row whose state matches is used; with no match, items keeps its previous
		// value and the defaults above stand.
		for (i = 0; i < menuLayouts.length; i++)
		{
			if (menuLayouts[i][0][0] != GameScreen.state)
				continue;
			visibleCount = menuLayouts[i][1][0];
			if (visibleCount > maxRows)
				visibleCount = maxRows;
			gridWidth = visibleCount * cellSize;
			if (menuLayouts[i][1][1] > 0)
			{
				rowCount = menuLayouts[i][1][1];
				gridHeight = rowCount * cellSize;
			}
			titleLine = menuLayouts[i][2][0];
			colCount = menuLayouts[i][0][1];
			// Height is measured on the joined title, subtitle, footer and hint, so the item rows
			// start below the whole text block.
			if (title != null || GameScreen.state == 113)
			{
				String label;
				if ((label = title) == null && titleLine >= 0)
				{
					label = TextRenderer.labels[titleLine];
				}
				if (subtitle != null)
					label = label + subtitle;
				if (footer != null)
					label = label + footer;
				if (hint != null)
					label = label + hint;
				lineY += TextRenderer.wrappedHeight(label, gridWidth) + rowGap;
			}
			else if (titleLine >= 0)
			{
				lineY += TextRenderer.drawTextWidthHelper(titleLine, gridWidth) + rowGap;
			}
			// The left edge centres the panel and is clamped to 0 when the panel is wider than the
			// centre allows.
			listX = centerX - (gridWidth >> 1);
			if (listX < 0)
				listX = 0;
			// Entries after the first three become MenuItems stacked one rowGap apart; e.g. 6
			// entries give 3 items and lastIndex 2.
			if (menuLayouts[i].length - 3 > 0)
			{
				items = new MenuItem[menuLayouts[i].length - 3];
				lastIndex = menuLayouts[i].length - 4;
				for (int j = 3; j < menuLayouts[i].length; j++)
				{
					items[j - 3] = new MenuItem(menuLayouts[i][j][0], menuLayouts[i][j][1]);
					items[j - 3].setPosition(centerX, lineY);
					lineY += rowGap;
				}
				focusIndex = 0;
				items[focusIndex].setFocused(true);
			}
			else if (GameScreen.state == 112)
			{
				// items becomes UpdateChecker.levels itself, so the positions and focus set here
				// change those shared objects; lastIndex comes from the listener count.
				lastIndex = UpdateChecker.listeners.size() - 1;
				items = UpdateChecker.levels;
				for (int j = 0; j < items.length; j++)
				{
					items[j].setPosition(centerX, lineY);
					items[j].setFocused(false);
					items[j].anchor = 2;
					lineY += rowGap;
				}
				focusIndex = 0;
				items[focusIndex].setFocused(true);
			}
			else
				items = null;
			break;
		}
		
		// Replaces the ids of the two state-103 items according to params 13 and 12; unmatched
		// values keep the table ids 150 and 144.
		if (GameScreen.state == 103)
		{
			switch (GameScreen.params[13])
			{
			case 0:
				items[0].itemId = 150;
				break;
			case 1:
				items[0].itemId = 149;
				break;
			}
			switch (GameScreen.params[12])
			{
			case -1:
				items[1].itemId = 144;
				break;
			case 0:
				items[1].itemId = 148;
				break;
			case 1:
				items[1].itemId = 147;
				break;
			case 2:
				items[1].itemId = 146;
				break;
			case 3:
				items[1].itemId = 145;
				break;
			}
		}
		// Removal and insertion each shift lineY by one rowGap, so the automatic height below
		// matches the final item count.
		if (GameScreen.state == 101)
		{
			if (transitionPending)
			{
				removeItem(4);
				lineY -= rowGap;
			}
		}
		if (GameScreen.state == 101)
		{
			if (GameScreen.params[5] >= 0)
			{
				insertItem(0, 69, 0);
				lineY += rowGap;
			}
		}
		// Automatic height is the content height plus one gap, with at least three cells; e.g.
		// lineY 150, rowGap 30 and cellSize 32 give gridHeight 180 and rowCount 5. scrollY starts
		// at minus half that height, so update slides the panel in from above.
		if (rowCount < 0)
		{
			gridHeight = lineY + rowGap;
			scrollY = -(gridHeight >> 1);
			rowCount = gridHeight / cellSize;
			if (rowCount < 3)
			{
				rowCount = 3;
				gridHeight = cellSize * rowCount;
			}
		}
		// State 115 stretches the row count to fill GameScreen.width less one cell; e.g. width
		// 240, cellSize 32 and rowCount 4 give 128 < 208, so rowCount becomes 6.
		if (GameScreen.state == 115)
		{
			rowCount = rowCount * cellSize < GameScreen.width - cellSize ? (GameScreen.width - cellSize)
			        / cellSize : rowCount;
		}
	}

	/**
	 * Grows items by one and puts a new MenuItem at index. The new item takes the old occupant's
	 * position, each later item moves into its successor's slot, and the last one moves rowGap
	 * lower. Focus resets to the first item. Needs a non-null items and a valid focusIndex.
	 */
	private static void insertItem(int index, int itemId, int anchor)
	{
		// Clearing the old focus first leaves only one item focused after focusIndex resets to 0.
		items[focusIndex].setFocused(false);
		MenuItem[] oldItems;
		items = new MenuItem[(oldItems = items).length + 1];
		for (int k = 0; k < oldItems.length + 1; k++)
		{
			if (k == index)
			{
				items[k] = new MenuItem(itemId, anchor);
				if (k != oldItems.length)
				{
					items[k].setPosition(oldItems[k].posX, oldItems[k].posY);
				}
				else
				{
					items[k].setPosition(oldItems[k - 1].posX, oldItems[k - 1].posY + rowGap);
				}
			}
			else if (k < index)
			{
				items[k] = oldItems[k];
			}
			else
			{
				items[k] = oldItems[k - 1];
				if (k != oldItems.length)
				{
					items[k].setPosition(oldItems[k].posX, oldItems[k].posY);
				}
				else
				{
					items[k].setPosition(oldItems[k - 1].posX, oldItems[k - 1].posY + rowGap);
				}
			}
		}
		lastIndex++;
		focusIndex = 0;
		items[focusIndex].setFocused(true);
	}

	/**
	 * Removes the first item whose command, not itemId, equals id, moves each later item up one
	 * rowGap and refocuses the first item; returns early when items is null or empty or nothing
	 * matches.
	 */
	private static void removeItem(int id)
	{
		if (items == null)
			return;
		if (items.length <= 0)
			return;
		int found = -1;
		for (int k = 0; k < items.length; k++)
		{
			if (items[k].command == id)
			{
				found = k;
				break;
			}
		}
		if (found < 0)
			return;
		
		items[focusIndex].setFocused(false);
		MenuItem[] oldItems;
		items = new MenuItem[(oldItems = items).length - 1];
		for (int k = 0; k < oldItems.length - 1; k++)
		{
			if (k < found)
			{
				items[k] = oldItems[k];
			}
			else
			{
				if (k != oldItems.length)
				{
					items[k] = oldItems[k + 1];
					items[k].setPosition(oldItems[k + 1].posX, oldItems[k + 1].posY - rowGap);
				}
			}
		}
		lastIndex--;
		focusIndex = 0;
		items[focusIndex].setFocused(true);
	}

	public static void updatePanel()
	{
		// Focus indices above 1 all share the third camera point.
		if (GameScreen.state == 102)
		{
			if (focusIndex == 0)
				Camera.moveTo(0, 0, false);
			else if (focusIndex == 1)
				Camera.moveTo(250, 250, false);
			else
				Camera.moveTo(0, 500, false);
		}
	}

	public static void onKey(int key)
	{
		// Input is ignored until update has rebuilt the layout for this state, so items from an
		// earlier screen are not touched.
		if (GameScreen.state != lastScreen)
			return;
		switch (key)
		{
		// up
		case 2:
		case 12:
			// Row and focus both clamp at 0 and lastIndex rather than wrapping; when items exist,
			// the focus change ends the key handling.
			selectedRow--;
			if (selectedRow < 0)
				selectedRow = 0;
			if (items != null)
			{
				items[focusIndex].setFocused(false);
				focusIndex--;
				if (focusIndex < 0)
					focusIndex = 0;
				items[focusIndex].setFocused(true);
				return;
			}
			break;
		// down
		case 8:
		case 14:
			selectedRow++;
			if (selectedRow > lastIndex)
				selectedRow = lastIndex;
			if (items != null)
			{
				items[focusIndex].setFocused(false);
				focusIndex++;
				if (focusIndex > lastIndex)
					focusIndex = lastIndex;
				items[focusIndex].setFocused(true);
				return;
			}
			break;
		// left
		case 4:
		case 15:
			// Columns wrap: left from 0 goes to colCount and right past colCount goes to 0, so
			// colCount+1 columns are reachable.
			selectedCol--;
			if (selectedCol < 0)
				selectedCol = colCount;
			break;
		// right
		case 6:
		case 13:
			selectedCol++;
			if (selectedCol > colCount)
				selectedCol = 0;
			break;
		// fire
		case 5:
		case 16:
			if (items != null)
			{
				items[focusIndex].activate();
			}
			else
			{
				switch (GameScreen.state)
				{
				case 4:
					// Four slots per row, so row 1 column 0 is slot 4. A slot is taken only when
					// the funds of the current map layer reach its price; e.g. funds 120 on slot
					// 2, priced 130, do nothing. On success the state becomes 5 with a cursor mode
					// for that slot.
					int unitSlot = selectedCol + selectedRow * 4;
					int money = GameScreen.currentMap.game.funds[GameScreen.mapLayer];
					switch (unitSlot)
					{
					case 0:
						if (money < 65)
							break;
						CursorController.cursorMode = 10;
						GameScreen.state = 5;
						break;
					case 1:
						if (money < 100)
							break;
						CursorController.cursorMode = 11;
						GameScreen.state = 5;
						break;
					case 2:
						if (money < 130)
							break;
						CursorController.cursorMode = 12;
						GameScreen.state = 5;
						break;
					case 3:
						if (money < 150)
							break;
						CursorController.cursorMode = 13;
						GameScreen.state = 5;
						break;
					case 4:
						if (money < 1000)
							break;
						CursorController.cursorMode = 14;
						GameScreen.state = 5;
						break;
					}
					break;
				}
			}
			break;
		// back
		case 18:
			// Back resets the board grid and moves to the parent state from getDefaultScreen.
			GameScreen.state = getDefaultScreen();
			Board.resetGrid(0, 0);
			break;
		}
	}

	public static void update()
	{
		// A relayout runs when the state changed or Display.height moved the centre; hitRects is
		// dropped because it was built from the old geometry.
		if (GameScreen.state != lastScreen || centerX != Display.height >> 1)
		{
			hitRects = null;
			layout();
			lastScreen = GameScreen.state;
		}
		switch (GameScreen.state)
		{
		case 101:
			Camera.moveTo(0, 0, false);
			break;
		}
		// States 4 and 8 snap to targetScroll and return at once, which skips the animation tick
		// and item updates for that frame.
		if (scrollY == targetScroll)
			;
		else
		{
			if (GameScreen.state == 4)
			{
				lastIndex = 1;
				scrollY = targetScroll;
				return;
			}
			if (GameScreen.state == 8)
			{
				lastIndex = 2;
				scrollY = targetScroll;
				return;
			}
		}
		// Elsewhere scrollY moves by scrollStep per update and snaps once it is within a step;
		// e.g. step 7, scrollY -90 and target 15 go -83, -76 and so on until the gap is under 7.
		if (scrollY != targetScroll)
		{
			if (scrollStep > RandomUtil.abs(scrollY - targetScroll))
				scrollY = targetScroll;
			else
			{
				if (scrollY < targetScroll)
					scrollY += scrollStep;
				if (scrollY > targetScroll)
					scrollY -= scrollStep;
			}
		}
		// animTick counts down through the frames of sprite 31 and wraps to the last frame.
		if (animTick > 0)
			animTick--;
		else
			animTick = SpriteAtlas.getSpriteFrameCount(31) - 1;
		if (items == null)
			return;
		
		for (int i = 0; i < items.length; i++)
			items[i].update();
	}

	public static void exitApp()
	{
		Midlet.inst.quit();
	}

	/**
	 * If the platform request throws, the state returns to the history entry at
	 * MenuItem.historyIndex when that index is in range. Otherwise the app quits when
	 * platformRequest returns true, meaning the MIDlet must exit first, or when exit is set.
	 */
	public static void openUrl(String url, boolean exit)
	{
		boolean platformRequest;
		try
		{
			platformRequest = Midlet.inst.platformRequest(url);
		}
		catch (Exception e)
		{
			if (MenuItem.historyIndex >= 0 && MenuItem.historyIndex < MenuItem.history.length)
				GameScreen.state = MenuItem.history[MenuItem.historyIndex];
			return;
		}
		if (platformRequest)
		{
			exitApp();
			return;
		}
		if (exit)
		{
			exitApp();
			return;
		}
	}

	private static void drawGrid(Graphics g)
	{
		int row;
		int col;
		int y;
		// Fills rowCount by visibleCount cells with the current frame of sprite 31, offset by
		// scrollY so the panel moves with the scroll.
		for (row = 0; row < rowCount; row++)
		{
			for (col = 0; col < visibleCount; col++)
			{
				int x = listX + col * cellSize;
				y = scrollY + row * cellSize;
				SpriteAtlas.drawSpriteRaw(g, 31, animTick, x, y);
			}
		}
		// Border frames are skipped on displays with colorDepth below 2.
		if (Display.colorDepth < 2)
			return;
		
		// Edges step by the width of sprite 32, not by cellSize. Side and edge runs stop one short
		// of each end, so the four corner frames drawn last do not overlap them.
		int borderW = SpriteAtlas.getSpriteWidth(32);
		int borderRight = listX + (visibleCount - 1) * borderW;
		int borderX = listX;
		y = scrollY + borderW;
		int borderTop = scrollY;
		for (row = 1; row < rowCount - 1; row++)
		{
			SpriteAtlas.drawSpriteRaw(g, 32, 3, borderX, y);
			SpriteAtlas.drawSpriteRaw(g, 32, 4, borderRight, y);
			y += borderW;
		}
		int borderCol = borderX + borderW;
		int borderBottom = scrollY + (rowCount - 1) * borderW;
		for (col = 1; col < visibleCount - 1; col++)
		{
			SpriteAtlas.drawSpriteRaw(g, 32, 1, borderCol, borderTop);
			SpriteAtlas.drawSpriteRaw(g, 32, 6, borderCol, borderBottom);
			borderCol += borderW;
		}
		SpriteAtlas.drawSpriteRaw(g, 32, 0, borderX, borderTop);
		SpriteAtlas.drawSpriteRaw(g, 32, 2, borderRight, borderTop);
		SpriteAtlas.drawSpriteRaw(g, 32, 5, borderX, borderBottom);
		SpriteAtlas.drawSpriteRaw(g, 32, 7, borderRight, borderBottom);
	}

	/**
	 * Marks each map cell of the selected unit's coverage square whose value is at least 0. The
	 * square is centred on the unit's cell, e.g. size 5 gives half 2, so dx 0 lands two tiles
	 * left. Tiles convert to screen pixels through TILE_SIZE and the camera viewport.
	 */
	private static void drawStats(Graphics g)
	{
		if (selectedSlot < 0)
			return;
		
		if (GameScreen.state != 8)
			return;
		
		byte[][] coverage;
		int gridSize;
		int half = (gridSize = (coverage = GameScreen.currentMap.game.sprites.units[selectedSlot].getCoverage()).length) - 1 >> 1;
		int startX = GameScreen.currentMap.game.sprites.units[selectedSlot].cell.posX;
		int startY = GameScreen.currentMap.game.sprites.units[selectedSlot].cell.posY;
		for (int dx = 0; dx < gridSize; dx++)
		{
			for (int dy = 0; dy < gridSize; dy++)
			{
				if (coverage[dx][dy] >= 0)
				{
					SpriteAtlas.drawSpriteRaw(g, 3, 0, (startX - half + dx) * LevelMap.TILE_SIZE
					        - Camera.viewport.x, (startY - half + dy) * LevelMap.TILE_SIZE - Camera.viewport.y);
				}
			}
		}
	}

	public static void paint(Graphics g)
	{
		if (GameScreen.state != lastScreen)
			return;
		// States 101 to 198 draw the title sprite at the top when colorDepth is not 0.
		if (GameScreen.state > 100 && GameScreen.state < 199 && Display.colorDepth != 0)
		{
			SpriteAtlas.drawSpriteRaw(g, 48, 0, titleX, 0);
		}
		if (GameScreen.state == 8)
		{
			drawStats(g);
		}
		drawGrid(g);
		// The text block sits at startY inside the scrolled panel, narrowed by the padding on both
		// sides; a set title replaces the label line.
		if (titleLine >= 0)
		{
			int blockWidth = gridWidth - (TextRenderer.padding << 1);
			if (title == null)
				TextRenderer.drawBlock(g, TextRenderer.labels[titleLine], subtitle, footer, hint,
				        textX, scrollY + startY, blockWidth, 2, 2, true);
			else
				TextRenderer.drawBlock(g, title, subtitle, footer, hint, textX, scrollY + startY,
				        blockWidth, 2, 2, true);
		}
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
				items[i].paint(g);
		}
		
		switch (GameScreen.state)
		{
		// Highlights the selected slot with sprite 29, frame 2 when affordable and 0 when not. It
		// then draws four slot icons on the first row and one on the second, and below them the
		// price and a description line for slots 0 to 4.
		case 4:
		{
			int cost = 0;
			int unitSlot = 0;
			int money = GameScreen.currentMap.game.funds[GameScreen.mapLayer];
			int infoLine;
			switch (unitSlot = selectedCol + selectedRow * 4)
			{
			case 0:
				cost = 65;
				infoLine = 89;
				break;
			case 1:
				cost = 100;
				infoLine = 90;
				break;
			case 2:
				cost = 130;
				infoLine = 91;
				break;
			case 3:
				cost = 150;
				infoLine = 92;
				break;
			case 4:
				cost = 1000;
				infoLine = 93;
				break;
			default:
				infoLine = 0;
				break;
			}
			int anim = 2;
			if (cost > money)
				anim = 0;
			
			int half = cellSize >> 1;
			SpriteAtlas.drawSpriteAligned(g, 29, anim, listX + cellSize * selectedCol + half, scrollY
			        + cellSize * selectedRow + half);
			int cellX = listX + (cellSize >> 1);
			int topY = scrollY + (cellSize >> 1);
			SpriteAtlas.drawSpriteAligned(g, 34, 0, cellX, topY);
			SpriteAtlas.drawSpriteAligned(g, 20, 0, cellX, topY);
			cellX += cellSize;
			SpriteAtlas.drawSpriteAligned(g, 34, 0, cellX, topY);
			SpriteAtlas.drawSpriteAligned(g, 21, 0, cellX, topY);
			cellX += cellSize;
			SpriteAtlas.drawSpriteAligned(g, 34, 0, cellX, topY);
			SpriteAtlas.drawSpriteAligned(g, 15, 0, cellX, topY);
			cellX += cellSize;
			SpriteAtlas.drawSpriteAligned(g, 34, 0, cellX, topY);
			SpriteAtlas.drawSpriteAligned(g, 22, 0, cellX, topY);
			topY += cellSize;
			cellX = listX + (cellSize >> 1);
			SpriteAtlas.drawSpriteAligned(g, 34, 0, cellX, topY);
			SpriteAtlas.drawSpriteAligned(g, 23, 0, cellX, topY);
			cellX = listX + 5;
			// The price text sits two cells below the panel top plus 7 pixels.
			int cellY = scrollY + (cellSize << 1) + 7;
			if (cost > 0)
			{
				int w = 0;
				w = visibleCount * SpriteAtlas.getSpriteWidth(31) - 10;
				anim = 2;
				if (cost > money)
					anim = 0;
				TextRenderer.drawText(g, 79, cellX, cellY, w, 2, 0);
				TextRenderer.drawText(g, cost, cellX + TextRenderer.getTextWidth(79), cellY, 1, anim);
				cellX = listX + 5;
				cellY += 20;
				TextRenderer.drawText(g, infoLine, cellX, cellY, w, 2, 0);
			}
			break;
		}
		case 8:
		{
			LevelMap level = GameScreen.currentMap.game;
			int lineStep = TextRenderer.ascent + TextRenderer.getLineHeight();
			int lineY = lineStep >> 1;
			int damage;
			int valueX = 0;
			valueX = 120;
			// Values are drawn 120 pixels in, or 70 pixels in on small screens.
			if (GameCanvas.smallScreen)
				valueX = 70;
			int textWidth = visibleCount * cellSize;
			TextRenderer.drawText(g, 3, listX + 5, scrollY + lineY, textWidth, 2, 0);
			if ((damage = level.sprites.units[selectedSlot].damage) > 0)
			{
				TextRenderer.drawText(g, damage, listX + valueX, scrollY + lineY, 0, 2);
			}
			else
			{
				TextRenderer.drawText(g, 101, listX + valueX, scrollY + lineY, textWidth, 2, 0);
			}
			lineY += lineStep;
			TextRenderer.drawText(g, 97, listX + 5, scrollY + lineY, textWidth, 2, 0);
			int agilityLevel;
			int agilityId;
			switch (agilityLevel = level.sprites.units[selectedSlot].agilityLevel)
			{
			case 0:
				agilityId = 98;
				break;
			case 1:
				agilityId = 99;
				break;
			case 2:
				agilityId = 100;
				break;
			default:
				agilityId = 101;
				break;
			}
			TextRenderer.drawText(g, agilityId, listX + valueX, scrollY + lineY, textWidth, 2, 0);
			lineY += lineStep;
			TextRenderer.drawText(g, 96, listX + 5, scrollY + lineY, textWidth, 2, 0);
			int strengthLevel;
			int strengthId;
			switch (strengthLevel = level.sprites.units[selectedSlot].strengthLevel)
			{
			case 0:
				strengthId = 98;
				break;
			case 1:
				strengthId = 99;
				break;
			case 2:
				strengthId = 100;
				break;
			default:
				strengthId = 101;
				break;
			}
			TextRenderer.drawText(g, strengthId, listX + valueX, scrollY + lineY, textWidth, 2, 0);
			lineY += lineStep;
			TextRenderer.drawText(g, 102, listX + 5, scrollY + lineY, textWidth, 2, 0);
			int upgradeValue = 0;
			switch (selectedRow)
			{
			case 0:
				upgradeValue = level.sprites.units[selectedSlot].speed;
				break;
			case 1:
				upgradeValue = level.sprites.units[selectedSlot].maxEnergy;
				break;
			case 2:
				upgradeValue = level.sprites.units[selectedSlot].rateLevel;
				break;
			}
			valueX = listX + TextRenderer.getTextWidth(102) + 10;
			if (upgradeValue > 0)
			{
				int money = GameScreen.currentMap.game.funds[GameScreen.mapLayer];
				int anim = 2;
				// The price turns to frame 0 when it exceeds the funds of the current map layer,
				// as in the buy grid.
				if (upgradeValue > money)
					anim = 0;
				TextRenderer.drawText(g, upgradeValue, valueX, scrollY + lineY, 1, anim);
				break;
			}
			TextRenderer.drawText(g, 101, valueX, scrollY + lineY, textWidth, 2, 0);
			break;
		}
		case 111:
			// A row whose flag is unset gets sprite 50 on both sides of its item; selectedRow
			// indexes items here, so it must stay within items.length.
			if (!GameScreen.isFlagSet(selectedRow))
			{
				int itemWidth = items[selectedRow].getItemWidth();
				int cellY = items[selectedRow].posY + scrollY;
				SpriteAtlas.drawSpriteRaw(g, 50, 0, centerX - (itemWidth >> 1)
				        - SpriteAtlas.getSpriteWidth(50), cellY);
				SpriteAtlas.drawSpriteRaw(g, 50, 0, centerX + (itemWidth >> 1), cellY);
			}
			break;
		}
	}

	/**
	 * Maps each state to the one Back returns to; other states yield lastScreen, which equals the
	 * current state, so Back there only resets the board.
	 */
	private static int getDefaultScreen()
	{
		switch (GameScreen.state)
		{
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 12:
			return 1;
		case 13:
		case 14:
			return 12;
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 112:
		case 113:
			return 101;
		case 107:
		case 108:
		case 109:
		case 110:
			return 104;
		case 111:
			return 101;
		case 115:
			return 113;
		}
		return lastScreen;
	}

	public static void onPointer(int type, int px, int py)
	{
		if (GameScreen.state != lastScreen)
			return;
		if (type == 4)
		{
			return;
		}
		else if (items != null)
		{
			// A tap on an item focuses it, and a tap on the already focused item activates it as
			// fire would; isHit receives only type and py, not px.
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].isHit(type, py))
				{
					if (focusIndex == i)
					{
						items[focusIndex].activate();
					}
					else
					{
						items[focusIndex].setFocused(false);
						focusIndex = i;
						selectedRow = i;
						items[focusIndex].setFocused(true);
					}
					return;
				}
			}
		}
		else if (GameScreen.state == 4)
		{
			// The rectangles mirror the slots drawn in paint: four across the first row and slot 4
			// below the first. They are built from listX and scrollY at the first tap and kept
			// until the next relayout.
			if (hitRects == null)
			{
				hitRects = new Rect[5];
				hitRects[0] = new Rect(listX, scrollY, listX + cellSize, scrollY + cellSize);
				hitRects[1] = new Rect(listX + cellSize, scrollY, listX + 2 * cellSize, scrollY + cellSize);
				hitRects[2] = new Rect(listX + 2 * cellSize, scrollY, listX + 3 * cellSize, scrollY
				        + cellSize);
				hitRects[3] = new Rect(listX + 3 * cellSize, scrollY, listX + 4 * cellSize, scrollY
				        + cellSize);
				hitRects[4] = new Rect(listX, scrollY + cellSize, listX + cellSize, scrollY + 2
				        * cellSize);
			}
			// Only type 2 selects. A tap on the selected slot buys through onKey(16); a tap on any
			// other slot moves the selection there, e.g. slot 4 gives column 0, row 1.
			if (type == 2)
			{
				int current = selectedCol + selectedRow * 4;
				for (int k = 0; k < 5; k++)
				{
					if (hitRects[k].contains(px, py))
					{
						if (current == k)
							onKey(16);
						else
						{
							selectedCol = k % 4;
							selectedRow = k / 4;
						}
					}
				}
			}
		}
	}
}
