package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Receives a position and a width only. No height is passed.
 */
public interface Painter {
    public void paint(Graphics g, int x, int y, int width);
}
