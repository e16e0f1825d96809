/*
 * One key/value entry of a save blob, holding either a byte (type 0) or a string (type 1). writeTo
 * appends the key length, the key bytes, the type byte, and then either the byte or the string
 * length followed by the string bytes. The stream constructor reads that layout back and adds the
 * entry to the given vector.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RecordEntry {

    public String key;

    public byte byteValue;
    public String stringValue = "";
    public byte type;

    public RecordEntry(SaveData data, String key) {
        this.key = key;
    }

    public final void setString(String str) {
        this.type = 1;
        this.stringValue = str;
    }

    public final void setByte(byte bt) {
        this.type = 0;
        this.byteValue = bt;
    }

    public final void writeTo(ByteArrayOutputStream stream) {
        try {
            stream.write((byte) this.key.length());
            stream.write(this.key.getBytes());

            stream.write(this.type);

            if (this.type == 0) {
                stream.write(this.byteValue);
            } else if (this.type == 1) {
                stream.write((byte) this.stringValue.length());
                stream.write(this.stringValue.getBytes());
            }
        } catch (IOException e) {
        }
    }

    public RecordEntry(SaveData data, Vector vector, ByteArrayInputStream input) throws IOException {
        byte[] bytes;
        int length;

        length = input.read();

        // At the end of the stream, read returns -1, so this throw is what ends SaveData's load
        // loop after the last entry.
        if (length < 1) {
            throw new IOException();
        }

        bytes = new byte[length];
        input.read(bytes);

        this.key = new String(bytes);

        this.type = (byte) input.read();

        if (this.type == 0) {
            this.byteValue = (byte) input.read();
        } else if (this.type == 1) {
            bytes = new byte[input.read()];
            input.read(bytes);
            this.stringValue = new String(bytes);
        }

        // The entry joins the vector only after a complete read, so a read that fails partway adds
        // nothing.
        vector.addElement(this);
    }

}
