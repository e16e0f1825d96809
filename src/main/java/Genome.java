/**
 * Holds wave data for two sides: per-side stat tables indexed by unit type, and three rows of five
 * type-and-count slots for each side. nextRound builds the next composition for side 0. It uses
 * fixed tables through level 9 and random picks after that, writes the result into row 1, then
 * raises side 0 rewards and hit points. commitRows copies row 1 of every side into row 0, which is
 * what makes a staged composition current. computeScores turns each row into a score from its
 * rewards and how far each count falls short of its pool size.
 */
public final class Genome
{
    public int size = 2;
    public int level;
    public int nextWaveAt;
    /**
     * Indexed [row][side][slot]; each entry is a unit type from 0 to 4, which computeScores uses
     * to pick a column of rewards and poolSizes.
     */
    public int[][][] types;
    public int[] stage;
    /**
     * Indexed like types; each entry is the amount paired with the same slot of types.
     */
    public int[][][] counts;
    public int[] placed;
    /**
     * Filled by computeScores, one score per row and side.
     */
    public int[][] scoreTable;
    public boolean[] placing;
    public int[][] rewards;
    public int[][] agilities;
    public int[][] hitPoints;
    public int[][] damage;
    public int scale = 1;
    public boolean doubleReward;
    private int increment;
    /**
     * Per-type upper bound: computeScores scores the shortfall of each count from it, and
     * nextRound keeps random counts at least one below it.
     */
    public static final int[] poolSizes = {20, 20, 20, 20, 20};
    public int enemiesAlive;
    /**
     * Row n gives the five slot types nextRound uses at level n, for levels 0 to 9; amountTable
     * below gives the matching counts.
     */
    public static int[][] typeTable = {
        {0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0},
        {3, 0, 0, 0, 0},
        {3, 0, 0, 0, 0},
        {0, 3, 0, 0, 0},
        {0, 4, 0, 0, 0},
        {1, 4, 0, 0, 0},
        {1, 0, 3, 0, 0},
        {0, 4, 2, 0, 0},
        {2, 3, 1, 0, 0}
    };
    public static int[][] amountTable = {
        {5, 0, 0, 0, 0},
        {8, 0, 0, 0, 0},
        {7, 0, 0, 0, 0},
        {14, 0, 0, 0, 0},
        {7, 7, 0, 0, 0},
        {8, 8, 0, 0, 0},
        {9, 9, 0, 0, 0},
        {7, 7, 7, 0, 0},
        {8, 8, 4, 0, 0},
        {4, 9, 9, 0, 0}
    };

    /**
     * Every side starts with the same stats, and all three rows of every side hold types 2, 4, 3,
     * 0, 1 with a count of 5 in each slot.
     */
    public Genome()
    {
        nextWaveAt = Integer.MAX_VALUE;
        int size = this.size;
        rewards = new int[size][5];
        agilities = new int[size][5];
        hitPoints = new int[size][5];
        damage = new int[size][5];
        for (int i = 0; i < size; i++)
        {
            rewards[i][0] = 9;
            rewards[i][1] = 11;
            rewards[i][2] = 13;
            rewards[i][3] = 9;
            rewards[i][4] = 10;
            agilities[i][0] = 9;
            agilities[i][1] = 11;
            agilities[i][2] = 13;
            agilities[i][3] = 9;
            agilities[i][4] = 10;
            hitPoints[i][0] = 270;
            hitPoints[i][1] = 320;
            hitPoints[i][2] = 120;
            hitPoints[i][3] = 100;
            hitPoints[i][4] = 190;
            damage[i][0] = 20;
            damage[i][1] = 120;
            damage[i][2] = 500;
            damage[i][3] = 50;
            damage[i][4] = 10;
        }
        types = new int[3][size][5];
        counts = new int[3][size][5];
        stage = new int[size];
        placed = new int[size];
        scoreTable = new int[3][size];
        placing = new boolean[size];
        doubleReward = false;
        increment = 1;
        for (int i = 0; i < size; i++)
        {
            for (int row = 0; row < 3; row++)
            {
                types[row][i][0] = 2;
                types[row][i][1] = 4;
                types[row][i][2] = 3;
                types[row][i][3] = 0;
                types[row][i][4] = 1;
                placing[i] = false;
                for (int slot = 0; slot < 5; slot++)
                {
                    counts[row][i][slot] = 5;
                }
            }
        }
    }

