import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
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
            GameCanvas gameCanvas = this;
            if (PlatformMIDlet.display.getCurrent() != gameCanvas) {
                PlatformMIDlet.display.setCurrent(gameCanvas);
            }
            screenWidth = gameCanvas.getWidth();
            screenHeight = gameCanvas.getHeight();
            Platform.initFonts();
            currentScreen = new GameMenu();
            while (state != 1) {
                if (gameCanvas.hideRequested) {
                    currentScreen.pause();
                    while (gameCanvas.hideRequested) {
                        gameCanvas.hideRequested = false;
                        do {
                            Platform.sleepMs(100);
                        } while (!gameCanvas.visible && !gameCanvas.isShown());
                    }
                    currentScreen.resume();
                }
                currentScreen.step();
            }
        }
        catch (Exception e) {}
        ((MIDlet) PlatformMIDlet.instance).notifyDestroyed();
    }

    public final void keyPressed(int keyCode) {
        keyCode = GameCanvas.mapKeyCode(keyCode);
        currentScreen.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keyCode = GameCanvas.mapKeyCode(keyCode);
        currentScreen.keyReleased(keyCode);
    }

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
        GameCanvas gameCanvas = this;
        if (!repaintPending) {
            return;
        }
        Platform.screenGraphics = graphics;
        Platform.g.graphics = graphics;
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        try {
            Graphics current = Platform.screenGraphics;
            current.translate(-current.getTranslateX(), -current.getTranslateY());
            currentScreen.paint();
        }
        catch (Exception e) {}
        repaintPending = false;
    }

    public static void requestRepaint() {
        repaintPending = true;
        Canvas canvas = instance;
        canvas.repaint();
        canvas.serviceRepaints();
        while (repaintPending) {
            Platform.sleepMs(10);
        }
    }

    @Override
    protected final void sizeChanged(int n, int n2) {
    }
}
