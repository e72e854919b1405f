package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The "sms://" protocol for MicroEmulator in the tests: it answers unpaid (the connection can't
 * be opened) unless a test sets paid.
 */
public class Connection implements ConnectionImplementation {
    /**
     * Static, so it keeps its value from one test to the next within the same JVM.
     */
    public static boolean paid;
    public static int sent;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new TextMessage() {
                    // The text is dropped, so tests can only count sends.
                    public void setPayloadText(String text) {
                    }
                };
            }

            public void send(Message message) {
                // Only counted here, never delivered.
                sent++;
            }

            public void close() {
            }
        };
    }
}
