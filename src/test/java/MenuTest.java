/*
 * Walks the menus of one program start in name order, each test picking up the panel the previous
 * one left: the language menu, the main menu, the options, help and about, and finally the exit.
 * waitForPanel polls until the shown panel is the root panel or has a given flag bit, and row
 * reads one item of the shown panel. The last test ends the MIDlet from the main menu's last row
 * and restarts it in a new class loader. After that it reads the new game only by reflection
 * through GameHarness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus as a new user meets them: the tests run in this order on one start of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    /**
     * A flag of 0 stands for the main menu, since no panel can match an empty bit mask.
     */
    private static void waitForPanel(String what, final int flag) throws Exception {
        GameHarness.waitFor(what, new GameHarness.Condition() {
            public boolean holds() {
                ScrollForm panel = GameHarness.panel();
                return flag == 0 ? panel == AppScreen.instance.rootPanel : panel != null && (panel.flags & flag) != 0;
            }
        });
    }

    /**
     * The cast is needed because items is a raw Vector. An index past its size throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Item row(int index) {
        return (Item) GameHarness.panel().items.elementAt(index);
    }

    @Test
    public void a_theSecondLanguageChangesTheTexts() throws Exception {
        assertTrue("language menu", (GameHarness.panel().flags & 0x800) != 0);
        // The text is taken before the change, so the comparison below proves that the messages
        // table was reloaded.
        String first = AppScreen.messages[0][0];
        // DOWN then FIRE picks the second language, which is index 1.
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.FIRE });
        waitForPanel("the sound question", 0x1000);
        assertEquals(1, AppScreen.langIndex);
        assertTrue(!first.equals(AppScreen.messages[0][0]));
        // LEFT_SOFT answers the sound question, as GameHarness.toMainMenu does.
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitForPanel("the main menu", 0);
        assertEquals(AppScreen.messages[0][0], row(0).text());
    }

    @Test
    public void b_mainMenuMovesOpensAndGoesBack() throws Exception {
        ScrollForm menu = AppScreen.instance.rootPanel;
        // Focus moves to row 1, and FIRE opens the options, whose first row has valueIndex 6.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, menu.focusIndex);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("options", 6, row(0).valueIndex);
        // RIGHT_SOFT goes back to the very same root panel object.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu, GameHarness.panel());
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.LEFT_SOFT });
        ScrollForm help = GameHarness.panel();
        assertNotSame(menu, help);
        // Wrapped text means more than one row, with the first row narrower than the canvas width
        // less 40.
        assertTrue("help wrapped", help.items.size() > 1 && row(0).width() < AppScreen.canvasWidth - 40);
        // startsWith is used because the first row holds only the first wrapped line of the help
        // text.
        assertTrue(AppScreen.messages[1][0].startsWith(row(0).text()));
        // A standalone ScrollForm checks appendText: the empty line between two lines becomes an
        // item of its own, giving three in all.
        ScrollForm text = new ScrollForm(200, 100);
        text.appendText("Ghosts\n\nBall");
        assertEquals("a blank line between two lines", 3, text.items.size());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.FIRE });
        assertTrue("about", AppScreen.messages[1][1].startsWith(row(0).text()));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertSame(menu, GameHarness.panel());
    }

    @Test
    public void c_optionsTakeEffectAndAreKeptAfterExitAndStart() throws Exception {
        ScrollForm menu = AppScreen.instance.rootPanel;
        // One UP per row reaches the top row whatever the current focus.
        for (int i = 0; i < menu.items.size(); ++i) {
            GameHarness.press(GameHarness.UP);
        }
        // The first FIRE opens the options and the second acts on the sound row. Each fire steps
        // the sound level, here to 3, then 0, then 1.
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE });
        assertEquals(3, AppScreen.getFlag(1));
        GameHarness.press(GameHarness.FIRE);
        assertEquals("sound off", 0, AppScreen.getFlag(1));
        GameHarness.press(GameHarness.FIRE);
        assertEquals("low", 1, AppScreen.getFlag(1));
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.FIRE });
        assertEquals("vibration off", 0, AppScreen.getFlag(0));
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.FIRE });
        // RIGHT_SOFT leaves the language menu without choosing, so the language stays at 1.
        assertTrue("language menu", (GameHarness.panel().flags & 0x800) != 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("back in the options", 6, row(0).valueIndex);
        assertEquals(1, AppScreen.langIndex);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // One DOWN per row reaches the last row, and FIRE there ends the program.
        for (int i = 0; i < menu.items.size(); ++i) {
            GameHarness.press(GameHarness.DOWN);
        }
        String german = AppScreen.messages[0][0];
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForEnd();

        // The restarted game's classes are different Class objects, so its state is read through
        // get and not through the static types used above.
        ClassLoader game = GameHarness.restart();
        Object panel = GameHarness.get(GameHarness.get(game, "AppScreen", "instance"), "currentPanel");
        // Masking with 0x1800 checks two bits at once: the sound-question bit must be set and the
        // language-menu bit must be clear.
        assertEquals("sound question, no language menu", 0x1000, ((Integer) GameHarness.get(panel, "flags")) & 0x1800);
        assertEquals(german, ((String[][]) GameHarness.get(game, "AppScreen", "messages"))[0][0]);
        GameHarness.press(game, GameHarness.LEFT_SOFT);
        // These values come from the record store that the ended game left in the same emulator.
        byte[] flags = (byte[]) GameHarness.get(game, "AppScreen", "flags");
        assertEquals("vibration kept", 0, flags[0]);
        assertEquals("sound level kept", 1, flags[1]);
    }
}
