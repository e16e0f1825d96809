/**
 * Holds one level's setup and runtime data: the start point, up to four markers, money, countdown,
 * three five-entry value tables, and the spawner and wave state that load creates. placeAt
 * forwards placement to the spawner and propagates after type 10 or higher. With checkSolvable
 * set, load allocates a distance grid, and isSolvable runs a breadth-first search from the start
 * point to the first marker over cells TowerMap doesn't block; without the grid, every layout
 * counts as solvable. load must run before placeAt or release, and setStart and addMarker before
 * isSolvable.
 */
public final class LevelState {

    public int index;

    public boolean checkSolvable;

    /**
     * Filled in order by addMarker; isSolvable uses markers[0] as its search goal.
     */
    public Point[] markers;

    public Point startPoint = null;

    /**
     * Cell one step inward from an edge start point, set by markEdgeTarget.
     */
    public Point target;

    public int money;

    public int countdown;

    public int bonus;

    public int penalty;

    public int credit;

    public UnitSpawner spawner;

    public int[] rewards;
    /**
     * The three tables run in parallel: the same index picks one value from each.
     */
    public int[] hitPoints;
    public int[] strengths;

    /**
     * Indexed [x][y]; -1 marks an unreached cell, and any other value is the ring in which the
     * search reached it.
     */
    public int[][] distances;

    public WaveState waves;
    private void allocGrid() {
        if (checkSolvable) {
            distances = new int[TowerMap.mapBounds.width][TowerMap.mapBounds.height];
        }
    }

    /**
     * Checks the right, left, bottom and top edges in that order, so a corner uses the first match
     * and an inner point leaves target unchanged; on a width-10 map, (9,4) gives (8,4).
     */
    private void markEdgeTarget(Point marker) {
        if (marker.x == TowerMap.mapBounds.width - 1) {
            target.set(marker.x - 1, marker.y);
            return;
        }
        if (marker.x == 0) {
            target.set(1, marker.y);
            return;
        }
        if (marker.y == TowerMap.mapBounds.height - 1) {
            target.set(marker.x, marker.y - 1);
            return;
        }
        if (marker.y == 0) {
            target.set(marker.x, 1);
        }
    }

    public LevelState(int index, boolean checkSolvable) {
        this.index = index;
        this.checkSolvable = checkSolvable;

        markers = new Point[4];
        target = new Point();

        countdown = 30;
        money = 350;

        rewards = new int[5];
        hitPoints = new int[5];
        strengths = new int[5];

        rewards[0] = 9;
        rewards[1] = 11;
        rewards[2] = 13;
        rewards[3] = 9;
        rewards[4] = 10;

        hitPoints[0] = 270;
        hitPoints[1] = 320;
        hitPoints[2] = 120;
        hitPoints[3] = 100;
        hitPoints[4] = 190;

        strengths[0] = 20;
        strengths[1] = 120;
        strengths[2] = 500;
        strengths[3] = 50;
        strengths[4] = 10;
    }

    public final void setStart(int x, int y) {
        if (startPoint == null) {
            startPoint = new Point(x, y);
        }
    }

    public final void addMarker(int x, int y) {
        // Once all four slots are taken, further markers are dropped.
        for (int i = 0; i < 4; i++) {
            if (markers[i] == null) {
                markers[i] = new Point(x, y);
                return;
            }
        }
    }

    public final int placeAt(int type, int x, int y, boolean payCost) {
        int unitId = spawner.spawn(type, x, y, payCost);
        // Propagation runs only after a successful spawn (non-negative id) of type 10 or more.
        if (unitId >= 0 && type >= 10) {
            spawner.propagate();
        }

        return unitId;
    }

    public final void load(TowerMap map) {
        waves = new WaveState(this);
        spawner = new UnitSpawner(map, this, checkSolvable);

        // The start point must already be set for target to be derived here.
        if (checkSolvable) {
            allocGrid();

            if (startPoint != null) {
                markEdgeTarget(startPoint);
            }
        }
    }

