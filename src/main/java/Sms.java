// Premium SMS (billing): sends one text message through the phone's messaging API (JSR-120) on its own thread.
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class Sms implements Runnable {
    // 0 while sending, 1 cancelled or failed, 2 sent
    public volatile int result = 0;
    private final String number;
    private final String text;

    public Sms(String number, String text) {
        this.number = number;
        this.text = text;
        new Thread(this).start();
    }

    // Only a send that returns sets 2; any failure, including a runtime without the messaging API, sets 1.
    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            // Typed as the API declares them, so loading Sms needs none of the messaging classes.
            Message message = connection.newMessage(MessageConnection.TEXT_MESSAGE);
            ((TextMessage) message).setPayloadText(text);
            connection.send(message);
            result = 2;
        } catch (Throwable t) {
            result = 1;
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Throwable t) {
            }
        }
    }
}
