/*
 * Forwards drawing calls to an LCDUI Graphics, taken either from a mutable OffscreenImage or
 * assigned later.
 */
import javax.microedition.lcdui.Graphics;

public final class Painter {
    Graphics graphics;

    /**
     * Leaves graphics null, so it must be assigned before any drawing call.
     */
    protected Painter() {
    }

    protected Painter(OffscreenImage image) {
        this.graphics = image.image.getGraphics();
    }

    public final void drawImage(OffscreenImage image, int x, int y, int anchor) {
        this.graphics.drawImage(image.image, x, y, anchor);
    }

    /**
     * Transform and anchor pass straight to Graphics.drawRegion, so MIDP values apply, e.g. 20 for
     * TOP|LEFT.
     */
    public final void drawRegion(OffscreenImage image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        this.graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public final void setColor(int rgb) {
        this.graphics.setColor(rgb);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public final void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public final void translate(int x, int y) {
        this.graphics.translate(x, y);
    }
}
