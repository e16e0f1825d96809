// Stand-in for the JSR-120 messaging API, compile-time only: the phone's runtime provides the real javax.wireless.messaging (MicroEmulator from Maven Central does not); never packaged.
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
