/*
 * Draws one arithmetic question with sprite digits, then the player's answer with a right or wrong
 * mark. Each operand is split into at most two digit indices. In state 0, paint draws "left
 * operator right". After checkAnswer, state 1 or 2 draws the answer digits plus a mark, taken from
 * the same sprite strip. width is recomputed whenever the content changes, so paint can keep it
 * centred; next lets questions be chained.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArithmeticQuestionView {
	/**
	 * Sprites sit side by side in digitsImage, each DIGIT_WIDTH wide: indices 0–9 are digits, 10 +
	 * operator the operator signs, 14 the correct mark and 15 the wrong mark.
	 */
	public static final int DIGIT_WIDTH = GameScreen.scaleWidth(64);
	public static final int DIGIT_HEIGHT = GameScreen.scaleWidth(96);
	private static final int PADDING = GameScreen.scaleWidth(8);

	private int leftOperand;
	private int rightOperand;
	private int operator;
	private int answerIndex;
	/**
	 * results[answerIndex] is the right answer that checkAnswer compares against.
	 */
	public int[] results;

	private int leftDigitCount;
	private int rightDigitCount;
	private int answerDigitCount;

	private byte[] leftDigits = new byte[2];
	private byte[] rightDigits = new byte[2];
	private byte[] answerDigits = new byte[2];

	/**
	 * 0 shows the question, 1 a correct answer, 2 a wrong one.
	 */
	private int state = 0;
	private int width;
	private Image digitsImage;

	public ArithmeticQuestionView next;

	public ArithmeticQuestionView(Image image, int leftVal, int rightVal, int[] outcomes, int answerIdx, int op) {
		this.digitsImage = image;
		this.leftOperand = leftVal;
		this.rightOperand = rightVal;
		this.leftDigitCount = splitDigits(leftDigits, leftVal);
		this.rightDigitCount = splitDigits(rightDigits, rightVal);
		// Example: 12 and 3 give (2 + 1 + 1) digit widths for the digits and sign, plus a padding
		// on each side of the sign.
		this.width = DIGIT_WIDTH * (leftDigitCount + rightDigitCount + 1) + 2 * PADDING;
		this.operator = op;
		this.answerIndex = answerIdx;
		this.results = outcomes;
		this.state = 0;
	}

	public final String toString() {
		String opSymbol = null;
		// Codes 0–3 map to + - * /; any other code leaves opSymbol null, which StringBuffer
		// appends as "null".
		switch (operator) {
			case 0:
				opSymbol = "+";
				break;
			case 1:
				opSymbol = "-";
				break;
			case 2:
				opSymbol = "*";
				break;
			case 3:
				opSymbol = "/";
				break;
			default:
				break;
		}
		return new StringBuffer().append(leftOperand).append(" ").append(opSymbol).append(" ").append(rightOperand).append(" = ").append(results[answerIndex])
				.toString();
	}

	public final boolean checkAnswer(int userAnswer) {
		answerDigitCount = splitDigits(answerDigits, userAnswer);
		boolean correct = userAnswer == results[answerIndex];
		// Answer layout is its digits plus one mark sprite with one padding between; e.g. answer 7
		// gives 2 * DIGIT_WIDTH + PADDING.
		width = DIGIT_WIDTH * (answerDigitCount + 1) + PADDING;
		state = correct ? 1 : 2;
		return correct;
	}

	/**
	 * Puts the ones in digits[0] and any tens in digits[1], marks unused slots -1, and returns the
	 * count; e.g. 47 gives tens 4, ones 7 and returns 2. Each byte is used directly as a sprite
	 * index, so the value must lie in 0–99.
	 */
	private static int splitDigits(byte[] digits, int value) {
		digits[0] = -1;
		digits[1] = -1;
		if (value >= 10) {
			byte tens = (byte) (value / 10);
			digits[1] = tens;
			digits[0] = (byte) (value - tens * 10);
			return 2;
		}
		digits[0] = (byte) value;
		return 1;
	}

	public final void paint(Graphics g, int yCenter) {
		// The content is centred on x = GameScreen.centerX and vertically on yCenter.
		int startX = GameScreen.centerX - (width >> 1);
		int y = yCenter - (DIGIT_HEIGHT >> 1);
		if (state == 0) {
			int x = drawDigits(g, leftDigits, leftDigitCount, startX, y);
			x += PADDING;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y give the sprite's
			// top-left corner.
			g.drawRegion(digitsImage, (10 + operator) * DIGIT_WIDTH, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, x, y, 20);
			int rightStart = x + DIGIT_WIDTH + PADDING;
			drawDigits(g, rightDigits, rightDigitCount, rightStart, y);
			return;
		}
		int x = drawDigits(g, answerDigits, answerDigitCount, startX, y);
		x += PADDING;
		int spriteIndex = state == 1 ? 0 : 1;
		g.drawRegion(digitsImage, (14 + spriteIndex) * DIGIT_WIDTH, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, x, y, 20);
	}

	private int drawDigits(Graphics g, byte[] digits, int count, int x, int y) {
		if (count > 1) {
			// The tens digit is drawn first so it sits left of the ones.
			g.drawRegion(digitsImage, digits[1] * DIGIT_WIDTH, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, x, y, 20);
			x += DIGIT_WIDTH;
		}
		g.drawRegion(digitsImage, digits[0] * DIGIT_WIDTH, 0, DIGIT_WIDTH, DIGIT_HEIGHT, 0, x, y, 20);
		x += DIGIT_WIDTH;
		return x;
	}
}
