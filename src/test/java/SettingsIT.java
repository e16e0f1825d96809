import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Exit's No returns to the main menu; Yes ends the MIDlet and saves the settings to the record store ('params'); the next start of
 * the MIDlet reads them back. The record stores are files in a temp dir (user.home), as the
 * emulator keeps them between runs; the second start loads the game's classes afresh, as a phone
 * does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsIT {

    private static int language;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        Emulator.startToMainMenu("file");
    }

    @Test
    public void a_exitNoReturnsThenYesSavesTheSettingsAndEndsTheMidlet() throws Exception {
        Emulator.choose(2);
        Emulator.waitForState(103);
        Emulator.choose(15); // the other language
        Emulator.choose(14); // highest detail
        language = GameState.settings[10];
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(101);
        Emulator.choose(5);
        Emulator.waitForState(105);
        Emulator.choose(25); // No
        Emulator.waitForState(101);
        assertTrue(Screen.running);
        RecordStore.deleteRecordStore("params"); // what exit writes is seen afresh
        Emulator.choose(5);
        Emulator.waitForState(105);
        assertEquals(24, CampaignMap.nodes[CampaignMap.selItem].action); // Yes
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet), 5000);
        assertFalse(Screen.running);
        byte[] stored = SaveData.readStore("params");
        assertNotNull(stored);
        assertEquals(language, MathUtil.bytesToInt(stored[40], stored[41], stored[42], stored[43]));
        assertEquals(3, MathUtil.bytesToInt(stored[36], stored[37], stored[38], stored[39]));
    }

    @Test
    public void b_settingsAreReadBackWhenTheMidletStartsAgain() throws Exception {
        String classes = new File(GameState.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--rms", "file", "--appclasspath", classes, "Midlet", "--propertiesjad", "target/game.jad"}));
        host.setDaemon(true);
        host.start();
        Emulator.waitFor("the MIDlet's second start", () -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            return current != null && current.getClass().getName().equals("Midlet") && !(current instanceof Midlet);
        }, 30000);
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Emulator.waitFor("the loading screen's prompt (1008)", () -> (int) get(loader, "GameState", "state") == 1008, 60000);
        int[] settings = (int[]) get(loader, "GameState", "settings");
        assertEquals(language, settings[10]);
        assertEquals(3, settings[9]);
        assertEquals(3, get(loader, "Screen", "detailLevel"));
        assertEquals(false, get(loader, "Screen", "autoPhase"));
        assertEquals(language == 1 ? "Как играть" : "How to play", ((String[][]) get(loader, "FontText", "lines"))[33][0]);
    }

    /** A static field of the game's classes of the second start. */
    private static Object get(ClassLoader loader, String className, String field) {
        try {
            return loader.loadClass(className).getField(field).get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
