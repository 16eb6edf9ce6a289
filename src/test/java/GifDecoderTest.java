/*
 * Decodes GIFs with GifDecoder, from the card data and from hand-built byte arrays, and checks
 * frames, delays and pixels. decode(card) reads a card's 176_256colour.gif and asserts that decode
 * returns 0, while a file that is not a GIF must give 1. pixel reads one pixel through the MIDP
 * Image, so the phone has to be running first. The tests cover frame delays, transparency over the
 * previous frame, both disposal methods, reuse of one decoder and interlaced row order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GifDecoderTest {
    private static final int BACKGROUND = 0x1F78B4;
    private static final int FIGURE = 0xFFFFFF;
    private static final int ACCENT = 0xFF7F00;

    /** Images need the phone. */
    @BeforeClass
    public static void startThePhone() throws Exception {
        // Waiting for screen 1 makes sure the emulator is up before any Image is made; the Phone
        // object itself is not kept.
        new Phone().start(Phone.DATA).waitForScreen(1);
    }

    private static GifDecoder decode(String card) throws Exception {
        return decode(card, new GifDecoder(0));
    }

    private static GifDecoder decode(String card, GifDecoder decoder) throws Exception {
        assertEquals(0, decoder.decode(new DataInputStream(new FileInputStream(new File(Phone.DATA, card + "/176_256colour.gif")))));
        return decoder;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that pixels compare with the 0xRRGGBB constants above.
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void framesAndTheirDelays() throws Exception {
        GifDecoder decoder = decode("201");
        assertEquals(4, decoder.frameCount);
        int[] delays = new int[4];
        for (int i = 0; i < 4; i++) {
            delays[i] = decoder.getFrameDelay(i);
        }
        assertArrayEquals(new int[] {300, 300, 300, 400}, delays);
        // getImage must return the same image as frame 0, not a separate copy with other contents.
        assertEquals(decoder.getFrameImage(0), decoder.getImage());
        assertEquals(FIGURE, pixel(decoder.getImage(), 50, 40));
        assertEquals(BACKGROUND, pixel(decoder.getImage(), 5, 5));
    }

    @Test
    public void transparentPixelsKeepTheFrameBeneathAndDisposalRestoresIt() throws Exception {
        GifDecoder decoder = decode("201");
        // frame 2 draws its accent square; its transparent rest shows frame 1
        assertEquals(ACCENT, pixel(decoder.getFrameImage(1), 25, 25));
        assertEquals(FIGURE, pixel(decoder.getFrameImage(1), 45, 45));
        assertEquals(BACKGROUND, pixel(decoder.getFrameImage(1), 12, 12));
        // restore to previous: frame 3 is drawn on frame 1, not on frame 2
        assertEquals(BACKGROUND, pixel(decoder.getFrameImage(2), 25, 25));
        assertEquals(ACCENT, pixel(decoder.getFrameImage(2), 70, 50));
        // restore to background: frame 3's square is gone under frame 4
        assertEquals(BACKGROUND, pixel(decoder.getFrameImage(3), 70, 50));
        assertEquals(ACCENT, pixel(decoder.getFrameImage(3), 50, 40));
        // whatever the decoder's owner id, a transparent pixel is skipped
        assertEquals(FIGURE, pixel(decode("201", new GifDecoder(7)).getFrameImage(1), 45, 45));
        // 2x1: red twice, restored to background under a frame whose transparent pixel is left clear
        byte[] gif = new byte[] {'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 1, 0,
            (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF, 0x21, (byte) 0xF9, 4, 8, 0, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 4, 0x0A, 0, 0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0,
            0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x44, 0x0A, 0, 0x3B};
        // A new decoder, so that nothing from card 201 carries over into this check.
        decoder = new GifDecoder(0);
        assertEquals(0, decoder.decode(new DataInputStream(new ByteArrayInputStream(gif))));
        int[] argb = new int[2];
        decoder.getFrameImage(1).getRGB(argb, 0, 2, 0, 0, 2, 1);
        // argb[0] >>> 24 is the alpha byte; 0 means the first pixel stayed fully transparent
        // rather than being painted over, while the second must be exactly 0xFF0000FF, fully
        // opaque.
        assertEquals(0, argb[0] >>> 24);
        assertEquals(0xFF0000FF, argb[1]);
    }

    @Test
    public void aSecondImageOnTheSameDecoderStartsAfresh() throws Exception {
        // 2x1, no graphic control: one red pixel at 0,0, the rest of the canvas left as it starts
        byte[] gif = new byte[] {'G', 'I', 'F', '8', '9', 'a', 2, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, 0, 0, 0, (byte) 0xFF, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
        GifDecoder fresh = new GifDecoder(0);
        // The same bytes go through a fresh decoder and one that has just decoded card 201. Equal
        // results for pixel (1,0) and frame 0's delay show that no canvas content or delay from
        // the earlier image leaks into the next.
        assertEquals(0, fresh.decode(new DataInputStream(new ByteArrayInputStream(gif))));
        GifDecoder again = decode("201");
        assertEquals(0, again.decode(new DataInputStream(new ByteArrayInputStream(gif))));
        assertEquals(pixel(fresh.getImage(), 1, 0), pixel(again.getImage(), 1, 0));
        assertEquals(fresh.getFrameDelay(0), again.getFrameDelay(0));
    }

    @Test
    public void interlacedRowsGoBackInTheirPlaces() throws Exception {
        Image first = decode("102").getImage();
        // The colour changes between rows 24 and 25 and changes back between 54 and 55. Rows of an
        // interlaced image arrive in pass order, so these boundaries would shift unless each row
        // is mapped back to its place.
        assertEquals(0xF2D21B, pixel(first, 50, 24));
        assertEquals(0x6A3D9A, pixel(first, 50, 25));
        assertEquals(0x6A3D9A, pixel(first, 50, 54));
        assertEquals(0xF2D21B, pixel(first, 50, 55));
    }

    @Test
    public void aBadHeaderIsAFormatError() throws Exception {
        // Bytes that do not begin with a GIF header; decode must report 1 instead of throwing.
        byte[] png = new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 0};
        assertEquals(1, new GifDecoder(0).decode(new DataInputStream(new ByteArrayInputStream(png))));
    }
}
