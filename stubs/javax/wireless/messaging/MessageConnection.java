// Stand-in for the Wireless Messaging API (JSR 120), which no package registry serves:
// only the members that the game calls.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Declares only these; the JSR 120 interface also has receiving and binary messages.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
