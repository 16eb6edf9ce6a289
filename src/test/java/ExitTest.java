/*
 * From screen 1 the right soft key opens screen 21. There, the right soft key returns to screen 1
 * and the left soft key ends the MIDlet.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void theRightSoftKeyAsksNoReturnsAndYesLeaves() throws Exception {
        Phone phone = new Phone().start(Phone.DATA);
        phone.waitForScreen(1);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(21);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(1);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(21);
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.midlet() == null);
    }
}
