package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints one frame of an animation in an area of the given size; the frame number grows by one
 * for each new frame.
 */
public interface Painter {
    public void paint(Graphics g, int width, int height, int frame);
}
