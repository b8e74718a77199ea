/*
 * Two-player memory match on a 5 by 6 board holding 15 face pairs, kept in step with a peer
 * through small typed messages. The constructor loads images and calls initBoard, which seeds the
 * generator, deals a shuffled deck and resets the counters. onFinish then scrambles tile positions
 * and, on the host, arms a three-minute timeout. Key and pointer input move the cursor and call
 * flipCard only while state is 1. A shuffle sets state 2 and queues the BoardAnimator,
 * setReadyState puts state back to 1, and state 3 marks the end. Type 1 messages carry progress,
 * type 2 reshuffles the peer and type 3 ends the round.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.nordetec.MainMidlet;

public final class MemoryGame extends GameScreen {
    /**
     * Points per match, penalty per mismatch, and the swap count of a reshuffle started by the
     * peer. All three are fixed in the constructor from the local user's active head.
     */
    private final int matchPoints;
    private final int mismatchPenalty;
    private final int shuffleLimit;
    /**
     * The two reveal indicators sit side by side. The second starts at rightEdge/2 and the first
     * ends padding/4 before it.
     */
    private static final int firstIndicatorX = rightEdge / 2 - (indicatorSize + padding / 4);
    private static final int secondIndicatorX = firstIndicatorX + indicatorSize + padding / 4;
    private static final int movesTextX = MathUtil.mul(56, unitScale);
    private static final int targetMovesX = MathUtil.mul(136, unitScale);
    private static final int scoreX = rightEdge - MathUtil.toInt(48 * unitScale);
    private Image backTile;
    private Image selectedBackTile;
    private Image frontTiles;
    private Image flipOverlay;
    private Image hudImage;
    /**
     * Indexed [col][row] over 5 columns and 6 rows. Each tile's gridX and gridY are set from these
     * indices in initBoard.
     */
    private Tile[][] tiles;
    private Tile[][] shadowTiles;
    private Tile cursorTile;
    private int[] firstPick;
    private int[] secondPick;
    private volatile boolean firstRevealed;
    private volatile boolean secondRevealed;
    private XorShiftRandom random;
    private RecordStoreHelper digitRenderer;
    private TimerTask flipBackTask;
    private TimerTask timeoutTask;
    /**
     * movesLeft counts unmatched pairs: 15 at the start, one fewer per match. targetMoves and
     * targetMismatches hold the peer's last reported values.
     */
    private byte movesLeft;
    private short mismatchCount;
    private short score;
    private byte targetMoves;
    private short targetMismatches;
    private char[] movesText;
    private char[] targetMovesText;
    private char[] scoreText;
    private long startTime;
    private String reshuffleLabel;
    private String shuffleLabel;
    /**
     * 0 before onFinish, 1 while input is accepted, 2 while tiles are being shuffled, 3 once the
     * round has ended.
     */
    private volatile int state;
    /**
     * The reason this side passed to endGame. 0 means this side has not ended yet, and
     * onDataReceived branches on it.
     */
    private int endReason;
    private Action updateListener = new BoardAnimator(this);

    public MemoryGame(PlayerState playerState, ByteSink sink, User localUser, User remoteUser,
                      long myTimeout, long opponentTimeout, boolean isHost, byte sessionId, AbstractScreen parentScreen) throws java.io.IOException {
        super(playerState, sink, GameMode.fromCode((byte) 102), localUser, remoteUser,
              myTimeout, opponentTimeout, isHost, sessionId, parentScreen);
        CharacterHead characterHead = localUser.getActiveHead();
        // Example with tough 5, swift 2 and clever 3: penalty 80 - 40 = 40, match 200 + 60 = 260,
        // reshuffle swaps 16 - 45 / 10 = 12 by integer division.
        mismatchPenalty = 80 - 8 * characterHead.getTough();
        matchPoints = 200 + 30 * characterHead.getSwift();
        shuffleLimit = 16 - 15 * characterHead.getClever() / 10;
        reshuffleLabel = org.kalmeo.kuix.core.f.a_14("G_AR");
        shuffleLabel = org.kalmeo.kuix.core.f.a_14("G_AS");

        Image tilesBack = Image.createImage("/g3_tiles_back.png");
        // The back sheet holds two cells in a row: the plain back at x 0 and the cursor back at x
        // cellPixels.
        backTile = Image.createImage(tilesBack, 0, 0, Tile.cellPixels, Tile.cellPixels, 0);
        selectedBackTile = Image.createImage(tilesBack, Tile.cellPixels, 0, Tile.cellPixels, Tile.cellPixels, 0);
        frontTiles = Image.createImage("/g_tiles_front.png");
        flipOverlay = Image.createImage("/g_tile_ff.png");
        hudImage = Image.createImage("/g3_hud.png");
        Image digitsImage = Image.createImage("/digits.png");
        digitRenderer = new RecordStoreHelper(digitsImage);

        int cols = 5;
        int rows = 6;
        tiles = new Tile[cols][rows];
        shadowTiles = new Tile[cols][rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                Tile tile = new Tile();
                // Each tile gets its own Sprite over the front sheet, so that setFrame picks that
                // tile's face.
                tile.sprite = new Sprite(frontTiles, Tile.cellPixels, Tile.cellPixels);
                tiles[x][y] = tile;
            }
        }
        // The picks start at {0, 0}. This lets hideRevealed run before any card is turned, as the
        // first shuffle in onFinish does.
        firstPick = new int[2];
        secondPick = new int[2];
        movesText = new char[2];
        targetMovesText = new char[2];
        scoreText = new char[2];
        initBoard();
    }

    private void setMovesLeft(byte value) {
        movesLeft = value;
        RecordStoreHelper.formatTwoDigits(value, movesText);
    }

    private void setScore(short value) {
        // The score never drops below zero, and the HUD shows it divided by 10, so 460 shows as
        // 46. At 1000 or more the special button appears, and handleEvent spends it.
        value = (short) Math.max(0, value);
        score = value;
        RecordStoreHelper.formatTwoDigits(value * 100 / 1000, scoreText);
        if (value >= 1000) {
            infoPanel.setSpecialButtonShown(true);
        } else {
            infoPanel.setSpecialButtonShown(false);
        }
    }

    private void setTargetMoves(byte value) {
        targetMoves = value;
        RecordStoreHelper.formatTwoDigits(value, targetMovesText);
    }

    private void initBoard() {
        // The host uses myTimeout and the guest uses opponentTimeout. When both peers hold the
        // same pair of timeouts, they get the same seed and deal the same deck.
        long timeout = isHost ? myTimeout : opponentTimeout;
        random = new XorShiftRandom((int) timeout);
        setMovesLeft((byte) 15);
        mismatchCount = mismatchCount;
        setScore((short) 0);
        setTargetMoves((byte) 15);
        targetMismatches = targetMismatches;
        // two cards per face, then shuffled with the seeded generator
        byte[] deck = new byte[30];
        byte i = 0;
        byte[] deckRef = deck;
        // deck[i] = i >> 1 pairs the cards: slots 0 and 1 get face 0, and slots 28 and 29 get face
        // 14.
        for (i = (byte) (deck.length - 1); i >= 0; i--) {
            deckRef[i] = (byte) (i >> 1);
        }
        XorShiftRandom rng = random;
        byte[] deckRef2 = deckRef;
        int n = deckRef2.length;
        // Fisher-Yates from the end. With n at 30, k = r % 30, n becomes 29, and slot 29 swaps
        // with slot k, which may be itself.
        while (n > 1) {
            int k = rng.nextInt() % n--;
            byte temp = deckRef2[n];
            deckRef2[n] = deckRef2[k];
            deckRef2[k] = temp;
        }
        int cardIndex = 0;
        // Cards are dealt row by row, so tile (col, row) gets deck[row * 5 + col]. locked marks
        // the cursor, so every tile is cleared before selectTile marks tiles[0][0].
        for (byte row = 0; row < tiles[0].length; row++) {
            for (byte col = 0; col < tiles.length; col++) {
                Tile tile = tiles[col][row];
                tile.setGridPos(col, row);
                tile.locked = false;
                tile.moving = false;
                tile.blocked = false;
                tile.setFrame(deck[cardIndex]);
                cardIndex++;
            }
        }
        selectTile(tiles[0][0]);
        try {
            // If the special button image fails to load, the error is printed and the board is
            // still set up.
            infoPanel.setSpecialButtonFrames(6);
            infoPanel.setSpecialButtonImage(Image.createImage("/g3_attack.png"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void cancelTimers() {
        // Both tasks are cancelled and nulled so that neither fires after the round ends. The base
        // class then cancels its own timers.
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (flipBackTask != null) {
            flipBackTask.cancel();
            flipBackTask = null;
        }
        super.cancelTimers();
    }

    public final void onFinish() {
        super.onFinish();
        // The opening scramble uses 15 swaps, one per unmatched pair, and leaves the board in
        // state 2.
        shuffleTiles(tiles, 15, true, random);
        if (isHost) {
            // Only the host arms the 180000 ms timeout. If there is no timer, the task is created
            // but never scheduled.
            timeoutTask = new StageTimeoutTask(this);
            if (timer != null) {
                timer.schedule(timeoutTask, 180000L);
            }
        }
    }

    public final boolean handleEvent(Object sourceDocument, Object[] elementNodeList) {
        if ("specialEvent".equals(sourceDocument)) {
            // Spending the special costs the whole score, which resets to 0. A type 2 message with
            // nothing written past payloadOffset is sent, which makes the peer reshuffle.
            if (score >= 1000) {
                setScore((short) 0);
                showNotice(shuffleLabel, 2000, "lrgbld");
                sendByte((byte) 2, payloadOffset);
            }
            return false;
        }
        return super.handleEvent(sourceDocument, elementNodeList);
    }

    public final void onDataReceived(int type, byte[] data, int length) {
        switch (type) {
            case 1:
                // Type 1 is the peer's progress after a match. readState starts reading at offset
                // 1 and fills the target fields shown in the HUD.
                readState(data, 1);
                repaint();
                kuixCanvas.e();
                break;
            case 2:
                // A reshuffle takes effect only in state 1; one that arrives during a shuffle or
                // after the end is dropped. It also moves matched tiles, using shuffleLimit swaps
                // capped by movesLeft.
                if (state == 1) {
                    showNotice(reshuffleLabel, 2000, "lrgbld");
                    shuffleTiles(tiles, shuffleLimit, false, random);
                }
                break;
            case 3:
                // Ignored once the screen is closing. The payload is an int reason, the peer's
                // state block, then the peer's elapsed seconds.
                if (!closing) {
                    state = 3;
                    cancelTimers();
                    int reason = ByteUtil.readIntLE(data, 1);
                    int offset = readState(data, 1 + ByteUtil.intSize);
                    double time = ByteUtil.readDouble(data, offset);
                    String resultMessage;
                    boolean useStarry = false;
                    boolean win;
                    String timeStr;
                    if (reason == 3) {
                        // Fewer movesLeft than the peer wins. On a tie, the lower mismatchCount
                        // decides.
                        if (movesLeft == targetMoves) {
                            if (mismatchCount == targetMismatches) {
                                win = !firstSide;
                            } else {
                                win = mismatchCount < targetMismatches;
                            }
                        } else {
                            win = movesLeft < targetMoves;
                        }
                        timeStr = win ? "WON" : "LOST";
                        resultMessage = org.kalmeo.kuix.core.f.a("G_GO_TU", new String[]{org.kalmeo.kuix.core.f.a_14(timeStr)});
                        // On a reason 3 end, the guest replies with its own reason 3 end message.
                        if (!isHost) {
                            endGame(3);
                        }
                    } else if (endReason == 0) {
                        resultMessage = org.kalmeo.kuix.core.f.a_14("YOU_LOST");
                        endGame(2);
                        win = false;
                    } else {
                        String beforeAfter;
                        // Both sides have ended. If the peer cleared the board (reason 1) faster,
                        // this side loses: peer 40.5 s against 52.0 s here gives AFTER. Otherwise
                        // this side wins, and useStarry is set when the peer still had 14 or more
                        // pairs left.
                        if (reason == 1 && endSeconds > time) {
                            win = false;
                            beforeAfter = "AFTER";
                        } else {
                            win = true;
                            useStarry = targetMoves >= 14;
                            beforeAfter = "BEFORE";
                        }
                        timeStr = win ? "WON" : "LOST";
                        resultMessage = org.kalmeo.kuix.core.f.a("G_GO_BC", new String[]{
                            org.kalmeo.kuix.core.f.a_14(beforeAfter),
                            remotePlayer.getNickname(),
                            org.kalmeo.kuix.core.f.a_14(timeStr)
                        });
                    }
                    exitWithMessage(true, resultMessage, win, useStarry, (byte) 1);
                }
                break;
        }
    }

    /**
     * Writes 5 bytes: short score, byte movesLeft, short mismatchCount. readState reads the same
     * layout.
     */
    private int writeState(byte[] buffer, int offset) {
        offset = ByteUtil.writeShort(buffer, offset, score);
        buffer[offset++] = movesLeft;
        return ByteUtil.writeShort(buffer, offset, mismatchCount);
    }

    /**
     * Skips the peer's score, stores its movesLeft and mismatchCount as the targets, and returns
     * the offset just past the block.
     */
    private int readState(byte[] buffer, int offset) {
        offset += ByteUtil.shortSize;
        setTargetMoves(buffer[offset++]);
        short target = ByteUtil.readShort(buffer, offset);
        offset += ByteUtil.shortSize;
        targetMismatches = target;
        return offset;
    }

    public final void endGame(int reason) {
        // State 3 stops input before the message goes out. endReason records that this side has
        // finished, for onDataReceived.
        state = 3;
        cancelTimers();
        endReason = reason;
        int offset = payloadOffset;
        // The layout after payloadOffset is an int reason, the writeState block, then a double for
        // seconds. sendByte receives the offset just past the last value.
        offset = ByteUtil.writeInt(sendBuffer, offset, reason);
        offset = writeState(sendBuffer, offset);
        // The time value is sent as seconds and is kept in endSeconds for the comparison when the
        // peer's end message arrives.
        endSeconds = (MainMidlet.currentTimeMillis() - lastFrameTime) / 1000.0;
        sendByte((byte) 3, ByteUtil.writeDouble(sendBuffer, offset, endSeconds));
        String msg = org.kalmeo.kuix.core.f.a_14("WAIT_RSP");
        ProgressOverlay.showActivity(msg, true);
    }

    public final void paint(Graphics g) {
        g.drawImage(hudImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Each indicator is white while its pick is face up and grey otherwise.
        int color1 = firstRevealed ? 0xffffff : 0x666666;
        int color2 = secondRevealed ? 0xffffff : 0x666666;
        g.setColor(color1);
        g.fillRect(firstIndicatorX, smallPadding, indicatorSize, indicatorSize);
        g.setColor(color2);
        g.fillRect(secondIndicatorX, smallPadding, indicatorSize, indicatorSize);
        digitRenderer.drawText(g, movesTextX, smallPadding, Graphics.LEFT | Graphics.TOP, movesText);
        digitRenderer.drawText(g, targetMovesX, smallPadding, Graphics.LEFT | Graphics.TOP, targetMovesText);
        digitRenderer.drawText(g, scoreX, smallPadding, Graphics.RIGHT | Graphics.TOP, scoreText);
        // The board is centred in a 240 pixel width below the HUD; with cellPixels 40, the origin
        // is at x 20. onPointerAction computes the same origin.
        int boardX0 = (240 - 5 * Tile.cellPixels) / 2;
        int boardY0 = hudHeight;
        g.translate(boardX0, boardY0);
        for (byte row = 0; row < tiles[0].length; row++) {
            for (byte col = 0; col < tiles.length; col++) {
                Tile tile = tiles[col][row];
                // Matched (blocked) and moving tiles show their face sprite, with the overlay on
                // top when the cursor is there. Face-down tiles show the cursor back or the plain
                // back.
                if (tile.blocked || tile.moving) {
                    tile.sprite.paint(g);
                    if (tile.locked) {
                        g.drawImage(flipOverlay, tile.screenPos.x, tile.screenPos.y, Graphics.LEFT | Graphics.TOP);
                    }
                } else if (tile.locked) {
                    g.drawImage(selectedBackTile, tile.screenPos.x, tile.screenPos.y, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(backTile, tile.screenPos.x, tile.screenPos.y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Undoes the translate so that later drawing on the shared Graphics is not offset.
        g.translate(-boardX0, -boardY0);
    }

    public final void onKeyAction(byte keyCode, int keyIndex) {
        // keyIndex 1 and 6 move the cursor by one row, 2 and 5 by one column, and 8 flips the
        // card. Any handled key repaints.
        if (state == 1 && (10 == keyCode || 12 == keyCode)) {
            int x = cursorTile.gridX;
            int y = cursorTile.gridY;
            switch (keyIndex) {
                case 1:
                    y--;
                    // Rows wrap, so going up from row 0 lands on row 5. Columns wrap the same way
                    // between 0 and 4.
                    if (y < 0) {
                        y = 5;
                    }
                    selectTile(tiles[x][y]);
                    break;
                case 2:
                    x--;
                    if (x < 0) {
                        x = 4;
                    }
                    selectTile(tiles[x][y]);
                    break;
                case 5:
                    x++;
                    if (x > 4) {
                        x = 0;
                    }
                    selectTile(tiles[x][y]);
                    break;
                case 6:
                    y++;
                    if (y > 5) {
                        y = 0;
                    }
                    selectTile(tiles[x][y]);
                    break;
                case 8:
                    flipCard();
                    break;
            }
            repaint();
            kuixCanvas.e();
        }
    }

    private void flipCard() {
        // tryLock gates the flip; when it fails, nothing changes. Any pending flip-back is
        // cancelled first, because the steps below deal with a mismatch still on show.
        if (cursorTile.tryLock()) {
            if (flipBackTask != null) {
                flipBackTask.cancel();
                flipBackTask = null;
            }
            if (!firstRevealed) {
                firstPick[0] = cursorTile.gridX;
                firstPick[1] = cursorTile.gridY;
                firstRevealed = true;
                return;
            }
            // Both cards of a mismatch are still shown. They are hidden, and this tile becomes the
            // first pick of a new try.
            if (secondRevealed) {
                hideRevealed();
                firstPick[0] = cursorTile.gridX;
                firstPick[1] = cursorTile.gridY;
                firstRevealed = true;
                return;
            }
            secondPick[0] = cursorTile.gridX;
            secondPick[1] = cursorTile.gridY;
            secondRevealed = true;
            Tile firstTile = tileAt(firstPick);
            // Same face. movesLeft drops by one and endGame(1) runs once the last pair is gone.
            // The score and counters go to the peer as type 1, and both tiles stay face up as
            // blocked.
            if (firstTile.frame == cursorTile.frame) {
                setMovesLeft((byte) (movesLeft - 1));
                if (movesLeft <= 0) {
                    endGame(1);
                }
                score += matchPoints;
                setScore(score);
                int offset = payloadOffset;
                sendByte((byte) 1, writeState(sendBuffer, offset));
                playSound(81);
                vibrate(200);
                firstTile.blocked = true;
                cursorTile.blocked = true;
                hideRevealed();
                return;
            }
            // Mismatch. The penalty goes through setScore, so the score stays at 0 or above. Both
            // cards stay shown until flipBackTask fires after 1000 ms or the next flip hides them.
            setScore((short) (score - mismatchPenalty));
            mismatchCount++;
            playSound(69);
            flipBackTask = new RefreshTask2(this);
            if (timer != null) {
                timer.schedule(flipBackTask, 1000L);
            }
        }
    }

    public final void onPointerAction(byte triggerType, int x, int y) {
        if (1 == state) {
            int boardX0 = (240 - 5 * Tile.cellPixels) / 2;
            int boardY0 = hudHeight;
            // Must use the same board origin as paint. Touches outside the 5 by 6 grid are
            // ignored.
            int gridX = (x - boardX0) / Tile.cellPixels;
            int gridY = (y - boardY0) / Tile.cellPixels;
            if (gridX >= 0 && gridX < 5 && gridY >= 0 && gridY < 6) {
                boolean repaint = false;
                if (gridX != cursorTile.gridX || gridY != cursorTile.gridY) {
                    selectTile(tiles[gridX][gridY]);
                    repaint = true;
                }
                // Trigger types 21 and 23 also flip the touched tile. Other trigger types only
                // move the cursor.
                if (21 == triggerType || 23 == triggerType) {
                    flipCard();
                    repaint = true;
                }
                if (repaint) {
                    repaint();
                    kuixCanvas.e();
                }
            }
        }
    }

    private void hideRevealed() {
        // Clears the moving flag on both picked tiles and clears both revealed flags.
        tileAt(firstPick).moving = false;
        tileAt(secondPick).moving = false;
        firstRevealed = false;
        secondRevealed = false;
    }

    private void shuffleTiles(Tile[][] grid, int attempts, boolean skipBlocked, XorShiftRandom rng) {
        hideRevealed();
        // With skipBlocked set, only unmatched tiles join; otherwise all 30 do.
        Vector tileVector = new Vector(30);
        for (int y = 0; y < grid[0].length; y++) {
            for (int x = 0; x < grid.length; x++) {
                Tile tile = grid[x][y];
                if (!skipBlocked || !tile.blocked) {
                    tileVector.addElement(tile);
                }
            }
        }
        // With skipBlocked, the vector holds exactly 2 * movesLeft tiles, so capping swaps at
        // movesLeft never runs out of pairs. For example, movesLeft 3 with attempts 15 gives 3
        // swaps using all 6 tiles.
        int count = Math.min(movesLeft, attempts);
        // With no pairs left, nothing moves and state is left unchanged.
        if (count == 0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // Each pick is removed from the vector, so a tile takes part in at most one swap per
            // call and the two tiles of a swap always differ.
            int idx1 = rng.nextInt() % tileVector.size();
            Tile tile1 = (Tile) tileVector.elementAt(idx1);
            tileVector.removeElementAt(idx1);
            int idx2 = rng.nextInt() % tileVector.size();
            Tile tile2 = (Tile) tileVector.elementAt(idx2);
            tileVector.removeElementAt(idx2);
            Tile other = tile2;
            Tile moved = tile1;
            byte tmpX = tile1.gridX;
            byte tmpY = moved.gridY;
            moved.moveTo(other.gridX, other.gridY);
            other.moveTo(tmpX, tmpY);
        }
        // State 2 blocks input until setReadyState runs. updateListener, a BoardAnimator, is
        // queued on the worker.
        startTime = MainMidlet.currentTimeMillis();
        state = 2;
        WorkerQueue.INSTANCE.addTask(updateListener);
    }

    private void selectTile(Tile tile) {
        // Selecting null or the current cursor tile does nothing. Otherwise the locked flag moves
        // from the old cursor to the new one.
        if (tile == null || cursorTile == tile) {
            return;
        }
        if (cursorTile != null) {
            cursorTile.locked = false;
        }
        tile.locked = true;
        cursorTile = tile;
    }

    private Tile tileAt(int[] coords) {
        return tiles[coords[0]][coords[1]];
    }

    // accessors for the board animation and timer tasks
    static int getState(MemoryGame game) {
        return game.state;
    }

    static long getStartTime(MemoryGame game) {
        return game.startTime;
    }

    static Tile[][] getTiles(MemoryGame game) {
        return game.tiles;
    }

    static Tile[][] getShadowTiles(MemoryGame game) {
        return game.shadowTiles;
    }

    /**
     * Sets state to 1 whatever value is passed, which lets input through again, and returns 1.
     */
    static int setReadyState(MemoryGame game, int value) {
        game.state = 1;
        return 1;
    }

    static org.kalmeo.kuix.core.a getKuixCanvas(MemoryGame game) {
        return game.kuixCanvas;
    }

    static void resetRevealed(MemoryGame game) {
        game.hideRevealed();
    }

    static org.kalmeo.kuix.core.a getRepaintCanvas(MemoryGame game) {
        return game.kuixCanvas;
    }
}
