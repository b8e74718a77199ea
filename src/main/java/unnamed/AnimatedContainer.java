/*
 * Stores frame settings parsed from string attributes and a Painter given as an object attribute,
 * and on each paint asks the painter to draw the current frame index at the frame size. A frame
 * size of -1 falls back to the element's own size. Paint queues one FrameTask on the worker queue
 * when playing with a positive delay and no task is held. The package static accessors expose the
 * timing fields, advance the frame index and empty the task slot, which lets a later paint queue
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimatedContainer extends Element {
	private int frameWidth = -1;
	private int frameHeight = -1;
	private int frameDelay = 500;
	private boolean playing = true;
	private Painter painter;
	private int frameIndex = 0;
	private long lastTime;
	private Action frameTask;

	public AnimatedContainer() {
		super("anicontainer");
	}

	private void setPainter(Painter painter) {
		this.painter = painter;
		invalidate();
	}

	public final boolean setAttribute(String name, String value) {
		if ("framewidth".equals(name)) {
			frameWidth = Integer.parseInt(value);
			return true;
		} else if ("frameheight".equals(name)) {
			frameHeight = Integer.parseInt(value);
			return true;
		} else if ("framedelay".equals(name)) {
			frameDelay = Integer.parseInt(value);
			return true;
		} else if ("playing".equals(name)) {
			// Invalidates only on a real change, so setting the same value twice causes no
			// repaint.
			boolean playing = Edge.parseBoolean(value);
			if (this.playing != playing) {
				this.playing = playing;
				invalidate();
			}
			return true;
		}
		return super.setAttribute(name, value);
	}

	public final boolean setAttribute(String name, Object value) {
		if ("painter".equals(name)) {
			if (value instanceof Painter) {
				setPainter((Painter) value);
			} else {
				setPainter(null);
			}
			return true;
		}
		return super.setAttribute(name, value);
	}

	public final boolean supportsAttribute(String name) {
		if ("painter".equals(name)) {
			return true;
		}
		return super.supportsAttribute(name);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (painter != null) {
			int sw = frameWidth == -1 ? getWidth() : frameWidth;
			int sh = frameHeight == -1 ? getHeight() : frameHeight;
			// A non-null frameTask blocks queuing, so at most one task is held at a time; a delay
			// of 0 or less never starts one.
			if (frameTask == null && frameDelay > 0 && playing) {
				frameTask = new FrameTask(this);
				WorkerQueue.INSTANCE.addTask(frameTask);
			}
			painter.paint(g, sw, sh, frameIndex);
		}
	}

	static long getLastTime(AnimatedContainer obj) {
		return obj.lastTime;
	}

	static long setLastTime(AnimatedContainer obj, long v) {
		return obj.lastTime = v;
	}

	static int getFrameDelay(AnimatedContainer obj) {
		return obj.frameDelay;
	}

	static int nextFrameIndex(AnimatedContainer obj) {
		// Post-increment: returns the index in use and moves the field one ahead.
		return obj.frameIndex++;
	}

	static boolean isPlaying(AnimatedContainer obj) {
		return obj.playing;
	}

	/**
	 * Sets the slot to null whatever is passed, so the next paint can queue a new task.
	 */
	static Action clearFrameTask(AnimatedContainer obj, Action v) {
		return obj.frameTask = null;
	}
}
