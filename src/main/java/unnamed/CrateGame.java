/*
 * A two-player, turn-based game on a 7x7 board in which each side drops its crates into columns.
 * The constructor loads the images, builds the eased drop table, and creates each side's waiting
 * piece plus 22 spares. It then calls nextTurn to start the first turn. onFinish marks the game
 * active and queues GameStateUpdater on WorkerQueue; that task drives the later states through the
 * many static accessors (setState, findLine, clearColumn, collapseBoard and others). Local keys or
 * taps move the active piece, and dropPiece sends the chosen column to the peer as message 1.
 * onDataReceived takes the peer's column under lock. It drops the piece at once when it is the
 * peer's turn, and otherwise leaves the column for nextTurn to use or discard. paint draws
 * whatever the current state asks for.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.nordetec.MainMidlet;

public final class CrateGame extends GameScreen {
	// Layout parameters
	private final int boardSize;
	private final int boardX;
	private final int boardY;
	/**
	 * Used as the x of each piece sprite's reference pixel in createPiece.
	 */
	private static final int pieceMargin = scaleWidth(16);

	/**
	 * Integer division, so any centerX below 40 gives 0.
	 */
	private static final int shakeRange = centerX / 40;

	/**
	 * Animation frame sequences used to draw various piece types
	 * using a spritesheet that contains all the animations
	 */
	private static final int[][] frameSequences = {
		{ 0, 4, 8, 12, 16, 20 },
		{ 1, 5, 9, 13, 17, 21 },
		{ 2, 6, 10, 14, 18, 22 },
		{ 3, 7, 11, 15, 19, 23 } };

	// Various common resources
	private final Image background;
	private final Image leftCrates;
	private final Image rightCrates;
	private final Image leftArm;
	private final Image rightArm;
	private final Image timerImage;
	/**
	 * Draws currentSpeed as a number next to the timer image in paint.
	 */
	private final RecordStoreHelper digitImage;

	/**
	 * Both sides are fixed at 6. nextTurn copies the moving side's value into currentSpeed.
	 */
	private final int leftSpeed;
	private final int rightSpeed;

	/**
	 * Timestamp when the current turn was started.
	 */
	private long startTime;

	/**
	 * Value drawn next to the timer
	 */
	private int currentSpeed;

	private XorShiftRandom random;

	private String leftName;
	private String rightName;

	// 2D board, [x][y]
	private GridCursor[][] board;

	/**
	 * Per-step distances of the eased drop animation
	 */
	private final int[] fallSpeeds;

	/**
	 * Counter for sliding the two arm pieces
	 */
	private int armOffset;

	private final Font font;

	/**
	 * True only while the game is active
	 */
	private volatile boolean active;

	/**
	 * Set when input has moved or dropped the active piece
	 */
	private volatile boolean dirty;

	private int pieceCounter;

	/**
	 * Current game state
	 */
	private int state;

	// Board drawing offset
	private int offsetX;
	private int offsetY;

	/**
	 * Pieces currently animating down the board
	 */
	private Vector fallingPieces;
	/**
	 * Index into fallSpeeds for the current animation. It is reset to 0 by dropPiece, clearColumn
	 * and resetFallStep, and advanced through nextFallStep.
	 */
	private int fallStep;

	private int animTicks;
	private int subAnimTicks;

	// Guards drawing of the pieces in the line states
	private boolean armsDown;
	/**
	 * Starts at 42, which is six landing rows times seven columns. dropPiece takes one away and
	 * recyclePiece gives one back, and nextTurn ends the game at 0.
	 */
	private int remainingPieces;

	private static final int STATE_SPAWNING = 0;
	private static final int STATE_DROPPING = 1;
	private static final int STATE_FALLING = 2;
	private static final int STATE_SLIDING = 3;
	private static final int STATE_RAISING = 4;
	private static final int STATE_GAMEOVER = 5;

	/**
	 * Guards pendingColumn and the drop it may trigger. The network callback and nextTurn both run
	 * under it.
	 */
	private final Object lock = new Object();
	private Action listener = new GameStateUpdater(this);

	public CrateGame(PlayerState playerState, ByteSink sink, User player1, User player2, long timeout1,
			long timeout2, boolean player1Left, byte mode, AbstractScreen lastScreen) throws java.io.IOException {
		super(playerState, sink, GameMode.fromCode((byte) 0x67), player1, player2, timeout1, timeout2, player1Left, mode,
				lastScreen);

		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Image digits = Image.createImage("/digits.png");
		this.digitImage = new RecordStoreHelper(digits);
		this.timerImage = Image.createImage("/timer.png");
		this.background = Image.createImage("/grf_bg.png");

		GridCursor.cellSize = scaleWidth(64);
		this.leftCrates = Image.createImage("/g4_crates_p1.png");
		this.rightCrates = Image.createImage("/g4_crates_p2.png");
		Image arms = Image.createImage("/g4_arms.png");
		this.leftArm = Image.createImage(arms, 0, 0, arms.getWidth(), arms.getHeight() / 2, Sprite.TRANS_NONE);
		this.rightArm = Image.createImage(arms, 0, arms.getHeight() / 2, arms.getWidth(), arms.getHeight() / 2,
				Sprite.TRANS_NONE);
		// With cellSize 64 this gives 448 pixels.
		this.boardSize = 7 * GridCursor.cellSize;
		this.remainingPieces = 7 * 6;

		this.boardX = scaleWidth(16);
		this.boardY = scaleWidth(64) + hudHeight;

		int CRATE_FALL_STEPS = 28;
		this.fallSpeeds = new int[CRATE_FALL_STEPS];
		int last = 0;
		for (int i = 0; i < CRATE_FALL_STEPS; i++) {
			float t = (float) (i + 1) / CRATE_FALL_STEPS;
			// Ease-in quad
			int dist = (int) (this.boardSize * t * t);
			this.fallSpeeds[i] = dist - last;
			last = dist;
		}

		this.active = false;
		pieceCounter = 0;

		long myTimeout = this.getMyTimeout();
		long opponentTimeout = this.getOpponentTimeout();
		// Piece kinds in createPiece, and crate frames in dropPiece, come from this generator, so
		// they follow from the local timeout.
		this.random = new XorShiftRandom((int) myTimeout);

		// Only the low four bits of each timeout are compared. For example, with ...5 against ...3
		// the local side counts as first. firstSide then works out which user is drawn on the
		// left.
		boolean amLeft = (myTimeout & 0xF) >= (opponentTimeout & 0xF);
		this.firstSide = amLeft ? player1Left : !player1Left;
		User leftPlayer = firstSide ? player1 : player2;
		User rightPlayer = firstSide ? player2 : player1;
		this.leftName = leftPlayer.getNickname();
		this.rightName = rightPlayer.getNickname();
		// Names are cut to fit centerX - padding pixels.
		this.leftName = UiUtil.truncateText(this.leftName, this.font, this.centerX - this.padding);
		this.rightName = UiUtil.truncateText(this.rightName, this.font, this.centerX - this.padding);

		// speed comment hook
		this.leftSpeed = 6;
		this.rightSpeed = 6;
		int SIZE = 22;
		this.leftSpare = new Vector(SIZE);
		this.rightSpare = new Vector(SIZE);

		this.board = new GridCursor[7][7];
		this.armPieces = new GridCursor[4];
		this.lockedPieces = new GridCursor[4];

		this.fallingPieces = new Vector(4 * 4 * 2);
		// Set up board pieces
		this.leftPiece = createPiece(this.leftCrates, (byte) 0, leftPlayer.getActiveHead());
		// The waiting pieces sit in row 0 at the screen edges: the left one at padding, the right
		// one a cell plus padding in from rightEdge.
		this.leftPiece.sprite.setRefPixelPosition(this.padding, 0);
		this.rightPiece = createPiece(this.rightCrates, (byte) 1, rightPlayer.getActiveHead());
		this.rightPiece.sprite.setRefPixelPosition(this.rightEdge - GridCursor.cellSize - this.padding, 0);

		for (int i = 0; i < 22; i++) {
			// Left and right spare pieces
			GridCursor p = createPiece(this.leftCrates, (byte) 0, leftPlayer.getActiveHead());
			this.leftSpare.addElement(p);
			p = createPiece(this.rightCrates, (byte) 1, rightPlayer.getActiveHead());
			this.rightSpare.addElement(p);
		}

		this.offsetX = 0;
		this.offsetY = 0;
		// -1 means no column has been received from the peer yet.
		this.pendingColumn = -1;
		// False here, so the nextTurn call below flips it and the left side moves first.
		this.leftTurn = false;
		this.localSpawns = 0;
		this.remoteSpawns = 0;

		this.nextTurn();
	}

	protected final void cancelTimers() {
		this.active = false;
		super.cancelTimers();
	}

	public final void onFinish() {
		super.onFinish();

		this.active = true;
		// active is set before the task is queued. cancelTimers is what clears it again.
		WorkerQueue.INSTANCE.addTask(listener);

		// Only the side that does not start is shown the waiting message.
		if (!firstSide) {
			showMessage2(org.kalmeo.kuix.core.f.a_14("OPP_WAIT"));
		}
	}

	// Column received from the other player, or -1
	private byte pendingColumn;
	private volatile boolean leftTurn;
	private Vector leftSpare;
	private Vector rightSpare;
	private GridCursor activePiece;
	private GridCursor leftPiece;
	private GridCursor rightPiece;
	private int localSpawns;
	private int remoteSpawns;
	private GridCursor[] armPieces;
	private GridCursor[] lockedPieces;

	public final void onDataReceived(int messageId, byte[] message, int length) {
		switch (messageId) {
			case 1 :
				// Message 1 carries the column in byte 1. Anything outside 0..6 is dropped,
				// because the value indexes board directly.
				if (message.length < 2) {
					break;
				}
				byte column = message[1];
				if (column < 0 || column > 6) {
					break;
				}
				synchronized (lock) {
					this.pendingColumn = column;
					// During the peer's turn the piece drops at once. Otherwise the column is
					// stored, and nextTurn either uses it or clears it.
					if (!this.isMyTurn()) {
						this.activePiece.column = this.pendingColumn;
						this.dropPiece();
					}
				}
				break;
		}
	}

	public final void paint(Graphics g) {
		if (this.leftPiece != null) {
			this.leftPiece.sprite.paint(g);
		}
		if (this.rightPiece != null) {
			this.rightPiece.sprite.paint(g);
		}

		g.drawImage(this.background, 0, this.hudHeight, Graphics.LEFT | Graphics.TOP);

		// The translate lets board pieces be drawn in board coordinates. It is undone after the
		// state-specific drawing below.
		g.translate(this.boardX + this.offsetX, this.boardY + this.offsetY);
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 7; y++) {
				GridCursor p = this.board[x][y];
				if (p != null) {
					p.sprite.paint(g);
				}
			}
		}
		if (this.state == STATE_SPAWNING) {
			if (isMyTurn()) {
				g.drawImage(this.leftArm, this.activePiece.sprite.getRefPixelX(), 0, Graphics.TOP | Graphics.RIGHT);
				g.drawImage(this.rightArm, this.activePiece.sprite.getRefPixelX() + GridCursor.cellSize, 0,
						Graphics.TOP | Graphics.LEFT);
				this.activePiece.sprite.paint(g);
			}
		} else if (this.state == STATE_DROPPING) {
			// Each paint while dropping widens the gap between the arms by the same eased step
			// that the falling crate uses. fallStep itself is advanced elsewhere.
			this.armOffset += this.fallSpeeds[this.fallStep];
			g.drawImage(this.leftArm, this.activePiece.sprite.getRefPixelX() - this.armOffset, 0,
					Graphics.TOP | Graphics.RIGHT);
			g.drawImage(this.rightArm, this.activePiece.sprite.getRefPixelX() + GridCursor.cellSize + this.armOffset, 0,
					Graphics.TOP | Graphics.LEFT);
			this.activePiece.sprite.paint(g);
		} else if (this.state == STATE_FALLING) {
			final int count = this.fallingPieces.size();
			for (int i = count - 1; i >= 0; i--) {
				GridCursor p = (GridCursor) this.fallingPieces.elementAt(i);
				p.sprite.paint(g);
			}
		} else if (this.state == STATE_SLIDING) {
			// The locked pieces are drawn only while armsDown is set, in both this state and the
			// raising state.
			if (this.armsDown) {
				for (int i = 3; i >= 0; i--) {
					GridCursor p = this.lockedPieces[i];
					if (p != null) {
						p.sprite.paint(g);
					}
				}
			}
		} else if (this.state == STATE_RAISING) {
			if (this.armsDown) {
				for (int i = 0; i < 4; i++) {
					GridCursor p = this.armPieces[i];
					p.sprite.paint(g);
				}
			}
		}
		g.translate(-(this.boardX + this.offsetX), -(this.boardY + this.offsetY));

		g.drawImage(this.timerImage, this.centerX, this.smallPadding, Graphics.TOP | Graphics.RIGHT);
		this.digitImage.drawGlyph(g, this.centerX, this.smallPadding, Graphics.TOP | Graphics.LEFT,
				this.currentSpeed);
		g.setFont(this.font);
		// The side whose turn it is has its name drawn in white and the other side's in grey.
		g.setColor(leftTurn ? 0xffffff : 0x666666);
		g.drawString(this.leftName, this.padding, this.hudHeight + this.smallPadding,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(!leftTurn ? 0xffffff : 0x666666);
		g.drawString(this.rightName, this.rightEdge - this.padding, this.hudHeight + this.smallPadding,
				Graphics.TOP | Graphics.RIGHT);
	}

	public final void onKeyAction(byte evType, int keyCode) {
		// Only event types 10 and 12 are handled, and only while the local side has a piece
		// spawning. dirty is set for any such event, even when the key code matches no case.
		if (isMyTurn() && this.state == STATE_SPAWNING && (10 == evType || 12 == evType)) {
			switch (keyCode) {
				case 8 :
				case 6 :
					this.dropPiece();
					break;
				case 2 :
					// Moving left from column 0 wraps round to 6, and moving right from 6 wraps
					// round to 0. The piece stays in row 0.
					byte nx = (byte) (this.activePiece.column - 1);
					if (nx < 0)
						nx = 6;
					this.activePiece.setPosition(nx, (byte) 0);
					break;
				case 5 :
					nx = (byte) (this.activePiece.column + 1);
					if (nx > 6)
						nx = 0;
					this.activePiece.setPosition(nx, (byte) 0);
					break;
			}
			this.dirty = true;
		}
	}

	public final void onPointerAction(byte evType, int x, int y) {
		if (!isMyTurn() || this.state != STATE_SPAWNING) {
			return;
		}
		// The column is (x - boardX) / cellSize, clamped to 0..6. With boardX 16 and cellSize 64:
		// x = 200 gives 184/64 = 2; x = 10 gives -6/64, which Java truncates to 0; x = 500 gives
		// 7, which is clamped to 6.
		int bx = x - this.boardX;

		int cx = bx / GridCursor.cellSize;
		byte byteX = (byte) cx;
		if (byteX < 0)
			byteX = 0;
		else if (byteX > 6)
			byteX = 6;

		if (this.activePiece.column != byteX) {
			this.dirty = true;
			this.activePiece.setPosition(byteX, (byte) 0);
		}
		// Types 20 and 22 only move the piece. Types 21 and 23 move it and then drop it.
		switch (evType) {
			case 20 :
			case 22 :
				break;
			case 21 :
			case 23 :
				this.dropPiece();
				break;
		}
	}

	private void dropPiece() {
		// Columns are tried starting at the chosen one and moving right, wrapping with % 7. For
		// example, if column 5 is full, then 6 and then 0 are tried. When every column is full
		// nothing changes and the state stays the same.
		for (byte i = 0; i < 7; i++) {
			byte x = (byte) ((this.activePiece.column + i) % 7);

			GridCursor[] boardColumn = this.board[x];
			int y = 7;
			// The scan runs upward from row 6 and stops at the first empty cell. If rows 6 and 5
			// are filled it stops at 4. If rows 1 to 6 are all filled, y reaches 0 and the column
			// is skipped.
			while (--y > 0 && boardColumn[y] != null) {
				// Keep looking
			}
			byte fallingY = (byte) y;

			if (fallingY <= 0) {
				// Out of space, try another column
				continue;
			}
			this.playSound(50);
			this.remainingPieces--;
			// The piece starts from row 0 of the chosen column. setRow then records its landing
			// row for the fall animation.
			this.activePiece.setPosition(x, (byte) 0);
			this.fallingPieces.addElement(this.activePiece);
			this.fallStep = 0;
			this.activePiece.setRow(fallingY);
			this.activePiece.sprite.setFrame(this.random.nextInt() % 6);
			this.state = STATE_DROPPING;

			// Only a local drop is sent, as message 1 with the column at payloadOffset, which is
			// the format onDataReceived reads. A drop triggered by the peer is not echoed back.
			if (this.isMyTurn()) {
				int off = this.payloadOffset;
				this.sendBuffer[off++] = x;
				sendByte((byte) 1, off);
			}
			break;
		}
	}

	private void nextTurn() {
		this.armOffset = 0;
		// Running out of landing rows ends the game. The message key and result flag depend only
		// on firstSide.
		if (this.remainingPieces <= 0) {
			String msg;
			if (this.firstSide) {
				msg = "G_GO_LS1";
			} else {
				msg = "G_GO_WS2";
			}
			this.exitWithMessage(true, org.kalmeo.kuix.core.f.a_14(msg), !this.firstSide, false, (byte) 1);
			this.state = STATE_GAMEOVER;
			return;
		}
		this.playSound(81);
		this.leftTurn = !this.leftTurn;
		boolean spawned = false;
		// The moving side's waiting piece becomes the active piece in column 3. The first spare,
		// if there is one, takes its place at the screen edge. Spares are used first-in,
		// first-out, and recyclePiece appends to the end of the list.
		GridCursor piece = this.leftTurn ? this.leftPiece : this.rightPiece;
		if (piece != null) {
			this.activePiece = piece;
			this.activePiece.setPosition((byte) 3, (byte) 0);
			Vector spare = this.leftTurn ? this.leftSpare : this.rightSpare;
			if (!spare.isEmpty()) {
				piece = (GridCursor) spare.firstElement();
				if (this.leftTurn) {
					this.leftPiece = piece;
					this.leftPiece.sprite.setRefPixelPosition(this.padding, 0);
				} else {
					this.rightPiece = piece;
					this.rightPiece.sprite.setRefPixelPosition(this.rightEdge - GridCursor.cellSize - this.padding, 0);
				}
				spare.removeElementAt(0);
			}
			spawned = true;
		}
		if (spawned) {
			this.startTime = MainMidlet.currentTimeMillis();
			this.currentSpeed = this.leftTurn ? this.leftSpeed : this.rightSpeed;
			if (this.isMyTurn()) {
				this.localSpawns++;
			} else {
				this.remoteSpawns++;
			}
			synchronized (lock) {
				// A column already received from the peer is used as soon as the peer's turn
				// starts. pendingColumn is cleared in both branches, so a column that arrives
				// during a local turn is thrown away.
				if (!this.isMyTurn() && this.pendingColumn != -1) {
					this.activePiece.column = this.pendingColumn;
					this.dropPiece();
				} else {
					this.state = STATE_SPAWNING;
				}
				this.pendingColumn = -1;
			}
		}
	}

	private GridCursor createPiece(Image crates, byte owner, CharacterHead activeHead) {
		GridCursor p = new GridCursor();
		p.owner = owner;

		byte tough = (byte) activeHead.getTough();
		byte swift = (byte) activeHead.getSwift();
		byte clever = (byte) activeHead.getClever();
		// r runs from 0 to 255 and is checked against cumulative limits of three times each stat.
		// With swift 10, clever 5 and tough 20: r of 30 or less gives kind 1, 31 to 45 gives kind
		// 3, 46 to 105 gives kind 2, and anything above gives kind 0. Because the test is <=, r =
		// 0 gives kind 1 even when swift is 0.
		int r = (random.nextInt() & 255);
		int swiftLimit = swift * 3;
		if (r <= swiftLimit) {
			p.kind = 1;
		} else {
			int cleverLimit = swiftLimit + clever * 3;
			if (r <= cleverLimit) {
				p.kind = 3;
			} else {
				int toughLimit = cleverLimit + tough * 3;
				if (r <= toughLimit) {
					p.kind = 2;
				} else {
					p.kind = 0;
				}
			}
		}
		// Each frame is a quarter of the sheet's width wide and one cell tall.
		p.sprite = new Sprite(crates, crates.getWidth() / 4, GridCursor.cellSize);
		p.sprite.defineReferencePixel(pieceMargin, 0);
		p.sprite.setFrameSequence(frameSequences[p.kind]);
		return p;
	}

	/**
	 * Searches for four pieces of the same type in a row, starting at any
	 * cell with x below maxX and y from minY below maxY, stepping by
	 * (stepX, stepY). The checked pieces are stored in collected.
	 */
	private boolean hasLine(byte stepX, byte stepY, byte minX, byte minY, byte maxX, byte maxY, GridCursor[] collected) {
		// Callers pick the ranges so that the three further steps stay inside 0..6. A match
		// compares the owner, not the kind. When false is returned, collected holds
		// leftovers from the last attempt.
		for (byte y = minY; y < maxY; y++) {
			for (byte x = 0; x < maxX; x++) {
				GridCursor p = this.board[x][y];
				if (p == null) {
					continue;
				}
				byte owner = p.owner;

				// Keep stepping in this direction and counting matches until we've hit our goal
				// or made a mistake
				collected[0] = p;
				byte px = x;
				byte py = y;
				byte i;
				for (i = 1; i < 4; i++) {
					px += stepX;
					py += stepY;
					p = this.board[px][py];
					collected[i] = p;
					if (p == null || p.owner != owner) {
						break;
					}
				}
				// i reaches 4 only when all three further steps found a piece with the same owner.
				if (i == 4) {
					// Won!
					return true;
				}
			}
		}
		return false;
	}

	private boolean isMyTurn() {
		// The local side plays when firstSide equals leftTurn.
		return this.firstSide ^ this.leftTurn ? false : true;
	}

	/**
	 * This and the other next... helpers post-increment, so they return the value from before the
	 * increment.
	 */
	static int nextPieceCounter(CrateGame game) {
		return game.pieceCounter++;
	}

	static int getState(CrateGame game) {
		return game.state;
	}

	static long getStartTime(CrateGame game) {
		return game.startTime;
	}

	static boolean isLeftTurn(CrateGame game) {
		return game.leftTurn;
	}

	static int getLeftSpeed(CrateGame game) {
		return game.leftSpeed;
	}

	static int getRightSpeed(CrateGame game) {
		return game.rightSpeed;
	}

	static int getCurrentSpeed(CrateGame game) {
		return game.currentSpeed;
	}

	static int setCurrentSpeed(CrateGame game, int currentSpeed) {
		game.currentSpeed = currentSpeed;
		return currentSpeed;
	}

	static boolean setDirty(CrateGame game, boolean dirty) {
		game.dirty = dirty;
		return dirty;
	}

	static boolean isLocalTurn(CrateGame game) {
		return game.isMyTurn();
	}

	static void dropActivePiece(CrateGame game) {
		game.dropPiece();
	}

	static Vector getFallingPieces(CrateGame game) {
		return game.fallingPieces;
	}

	static int getFallStep(CrateGame game) {
		return game.fallStep;
	}

	static int[] getFallSpeeds(CrateGame game) {
		return game.fallSpeeds;
	}

	static int getBoardSize(CrateGame game) {
		return game.boardSize;
	}

	// Resets a piece and returns it to its owner's spare stack
	static void recyclePiece(CrateGame game, GridCursor piece) {
		// The count goes back up because the piece returns to its owner's spare stack. Owner 0
		// goes to leftSpare and any other owner to rightSpare. The kind resets to 0, so a reused
		// crate loses its earlier kind.
		game.remainingPieces++;
		piece.setPosition((byte) 0, (byte) 0);
		piece.kind = 0;
		piece.sprite.setFrameSequence(frameSequences[piece.kind]);
		piece.sprite.setFrame(0);
		if (piece.owner == 0) {
			game.leftSpare.addElement(piece);
			return;
		}
		game.rightSpare.addElement(piece);
	}

	static GridCursor[][] getBoard(CrateGame game) {
		return game.board;
	}

	static GridCursor[] getArmPieces(CrateGame game) {
		return game.armPieces;
	}

	// Checks horizontal, vertical and both diagonal directions
	static boolean findLine(CrateGame game, GridCursor[] collected) {
		// The ranges keep three further steps on the board. Horizontal lines start at x 0..3 on
		// every row, and vertical lines at y 0..3 in every column. Down-right diagonals start at x
		// and y 0..3. Up-right diagonals start at x 0..3 and y 3..6, so y - 3 never goes below 0.
		if (game.hasLine((byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 4, (byte) 7, collected)) {
			return true;
		}
		if (game.hasLine((byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 7, (byte) 4, collected)) {
			return true;
		}
		if (game.hasLine((byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 4, (byte) 4, collected)) {
			return true;
		}
		if (game.hasLine((byte) 1, (byte) -1, (byte) 0, (byte) 3, (byte) 4, (byte) 7, collected)) {
			return true;
		}
		return false;
	}

	static int setState(CrateGame game, int state) {
		game.state = state;
		return state;
	}

	static int resetAnimTicks(CrateGame game, int ignored) {
		game.animTicks = 0;
		return 0;
	}

	static int resetSubAnimTicks(CrateGame game, int ignored) {
		game.subAnimTicks = 0;
		return 0;
	}

	static boolean setArmsDown(CrateGame game, boolean armsDown) {
		game.armsDown = armsDown;
		return armsDown;
	}

	static GridCursor getActivePiece(CrateGame game) {
		return game.activePiece;
	}

	static void startNextTurn(CrateGame game) {
		game.nextTurn();
	}

	// Empties a column and lets all its pieces fall by the given number of rows
	static void clearColumn(CrateGame game, byte column, byte shift, byte ignored) {
		// Each piece in the column is moved to fallingPieces with its row increased by shift, and
		// the whole column is emptied. The third argument is not used.
		GridCursor[] cells = game.board[column];
		for (int i = 0; i < 7; i++) {
			GridCursor p = cells[i];
			cells[i] = null;
			if (p != null) {
				game.fallingPieces.addElement(p);
				p.setRow((byte) (p.row + shift));
			}
		}
		game.fallStep = 0;
		game.state = STATE_FALLING;
	}

	static void playLineSound(CrateGame game, int ignored) {
		game.playSound(49);
	}

	static void vibrateOnce(CrateGame game, int ignored) {
		game.vibrate(1000);
	}

	static GridCursor[] getLockedPieces(CrateGame game) {
		return game.lockedPieces;
	}

	static int nextFallStep(CrateGame game) {
		return game.fallStep++;
	}

	static int setOffsetX(CrateGame game, int offsetX) {
		game.offsetX = offsetX;
		return offsetX;
	}

	static XorShiftRandom getRandom(CrateGame game) {
		return game.random;
	}

	static int getShakeRange() {
		return shakeRange;
	}

	static int setOffsetY(CrateGame game, int offsetY) {
		game.offsetY = offsetY;
		return offsetY;
	}

	static int nextAnimTick(CrateGame game) {
		return game.animTicks++;
	}

	static int getAnimTicks(CrateGame game) {
		return game.animTicks;
	}

	static int nextSubAnimTick(CrateGame game) {
		return game.subAnimTicks++;
	}

	static int getSubAnimTicks(CrateGame game) {
		return game.subAnimTicks;
	}

	// Lets every piece above a gap fall down; returns true if any piece moved
	static boolean collapseBoard(CrateGame game) {
		boolean moved = false;
		// Each column is scanned from the bottom row up, counting empty cells. Every piece then
		// falls by the number of gaps below it. For example, with row 6 empty, a piece at 5, row 4
		// empty and a piece at 3, the piece at 5 moves to 6 and the piece at 3 moves to 5. Its
		// board cell is cleared, so until it lands the piece exists only in fallingPieces.
		for (byte x = 0; x < 7; x++) {
			byte gap = 0;
			for (byte y = 6; y >= 0; y--) {
				GridCursor p = game.board[x][y];
				if (p == null) {
					gap++;
				} else if (gap > 0) {
					game.board[x][y] = null;
					moved = true;
					game.fallingPieces.addElement(p);
					p.setRow((byte) (p.row + gap));
				}
			}
		}
		return moved;
	}

	static int resetFallStep(CrateGame game, int ignored) {
		game.fallStep = 0;
		return 0;
	}

	static boolean isArmsDown(CrateGame game) {
		return game.armsDown;
	}

	static boolean isFirstSide(CrateGame game) {
		return game.firstSide;
	}

	static int getLocalSpawns(CrateGame game) {
		return game.localSpawns;
	}

	static void finishGame(CrateGame game, boolean ignoredFlag, String message, boolean winFlag, boolean extraFlag,
			byte ignoredReason) {
		// The first flag and the reason argument are ignored. The call always passes true and
		// reason 1.
		game.exitWithMessage(true, message, winFlag, extraFlag, (byte) 1);
	}

	static boolean isDirty(CrateGame game) {
		return game.dirty;
	}

	static org.kalmeo.kuix.core.a getCoreHandler(CrateGame game) {
		return game.kuixCanvas;
	}

	static boolean isActive(CrateGame game) {
		return game.active;
	}
}
