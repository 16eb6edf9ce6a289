/*
 * With a registration code given in the JAD and the catalogue's appversion raised, start must skip
 * registration and ask catInfo.php with that code and the content id. It must then show the update
 * screen, and on LEFT_SOFT exit after asking the device to open the download URL built from them.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class UpdateTest {
    @Test
    public void aNewerAppVersionLeadsToTheUpdateScreenWhoseDownloadOpensTheReplaceUrl() throws Exception {
        List<String> messages = new ArrayList<String>();
        // MicroEmulator reports the MIDlet's URL request as a message, so collecting the texts
        // lets the test read the URL.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone phone = new Phone();
        phone.start(phone.data("appversion=1.5.1", "appversion=1.6.0"), "REG: R-JAD");
        phone.waitForScreen(18);
        assertEquals(1, phone.asked("catInfo.php?rnd="));
        assertEquals(1, phone.asked("&t=R-JAD&cid=67"));
        // The JAD's code is used, so no new one is requested.
        assertEquals(0, phone.asked("reg.php"));
        assertEquals("En ny version av programmet finns. Välj OK för att hämta den, eller Exit för att avsluta.",
                phone.text(Phone.get(phone.canvas(), "interstitialText")));
        phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.midlet() == null);
        assertEquals("MIDlet requests that the device handle the following URL: "
                + "http://www.cardservice.example/ECARDS1.5/Swedish/download.php?reg=R-JAD&cid=67", messages.get(0));
    }
}
