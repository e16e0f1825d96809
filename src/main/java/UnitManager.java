public final class UnitManager
{       
    public Unit units[];
    public int unitCount = 0;
    private FixedStack[][] slotPools;
    private LevelMap game;
    
    public UnitManager(LevelMap level,int mapIndex)
    {                
        game = level;
        slotPools = new FixedStack[2][5];
        // one pool of free unit slots per player and unit type
        for(int i =0;i<2;i++)
            for(int j=0;j<5;j++)
                slotPools[i][j] = new FixedStack(Genome.slotCaps[j]);
        
        switch(mapIndex)
        {
            case 0: 
                units = new Unit[150];break;
            case 1:
            case 2: 
                units = new Unit[300];break;
        }
        createUnits(mapIndex);        
    }
    
    private void createUnits(int mapIndex)
    {
        unitCount = 0;
        switch(mapIndex)
        {
            case 0:                
                int index2=0,index3=0;
                for(int i = 0;i<5;i++)
                {
                    for(int j=0;j<Genome.slotCaps[i];j++)
                    {
                        
                        switch(i)
                        {
                            case 0:
                                units[unitCount] = new Tower3(game,unitCount,(byte)0);
                            break;
                            case 1:
                                units[unitCount] = new MeleeUnit(game,unitCount,(byte)0);
                            break;
                            case 2:
                                units[unitCount] = new Tank(game,unitCount,(byte)0);
                            break;
                            case 3:
                                units[unitCount] = new ArrowTower(game,unitCount,(byte)0);
                            break;
                            case 4:
                                units[unitCount] = new RangedUnit(game,unitCount,(byte)0);
                            break;                        
                            default:
                                
                            break;
                        }
                        slotPools[0][i].push(unitCount);
                        unitCount++;           
                    }      
                }
                                                    
            break;
            case 1:
            case 2: 
                // units of the first player
                byte index1 = 0;
                
                for(int i = 0;i<5;i++)
                {
                    for(int j=0;j<Genome.slotCaps[i];j++)
                    {
                        
                        switch(i)
                        {
                            case 0:
                                units[unitCount] = new Tower3(game,unitCount,index1);
                            break;
                            case 1:
                                units[unitCount] = new MeleeUnit(game,unitCount,index1);
                            break;
                            case 2:
                                units[unitCount] = new Tank(game,unitCount,index1);
                            break;
                            case 3:
                                units[unitCount] = new ArrowTower(game,unitCount,index1);
                            break;
                            case 4:
                                units[unitCount] = new RangedUnit(game,unitCount,index1);
                            break;                        
                            default:
                                
                            break;
                        }
                        slotPools[index1][i].push(unitCount);
                        unitCount++;           
                    }      
                }                                                

                // units of the second player
                index1=1;
                for(int i = 0;i<5;i++)
                {
                    for(int j=0;j<Genome.slotCaps[i];j++)
                    {
                        
                        switch(i)
                        {
                            case 0:
                                units[unitCount] = new Tower3(game,unitCount,index1);
                            break;
                            case 1:
                                units[unitCount] = new MeleeUnit(game,unitCount,index1);
                            break;
                            case 2:
                                units[unitCount] = new Tank(game,unitCount,index1);
                            break;
                            case 3:
                                units[unitCount] = new ArrowTower(game,unitCount,index1);
                            break;
                            case 4:
                                units[unitCount] = new RangedUnit(game,unitCount,index1);
                            break;                        
                            default:
                                
                            break;
                        }
                        slotPools[index1][i].push(unitCount);
                        unitCount++;           
                    }      
                }     
        }
        
    }
    
    public final int addUnit(int playerIndex, int unitTypeIndex,int screenX,int screenY,boolean spawnFlag)
    {
        if(unitTypeIndex < 5)
        {
            int tmp;
            if((tmp = slotPools[playerIndex][unitTypeIndex].pop())>=0)            
                if(units[tmp].trySpawn(screenX,screenY,spawnFlag))            
                    return tmp;
                else
                {                    
                    slotPools[playerIndex][unitTypeIndex].push(tmp);
                    return -1;
                }           
        }
        else
        {
            // other unit types are created on demand while there is room left
            if(unitCount < units.length)
            {
                switch(unitTypeIndex)
                {
                    case 10:
                        units[unitCount] = new CannonTower(game,unitCount,(byte)playerIndex);
                    break;
                    case 11:
                        units[unitCount] = new Tower(game,unitCount,(byte)playerIndex);
                    break;
                    case 12:
                        units[unitCount] = new Tower2(game,unitCount,(byte)playerIndex);
                    break;
                    case 13:
                        units[unitCount] = new Cannon(game,unitCount,(byte)playerIndex);
                    break;
                    case 14:
                        if(!Trap.hasSpawned)
                            units[unitCount] = new Trap(game,unitCount,(byte)playerIndex);
                        else
                            return -1;
                    break;
                }
                if(units[unitCount]!=null)
                {
                    units[unitCount].trySpawn(screenX,screenY,spawnFlag);                
                    unitCount++;
                    return unitCount-1;
                }                
            }                                        
        }
        return -1;
    }
    
    public final void updateUnits()
    {        
        for(int i =0;i<unitCount;i++)
            if(units[i].alive)
                units[i].act();
        
    }
    
    public final void removeUnit(int index)
    {                
        units[index].alive = false;
        byte team = units[index].owner;
        byte tmp = units[index].level;
        slotPools[team][tmp].push(index);
        game.waves.enemiesAlive--;
    }
    
}
