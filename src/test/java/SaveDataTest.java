/*
 * Checks that values put into SaveData and saved come back through a fresh SaveData on the same
 * store name, that a second save keeps the values it did not change, and that an absent key or
 * store makes the getters throw.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaveData keeps the settings' keys in record 1 of a record store and reads them back. */
public class SaveDataTest {

    @BeforeClass
    public static void runtime() {
        Midp.init();
    }

    @Test
    public void valuesRoundTripThroughTheStoreAndASecondSaveOverwritesTheFirst() throws Exception {
        SaveData out = new SaveData("roundtrip", false);
        out.putLong("country", -1);
        out.putBoolean("need update", true);
        out.putLong("last update", 1704067200000L);
        out.save();
        SaveData in = new SaveData("roundtrip", true);
        // Saved with putLong yet read with getInt, so both getters must agree on small values.
        assertEquals(-1, in.getInt("country"));
        assertTrue(in.getBoolean("need update"));
        assertEquals(1704067200000L, in.getLong("last update"));

        // This instance read the store, so last update is carried into the second save unchanged.
        in.putLong("country", 3);
        in.putBoolean("need update", false);
        in.save();
        SaveData again = new SaveData("roundtrip", true);
        assertEquals(3, again.getInt("country"));
        assertFalse(again.getBoolean("need update"));
        assertEquals(1704067200000L, again.getLong("last update"));
    }

    @Test
    public void aMissingKeyOrStoreThrowsInsteadOfGivingADefault() {
        SaveData s = new SaveData("missing-key", false);
        s.putLong("country", 1);
        s.save();
        SaveData in = new SaveData("missing-key", true);
        // Only country was saved, so both keys read here are absent.
        assertThrows(Exception.class, () -> in.getInt("last update"));
        assertThrows(Exception.class, () -> in.getBoolean("need update"));
        SaveData none = new SaveData("no-such-store", true);
        assertThrows(Exception.class, () -> none.getLong("country"));
    }
}
