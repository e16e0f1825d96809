public final class Genome
{
    public int size = 2;
    public int level;
    public int bestCost;
    public int[][][] slotGenes;
    public int[] unitScores;
    public int[][][] slotWeights;
    public int[] unitTimers;
    public int[][] scoreTable;
    public boolean[] unitActive;
    public int[][] strengths;
    public int[][] agilities;
    public int[][] hitPoints;
    public int[][] prices;
    public int mutationRate = 1;
    public boolean mutated;
    private int mutationStep;
    public static final int[] slotCaps = {20, 20, 20, 20, 20};
    public int selectedIndex;
    public static int[][] presetGenes = {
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
    public static int[][] presetLevels = {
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

    public Genome()
    {
        bestCost = Integer.MAX_VALUE;
        int size = this.size;
        strengths = new int[size][5];
        agilities = new int[size][5];
        hitPoints = new int[size][5];
        prices = new int[size][5];
        for (int i = 0; i < size; i++)
        {
            strengths[i][0] = 9;
            strengths[i][1] = 11;
            strengths[i][2] = 13;
            strengths[i][3] = 9;
            strengths[i][4] = 10;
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
            prices[i][0] = 20;
            prices[i][1] = 120;
            prices[i][2] = 500;
            prices[i][3] = 50;
            prices[i][4] = 10;
        }
        slotGenes = new int[3][size][5];
        slotWeights = new int[3][size][5];
        unitScores = new int[size];
        unitTimers = new int[size];
        scoreTable = new int[3][size];
        unitActive = new boolean[size];
        mutated = false;
        mutationStep = 1;
        for (int i = 0; i < size; i++)
        {
            for (int phase = 0; phase < 3; phase++)
            {
                slotGenes[phase][i][0] = 2;
                slotGenes[phase][i][1] = 4;
                slotGenes[phase][i][2] = 3;
                slotGenes[phase][i][3] = 0;
                slotGenes[phase][i][4] = 1;
                unitActive[i] = false;
                for (int gene = 0; gene < 5; gene++)
                {
                    slotWeights[phase][i][gene] = 5;
                }
            }
        }
    }

    private void setSlot(int unit, int[] genes, int[] weights)
    {
        for (int gene = 0; gene < 5; gene++)
        {
            slotGenes[1][unit][gene] = genes[gene];
            slotWeights[1][unit][gene] = weights[gene];
        }
    }

    public final void computeScores()
    {
        for (int phase = 0; phase < 3; phase++)
        {
            for (int unit = 0; unit < size; unit++)
            {
                int gene0 = slotGenes[phase][unit][0];
                int gene1 = slotGenes[phase][unit][1];
                int gene2 = slotGenes[phase][unit][2];
                int gene3 = slotGenes[phase][unit][3];
                int gene4 = slotGenes[phase][unit][4];
                int weight0 = slotWeights[phase][unit][0];
                int weight1 = slotWeights[phase][unit][1];
                int weight2 = slotWeights[phase][unit][2];
                int weight3 = slotWeights[phase][unit][3];
                int weight4 = slotWeights[phase][unit][4];
                scoreTable[phase][unit] = (strengths[unit][gene0] * (slotCaps[gene0] - weight0) >> 1) + (strengths[unit][gene1] * (slotCaps[gene1] - weight1) >> 1)
                        + (strengths[unit][gene2] * (slotCaps[gene2] - weight2) >> 1) + (strengths[unit][gene3] * (slotCaps[gene3] - weight3) >> 1)
                        + (strengths[unit][gene4] * (slotCaps[gene4] - weight4) >> 1);
            }
        }
    }

    public final void saveSlots()
    {
        for (int unit = 0; unit < size; unit++)
        {
            for (int gene = 0; gene < 5; gene++)
            {
                slotGenes[0][unit][gene] = slotGenes[1][unit][gene];
                slotWeights[0][unit][gene] = slotWeights[1][unit][gene];
            }
        }
    }

    public final void evolve()
    {
        if (level < 10)
        {
            setSlot(0, presetGenes[level], presetLevels[level]);
        }
        else
        {
            int[] genes = new int[5];
            int[] weights = new int[5];
            int maxWeight = 5 + (level >> 1);
            for (int gene = 0; gene < 5; gene++)
            {
                genes[gene] = RandomUtil.randomRange(0, 4);
                while (gene > 0 && genes[gene] == genes[gene - 1])
                {
                    genes[gene] = RandomUtil.randomRange(0, 4);
                }
                int limit = maxWeight;
                if (maxWeight >= slotCaps[gene])
                {
                    limit = slotCaps[gene] - 1;
                }
                weights[gene] = RandomUtil.randomRange(5, limit);
            }
            setSlot(0, genes, weights);
        }
        for (int i = 0; i < 5; i++)
        {
            if (level > 5)
            {
                strengths[0][i] += mutationStep;
            }
            if (level > 15)
            {
                strengths[0][i] += mutationStep;
            }
            if (level > 25)
            {
                strengths[0][i] += 2 * mutationStep;
            }
            if (mutated)
            {
                strengths[0][i] += 2 * mutationStep;
            }
            if (level < 25)
            {
                hitPoints[0][i] = hitPoints[0][i] + hitPoints[0][i] / 4;
            }
            else
            {
                hitPoints[0][i] = hitPoints[0][i] + hitPoints[0][i] / 8;
            }
        }
        mutated = false;
    }
}
