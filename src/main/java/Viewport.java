/**
 * Holds one static projection setup, set through setBounds and setScreenHeight, and applies it to
 * points in place with transformPoint. The transform runs only while LevelController.tilted is set
 * and rotation is non-zero; in every other case points stay unchanged.
 */
public final class Viewport
{
    private static int originX = 0;
    private static int originY = 0;
    private static int scale = 0;
    private static int rotation = 0;
    private static int screenHeight = 0;

    public static void setBounds(int originX, int originY, int scale, int rotation)
    {
        Viewport.originX = originX;
        Viewport.originY = originY;
        Viewport.scale = scale;
        Viewport.rotation = rotation;
    }

    public static void setScreenHeight(int height)
    {
        screenHeight = height;
    }

    // rotates the point around the origin and projects it with the given scale
    public static void transformPoint(Point point)
    {
        if (LevelController.tilted && rotation != 0)
        {
            // Y is flipped so the math works from the bottom edge, and the last line flips it
            // back. Only the y offset from originY is rotated, because the x term is 0; cx then
            // sets the divisor scale - cx, so the point's distance from originX is multiplied by
            // scale/(scale - cx).
            point.y = screenHeight - point.y;
            int cos = FixedMath.cos(rotation);
            int sin = FixedMath.sin(rotation);
            int y = point.y - originY;
            int cx = FixedMath.mul(0, cos) - FixedMath.mul(y, sin);
            int cy = FixedMath.mul(0, sin) + FixedMath.mul(y, cos);
            int factor = FixedMath.div(scale, scale - cx);
            int x = originX + FixedMath.mul(point.x - originX, factor);
            y = originY + FixedMath.mul(cy, factor);
            point.x = x;
            point.y = screenHeight - y;
        }
    }
}
