/**
 * A screen that GameCanvas drives: one logic step per loop turn, one paint per
 * repaint, the mapped keys, and pause/resume when the program is hidden and shown.
 */
public abstract class CanvasHandler
{
    /** Runs one step of the screen's logic; GameCanvas calls it in its loop. */
    public abstract void step();

    /** Paints the screen through Platform.getCanvas(). */
    public abstract void paint();

    /** A key went down; key is a code 1..20 from GameCanvas.mapKeyCode. */
    public abstract void keyPressed(int key);

    /** A key went up. */
    public abstract void keyReleased(int key);

    /** The program was hidden. */
    public abstract void pause();

    /** The program is shown again. */
    public abstract void resume();
}
