/*
 * Draws three looping chains of moving points as colored line waves. The points sit in three rows
 * of 32 cells used as a ring buffer indexed by head. Each paint copies the newest cell of each row
 * into the next slot, moves it by its velocity, bounces it off the edges, and tags it with the
 * next hue. Lines are then drawn from each cell to the matching cell in the next row, oldest
 * column first. The frame index passed in is not used.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import org.nordetec.MainMidlet;

public final class LineWaveRenderer implements Painter {
	private static final int GRID_HEIGHT = 3;
	private static final int GRID_WIDTH = 32;
	private static final int COLOR_COUNT = 120;
	private static final int COLOR_STEP_MULTIPLIER = 3;

	private Cell[][] grid = new Cell[GRID_HEIGHT][GRID_WIDTH];
	private Random random = new Random(MainMidlet.currentTimeMillis());
	private int head = 0;
	/**
	 * Static, and rebuilt by every constructor call.
	 */
	private static int[] colors;
	private int colorIndex = 0;

	public LineWaveRenderer() {
		for (int y = 0; y < GRID_HEIGHT; y++) {
			for (int x = 0; x < GRID_WIDTH; x++) {
				// Row y starts at (10y, 10y) with a step of 12 on both axes and color 0; x/y hold
				// position, and hitWidth/hitHeight hold velocity.
				grid[y][x] = new Cell(this, y * 10, y * 10, (byte) 12, 0);
			}
		}

		colors = new int[COLOR_COUNT];
		for (int i = 0; i < colors.length; i++) {
			// Hue i*3 gives 0, 3, ... 357 across 120 entries, passed in MathUtil fixed point with
			// full saturation and value.
			colors[i] = UiUtil.hsvToRgb(MathUtil.toFixed(i
					* COLOR_STEP_MULTIPLIER), MathUtil.ONE, MathUtil.ONE);
		}
	}

	public final void paint(Graphics g, int w, int h, int index) {
		int nextHead = head + 1;
		if (nextHead >= GRID_WIDTH) {
			nextHead = 0;
		}
		if (++colorIndex >= colors.length) {
			colorIndex = 0;
		}

		int color = colors[colorIndex];

		for (int y = 0; y < GRID_HEIGHT; y++) {
			Cell cell1 = grid[y][head];
			Cell cell2 = grid[y][nextHead];

			cell2.x = cell1.x;
			cell2.y = cell1.y;
			cell2.hitWidth = cell1.hitWidth;
			cell2.hitHeight = cell1.hitHeight;
			cell2.state = cell1.state;
			int aw = w;
			int ah = h;
			cell2.x += cell2.hitWidth;
			cell2.y += cell2.hitHeight;
			// Bounce rule: a point moving left past 0 is clamped to 0 and gets a new rightward
			// speed of 4 + nextInt(8), so 4 to 11; the right edge clamps to w and gives the
			// negated speed.
			if (cell2.hitWidth <= 0 && cell2.x < 0) {
				cell2.x = 0;
				cell2.hitWidth = (byte) (4 + random.nextInt(8));
			} else if (cell2.hitWidth > 0 && cell2.x >= aw) {
				cell2.x = aw;
				cell2.hitWidth = (byte) -(4 + random.nextInt(8));
			}

			if (cell2.hitHeight <= 0 && cell2.y < 0) {
				cell2.y = 0;
				cell2.hitHeight = (byte) (4 + random.nextInt(8));
			} else if (cell2.hitHeight > 0 && cell2.y >= ah) {
				cell2.y = ah;
				cell2.hitHeight = (byte) -(4 + random.nextInt(8));
			}

			cell2.state = color;
		}

		head = nextHead;

		for (int y = 0; y < GRID_HEIGHT; y++) {
			int y1 = y;
			// Pairs rows 0-1, 1-2 and 2-0, so the three chains close into a loop.
			int y2 = y1 + 1 == GRID_HEIGHT ? 0 : y1 + 1;
			// Starting one after head visits columns oldest to newest; with head 5 the order is 6
			// to 31, then 0 to 5, so the newest line is drawn last.
			int x = head;
			for (int i = 0; i < GRID_WIDTH; i++) {
				if (++x >= GRID_WIDTH) {
					x = 0;
				}

				Cell cell1 = grid[y1][x];
				Cell cell2 = grid[y2][x];

				g.setColor(cell1.state);
				g.drawLine(cell1.x, cell1.y, cell2.x, cell2.y);
			}

		}
	}

}
