// Decodes standard base64 text (the encoding of TMX layer data) into bytes.
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Base64 {

    /**
     * Decodes length characters of data from offset. Decoding stops at the first '=', and any other
     * character outside the alphabet throws IOException.
     */
    public static byte[] decode(String data, int offset, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(length * 3 / 4);
        int bits = 0;
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            char c = data.charAt(i);
            int value;
            if (c >= 'A' && c <= 'Z') {
                value = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                value = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                value = c - '0' + 52;
            } else if (c == '+') {
                value = 62;
            } else if (c == '/') {
                value = 63;
            } else if (c == '=') {
                break;
            } else {
                throw new IOException("invalid base64 character");
            }
            // Four characters of six bits each make three bytes.
            bits = (bits << 6) | value;
            count++;
            if (count == 4) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                bits = 0;
                count = 0;
            }
        }
        // Two or three leftover characters hold one or two more bytes.
        if (count == 2) {
            out.write(bits >> 4);
        } else if (count == 3) {
            out.write(bits >> 10);
            out.write(bits >> 2);
        }
        return out.toByteArray();
    }
}
