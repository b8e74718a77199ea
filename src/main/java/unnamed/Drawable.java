package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interface for drawing objects.
 */
public interface Drawable {

	/**
	 * Set the images used for drawing.
	 */
	void setImages(Image fromImage, Image toImage);

	/**
	 * Draw the content.
	 */
	boolean paint(Graphics g);

}
