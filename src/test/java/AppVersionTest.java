/*
 * Runs the MIDlet, whose JAD says 1.5.1, twice. With the catalogue reporting 0.9.0 it stops on
 * screen 1 without asking catInfo.php, and after a restart with 2.0.0 it reaches screen 18 after
 * one such request.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppVersionTest {
    @Test
    public void onlyANewerMajorOrMinorVersionLeadsToTheUpdateScreen() throws Exception {
        Phone phone = new Phone();
        // 0.9.0 has a greater minor number than 1.5.1, but is older
        phone.start(phone.data("appversion=1.5.1", "appversion=0.9.0"));
        phone.waitForScreen(1);
        assertEquals(0, phone.asked("catInfo.php"));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.midlet() == null);
        // The service reads catalogue.txt anew for every request, so editing the copy in place
        // takes effect for the restarted MIDlet, which keeps its record stores.
        phone.data("appversion=0.9.0", "appversion=2.0.0");
        phone.restart();
        phone.waitForScreen(18);
        assertEquals(1, phone.asked("catInfo.php"));
    }
}
