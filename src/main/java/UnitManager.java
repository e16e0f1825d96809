/**
 * Owns the unit array and hands out slots for new units. For each of the five pooled types, the
 * constructor pre-builds Genome.poolSizes[type] units per player. It pushes their indices onto a
 * FixedStack of free slots indexed by owner and type. addUnit pops a slot and asks that unit to
 * spawn; removeUnit marks it dead and pushes the index back, so pooled objects are reused instead
 * of allocated. Types 10 to 14 are created on demand and appended after the pooled blocks while
 * room remains. updateUnits calls act on every alive unit below unitCount.
 */
public final class UnitManager
{       
    /**
     * Unit slots: 150 for mode 0, 300 for modes 1 and 2. Indices below unitCount are filled, with
     * pooled units first in contiguous blocks ordered by owner, then type.
     */
    public Unit units[];
    /**
     * Number of filled slots, which is also the index the next on-demand unit takes. It never
     * decreases, since removed units keep their slot.
     */
    public int unitCount = 0;
    /**
     * Free-slot stacks indexed [owner][type] for pooled types 0..4.
     */
    private FixedStack[][] slotPools;
    private LevelMap map;
    
    /**
     * Pools are created before createUnits runs because it pushes every new index onto them. Mode
     * 0 builds units for owner 0 only, while modes 1 and 2 build them for both owners. Any other
     * mode leaves units null.
     */
    public UnitManager(LevelMap map,int mode)
    {                
        this.map = map;
        slotPools = new FixedStack[2][5];
        // one pool of free unit slots per player and unit type
        for(int i =0;i<2;i++)
            for(int j=0;j<5;j++)
                slotPools[i][j] = new FixedStack(Genome.poolSizes[j]);
        
        switch(mode)
        {
            case 0: 
                units = new Unit[150];break;
            case 1:
            case 2: 
                units = new Unit[300];break;
        }
        createUnits(mode);        
    }
    
    private void createUnits(int mode)
    {
        unitCount = 0;
        switch(mode)
        {
            // Pooled type order: 0 Tower3, 1 MeleeUnit, 2 Tank, 3 ArrowTower, 4 RangedUnit.
            // removeUnit finds the pool through the unit's level field, so that field has to equal
            // this type index for the slot to return to the right stack.
            case 0:                
                for(int i = 0;i<5;i++)
                {
                    for(int j=0;j<Genome.poolSizes[i];j++)
                    {
                        
                        switch(i)
                        {
                            case 0:
                                units[unitCount] = new Tower3(map,unitCount,(byte)0);
                            break;
                            case 1:
                                units[unitCount] = new MeleeUnit(map,unitCount,(byte)0);
                            break;
                            case 2:
                                units[unitCount] = new Tank(map,unitCount,(byte)0);
                            break;
                            case 3:
                                units[unitCount] = new ArrowTower(map,unitCount,(byte)0);
                            break;
                            case 4:
                                units[unitCount] = new RangedUnit(map,unitCount,(byte)0);
                            break;                        
                            default:
                                
                            break;
                        }
                        // Each pre-built unit starts free: its index stays on the pool until
                        // addUnit pops it.
                        slotPools[0][i].push(unitCount);
                        unitCount++;           
                    }      
                }
                                                    
            break;
            case 1:
            case 2: 
                // units of the first player
                byte owner = 0;
                
                for(int i = 0;i<5;i++)
                {
                    for(int j=0;j<Genome.poolSizes[i];j++)
                    {
                        
                        switch(i)
                        {
                            case 0:
                                units[unitCount] = new Tower3(map,unitCount,owner);
                            break;
                            case 1:
                                units[unitCount] = new MeleeUnit(map,unitCount,owner);
                            break;
                            case 2:
                                units[unitCount] = new Tank(map,unitCount,owner);
                            break;
                            case 3:
                                units[unitCount] = new ArrowTower(map,unitCount,owner);
                            break;
                            case 4:
                                units[unitCount] = new RangedUnit(map,unitCount,owner);
                            break;                        
                            default:
                                
                            break;
                        }
                        slotPools[owner][i].push(unitCount);
                        unitCount++;           
                    }      
                }                                                

                // units of the second player
                owner=1;
                for(int i = 0;i<5;i++)
                {
                    for(int j=0;j<Genome.poolSizes[i];j++)
                    {
                        
                        switch(i)
                        {
                            case 0:
                                units[unitCount] = new Tower3(map,unitCount,owner);
                            break;
                            case 1:
                                units[unitCount] = new MeleeUnit(map,unitCount,owner);
                            break;
                            case 2:
                                units[unitCount] = new Tank(map,unitCount,owner);
                            break;
                            case 3:
                                units[unitCount] = new ArrowTower(map,unitCount,owner);
                            break;
                            case 4:
                                units[unitCount] = new RangedUnit(map,unitCount,owner);
                            break;                        
                            default:
                                
                            break;
                        }
                        slotPools[owner][i].push(unitCount);
                        unitCount++;           
                    }      
                }     
        }
        
    }
    
