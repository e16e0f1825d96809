import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of the play field that campaign and network games rest on: the route check and effect timing. */
public class PlayFieldRulesTest {

    @Test
    public void aWindingRouteLongerThanHalfTheCellsIsFound() {
        // 7 by 5 cells, walls in columns 1, 3 and 5 leave a 22-step route from (0,0) to (6,0)
        TowerMap.mapBounds = new Rect(0, 0, 7, 5);
        TowerMap.tileFlags = new int[7][5];
        for (int y = 0; y < 4; y++) {
            TowerMap.tileFlags[1][y] = 4; // impassable
            TowerMap.tileFlags[3][y + 1] = 4;
            TowerMap.tileFlags[5][y] = 4;
        }
        LevelState side = new LevelState(0, true);
        side.distances = new int[7][5];
        side.setStart(0, 0);
        side.addMarker(6, 0);
        assertTrue(side.isSolvable());
        assertEquals(22, side.distances[6][0]);

        TowerMap.tileFlags[6][1] = 4; // the last turn closed
        assertFalse(side.isSolvable());
    }

    @Test
    public void aTimedEffectAdvancesItsFramesOnceATick() {
        Effect2 effect = new Effect2(0);
        effect.start(0, 3, 0, 0);
        for (int i = 0; i < 60; i++) {
            effect.update();
        }
        assertEquals(0, effect.frame);
        effect.update();
        assertEquals(1, effect.frame);
        for (int i = 0; i < 60; i++) {
            effect.update();
        }
        assertEquals(2, effect.frame);
        assertTrue(effect.active);
    }
}
