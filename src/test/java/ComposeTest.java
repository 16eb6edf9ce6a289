/*
 * Walks from screen 1 through screen 4 to screen 8. Fire there with focus 2 and no number sends
 * nothing. The number form must use PHONENUMBER and set recipientNumber, the text form sets
 * draftText, and reopening the text form starts from the current draft.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ComposeTest {
    @Test
    public void entersTheNumberAndTheTextAndSendsNothingWithoutANumber() throws Exception {
        Phone phone = new Phone().start(Phone.DATA);
        phone.waitForScreen(1);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitForScreen(8);
        CardCanvas edit = phone.canvas();
        phone.press(Phone.UP);
        assertEquals(2, edit.editFocus);
        phone.press(Phone.FIRE);
        // A fixed wait takes the place of waitFor because the expected result is that nothing
        // changes: still screen 8 and no first message in the outbox.
        Thread.sleep(1000);
        assertEquals(8, edit.screenState);
        assertNull(phone.sent(1));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.current() instanceof Form);
        assertEquals(TextField.PHONENUMBER, ((TextField) ((Form) phone.current()).get(0)).getConstraints());
        phone.enter("0701234567");
        phone.waitForScreen(8);
        assertEquals("0701234567", edit.recipientNumber);
        phone.press(Phone.FIRE);
        phone.enter("Grattis!");
        phone.waitForScreen(8);
        assertEquals("Grattis!", edit.draftText);
        // Up then Fire reopens the text form. It must hold the saved draft, which the next entry
        // then replaces.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.current() instanceof Form);
        assertEquals("Grattis!", ((TextField) ((Form) phone.current()).get(0)).getString());
        phone.enter("Grattis igen!");
        phone.waitForScreen(8);
        assertEquals("Grattis igen!", edit.draftText);
    }
}