    /**
     * Writes only row 1 of the given side, the staging row; row 0 changes here only when
     * commitRows runs.
     */
    private void setRow(int side, int[] rowTypes, int[] rowCounts)
    {
        for (int slot = 0; slot < 5; slot++)
        {
            types[1][side][slot] = rowTypes[slot];
            counts[1][side][slot] = rowCounts[slot];
        }
    }

    /**
     * Each slot adds reward times (pool size minus count), halved by the shift, which applies
     * after the multiply. With the constructor's rows every count is 5, so the terms are 13*15,
     * 10*15, 9*15, 9*15 and 11*15, each shifted right once: 97+75+67+67+82 = 388.
     */
    public final void computeScores()
    {
        for (int row = 0; row < 3; row++)
        {
            for (int side = 0; side < size; side++)
            {
                int type0 = types[row][side][0];
                int type1 = types[row][side][1];
                int type2 = types[row][side][2];
                int type3 = types[row][side][3];
                int type4 = types[row][side][4];
                int count0 = counts[row][side][0];
                int count1 = counts[row][side][1];
                int count2 = counts[row][side][2];
                int count3 = counts[row][side][3];
                int count4 = counts[row][side][4];
                scoreTable[row][side] = (rewards[side][type0] * (poolSizes[type0] - count0) >> 1) + (rewards[side][type1] * (poolSizes[type1] - count1) >> 1)
                        + (rewards[side][type2] * (poolSizes[type2] - count2) >> 1) + (rewards[side][type3] * (poolSizes[type3] - count3) >> 1)
                        + (rewards[side][type4] * (poolSizes[type4] - count4) >> 1);
            }
        }
    }

    /**
     * Copies row 1 into row 0 for every side and leaves row 2 unchanged.
     */
    public final void commitRows()
    {
        for (int side = 0; side < size; side++)
        {
            for (int slot = 0; slot < 5; slot++)
            {
                types[0][side][slot] = types[1][side][slot];
                counts[0][side][slot] = counts[1][side][slot];
            }
        }
    }

    /**
     * Changes only side 0 and reads level without changing it; doubleReward applies to a single
     * call and is cleared at the end.
     */
    public final void nextRound()
    {
        if (level < 10)
        {
            setRow(0, typeTable[level], amountTable[level]);
        }
        else
        {
            int[] newTypes = new int[5];
            int[] newCounts = new int[5];
            // Random counts grow with level: at level 12 the cap is 11, and from level 30 up the
            // cap reaches 20 and is lowered to 19 below.
            int maxCount = 5 + (level >> 1);
            for (int slot = 0; slot < 5; slot++)
            {
                newTypes[slot] = RandomUtil.randomRange(0, 4);
                // Redraws until the type differs from the previous slot, so no two neighbouring
                // slots share a type, though slots further apart still may.
                while (slot > 0 && newTypes[slot] == newTypes[slot - 1])
                {
                    newTypes[slot] = RandomUtil.randomRange(0, 4);
                }
                int limit = maxCount;
                if (maxCount >= poolSizes[slot])
                {
                    limit = poolSizes[slot] - 1;
                }
                newCounts[slot] = RandomUtil.randomRange(5, limit);
            }
            setRow(0, newTypes, newCounts);
        }
        // Reward bonuses stack: at level 30 with doubleReward set, each type gains 1+1+2+2 = 6
        // times increment.
        for (int i = 0; i < 5; i++)
        {
            if (level > 5)
            {
                rewards[0][i] += increment;
            }
            if (level > 15)
            {
                rewards[0][i] += increment;
            }
            if (level > 25)
            {
                rewards[0][i] += 2 * increment;
            }
            if (doubleReward)
            {
                rewards[0][i] += 2 * increment;
            }
            // Hit points grow by a quarter per round below level 25 and by an eighth from then on,
            // rounded down: 270 becomes 337 early, or 303 later.
            if (level < 25)
            {
                hitPoints[0][i] = hitPoints[0][i] + hitPoints[0][i] / 4;
            }
            else
            {
                hitPoints[0][i] = hitPoints[0][i] + hitPoints[0][i] / 8;
            }
        }
        doubleReward = false;
    }
}
