/*
 * Starts the MIDlet and checks that a progress canvas shows first, then screen 1. That screen must
 * be built from one registration request and one catalogue request, with the ticker text, both
 * categories in catalogue order and both spotlight thumbnails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingScreenThenTheMainMenuFromTheCatalogue() throws Exception {
        Phone phone = new Phone().start(Phone.DATA);
        Phone.waitFor(() -> phone.current() instanceof ProgressCanvas);
        phone.waitForScreen(1);
        CardCanvas menu = phone.canvas();
        assertEquals(1, phone.asked("reg.php"));
        assertEquals(1, phone.asked("index.php?id=67&"));
        assertTrue(menu.strings.length >= 53);
        assertEquals("Nya kort varje vecka: skicka ett hälsningskort till någon du tycker om!",
                phone.text(Phone.get(menu, "statusText")));
        // Entry 1 of each category row is the name, in the order the catalogue lists them.
        String[][] categories = (String[][]) Phone.get(menu, "categories");
        assertEquals(2, categories.length);
        assertEquals("Födelsedag", phone.text(categories[0][1]));
        assertEquals("Kärlek & vänskap", phone.text(categories[1][1]));
        // the spotlights' thumbnails
        Phone.waitFor(() -> Phone.shows(0xC8102E) && Phone.shows(0xF2D21B));
    }
}
