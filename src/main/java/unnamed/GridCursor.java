/*
 * Keeps a grid cell position and derives its pixel coordinates from the static cellSize, which
 * every instance shares and which must be set first.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

public final class GridCursor {
	public byte row;
	public byte column;
	public byte owner;
	public byte kind;
	
	public int pixelY;
	public Sprite sprite;
	public static int cellSize;
	
	public final void setPosition(byte column, byte row) {
		this.column = column;
		this.row = row;
		
		pixelY = row * cellSize;
		
		sprite.setRefPixelPosition(column * cellSize, row * cellSize);
	}
	
	public final void setRow(byte row) {
		this.row = row;
		pixelY = row * cellSize;
	}
}
