/*
 * Runs a turn-based two-player disc-shooting match. Each side has three discs: the player picks
 * one, aims it between its two teammates, sets the final angle on a swinging slider and fires. All
 * six discs are then simulated until they stop, and those near the screen centre score. setState
 * moves through integer states: 1 select, 2 aim, 3 slider, 4 flash, 5 own shot, 6 blink, 7 wait, 8
 * opponent shot and 9 blink, after which play returns to 1. execute is run as a queued task and
 * advances one tick per call, while the key and pointer callbacks only record flags that execute
 * consumes and clears. A shot is sent as the chosen disc and its speed vector, and the receiving
 * end applies the same speed divided by 24 in state 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class DiscDuelScreen
		extends GameScreen
		implements Action {
	private static final int scaleBase = MathUtil.toFixed(120);
	/**
	 * Range passed to withinRange when moveDiscs decides which discs count as scoring; it is the
	 * fixed-point product of scaleBase with itself.
	 */
	private static final int discSpacing = MathUtil.mul(scaleBase, scaleBase);
	private static final int leftMargin = scaleWidth(40);
	private static final int topMargin = scaleWidth(20);
	/**
	 * Fixed-point start spots for discs 0 to 2; placeOppDiscs mirrors them through the screen
	 * centre for discs 3 to 5.
	 */
	private static final int leftDiscX = MathUtil.ONE * 40;
	private static final int leftDiscY = MathUtil.ONE * 600;
	private static final int midDiscX = MathUtil.ONE * 30;
	private static final int midDiscY = MathUtil.ONE * 530;
	private static final int farDiscX = MathUtil.ONE * 110;
	private static final int farDiscY = MathUtil.ONE * 610;
	/**
	 * Aim cursor steps in state 2: the first tick a direction is held moves by unitStep, and each
	 * further tick adds halfStep to the step.
	 */
	private static final int unitStep = MathUtil.ONE;
	private static final int halfStep = MathUtil.ONE / 2;
	private RecordStoreHelper digitRenderer;
	private Sprite fieldSprite;
	private Image targetImage;
	private Image aimMarkerImage;
	private Image timerImage;
	/**
	 * Value last drawn into timerImage. It starts at 0, so the first setTimerValue(20) always
	 * draws.
	 */
	private int lastTimerValue;
	private int elapsedMs;
	private PhysicsBall[] discs;
	private int ownSelected;
	private int oppSelected;
	/**
	 * Shot disc and its two teammates, filled by selectAim; moveDiscs counts a pass when the shot
	 * disc collides with them.
	 */
	private PhysicsBall aimDisc;
	private PhysicsBall aimNextDisc;
	private PhysicsBall aimThirdDisc;
	private PhysicsBall oppAimDisc;
	private PhysicsBall oppAimNextDisc;
	private PhysicsBall oppAimThirdDisc;
	private int ownStart;
	private int oppStart;
	private int maxSpeed;
	private byte ownScore;
	private byte oppScore;
	private Sprite ownScoreSprite;
	private Sprite oppScoreSprite;
	private Image ownFlagImage;
	private Image oppFlagImage;
	private int scoreX;
	private int scoreTopY;
	private int scoreBottomY;
	/**
	 * pendingKeys holds the direction bits (1 left, 2 right, 4 up, 8 down) while those keys are
	 * held, and each bit is cleared on release. keyState collects pressed bits, with 16 for fire,
	 * and states 1 to 3 clear it every tick.
	 */
	private int pendingKeys;
	private int keyState;
	/**
	 * Current per-tick aim step; any key release resets both to 0.
	 */
	private int dxSpeed;
	private int dySpeed;
	/**
	 * Aim point in fixed-point world units; setState resets it to the screen centre.
	 */
	private int aimX;
	private int aimY;
	private boolean pointerPressed;
	private boolean pointerReleased;
	/**
	 * aimAngle is in radians from the shot disc to the aim point; aimDistance is the shot speed,
	 * bounded by aimAtTarget to 40..maxSpeed.
	 */
	private float aimAngle;
	private float turnSpeed;
	private float timerStep;
	private float aimDistance;
	/**
	 * Shot vector from setVelocity, plus the two perpendicular base corners of the aim triangle.
	 */
	private int speedX;
	private int speedY;
	private int triLeftX;
	private int triLeftY;
	private int triRightX;
	private int triRightY;
	private int flashTicks;
	private int blinkTicks;
	/**
	 * Steps in which the shot disc touched its teammates; a shot with zero passes is undone and
	 * scores nothing.
	 */
	private int passCount;
	/**
	 * Set from the opponent's move when its type byte is 2.
	 */
	private boolean timedOut;
	private SwingSlider wobbleTimer;
	/**
	 * Time of the last fire or pointer press; the slider is evaluated at this time while input is
	 * down, so the angle is taken at the moment of the press.
	 */
	private long lastInputTime;
	private char[] timerDigits;
	private volatile boolean running;
	/**
	 * Set whenever something visible changes; execute repaints once and clears it.
	 */
	private boolean dirty;
	private int state;
	private XorShiftRandom rng;

	public DiscDuelScreen(PlayerState session, ByteSink connection,
			User player1, User player2, long myTimeout, long opponentTimeout,
			boolean mySide, byte mode, AbstractScreen returnScreen) throws java.io.IOException {
		super(session, connection, GameMode.fromCode((byte) 108),
				player1, player2,
				myTimeout, opponentTimeout, mySide, mode, returnScreen);
		new UnknownIcon();
		this.lastTimerValue = 0;
		this.discs = new PhysicsBall[6];
		this.ownStart = 0;
		this.oppStart = 0;
		this.pointerPressed = false;
		this.pointerReleased = false;
		this.flashTicks = 0;
		this.blinkTicks = 0;
		this.passCount = 0;
		this.timedOut = false;
		this.timerDigits = new char[2];
		this.running = false;
		this.dirty = true;
		CharacterHead myHead = player1.getActiveHead();
		CharacterHead remoteHead = player2.getActiveHead();
		// Only the parity of the first random value is used. Both ends must seed with the same
		// value and hold opposite mySide for their firstSide values to come out opposite.
		this.rng = new XorShiftRandom((int) getMyTimeout());
		this.firstSide = this.rng.nextInt() % 2 == 0
				? mySide : !mySide;
		CharacterHead leftPlayerHead;
		CharacterHead rightPlayerHead;
		// When firstSide is true, the local player has discs 0 to 2 and the left head;
		// otherwise discs 3 to 5. ownStart and oppStart always index the first of a side's three
		// discs.
		if (this.firstSide) {
			leftPlayerHead = myHead;
			rightPlayerHead = remoteHead;
			this.ownStart = 0;
			this.ownSelected = 0;
			this.oppStart = 3;
			this.oppSelected = 3;
		} else {
			leftPlayerHead = remoteHead;
			rightPlayerHead = myHead;
			this.ownStart = 3;
			this.ownSelected = 3;
			this.oppStart = 0;
			this.oppSelected = 0;
		}
		this.ownFlagImage = leftPlayerHead.getCharacter().getFlagImage();
		this.oppFlagImage = rightPlayerHead.getCharacter().getFlagImage();
		// Mass grows with toughness, e.g. tough 2 gives 1024 + 2048 = 3072.
		int ownMass = 1024 + ((leftPlayerHead.getTough() * 1024));
		int oppMass = 1024 + ((rightPlayerHead.getTough() * 1024));
		// Swift 0 gives 80 and swift 10 gives 80 + 350 = 430; this caps aimDistance.
		this.maxSpeed = 80 + ((int) (((float) myHead.getSwift() / 10f) * 350f));
		// (10 - clever) is divided as a float: clever 10 gives 0.2 and clever 0 gives 1.2, which
		// scales how far the slider swings the shot angle.
		this.turnSpeed = 0.2F + (((10 - myHead.getClever()) / 10f));
		this.timerStep = 0.004F;
		this.wobbleTimer = new SwingSlider(this.timerStep);
		this.digitRenderer = new RecordStoreHelper(
				Image.createImage("/digits.png"));
		Image scoreFontImage = Image.createImage("/b_digits.png");
		// The score font is a strip of ten equal frames, one per digit, so a frame index is the
		// digit shown.
		int digitWidth = scoreFontImage.getWidth() / 10;
		int digitHeight = scoreFontImage.getHeight();
		this.ownScoreSprite = new Sprite(scoreFontImage, digitWidth,
				digitHeight);
		this.oppScoreSprite = new Sprite(scoreFontImage, digitWidth,
				digitHeight);
		// Both score digits sit at the same x; the left player's is just below centreY and the
		// other's just above.
		this.ownScoreSprite.setPosition(
				240 - leftMargin - digitWidth,
				centerY + topMargin);
		this.oppScoreSprite.setPosition(
				240 - leftMargin - digitWidth,
				centerY - topMargin - digitHeight);
		// Flags are drawn below the lower digit and above the upper digit, each separated by
		// topMargin.
		this.scoreTopY = this.ownScoreSprite.getY() + digitHeight + topMargin;
		this.scoreBottomY = this.oppScoreSprite.getY()
				- this.ownFlagImage.getHeight() - topMargin;
		this.scoreX = 240 - leftMargin - digitWidth;
		Image timerIconImage = Image.createImage("/timer.png");
		// The timer strip is black, with the icon at the left and space on the right for two
		// digits that setTimerValue draws right-aligned.
		this.timerImage = Image.createImage(
				2 * padding
						+ 2 * this.digitRenderer.getGlyphWidth()
						+ timerIconImage.getWidth(),
				hudHeight);
		Graphics timerGraphics = this.timerImage.getGraphics();
		timerGraphics.setColor(0);
		timerGraphics.fillRect(0, 0, this.timerImage.getWidth(),
				this.timerImage.getHeight());
		timerGraphics.drawImage(timerIconImage, padding, smallPadding,
				Graphics.TOP | Graphics.LEFT);
		this.fieldSprite = new Sprite(Image.createImage("/g9_field.png"));
		this.targetImage = Image.createImage("/g9_target.png");
		Image yellowOuter = Image.createImage("/g9_disc_yellow.png");
		Image yellowInner = Image.createImage("/g9_disc_y_in.png");
		// The yellow set uses the left player's mass and the red set the right player's, with
		// labels A, B and C in each set.
		this.discs[0] = new PhysicsBall(yellowOuter, yellowInner, ownMass,
				(char) 65);
		this.discs[1] = new PhysicsBall(yellowOuter, yellowInner, ownMass,
				(char) 66);
		this.discs[2] = new PhysicsBall(yellowOuter, yellowInner, ownMass,
				(char) 67);
		Image redOuter = Image.createImage("/g9_disc_red.png");
		Image redInner = Image.createImage("/g9_disc_r_in.png");
		this.discs[3] = new PhysicsBall(redOuter, redInner, oppMass,
				(char) 65);
		this.discs[4] = new PhysicsBall(redOuter, redInner, oppMass,
				(char) 66);
		this.discs[5] = new PhysicsBall(redOuter, redInner, oppMass,
				(char) 67);
		this.aimMarkerImage = Image.createImage("/g9_disc_f.png");
		// Both sides start in their home spots with no disc marked as scoring.
		this.placeOwnDiscs();
		this.placeOppDiscs();
		this.refreshDiscs();
	}

	public final void onFinish() {
		super.onFinish();
		// Queues an ExecuteAction wrapping this screen and then the screen itself as a task on the
		// shared worker queue.
		ExecuteAction timerAction = new ExecuteAction(this);
		WorkerQueue.INSTANCE.addTask(timerAction);
		WorkerQueue.INSTANCE.addTask(this);
	}

	public final void onPause() {
		super.onPause();
	}

	protected final void cancelTimers() {
		// Clears running before the base class cancels its timers.
		this.running = false;
		super.cancelTimers();
	}

	/**
	 * Every change recentres the aim point and drops all pending key and pointer input, so input
	 * from one phase does not carry into the next.
	 */
	private void setState(int newState) {
		this.aimX = halfScreenWidth;
		this.aimY = halfScreenHeight;
		this.pendingKeys = 0;
		this.keyState = 0;
		this.pointerPressed = false;
		this.pointerReleased = false;
		switch (newState) {
			case 1 :
				this.selectAim(true);
				this.lastFrameTime = MainMidlet.currentTimeMillis();
				this.setTimerValue(20);
				this.enableDiscs();
				this.showMessage2(f.a_14("G108_CD"));
				break;
			case 2 : {
				// The default aim is the midpoint of the two teammates. For example, if the
				// teammates are at x 100 and 140 and the shot disc at 40, then deltaX = 120 - 40 =
				// 80 and aimX = 120.
				int deltaX = (this.aimNextDisc.getX()
						+ this.aimThirdDisc.getX()) / 2 - this.aimDisc
						.getX();
				int deltaY = (this.aimNextDisc.getY()
						+ this.aimThirdDisc.getY()) / 2 - this.aimDisc
						.getY();
				this.aimX = this.aimDisc.getX() + deltaX;
				this.aimY = this.aimDisc.getY() + deltaY;
				this.aimAtTarget();
				this.showMessage2(f.a_14("G108_AD"));
			}
				break;
			case 3 :
				// The slider is placed one track above centreY when the aim lies in the lower half
				// of the screen; otherwise it starts at centreY.
				int aimMidY = (this.aimY + this.aimDisc.getY()) / 2;
				int slideInsetX = leftMargin + SwingSlider.SLIDER_SIZE;
				int slideY;
				if (aimMidY >= halfScreenHeight) {
					slideY = centerY - SwingSlider.TRACK_SIZE;
				} else {
					slideY = centerY;
				}
				this.wobbleTimer.start(slideInsetX, slideY);
				this.showMessage2(f.a_14("G108_T"));
				break;
			case 4 :
				this.flashTicks = 0;
				break;
			case 5 :
				this.wobbleTimer.stop();
				// The move is sent before the local simulation starts, with the same speedX and
				// speedY that are applied here.
				this.sendMove((byte) 1);
				this.passCount = 0;
				this.playSound(42);
				// The stored shot vector is divided by 24 to give the per-step velocity; the
				// opponent's shot in state 8 uses the same divisor.
				this.aimDisc.setVelocity(this.speedX / 24,
						this.speedY / 24);
				this.showMessage2(f.a_14("G108_F"));
				break;
			case 6 :
				this.playSound(37);
				this.blinkTicks = 0;
				break;
			case 7 :
				this.lastFrameTime = MainMidlet.currentTimeMillis();
				this.setTimerValue(20);
				this.enableDiscs();
				this.showTimedMessage(f.a_14("OPP_WAIT"), 3000);
				break;
			case 8 :
				// On a remote timeout, the opponent's discs are put back in their home spots and
				// no shot is simulated.
				if (this.timedOut) {
					this.placeOppSide();
					this.showMessage2(f.a_14("G_TIME_UP"));
					this.setState(9);
				} else {
					// Picks the opponent's shot disc from oppSelected, which onDataReceived has
					// already set.
					this.selectAim(false);
					this.passCount = 0;
					this.playSound(42);
					this.oppAimDisc.setVelocity(this.speedX / 24,
							this.speedY / 24);
					this.showMessage2(f.a_14("G108_F"));
				}
				break;
			case 9 :
				this.playSound(37);
				this.blinkTicks = 0;
				break;
		}
		// Assigned after the switch, so the state equals newState once the call returns.
		this.state = newState;
		this.dirty = true;
	}

	private void enableDiscs() {
		for (int i = 0; i < 6; ++i) {
			PhysicsBall disc = this.discs[i];
			disc.setVisible(true);
		}
	}

	private void placeOwnDiscs() {
		this.discs[0].setPosition(leftDiscX, leftDiscY);
		this.discs[1].setPosition(midDiscX, midDiscY);
		this.discs[2].setPosition(farDiscX, farDiscY);
		this.discs[0].setSelected(false);
		this.discs[1].setSelected(false);
		this.discs[2].setSelected(false);
	}

	private void placeOppDiscs() {
		// Point reflection through the screen centre: disc 3 sits at (screenWidth - 40,
		// screenHeight - 600) in whole units.
		this.discs[3].setPosition(screenWidth - leftDiscX,
				screenHeight - leftDiscY);
		this.discs[4].setPosition(screenWidth - midDiscX,
				screenHeight - midDiscY);
		this.discs[5].setPosition(screenWidth - farDiscX,
				screenHeight - farDiscY);
		this.discs[3].setSelected(false);
		this.discs[4].setSelected(false);
		this.discs[5].setSelected(false);
	}

	/**
	 * Maps the local player to a disc group through firstSide. Placing also clears selected, so
	 * the discs put back score nothing.
	 */
	private void placeOwnSide() {
		if (this.firstSide) {
			this.placeOwnDiscs();
		} else {
			this.placeOppDiscs();
		}
	}

	private void placeOppSide() {
		if (this.firstSide) {
			this.placeOppDiscs();
		} else {
			this.placeOwnDiscs();
		}
	}

	private void refreshDiscs() {
		for (int i = 0; i < 6; ++i) {
			PhysicsBall disc = this.discs[i];
			disc.updateSprite();
		}
	}

	private void setTimerValue(int value) {
		// Redraws only when the value changes, formatting it into two chars and drawing them
		// right-aligned over the digit area.
		if (this.lastTimerValue != value) {
			this.lastTimerValue = value;
			RecordStoreHelper.formatTwoDigits(value, this.timerDigits);
			this.digitRenderer.drawText(this.timerImage.getGraphics(),
					this.timerImage.getWidth() - padding, smallPadding,
					Graphics.TOP | Graphics.RIGHT, this.timerDigits);
		}
	}

	/**
	 * Command 1 carries a move: the type at byte 1 (2 means timeout), the disc index at byte 2,
	 * and speedX and speedY as ints from byte 3.
	 */
	public final void onDataReceived(int command, byte[] data, int length) {
		switch (command) {
			case 1 :
				int selected = data[2];
				// An index outside the opponent's three discs is ignored, so the state stays as it
				// is.
				if (selected < this.oppStart
						|| selected >= this.oppStart + 3) {
					break;
				}
				this.timedOut = 2 == data[1];
				this.oppSelected = selected;
				this.speedX = ByteUtil.readIntLE(data, 3);
				this.speedY = ByteUtil.readIntLE(data, 3 + ByteUtil.intSize);
				this.setState(8);
			default :
				break;
		}
	}

	private void sendMove(byte moveType) {
		// Writes the type, the local disc index and both speed ints after payloadOffset, then
		// sends it as command 1.
		int pos = this.payloadOffset;
		sendBuffer[pos++] = moveType;
		sendBuffer[pos++] = (byte) this.ownSelected;
		pos = ByteUtil.writeInt(sendBuffer, pos, this.speedX);
		pos = ByteUtil.writeInt(sendBuffer, pos, this.speedY);
		this.sendByte((byte) 1, pos);
	}

	public final void onKeyAction(byte eventType, int gameAction) {
		// Event 10 sets bits in both masks; event 11 clears only the direction bits of
		// pendingKeys.
		if (10 == eventType) {
			switch (gameAction) {
				case GameCanvas.UP :
					this.keyState |= 4;
					this.pendingKeys |= 4;
					break;
				case GameCanvas.FIRE :
					this.keyState |= 16;
					this.pendingKeys |= 16;
					this.lastInputTime = MainMidlet.currentTimeMillis();
					break;
				case GameCanvas.LEFT :
					this.keyState |= 1;
					this.pendingKeys |= 1;
					break;
				case GameCanvas.RIGHT :
					this.keyState |= 2;
					this.pendingKeys |= 2;
					break;
				case GameCanvas.DOWN :
					this.keyState |= 8;
					this.pendingKeys |= 8;
					break;
			}
		} else if (11 == eventType) {
			switch (gameAction) {
				case GameCanvas.UP :
					this.pendingKeys &= ~4;
					break;
				case GameCanvas.LEFT :
					this.pendingKeys &= ~1;
					break;
				case GameCanvas.RIGHT :
					this.pendingKeys &= ~2;
					break;
				case GameCanvas.DOWN :
					this.pendingKeys &= ~8;
			}
			this.dxSpeed = 0;
			this.dySpeed = 0;
		}
		this.dirty = true;
	}

	public final void onPointerAction(byte eventType, int x, int y) {
		// Events 20 and 22 move the aim point to the touched spot, converted to world units; 21
		// and 23 only mark a release.
		if (eventType == 20 || eventType == 22) {
			this.aimX = toWorld(x);
			this.aimY = toWorld(y);
			this.lastInputTime = MainMidlet.currentTimeMillis();
			this.pointerPressed = true;
		} else if (eventType == 21 || eventType == 23) {
			this.pointerReleased = true;
		}
		this.dirty = true;
	}

	private boolean checkTimeout() {
		// The remaining time is 20 minus whole elapsed seconds, e.g. 5300 ms gives 15. The display
		// changes only when this drops, and true is returned once it reaches 0.
		this.elapsedMs = (int) (MainMidlet.currentTimeMillis()
				- this.lastFrameTime);
		int remainingSeconds = 20 - elapsedMs / 1000;
		if (remainingSeconds < this.lastTimerValue) {
			this.setTimerValue(remainingSeconds);
			this.dirty = true;
			if (remainingSeconds <= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scores the discs of the side that just moved that are marked selected, meaning within range
	 * of the centre. The match ends on a three-disc sweep or at ten points; otherwise a notice is
	 * shown and play moves to a blink state.
	 */
	private void finishRound(boolean ownTurn) {
		int ownScoredThisRound = 0;
		int oppScoredThisRound = 0;
		boolean scoreLimitReached = false;
		boolean bigWin = false;
		boolean ownSwept = false;
		boolean oppSwept = false;
		if (ownTurn) {
			for (int i = this.ownStart; i < this.ownStart + 3; ++i) {
				PhysicsBall disc = this.discs[i];
				if (disc.isSelected()) {
					++this.ownScore;
					++ownScoredThisRound;
				}
			}
		} else {
			for (int i = this.oppStart; i < this.oppStart + 3; ++i) {
				PhysicsBall disc = this.discs[i];
				if (disc.isSelected()) {
					++this.oppScore;
					++oppScoredThisRound;
				}
			}
		}
		// The sprite below centre always shows the left (discs 0 to 2) player's score, clamped to
		// frames 0..9.
		this.ownScoreSprite.setFrame(MathUtils.clamp(
				this.firstSide ? this.ownScore : this.oppScore,
				0, 9));
		this.oppScoreSprite.setFrame(MathUtils.clamp(
				this.firstSide ? this.oppScore : this.ownScore,
				0, 9));
		// Landing all three discs in one turn ends the match at once; a local sweep also counts as
		// a big win.
		if (ownScoredThisRound >= 3 && ownTurn) {
			ownSwept = true;
			scoreLimitReached = true;
			bigWin = true;
		}
		if (oppScoredThisRound >= 3 && !ownTurn) {
			oppSwept = true;
			scoreLimitReached = true;
		}
		if (this.ownScore >= 10 || this.oppScore >= 10) {
			scoreLimitReached = true;
		}
		if (scoreLimitReached) {
			boolean iWon;
			if (!ownSwept && !oppSwept) {
				if (this.ownScore == this.oppScore) {
					// On equal scores, the end with firstSide false wins.
					iWon = !this.firstSide;
				} else {
					iWon = this.ownScore > this.oppScore;
					// A points win is big only if the loser has 0 or 1 point, e.g. 10 to 1.
					bigWin = iWon && this.oppScore <= 1;
				}
			} else if (ownSwept && oppSwept) {
				if (this.ownScore == this.oppScore) {
					iWon = !this.firstSide;
				} else {
					iWon = this.ownScore > this.oppScore;
				}
			} else {
				iWon = ownSwept;
			}
			this.running = false;
			this.exitWithMessage(true, f.a_14(iWon ? "YOU_WON" : "YOU_LOST"),
					iWon, bigWin, (byte) 1);
		} else {
			boolean hasScore = false;
			StringBuffer roundScore = new StringBuffer();
			if (ownScoredThisRound > 0) {
				hasScore = true;
				roundScore.append(this.localPlayer.getNickname()).append(' ')
						.append('+').append(ownScoredThisRound);
			}
			if (oppScoredThisRound > 0) {
				if (hasScore) {
					roundScore.append(' ');
				}
				hasScore = true;
				roundScore.append(this.remotePlayer.getNickname())
						.append(' ').append('+').append(oppScoredThisRound);
			}
			String scoreMessage;
			// With no pass the shot was undone, so that message takes priority; otherwise the text
			// is like "Nick +2".
			if (this.passCount == 0) {
				scoreMessage = f.a_14("G108_NO_PASS");
			} else if (!hasScore) {
				scoreMessage = f.a_14("G108_NO_PTS");
			} else {
				scoreMessage = roundScore.toString();
			}
			this.showNotice(scoreMessage, -1, "small");
			if (ownTurn) {
				this.setState(6);
			} else {
				this.setState(9);
			}
		}
	}

	private void blinkSelection() {
		// Toggles the scoring discs every 8 ticks. Over the 41 ticks of states 6 and 9 that makes
		// six toggles, so they end up visible.
		if (this.blinkTicks % 8 == 0) {
			for (int i = 0; i < 6; ++i) {
				PhysicsBall disc = this.discs[i];
				if (disc.isSelected()) {
					disc.setVisible(!disc.isVisible());
				}
			}
			this.dirty = true;
		}
		++this.blinkTicks;
	}

	/**
	 * In states 1 to 3, a timeout puts the local discs back, sends a type 2 move and scores the
	 * round as a turn with no shot.
	 */
	public final boolean execute() {
		switch (this.state) {
			case 1 :
				if (this.checkTimeout()) {
					this.placeOwnSide();
					this.sendMove((byte) 2);
					this.finishRound(true);
				} else {
					boolean selectionChanged = false;
					boolean discHit = false;
					int i;
					if (this.pointerPressed || this.pointerReleased) {
						// A pointer action inside one of the player's own discs selects it; a miss
						// keeps the current selection.
						for (i = this.ownStart; i < this.ownStart + 3; ++i) {
							if (this.discs[i]
									.isInside(this.aimX, this.aimY)) {
								selectionChanged = true;
								discHit = true;
								this.ownSelected = i;
								break;
							}
						}
						if (!discHit) {
							this.selectAim(true);
						}
					}
					// Left or up steps back and right or down steps forward, wrapping inside the
					// three discs, e.g. with ownStart 3, going back from 3 gives 5.
					if ((1 & this.keyState) != 0
							|| (4 & this.keyState) != 0) {
						--this.ownSelected;
						if (this.ownSelected < this.ownStart) {
							this.ownSelected = this.ownStart + 3 - 1;
						}
						selectionChanged = true;
					} else if ((2 & this.keyState) != 0
							|| (8 & this.keyState) != 0) {
						++this.ownSelected;
						if (this.ownSelected >= this.ownStart + 3) {
							this.ownSelected = this.ownStart;
						}
						selectionChanged = true;
					}
					if (selectionChanged) {
						this.dirty = true;
						this.selectAim(true);
					}
					// Fire needs an aim disc; a pointer release must have landed on a disc.
					if ((16 & this.keyState) != 0 && this.aimDisc != null
							|| this.pointerReleased && discHit) {
						this.setState(2);
					}
					this.pointerReleased = false;
					this.pointerPressed = false;
					this.keyState = 0;
				}
				break;
			case 2 :
				if (this.checkTimeout()) {
					this.placeOwnSide();
					this.sendMove((byte) 2);
					this.finishRound(true);
				} else {
					// Holding left for three ticks moves aimX by -1, -1.5 and then -2 units.
					if ((1 & this.pendingKeys) != 0) {
						if (this.dxSpeed > -unitStep) {
							this.dxSpeed = -unitStep;
						} else {
							this.dxSpeed -= halfStep;
						}
						this.aimX += this.dxSpeed;
					} else if ((2 & this.pendingKeys) != 0) {
						if (this.dxSpeed < unitStep) {
							this.dxSpeed = unitStep;
						} else {
							this.dxSpeed += halfStep;
						}
						this.aimX += this.dxSpeed;
					}
					if ((4 & this.pendingKeys) != 0) {
						if (this.dySpeed > -unitStep) {
							this.dySpeed = -unitStep;
						} else {
							this.dySpeed -= halfStep;
						}
						this.aimY += this.dySpeed;
					} else if ((8 & this.pendingKeys) != 0) {
						if (this.dySpeed < unitStep) {
							this.dySpeed = unitStep;
						} else {
							this.dySpeed += halfStep;
						}
						this.aimY += this.dySpeed;
					}
					this.aimAtTarget();
					this.dirty = true;
					if ((16 & this.keyState) != 0 || this.pointerReleased) {
						this.setState(3);
					}
					this.pointerReleased = false;
					this.pointerPressed = false;
					this.keyState = 0;
				}
				break;
			case 3 :
				if (this.checkTimeout()) {
					this.placeOwnSide();
					this.sendMove((byte) 2);
					this.finishRound(true);
				} else {
					boolean inputDown;
					// While input is down, the slider is evaluated at lastInputTime.
					if ((16 & this.keyState) != 0 || this.pointerPressed) {
						inputDown = true;
						this.wobbleTimer.update(this.lastInputTime);
					} else {
						inputDown = false;
						this.wobbleTimer.update(MainMidlet.currentTimeMillis());
					}
					// The slider offset is scaled by turnSpeed and added to the aimed angle; the
					// speed stays the aimed distance.
					this.setVelocity(
							this.aimAngle
									+ this.wobbleTimer.getAngle()
									* this.turnSpeed,
							this.aimDistance);
					this.dirty = true;
					if (inputDown) {
						this.setState(4);
					}
					this.pointerReleased = false;
					this.pointerPressed = false;
					this.keyState = 0;
				}
				break;
			case 4 : {
				this.dirty = true;
				++flashTicks;
				// flashTicks reaches 9 on the ninth tick, and then the shot fires.
				if (this.flashTicks > 8) {
					this.setState(5);
				}
			}
				break;
			case 5 : {
				// Two physics steps run per tick, and the loop stops as soon as every disc is
				// still.
				for (int i = 0; i < 2; ++i) {
					boolean allStable = this.moveDiscs(true);
					if (allStable) {
						this.finishRound(true);
						break;
					}
				}
			}
				break;
			case 6 :
				if (this.blinkTicks > 40) {
					this.setState(7);
				} else {
					this.blinkSelection();
				}
				break;
			case 7 :
				// Only the countdown runs here; onDataReceived moves play to state 8.
				this.checkTimeout();
				break;
			case 8 : {
				for (int i = 0; i < 2; ++i) {
					boolean allStable = this.moveDiscs(false);
					if (allStable) {
						this.finishRound(false);
						break;
					}
				}
			}
				break;
			case 9 :
				if (this.blinkTicks > 40) {
					this.setState(1);
				} else {
					this.blinkSelection();
				}
				break;
		}
		// One refresh and repaint per tick at most, however many changes happened.
		if (this.dirty) {
			this.dirty = false;
			this.refreshDiscs();
			this.repaint();
			kuixCanvas.e();
		}
		// While running is set, this returns false.
		return !this.running;
	}

	/**
	 * Moves every disc one step, then bounces them off the screen bounds and resolves collisions.
	 * It marks discs in range of the centre as scoring and counts passes. It returns true when no
	 * disc was moving before this step's collisions.
	 */
	private boolean moveDiscs(boolean wasOwnTurn) {
		boolean allStable = true;
		for (int i = 0; i < 6; ++i) {
			PhysicsBall disc = this.discs[i];
			disc.updatePhysics();
			if (allStable && disc.isMoving()) {
				allStable = false;
			}
		}
		boolean hitWall = false;
		boolean hitDisc = false;
		for (int i = 0; i < 6; ++i) {
			hitWall |= this.discs[i].bounceOffBounds(0, 0, screenWidth,
					screenHeight);
			boolean collidedAny = false;
			PhysicsBall a = this.discs[i];
			// Each unordered pair is tested once, 15 pairs in all.
			for (int j = i + 1; j < 6; ++j) {
				PhysicsBall b = this.discs[j];
				collidedAny |= a.resolveCollision(b);
			}
			hitDisc |= collidedAny;
		}
		// Only one sound plays per step, and a disc hit takes precedence over a wall hit.
		if (hitDisc) {
			this.playSound(76);
		} else if (hitWall) {
			this.playSound(60);
		}
		for (int i = 0; i < 6; ++i) {
			PhysicsBall disc = this.discs[i];
			disc.setSelected(
					disc.withinRange(halfScreenWidth, halfScreenHeight,
							discSpacing));
		}
		// A shot that never touched its teammates is undone: the mover's discs go back home and
		// their scoring marks are cleared.
		if (allStable) {
			if (this.passCount == 0) {
				if (wasOwnTurn) {
					this.placeOwnSide();
				} else {
					this.placeOppSide();
				}
			}
			return true;
		}
		if (wasOwnTurn) {
			if (this.aimDisc.collides(this.aimNextDisc,
					this.aimThirdDisc)) {
				++this.passCount;
			}
		} else if (this.oppAimDisc.collides(this.oppAimNextDisc,
				this.oppAimThirdDisc)) {
			++this.passCount;
		}
		this.dirty = true;
		return false;
	}

	private void aimAtTarget() {
		// Aims at a clamped point. Then, for example, a delta of (3, 4) units gives distance 5,
		// which is raised to 40, the floor for a shot.
		this.aimX = MathUtils.clamp(this.aimX, 0, screenWidth);
		this.aimY = MathUtils.clamp(this.aimY, 0, screenHeight);
		int deltaX = this.aimX - this.aimDisc.getX();
		int deltaY = this.aimY - this.aimDisc.getY();
		float dx = deltaX / (float) MathUtil.ONE;
		float dy = deltaY / (float) MathUtil.ONE;
		this.aimAngle = (float) AngleCalculator.atan2(dy, dx);
		this.aimDistance = (float) Math.sqrt(dx * dx + dy * dy);
		this.aimDistance = MathUtils.clampFloat(this.aimDistance, 40f,
				(float) this.maxSpeed);
		this.setVelocity(this.aimAngle, this.aimDistance);
	}

	private void setVelocity(float angle, float speed) {
		// speed and angle give the shot vector. The base corners are that vector turned a quarter
		// turn and cut to a quarter, on both sides: a vector (100, 0) gives corners (0, -25) and
		// (0, 25).
		float cosA = (float) Math.cos(angle);
		float sinA = (float) Math.sin(angle);
		this.speedX = MathUtil.mul(MathUtil.toFixed((int) (speed * cosA)),
				MathUtil.ONE);
		this.speedY = MathUtil.mul(MathUtil.toFixed((int) (speed * sinA)),
				MathUtil.ONE);
		this.triLeftX = this.speedY / 4;
		this.triLeftY = -this.speedX / 4;
		this.triRightX = -this.triLeftX;
		this.triRightY = -this.triLeftY;
	}

	private void selectAim(boolean ownTurn) {
		// Takes the chosen disc and the next two in its group, wrapping. For example, ownStart 3
		// and ownSelected 5 give teammates 6 - 3 = 3 and 7 - 3 = 4.
		if (ownTurn) {
			this.aimDisc = this.discs[this.ownSelected];
			this.aimNextDisc = this.discs[this.ownSelected + 1 < 3 + this.ownStart
					? this.ownSelected + 1
					: this.ownSelected + 1 - 3];
			this.aimThirdDisc = this.discs[this.ownSelected + 2 < 3 + this.ownStart
					? this.ownSelected + 2
					: this.ownSelected + 2 - 3];
		} else {
			this.oppAimDisc = this.discs[this.oppSelected];
			this.oppAimNextDisc = this.discs[this.oppSelected + 1 < 3 + this.oppStart
					? this.oppSelected + 1
					: this.oppSelected + 1 - 3];
			this.oppAimThirdDisc = this.discs[this.oppSelected + 2 < 3 + this.oppStart
					? this.oppSelected + 2
					: this.oppSelected + 2 - 3];
		}
	}

	public final void paint(Graphics g) {
		// Field, flags and scores are always drawn; the timer strip (anchor 20, top-left) appears
		// only while a side is choosing or waiting.
		this.fieldSprite.paint(g);
		g.drawImage(this.ownFlagImage, this.scoreX, this.scoreTopY,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(this.oppFlagImage, this.scoreX, this.scoreBottomY,
				Graphics.TOP | Graphics.LEFT);
		this.ownScoreSprite.paint(g);
		this.oppScoreSprite.paint(g);
		switch (this.state) {
			case 1 :
				g.drawImage(this.timerImage, 0, 0, 20);
				this.drawDiscs(g);
				this.drawAimMarker(g);
				break;
			case 2 : {
				this.drawAimTriangle(g);
				g.drawImage(this.timerImage, 0, 0, 20);
				this.drawDiscs(g);
				this.drawAimMarker(g);
				// Converts the aim point to screen pixels and centres the target image on it
				// (anchor 3).
				int targetX = unscaleWidth(this.aimX);
				int targetY = unscaleWidth(this.aimY);
				g.drawImage(this.targetImage, targetX, targetY, 3);
			}
				break;
			case 3 :
				this.drawAimTriangle(g);
				g.drawImage(this.timerImage, 0, 0, 20);
				this.drawDiscs(g);
				this.wobbleTimer.paint(g);
				break;
			case 4 : {
				this.drawAimTriangle(g);
				this.drawDiscs(g);
				// Slides the slider left as the flash runs; at tick 8 the shift equals its x.
				int shakeX = -(this.flashTicks * this.wobbleTimer.getX() / 8);
				g.translate(shakeX, 0);
				this.wobbleTimer.paint(g);
				g.translate(-shakeX, 0);
			}
				break;
			case 5 :
			case 6 :
				this.drawDiscs(g);
				break;
			case 7 :
				g.drawImage(this.timerImage, 0, 0, 20);
				// falls through to draw the discs
			case 8 :
			case 9 :
				this.drawDiscs(g);
				break;
		}
	}

	private void drawAimTriangle(Graphics g) {
		g.setColor(0x00FF0000);
		// Draws a filled triangle with its tip at the disc plus the shot vector and its base
		// across the disc centre, so it grows with speed.
		int baseX = unscaleWidth(this.aimDisc.getX());
		int baseY = unscaleWidth(this.aimDisc.getY());
		int vx1 = unscaleWidth(this.speedX);
		int vy1 = unscaleWidth(this.speedY);
		int vx2 = unscaleWidth(this.triLeftX);
		int vy2 = unscaleWidth(this.triLeftY);
		int vx3 = unscaleWidth(this.triRightX);
		int vy3 = unscaleWidth(this.triRightY);
		g.setColor(0x0000CC00);
		g.fillTriangle(baseX + vx1, baseY + vy1, baseX + vx2, baseY + vy2,
				baseX + vx3, baseY + vy3);
	}

	private void drawDiscs(Graphics g) {
		for (int i = 0; i < 6; ++i) {
			PhysicsBall disc = this.discs[i];
			disc.paint(g);
		}
	}

	private void drawAimMarker(Graphics g) {
		// Nothing is drawn until selectAim has chosen a shot disc.
		if (this.aimDisc != null) {
			g.drawImage(this.aimMarkerImage, this.aimDisc.getPosX(),
					this.aimDisc.getPosY(),
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Package-level access to firstSide and setState for other classes in this package.
	 */
	static boolean isFirstSide(DiscDuelScreen screen) {
		return screen.firstSide;
	}

	static void applyState(DiscDuelScreen screen, int newState) {
		screen.setState(newState);
	}

	static boolean markRunning(DiscDuelScreen screen, boolean flag) {
		// Sets running, so that execute returns false.
		screen.running = true;
		return true;
	}
}
