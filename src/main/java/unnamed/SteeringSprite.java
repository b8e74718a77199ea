/*
 * A steerable sprite whose physics come from a CharacterHead: mass grows with toughness, maximum
 * velocity with swiftness, and step speed with cleverness. Velocity is set either from pressed
 * keys or toward a target point. paint draws the character's image rather than the image passed to
 * the base sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SteeringSprite extends GameSprite {
	public static final int SPRITE_SIZE = 36 * MathUtil.ONE;
	private int speed;
	private static int stepUnit = MathUtil.ONE / 4096;
	private Image image;

	public SteeringSprite(int startX, int startY, Image image, CharacterHead characterHead) {
		super(startX, startY, image, image.getWidth(), image.getHeight(), 0xFFFFFF, -1, SPRITE_SIZE, -1, stepUnit, true);
		this.image = characterHead.getCharacter().getImage();
		setMass((2 + characterHead.getTough() / 2) * MathUtil.ONE);
		setMaxVelocity(MathUtil.ONE / 3 + (MathUtil.ONE / 8) * (characterHead.getSwift() / 2));
		// Clever 10 gives ONE/600; more cleverness shrinks the divisor and so raises the speed.
		speed = MathUtil.ONE / (800 - characterHead.getClever() * 20);
	}

	/**
	 * Each axis is handled on its own: left beats right, up beats down, and an axis with no key
	 * pressed keeps its velocity.
	 */
	public final void moveByKeys(int keys) {
		if ((keys & GameCanvas.LEFT_PRESSED) != 0)
			velocity.x = -speed;
		else if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
			velocity.x = speed;
		if ((keys & GameCanvas.UP_PRESSED) != 0)
			velocity.y = -speed;
		else if ((keys & GameCanvas.DOWN_PRESSED) != 0)
			velocity.y = speed;
	}

	/**
	 * The longer axis moves at full speed and the other is scaled, so deltas of 40 and 10 give
	 * speed and speed/4. An axis where target and end coincide keeps its old velocity.
	 */
	public final void clampVelocity(Point2 target) {
		int deltaX = Math.abs(target.x - end.x);
		int deltaY = Math.abs(target.y - end.y);
		int speedX, speedY;
		if (deltaX > deltaY) {
			speedX = speed;
			speedY = (deltaY * speed) / deltaX;
		} else {
			speedY = speed;
			speedX = deltaY == 0 ? 0 : (deltaX * speed) / deltaY;
		}
		if (target.x > end.x) {
			velocity.x = speedX;
		} else if (target.x < end.x) {
			velocity.x = -speedX;
		}
		if (target.y > end.y) {
			velocity.y = speedY;
		} else if (target.y < end.y) {
			velocity.y = -speedY;
		}
	}

	protected final void paint(Graphics graphics) {
		super.paint(graphics);
		graphics.drawImage(image, position.x, position.y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
