/**
 * Keeps a set of points laid out around one map tile and animates them from that level's
 * towerGrid. place must run before update, because update reads tileX and tileY, and place fills
 * every point in the arrays made by the constructor. Each update arms a 15-tick hit timer when a
 * tower sits on the tile. It spreads the two hands apart or draws them back, and cycles the pulse
 * counter.
 */
public final class Trail
{
    public LevelMap	level;
    public int		hitTimer;
    public int		pulse;

    public int		sway;
    public int		tileX;
    public int		tileY;
    public int		originX;
    public int		originY;

    public Point	segments[];
    public Point	buttons[];
    public Point	hands[];
    public Point	head;

    public Trail(LevelMap levelMap, int k) {
        hitTimer = 0;
        pulse = 0;

        level = levelMap;
        hitTimer = 0;
        segments = new Point[12];
        for(int i = 0; i < segments.length; i++)
            segments[i] = new Point();

        buttons = new Point[2];
        for(int i = 0; i < buttons.length; i++)
            buttons[i] = new Point();

        hands = new Point[2];
        for(int i = 0; i < hands.length; i++)
            hands[i] = new Point();

        head = new Point();
    }

    public final void place(int x, int y)
    {
        tileX = x;
        tileY = y;
        originX = tileX * LevelMap.TILE_SIZE;
        originY = tileY * LevelMap.TILE_SIZE;
        hands[0].x = tileX * LevelMap.TILE_SIZE + LevelMap.digitSpacing;
        hands[1].x = tileX * LevelMap.TILE_SIZE - LevelMap.digitSpacing;
        // Both hands sit on the tile's bottom edge, one digitSpacing to each side of its left
        // pixel edge.
        hands[0].y = hands[1].y = (tileY + 1) * LevelMap.TILE_SIZE;

        int i = 0;
        int column = 0;
        Point point;
        int segmentX = (point = new Point((tileX - 2) * LevelMap.TILE_SIZE + LevelMap.digitSpacing, (tileY - 1) * LevelMap.TILE_SIZE)).x;
        // column wraps after four segments, so the 12 segments form 3 rows of 4 tiles, starting two
        // tiles left and one tile above: with TILE_SIZE 24 and tile (5,5), row one starts at x 84,
        // y 96.
        while(i < 12)
        {
            segments[i].x = segmentX;
            segments[i].y = point.y;

            segmentX += LevelMap.TILE_SIZE;
            i++;
            if(column++ > 2)
            {
                point.y += LevelMap.TILE_SIZE;
                segmentX = point.x;
                column = 0;
            }
        }

        buttons[0].x = originX - 36;
        buttons[1].x = originX + 30;
        // (tileY + 1) * TILE_SIZE - 2 * TILE_SIZE equals (tileY - 1) * TILE_SIZE, so the buttons
        // lie one tile above the tile's top row.
        buttons[0].y = buttons[1].y = (tileY + 1) * LevelMap.TILE_SIZE - (LevelMap.TILE_SIZE << 1);
        head.x = originX - 36;
        head.y = originY - 31;
        sway = 0;
    }

    public final void update()
    {
        // The timer re-arms only at 0 and loses one tick at the end of this same call, so a tower
        // that stays put gives a cycle of 15, 14, ..., 0 and then 15 again.
        if(level.towerGrid[tileX][tileY] != -1
            && hitTimer == 0)
            hitTimer = 15;

        // Hands only move while the cell below is empty: they spread one pixel a tick up to
        // digitSpacing while the tile is occupied, and close back one pixel a tick when it is
        // empty.
        if(level.towerGrid[tileX][tileY + 1] == -1)
        {
            if(level.towerGrid[tileX][tileY] == -1)
            {
                if(sway > 0)
                {
                    sway--;
                    hands[0].x--;
                    hands[1].x++;
                }
            } else
            if(sway < LevelMap.digitSpacing)
            {
                sway++;
                hands[0].x++;
                hands[1].x--;
            }
        }

        // pulse counts down from 10 to 0 and reloads, giving a period of 11 ticks.
        if(pulse > 0)
            pulse--;
        else
            pulse = 10;

        if(hitTimer > 0)
            hitTimer--;
    }
}
