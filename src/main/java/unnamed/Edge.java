/*
 * A line segment from start to end that keeps its difference vector in delta and, after
 * normalize(), a unit direction with its two perpendicular normals. The constructors and
 * setPosition update only start, end and delta, so normalize must be called after any of them
 * before unit or the normals are read. Two static helpers also convert booleans to and from text.
 */
package unnamed;

public class Edge {

	public Point2 start;
	public Point2 end;


	public Point2 delta;
	public Point2 unit;


	private Point2 leftNormal;
	public Point2 rightNormal;


	/**
	 * Cached by normalize() from delta.length(). Nothing else refreshes it.
	 */
	private int length;

	public Edge(final Point2 s) {
		// An edge from the origin to s.
		this(0, 0, s.x, s.y);
	}

	public Edge(final int sx, final int sy, final int ex, final int ey) {
		super();
		this.start = new Point2();
		this.end = new Point2();
		this.delta = new Point2();
		this.unit = new Point2();
		this.leftNormal = new Point2();
		this.rightNormal = new Point2();
		this.length = 0;
		this.start.set(sx, sy);
		this.end.set(ex, ey);
		this.delta.setToDifference(this.end, this.start);
	}

	/**
	 * Moves both endpoints to the same point, so delta becomes the difference of two equal points.
	 */
	public final void setPosition(final int sx, final int sy) {
		this.start.set(sx, sy);
		this.end.set(sx, sy);
		this.delta.setToDifference(this.end, this.start);
	}

	public final void normalize() {
		this.length = this.delta.length();
		// A zero-length delta falls back to Point2.ZERO, so the normals are built from that
		// instead of scaling by zero.
		if (this.length > 0) {
			this.unit.set(this.delta);
			this.unit.scaleUp(this.length);
		}
		else {
			this.unit.set(Point2.ZERO);
		}
		// Left normal is (-uy, ux) and right normal is (uy, -ux). For unit (1, 0), that gives (0,
		// 1) and (0, -1).
		this.leftNormal.x = -this.unit.y;
		this.leftNormal.y = this.unit.x;
		this.rightNormal.x = this.unit.y;
		this.rightNormal.y = -this.unit.x;
	}

	public Edge() {
		this(0, 0, 0, 0);
	}

	public static String booleanToString(final boolean b) {
		return b ? "true" : "false";
	}

	/**
	 * Matches case-sensitively after trimming: " true " and "!false" give true, "TRUE" gives
	 * false, and null gives false.
	 */
	public static boolean parseBoolean(final String s) {
		if (s != null) {
			final String trim = s.trim();
			return "true".equals(trim) || "!false".equals(trim);
		}
		return false;
	}
}
