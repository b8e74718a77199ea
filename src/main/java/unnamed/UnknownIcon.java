/*
 * Builds a small off-screen image at construction. It uses the small plain monospace font and
 * sizes the image to the width of "XX" plus 4 pixels and the font height plus 4. It fills the
 * image black and draws a white "?" 2 pixels in from the top-left. For example, a "XX" width of 12
 * and a height of 10 give a 16 by 14 image.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.nordetec.MainMidlet;

public final class UnknownIcon {
	private Font font;
	private Image image;
	private Graphics graphics;
	
	public UnknownIcon() {
		super();
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		MainMidlet.currentTimeMillis();
		image = Image.createImage(font.stringWidth("XX") + 4, font.getHeight() + 4);
		graphics = image.getGraphics();
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(0xFFFFFF);
		graphics.setFont(font);
		graphics.drawString("?", 2, 2, Graphics.TOP | Graphics.LEFT);
	}
}
