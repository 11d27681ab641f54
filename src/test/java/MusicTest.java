/*
 * Checks MusicPlayer through its private static players array and instrumentMap, both read by
 * reflection. recordPieces replaces each player that a music id maps to with a Piece, which
 * records calls to play, stop and setVolume. This lets the first test follow the music from the
 * main menu through room 0 to the pause panel with sound turned off. The second test feeds
 * MusicPlayer.load a stream built by hand and checks the length of the players array left
 * afterwards. There is no class-wide setup, so only the first test starts the emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MusicTest {
    /** Takes the place of a piece of music that /l holds and records what MusicPlayer asks of it. */
    static final class Piece extends Storage {
        /**
         * Both fields are volatile because the game thread writes them while the test thread polls
         * them.
         */
        volatile boolean playing;
        /**
         * A value of -1 shows that setVolume was never called.
         */
        volatile int volume = -1;

        public void play() {
            playing = true;
        }

        public void stop() {
            playing = false;
        }

        public void setVolume(int volume) {
            this.volume = volume;
        }

        public void setPan(int pan) {
        }
    }

    static Object field(String name) throws Exception {
        Field f = MusicPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Puts a Piece in the place of every player that /l made; returns them by music id (0..3). */
    static Piece[] recordPieces() throws Exception {
        // players is indexed by the values in instrumentMap, not by the music id.
        Storage[] players = (Storage[]) field("players");
        int[] ids = (int[]) field("instrumentMap");
        Piece[] pieces = new Piece[ids.length];
        for (int id = 0; id < ids.length; ++id) {
            // The real player is stopped before it is replaced, so it does not go on playing
            // unobserved.
            players[ids[id]].stop();
            // If two ids map to the same slot, the later Piece takes it and the earlier one is
            // never called.
            players[ids[id]] = pieces[id] = new Piece();
        }
        return pieces;
    }

    static boolean anyPlaying(Piece[] pieces) {
        for (int i = 0; i < pieces.length; ++i) {
            if (pieces[i].playing) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withSoundOnARoomStartsItsPieceAndWithSoundOffNothingPlays() throws Exception {
        // The Pieces are put in before toMainMenu, so the menu's music starts on a Piece.
        GameHarness.start();
        final Piece[] pieces = recordPieces();
        assertEquals("four pieces, ids 0..3", 4, pieces.length);
        GameHarness.toMainMenu();
        assertTrue("the menu's piece", pieces[0].playing);
        GameHarness.newGameToRoomZero();
        GameHarness.waitFor("the table's piece", new GameHarness.Condition() {
            public boolean holds() {
                return pieces[0].playing;
            }
        });
        // The test names the sound level left by toMainMenu as medium.
        assertEquals("medium sound level", 0x42, pieces[0].volume);

        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.waitFor("the pause panel", new GameHarness.Condition() {
            public boolean holds() {
                return GameHarness.panel() == AppScreen.instance.pausePanel;
            }
        });
        // Each Piece must have been stopped when the pause panel appears.
        assertFalse("pause stops the music", anyPlaying(pieces));
        // Resume, Sound (medium -> high -> off), Resume
        GameHarness.press(new int[] { GameHarness.DOWN, GameHarness.FIRE, GameHarness.FIRE, GameHarness.UP,
                GameHarness.FIRE });
        // Two fires on the Sound row step medium to high to off, which leaves flag 1 at 0.
        assertEquals("sound off", 0, AppScreen.getFlag(1));
        GameHarness.waitFor("play again", new GameHarness.Condition() {
            public boolean holds() {
                // State 3 with the engine not suspended is taken to mean that play has resumed.
                return AppScreen.instance.state == 3 && !Engine.suspended;
            }
        });
        // Half a second gives any music start time to show before the test asserts that none
        // happened.
        Thread.sleep(500);
        assertFalse("nothing plays with sound off", anyPlaying(pieces));
    }

    @Test
    public void aPlayerForAnInstrumentPastTheFourMusicIdsLoads() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // DataOutputStream writes shorts big-endian, the order that the DataInputStream wrapped by
        // DataReader reads.
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeShort(1);
        out.writeByte(2);
        out.writeShort(4);
        out.write(new byte[] { 'M', 'T', 'h', 'd' });
        out.writeShort(1);
        out.writeByte(4);
        out.writeShort(0);
        MusicPlayer.load(new DataReader(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))));
        // The field is read again after load, so the check sees whatever array load left there.
        assertEquals(2, ((Storage[]) field("players")).length);
    }
}
