/*
 * Two Downs from screen 1 open screen 16, where Down must scroll the text and the right soft key
 * must go back to screen 1. Three Downs open screen 17, whose selectedIndex starts at 0 and whose
 * Fire returns to screen 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

public class InfoHelpTest {
    @Test
    public void infoAndHelpScrollTheirTextAndGoBackToTheMenu() throws Exception {
        Phone phone = new Phone().start(Phone.DATA);
        phone.waitForScreen(1);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(16);
        CardCanvas info = phone.canvas();
        // Down only makes sense once canScrollDown holds, and waitForFrame then makes sure the
        // reference image is a painted page, not a blank screen.
        Phone.waitFor(() -> (Boolean) Phone.get(info, "canScrollDown"));
        // the first page has been painted
        phone.waitForFrame();
        BufferedImage top = Phone.screen();
        phone.press(Phone.DOWN);
        // canScrollUp is set when the key is handled, but the new page appears on a later frame,
        // so the screen comparison waits instead of asserting at once.
        assertTrue((Boolean) Phone.get(info, "canScrollUp"));
        Phone.waitFor(() -> !same(top, Phone.screen()));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(1);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(17);
        // info is the same canvas object as on screen 16, now reused for screen 17, so its field
        // is read again here.
        assertEquals(0, Phone.get(info, "selectedIndex"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(1);
    }

    /** Whether the two screens are alike left of the scroll arrows, which show at the right edge. */
    private static boolean same(BufferedImage a, BufferedImage b) {
        // Both images come from Phone.screen and so have the display's size, which lets one width
        // and height serve both.
        int width = a.getWidth() - 8;
        int height = a.getHeight();
        return Arrays.equals(a.getRGB(0, 0, width, height, null, 0, width), b.getRGB(0, 0, width, height, null, 0, width));
    }
}
