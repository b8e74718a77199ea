/*
 * Runs a two-player pair-matching game kept in step with the other device through one-byte message
 * codes: code 1 carries a picked tile's column and row, code 2 hands over the turn and code 3 ends
 * the game. Key presses, pointer taps and received picks all flow into tryPlaceTile, which records
 * the first and second pick, scores a match or passes the turn on a mismatch, and applies the
 * joker-pair penalty. The input and receive handlers change the board, picks, scores and turn flag
 * while holding one shared lock. The static accessors at the end expose that lock, the countdown,
 * the turn flag and private steps such as startTurn to other classes in the package.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Pair-matching board screen for game mode 106: the players take turns
// turning over two tiles of a 5x6 grid, each with a per-turn countdown.
public final class BoardScreen2 extends GameScreen {
    
    /**
     * The two turn indicators sit side by side with a gap of padding/4: mine ends padding/4 left
     * of the horizontal centre, and the opponent's starts exactly at rightEdge/2.
     */
    private static final int myIconX = (rightEdge / 2) - (indicatorSize + padding / 4);
    private static final int oppIconX = myIconX + indicatorSize + padding / 4;
    
    private static final int myScoreDigitsX = MathUtil.mul(56, unitScale);
    private static final int oppScoreDigitsX = MathUtil.mul(136, unitScale);
    
    private final int timerX;
    private final int timerDigitsX;
    
    /**
     * Joker pairs charged against each side's captured pile, doubled into a tile count when the
     * joker pair is matched; each count is derived from the other player's head in the
     * constructor.
     */
    private final int myJokerPairs;
    private final int oppJokerPairs;
    
    /**
     * True while the local player may pick. tryPlaceTile flips it on a mismatch, and received
     * turn-pass and game-over messages also set it; it gates the send in tryPlaceTile, so picks
     * replayed from the opponent are not sent back.
     */
    private boolean myTurn;
    /**
     * Guards the board, picks, scores and turn flag across key, pointer and receive handlers, and
     * is handed out through getLock.
     */
    private final Object lock = new Object();
    
    private final Image backTileImage;
    private final Image backTileImageActive;
    private final Image frontTileImage;
    private final Image hitTileImage;
    private final Image hudImage;
    private final Image timerImage;
    
    private String oppTurnText = org.kalmeo.kuix.core.f.a_14("OPP_TURN");
    private String yourTurnText = org.kalmeo.kuix.core.f.a_14("YOUR_TURN");
    
    /**
     * Indexed [column][row], 5 columns by 6 rows; each tile keeps its own grid position and a
     * sprite for its face.
     */
    private Tile[][] tiles;
    
    /**
     * The cursor tile; the constructor sets it to the top-left tile, and it is never null
     * afterwards because selectTile ignores null.
     */
    private Tile selectedTile;
    /**
     * Grid positions stored as {column, row}; both start at {0, 0}, so resetPicks can run before
     * any pick has been made.
     */
    private int[] firstPick;
    private int[] secondPick;
    
    private volatile boolean firstPicked;
    /**
     * Set after the second pick, whichever side is playing.
     */
    private volatile boolean secondPicked;
    
    /**
     * Seeded from this side's timeout in the constructor, so the tile layout follows from that
     * value.
     */
    private XorShiftRandom random;
    
    private RecordStoreHelper digitsRenderer;
    
    /**
     * turnTimeout is scheduled one second after a mismatch and cancelled by the next accepted
     * pick; tickTask is the per-second countdown from startTurn; idleTask is created only on the
     * host by onFinish.
     */
    private TimerTask turnTimeout;
    private TimerTask tickTask;
    private TimerTask idleTask;
    
    /**
     * Captured tiles in capture order, two per matched pair; the joker penalty removes tiles from
     * the front of the opposing pile.
     */
    private Vector myCaptured = new Vector();
    private Vector oppCaptured = new Vector();
    
    private byte myScore;
    private short myTurns;
    private byte oppScore;
    private short oppTurns;
    
    private char[] myScoreDigits;
    private char[] oppScoreDigits;
    
    /**
     * Countdown shown at the top right; it is set to 8 when a turn starts and after each match.
     */
    private int timerValue;
    
    /**
     * Keeps a score and its two-character display buffer in step; every score change goes through
     * these two setters so paint always draws the current value.
     */
    private void setMyScore(byte value) {
        myScore = value;
        RecordStoreHelper.formatTwoDigits(value, myScoreDigits);
    }
    
    private void setOppScore(byte value) {
        oppScore = value;
        RecordStoreHelper.formatTwoDigits(value, oppScoreDigits);
    }
    
    /**
     * Builds the board: loads the images, derives the joker counts, decides who moves first, deals
     * 15 value pairs in shuffled order and puts the cursor on the top-left tile. A failed image
     * load surfaces as IOException.
     */
    public BoardScreen2(PlayerState app, ByteSink connection,
                       User local, User remote,
                       long myTimeout, long oppTimeout,
                       boolean hostFirst, byte mode, AbstractScreen returnTo) throws java.io.IOException {
        super(app, connection, GameMode.fromCode((byte) 106), local, remote,
              myTimeout, oppTimeout, hostFirst, mode, returnTo);
        
        CharacterHead localHead = local.getActiveHead();
        CharacterHead remoteHead = remote.getActiveHead();
        
        // For example, a remote clever value of 4 gives (11 - 4) / 2 = 3 joker pairs for this
        // side.
        myJokerPairs = (int) Math.ceil((11 - remoteHead.getClever()) / 2);
        oppJokerPairs = (int) Math.ceil((11 - localHead.getClever()) / 2);
        
        // The back sheet holds two cells in a row: the plain back at x 0 and the highlighted back
        // at x cellPixels.
        Image backSprites = Image.createImage("/g7_tiles_back.png");
        backTileImage = Image.createImage(backSprites, 0, 0, Tile.cellPixels, Tile.cellPixels, 0);
        backTileImageActive = Image.createImage(backSprites, Tile.cellPixels, 0, Tile.cellPixels, Tile.cellPixels, 0);
        
        frontTileImage = Image.createImage("/g_tiles_front.png");
        hitTileImage = Image.createImage("/g_tile_ff.png");
        hudImage = Image.createImage("/g7_hud.png");
        timerImage = Image.createImage("/timer.png");
        
        Image jokerTileImage = Image.createImage("/g7_tile_attack.png");
        Image digitsImage = Image.createImage("/digits.png");
        
        digitsRenderer = new RecordStoreHelper(digitsImage);
        // Leaves room for exactly one digit glyph at the right edge of the 240-pixel width, with
        // the timer icon directly to its left; one glyph suffices because the countdown starts at
        // 8.
        timerDigitsX = 240 - digitsRenderer.getGlyphWidth();
        timerX = timerDigitsX - timerImage.getWidth();
        
        byte rows = 6;
        byte cols = 5;
        
        // Indexed column first, so the loops below walk row by row while filling tiles[col][row].
        tiles = new Tile[cols][rows];
        
        byte row, col;
        
        for (row = 0; row < rows; row++) {
            for (col = 0; col < cols; col++) {
                Tile tile = new Tile();
                // Every sprite starts on the front sheet; the deal below swaps in the attack image
                // for value 14.
                tile.sprite = new Sprite(frontTileImage, Tile.cellPixels, Tile.cellPixels);
                tiles[col][row] = tile;
            }
        }
        
        firstPick = new int[2];
        secondPick = new int[2];
        
        myScoreDigits = new char[2];
        oppScoreDigits = new char[2];
        
        // These values seed the random generator and break a tie in swift below.
        myTimeout = getMyTimeout();
        oppTimeout = getOpponentTimeout();
        
        random = new XorShiftRandom((int) myTimeout);
        
        // The higher swift value moves first. On a tie the low four bits of the timeouts decide:
        // with mine 3 and the opponent's 9, myTurn becomes !hostFirst; with equal bits or mine
        // larger, it becomes hostFirst.
        if (localHead.getSwift() == remoteHead.getSwift()) {
            if ((myTimeout & 0xf) < (oppTimeout & 0xf)) {
                myTurn = !hostFirst;
            } else {
                myTurn = hostFirst;
            }
        } else {
            myTurn = localHead.getSwift() > remoteHead.getSwift();
        }
        
        setMyScore((byte) 0);
        myTurns = 0;
        
        setOppScore((byte) 0);
        oppTurns = 0;
        
        // fillPairs writes 0,0,1,1,...,14,14, so each of the 15 values lands on exactly two tiles;
        // value 14 is the joker pair and gets the attack image.
        byte[] values = new byte[30];
        fillPairs(values);
        
        shuffle(values, random);
        
        int value = 0;
        // Deals in row-major order, so value index = row * 5 + col; for example, row 1, column 2
        // takes values[7].
        for (row = 0; row < rows; row++) {
            for (col = 0; col < cols; col++) {
                Tile tile = tiles[col][row];
                tile.setFrame(values[value]);
                
                if (tile.frame == 14) {
                    tile.sprite.setImage(jokerTileImage, Tile.cellPixels, Tile.cellPixels);
                }
                
                tile.setGridPos(col, row);
                
                // Every tile starts off the cursor, face down and still in play; selectTile below
                // then marks the top-left one.
                tile.locked = false;
                tile.moving = false;
                tile.blocked = false;
                
                value++;
            }
        }
        
        selectTile(tiles[0][0]);
    }
    
    /**
     * Cancels this screen's tick and turn-timeout tasks and clears their references before the
     * base class cancels its own.
     */
    protected final void cancelTimers() {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        
        if (turnTimeout != null) {
            turnTimeout.cancel();
            turnTimeout = null;
        }
        
        super.cancelTimers();
    }
    
    /**
     * On the host, schedules a ResetTask after 3 * 60 * 1000 = 180000 ms; with no timer the task
     * is created but not scheduled. The first turn then starts under the lock.
     */
    public final void onFinish() {
        if (isHost) {
            idleTask = new ResetTask(this);
            
            if (timer != null) {
                timer.schedule(idleTask, 3 * 60 * 1000L);
            }
        }
        
        super.onFinish();
        
        synchronized (lock) {
            startTurn();
        }
    }
    
    /**
     * Shows whose turn it is for 1200 ms and restarts the countdown. Any running tick task is
     * cancelled first so two never count down together, then a new one runs every second after a
     * one-second delay, starting from 8.
     */
    private void startTurn() {
        showTimedMessage(myTurn ? yourTurnText : oppTurnText, 1200);
        
        timerValue = 0;
        
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        
        timerValue = 8;
        tickTask = new TickTask(this);
        
        if (timer != null) {
            timer.schedule(tickTask, 1000L, 1000L);
        }
    }
    
    /**
     * dataOffset is the message code; codes 1 to 3 match what this class sends from tryPlaceTile,
     * sendTurnPass and finishGame, and other codes are ignored.
     */
    public final void onDataReceived(int dataOffset, byte[] buffer, int length) {
        switch (dataOffset) {
            case 1:
                synchronized (lock) {
                    byte x = buffer[1];
                    byte y = buffer[2];
                    
                    // Rejects coordinates outside the 5 by 6 grid; the break leaves the switch, so
                    // nothing is picked and nothing is repainted.
                    if (x < 0 || x >= tiles.length || y < 0 || y >= tiles[x].length) {
                        break;
                    }
                    
                    // Replays the opponent's pick: the cursor moves there and tryPlaceTile runs
                    // with myTurn false, so nothing is sent back.
                    selectTile(tiles[x][y]);
                    tryPlaceTile();
                }
                
                repaint();
                kuixCanvas.e();
                break;
                
            case 2:
                // The opponent passed the turn: the shown pair is cleared and the countdown
                // restarts for this side.
                synchronized (lock) {
                    myTurn = true;
                    resetPicks();
                    startTurn();
                }
                
                repaint();
                kuixCanvas.e();
                break;
                
            case 3:
                // The opponent ended the game; the outcome comes from hasWon on this side's
                // scores.
                synchronized (lock) {
                    myTurn = false;
                    boolean won = hasWon();
                    String message = won
                            ? org.kalmeo.kuix.core.f.a_14("YOU_WON")
                            : org.kalmeo.kuix.core.f.a_14("YOU_LOST");
                    exitWithMessage(true, message, won, false, (byte) 1);
                    cancelTimers();
                }
                break;
                
            default:
        }
    }
    
    /**
     * Equal scores go to the higher tough value. If that also ties, the result depends on
     * firstSide.
     */
    private boolean hasWon() {
        if (myScore == oppScore) {
            if (localPlayer.getActiveHead().getTough() == remotePlayer.getActiveHead().getTough()) {
                return !firstSide;
            }
            return localPlayer.getActiveHead().getTough() > remotePlayer.getActiveHead().getTough();
        }
        return myScore > oppScore;
    }
    
    /**
     * Draws the HUD first, then the grid shifted right by half the unused width and down by
     * hudHeight; the translate is undone at the end so later drawing is not offset.
     */
    public final void paint(Graphics g) {
        g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // The left square turns white once a first pick is held and the right one once a second
        // pick is held; both are grey otherwise.
        int color = firstPicked ? 0xffffff : 0x666666;
        int oppColor = secondPicked ? 0xffffff : 0x666666;
        
        g.setColor(color);
        g.fillRect(myIconX, smallPadding, indicatorSize, indicatorSize);
        
        g.setColor(oppColor);
        g.fillRect(oppIconX, smallPadding, indicatorSize, indicatorSize);
        
        digitsRenderer.drawText(g, myScoreDigitsX, smallPadding, Graphics.TOP | Graphics.LEFT, myScoreDigits);
        digitsRenderer.drawText(g, oppScoreDigitsX, smallPadding, Graphics.TOP | Graphics.LEFT, oppScoreDigits);
        
        g.drawImage(timerImage, timerX, smallPadding, Graphics.TOP | Graphics.LEFT);
        digitsRenderer.drawNumber(g, timerDigitsX, smallPadding, Graphics.TOP | Graphics.LEFT, timerValue);
        
        // Example: if 5 * cellPixels were 200, the grid would start at (240 - 200) / 2 = 20.
        int byte5x6OffsetX = (240 - 5 * Tile.cellPixels) / 2;
        g.translate(byte5x6OffsetX, hudHeight);
        
        Tile tile;
        for (byte row = 0; row < 6; row++) {
            for (byte col = 0; col < 5; col++) {
                tile = tiles[col][row];
                
                // Matched tiles (blocked) and tiles flagged moving show their face, and during
                // this side's turn the cursor tile gets the hit overlay on top. All other tiles
                // show the back, using the highlighted back under the cursor during this side's
                // turn.
                if (tile.blocked || tile.moving) {
                    tile.sprite.paint(g);
                    
                    if (myTurn && tile.locked) {
                        g.drawImage(hitTileImage, tile.screenPos.x, tile.screenPos.y, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (myTurn && tile.locked) {
                    g.drawImage(backTileImageActive, tile.screenPos.x, tile.screenPos.y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(backTileImage, tile.screenPos.x, tile.screenPos.y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        g.translate(-byte5x6OffsetX, -hudHeight);
    }
    
    /**
     * Moves the cursor with wraparound or picks the cursor tile, only on this side's turn and for
     * key 10 or 12. Directions use the MIDP Canvas game-action codes: 1 up, 2 left, 5 right, 6
     * down, 8 fire.
     */
    public final void onKeyAction(byte key, int direction) {
        synchronized (lock) {
            if (myTurn && (10 == key || 12 == key)) {
                int x = selectedTile.gridX;
                int y = selectedTile.gridY;
                
                switch (direction) {
                    case 8:
                        tryPlaceTile();
                        break;
                        
                    case 1:
                        // Up from row 0 wraps to row 5; the other directions wrap the same way
                        // over columns 0 to 4 and rows 0 to 5.
                        if (--y < 0) y = 5;
                        selectTile(tiles[x][y]);
                        break;
                        
                    case 2:
                        if (--x < 0) x = 4;
                        selectTile(tiles[x][y]);
                        break;
                        
                    case 5:
                        if (++x > 4) x = 0;
                        selectTile(tiles[x][y]);
                        break;
                        
                    case 6:
                        if (++y > 5) y = 0;
                        selectTile(tiles[x][y]);
                        break;
                }
                
                repaint();
                kuixCanvas.e();
            }
        }
    }
    
    /**
     * Handles one pick for whichever side is playing. On this side's turn the column and row are
     * sent as message 1 before the lock check. A first pick is recorded and returns; a pick while
     * a finished pair is still shown clears that pair and becomes the new first pick; otherwise it
     * is the second pick and the two faces are compared.
     */
    private void tryPlaceTile() {
        if (myTurn) {
            Tile tile = selectedTile;
            int offset = payloadOffset;
            sendBuffer[offset++] = tile.gridX;
            sendBuffer[offset++] = tile.gridY;
            sendByte((byte) 1, offset);
        }
        
        // When tryLock fails the pick stops here, leaving picks, turn and timers unchanged.
        if (!selectedTile.tryLock()) return;
        
        // Any accepted pick cancels a pending turn timeout from the previous mismatch.
        if (turnTimeout != null) {
            turnTimeout.cancel();
            turnTimeout = null;
        }
        
        if (!firstPicked) {
            firstPick[0] = selectedTile.gridX;
            firstPick[1] = selectedTile.gridY;
            firstPicked = true;
            return;
        }
        
        if (secondPicked) {
            resetPicks();
            firstPick[0] = selectedTile.gridX;
            firstPick[1] = selectedTile.gridY;
            firstPicked = true;
            return;
        }
        
        secondPick[0] = selectedTile.gridX;
        secondPick[1] = selectedTile.gridY;
        secondPicked = true;
        
        Tile lastTile = tileAt(firstPick);
        
        // On a match the countdown restarts at 8, and the side whose turn it is keeps the turn,
        // scores one point and adds both tiles to its pile.
        if (lastTile.frame == selectedTile.frame) {
            timerValue = 8;
            
            if (myTurn) {
                myCaptured.addElement(lastTile);
                myCaptured.addElement(selectedTile);
                setMyScore((byte) (myScore + 1));
            } else {
                oppCaptured.addElement(lastTile);
                oppCaptured.addElement(selectedTile);
                setOppScore((byte) (oppScore + 1));
            }
            
            // Matching the joker pair strips up to twice the other side's joker pairs in tiles from
            // that side's pile. Its score drops by half that count. Example: joker pairs 3, pile of
            // 4 → 4 tiles, 2 points.
            int sound = 81;
            if (14 == selectedTile.frame) {
                Vector pile;
                int pileCount, penalty;
                
                sound = 55;
                
                if (myTurn) {
                    pile = oppCaptured;
                    pileCount = pile.size();
                    penalty = Math.min(oppJokerPairs << 1, pileCount);
                    setOppScore((byte) (oppScore - penalty / 2));
                } else {
                    pile = myCaptured;
                    pileCount = pile.size();
                    penalty = Math.min(myJokerPairs << 1, pileCount);
                    setMyScore((byte) (myScore - penalty / 2));
                }
                
                showMessage2(org.kalmeo.kuix.core.f.a("G106_A", new String[] { String.valueOf(penalty / 2) }));
                
                // Walks indices penalty - 1 down to 0; removing a higher index never shifts the
                // lower ones, so exactly the first penalty tiles, the oldest captures, leave the
                // pile. Clearing blocked and moving puts them face down on the board again.
                int i = penalty - 1;
                
                while (i >= 0) {
                    Tile tile = (Tile) pile.elementAt(i);
                    pile.removeElement(tile);
                    tile.blocked = false;
                    tile.moving = false;
                    tile.dirty = false;
                    i--;
                }
            }
            
            // The game ends once the two scores add up to 15, the number of pairs; myScore >=
            // oppScore counts as a win for this side.
            if (myScore + oppScore >= 15) {
                boolean won = false;
                boolean draw = false;
                String message = "";
                
                if (myScore >= oppScore) {
                    won = true;
                    draw = oppScore == 0;
                    message = org.kalmeo.kuix.core.f.a_14("YOU_WON");
                } else {
                    won = false;
                    message = org.kalmeo.kuix.core.f.a_14("YOU_LOST");
                }
                
                exitWithMessage(true, message, won, draw, (byte) 1);
                cancelTimers();
            }
            
            playSound(sound);
            vibrate((short) 200);
            
            // Blocking keeps both tiles face up in paint after resetPicks clears their moving
            // flags.
            lastTile.blocked = true;
            selectedTile.blocked = true;
            
            resetPicks();
            
            return;
        }
        
        // On a mismatch the side that just played has its turn count raised and loses the turn.
        // The picks stay set, so both tiles remain face up until the next pick or a turn-pass
        // message clears them.
        if (myTurn) {
            myTurns = (byte) (myTurns + 1);
            myTurn = false;
        } else {
            oppTurns = (byte) (oppTurns + 1);
            myTurn = true;
        }
        
        startTurn();
        
        playSound(69);
        
        // The turn timeout fires once, one second later, unless the next accepted pick cancels it
        // first.
        turnTimeout = new TurnTimeoutTask(this);
        
        if (timer != null) {
            timer.schedule(turnTimeout, 1000L);
        }
    }
    
    /**
     * Maps the pointer to a grid cell with the same offsets paint uses and ignores points outside
     * the grid; events 21 and 23 also pick the tile, while other events only move the cursor.
     * Example: if cellPixels were 40 and hudHeight 30, a point at (105, 75) would give column (105
     * - 20) / 40 = 2 and row 45 / 40 = 1.
     */
    public final void onPointerAction(byte event, int pointerX, int pointerY) {
        synchronized (lock) {
            if (myTurn) {
                int byte5x6OffsetX = (240 - 5 * Tile.cellPixels) / 2;
                int tx = (pointerX - byte5x6OffsetX) / Tile.cellPixels;
                int ty = (pointerY - hudHeight) / Tile.cellPixels;
                
                if (tx >= 0 && tx < 5 && ty >= 0 && ty < 6) {
                    boolean needsRefresh = false;
                    
                    if (tx != selectedTile.gridX || ty != selectedTile.gridY) {
                        selectTile(tiles[tx][ty]);
                        needsRefresh = true;
                    }
                    
                    if (21 == event || 23 == event) {
                        tryPlaceTile();
                        needsRefresh = true;
                    }
                    
                    if (needsRefresh) {
                        repaint();
                        kuixCanvas.e();
                    }
                }
            }
        }
    }
    
    /**
     * Fills from the end down, giving index i the value i / 2; a 30-element array ends up holding
     * 0,0,1,1,...,14,14.
     */
    private static void fillPairs(byte[] array) {
        int count = array.length;
        while (--count >= 0) {
            array[count] = (byte) (count >> 1);
        }
    }
    
    /**
     * Clears the moving flag of both recorded tiles so an unmatched pair turns face down; matched
     * tiles stay face up because they are blocked.
     */
    private void resetPicks() {
        tileAt(firstPick).moving = false;
        tileAt(secondPick).moving = false;
        firstPicked = false;
        secondPicked = false;
    }
    
    /**
     * Shuffles in place from the end: each step swaps the last unshuffled slot with a slot chosen
     * by nextInt modulo the remaining count, and the count then shrinks by one. Example with 3
     * remaining: nextInt 7 gives 7 % 3 = 1, so slot 2 swaps with slot 1 and 2 remain.
     */
    private void shuffle(byte[] array, XorShiftRandom random) {
        int remaining = array.length;
        
        while (remaining > 1) {
            int offset = random.nextInt() % remaining--;
            byte tmp = array[remaining];
            array[remaining] = array[offset];
            array[offset] = (byte) tmp;
        }
    }
    
    /**
     * Moves the cursor: the old tile loses its locked mark and the new one gains it; null or the
     * current tile leaves everything unchanged.
     */
    private void selectTile(Tile tile) {
        if (tile == null) return;
        
        if (selectedTile == tile) return;
        
        if (selectedTile != null) {
            selectedTile.locked = false;
        }
        
        tile.locked = true;
        selectedTile = tile;
    }
    
    /**
     * pos is {column, row}, matching the tiles[column][row] indexing.
     */
    private Tile tileAt(int[] pos) {
        return tiles[pos[0]][pos[1]];
    }
    
    // Ends the game on timeout and tells the opponent.
    static void finishGame(BoardScreen2 screen) {
        boolean won = screen.hasWon();
        screen.exitWithMessage(true,
                won ? org.kalmeo.kuix.core.f.a_14("YOU_WON") : org.kalmeo.kuix.core.f.a_14("YOU_LOST"),
                won, false, (byte) 1);
        // Code 3 is the code that onDataReceived treats as game over on the receiving side.
        screen.sendByte((byte) 3, screen.payloadOffset);
    }
    
    /**
     * Exposes the lock that the input and receive handlers hold while changing board, picks,
     * scores and turn.
     */
    static Object getLock(BoardScreen2 screen) {
        return screen.lock;
    }
    
    static int getTimerValue(BoardScreen2 screen) {
        return screen.timerValue;
    }
    
    // Returns the value before decrementing.
    static int decrementTimerValue(BoardScreen2 screen) {
        return screen.timerValue--;
    }
    
    static org.kalmeo.kuix.core.a getCanvas(BoardScreen2 screen) {
        return screen.kuixCanvas;
    }
    
    static boolean isMyTurn(BoardScreen2 screen) {
        return screen.myTurn;
    }
    
    static boolean clearMyTurn(BoardScreen2 screen, boolean value) {
        screen.myTurn = false;
        return false;
    }
    
    static void resetPicksOf(BoardScreen2 screen) {
        screen.resetPicks();
    }
    
    static void startTurnOf(BoardScreen2 screen) {
        screen.startTurn();
    }
    
    /**
     * Code 2 makes the receiving side take the turn in onDataReceived.
     */
    static void sendTurnPass(BoardScreen2 screen) {
        screen.sendByte((byte) 2, screen.payloadOffset);
    }
    
    static org.kalmeo.kuix.core.a getCanvasOf(BoardScreen2 screen) {
        return screen.kuixCanvas;
    }
    
}
