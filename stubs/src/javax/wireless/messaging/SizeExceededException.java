package javax.wireless.messaging;

import java.io.IOException;

/**
 * Stand-in for the phone's WMA 2.0 API (javax.wireless.messaging), which no registry serves: a
 * message grew past what the phone can send.
 */
public class SizeExceededException extends IOException {
    public SizeExceededException(String reason) {
        super(reason);
    }
}
