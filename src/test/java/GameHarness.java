import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in MicroEmulator's 240x320 phone and presses its keys the way the phone does.
 * Each test class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public final class GameHarness {
    public static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            CLEAR = -8;

    private GameHarness() {
    }

    /** Starts the game and waits until it has loaded and shows its first panel. */
    public static void start() throws Exception {
        Headless.main(new String[] { "--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "PlatformMIDlet" });
        waitFor("the first panel", new Condition() {
            public boolean holds() {
                return AppScreen.instance != null && AppScreen.instance.state == 2
                        && AppScreen.instance.currentPanel != null;
            }
        });
        // the host hides and shows the canvas once more as it starts; keys pressed before that are dropped
        Thread.sleep(1000);
    }

    /** Presses and releases a phone key (raw MIDP key code), then lets a few frames run. */
    public static void press(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(150);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Presses the keys one after another. */
    public static void press(int[] keyCodes) throws InterruptedException {
        for (int i = 0; i < keyCodes.length; ++i) {
            press(keyCodes[i]);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 20 seconds for the condition; fails with its name when it does not come. */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The panel that the menu shows now. */
    public static ScrollForm panel() {
        return AppScreen.instance.currentPanel;
    }
}
