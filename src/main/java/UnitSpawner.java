/**
 * Creates units into the shared TowerMap.turrets array and links friendly units into a tree. With
 * preload, types 0-4 get 20 units each, allocated up front and handed out and returned through
 * per-type IndexPool stacks. Types 10-14 are built on demand at turretCount. propagate runs a
 * breadth-first search from lastIndex over two queues that swap roles each layer, giving each
 * reached unit's targetSlot the index of the unit that reached it.
 */
public final class UnitSpawner {
  /**
   * Two BFS queues; one holds the layer being read, the other collects the next layer.
   */
  public IndexPool[] queues;
  

  public int lastIndex;
  

  public boolean enabled;
  

  /**
   * Count of preallocated units for each of pool types 0-4.
   */
  public static final int[] poolSizes = { 20, 20, 20, 20, 20 };
  

  private LevelState side;
  
  private IndexPool[] pools;
  

  private TowerMap map;
  

  public final void release(int idx)
  {
    // Returns a unit to the pool chosen by its level, so only pooled types 0-4 may be released,
    // and only after preloading created the pools.
    byte type = TowerMap.turrets[idx].level;
    pools[type].push(idx);
  }
  
  public UnitSpawner(TowerMap map, LevelState owner, boolean preload) {
    this.map = map;
    side = owner;
    
    queues = new IndexPool[2];
    
    queues[0] = new IndexPool(1024);
    queues[1] = new IndexPool(1024);
    
    lastIndex = -1;
    enabled = false;
    
    if (preload) {
      pools = new IndexPool[5];
      
      for (int i = 0; i < 5; i++) {
        pools[i] = new IndexPool(poolSizes[i]);
      }
      preallocate();
    }
  }
  

  private void preallocate()
  {
    for (int type = 0; type < 5; type++) {
      // Each type gets poolSizes[type] consecutive slots starting at the current turretCount,
      // which advances once per unit.
      for (int i = 0; i < poolSizes[type]; i++) {
        switch (type) {
        case 0: 
          TowerMap.turrets[map.turretCount] = 
            new Tank(map, map.turretCount, side); break;
        case 1:
          TowerMap.turrets[map.turretCount] = 
            new CannonTower(map, map.turretCount, side); break;
        case 2:
          TowerMap.turrets[map.turretCount] = 
            new Tower2(map, map.turretCount, side); break;
        case 3:
          TowerMap.turrets[map.turretCount] = 
            new ArcherTower(map, map.turretCount, side); break;
        case 4:
          TowerMap.turrets[map.turretCount] = 
            new Archer(map, map.turretCount, side);
        }
        
        pools[type].push(map.turretCount);
        map.turretCount += 1;
      }
    }
  }
  


  public final int spawn(int type, int x, int y, boolean deduct)
  {
    if (type < 5) { int idx;
      // pop returns a negative value when the pool is empty, and spawn then returns -1.
      if ((idx = pools[type].pop()) >= 0) {
        if (TowerMap.turrets[idx].tryPlaceOn(x, y, deduct)) {
          return idx;
        }
        // The index goes back on its stack when placement fails, so pooled units are not lost.
        pools[type].push(idx);
        return -1;
      }
    } else if (map.turretCount < TowerMap.turrets.length) {
      switch (type) {
      case 10: 
        TowerMap.turrets[map.turretCount] = new Scout(map, map.turretCount, side);
        break;
      case 11: 
        TowerMap.turrets[map.turretCount] = new Mage(map, map.turretCount, side);
        break;
      case 12: 
        TowerMap.turrets[map.turretCount] = new Catapult(map, map.turretCount, side);
        break;
      case 13: 
        TowerMap.turrets[map.turretCount] = new Tower(map, map.turretCount, side);
        break;
      case 14: 
        // Only one type-14 unit is created while lastIndex is set.
        if (lastIndex >= 0) {
          return -1;
        }
        
        TowerMap.turrets[map.turretCount] = 
          new Turret(map, map.turretCount, side);
      }
      
      
      // Other type values build nothing and skip this; turretCount advances whatever tryPlaceOn
      // returns.
      if (TowerMap.turrets[map.turretCount] != null) {
        TowerMap.turrets[map.turretCount].tryPlaceOn(x, y, deduct);
        map.turretCount += 1;
        return map.turretCount - 1;
      }
    }
    return -1;
  }
  
  // Breadth-first walk from lastIndex, linking each friendly unit within 3 cells to the unit that reached it.
  public final void propagate() {
    int startIdx;
    if ((startIdx = lastIndex) < 0) {
      return;
    }
    
    // Clears links on all friendly units of level 10 or more, dead ones included, so links from
    // earlier runs are not kept.
    for (int i = 0; i < TowerMap.turrets.length; i++) {
      Unit u;
      if (((u = TowerMap.turrets[i]) != null) && 
        (u.level >= 10) && (u.owner == side)) {
        u.targetSlot = -1;
      }
    }
    // Marks the root as already linked before the search starts.
    TowerMap.turrets[startIdx].targetSlot = TowerMap.turrets[startIdx].unitId;
    
    int src = 0;int dst = 1;
    queues[0].push(lastIndex);
    
    int processed = 1;
    
    // Stops after a layer that linked no new unit.
    while (processed != 0) {
      processed = 0;
      
      for (int idx = queues[src].pop(); idx != -1; 
          idx = queues[src].pop()) {
        int minX = TowerMap.turrets[idx].gridPos.x - 3;
        int minY = TowerMap.turrets[idx].gridPos.y - 3;
        int maxX = TowerMap.turrets[idx].gridPos.x + 3;
        int maxY = TowerMap.turrets[idx].gridPos.y + 3;
        
        for (int gx = minX; gx <= maxX; gx++) {
          for (int gy = minY; gy <= maxY; gy++) {
            // Scans a 7 by 7 square of cells around the unit.
            int nIdx; if ((nIdx = TowerMap.getTowerIndex(gx, gy)) >= 0) {
              Unit n = TowerMap.turrets[nIdx];
              
              if ((n.owner == side) && (n.alive) && 
                (n.level >= 10) && (n.targetSlot < 0)) {
                TowerMap.turrets[nIdx].targetSlot = idx;
                queues[dst].push(nIdx);
                
                processed = 1;
              }
            }
          }
        }
      }
      
      // The queue just filled becomes the one read next.
      src = dst;
      dst = (dst == 0 ? 1 : 0);
    }
  }
}
