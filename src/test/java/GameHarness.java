import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * Starts the MIDlet headless in MicroEmulator's 240x320 phone and presses its keys the way the phone does.
 * Each test class runs in a JVM of its own (see the surefire settings in pom.xml).
 */
public final class GameHarness {
    /**
     * Digit, star and pound keys are sent as their character codes, so KEY_2 is '2' (50) and STAR
     * is '*' (42).
     */
    public static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, STAR = 42, POUND = 35;
    /**
     * The negative codes are this phone's own key codes for the navigation, fire, soft and clear
     * keys, not Canvas game actions.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            CLEAR = -8;

    private GameHarness() {
    }

    /** Starts the game and waits until it has loaded and shows its first panel. */
    public static void start() throws Exception {
        launch();
        waitForFirstPanel();
    }

    /** Starts the game in the emulator without waiting. */
    public static void launch() {
        // With the system class loader, the game's classes are the ones the tests compile against,
        // so tests can read AppScreen, Engine and the others directly.
        Headless.main(new String[] { "--usesystemclassloader", "--device",
                "org/microemu/device/large/device.xml", "PlatformMIDlet" });
    }

    /** Waits until the game has loaded and shows its first panel. */
    public static void waitForFirstPanel() throws Exception {
        waitFor("the first panel", new Condition() {
            public boolean holds() {
                // This check runs on the test thread while the game's thread writes these fields,
                // so the screen can exist before it has a panel.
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
        // The pauses let the game's loop see the key down and then up. Pressed and released at
        // once, the key could fall between two frames.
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
        // A condition that already holds returns without sleeping. Past the deadline, the next
        // failed check throws.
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
    /** Waits until the MIDlet has ended (notifyDestroyed). */
    public static void waitForEnd() throws Exception {
        waitFor("the program to end", new Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof PlatformMIDlet);
            }
        });
    }

    /**
     * Starts the ended MIDlet again in the same emulator, so with the record store that it left, its classes
     * loaded anew as on the phone's next start; waits for its first panel. Read the new game's state with
     * get(...) and press its keys with press(loader, key).
     */
    public static ClassLoader restart() throws Exception {
        // The emulator that ran the ended MIDlet starts it again, so the record store it wrote
        // stays in place.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // The class loader config is reached through Common's private field.
        Field config = Common.class.getDeclaredField("mIDletClassLoaderConfig");
        config.setAccessible(true);
        ((MIDletClassLoaderConfig) config.get(emulator)).setDelegationType("relaxed");
        // With "relaxed" delegation, the new loader defines the game's classes itself, so their
        // static fields start fresh as on a new start.
        emulator.initMIDlet(true);
        // From here on, the game's classes belong to this loader, not to the classes the test
        // sees. They are reached by name through get and press(loader, ...).
        final ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor("the first panel after the restart", new Condition() {
            public boolean holds() throws Exception {
                Object screen = get(loader, "AppScreen", "instance");
                return screen != null && ((Integer) get(screen, "state")).intValue() == 2
                        && get(screen, "currentPanel") != null;
            }
        });
        // This is the same pause as after the first start, so early keys are not dropped.
        Thread.sleep(1000);
        return loader;
    }

    /** A static field of a class of the restarted game. */
    public static Object get(ClassLoader loader, String className, String name) throws Exception {
        return field(loader.loadClass(className), name).get(null);
    }

    /** A field of an object of the restarted game. */
    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static Field field(Class type, String name) throws Exception {
        // getDeclaredField sees only the fields of that very class, so inherited fields are looked
        // for in each superclass in turn.
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        // This is reached only when no class up the chain declares the name.
        throw new NoSuchFieldException(name);
    }

    /** Presses and releases a phone key in the restarted game. */
    public static void press(ClassLoader loader, int keyCode) throws Exception {
        // The canvas of the new loader is not the GameCanvas the test knows, so its key methods
        // are called by reflection.
        Object canvas = get(loader, "GameCanvas", "instance");
        java.lang.reflect.Method pressed = canvas.getClass().getMethod("keyPressed", int.class);
        java.lang.reflect.Method released = canvas.getClass().getMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, keyCode);
        Thread.sleep(150);
        released.invoke(canvas, keyCode);
        Thread.sleep(150);
    }

    /** From the first panel of a first start: the first language, sound on, the main menu. */
    public static void toMainMenu() throws Exception {
        press(FIRE);
        waitFor("the sound question", new Condition() {
            public boolean holds() {
                // Bit 0x1000 in the panel's flags marks the sound question.
                return (panel().flags & 0x1000) != 0;
            }
        });
        // The left soft key answers the sound question with sound on.
        press(LEFT_SOFT);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return panel() == AppScreen.instance.rootPanel;
            }
        });
    }

    /** From the main menu: new game, the intro paged with fire, until room 0 plays. */
    public static void newGameToRoomZero() throws Exception {
        // A focused first row with value index 1 is "Continue", which is offered when a game is
        // saved. New game is then one row down.
        if (panel().focusedItem.valueIndex == 1) {
            press(DOWN); // past "Continue"
        }
        press(FIRE);
        waitFor("room 0", new Condition() {
            public boolean holds() throws Exception {
                // Each poll pages the intro on with fire while it shows. The wait ends only once
                // room 0 plays with no level change pending.
                if (Engine.screenMode == 3) {
                    press(FIRE);
                }
                return AppScreen.instance.state == 3 && Engine.screenMode == 0 && Engine.level == 0
                        && !LevelController.levelChangePending;
            }
        });
    }
}
