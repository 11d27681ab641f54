/**
 * Times an effect sprite: start() places it and begins a 20-tick start phase, after which update()
 * moves and animates it and collidesWith() can report hits on a ball. tick() counts down and
 * reports expiry when the primary or secondary counter reaches zero.
 */
public final class Cooldown
{
    public static int defaultTicks = 0xc8;
    private int primaryTicks = -1;
    public int secondaryTicks = -1;
    public int type;
    private int phaseTicks;
    private boolean triggered;
    public Sprite effect;
    public int offsetX;
    public int offsetY;

    public Cooldown(int type)
    {
        this.type = type;
    }

    /**
     * Counters at -1 are idle. The method returns true once a counter reaches 0 and on every later
     * call, because 0 is never decremented further; the primary counter is checked first.
     */
    public final boolean tick()
    {
        if (phaseTicks > 0)
        {
            --phaseTicks;
        }
        else if (phaseTicks == 0)
        {
            triggered = true;
            phaseTicks = -1;
        }
        if (primaryTicks > 0)
            --primaryTicks;
        else if (primaryTicks == 0)
            return true;
        if (secondaryTicks > 0)
            --secondaryTicks;
        else if (secondaryTicks == 0)
            return true;
        return false;
    }

    /**
     * Type 8 always lasts 200 ticks; every other type uses defaultTicks, which is static and can
     * be changed.
     */
    public final void start(int x, int y)
    {
        if (type == 8)
            primaryTicks = 0xc8;
        else
            primaryTicks = defaultTicks;
        phaseTicks = 20;
        effect = new Sprite(GameCore.defaultSheet);
        effect.x = x;
        effect.y = y;
        effect.setAnimation(type);
        triggered = false;
        effect.animate();
    }

    public final void update(int x, int y)
    {
        if (triggered)
        {
            effect.setPosition(x, y);
            effect.animate();
        }
    }

    /** Draws the bonus sprite shifted by the view offset and its own offset. */
    public final void draw(int x, int y)
    {
        effect.render(x + offsetX, y + offsetY);
    }

    public final boolean collidesWith(Ball ball)
    {
        // collisions only count once the start phase has run out
        return phaseTicks < 0 && Sprite.overlaps(ball.view, 0, 0, effect, 0, 0);
    }
}
