/*
 * Drives the game in MicroEmulator through Emulator to check the main menu: key moves, the Play
 * sub-menu and its back key, and pointer taps on an entry. start launches the program once for the
 * whole class. Each test returns to state 101, because the test order is not fixed and either test
 * may run first from there.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The program starts in the emulator from its JAD and its main menu answers keys and pointer taps. */
public class MainMenuIT {

    @BeforeClass
    public static void start() {
        Emulator.startToMainMenu();
    }

    @Test
    public void startsToMainMenuMovesSelectionOpensSubMenuAndReturnsWithBack() {
        assertNotNull(CampaignMap.nodes);
        int first = CampaignMap.selItem;
        Emulator.key(Emulator.DOWN);
        assertEquals(first + 1, CampaignMap.selItem);
        Emulator.key(Emulator.UP);
        assertEquals(first, CampaignMap.selItem);
        Emulator.key(Emulator.FIRE); // Play
        Emulator.waitForState(102);
        // the second entry centres the view on (220, 220), within the scroll bounds
        Emulator.key(Emulator.DOWN);
        Emulator.waitFor("the view to settle", () -> !Camera.isMoving(), 5000);
        // The expected left edge is 220 less half the screen width, kept within the bounds; on a
        // 240-wide screen that is 100 unless the bounds cut it.
        assertEquals(Math.max(Camera.bounds.left, Math.min(Camera.bounds.right, 220 - Screen.screenWidth / 2)), Camera.viewRect.left);
        assertEquals(Math.max(Camera.bounds.top, Math.min(Camera.bounds.bottom, 220 - Screen.screenHeight / 2)), Camera.viewRect.top);
        Emulator.key(Emulator.SOFT_RIGHT); // back
        Emulator.waitForState(101);
    }

    @Test
    public void tapSelectsAnEntrySecondTapOpensItAndTheBackCornerReturns() {
        // Until the scroll reaches its target, gridTop plus the item's y is not where the entry is
        // drawn, and the tap would miss it.
        Emulator.waitFor("the menu to settle", () -> CampaignMap.gridTop == CampaignMap.targetScroll, 5000);
        MenuItem options = CampaignMap.findItem(2);
        int y = CampaignMap.gridTop + options.y;
        Emulator.tap(options.x, y);
        Emulator.pause(100);
        // The first tap only selects the entry: the state is still the main menu.
        assertSame(options, CampaignMap.nodes[CampaignMap.selItem]);
        assertEquals(101, GameState.state);
        Emulator.tap(options.x, y);
        Emulator.waitForState(103);
        Emulator.tap(Screen.screenWidth - 10, Screen.screenHeight - 10); // bottom-right corner: back
        Emulator.waitForState(101);
    }
}
