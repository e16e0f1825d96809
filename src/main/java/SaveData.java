/*
 * Keeps a named list of key/value entries in memory and stores them all as one serialized blob in
 * record 1 of an RMS record store. Loading parses entries from that record until one fails; save
 * rewrites the whole list. Typed putters and getters go through findRecord's linear key search:
 * longs are kept as decimal text and booleans as bytes 0 or 1, and getters throw when the key is
 * absent. readStore and writeStore copy raw bytes in and out of record 1 of any named store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SaveData {

    private String storeName;
    private Vector records;

    public SaveData(String name, boolean load) {
        storeName = name;

        records = new Vector();

        if (load) {
            RecordStore store;

            ByteArrayInputStream stream;
            try {
                // With false, a missing store throws, so loading an absent save leaves records
                // empty.
                store = RecordStore.openRecordStore(storeName, false);
                stream = new ByteArrayInputStream(store.getRecord(1));
                store.closeRecordStore();
            } catch (Exception e) {
                return;
            }
            try {
                // The loop has no exit of its own; it stops when RecordEntry throws at the end of
                // the data, and that exception is caught.
                while (true) {
                    new RecordEntry(this, records, stream);
                }
            } catch (Exception e) {
            }
        }
    }

    public final void save() {
        RecordStore store = null;
        try {
            RecordEntry record;
            store = RecordStore.openRecordStore(storeName, true);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            for (int i = 0; i < records.size(); i++) {
                record = (RecordEntry) records.elementAt(i);
                record.writeTo(stream);
            }

            stream.flush();

            // A next ID of 1 means the store holds no record yet, so the first save adds record 1
            // and later saves overwrite it.
            if (store.getNextRecordID() == 1) {
                store.addRecord(stream.toByteArray(), 0, stream.size());
            } else {
                store.setRecord(1, stream.toByteArray(), 0, stream.size());
            }

            store.closeRecordStore();
            stream.close();
        } catch (Exception ignored) {
            // a failed write still closes the store
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    public final void clear() {
        try {
            records.removeAllElements();
            records = null;
        } catch (Exception ignored) {
        }
    }

    public final void putLong(String key, long value) {
        // Longs are stored as decimal text, so getInt on the same key works while the value fits
        // in an int; 5000000000 would make getInt throw.
        putString(key, value + "");
    }

    private void putString(String key, String value) {
        RecordEntry data = this.findRecord(key, true);
        data.setString(value);
    }

    public final void putBoolean(String key, boolean value) {
        RecordEntry data = this.findRecord(key, true);
        if (value) {
            data.setByte((byte) 1);
        } else {
            data.setByte((byte) 0);
        }
    }

    private byte getByte(String key) throws SaveError, Exception {
        RecordEntry record = this.findRecord(key, false);
        if (record == null) {
            throw new Exception() {};
        }
        return record.byteValue;
    }

    public final int getInt(String key) throws SaveError, Exception {
        return Integer.parseInt(this.getString(key));
    }

    public final long getLong(String key) throws SaveError, Exception {
        return Long.parseLong(this.getString(key));
    }

    public final boolean getBoolean(String key) throws SaveError, Exception {
        byte bt = this.getByte(key);
        // Only byte 1 reads as true; any other stored byte reads as false.
        if (bt == 1) {
            return true;
        }
        return false;
    }

    private String getString(String key) throws SaveError, Exception {
        RecordEntry record = this.findRecord(key, false);
        if (record == null) {
            throw new Exception() {};
        }
        return record.stringValue;
    }

    private RecordEntry findRecord(String key, boolean create) {
        for (int i = 0; i < records.size(); i++) {
            RecordEntry record = (RecordEntry) records.elementAt(i);
            // Putters reuse an existing entry, so they never add a second entry with the same key;
            // if loaded data holds duplicates, the first one wins.
            if (record.key.equals(key)) {
                return record;
            }
        }
        if (create) {
            RecordEntry newRecord = new RecordEntry(this, key);
            records.addElement(newRecord);
            return newRecord;
        }
        return null;
    }

    public static byte[] readStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] bytes = store.getRecord(1);
            store.closeRecordStore();
            return bytes;
        } catch (Exception e) {
            // Any failure, such as a missing store or a missing record 1, returns null.
            return null;
        }
    }

    public static void writeStore(String name, byte[] bytes) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);

            if (store.getNextRecordID() == 1) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
