import java.io.DataInputStream;

/**
 * Every read swallows its exception, sets a flag that is never cleared, and returns 0, false or ""
 * instead, so callers can read a whole record and check hasError once.
 */
public final class DataReader {
    private boolean error;

    private DataInputStream input;

    protected DataReader(final DataInputStream stream) {
        input = stream;
    }

    public final void close() {
        try {
            input.close();
        }

        catch (final Exception exception) {
            // no-op
        }

        // Later reads then hit a null stream, and that exception sets the error flag like any
        // other. A second close is a no-op.
        input = null;
    }

    public final boolean hasError() {
        return error;
    }

    public final boolean readBoolean() {
        try {
            return input.readBoolean();
        }

        catch (final Exception exception) {
            error = true;

            return false;
        }
    }

    public final byte readByte() {
        try {
            return input.readByte();
        }

        catch (final Exception exception) {
            error = true;

            return 0;
        }
    }

    public final int readUnsignedByte() {
        try {
            return input.readUnsignedByte();
        }

        catch (final Exception exception) {
            error = true;

            return 0;
        }
    }

    public final short readShort() {
        try {
            return input.readShort();
        }

        catch (final Exception exception) {
            error = true;

            return 0;
        }
    }

    public final int readUnsignedShort() {
        try {
            return input.readUnsignedShort();
        }

        catch (final Exception exception) {
            error = true;

            return 0;
        }
    }

    public final int readInt() {
        try {
            return input.readInt();
        }

        catch (final Exception exception) {
            error = true;

            return 0;
        }
    }

    public final long readLong() {
        try {
            return input.readLong();
        }

        catch (final Exception exception) {
            error = true;

            return 0;
        }
    }

    public final void readFully(final byte[] buffer, final int offset, final int length) {
        try {
            input.readFully(buffer, offset, length);
        }

        catch (final Exception exception) {
            // On failure the buffer may be partly filled, and only the error flag shows it.
            error = true;
        }
    }

    public final void readFully(final byte[] buffer) {
        readFully(buffer, 0, buffer.length);
    }

    public final String readUTF() {
        try {
            return input.readUTF();
        }

        catch (final Exception exception) {
            error = true;

            return "";
        }
    }
}
