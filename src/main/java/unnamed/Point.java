/*
 * Mutable pair of integer coordinates. The no-argument constructor leaves both values at zero.
 */
package unnamed;

public class Point
{
	public int x;
	public int y;
	
	public Point() {}
	
	public Point(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}
}
