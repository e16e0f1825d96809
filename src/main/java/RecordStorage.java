/*
 * Keeps a list of keyed string or byte entries, stored as one serialized blob in record 1 of a
 * named RMS record store. With autoOpen, the constructor reads that blob and parses entries until
 * the stream runs out; verify then recomputes a checksum and discards everything unless it matches
 * the stored ' ' entry. save stamps the time under 't', stores the checksum under ' ', and writes
 * all entries in list order. Getters throw when a key is missing, setters create missing entries,
 * and readBytes and writeBytes give raw access to record 1 of any store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private String name;
    private Vector records;

    /**
     * A missing store (opened without creating) or an unreadable record leaves the list empty.
     */
    public RecordStorage(String recordName, boolean autoOpen) {
        this.name = recordName;
        this.records = new Vector();
        if (autoOpen) {
            RecordStore store;
            ByteArrayInputStream byteStream;
            try {
                store = RecordStore.openRecordStore(this.name, false);
                byteStream = new ByteArrayInputStream(store.getRecord(1));
                store.closeRecordStore();
            } catch (Exception error) {
                return;
            }

            try {
                // Parsing ends at the first exception, normally StoreEntry finding no key length
                // at the end of the stream; an empty result skips verify.
                while (true) {
                    new StoreEntry(this, this.records, byteStream);
                }
            } catch (Exception error) {
                if (this.records.size() > 0) {
                    this.verify();
                }
            }
        }
    }

    private void clearRecords() {
        this.records.removeAllElements();
    }

    /**
     * The checksum pair is added only when there is something to save.
     */
    public final void save() {
        if (this.records.size() > 0) {
            this.writeChecksum();
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.name, true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (int i = 0; i < this.records.size(); ++i) {
                ((StoreEntry) this.records.elementAt(i)).write(output);
            }
            output.flush();
            // A store with no records yet gets record 1 added; otherwise record 1 is replaced.
            if (store.getNextRecordID() == 1) {
                store.addRecord(output.toByteArray(), 0, output.size());
            } else {
                store.setRecord(1, output.toByteArray(), 0, output.size());
            }
            store.closeRecordStore();
            output.close();
        } catch (Exception error) {
            // ignored, but the store is closed
            try {
                // If opening failed, store is null, and the exception from this close is absorbed
                // by the inner catch.
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    /**
     * Drops the list; since records becomes null, this object cannot be used afterwards.
     */
    public final void close() {
        try {
            this.records.removeAllElements();
            this.records = null;
        } catch (Exception error) {
            // ignored
        }
    }

    /**
     * Stores decimal text, so 42 becomes "42", which getLong and getInt parse back.
     */
    public final void setLong(String key, long value) {
        this.setString(key, "" + value);
    }

    public final void setString(String key, String value) {
        this.findEntry(key, true).setStringValue(value);
    }

    /**
     * Booleans are byte entries holding 1 or 0, and getBoolean treats only 1 as true.
     */
    public final void setBoolean(String key, boolean value) {
        StoreEntry entry = this.findEntry(key, true);
        if (value) {
            entry.setByteValue((byte) 1);
        } else {
            entry.setByteValue((byte) 0);
        }

    }

    private byte getByte(String key) throws StoreException, Exception {
        StoreEntry entry;
        if ((entry = this.findEntry(key, false)) == null) {
            throw new Exception() {
            };
        } else {
            return entry.byteValue;
        }
    }

    /**
     * Parses the string value, so a byte entry, whose string is empty, throws
     * NumberFormatException.
     */
    public final int getInt(String key) throws StoreException, Exception {
        return Integer.parseInt(this.getString(key));
    }

    public final long getLong(String key) throws StoreException, Exception {
        return Long.parseLong(this.getString(key));
    }

    public final boolean getBoolean(String key) throws StoreException, Exception {
        return this.getByte(key) == 1;
    }

    public final String getString(String key) throws StoreException, Exception {
        StoreEntry entry;
        if ((entry = this.findEntry(key, false)) == null) {
            throw new Exception() {
            };
        } else {
            return entry.stringValue;
        }
    }

    /**
     * Linear search by key. With createIfMissing, a new empty entry is appended, so it comes last
     * in both the saved order and the checksum.
     */
    private StoreEntry findEntry(String key, boolean createIfMissing) {
        for (int i = 0; i < this.records.size(); ++i) {
            StoreEntry entry;
            if ((entry = (StoreEntry) this.records.elementAt(i)).key.equals(key)) {
                return entry;
            }
        }
        if (createIfMissing) {
            StoreEntry newEntry = new StoreEntry(this, key);
            this.records.addElement(newEntry);
            return newEntry;
        } else {
            return null;
        }
    }

    /**
     * Returns record 1 of the named store, or null if the store or the record is missing.
     */
    public static byte[] readBytes(String name) {
        try {
            RecordStore store;
            byte[] data = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception error) {
            return null;
        }
    }

    public static void writeBytes(String name, byte[] data) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNextRecordID() == 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception error) {
            // ignored
        }
    }

    private static String prefix() {
        return "";
    }

    /**
     * Time stamp from the last save, or a single space if there is none.
     */
    private String lastTime() {
        try {
            return this.getString("t");
        } catch (Exception error) {
            return " ";
        }
    }

    public static String getPrefix() {
        return prefix();
    }

    /**
     * The key is the prefix plus the saved time, and the data joins the values of all entries
     * except ' ' (the 't' time included) in list order. The result has as many bytes as the key,
     * and keyPos wraps to 0 at the key length while i runs over the data.
     */
    private String checksum() {
        String key = prefix() + this.lastTime();
        String data = "";

        for (int i = 0; i < this.records.size(); ++i) {
            StoreEntry entry;
            if (!(entry = (StoreEntry) this.records.elementAt(i)).key.equals(" ")) {
                data = data + StoreEntry.entryValue(entry);
            }
        }

        byte[] keyBuf = key.getBytes();
        byte[] dataBuf = data.getBytes();
        byte[] result = new byte[keyBuf.length];
        int keyPos = 0;

        for (int i = 0; i < dataBuf.length; ++i) {
            result[keyPos] = (byte) (keyBuf[keyPos] + dataBuf[keyPos] + keyPos - i);
            ++keyPos;
            if (keyPos == keyBuf.length) {
                keyPos = 0;
            }
        }

        return new String(result);
    }

    /**
     * The time must be set first because checksum reads 't'.
     */
    private void writeChecksum() {
        this.setString("t", "" + System.currentTimeMillis());
        this.setString(" ", this.checksum());
    }

    /**
     * A mismatch or a missing ' ' entry clears all loaded entries.
     */
    private void verify() {
        try {
            if (this.checksum().equals(this.getString(" "))) {
                return;
            }
        } catch (Exception error) {
            // ignored
        }
        this.clearRecords();
    }
}
