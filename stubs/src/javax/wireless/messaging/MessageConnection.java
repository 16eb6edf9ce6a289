package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's WMA 2.0 API (javax.wireless.messaging), which no registry serves: the
 * connection a message is made and sent through, with only the members the MIDlet calls.
 */
public interface MessageConnection extends Connection {
    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
