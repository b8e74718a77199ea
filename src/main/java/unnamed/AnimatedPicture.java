/*
 * Shows an image as a grid of equal frames through a MIDP Sprite and animates it along a frame
 * sequence. The attribute setters and setImage record frame geometry and transform and mark the
 * sprite dirty. layoutContent then builds or rebuilds the sprite, applies the transform and
 * sequence, and places it by alignment inside the insets. paintContent starts a FrameTicker on the
 * shared WorkerQueue when the sequence has more than one frame, and the static accessors let that
 * ticker read and update frameTime, frameDuration and the sprite, and clear the timer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedPicture extends Element {

	private Image image;
	
	private int frameWidth;
	private int frameHeight;
	private int numFramesX = 1;
	private int numFramesY = 1;
	
	private int[] frameSequence;
	private int frameDuration;
	
	private int transform = 0;

	private Sprite sprite;
	private Action frameTimer;
	/**
	 * True whenever the image or frame geometry changed since the sprite was last built;
	 * layoutContent clears it after calling the Sprite constructor or setImage.
	 */
	private boolean spriteDirty = true;
	/**
	 * Reset to 0 each time a timer starts, and otherwise read and written only through the static
	 * accessors below.
	 */
	private long frameTime;

	public AnimatedPicture() {

		this("picture");

	}

	private AnimatedPicture(final String defaultTagName) {

		super(defaultTagName);

	}

	public final ItemEventListener getLayout() {

		return null;

	}

	public final boolean setAttribute(final String name,
			final String value) {

		if ("src".equals(name)) {

			setSource(value);

			return true;

		} else if ("transform".equals(name)) {

			// Transforms 4 to 7 count as rotated in isRotated, which swaps frame width and height
			// for sizing and alignment.
			transform = org.kalmeo.kuix.core.h.a_12(value);
			spriteDirty = true;

			return true;

		} else if ("framewidth".equals(name)) {

			// setImage recomputes frameWidth and frameHeight from numFramesX and numFramesY, so an
			// explicit size given before the image is replaced, while one given after it stays.
			frameWidth = Integer.parseInt(value);
			spriteDirty = true;
			invalidate();

			return true;

		} else if ("frameheight".equals(name)) {

			frameHeight = Integer.parseInt(value);
			spriteDirty = true;
			invalidate();

			return true;

		} else if ("numframesx".equals(name)) {

			// setImage divides the image by this count at the moment it runs, so numframesx and
			// numframesy must come before src or image to take effect.
			numFramesX = Integer.parseInt(value);
			spriteDirty = true;
			invalidate();

			return true;

		} else if ("numframesy".equals(name)) {

			numFramesY = Integer.parseInt(value);
			spriteDirty = true;
			invalidate();

			return true;

		} else if ("framesequence".equals(name)) {

			// The sequence does not dirty the sprite; layoutContent applies it again on every
			// layout.
			frameSequence = org.kalmeo.kuix.core.f.a_2().a_15(value, 1, ",");
			invalidate();

			return true;

		} else if ("frameduration".equals(name)) {

			// Not invalidated, since only the frame timer reads it through getFrameDuration.
			frameDuration = Integer.parseInt(value);

			return true;

		}

		return super.setAttribute(name, value);

	}

	public final boolean setAttribute(final String name,
			final Object value) {

		if ("image".equals(name)) {

			if (value instanceof Image) {

				setImage((Image) value);

			} else {

				setImage(null);

			}

			return true;

		}

		return super.setAttribute(name, value);

	}

	public final boolean supportsAttribute(final String name) {

		if ("image".equals(name)) {

			return true;

		}
		return super.supportsAttribute(name);

	}

	public final Object getAttribute(final String name) {

		if ("image".equals(name)) {

		}

		return super.getAttribute(name);

	}

	public final AnimatedPicture setSource(final String source) {

		if (source == null || source.length() == 0) {

			return this;

		}
		// Null or empty sources return early, keeping the current image.
		setImage(org.kalmeo.kuix.core.f.a_2().a_8(source));

		return this;

	}

	public final AnimatedPicture setImage(final Image image) {

		this.image = image;

		if (image != null) {

			if (numFramesX > 1) {

				// Integer division: an image 96 wide with numFramesX 3 gives frames 32 wide, and
				// one 100 wide gives 33.
				frameWidth = image.getWidth() / numFramesX;

			} else {

				frameWidth = image.getWidth();

			}
			if (numFramesY > 1) {

				frameHeight = image.getHeight() / numFramesY;

			} else {

				frameHeight = image.getHeight();

			}

		} else {

			frameWidth = 0;
			frameHeight = 0;

		}
		spriteDirty = true;
		invalidate();

		return this;

	}

	public final LayoutBox getPreferredSize(final int width) {

		if (!needsSizeUpdate(width)) {

			return getCachedSize();

		}
		final LayoutBox box = super.getPreferredSize(width);

		if (image != null) {

			final LayoutBox content = getMinimumSize();
			final boolean rotated = isRotated();

			// The box grows only when the frame is larger than the minimum content. With a minimum
			// width of 10 and an unrotated frame width of 32, deltaWidth is 22; a rotated frame
			// uses frameHeight here.
			final int deltaWidth = Math.max(content.width, rotated ? frameHeight
					: frameWidth)
					- content.width;
			box.width += deltaWidth;

			final int deltaHeight = Math
					.max(
							content.height,
							rotated ? frameWidth
									: frameHeight)
					- content.height;
			box.height += deltaHeight;

		}

		return box;

	}

	protected final Object getDefaultValue(final String name) {

		if ("align".equals(name)) {

			return alignment;

		}

		return super.getDefaultValue(name);

	}

	// Sprite transforms rotating by 90 degrees swap frame width and height
	private boolean isRotated() {

		return transform == 5
				|| transform == 6
				|| transform == 7
				|| transform == 4;

	}

	public final Element addChild(final Element container) {

		return null;

	}

	protected final void layoutContent() {

		// Any running timer is dropped, so the next paint starts the animation again from frame 0.
		if (frameTimer != null) {

			WorkerQueue.INSTANCE.removeTask(frameTimer);
			frameTimer = null;

		}

		if (image != null) {

			if (sprite == null) {

				// MIDP Sprite requires the image width and height to be whole multiples of the
				// frame size, and throws IllegalArgumentException otherwise.
				sprite = new Sprite(image, frameWidth, frameHeight);
				spriteDirty = false;

			} else if (spriteDirty) {

				sprite.setImage(image, frameWidth, frameHeight);
				spriteDirty = false;

			}
			sprite.setTransform(transform);

			if (frameSequence != null) {

				sprite.setFrameSequence(frameSequence);

			}
			final Bounds insets = getInsets();
			int x = insets.left;
			int y = insets.top;

			// Position the sprite according to the alignment
			final Alignment constraint;

			if ((constraint = getAlignment()) != null) {

				final boolean rotated = isRotated();

				// Offsets are measured against the inner area, using the on-screen frame size
				// after rotation.
				x += constraint.horizontalOffset(getWidth()
						- insets.left - insets.right, rotated ? frameHeight
						: frameWidth);

				y += constraint.verticalOffset(getHeight() - insets.top
						- insets.bottom, rotated ? frameWidth
						: frameHeight);

			}
			sprite.setPosition(x, y);

		}
		markLayoutValid();

	}

	protected final void paintContent(final Graphics graphics) {

		if (sprite != null) {

			// The non-null frameTimer keeps a second timer from being queued until layoutContent
			// or clearFrameTimer resets it.
			if (sprite.getFrameSequenceLength() > 1 && frameTimer == null) {

				frameTime = 0;
				sprite.setFrame(0);
				frameTimer = new FrameTicker(this);
				WorkerQueue.INSTANCE.addTask(frameTimer);

			}
			sprite.paint(graphics);

		}

	}

	/**
	 * Default for the align attribute, returned by getDefaultValue.
	 */
	private static final Alignment alignment = Alignment.CENTER;

	static long getFrameTime(final AnimatedPicture param) {
		return param.frameTime;
	}

	static long setFrameTime(final AnimatedPicture param,
			final long frameTime) {
		param.frameTime = frameTime;

		return frameTime;
	}

	static int getFrameDuration(final AnimatedPicture param) {
		return param.frameDuration;
	}

	static Sprite getSprite(final AnimatedPicture param) {
		return param.sprite;
	}

	/**
	 * Ignores its second argument and always returns null.
	 */
	static Action clearFrameTimer(final AnimatedPicture param,
			final Action frameTimer) {
		param.frameTimer = null;

		return null;
	}

}
