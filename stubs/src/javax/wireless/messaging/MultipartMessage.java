package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA 2.0 API (javax.wireless.messaging), which no registry serves: an
 * MMS message, with only the members the MIDlet and the MMS sender call.
 */
public interface MultipartMessage extends Message {
    String getSubject();

    void setSubject(String subject);

    MessagePart[] getMessageParts();

    void addMessagePart(MessagePart part) throws SizeExceededException;
}
