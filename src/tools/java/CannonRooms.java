import java.io.IOException;

/** Writes the rooms of the cannon bonus rooms (kind 1, PlayLevel.loadLevel): /l<id> and their backgrounds. */
final class CannonRooms {
    private CannonRooms() {
    }

    static void write() throws IOException {
    }
}
