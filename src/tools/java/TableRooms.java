import java.io.IOException;

/** Writes the rooms of the pinball tables (kind 0, GameLevel.load): /l<id> and their backgrounds. */
final class TableRooms {
    private TableRooms() {
    }

    static void write() throws IOException {
    }
}
