import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The parts of MicroEmulator's MIDP runtime that unit tests need, without starting the emulator:
 * Image.createImage reads the game's images from the class path, and RecordStore keeps its stores
 * in memory.
 */
final class Midp {

    private static boolean ready;

    private Midp() {
    }

    static synchronized void init() {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setNumColors(65536);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new Color(0xffffff));
        display.setForegroundColor(new Color(0));
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Midp.class.getClassLoader(),
            new Class[] {Device.class}, (p, m, a) -> m.getName().equals("getDeviceDisplay") ? display : null));
        // images are read through the current MIDlet's class loader
        MIDletBridge.setCurrentMIDlet(new Midlet());
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Midp.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? stores : null));
        ready = true;
    }
}
