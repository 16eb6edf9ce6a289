package javax.wireless.messaging;

/**
 * Stand-in for the phone's WMA 2.0 API (javax.wireless.messaging), which no registry serves: a
 * message, with only the members the MIDlet and the MMS sender call.
 */
public interface Message {
    String getAddress();

    void setAddress(String address);
}
