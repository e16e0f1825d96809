/*
 * One keyed value in a RecordStorage list, either a byte (type 0) or a string (type 1), together
 * with its binary form: key length byte, key bytes, type byte, then the byte value, or a length
 * byte and the string bytes. The reading constructor parses one entry from a stream and appends
 * itself to the given list, and write produces the same layout. entryValue gives the value as text
 * for RecordStorage's checksum.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class StoreEntry {
    public String key;
    public String stringValue = "";
    public byte byteValue;
    public byte type;

    public StoreEntry(RecordStorage owner, String key) {
        this.key = key;
    }

    public final void setStringValue(String s) {
        this.type = 1;
        this.stringValue = s;
    }

    public final void setByteValue(byte b) {
        this.type = 0;
        this.byteValue = b;
    }

    /**
     * Lengths are written as a single byte, so keys and values must fit in 255 bytes to read back;
     * the key length is its character count. Types other than 0 and 1 write no value.
     */
    public final void write(ByteArrayOutputStream output) {
        try {
            output.write((byte) this.key.length());
            output.write(this.key.getBytes());
            output.write(this.type);
            if (this.type == 0) {
                output.write(this.byteValue);
            } else if (this.type == 1) {
                byte[] value = this.stringValue.getBytes();
                output.write((byte) value.length);
                output.write(value);
            }
        } catch (IOException ioError) {
            // ignored
        }
    }

    /**
     * read() returns -1 at the end of the stream, so a length below 1 ends RecordStorage's parsing
     * loop with an IOException.
     */
    public StoreEntry(RecordStorage owner, Vector records, ByteArrayInputStream input) throws IOException {
        int keyLen = input.read();
        if (keyLen < 1) throw new IOException();
        byte[] keyBytes = new byte[keyLen];
        input.read(keyBytes);
        this.key = new String(keyBytes);

        this.type = (byte)input.read();
        if (this.type == 0) {
            this.byteValue = (byte)input.read();
        } else if (this.type == 1) {
            int valLen = input.read();
            byte[] valBytes = new byte[valLen];
            input.read(valBytes);
            this.stringValue = new String(valBytes);
        }
        records.addElement(this);
    }

    /**
     * Byte values become decimal text, so 1 gives "1"; unknown types give an empty string.
     */
    private String getValue() {
        if (this.type == 0) {
            return "" + this.byteValue;
        } else {
            return this.type == 1 ? this.stringValue : "";
        }
    }

    public static String entryValue(StoreEntry entry) {
        return entry.getValue();
    }
}
