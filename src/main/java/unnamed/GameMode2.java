/*
 * Five shared constants, the centre and four compass points, each carrying a byte code from 0 to 4
 * in value; the private constructor allows no others.
 */
package unnamed;

public final class GameMode2 implements ItemInfo {
	public static final GameMode2 CENTER = new GameMode2((byte) 0);
	public static final GameMode2 NORTH = new GameMode2((byte) 1);
	public static final GameMode2 EAST = new GameMode2((byte) 2);
	public static final GameMode2 WEST = new GameMode2((byte) 3);
	public static final GameMode2 SOUTH = new GameMode2((byte) 4);
	
	public byte value;
	
	private GameMode2(byte value) {
		this.value = value;
	}
}
