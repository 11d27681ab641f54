import java.io.IOException;

/** Writes the rooms of the labyrinths (kind 2, LevelScreen.loadLevel): /l<id> and their backgrounds. */
final class LabyrinthRooms {
    private LabyrinthRooms() {
    }

    static void write() throws IOException {
    }
}
