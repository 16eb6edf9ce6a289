/*
 * Opens a category twice from screen 1 by Down and Fire. It checks the card list read from the
 * canvas, that each thumbnail path is requested only once over both visits, and that card 302 ends
 * up among the keys of record store CA1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CategoryTest {
    @Test
    public void listsTheCardsOfACategoryWithThumbnailsFetchedOnce() throws Exception {
        Phone phone = new Phone();
        // catalogue version 0 is no newer than the saved one: nothing is cached in the background
        phone.start(phone.data("\nversion=1", "\nversion=0"));
        phone.waitForScreen(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4);
        // contentItems is read by reflection: entry 1 must carry the title asserted here at [0][0]
        // and the id 302 at [1][4].
        String[][][] cards = (String[][][]) Phone.get(phone.canvas(), "contentItems");
        assertEquals("Hjärtan för dig", cards[1][0][0]);
        assertEquals("302", cards[1][1][4]);
        // Both colours must show before leaving, so the first visit has painted what it fetched
        // and the counts below cover a finished visit.
        Phone.waitFor(() -> Phone.shows(0xE7298A) && Phone.shows(0x66A61E));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4);
        Phone.waitFor(() -> Phone.shows(0xE7298A) && Phone.shows(0x66A61E));
        // One request each after two visits means the second visit drew the same images without
        // asking the service again.
        assertEquals(1, phone.asked("id=301&f=75thumb.png"));
        assertEquals(1, phone.asked("id=302&f=75thumb.png"));
        assertTrue(Phone.keys("CA1").contains("302"));
    }
}
