/*
 * Draws one line of text. When the text is wider than the space inside the padding, a SlideTask on
 * WorkerQueue moves the drawing position between two bounds. By default the slide runs only while
 * focus is within the element. The task reads and flips the shared direction through the static
 * accessors.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextSlider extends TextElement {
	/**
	 * The current drawing x; it returns to startX when focus is lost.
	 */
	protected int textX;
	private int textY;
	private int maxWidth;

	/**
	 * Defaults to true and is set by the "focusslideonly" attribute.
	 */
	private boolean focusSlideOnly;
	private int startX;
	/**
	 * Either 1 or -1; it is reset to 1 on each layout and on focus loss.
	 */
	private int direction;
	private Action slideEffect;

	public TextSlider() {
		this("text");
	}

	public TextSlider(String elementName) {
		super(elementName);
		focusSlideOnly = true;
		direction = 1;
	}

	public boolean setAttribute(String name, String value) {
		if ("focusslideonly".equals(name)) {
			focusSlideOnly = Edge.parseBoolean(value);
			return true;
		} else {
			return super.setAttribute(name, value);
		}
	}

	public final ItemEventListener getLayout() {
		return null;
	}

	/**
	 * Widens the inherited size to the text width, or one space's width when there is no text, and
	 * its height to the font height. The cached size is used when no update is needed.
	 */
	public final LayoutBox getPreferredSize(int availableW) {
		LayoutBox p;
		if(needsSizeUpdate(availableW)){
			p = super.getPreferredSize(availableW);
			String displayText = getText();
			Font font = getFont();
			if (font != null) {
				final LayoutBox contentSize = getMinimumSize();
				p.width += (Math.max(contentSize.width, displayText != null ? font.stringWidth(displayText) : font.charWidth(' ')) - contentSize.width);
				p.height += (Math.max(contentSize.height, font.getHeight()) - contentSize.height);
			}
		} else {
			p = getCachedSize();
		}
		return p;
	}

	/**
	 * Children are never accepted.
	 */
	public final Element addChild(Element child) {
		return null;
	}

	protected void layoutContent() {
		Bounds padding = getInsets();
		maxWidth = getWidth() - padding.left - padding.right;
		textX = padding.left;
		textY = padding.top;
		String displayText = getDisplayText();
		if(displayText != null) {
			Font font = getFont();
			Alignment alignment = getAlignment();
			int textWidth = font.stringWidth(displayText);
			int maxHeight = getHeight() - padding.bottom - padding.top;
			if(alignment != null) {
				textX += alignment.horizontalOffset(maxWidth, textWidth);
				textY += alignment.verticalOffset(maxHeight, font.getHeight());
			}
			startX = textX;

			// Any previous task is dequeued before a new one may be created, so an old range does
			// not keep running after a relayout.
			if(slideEffect != null) {
				WorkerQueue.INSTANCE.removeTask(slideEffect);
				slideEffect = null;
			}

			// The slide range spans the overflow. With textWidth 120, maxWidth 100 and textX 2
			// (padding.left 2), delta is 20, minX is min(2, -18) = -18 and maxX is -18 + 20 = 2.
			if(textWidth > this.maxWidth) {
				final int delta = textWidth - this.maxWidth;
				final int minX = Math.min(textX, padding.left + -delta);
				final int maxX = minX + delta;
				direction = 1;

				slideEffect = new SlideTask(this, minX, maxX);
				// Starts sliding now only if sliding is not limited to focus or focus is already
				// inside; otherwise onFocus starts it later.
				if (!focusSlideOnly || isFocusWithin()) {
					WorkerQueue.INSTANCE.addTask(slideEffect);
				}
			}
		}

		markLayoutValid();
	}

	public void paintContent(Graphics g) {
		paintText(g);
	}

	protected void paintText(Graphics g) {
		String displayText = getDisplayText();
		if (displayText != null) {
			Color color = getForeground();
			if(color != null) {
				g.setColor(color.getRgb());
			} else {
				// Text is drawn in black when no foreground colour is set.
				g.setColor(0);
			}
			g.setFont(getFont());
			g.drawString(displayText, textX, textY, 0);
		}
	}

	/**
	 * slideEffect is non-null only when the text overflows, so only overflowing text restarts
	 * sliding here.
	 */
	protected void onFocus(Element element) {
		if (slideEffect != null) {
			WorkerQueue.INSTANCE.removeTask(slideEffect);
			WorkerQueue.INSTANCE.addTask(slideEffect);
		}
	}

	/**
	 * Stops the slide and snaps the text back to its laid-out position, moving forward.
	 */
	protected void onLostFocus(Element element) {
		if (slideEffect != null) {
			WorkerQueue.INSTANCE.removeTask(slideEffect);
			textX = startX;
			direction = 1;
		}
	}

	/**
	 * Flips the stored direction between 1 and -1 and returns the new value.
	 */
	static int toggleDirection(TextSlider textSlider, int direction) {
		return textSlider.direction = -textSlider.direction;
	}

	static int getDirection(TextSlider textSlider) {
		return textSlider.direction;
	}
}
