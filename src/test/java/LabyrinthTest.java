/*
 * Drives the labyrinth rooms of one started game. Each test jumps to a room with enter, which
 * waits until LevelController holds a new LevelScreen in state 1. The scene and its ball are read
 * by reflection from private fields. tilt holds a direction key down until a condition holds, and
 * it releases the key even when the wait times out. The tests run in name order on the same game,
 * so each one starts in the room the previous test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The labyrinth rooms (kind 2, LevelScreen), entered from the first table with LevelController.jumpToLevel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LabyrinthTest {
    /**
     * Runs once for the class, so every test shares this one game and its state.
     */
    @BeforeClass
    public static void startAGame() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.newGameToRoomZero();
    }

    /**
     * Reads the private static labyrinthScene of LevelController. It can be null, and enter
     * compares it by identity to see that a new scene has been built.
     */
    static LevelScreen scene() throws Exception {
        Field scene = LevelController.class.getDeclaredField("labyrinthScene");
        scene.setAccessible(true);
        return (LevelScreen) scene.get(null);
    }

    /**
     * Reads the scene's private player. If scene() returns null, Field.get throws
     * NullPointerException for this instance field.
     */
    static Ball ball() throws Exception {
        Field player = LevelScreen.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Ball) player.get(scene());
    }

    /** Jumps to a labyrinth and waits until its count-in has released the ball; returns the room played. */
    static int enter(int room) throws Exception {
        // The scene from before the jump is kept so that the scene built for the new room can be
        // told apart by identity, even when the old room was also a labyrinth.
        final LevelScreen before = scene();
        LevelController.jumpToLevel(room);
        GameHarness.waitFor("the ball in play", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // This is checked on every poll, and each fire press adds 300 ms before the scene
                // is looked at.
                if (LevelController.dialogBlocking) {
                    // a hint of the room left or entered waits for fire
                    GameHarness.press(GameHarness.FIRE);
                }
                // The null check keeps scene().state from throwing while no labyrinth scene exists
                // during the change of room.
                return scene() != before && scene() != null && scene().state == 1;
            }
        });
        // Returns Engine.level, not the requested room, so callers index the GameConfig tables by
        // the room that actually plays.
        return Engine.level;
    }

    @Test
    public void keysPushTheBallTheClockRunsAndTheDeathLineLeadsToTheNextRoom() throws Exception {
        final int room = enter(1);
        assertEquals(2, GameConfig.levelKinds[room]);
        // The pixel position before the push, compared below with a margin of 20 pixels.
        int x = ball().view.x;
        // GameCore.progress is the room's clock here, and it must fall while play runs.
        int time = GameCore.progress;
        GameCanvas.instance.keyPressed(GameHarness.RIGHT);
        // the push builds up over its first 40 frames
        Thread.sleep(2000);
        // The velocity is sampled while the key is still held, so the value after release has
        // something to compare against.
        int pushed = ball().velocity.x;
        GameCanvas.instance.keyReleased(GameHarness.RIGHT);
        assertTrue("the ball moves right", ball().view.x > x + 20);
        assertTrue("the clock runs", GameCore.progress < time);
        // 300 ms without a key gives the push time to decay below the held velocity.
        Thread.sleep(300);
        assertTrue("the ball slows when the key is let go", ball().velocity.x < pushed);
        // the play code 34 drops the ball below the death line
        AppScreen.instance.game.onInput(34);
        // roomLinks[room][1] is the room that follows a fall below the death line. Waiting for
        // levelChangePending to clear lets the next room finish setting up.
        GameHarness.waitFor("the next room", new GameHarness.Condition() {
            public boolean holds() {
                return Engine.level == GameConfig.roomLinks[room][1] && !LevelController.levelChangePending;
            }
        });
    }

    /** The room's object of the kind. */
    static Sprite object(int kind) throws Exception {
        // Returns the first sprite of the kind, so if a room has two such objects, only the
        // earlier one is found.
        Sprite[] sprites = scene().sprites;
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i].kind == kind) {
                return sprites[i];
            }
        }
        throw new AssertionError("no object of kind " + kind);
    }

    /** Holds the key until the condition holds. */
    static void tilt(int key, String what, GameHarness.Condition until) throws Exception {
        GameCanvas.instance.keyPressed(key);
        // The key stays down across all polls, and the finally block releases it even after the
        // timeout AssertionError, so a held key cannot carry over into later tests.
        try {
            GameHarness.waitFor(what, until);
        } finally {
            GameCanvas.instance.keyReleased(key);
        }
    }

    /** Holds the key until the object's animation is the one given. */
    static void tiltUntil(int key, final Sprite object, final int animation) throws Exception {
        tilt(key, "animation " + animation + " of kind " + object.kind, new GameHarness.Condition() {
            public boolean holds() {
                return object.animationIndex == animation;
            }
        });
    }

    @Test
    public void theLampGoesOutThePusherThrowsTheBallDownAndTheWallCracksByHits() throws Exception {
        enter(13);
        // Tilting right until object kind 11 reaches animation 0 is what the test name calls the
        // lamp going out.
        tiltUntil(GameHarness.RIGHT, object(11), 0);
        Sprite pusher = object(10);
        // The ball is put still, 40 pixels above the pusher, so that tilting down drops it onto
        // the pusher.
        RoomsTest.putBall(ball(), pusher.x, pusher.y - 40);
        tiltUntil(GameHarness.DOWN, pusher, 2);
        // The threshold is converted with FixedMath.fromInt so that it is in the same fixed-point
        // units as the velocity.
        assertTrue("thrown down", ball().velocity.y > FixedMath.fromInt(3));
        final Sprite wall = object(6);
        // Hits 1, 2 and 3 wait for animations 1, 2 and 3 in turn, and after each hit the ball must
        // be moving up again.
        for (int hit = 1; hit <= 3; ++hit) {
            RoomsTest.putBall(ball(), wall.x, wall.y - 40);
            tiltUntil(GameHarness.DOWN, wall, hit);
            assertTrue("bounced off", ball().velocity.y < 0);
        }
        // broken on the third hit, the wall lets the ball through
        RoomsTest.putBall(ball(), wall.x, wall.y - 40);
        tilt(GameHarness.DOWN, "the ball through the wall", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Passes once the ball's integer y is more than 20 pixels below the wall's y.
                return FixedMath.toInt(ball().position.y) > wall.y + 20;
            }
        });
        // The animation stays at 3 after the ball passes, so no fourth hit was counted.
        assertEquals("no more hits", 3, wall.animationIndex);
    }

    @Test
    public void timeRunningOutGoesBackToTheFallbackRoom() throws Exception {
        final int room = enter(7);
        // Setting the clock to 3 in fixed point makes it run out almost at once instead of after
        // the room's full time.
        GameCore.progress = FixedMath.fromInt(3);
        GameHarness.waitFor("the room to fall back to", new GameHarness.Condition() {
            public boolean holds() {
                // roomLinks[room][3] is the room that play returns to when time runs out.
                return Engine.level == GameConfig.roomLinks[room][3] && !LevelController.levelChangePending;
            }
        });
    }
}