    public final void release(int unitIndex) {
        spawner.release(unitIndex);
    }

    public final boolean isSolvable() {
        if (distances == null) {
            return true;
        }

        // Shift binds looser than +, so capacity is (width + height) * 2; a 10 by 8 map gives 36
        // entries per queue.
        int capacity = TowerMap.mapBounds.width + TowerMap.mapBounds.height << 1;

        // The two queue pairs alternate: one holds the current ring of cells, the other collects
        // the next ring, and they swap once the current ring runs out.
        IndexPool[] xQueues = new IndexPool[2];
        IndexPool[] yQueues = new IndexPool[2];

        xQueues[0] = new IndexPool(capacity);
        yQueues[0] = new IndexPool(capacity);

        xQueues[1] = new IndexPool(capacity);
        yQueues[1] = new IndexPool(capacity);

        int targetX = markers[0].x;
        int targetY = markers[0].y;
        int startX = startPoint.x;
        int startY = startPoint.y;

        // Every cell is reset to -1, so each call starts a fresh search.
        for (int row = 0; row < TowerMap.mapBounds.width; row++) {
            for (int col = 0; col < TowerMap.mapBounds.height; col++) {
                distances[row][col] = -1;
            }
        }

        int step = 0;
        // A shortest path visits each cell at most once, so at most the cell count in rings is
        // searched; a 10 by 8 map allows 80 rings.
        int stepLimit = TowerMap.mapBounds.width * TowerMap.mapBounds.height;
        int curQueue = 0;
        int nextQueue = 1;

        distances[startX][startY] = 0;
        xQueues[0].push(startX);
        yQueues[0].push(startY);

        boolean found = false;

        // Each outer pass empties the current ring and stamps newly reached neighbours with the
        // pass number; starting at (0,0), cells (1,0) and (0,1) get 1.
        while(step < stepLimit) {
            step++;

            boolean running = true;

            while (running) {
                int x = xQueues[curQueue].pop();
                int y = yQueues[curQueue].pop();

                // A -1 from either pop ends this ring; the queues then swap roles and the outer
                // loop starts the next ring.
                if (x == -1 || y == -1) {
                    running = false;
                    if (curQueue == 0) {
                        curQueue = 1;
                        nextQueue = 0;
                    } else {
                        curQueue = 0;
                        nextQueue = 1;
                    }
                    continue;
                }

                //check left
                if (x > 0) {
                    int nx = x - 1;

                    // A neighbour is queued only when it is unvisited and not blocked, so each
                    // cell enters a queue at most once.
                    if (distances[nx][y] == -1 && !TowerMap.isBlockedFor(nx, y, this)) {
                        distances[nx][y] = step;
                        xQueues[nextQueue].push(nx);
                        yQueues[nextQueue].push(y);
                    }
                }

                //check right
                if (x < TowerMap.mapBounds.width - 1) {
                    int nx = x + 1;

                    if (distances[nx][y] == -1 && !TowerMap.isBlockedFor(nx, y, this)) {
                        distances[nx][y] = step;
                        xQueues[nextQueue].push(nx);
                        yQueues[nextQueue].push(y);
                    }
                }

                //check up
                if (y > 0) {
                    int ny = y - 1;

                    if (distances[x][ny] == -1 && !TowerMap.isBlockedFor(x, ny, this)) {
                        distances[x][ny] = step;
                        xQueues[nextQueue].push(x);
                        yQueues[nextQueue].push(ny);
                    }
                }

                //check down
                if (y < TowerMap.mapBounds.height - 1) {
                    int ny = y + 1;

                    if (distances[x][ny] == -1 && !TowerMap.isBlockedFor(x, ny, this)) {
                        distances[x][ny] = step;
                        xQueues[nextQueue].push(x);
                        yQueues[nextQueue].push(ny);
                    }
                }

                // The goal test looks at the popped cell, so a marker stamped in pass k is found
                // in pass k+1; a blocked or unreachable marker leaves found false.
                if (x == targetX && y == targetY) {
                    found = true;
                }
            }
        }

        return found;
    }

}
