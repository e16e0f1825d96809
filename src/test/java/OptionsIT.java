/*
 * Walks the main menu's options, help, more-games and pause paths in the emulator. Each test
 * chooses menu actions and then checks GameState, FontText, CampaignMap and Screen. Every test
 * leaves through back or the quit dialog, so the next one finds the main menu that start reached.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * The main menu's other screens: options (language, detail level, help pages), more games, and
 * the pause when the canvas is hidden. Each test begins and ends at the main menu.
 */
public class OptionsIT {

    @BeforeClass
    public static void start() {
        Emulator.startToMainMenu();
    }

    private static void choose(int action) {
        Emulator.choose(action); // returns once the action ran (the language switch takes 3 s)
    }

    /**
     * Presses the right soft key, then waits for the given state.
     */
    private static void back(int toState) {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(toState);
    }

    @Test
    public void languageEntrySwitchesTextsToTheOtherColumnAndBack() {
        choose(2);
        Emulator.waitForState(103);
        // settings[10] holds the language as 0 or 1; one choice flips it to 1 - before.
        int before = GameState.settings[10];
        choose(15);
        assertEquals(1 - before, GameState.settings[10]);
        assertEquals(before == 0 ? "Как играть" : "How to play", FontText.lines[33][0]);
        // The entry's image follows the language: 117 after switching away from 0, and 118
        // otherwise.
        assertEquals(before == 0 ? 117 : 118, CampaignMap.nodes[0].imageId);
        choose(15);
        assertEquals(before, GameState.settings[10]);
        assertEquals(before == 0 ? "How to play" : "Как играть", FontText.lines[33][0]);
        back(101);
    }

    @Test
    public void detailEntryStepsThroughFourLevelsAndAutomaticAndStoresIt() {
        choose(2);
        Emulator.waitForState(103);
        int[] images = {113, 114, 115, 116, 112};
        int[] levels = {3, 2, 1, 0, -1};
        // Steps until the automatic image 112 shows, whatever level an earlier run stored.
        while (CampaignMap.nodes[1].imageId != 112) { // start from automatic
            choose(14);
        }
        // From automatic, each choice moves one step: 113 with level 3 down to 116 with level 0,
        // then 112 with -1. Level -1 sets autoPhase and leaves detailLevel unchecked.
        for (int i = 0; i < images.length; i++) {
            choose(14);
            assertEquals(images[i], CampaignMap.nodes[1].imageId);
            assertEquals(levels[i], GameState.settings[9]);
            assertEquals(levels[i] < 0, Screen.autoPhase);
            if (levels[i] >= 0) {
                assertEquals(levels[i], Screen.detailLevel);
            }
        }
        choose(14); // highest
        back(101);
        choose(2); // the options screen shows the stored value when opened again
        Emulator.waitForState(103);
        assertEquals(113, CampaignMap.nodes[1].imageId);
        back(101);
    }

    @Test
    public void helpEntryOpensHelpScreenWhoseEntriesOpenPagesAndBackReturns() {
        choose(2);
        Emulator.waitForState(103);
        choose(3);
        Emulator.waitForState(104);
        choose(18);
        Emulator.waitForState(109);
        back(104);
        back(103);
        back(101);
    }

    @Test
    public void moreGamesLinkGoesToPlatformRequestAndTheGameStays() {
        List<String> messages = new ArrayList<>();
        // The emulator reports the platform request as a message, and this listener collects its
        // text.
        Message.addListener((level, title, text, error) -> messages.add(text));
        choose(4);
        Emulator.waitForState(106);
        choose(20);
        Emulator.waitFor("the platform's answer", () -> !messages.isEmpty(), 5000);
        assertTrue(messages.get(0), messages.get(0).endsWith("http://m.games-one.example"));
        assertEquals(106, GameState.state);
        assertTrue(Screen.running);
        back(101);
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndShowingItResumes() {
        choose(1); // Play
        Emulator.waitForState(102);
        choose(6); // campaign
        Emulator.waitForState(111);
        choose(8); // chapter 1
        Emulator.waitForState(1);
        // Calling hideNotify directly acts as the phone hiding the canvas.
        GameMidlet.canvas.hideNotify();
        Emulator.waitForState(9); // the game's menu
        assertTrue(MathUtil.paused);
        GameMidlet.canvas.showNotify();
        // showNotify clears the pause, but the game's menu stays until continue is chosen.
        assertFalse(MathUtil.paused);
        choose(34); // continue
        Emulator.waitForState(1);
        back(9);
        choose(35); // main menu
        Emulator.waitForState(10);
        choose(36); // yes
        Emulator.waitForState(101);
    }
}
