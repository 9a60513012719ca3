/*
 * Sends one text message to a given number through the Wireless Messaging API and is run on its
 * own thread. Only after a send that does not throw does it credit the canvas through addMoney.
 */
import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

public final class SmsSender2 implements Runnable {

    private MessageConnection connection;
    private MainCanvas canvas;
    private String messageText;
    private TextMessage message;
    private String phoneNumber;

    public SmsSender2(final String messageText, final String phoneNumber, final MainCanvas canvas) {
        this.message = null;
        this.canvas = canvas;
        this.messageText = messageText;
        this.phoneNumber = phoneNumber;
    }

    public final void run() {
        try {
            this.connection = (MessageConnection) Connector.open("sms://" + this.phoneNumber);
            this.message = (TextMessage) this.connection.newMessage("text");
            this.message.setPayloadText(this.messageText);
            this.connection.send(this.message);
            if (this.canvas != null) {
                // A failed open or send jumps to the empty catch, so no money is added in that
                // case.
                this.canvas.addMoney();
                this.canvas.notify();
            }
            this.connection.close();
        }
        catch (Exception ex) {
        }
        finally {
            // The connection is closed here on every path, including after a failure, and errors
            // from close are ignored.
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            }
            catch (IOException ex2) {}
        }
    }
}
