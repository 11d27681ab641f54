import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the pictures and string lists of the resource files, and draws parts
 * of pictures: a cell of a sheet, a region, a region repeated over a rectangle.
 */
public final class FrameRenderer
{
    /** Scratch characters for text built each frame. */
    public static final char[] textBuffer = new char[64];

    private static final Random random = new Random();

    /**
     * Reads one picture into images[slot] and how many slots it fills into spans[slot].
     * Format (big-endian, as DataReader reads it):
     *   byte  span    number of slots from slot on that share this picture (1 or more)
     *   short length  n
     *   n > 0: n bytes of a PNG file
     *   n = 0: short width, short height: a fully transparent picture of that size,
     *          or no picture (the slots stay null) when width or height is 0
     * The picture goes into slots slot .. slot + span - 1 (but not past end, or past
     * the array's end when end is -1); spans[slot] = span.
     */
    public static void readImage(DataReader reader, OffscreenImage[] images, byte[] spans, int slot, int end)
    {
        // readByte is signed, so a span byte of 0 or below counts as 1; readImageTable relies on
        // this to always move forward.
        int span = Math.max(1, reader.readByte());
        // Unsigned, 0..65535; 0 selects the blank-picture form.
        int length = reader.readShort() & 0xffff;
        OffscreenImage image = null;
        if (length > 0)
        {
            byte[] data = new byte[length];
            reader.readFully(data);
            image = Platform.createImage(data, 0, length);
        }
        else
        {
            int width = reader.readShort();
            int height = reader.readShort();
            // The sizes are signed: a zero or negative width or height leaves image null, and that
            // null is written into the slots.
            if (width > 0 && height > 0)
                image = new OffscreenImage(Image.createRGBImage(new int[width * height], width, height, true));
        }
        if (end < 0 || end > images.length)
            end = images.length;
        spans[slot] = (byte) span;
        // The loop also stops at end, so a span longer than the slots left fills only up to end:
        // span 3 at slot 30 with end 32 fills slots 30 and 31.
        for (int i = slot; i < slot + span && i < end; ++i)
            images[i] = image;
    }

    /**
     * Reads the pictures for slots 0 .. count - 1: readImage records one after
     * the other, each starting at the slot after the previous one's span.
     */
    public static void readImageTable(DataReader reader, OffscreenImage[] images, byte[] spans, int count)
    {
        // Passing count as end keeps the last record from writing past count; Math.max again steps
        // at least one slot.
        for (int slot = 0; slot < count; slot += Math.max(1, spans[slot]))
            readImage(reader, images, spans, slot, count);
    }

    /**
     * Reads a list of strings. Format: short count, then count strings, each a
     * readUTF string (short byte length + modified UTF-8).
     */
    public static String[] readStringArray(DataReader reader)
    {
        // A negative count gives an empty array.
        int count = Math.max(0, reader.readShort());
        String[] strings = new String[count];
        for (int i = 0; i < count; ++i)
            strings[i] = reader.readUTF();
        return strings;
    }

    /**
     * Draws cell (column, row) of a picture cut into columns x rows equal cells,
     * with its top left corner at x, y.
     */
    public static void drawCell(OffscreenImage image, int x, int y, int columns, int rows, int column, int row)
    {
        if (image == null)
            return;
        // Integer division: a 100-pixel-wide sheet in 3 columns gives 33-pixel cells, and its last
        // pixel column is never drawn. A columns or rows of 0 throws ArithmeticException.
        int width = image.image.getWidth() / columns;
        int height = image.image.getHeight() / rows;
        Platform.getCanvas().drawRegion(image, column * width, row * height, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the region (sx, sy, width, height) of a picture at x, y with a Sprite transform. */
    public static void blit(OffscreenImage image, int sx, int sy, int width, int height, int x, int y, int transform)
    {
        if (image == null || width <= 0 || height <= 0)
            return;
        Platform.getCanvas().drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the rectangle (x, y, width, height) with the region (sx, sy, sw, sh)
     * of a picture, repeated side by side and cut at the rectangle's edges.
     */
    public static void tile(int x, int y, int width, int height, OffscreenImage image, int sx, int sy, int sw, int sh)
    {
        if (image == null || width <= 0 || height <= 0 || sw <= 0 || sh <= 0)
            return;
        Painter painter = Platform.getCanvas();
        Graphics g = painter.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects the caller's clip, and the saved clip is put back afterwards.
        // Example: width 50 and sw 16 draw at x, x+16, x+32 and x+48, the last cut to 2 pixels.
        g.clipRect(x, y, width, height);
        for (int ty = y; ty < y + height; ty += sh)
            for (int tx = x; tx < x + width; tx += sw)
                painter.drawRegion(image, sx, sy, sw, sh, 0, tx, ty, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** The height left for a panel that starts top pixels down and keeps bottom pixels free. */
    public static int panelHeight(int top, int bottom)
    {
        // Example: canvasHeight 320, top 40 and bottom 30 give 250; the result is never below 0.
        return Math.max(0, AppScreen.canvasHeight - top - bottom);
    }

    /** A random number of the given count of bits (1..32). */
    public static int randomBits(int bits)
    {
        int value = random.nextInt();
        // The unsigned shift keeps the top bits: bits 4 gives value >>> 28, 0..15. With 32 or more
        // the result may be negative; bits 0 shifts by 32, which Java takes as 0.
        return bits >= 32 ? value : value >>> (32 - bits);
    }

    /** A character's code in the radix, in capitals, at least two digits. */
    public static String toHex(char c, int radix)
    {
        String digits = Integer.toString(c, radix).toUpperCase();
        // Pads to two digits only: 10 in radix 16 gives "0A", and 300 gives "12C".
        return digits.length() < 2 ? "0".concat(digits) : digits;
    }
}
