/*
 * Pairs one composed frame image with its display delay in milliseconds.
 */
import javax.microedition.lcdui.Image;

public final class GifFrame {
    public Image image;
    public int delay;

    public GifFrame(Image image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
