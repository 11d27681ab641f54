import javax.microedition.lcdui.Image;

public final class OffscreenImage {
    Image image;
    boolean ready;

    protected OffscreenImage(Image image) {
        this.image = image;
    }

    public final Painter createPainter() {
        if (!this.ready) {
            return null;
        }
        return new Painter(this);
    }
}
