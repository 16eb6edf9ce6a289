/*
 * Launches the emulator with a resizable 220 by 176 display instead of the default one. The MIDlet
 * must still show the colour 0xFFE08A on screen 1, and Fire must leave it there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cardservice.CardService;

public class LandscapeTest {
    @Test
    public void aLandscapeScreenAsksTheUserToTurnThePhoneAndTakesNoKeys() throws Exception {
        Phone phone = new Phone();
        // Phone.start passes no emulator arguments, so the service is set up by hand before
        // launch; asked also needs this field.
        phone.service = new CardService(Phone.DATA, phone.port);
        phone.launch(new String[] {"--resizableDevice", "220", "176"});
        phone.waitForScreen(1);
        // the frame colour of /info, behind the request to turn the phone
        Phone.waitFor(() -> Phone.shows(0xFFE08A));
        phone.press(Phone.FIRE);
        // A fixed wait because the expected result is that nothing changes after Fire.
        Thread.sleep(500);
        assertEquals(1, phone.canvas().screenState);
        assertTrue(Phone.shows(0xFFE08A));
    }
}
