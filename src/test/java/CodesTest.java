/*
 * Tests the cheat codes typed as *digits#. Before *000# is typed on the main menu, *55# leaves the
 * lives unchanged. After quitting to the menu and typing *000#, a new game gives one more life for
 * *55#, 500 bonus points for *44#, moves to room GameConfig.roomLinks[0][1] for *88#, and moves to
 * room 21 for *99#.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodesTest {
    /** Types *, the digits and #; first closes a message that holds the room. */
    static void code(int[] digits) throws Exception {
        // Any open message is closed first so that the key presses reach the room and not the
        // dialog.
        closeMessages();
        GameHarness.press(GameHarness.STAR);
        for (int i = 0; i < digits.length; ++i) {
            GameHarness.press('0' + digits[i]);
        }
        GameHarness.press(GameHarness.POUND);
        // The pause gives the game time to act on the code before the messages it may have opened
        // are closed.
        Thread.sleep(300);
        closeMessages();
    }

    static void closeMessages() throws Exception {
        // At most 10 presses, so a message that keeps coming back cannot hang the test.
        for (int i = 0; i < 10 && LevelController.dialogBlocking; ++i) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    static void waitForRoom(final int room) throws Exception {
        GameHarness.waitFor("room " + room, new GameHarness.Condition() {
            public boolean holds() {
                return Engine.level == room && !LevelController.levelChangePending;
            }
        });
    }

    @Test
    public void starZeroZeroZeroPoundOpensTheCodesThatPlayTakes() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.newGameToRoomZero();
        int lives = LevelController.lives;
        code(new int[] { 5, 5 });
        assertEquals("no codes before *000#", lives, LevelController.lives);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        // Resume, Sound, Vibration, Quit
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN, GameHarness.FIRE });
        GameHarness.waitFor("the main menu", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.panel() == AppScreen.instance.rootPanel;
            }
        });
        GameHarness.press(new int[] { GameHarness.STAR, '0', '0', '0', GameHarness.POUND });
        GameHarness.newGameToRoomZero();
        lives = LevelController.lives;
        code(new int[] { 5, 5 });
        assertEquals("*55# gives a life", lives + 1, LevelController.lives);
        int points = LevelController.bonusPoints;
        code(new int[] { 4, 4 });
        assertEquals("*44# gives points", points + 500, LevelController.bonusPoints);
        code(new int[] { 8, 8 });
        waitForRoom(GameConfig.roomLinks[0][1]);
        code(new int[] { 9, 9 });
        waitForRoom(21);
    }
}
