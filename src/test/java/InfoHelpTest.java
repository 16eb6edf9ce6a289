import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        assertTrue((Boolean) Phone.get(info, "canScrollDown"));
        Thread.sleep(300);
        BufferedImage top = Phone.screen();
        phone.press(Phone.DOWN);
        Thread.sleep(300);
        assertTrue((Boolean) Phone.get(info, "canScrollUp"));
        assertFalse(same(top, Phone.screen()));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForScreen(1);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(17);
        assertEquals(0, Phone.get(info, "selectedIndex"));
        phone.press(Phone.FIRE);
        phone.waitForScreen(1);
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        int width = a.getWidth();
        int height = a.getHeight();
        return Arrays.equals(a.getRGB(0, 0, width, height, null, 0, width), b.getRGB(0, 0, width, height, null, 0, width));
    }
}
