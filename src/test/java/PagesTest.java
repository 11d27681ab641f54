/*
 * Plays one program start through three endings in name order: game over, the end pages and the
 * free-play pages. The setup enters a key sequence on the main menu before any test runs.
 * waitForPage polls Engine.screenMode and LevelController.lines and checks the first line against
 * text group 8. fireToTheMainMenu leaves a page and asserts that play has ended. Each test starts
 * a new game from the main menu, relying on the test before to end there, and uses helpers from
 * RoomsTest and CodesTest on the same running game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The full-screen pages of screen modes 4 to 6; the tests run in this order on one start of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    @BeforeClass
    public static void toTheMainMenuWithCodes() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // The characters '0' are key code 48, the phone's 0 key. RoomsTest uses the same sequence
        // before it plays codes.
        GameHarness.press(new int[] { GameHarness.STAR, '0', '0', '0', GameHarness.POUND });
    }

    /** Waits for the page of the screen mode, with its text group 8 entry as the first line. */
    static void waitForPage(final int mode, int text) throws Exception {
        GameHarness.waitFor("the page of mode " + mode, new GameHarness.Condition() {
            public boolean holds() {
                // lines is also required to be set, so the first line can be compared below.
                return Engine.screenMode == mode && LevelController.lines != null;
            }
        });
        assertEquals(AppScreen.messages[8][text], LevelController.lines[0]);
    }

    static void fireToTheMainMenu() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the main menu", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.panel() == AppScreen.instance.rootPanel;
            }
        });
        assertNull("play ended", AppScreen.game);
    }

    @Test
    public void a_theLastBallLostInRoomZeroShowsGameOverThenTheMainMenu() throws Exception {
        GameHarness.newGameToRoomZero();
        // At most ten losses are tried, stopping once lives reach 0, so a game that never ends
        // fails at the page wait instead of looping forever.
        for (int i = 0; i < 10 && LevelController.lives > 0; ++i) {
            RoomsTest.waitForPlay();
            RoomsTest.loseBall();
        }
        waitForPage(6, 9);
        fireToTheMainMenu();
    }

    @Test
    public void b_theWinningGhostCountShowsTheEndPagesThenTheMainMenu() throws Exception {
        GameHarness.newGameToRoomZero();
        CodesTest.code(new int[] { 7, 7 });
        // Mode 5 shows two pages, texts 7 and then 8, and fire moves from one to the next.
        waitForPage(5, 7);
        GameHarness.press(GameHarness.FIRE);
        waitForPage(5, 8);
        fireToTheMainMenu();
    }

    @Test
    public void c_clearingRoom21ShowsTheFreePlayPagesAndPlayGoesOnInFreePlay() throws Exception {
        GameHarness.newGameToRoomZero();
        CodesTest.code(new int[] { 9, 9 });
        // The first code leads to room 21, and the second, entered once play runs there, clears
        // it.
        CodesTest.waitForRoom(21);
        RoomsTest.waitForPlay();
        CodesTest.code(new int[] { 2, 2 });
        waitForPage(4, 2);
        GameHarness.press(GameHarness.FIRE);
        waitForPage(4, 3);
        GameHarness.press(GameHarness.FIRE);
        RoomsTest.waitForPlay();
        // Play goes on instead of returning to the menu, with LevelController.mode at 1.
        assertEquals("free play", 1, LevelController.mode);
    }
}
