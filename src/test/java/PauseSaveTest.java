/*
 * Runs on one program start in name order. The first test pauses the intro, once with the right
 * soft key and once by hiding the canvas, then resumes and quits. The second test plays into room
 * 0, leaves through the pause panel so that Continue is offered, ends the MIDlet and restarts it.
 * quitToTheMainMenu picks the fourth row of the pause panel with three DOWN presses and asserts
 * that play has ended. After the restart, the new game's classes come from a new class loader, so
 * its state is read only through GameHarness.get.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pause in play, and a game saved and continued: the tests run in this order on one start of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseSaveTest {
    @BeforeClass
    public static void toTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
    }

    private static void waitForPausePanel() throws Exception {
        GameHarness.waitFor("the pause panel", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.panel() == AppScreen.instance.pausePanel;
            }
        });
    }

    private static void quitToTheMainMenu() throws Exception {
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE });
        assertSame(AppScreen.instance.rootPanel, GameHarness.panel());
        assertNull("play ended", AppScreen.game);
    }

    @Test
    public void a_pauseStopsPlayAndResumeGoesOn() throws Exception {
        // With no saved game yet, FIRE on the main menu's first row starts a new game.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the intro", new GameHarness.Condition() {
            public boolean holds() {
                // A frameIndex above 10 shows that the intro is running and has not just been
                // entered.
                return AppScreen.instance.state == 3 && Engine.frameIndex > 10;
            }
        });
        GameHarness.press(GameHarness.FIRE);
        // Fire turns the intro page, and pageIndex 1 is the second page.
        assertEquals("second intro page", 1, LevelController.pageIndex);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitForPausePanel();
        int frame = Engine.frameIndex;
        Thread.sleep(400);
        // The frame count must not change over 400 ms while the pause panel shows.
        assertEquals("play stopped", frame, Engine.frameIndex);
        GameHarness.press(GameHarness.FIRE);
        // Fire on the first row resumes and closes the panel, so panel() is null.
        assertNull("resumed", GameHarness.panel());
        // The intro page is kept through the pause.
        assertEquals(1, LevelController.pageIndex);
        assertTrue("play goes on", Engine.frameIndex > frame);
        // hideNotify, which the phone calls when the canvas goes out of view, opens the pause
        // panel as well.
        GameCanvas.instance.hideNotify();
        waitForPausePanel();
        // showNotify does not resume play by itself: 400 ms later the pause panel is still shown.
        GameCanvas.instance.showNotify();
        Thread.sleep(400);
        assertSame(AppScreen.instance.pausePanel, GameHarness.panel());
        quitToTheMainMenu();
    }

    @Test
    public void b_aSavedGameContinuesAfterARestart() throws Exception {
        // the code overlay, then New game, through the intro pages into room 0, and a code for an extra ball
        GameHarness.press(new int[] { GameHarness.STAR, 48, 48, 48, GameHarness.POUND, GameHarness.FIRE });
        // Seven fires page through the intro, and the wait below covers a page change that is
        // still running.
        for (int i = 0; i < 7; ++i) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitFor("room 0", new GameHarness.Condition() {
            public boolean holds() {
                return Engine.screenMode == 0;
            }
        });
        // KEY_5 twice between STAR and POUND is the code that raises lives to 4.
        GameHarness.press(new int[] { GameHarness.STAR, 53, 53, GameHarness.POUND });
        assertEquals(4, LevelController.lives);
        GameCanvas.instance.hideNotify();
        waitForPausePanel();
        GameCanvas.instance.showNotify();
        quitToTheMainMenu();
        Vector rows = GameHarness.panel().items;
        assertEquals("continue offered", 1, ((Item) rows.elementAt(0)).valueIndex);
        // One DOWN per row reaches the last row, where FIRE ends the program.
        for (int i = 0; i < rows.size(); ++i) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForEnd();

        ClassLoader game = GameHarness.restart();
        // LEFT_SOFT answers the sound question that the restarted game shows first.
        GameHarness.press(game, GameHarness.LEFT_SOFT);
        Object panel = GameHarness.get(GameHarness.get(game, "AppScreen", "instance"), "currentPanel");
        Object first = ((Vector) GameHarness.get(panel, "items")).elementAt(0);
        assertEquals("continue first", 1, GameHarness.get(first, "valueIndex"));
        GameHarness.press(game, GameHarness.FIRE);
        // One second lets the continued game set up its room before its state is read.
        Thread.sleep(1000);
        assertEquals("in room 0, not the intro", 0, GameHarness.get(game, "Engine", "screenMode"));
        assertEquals(0, GameHarness.get(game, "Engine", "level"));
        assertEquals("the saved balls", 4, GameHarness.get(game, "LevelController", "lives"));
    }
}
