import javax.microedition.lcdui.Graphics;

public final class Painter {
    Graphics graphics;

    protected Painter() {
    }

    protected Painter(OffscreenImage offscreenImage) {
        this.graphics = offscreenImage.image.getGraphics();
    }

    public final void drawImage(OffscreenImage offscreenImage, int n, int n2, int n3) {
        this.graphics.drawImage(offscreenImage.image, n, n2, n3);
    }

    public final void drawRegion(OffscreenImage offscreenImage, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8) {
        this.graphics.drawRegion(offscreenImage.image, n, n2, n3, n4, n5, n6, n7, n8);
    }

    public final void setColor(int n) {
        this.graphics.setColor(n);
    }

    public final void drawLine(int n, int n2, int n3, int n4) {
        this.graphics.drawLine(n, n2, n3, n4);
    }

    public final void fillRect(int n, int n2, int n3, int n4) {
        this.graphics.fillRect(n, n2, n3, n4);
    }

    public final void setClip(int n, int n2, int n3, int n4) {
        this.graphics.setClip(n, n2, n3, n4);
    }

    public final void translate(int n, int n2) {
        this.graphics.translate(n, n2);
    }
}
