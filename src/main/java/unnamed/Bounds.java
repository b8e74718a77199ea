/*
 * Holds four public, mutable int edges; the no-argument constructor sets all four to zero.
 */
package unnamed;

public final class Bounds {
	public int left;
	public int top;
	public int right;
	public int bottom;
	
	public Bounds() {
		this(0, 0, 0, 0);
	}
	
	public Bounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
