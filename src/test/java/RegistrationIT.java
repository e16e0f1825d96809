/*
 * Exercises the unregistered game's registration paths in the emulator, checking settings, the
 * stored params record and LicenseChecker's key words. start launches the key server as a child
 * process and reads its first line to confirm it is up. Later lines go to a daemon reader, so
 * keyServerLog holds only what follows that line. Tests run in name order: test a stores the
 * country that b and c rely on, and d stops the key server partway, leaving it down for e.
 * unregisteredMenu is the common end check.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Registration while unregistered, through the menus: the country list from the JAD's records,
 * the registration SMS (no messaging API here, so it fails: unpaid), a wrong key on the on-screen
 * keyboard, key restore against the stand-in key server (always refuses) and the pause menu's
 * bonus purchase. Each test begins and ends at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationIT {

    private static Process keyServer;
    /**
     * Filled by the reader thread and read by test d, hence synchronized.
     */
    private static final List<String> keyServerLog = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception {
        String root = System.getProperty("project.root", ".");
        // Uses the running JVM's own java binary.
        String java = System.getProperty("java.home") + "/bin/java";
        keyServer = new ProcessBuilder(java, "stubs/KeyServer.java", "8080").directory(new File(root))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(keyServer.getInputStream()));
        // Read synchronously before the thread starts, so this line never reaches keyServerLog.
        String first = out.readLine();
        assertTrue("the key server did not start: " + first, first != null && first.startsWith("KeyServer"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    keyServerLog.add(line);
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        Emulator.startToMainMenu();
    }

    @AfterClass
    public static void stop() {
        keyServer.destroy();
    }

    private static void back(int toState) {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(toState);
    }

    private static boolean unregisteredMenu() {
        // Unregistered here means the main menu shows both items 48 and 50, and settings[15]
        // differs from settings[11].
        return GameState.state == 101 && CampaignMap.findItem(48) != null && CampaignMap.findItem(50) != null
                && GameState.settings[15] != GameState.settings[11];
    }

    @Test
    public void a_countryChosenIsStoredAndRegistrationScreenShowsNumberAndKeyWord() {
        Emulator.choose(48); // Register; no country chosen yet
        Emulator.waitForState(112);
        assertEquals(2, CampaignMap.nodes.length);
        assertEquals("Testland", CampaignMap.nodes[0].text);
        assertEquals("Exampleland", CampaignMap.nodes[1].text);
        // DOWN moves to the second country, which FIRE then picks.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE); // action 60
        Emulator.waitForState(113);
        assertEquals(1, GameState.settings[8]);
        byte[] stored = SaveData.readStore("params");
        // The chosen index 1 is also written into the params record at bytes 32 to 35.
        assertEquals(1, MathUtil.bytesToInt(stored[32], stored[33], stored[34], stored[35]));
        String keyWord = LicenseChecker.keyWordOne;
        assertTrue(keyWord, keyWord.startsWith("REG "));
        assertTrue(keyWord, keyWord.indexOf(LicenseChecker.encodeLetters("1000101")) > 0); // product 10001, word 1
        assertTrue(keyWord, keyWord.endsWith(" " + LicenseChecker.encodeLetters(GameState.phoneId)));
        // The screen's label must carry the number, the key word and the country name.
        assertTrue(CampaignMap.label, CampaignMap.label.indexOf("03030") >= 0);
        assertTrue(CampaignMap.label, CampaignMap.label.indexOf(keyWord) >= 0);
        assertTrue(CampaignMap.label, CampaignMap.label.indexOf("Exampleland") >= 0);
        back(101);
    }

    @Test
    public void b_registrationSmsFailsToSendAndTheGameStaysUnregistered() {
        // A snapshot to prove that the failed send changed none of settings[11] to [18].
        int[] before = GameState.settings.clone();
        Emulator.choose(48); // the stored country leads straight to 113
        Emulator.waitForState(113);
        Emulator.choose(40);
        Emulator.waitForState(101);
        assertNull(GameState.loadTask);
        // The key word is kept as the registration code even though the send failed.
        assertEquals(LicenseChecker.keyWordOne, GameState.registrationCode);
        for (int i = 11; i <= 18; i++) {
            assertEquals(before[i], GameState.settings[i]);
        }
        assertTrue(unregisteredMenu());
    }

    @Test
    public void c_wrongKeyTypedByKeysAndPointerIsRefused() {
        Emulator.choose(48);
        Emulator.waitForState(113);
        Emulator.choose(47);
        Emulator.waitForState(116);
        // The key's first six hex digits must differ from the device's (settings[11], [12]).
        boolean ones = LicenseChecker.parseKey("111111", 15) != GameState.settings[11];
        // If six "1"s would match the device, the cursor first moves right to "2", so the key
        // never equals it. FIRE then adds the first digit.
        Emulator.key(ones ? Emulator.FIRE : Emulator.RIGHT); // cursor at '1', or '2'
        if (!ones) {
            Emulator.key(Emulator.FIRE);
        }
        // Six more presses give seven digits; the tap below adds the eighth.
        for (int i = 0; i < 6; i++) {
            Emulator.key(Emulator.FIRE);
        }
        int[] select = centreOfCell(2, 0); // the touch panel's select cell
        Emulator.tap(select[0], select[1]);
        String key = ones ? "11111111" : "22222222";
        assertEquals(key, InputPanel.inputText);
        // The clear key removes the last digit, leaving seven.
        Emulator.key(-8); // the phone's clear key
        assertEquals(key.substring(1), InputPanel.inputText);
        // This tap restores the eighth digit, so the key is whole again.
        Emulator.tap(select[0], select[1]);
        int[] down = centreOfCell(1, 1); // the touch panel's down cell
        Emulator.tap(down[0], down[1]); // slot 11 or 12
        Emulator.tap(down[0], down[1]); // slot 21 or 22
        // Moves right until the cursor reaches slot 30, in at most ten steps.
        for (int i = 0; i < 10 && cursor() != 30; i++) {
            Emulator.key(Emulator.RIGHT);
        }
        Emulator.key(Emulator.FIRE); // slot 30: submit
        assertEquals(116, GameState.state);
        // The typed key is parsed into settings[15] and [18] even though it is refused.
        assertEquals(LicenseChecker.parseKey(key, 15), GameState.settings[15]);
        assertEquals(LicenseChecker.parseKey(key, 18), GameState.settings[18]);
        assertNotEquals(GameState.settings[11], GameState.settings[15]);
        // The refusal message is shown as the screen's label.
        assertEquals(InputPanel.message, CampaignMap.label);
        back(113);
        back(101);
        assertTrue(unregisteredMenu());
    }

    @Test
    public void d_keyRestoreIsPostedToTheKeyServerAndItsRefusalShown() throws Exception {
        Emulator.choose(50);
        Emulator.waitForState(117);
        Emulator.choose(52); // no phone number entered yet: stays
        Emulator.pause(300);
        assertEquals(117, GameState.state);
        enterPhoneNumber();
        Emulator.choose(52);
        Emulator.waitForState(121);
        // The key server's refusal arrives as the stats result.
        assertEquals("REFUSED", NetworkClient.statsResult);
        Emulator.waitFor("the key server's log", () -> keyServerLog.size() > 0, 5000);
        // The first logged line shows the POST path and its jcode parameter.
        assertTrue(keyServerLog.get(0), keyServerLog.get(0).startsWith("POST /kr/kr.php?jcode=1"));
        assertNotEquals(GameState.settings[11], GameState.settings[15]);
        back(117);

        // with nothing listening the request ends empty: the no-connection screen
        keyServer.destroy();
        // Waiting for the exit makes sure nothing listens on port 8080 before the retry.
        keyServer.waitFor();
        enterPhoneNumber();
        Emulator.choose(52);
        Emulator.waitForState(119);
        back(117);
        back(101);
        assertTrue(unregisteredMenu());
    }

    @Test
    public void e_pauseMenuOffersNoBonusPurchaseWhileUnregistered() {
        // settings[6] must not change while the pause menu is shown.
        int bonus = GameState.settings[6];
        Emulator.choose(1);
        Emulator.waitForState(102);
        Emulator.choose(6);
        Emulator.waitForState(111);
        Emulator.choose(8);
        Emulator.waitForState(1);
        Emulator.key(Emulator.SOFT_RIGHT); // pause
        Emulator.waitForState(9);
        assertNotNull(CampaignMap.findItem(42)); // call a bonus wave
        assertNull(CampaignMap.findItem(41)); // buy bonus waves: registered players only
        assertEquals(bonus, GameState.settings[6]);
        Emulator.choose(35); // main menu
        Emulator.waitForState(10);
        Emulator.choose(36); // yes
        Emulator.waitForState(101);
    }

    private static void enterPhoneNumber() throws Exception {
        Emulator.key(Emulator.UP);
        // UP moves onto the phone-number entry, action 51, which opens the input dialog.
        Emulator.choose(51);
        Emulator.waitFor("the input dialog", () -> GameState.dialog != null && GameState.dialog.isShowing(), 10000);
        Form form = (Form) GameMidlet.display.getCurrent();
        ((TextField) form.get(0)).setString("5550100");
        Field ok = TextInputScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        GameState.dialog.commandAction((Command) ok.get(GameState.dialog), form);
        // The entry shows the number once the dialog's result is applied.
        Emulator.waitFor("the phone number on the entry", () -> "5550100".equals(CampaignMap.findItem(51).text), 10000);
    }

    private static int[] centreOfCell(int col, int row) {
        // The touch panel is centred, with its left 82 px left of the middle and its top 110 px
        // above the bottom. Cells are 55 px apart and a cell's centre is 27 px in. On a 240x320
        // screen, cell (2,0) is at (38+110+27, 210+27) = (175, 237).
        int left = (Screen.screenWidth >> 1) - 82;
        int top = Screen.screenHeight - 110;
        return new int[] {left + 55 * col + 27, top + 55 * row + 27};
    }

    private static int cursor() {
        try {
            // cursor is a private static field of InputPanel, so it is read by reflection.
            Field f = InputPanel.class.getDeclaredField("cursor");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
