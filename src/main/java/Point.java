/**
 * Point class.
 */
public final class Point {
	int x;
	int y;

	public Point() {
		this(0, 0);
	}

	public Point(Point p) {
		x = p.x;
		y = p.y;
	}

	public Point(int px, int py) {
		x = px;
		y = py;
	}

	/** Rotates pt around pivot by the given angle, in place. */
	public static Point rotateAround(Point pt, Point pivot, int angle) {
		// Modifies pt itself and returns it. The angle is in FixedMath.cos/sin units.
		int lx = pt.x - pivot.x;
		int ly = pt.y - pivot.y;
		int ca = FixedMath.cos(angle);
		int sa = FixedMath.sin(angle);
		// Standard rotation: x' = x cos - y sin, y' = x sin + y cos, relative to the pivot.
		int dx = FixedMath.mul(lx, ca) - FixedMath.mul(ly, sa);
		int dy = FixedMath.mul(lx, sa) + FixedMath.mul(ly, ca);
		pt.x = pivot.x + dx;
		pt.y = pivot.y + dy;
		return pt;
	}
}
