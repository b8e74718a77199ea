/*
 * Holds a position, a fixed 12 by 12 hit size and a state, which toString prints as five
 * comma-separated values.
 */
package unnamed;

final class Cell {
	int x;
	int y;
	byte hitWidth;
	byte hitHeight;
	int state;
	
	public Cell(LineWaveRenderer renderer, int x, int y, byte discrX, int state) {
		this.x = x;
		this.y = y;
		this.hitWidth = 12;
		this.hitHeight = 12;
		this.state = 0;
	}
	
	public final String toString() {
		return new StringBuffer().append(x).append(", ").append(y).append(", ").append(hitWidth).append(", ").append(hitHeight).append(", ").append(state).toString();
	}
	
}
