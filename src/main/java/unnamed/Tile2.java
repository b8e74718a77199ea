/*
 * Holds one tile's type, position, owner, colour, state, level and visibility flags, with cell
 * sizes derived from the game screen's scale; copy duplicates every field but shares the same
 * owner object.
 */
package unnamed;

public final class Tile2 {

    private static int scale;

    public static final int unitSize = GameScreen.screenWidth / 10;
    /**
     * 480 / 10 gives 48 in fixed form; times unitScale 0.5 that makes cellSize 24, so halfCellSize
     * is 12 and quarterCellSize is 6.
     */
    public static final int cellSize = MathUtil.toInt(scale = MathUtil.mul(unitSize, GameScreen.unitScale));
    public static final int halfCellSize = cellSize / 2;
    public static final int quarterCellSize = cellSize / 4;

    public byte type;
    public int x, y;
    public ListNode owner;
    public byte color;
    public byte state;
    public byte level;
    public boolean visible = false;
    public boolean active = false;

    public final Tile2 copy() {
        Tile2 tile = new Tile2();
        tile.type = type;
        tile.x = x;
        tile.y = y;
        tile.owner = owner;
        tile.color = color;
        tile.state = state;
        tile.level = level;
        tile.visible = visible;
        tile.active = active;
        return tile;
    }
}
