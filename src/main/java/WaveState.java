/**
 * Describes enemy waves as rows of five type ids with matching counts. nextRound writes the
 * upcoming wave into row 1, and commitRow copies it into row 0. Levels 0 to 9 take their rows from
 * the tables; later levels pick rows at random. Each round also makes the LevelState rewards
 * and hit points grow. The constructor sets the static nextWaveAt and phase from the game
 * mode.
 */
public final class WaveState {

    public int[][] currentTypes;
    public int[][] currentCounts;
    public int placed;
    public int stage;
    public boolean placing;
    public int pendingCount;
    public boolean doubleReward;
    public LevelState side;
    public static int nextWaveAt;
    public static int phase;
    public static int level;
    public int scale = 1;
    /**
     * One row per level from 0 to 9; each entry is matched by position with amountTable.
     */
    public static int[][] typeTable = {
            { 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0 },
            { 3, 0, 0, 0, 0 },
            { 3, 0, 0, 0, 0 },
            { 0, 3, 0, 0, 0 },
            { 0, 4, 0, 0, 0 },
            { 1, 4, 0, 0, 0 },
            { 1, 0, 3, 0, 0 },
            { 0, 4, 2, 0, 0 },
            { 2, 3, 1, 0, 0 } };
    public static int[][] amountTable = {
            { 5, 0, 0, 0, 0 },
            { 8, 0, 0, 0, 0 },
            { 7, 0, 0, 0, 0 },
            { 14, 0, 0, 0, 0 },
            { 7, 7, 0, 0, 0 },
            { 8, 8, 0, 0, 0 },
            { 9, 9, 0, 0, 0 },
            { 7, 7, 7, 0, 0 },
            { 8, 8, 4, 0, 0 },
            { 4, 9, 9, 0, 0 } };

    /**
     * Stays 1; it is the unit by which nextRound raises rewards.
     */
    private int increment;

    public WaveState(LevelState side) {
        this.side = side;
        // level is static, so building any WaveState resets it for every instance.
        this.level = 0;
        this.currentTypes = new int[3][5];
        this.currentCounts = new int[3][5];
        this.placed = 0;
        this.pendingCount = 0;
        this.placing = false;
        this.doubleReward = false;
        increment = 1;

        for (int c = 0; c < 3; c++) {
            this.currentTypes[c][0] = 2;
            this.currentTypes[c][1] = 4;
            this.currentTypes[c][2] = 3;
            this.currentTypes[c][3] = 0;
            this.currentTypes[c][4] = 1;
            this.placing = false;
            for (int i = 0; i < 5; i++) {

                this.currentCounts[c][i] = 5;
            }
        }
        // By game mode (0 campaign, 1 network, 2 menu): nextWaveAt is the update count that starts
        // the next wave, phase the wave state (0 idle, 1 waiting, 2 placing).
        switch (GameState.loadMode) {
            case 0:
                nextWaveAt = 600;
                phase = 1;
                break;
            case 1:
                nextWaveAt = 0;
                phase = 0;
                break;
            case 2:
                nextWaveAt = 1;
                phase = 1;
                break;
        }
    }

    private void setRow(int[] types, int[] counts) {
        for (int r = 0; r < 5; r++) {
            this.currentTypes[1][r] = types[r];
            this.currentCounts[1][r] = counts[r];
        }
    }

    public final void commitRow() {
        for (int r = 0; r < 5; r++) {
            this.currentTypes[0][r] = this.currentTypes[1][r];
            this.currentCounts[0][r] = this.currentCounts[1][r];
        }
    }

    /**
     * Reads the static level but never changes it.
     */
    public final void nextRound() {

        if (this.level < 10) {

            setRow(typeTable[this.level], amountTable[this.level]);
        } else {
            int[] types = new int[5];
            int[] counts = new int[5];
            // The count cap is 5 + level/2, so level 14 gives 12, further limited to one below
            // that slot's pool size. A type equal to the one before it is rolled again, so
            // neighbouring slots differ.
            int max = 5 + (this.level >> 1);
            for (int k = 0; k < 5; k++) {

                types[k] = MathUtil.randomRange(0, 4);
                while (k > 0 && types[k] == types[k - 1]) {
                    types[k] = MathUtil.randomRange(0, 4);
                }

                int max2 = max;
                if (max >= UnitSpawner.poolSizes[k]) {
                    max2 = UnitSpawner.poolSizes[k] - 1;
                }
                counts[k] = MathUtil.randomRange(5, max2);
            }
            setRow(types, counts);
        }

        // Each reward grows by 1 above level 5, by another 1 above 15 and by 2 above 25, plus 2
        // when doubleReward is set; level 20 adds 2. Hit points rise by a quarter below level 25 and by
        // an eighth from then on, with integer division: 40 becomes 50, and 3 stays 3.
        for (int i = 0; i < 5; i++) {
            if (this.level > 5) {
                side.rewards[i] += increment;
            }
            if (this.level > 15) {
                side.rewards[i] += increment;
            }
            if (this.level > 25) {
                side.rewards[i] += 2 * increment;
            }
            if (this.doubleReward) {
                side.rewards[i] += 2 * increment;
            }
            if (this.level < 25) {

                side.hitPoints[i] += side.hitPoints[i] / 4;
            } else {

                side.hitPoints[i] += side.hitPoints[i] / 8;
            }
        }
        // Cleared here, so doubleReward applies to one round only.
        this.doubleReward = false;
    }
}
