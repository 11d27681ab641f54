/*
 * Checks the pinball table of room 0 in the running game, reading private fields by reflection.
 * The flippers must answer key 2, and a raised flipper must throw a ball up. The left lane must
 * turn a slow ball back, let a dropped ball fall past, and carry a fast ball over the orbit to the
 * right lane. A second test checks that two overlapping balls are pushed apart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class TableTest {
    /**
     * For a Class owner this reads a static field with a null receiver, otherwise an instance
     * field; getDeclaredField only sees fields declared on that exact class, not inherited ones.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static GameLevel table() throws Exception {
        return (GameLevel) field(LevelController.class, "playScene");
    }

    static Ball ball() throws Exception {
        return ((Ball[]) field(table(), "balls"))[0];
    }

    /** Puts the ball still over the tip of the left flipper, lets it fall for a second; returns its highest y. */
    static int dropOnLeftFlipper(boolean raise) throws Exception {
        GameHarness.waitFor("a free ball", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Waits for state 1 on both the table and the first ball, with no text lines
                // showing, since the intro wait treats non-null lines as its pages.
                return table().state == 1 && ball().state == 1 && LevelController.lines == null;
            }
        });
        Ball ball = ball();
        ball.position.x = FixedMath.fromInt(102);
        ball.position.y = FixedMath.fromInt(270);
        ball.velocity.x = 0;
        ball.velocity.y = 0;
        // Lets the ball settle for 200 ms before the key, so both runs start from rest.
        Thread.sleep(200);
        if (raise) {
            GameCanvas.instance.keyPressed(GameHarness.KEY_4);
        }
        // Forty samples 25 ms apart cover about one second; the smallest view y is the highest
        // point reached, as y grows downward.
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < 40; ++i) {
            top = Math.min(top, ball.view.y);
            Thread.sleep(25);
        }
        // Released in both runs; in the lowered run the key was never pressed.
        GameCanvas.instance.keyReleased(GameHarness.KEY_4);
        return top;
    }

    /** Sends the ball up the left lane from the point at the speed and waits until it is off the orbit again. */
    static void rideUpTheLeftLane(final Ball ball, int x, int y, int speed) throws Exception {
        RoomsTest.putBall(ball, x, y);
        ball.velocity.y = -FixedMath.fromInt(speed);
        GameHarness.waitFor("the ball on the orbit", new GameHarness.Condition() {
            public boolean holds() {
                return ball.state == 0;
            }
        });
        GameHarness.waitFor("the ball off the orbit", new GameHarness.Condition() {
            public boolean holds() {
                return ball.state == 1;
            }
        });
    }

    @Test
    public void newGameShowsTheIntroThenRoomZeroWhoseFlippersStrikeTheBall() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the intro pages", new GameHarness.Condition() {
            public boolean holds() {
                return Engine.screenMode == 3 && LevelController.lines != null;
            }
        });
        // Seven FIRE presses step past the intro pages.
        for (int page = 0; page < 7; ++page) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.waitFor("room 0", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return Engine.screenMode == 0 && Engine.level == 0 && table() != null && table().state == 1;
            }
        });
        Ghost.active = false;
        Sprite left = ((Patroller) field(table(), "leftFlipper")).sprite;
        Sprite right = ((Patroller) field(table(), "rightFlipper")).sprite;
        // Key 2 raises both flippers: animation 1 is up and 0 is down, each checked after 150 ms.
        GameCanvas.instance.keyPressed(GameHarness.KEY_2);
        Thread.sleep(150);
        assertEquals("2 raises the left flipper", 1, left.animationIndex);
        assertEquals("2 raises the right flipper", 1, right.animationIndex);
        GameCanvas.instance.keyReleased(GameHarness.KEY_2);
        Thread.sleep(150);
        assertEquals("the left flipper falls back", 0, left.animationIndex);
        assertEquals("the right flipper falls back", 0, right.animationIndex);

        // The same drop twice, lowered then raised: the lowered ball must stay below y 240 and the
        // struck one must climb above y 150.
        int still = dropOnLeftFlipper(false);
        int struck = dropOnLeftFlipper(true);
        assertTrue("a lowered flipper does not throw the ball up: " + still, still > 240);
        assertTrue("a raised flipper strikes the ball up the table: " + struck, struck < 150);

        // too slow for the orbit over the top, the ball rolls back down the left lane
        final Ball ball = ball();
        // Speed 4 from (35, 112) is too slow to clear the orbit.
        rideUpTheLeftLane(ball, 35, 112, 4);
        assertTrue("it rolled back", ball.reversed);

        // dropped onto the way in from above, it falls past
        RoomsTest.putBall(ball, 30, 60);
        GameHarness.waitFor("the ball below the left lane", new GameHarness.Condition() {
            public boolean holds() {
                // Checked on every poll, so a capture fails at once instead of timing out.
                assertEquals("not taken in", 1, ball.state);
                return FixedMath.toInt(ball.position.y) > 110;
            }
        });

        // fast enough, it rides the orbit to the right lane
        rideUpTheLeftLane(ball, 35, 110, 10);
        assertTrue("it came out in the right lane", !ball.reversed && ball.view.x > 120);
    }

    @Test
    public void twoBallsThatOverlapArePushedApartUntilTheyTouch() {
        Ball a = new Ball();
        Ball b = new Ball();
        // Radius 9 each, with centres 10 apart on one row, gives 8 px of overlap; nextPosition is
        // set as well, so both positions match before the collision.
        a.radius = b.radius = FixedMath.fromInt(9);
        a.position.x = a.nextPosition.x = FixedMath.fromInt(100);
        b.position.x = b.nextPosition.x = FixedMath.fromInt(110);
        a.position.y = a.nextPosition.y = b.position.y = b.nextPosition.y = FixedMath.fromInt(100);
        assertTrue(a.collideWith(b));
        // collideWith must push the centres exactly two radii apart, 18 px.
        assertEquals("the gap of two radii", 18, FixedMath.toInt(b.position.x - a.position.x));
    }
}
