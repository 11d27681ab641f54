/*
 * Starts the app: the first startApp call gets the Display, shows a full-screen GameCanvas and
 * starts its loop. Pausing forwards to the canvas's hideNotify, and destroying calls
 * GameCanvas.stop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet {
    public static PlatformMIDlet instance;

    public static Display display;

    private static GameCanvas canvas;

    protected final void startApp() {
        instance = this;

        // A null display marks the first start, so resuming after pauseApp keeps the existing
        // canvas and loop instead of creating a second one.
        if (display == null) {
            display = Display.getDisplay(this);

            canvas = new GameCanvas();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);

            canvas.startLoop();
        }
    }

    protected final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    protected final void destroyApp(final boolean unconditional) {
        GameCanvas.stop();
    }
}
