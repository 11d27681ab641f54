import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Moving between rooms along GameConfig.roomLinks; the tests run in this order on one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {
    /**
     * These tests run on one game with codes turned on, in name order.
     */
    @BeforeClass
    public static void startAGameWithCodes() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.press(new int[] { GameHarness.STAR, '0', '0', '0', GameHarness.POUND });
        GameHarness.newGameToRoomZero();
    }

    /** Waits until the table plays with its ball free; fire closes the messages on the way. */
    static void waitForPlay() throws Exception {
        GameHarness.waitFor("play in a table", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Messages are closed on every poll, since one would keep the table from playing.
                CodesTest.closeMessages();
                return !LevelController.levelChangePending && Engine.screenMode == 0 && TableTest.table() != null
                        && TableTest.table().state == 1 && TableTest.ball().state == 1;
            }
        });
    }

    static void putBall(int x, int y) throws Exception {
        putBall(TableTest.ball(), x, y);
    }

    /** Puts the ball still at the point. */
    static void putBall(Ball ball, int x, int y) {
        // Positions are in FixedMath units. Zero velocity leaves the ball still until the next
        // frame moves it.
        ball.position.x = FixedMath.fromInt(x);
        ball.position.y = FixedMath.fromInt(y);
        ball.velocity.x = 0;
        ball.velocity.y = 0;
    }

    /** Closes messages and puts the free ball under the flippers while the table plays, until it loses the ball. */
    static void loseBall() throws Exception {
        final int lives = LevelController.lives;
        final int room = Engine.level;
        GameHarness.waitFor("the ball to be lost", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // The wait also ends on a room change, because losing the last ball may lead to
                // another room rather than lower the lives.
                if (LevelController.lives < lives || Engine.level != room || LevelController.levelChangePending) {
                    return true;
                }
                CodesTest.closeMessages();
                if (TableTest.table().state == 1 && TableTest.ball().state == 1) {
                    // x 120 is half the 240-pixel screen width. The ball goes 20 pixels below the
                    // table's bottomY.
                    putBall(120, ((Integer) TableTest.field(TableTest.table(), "bottomY")).intValue() + 20);
                }
                return false;
            }
        });
    }

    /** Sends the ball into the table's exit until the next room plays; checks its kind. */
    static void leaveByTheExit(int next) throws Exception {
        int from = Engine.level;
        Sprite exit = (Sprite) TableTest.field(TableTest.table(), "exitSprite");
        // The ball is put in the exit up to five times, 1.5 s apart, since it can roll away before
        // the table takes it.
        for (int i = 0; i < 5 && Engine.level == from; ++i) {
            CodesTest.closeMessages();
            putBall(exit.x, exit.y);
            Thread.sleep(1500);
        }
        assertRoom(from, next);
    }

    /** Waits until play has left the room, then checks that the room is a variant of group, in its scene. */
    static void assertRoom(final int from, int group) throws Exception {
        GameHarness.waitFor("a room of " + group, new GameHarness.Condition() {
            public boolean holds() {
                return Engine.level != from && !LevelController.levelChangePending;
            }
        });
        boolean variant = false;
        // The room passes if it is any one of the group's variants.
        for (int i = 0; i < GameConfig.roomGroups[group].length; ++i) {
            variant |= GameConfig.roomGroups[group][i] == Engine.level;
        }
        assertTrue("room " + Engine.level + " is a variant of " + group, variant);
        // The screen mode of each room's scene equals the room's kind.
        assertEquals("the scene of the room's kind", GameConfig.levelKinds[Engine.level], Engine.screenMode);
    }

    /** A ghost's drop of the given bonus type where the ball is held until the table has taken it. */
    static void collect(int type) throws Exception {
        waitForPlay();
        // The drop starts at (60, 230). Its secondaryTicks reaches 0 once the ball has taken it.
        Cooldown drop = new Cooldown(type);
        drop.start(60, 230);
        ((Vector) TableTest.field(TableTest.table(), "bonuses")).addElement(drop);
        // The ball is held on the drop for at most 40 tries, 40 ms apart.
        for (int i = 0; i < 40 && drop.secondaryTicks != 0; ++i) {
            putBall(60, 230);
            Thread.sleep(40);
        }
        assertEquals("the ball took the bonus", 0, drop.secondaryTicks);
    }

    @Test
    public void a_bonusesFillTheBarWhichDrainsAndWhenFullOpensTheExit() throws Exception {
        collect(8);
        GameHarness.waitFor("the bar to fill by a third", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                CodesTest.closeMessages();
                // The bar has to pass a third of its maximum, then drain over one second.
                return GameCore.progress > GameCore.maxProgress / 3;
            }
        });
        int full = GameCore.progress;
        Thread.sleep(1000);
        assertTrue("the bar drains", GameCore.progress < full);
        assertTrue("room 0 is not cleared yet", !LevelController.isCleared(0));
        collect(2);
        collect(8);
        GameHarness.waitFor("the room cleared", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                CodesTest.closeMessages();
                return LevelController.isCleared(0);
            }
        });
        leaveByTheExit(GameConfig.roomLinks[0][1]);
    }

    @Test
    public void b_aChainOfLinksLeadsThroughATableALabyrinthAndBack() throws Exception {
        waitForPlay();
        int table = Engine.level;
        CodesTest.code(new int[] { 2, 2 });
        leaveByTheExit(GameConfig.roomLinks[table][1]);
        // the ball falls out of the labyrinth: on to the next room
        int labyrinth = Engine.level;
        GameHarness.waitFor("the ball in the labyrinth", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                CodesTest.closeMessages();
                return LabyrinthTest.scene().state == 1;
            }
        });
        CodesTest.code(new int[] { 2, 2 });
        assertRoom(labyrinth, GameConfig.roomLinks[labyrinth][1]);
        // the last ball lost in a table: back to its fall-back room, where play goes on
        int lost = Engine.level;
        // At most ten balls are lost. The loop stops as soon as the room changes or a change is
        // pending.
        for (int i = 0; i < 10 && Engine.level == lost && !LevelController.levelChangePending; ++i) {
            waitForPlay();
            loseBall();
        }
        assertRoom(lost, GameConfig.roomLinks[lost][3]);
        waitForPlay();
    }

    @Test
    public void c_aPulseOfTable10KicksTheBallThatTouchesItNotTheOneBefore() throws Exception {
        LevelController.jumpToLevel(10);
        CodesTest.waitForRoom(10);
        collect(6);
        final Ball[] balls = (Ball[]) TableTest.field(TableTest.table(), "balls");
        GameHarness.waitFor("two free balls", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                CodesTest.closeMessages();
                return TableTest.table().state == 1 && balls[1] != null && balls[0].state == 1 && balls[1].state == 1;
            }
        });
        // The ball moved onto the pulse is the one that is not the table's eventBall.
        Ball other = balls[0] == TableTest.field(TableTest.table(), "eventBall") ? balls[1] : balls[0];
        Sprite[] sprites = TableTest.table().sprites;
        Sprite pulse = null;
        for (int i = 0; i < sprites.length; ++i) {
            // If several sprites match, the last one is used.
            if (sprites[i].kind == 32 && sprites[i].direction == 1) {
                pulse = sprites[i];
            }
        }
        putBall(other, pulse.x, pulse.y);
        Thread.sleep(300);
        // The ball must end more than 10 pixels left of the pulse. Position is fixed point, so it
        // is converted first.
        assertTrue("kicked to the left", FixedMath.toInt(other.position.x) < pulse.x - 10);
    }
}
