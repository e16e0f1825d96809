import static org.junit.Assert.*;

import org.junit.Test;

/** The program starts in the emulator from its JAD and its main menu answers keys. */
public class MainMenuIT {

    @Test
    public void startsToMainMenuMovesSelectionOpensSubMenuAndReturnsWithBack() {
        Emulator.startToMainMenu();
        assertNotNull(CampaignMap.nodes);
        int first = CampaignMap.selItem;
        Emulator.key(Emulator.DOWN);
        assertEquals(first + 1, CampaignMap.selItem);
        Emulator.key(Emulator.UP);
        assertEquals(first, CampaignMap.selItem);
        Emulator.key(Emulator.FIRE); // Play
        Emulator.waitForState(102);
        Emulator.key(Emulator.SOFT_RIGHT); // back
        Emulator.waitForState(101);
    }
}
