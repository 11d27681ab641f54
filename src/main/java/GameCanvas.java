/*
 * Runs the app on a MIDP Canvas. startLoop spawns a thread that reads the screen size, sets up
 * fonts, creates a GameMenu, and calls step on the current handler until stop sets state to 1; it
 * then destroys the MIDlet. Hide events pause and resume the handler between steps, and key codes
 * are mapped before being passed on. requestRepaint blocks until paint has run the handler's
 * paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    /**
     * 0 while running and 1 after stop; volatile because the loop thread polls it.
     */
    private static volatile int state;
    private static Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    private volatile boolean visible;
    private volatile boolean hideRequested;
    private static CanvasHandler currentScreen;
    private static volatile boolean repaintPending;

    public GameCanvas() {
        instance = this;
    }

    public final void startLoop() {
        state = 0;
        thread = new Thread(this);
        thread.start();
    }

    public static void stop() {
        state = 1;
        if (AppScreen.instance != null) AppScreen.instance.saveScreenData(1);
    }

    public final void showNotify() {
        visible = true;
    }

    public final void hideNotify() {
        hideRequested = true;
        visible = false;
        if (AppScreen.instance != null) AppScreen.instance.saveScreenData(1);
    }

    @Override
    public final void run() {
        try {
            if (PlatformMIDlet.display.getCurrent() != this) {
                PlatformMIDlet.display.setCurrent(this);
            }
            screenWidth = getWidth();
            screenHeight = getHeight();
            Platform.initFonts();
            currentScreen = new GameMenu();
            while (state != 1) {
                // On a hide, the loop pauses the handler and polls every 100 ms until the canvas
                // shows again. A hide arriving during the wait sets the flag again and repeats the
                // wait before resume.
                if (hideRequested) {
                    currentScreen.pause();
                    while (hideRequested) {
                        hideRequested = false;
                        do {
                            Platform.sleepMs(100);
                        } while (!visible && !isShown());
                    }
                    currentScreen.resume();
                }
                currentScreen.step();
            }
        }
        catch (Exception e) {}
        PlatformMIDlet.instance.notifyDestroyed();
    }

    public final void keyPressed(int keyCode) {
        keyCode = GameCanvas.mapKeyCode(keyCode);
        currentScreen.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyCode = GameCanvas.mapKeyCode(keyCode);
        currentScreen.keyReleased(keyCode);
    }

    /**
     * Digit keys 48–57 ('0'–'9') become 1–10, '*' becomes 11 and '#' becomes 12. The listed
     * negative codes become 13–20, and any other code becomes -1.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 55:
            case 56:
            case 57:
            case 51:
            case 52:
            case 53:
            case 48:
            case 49:
            case 50:
            case 54: {
                return 1 + (keyCode - 48);
            }
            case -1: {
                return 17;
            }
            case -2: {
                return 18;
            }
            case -6: {
                return 14;
            }
            case -5: {
                return 16;
            }
            case -7: {
                return 15;
            }
            case -3: {
                return 19;
            }
            case -4: {
                return 20;
            }
            case 35: {
                return 12;
            }
            case 42: {
                return 11;
            }
            case -8: {
                return 13;
            }
        }
        return -1;
    }

    @Override
    public final void paint(Graphics graphics) {
        // Paints the system requests without a pending requestRepaint are ignored.
        if (!repaintPending) {
            return;
        }
        Platform.screenGraphics = graphics;
        Platform.g.graphics = graphics;
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            // Undoes any translation so the handler draws from the screen origin.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            currentScreen.paint();
        }
        catch (Exception e) {}
        // Cleared even when painting throws, so requestRepaint stops waiting.
        repaintPending = false;
    }

    public static void requestRepaint() {
        repaintPending = true;
        instance.repaint();
        instance.serviceRepaints();
        // Polls every 10 ms until paint clears the flag.
        while (repaintPending) {
            Platform.sleepMs(10);
        }
    }

    @Override
    protected final void sizeChanged(int w, int h) {
    }
}
