/** Stationary object that repels ball(s). */
public final class Repulsor 
{
	/**
	 * Models a fixed circular bumper that bounces balls away. resolveCollision tests the ball's
	 * next position against the combined radius and reflects its velocity along the contact normal
	 * with a mass-weighted collision formula. It then optionally damps the velocity and pushes an
	 * overlapping ball out along its new heading. Positions, radii, masses and velocities are
	 * FixedMath fixed-point values.
	 */
	public Point position;
	public int radius;
	public int damping = FixedMath.one;
	public int mass = GameConfig.bumperMass;
	public int strength = GameCore.repulsorStrength;
	/** Table stage the repulsor stands on (GameCore.bothStages: both). */
	public int stage = GameCore.bothStages;

	/**
	 * Stays zero in this class, so SM below is always 0 and the repulsor acts as a motionless
	 * partner in the collision formula.
	 */
	private Vector2 velocity; // zero vector
	private boolean initialized;

	/** Initializes repulsor. */
	public Repulsor(int x, int y, int radius)
	{
		this.position = new Point(x, y);
		this.velocity = new Vector2(0, 0);
		this.initialized = false;
		this.radius = radius;
	}

	/** Resolves collision between ball and repulsor. */
	public final boolean resolveCollision(Ball b)
	{
		final int nextX = b.position.x + b.velocity.x;
		final int nextY = b.position.y + b.velocity.y;

		final int dx = nextX - this.position.x;
		final int dy = nextY - this.position.y;
		final int radius = b.radius + this.radius;

		// Overlap is tested at the position the ball will reach after this step, but the normal
		// below uses its current position.
		if (FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy) <= FixedMath.mul(radius, radius))
		{
			// recompute ball trajectory
			
			final int nx, ny; // normal vector, centered on repulsor

			final int dx1 = b.position.x - this.position.x;
			final int dy1 = b.position.y - this.position.y;

			// Axis-aligned offsets get an exact unit normal without a square root. Both offsets
			// being zero falls into this first branch and yields (0, -one).
			if (dx1 == 0)
			{
				nx = 0;
				ny = dy1 > 0 ? FixedMath.one : -FixedMath.one;
			}
			else if (dy1 == 0)
			{
				nx = dx1 > 0 ? FixedMath.one : -FixedMath.one;
				ny = 0;
			}
			else
			{
				final int factor = FixedMath.sqrt(FixedMath.mul(dx1, dx1) + FixedMath.mul(dy1, dy1));
				nx = FixedMath.div(dx1, factor);
				ny = FixedMath.div(dy1, factor);
			}

			// collision response along the normal

			final Vector2 velocityN = b.velocity;
			final Vector2 velocityM = this.velocity;
			final int SN = Vector2.dot(velocityN.x, velocityN.y, nx, ny);
			final int SM = Vector2.dot(velocityM.x, velocityM.y, nx, ny);
			final int wn = b.mass;
			final int wm = this.mass;

			// factor = 2 * (SN - SM) / (wn + wm) * wm. With equal masses it equals SN, cancelling
			// the ball's normal speed. When wm is much larger than wn it nears 2 * SN, a mirror
			// reflection.
			final int factor = FixedMath.mul(FixedMath.div(FixedMath.mul(FixedMath.fromInt(2), SN - SM), wn + wm), wm);
			
			velocityN.x -= FixedMath.mul(nx, factor);
			velocityN.y -= FixedMath.mul(ny, factor);

			// dampen the rebound
			if (damping > 0)
			{
				// Zero or negative damping skips scaling entirely.
				Vector2.scale(b.velocity, damping);
			}			
			
			// move the ball out of the circle along its new direction
			
			final int dx2 = b.position.x - this.position.x;
			final int dy2 = b.position.y - this.position.y;
			final int radius2 = b.radius + this.radius;
			final int radius2Squared = FixedMath.mul(radius2, radius2);
			final int dist2Squared = FixedMath.mul(dx2, dx2) + FixedMath.mul(dy2, dy2);

			if (dist2Squared <= radius2Squared)
			{
				// b.heading is overwritten with the unit direction of the new velocity; a zero
				// velocity gives (0, -one).
				Vector2 nv = b.heading;

				Vector2 vv = b.velocity;

				if (vv.x == 0)
				{
					nv.x = 0;
					nv.y = vv.y > 0 ? FixedMath.one : -FixedMath.one;
				}
				else if (vv.y == 0)
				{
					nv.y = 0;
					nv.x = vv.x > 0 ? FixedMath.one : -FixedMath.one;
				}
				else
				{
					final int factor2 = vv.length();
					nv.x = FixedMath.div(vv.x, factor2);
					nv.y = FixedMath.div(vv.y, factor2);
				}

				// exitLen = sqrt(r² - d²). For example, a combined radius of 5 and a distance of 3
				// give 4, and the ball moves that far along its heading.
				final int exitLen = FixedMath.sqrt(radius2Squared - dist2Squared);
				
				// push ball position out
				b.position.x += FixedMath.mul(b.heading.x, exitLen);
				b.position.y += FixedMath.mul(b.heading.y, exitLen);
			}

			// True means a collision was handled this step, whether or not the ball needed pushing
			// out.
			return true;
		}

		return false;
	}
}
