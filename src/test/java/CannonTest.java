/*
 * Drives the running game through GameHarness to test the cannon bonus rooms. Test a enters one
 * from table 10 by setting the goal's exit state directly, turns and fires the cannon, waits for
 * the shot to end, then checks that the same table object is back in play with the hit capsule's
 * value in returnAction. Test b starts from table 3 and enters each listed cannon room the way a
 * door does. In each room it checks the variant, the capsule values, the aim trail and the turning
 * limit, then returns with queueLevel(-1). NAME_ASCENDING makes b run after a, and b relies on the
 * game that a started, since it never calls GameHarness.start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cannon bonus room (kind 1, PlayLevel): entered through table 10's goal, and back with a capsule's bonus. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CannonTest {
    /**
     * getDeclaredField finds only fields declared on exactly the given class, not inherited ones,
     * so the caller names the declaring class; a null target reads a static field.
     */
    static Object get(Object target, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Always looks the field up on GameLevel, so it can only write fields that GameLevel itself
     * declares.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field field = GameLevel.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    public void a_theGoalLeadsToTheBonusRoomWhoseCapsuleTakesTheGameBackWithItsBonus() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.newGameToRoomZero();
        LevelController.jumpToLevel(10);
        // One-element arrays let the anonymous Condition classes hand back the scene they found,
        // because the inner classes can only capture final locals.
        final GameLevel[] table = new GameLevel[1];
        GameHarness.waitFor("table 10 in play", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // A message that blocks play would keep the table from reaching state 1, so FIRE
                // is pressed on every poll while one is up.
                if (LevelController.dialogBlocking) {
                    GameHarness.press(GameHarness.FIRE);
                }
                table[0] = (GameLevel) get(null, LevelController.class, "playScene");
                return Engine.level == 10 && !LevelController.levelChangePending && table[0] != null
                        && table[0].state == 1;
            }
        });
        // what the open goal does when the ball reaches it
        set(table[0], "exitCountdown", new Integer(10));
        table[0].state = 6;
        final PlayLevel[] room = new PlayLevel[1];
        GameHarness.waitFor("the cannon aiming in the bonus room", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (LevelController.dialogBlocking) {
                    GameHarness.press(GameHarness.FIRE);
                }
                room[0] = (PlayLevel) get(null, LevelController.class, "cannonScene");
                return Engine.screenMode == 1 && room[0] != null && room[0].state == 2;
            }
        });
        assertEquals(1, GameConfig.levelKinds[Engine.level]);
        // The angle is read before the two LEFT presses so that the assert below can tell that
        // they changed it.
        int aim = ((Integer) get(room[0], PlayLevel.class, "aimAngle")).intValue();
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertTrue("left turns the cannon", ((Integer) get(room[0], PlayLevel.class, "aimAngle")).intValue() != aim);
        GameHarness.press(GameHarness.FIRE);
        // the shot bounces off the room's objects, which speed it up, until it falls into a cup: up to a minute
        for (int i = 0; i < 120 && room[0].state == 3; ++i) {
            // Polls once a second while the shot is in flight (state 3), for at most 120 polls,
            // and leaves as soon as the state changes.
            Thread.sleep(1000);
        }
        GameHarness.waitFor("back on the table", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                if (LevelController.dialogBlocking) {
                    GameHarness.press(GameHarness.FIRE);
                }
                return Engine.level == 10 && Engine.screenMode == 0 && !LevelController.levelChangePending
                        && table[0].state == 1;
            }
        });
        // assertSame, not assertEquals: the table scene must be the object kept from before the
        // room, not a rebuilt one.
        assertSame("the same table", table[0], get(null, LevelController.class, "playScene"));
        int[] slots = (int[]) get(room[0], PlayLevel.class, "slots");
        // hitSlot[0] is the index in slots of the capsule that the shot hit, so slots[hit] is the
        // bonus the table must have received.
        int hit = ((int[]) get(room[0], PlayLevel.class, "hitSlot"))[0];
        assertEquals("the capsule's bonus", slots[hit], table[0].returnAction);
    }

    @Test
    public void b_everyCannonRoomRollsItsCapsulesAndTurnsTheCannonWithinItsLimits() throws Exception {
        LevelController.jumpToLevel(3);
        GameHarness.waitFor("table 3", new GameHarness.Condition() {
            public boolean holds() {
                return Engine.level == 3 && Engine.screenMode == 0 && !LevelController.levelChangePending;
            }
        });
        // Both room 2 and room 5 may load another level number from their GameConfig.roomGroups
        // entry; the loop below accepts any member.
        int[] rooms = { 2, 5, 11, 12, 18, 19 };
        for (int r = 0; r < rooms.length; ++r) {
            // what a table's door does
            LevelController.nextLevel = rooms[r];
            LevelController.keepScenes = true;
            // returnLevel 3 is the level that queueLevel(-1) brings the game back to at the end of
            // each pass.
            LevelController.returnLevel = 3;
            LevelController.levelChangePending = true;
            final PlayLevel[] room = new PlayLevel[1];
            GameHarness.waitFor("the cannon aiming in room " + rooms[r], new GameHarness.Condition() {
                public boolean holds() throws Exception {
                    room[0] = (PlayLevel) get(null, LevelController.class, "cannonScene");
                    return Engine.screenMode == 1 && room[0] != null && room[0].state == 2;
                }
            });
            // 2 and 5 play one of their variants (GameConfig.roomGroups), the other rooms are their only variant
            boolean variant = false;
            for (int i = 0; i < GameConfig.roomGroups[rooms[r]].length; ++i) {
                // The flag ends up true if any entry of the group equals the level that was
                // actually loaded.
                variant |= GameConfig.roomGroups[rooms[r]][i] == Engine.level;
            }
            assertTrue("a variant of room " + rooms[r], variant);
            String values = java.util.Arrays.toString((int[]) get(room[0], PlayLevel.class, "capsuleValues"));
            int[] slots = (int[]) get(room[0], PlayLevel.class, "slots");
            for (int i = 0; i < 3; ++i) {
                // Word boundaries stop a partial match: slot value 5 against "[50, 100]" fails
                // because \b requires a non-digit after the 5.
                assertTrue("capsule value of the room", values.matches(".*\\b" + slots[i] + "\\b.*"));
            }
            assertTrue("aim trail", ((java.util.Vector) get(room[0], PlayLevel.class, "trailPoints")).size() > 10);
            // keyPressed and keyReleased are called directly so that LEFT is held for 1.5 s rather
            // than tapped, long enough for the angle to reach maxAngle; assertEquals then compares
            // the two boxed Integers with equals.
            GameCanvas.instance.keyPressed(GameHarness.LEFT);
            Thread.sleep(1500);
            GameCanvas.instance.keyReleased(GameHarness.LEFT);
            assertEquals("turned up to its limit", get(room[0], PlayLevel.class, "maxAngle"),
                    get(room[0], PlayLevel.class, "aimAngle"));
            // what a capsule does
            LevelController.queueLevel(-1);
            GameHarness.waitFor("back on table 3", new GameHarness.Condition() {
                public boolean holds() {
                    return Engine.level == 3 && Engine.screenMode == 0 && !LevelController.levelChangePending;
                }
            });
        }
    }
}
