/**
 * Holds a 2D vector of fixed-point ints, with FixedMath helpers for its length, unit direction,
 * dot products and scaling; normalizeInPlace and scale change the vector passed in.
 */
public final class Vector2 {

	int x, y;

	public Vector2() {
		this(0, 0);
	}

	public Vector2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Vector2(Point a, Point b) {
		this.x = a.x - b.x;
		this.y = a.y - b.y;
	}

	public final int length() {
		return FixedMath.sqrt(FixedMath.mul(x, x) + FixedMath.mul(y, y));
	}

	public static int lengthOf(int x, int y) {
		return FixedMath.sqrt(FixedMath.mul(x, x) + FixedMath.mul(y, y));
	}

	public final Vector2 normalized() {
		final Vector2 normalized = new Vector2();

		// Axis-aligned vectors skip the square root; a zero vector gives (0, -one).
		if (x == 0) {
			normalized.x = 0;
			normalized.y = y > 0 ? FixedMath.one : -FixedMath.one;

		} else if (y == 0) {
			normalized.y = 0;
			normalized.x = x > 0 ? FixedMath.one : -FixedMath.one;
		} else {
			final int l = length();
			normalized.x = FixedMath.div(x, l);
			normalized.y = FixedMath.div(y, l);
		}
		return normalized;
	}

	public static void normalizeInPlace(final Vector2 v) {

		// Uses the same shortcuts as normalized, so (0, 0) becomes (0, -one).
		if (v.x == 0) {
			v.y = v.y > 0 ? FixedMath.one : -FixedMath.one;
			return;
		}

		if (v.y == 0) {
			v.x = v.x > 0 ? FixedMath.one : -FixedMath.one;
			return;
		}

		final int l = FixedMath.sqrt(FixedMath.mul(v.x, v.x) + FixedMath.mul(v.y, v.y));

		v.x = FixedMath.div(v.x, l);
		v.y = FixedMath.div(v.y, l);
	}

	public static int dot(int ax, int ay, int bx, int by) {
		return FixedMath.mul(ax, bx) + FixedMath.mul(ay, by);
	}

	/**
	 * Changes v itself and returns that same object.
	 */
	public static Vector2 scale(Vector2 v, int m) {

		v.x = FixedMath.mul(v.x, m);
		v.y = FixedMath.mul(v.y, m);
		return v;
	}

	// Dot product of d with the span from b to a.
	public final static int dotWithSpan(Point a, Point b, Vector2 d) {
		return dot(d.x, d.y, a.x - b.x, a.y - b.y);
	}

	/**
	 * Dot of (nx, ny) with the span from (ox, oy) to (px, py).
	 */
	public final static int dotWithPoints(int px, int py, int ox, int oy, int nx, int ny) {
		return dot(nx, ny, px - ox, py - oy);
	}

}
