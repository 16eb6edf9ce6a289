/*
 * Drives the MIDlet from the menu into a card's preview, back, and into it again, then to a
 * spotlight reached by moving up from the menu. It checks that the card's GIF decodes to four
 * frames that play, that the second visit shows them without fetching again, and that the
 * spotlight's animation is fetched once too.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PreviewTest {
    @Test
    public void playsTheCardsAnimationFetchedOnceAndASpotlightsFromTheMenu() throws Exception {
        Phone phone = new Phone().start(Phone.DATA);
        phone.waitForScreen(1);
        phone.press(Phone.FIRE);
        phone.waitForScreen(4);
        phone.press(Phone.FIRE);
        phone.waitForScreen(7);
        GifDecoder animation = (GifDecoder) Phone.get(phone.canvas(), "gifDecoder");
        // The frames must be decoded before the colours are awaited, so the count is checked
        // first.
        assertEquals(4, animation.frameCount);
        // its background, then the accent colour that the later frames bring
        Phone.waitFor(() -> Phone.shows(0x1F78B4));
        Phone.waitFor(() -> Phone.shows(0xFF7F00));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(4);
        phone.press(Phone.FIRE);
        phone.waitForScreen(7);
        // Second visit to the same card: the accent must show again while the fetch count below
        // stays at 1, so the first download is reused.
        Phone.waitFor(() -> Phone.shows(0xFF7F00));
        assertEquals(1, phone.asked("id=201&f=176_256colour.gif&rnd="));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(4);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(1);
        // Two presses of UP from the menu select the spotlight whose own two colours must both
        // appear.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitForScreen(7);
        Phone.waitFor(() -> Phone.shows(0xC8102E) && Phone.shows(0x1E7B1E));
        assertEquals(1, phone.asked("id=101&f=176_256colour.gif&rnd="));
    }
}
