/**
 * A straight wall segment of a room, in fixed point. The ball bounces off it;
 * its normal points to the side that the ball is kept on.
 */
public final class Line {

	/** Distance from the line, in fixed point, within which a point touches it. */
	private static int touchRange = FixedMath.fromInt(12);

	/** First end point. */
	public Point start;
	/** Second end point. */
	public Point end;
	/** Unit normal: the segment from start to end turned a quarter left (up for a left-to-right line). */
	public Vector2 normal;
	/** Unit vector from start to end. */
	private Vector2 along;
	/** Length of the segment. */
	public int length;
	/** Number of the line in its room (lights of line groups refer to it). */
	public int id;
	/** Speed added along the normal when the ball bounces off. */
	public int kick;
	/** Part of the ball's speed along the line that it loses when bouncing. */
	public int friction;
	/** Part of the ball's speed towards the line that it keeps, reversed, when bouncing. */
	public int restitution;
	/** When set, only a ball coming from the normal's side hits the line. */
	public boolean oneSided;

	public Line() {
		start = new Point();
		end = new Point();
		normal = new Vector2(0, -FixedMath.one);
		along = new Vector2(FixedMath.one, 0);
		// A restitution of one gives a full bounce until set is called.
		restitution = FixedMath.one;
	}

	/** Sets the end points and the bounce of the line; all values in fixed point. */
	public final void set(int x1, int y1, int x2, int y2, int kick, int friction, int restitution, boolean oneSided) {
		start.x = x1;
		start.y = y1;
		end.x = x2;
		end.y = y2;
		this.kick = kick;
		this.friction = friction;
		this.restitution = restitution;
		this.oneSided = oneSided;
		int dx = x2 - x1;
		int dy = y2 - y1;
		length = Vector2.lengthOf(dx, dy);
		// A zero-length line gets the direction (1, 0), which avoids a division by zero; its
		// normal is then (0, -1).
		if (length == 0) {
			along.x = FixedMath.one;
			along.y = 0;
		} else {
			along.x = FixedMath.div(dx, length);
			along.y = FixedMath.div(dy, length);
		}
		// For example, along (0, 1), a line going down, gives the normal (1, 0).
		normal.x = along.y;
		normal.y = -along.x;
	}

	/** Signed distance of (x, y) from the line, positive on the normal's side. */
	private int distance(int x, int y) {
		return Vector2.dotWithPoints(x, y, start.x, start.y, normal.x, normal.y);
	}

	/** Position of (x, y) along the line, measured from start. */
	private int offset(int x, int y) {
		return Vector2.dotWithPoints(x, y, start.x, start.y, along.x, along.y);
	}

	/** Tells whether (x, y) lies across the segment, between its two end points. */
	public final boolean contains(int x, int y) {
		int t = offset(x, y);
		return t >= 0 && t <= length;
	}

	/** Tells whether the point lies across the segment and close to the line. */
	public final boolean containsPoint(Point p) {
		return contains(p.x, p.y) && FixedMath.abs(distance(p.x, p.y)) <= touchRange;
	}

	/**
	 * Tells whether the ball touches the segment at its next position (position
	 * plus velocity) or crosses the line on its way there.
	 */
	public final boolean hits(Ball ball) {
		int nextX = ball.position.x + ball.velocity.x;
		int nextY = ball.position.y + ball.velocity.y;
		int before = distance(ball.position.x, ball.position.y);
		int after = distance(nextX, nextY);
		// A one-sided line ignores a ball that starts behind it, even one that crosses it.
		if (oneSided && before < 0) {
			return false;
		}
		if ((before >= 0) != (after >= 0)) {
			// crossing: find where the path meets the line
			int part = FixedMath.div(before, before - after);
			int x = ball.position.x + FixedMath.mul(ball.velocity.x, part);
			int y = ball.position.y + FixedMath.mul(ball.velocity.y, part);
			if (contains(x, y)) {
				return true;
			}
		}
		int t = offset(nextX, nextY);
		if (t >= 0 && t <= length) {
			// A touch needs the line to be closer than the radius at the next position.
			return FixedMath.abs(after) < ball.radius;
		}
		// beyond an end: the ball may still touch the end point
		Point corner = t < 0 ? start : end;
		int cx = nextX - corner.x;
		int cy = nextY - corner.y;
		return FixedMath.mul(cx, cx) + FixedMath.mul(cy, cy) < FixedMath.mul(ball.radius, ball.radius);
	}

	/**
	 * Bounces the ball off the line: the speed towards the line is reversed and
	 * scaled by restitution (plus kick), the speed along it loses friction, and
	 * the ball is put back on its side, one radius away.
	 */
	public final void bounce(Ball ball) {
		int nx = normal.x;
		int ny = normal.y;
		int tx = along.x;
		int ty = along.y;
		int before = distance(ball.position.x, ball.position.y);
		int t = offset(ball.position.x, ball.position.y);
		// This tests the current position, where hits tested the next one.
		if (t < 0 || t > length) {
			// an end point was hit: bounce off the corner
			Point corner = t < 0 ? start : end;
			// At a corner the normal points from the end point to the ball, the tangent is that
			// normal turned a quarter, and before becomes the distance. At distance 0 the line's
			// own directions stay.
			int cx = ball.position.x - corner.x;
			int cy = ball.position.y - corner.y;
			int d = Vector2.lengthOf(cx, cy);
			if (d > 0) {
				nx = FixedMath.div(cx, d);
				ny = FixedMath.div(cy, d);
				tx = -ny;
				ty = nx;
				before = d;
			}
		} else if (before < 0) {
			// the ball is on the back side: push it out there
			nx = -nx;
			ny = -ny;
			before = -before;
		}
		Vector2 v = ball.velocity;
		int normal = Vector2.dot(v.x, v.y, nx, ny);
		int tangent = Vector2.dot(v.x, v.y, tx, ty);
		// Only speed into the line is reversed and scaled, so -4 at restitution 0.5 becomes 2.
		// Kick is then added, even to a ball moving away.
		if (normal < 0) {
			normal = -FixedMath.mul(normal, restitution);
		}
		normal += kick;
		// For example, friction 0.25 keeps three quarters of the speed along the line.
		tangent = FixedMath.mul(tangent, FixedMath.one - friction);
		v.x = FixedMath.mul(nx, normal) + FixedMath.mul(tx, tangent);
		v.y = FixedMath.mul(ny, normal) + FixedMath.mul(ty, tangent);
		// The ball is pushed out along the normal used, to one radius away.
		if (before < ball.radius) {
			ball.position.x += FixedMath.mul(nx, ball.radius - before);
			ball.position.y += FixedMath.mul(ny, ball.radius - before);
		}
	}
}
