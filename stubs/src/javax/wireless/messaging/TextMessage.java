// Stand-in for the JSR-120 messaging API, compile-time only: the phone's runtime provides the real javax.wireless.messaging (MicroEmulator from Maven Central does not); never packaged.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