    /**
     * Returns the index of the spawned unit, or -1. Types 0..4 reuse a pooled slot. If trySpawn
     * refuses, the popped slot is pushed back so it stays available.
     */
    public final int addUnit(int playerIndex, int unitTypeIndex,int x,int y,boolean payCost)
    {
        if(unitTypeIndex < 5)
        {
            int index;
            // A negative pop result means the pool has no free slot; that case falls through to
            // the final return of -1.
            if((index = slotPools[playerIndex][unitTypeIndex].pop())>=0)            
                if(units[index].trySpawn(x,y,payCost))            
                    return index;
                else
                {                    
                    slotPools[playerIndex][unitTypeIndex].push(index);
                    return -1;
                }           
        }
        else
        {
            // other unit types are created on demand while there is room left
            if(unitCount < units.length)
            {
                // A type number of 5 or more that is not listed creates nothing, so
                // units[unitCount] stays null and the call returns -1.
                switch(unitTypeIndex)
                {
                    case 10:
                        units[unitCount] = new CannonTower(map,unitCount,(byte)playerIndex);
                    break;
                    case 11:
                        units[unitCount] = new Tower(map,unitCount,(byte)playerIndex);
                    break;
                    case 12:
                        units[unitCount] = new Tower2(map,unitCount,(byte)playerIndex);
                    break;
                    case 13:
                        units[unitCount] = new Cannon(map,unitCount,(byte)playerIndex);
                    break;
                    case 14:
                        // A Trap is created only while Trap.hasSpawned is false; otherwise the
                        // request returns -1.
                        if(!Trap.hasSpawned)
                            units[unitCount] = new Trap(map,unitCount,(byte)playerIndex);
                        else
                            return -1;
                    break;
                }
                if(units[unitCount]!=null)
                {
                    // The result of trySpawn is not checked here. The new unit keeps its index
                    // either way, and unitCount advances.
                    units[unitCount].trySpawn(x,y,payCost);                
                    unitCount++;
                    return unitCount-1;
                }                
            }                                        
        }
        return -1;
    }
    
    /**
     * Runs act for each alive unit in index order, so pooled units act before on-demand ones.
     */
    public final void updateUnits()
    {        
        for(int i =0;i<unitCount;i++)
            if(units[i].alive)
                units[i].act();
        
    }
    
    /**
     * Marks the unit dead and pushes its index onto the pool chosen by its owner and level, so a
     * later addUnit can reuse it; level must lie in 0..4. Each call also decrements
     * map.waves.enemiesAlive, whatever the owner. A second call for the same index pushes that
     * index twice.
     */
    public final void removeUnit(int index)
    {                
        units[index].alive = false;
        byte owner = units[index].owner;
        byte type = units[index].level;
        slotPools[owner][type].push(index);
        map.waves.enemiesAlive--;
    }
    
}
