/*
 * Wraps an LCDUI Image; createPainter returns a Painter only when mutable is set, otherwise null.
 */
import javax.microedition.lcdui.Image;

public final class OffscreenImage {
    Image image;
    boolean mutable;

    protected OffscreenImage(Image image) {
        this.image = image;
    }

    public final Painter createPainter() {
        if (!this.mutable) {
            return null;
        }
        return new Painter(this);
    }
}
