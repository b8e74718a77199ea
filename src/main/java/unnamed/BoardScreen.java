/*
 * Runs one player's side of a networked colour-flood board game. Rows of ten tiles come from a
 * randomly built deck into a queue of on-board rows. The player aims a column and fires the next
 * piece from a preview queue, and the piece recolours the connected region around the head row's
 * tile in that column. A state byte drives update through firing (1), match and full-row
 * resolution (2, 3), row sliding and bonus replacement (4, 5), back to waiting for input (0), and
 * 6 once the game has ended. Hits, shots and score go to the peer through writeState and come back
 * through readLevelState, and a type 9 message settles the end. The static methods at the end give
 * other classes in the package, such as the tasks built here, access to private state.
 */
package unnamed;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.nordetec.MainMidlet;

public final class BoardScreen extends GameScreen {

  /**
   * Most rows the queue holds. It comes from the active head's clever value: clever 5 gives 5 + (4
   * / 2) = 7.
   */
  private final byte rowLimit;
  /**
   * One row past rowLimit. spawnY, where the head row sits and where a fired piece stops, is
   * derived from it.
   */
  private final byte spawnRow;
  /**
   * Length of the preview queue. Swift 5 gives (5 - 1) / 2 = 2 pieces.
   */
  private final int startPieces;
  /**
   * Deck rows, and bonus tiles, added per bonus tile that reaches the head row. Tough 6 gives 6 -
   * 6 / 3 = 4.
   */
  private final int pointsPerPiece;
  /**
   * Rows slide toward their target by half a unit per tick.
   */
  private static final int fallStep = Tile2.unitSize / 2;
  private final int leftJoinX;
  private final int leftJoinY;
  private final int rightJoinX;
  private final int rightJoinY;
  private final int cellWidth;
  private final int thresholdY;
  private final int thresholdPixelY;
  private final int spawnY;
  private final int startY;
  private final int startPixelY;
  private final int hudY;
  private static final int labelOneX;
  private static final int labelTwoX;
  private static final int labelThreeX;
  private static final int valueX;
  private static final int firstIconX;
  private static final int iconX;
  private static final int spriteX;
  private final Image boardImage;
  private final Image[] tileImages;
  private final Image starImage;
  private final Image[] bonusImages;
  private final Image[] rightHighlightImages;
  private final Image[] leftHighlightImages;
  private final Image rayImage;
  private final Image hudImage;
  private final Image[] iconImages;
  private final Sprite comboSprite;
  /**
   * Time of the last combo sprite frame, so the sprite advances at most once per 100 ms however
   * often paint runs.
   */
  private long lastFrameTime2;
  private RecordStoreHelper digitRenderer;
  /**
   * Rows not yet on the board, as byte[10] colours. A value of 6 marks a bonus tile.
   */
  private Vector deckRows;
  /**
   * A hundred precomputed piece colours. sequenceIndex walks through them and wraps back to 0
   * after 99.
   */
  private byte[] sequence;
  private int sequenceIndex;
  /**
   * Bonus tiles in rows that have entered the queue. resolveMatches inspects only these.
   */
  private Vector matchableTiles;
  /**
   * Rows on the board. The head sits at spawnY, and each step through previous is one unit closer
   * to the top.
   */
  private NodeList rowQueue;
  /**
   * The piece being fired, taken from the front of nextPieces.
   */
  private Tile2 nextPiece;
  /**
   * Aimed column, always kept in 0..9. cursorX is its pixel x.
   */
  private byte cursorColumn;
  private int cursorX;
  /**
   * Piece position in board units, counting down from startY to spawnY. fallRenderY is the same
   * position in pixels.
   */
  private int fallY;
  private int fallRenderY;
  private Vector nextPieces;
  /**
   * The next deck row, already built. It is painted, but it only joins rowQueue once the queue has
   * room.
   */
  private ListNode pendingRow;
  /**
   * Holds the replaced bonus tiles while state 5 moves them down to startPixelY. It is null
   * otherwise.
   */
  private ListNode clearingRow;
  private XorShiftRandom rng;
  /**
   * Phase of the update state machine: 0 waits for input, 1 fires, 2 resolves, 3 clears, 4 slides
   * rows, 5 moves replaced tiles, 6 ends the game.
   */
  private volatile byte state;
  private int counter;
  private Vector fullRows;
  private Vector matchedTiles;
  private boolean hasFullRows;
  private boolean hasMatches;
  /**
   * Calls to clearMatches since the last resolveMatches. It times how long the star images show.
   */
  private byte matchFrames;
  private TimerTask secondTimer;
  private TimerTask timeoutTask;
  private TimerTask animationTask;
  /**
   * Seconds on the clock. paint uses it to index icon frames 3..7, so it must stay within 0..4
   * while painted.
   */
  private byte elapsedSeconds;
  /**
   * Set by a type 10 message from the peer and cleared by reshuffleTiles.
   */
  private volatile boolean reshuffleRequested;
  /**
   * Only setHitsLeft and setShotsLeft set this flag; sendState clears it.
   */
  private volatile boolean dirty;
  private int hitsLeft;
  private int shotsLeft;
  private int moves;
  private int score;
  /**
   * The peer's hitsLeft, taken from the third int of its state and capped at 40.
   */
  private int targetValue;
  /**
   * The peer's second state int, which is its move count.
   */
  private int levelIndex;
  /**
   * Non-zero once endGame has run on this side. onDataReceived uses it to tell an answer to its
   * own end message from one the peer sent first.
   */
  private int gameOverReason;
  private char[] hitsText;
  private char[] shotsText;
  private char[] targetText;
  private char[] levelText;
  private char[] scoreText;
  private String reshuffleLabel;
  private String shuffleLabel;
  private Action tickAction;

  static {
    // HUD x positions scale design-unit values by unitScale. valueX is measured back from
    // rightEdge because the score is drawn right-anchored.
    labelOneX = MathUtil.mul(56, unitScale);
    labelTwoX = MathUtil.mul(136, unitScale);
    labelThreeX = MathUtil.mul(232, unitScale);
    valueX = rightEdge - MathUtil.toInt(48 * unitScale);
    // Preview pieces take the cells left of this point. The clock icon sits five cells in, and the
    // combo sprite sits one cell to its right.
    firstIconX = 5 * Tile2.cellSize;
    iconX = firstIconX;
    spriteX = iconX + Tile2.cellSize;
  }

  /**
   * Loads every image once and cuts the sheets into per-colour images. It also derives the board
   * limits from the active head's stats. The limits and buffers must be set before initBoard,
   * which reads them, seeds the random source and starts the animation task.
   */
  public BoardScreen(final PlayerState playerState, final ByteSink sink, final User localUser, final User remoteUser, final long myTimeout, final long opponentTimeout, final boolean isHost, final byte mode, final AbstractScreen parent) throws java.io.IOException {
    super(playerState, sink, GameMode.fromCode((byte) 101), localUser, remoteUser, myTimeout, opponentTimeout, isHost, mode, parent);
    this.tileImages = new Image[6];
    this.tickAction = new BattleTicker(this);
    this.counter = 0;
    final CharacterHead activeHead = localUser.getActiveHead();
    this.pointsPerPiece = 6 - activeHead.getTough() / 3;
    this.startPieces = (byte) ((activeHead.getSwift() - 1) / 2);
    this.rowLimit = (byte) (5 + (activeHead.getClever() - 1) / 2);
    this.spawnRow = (byte) (this.rowLimit + 1);
    this.cellWidth = Tile2.unitSize;
    // In board units; scaled to pixels for the red threshold line drawn by paint.
    this.thresholdY = this.rowLimit * Tile2.unitSize;
    this.thresholdPixelY = MathUtil.toInt(MathUtil.mul(this.thresholdY, unitScale));
    this.spawnY = this.spawnRow * Tile2.unitSize;
    // Start point of a fired piece, one unit above the bottom of the game area.
    this.startY = gameAreaHeight - Tile2.unitSize;
    this.startPixelY = MathUtil.toInt(MathUtil.mul(this.startY, unitScale));
    this.hudY = footerY;
    this.nextPieces = new Vector(this.startPieces);
    this.sequence = new byte[100];
    this.matchableTiles = new Vector();
    this.rowQueue = new NodeList();
    this.fullRows = new Vector();
    this.matchedTiles = new Vector();
    this.clearingRow = null;
    this.reshuffleLabel = org.kalmeo.kuix.core.f.a_14("G_AR");
    this.shuffleLabel = org.kalmeo.kuix.core.f.a_14("G_AS");
    this.boardImage = Image.createImage("/g2_board.png");
    this.starImage = Image.createImage("/g2_star.png");
    this.rayImage = Image.createImage("/g2_ray.png");
    final Image digitsImage = Image.createImage("/digits.png");
    this.digitRenderer = new RecordStoreHelper(digitsImage);
    this.hudImage = Image.createImage("/g2_hud.png");
    final Image tilesImage = Image.createImage("/g2_tiles.png");
    // One pixel buffer is reused for each tile. createRGBImage with alpha true keeps the tile
    // transparency.
    final int[] pixels = new int[Tile2.cellSize * Tile2.cellSize];
    // The six tile colours are stacked vertically in one sheet, each a cellSize square.
    for (int i = 0; i < 6; ++i) {
      tilesImage.getRGB(pixels, 0, Tile2.cellSize, 0, i * Tile2.cellSize, Tile2.cellSize, Tile2.cellSize);
      final Image tileImage = Image.createRGBImage(pixels, Tile2.cellSize, Tile2.cellSize, true);
      this.tileImages[i] = tileImage;
    }
    final Image joinsImage = Image.createImage("/g2_joins.png");
    final int joinWidth = joinsImage.getWidth();
    // Graphics anchor 36 is BOTTOM|LEFT. So the left join is centred horizontally and straddles
    // the tile's top edge, linking it to the row drawn above. The right join straddles the right
    // edge at mid-height, linking the tile to the next column.
    this.leftJoinX = (Tile2.cellSize - joinWidth) / 2;
    this.leftJoinY = -Tile2.cellSize + joinWidth / 2;
    this.rightJoinX = Tile2.cellSize - joinWidth / 2;
    this.rightJoinY = (-Tile2.cellSize + joinWidth) / 2;
    this.leftHighlightImages = new Image[6];
    this.rightHighlightImages = new Image[6];
    int offset = 0;
    // The joins sheet alternates a right and a left square for each colour, twelve squares down.
    for (byte index = 0; index < 6; ++index) {
      final Image rightHighlight = Image.createImage(joinsImage, 0, offset, joinWidth, joinWidth, 0);
      this.rightHighlightImages[index] = rightHighlight;
      offset += joinWidth;
      final Image leftHighlight = Image.createImage(joinsImage, 0, offset, joinWidth, joinWidth, 0);
      this.leftHighlightImages[index] = leftHighlight;
      offset += joinWidth;
    }
    this.bonusImages = new Image[6];
    // Bonus images are the flag images of the characters in the active head's group. With fewer
    // than six characters the last flag repeats: four characters give indices 0, 1, 2, 3, 3, 3.
    final Vector characters = unnamed.Character.getCharacters(localUser.getActiveHead().getCharacter().getGroup());
    for (int i = 0; i < 6; ++i) {
      final int min = Math.min(i, characters.size() - 1);
      final unnamed.Character tpChar = (unnamed.Character) characters.elementAt(min);
      this.bonusImages[i] = tpChar.getFlagImage();
    }
    this.iconImages = new Image[8];
    final Image iconsImage = Image.createImage("/g2_icons.png");
    int iconOffset = 0;
    // The eight icon frames lie side by side in one row.
    for (byte index2 = 0; index2 < 8; ++index2) {
      final Image iconImage = Image.createImage(iconsImage, iconOffset, 0, Tile2.cellSize, Tile2.cellSize, 0);
      this.iconImages[index2] = iconImage;
      iconOffset += Tile2.cellSize;
    }
    // The combo sprite animates the first three icon frames. Frames 3..7 are the clock icons
    // indexed by elapsedSeconds in paint.
    this.comboSprite = new Sprite(Image.createImage(iconsImage, 0, 0, Tile2.cellSize * 3, Tile2.cellSize, 0), Tile2.cellSize, Tile2.cellSize);
    // The sprite sits one cell above hudY, in the cell after the clock icon.
    this.comboSprite.setPosition(spriteX, this.hudY - Tile2.cellSize);
    this.hitsText = new char[2];
    this.shotsText = new char[2];
    this.targetText = new char[2];
    this.levelText = new char[2];
    this.scoreText = null;
    this.initBoard();
  }

  /**
   * Every colour here comes from rng, so any change in the order or number of draws changes every
   * later deck cell, bonus position and piece colour.
   */
  private void initBoard() {
    // Either side picks the host's timeout as the seed: myTimeout when hosting, opponentTimeout
    // otherwise.
    final long timeout = this.isHost ? this.myTimeout : this.opponentTimeout;
    this.rng = new XorShiftRandom((int) timeout);
    this.cursorColumn = 0;
    this.cursorX = 0;
    this.setHitsLeft(20);
    this.setShotsLeft(25);
    this.moves = this.moves;
    this.setScore(0);
    this.setTarget(20);
    this.setLevel(25);
    this.levelIndex = (this.levelIndex = this.levelIndex);
    // Twenty rows get 25 bonus tiles. fromTop keeps them out of the first row, choosing among
    // positions 10..199.
    this.deckRows = this.createDeck(20);
    this.shuffleDeck(this.deckRows, 25, true);
    final int[] colorCounts = new int[6];
    // One draw is discarded before the piece sequence is built.
    this.nextRandom();
    byte color = 0;
    // The first twelve colours are uniform. After that, pickColor favours colours seen least among
    // the previous twelve. The inner while loop redraws until the colour differs from the one
    // before, so no two consecutive pieces match.
    for (int i = 0; i < 100; ++i) {
      if (i < 12) {
        color = this.nextRandom();
      } else {
        color = this.pickColor(colorCounts);
      }
      if (i > 0) {
        while (this.sequence[i - 1] == color) {
          color = this.nextRandom();
        }
      }
      // colorCounts is a sliding window: it adds the new colour and drops the one twelve places
      // back, so it always totals 12 from i = 11 on.
      ++colorCounts[color];
      if (i >= 12) {
        --colorCounts[this.sequence[i - 12]];
      }
      this.sequence[i] = color;
    }
    this.sequenceIndex = 0;
    this.nextPieces.removeAllElements();
    for (int i = 0; i < this.startPieces; ++i) {
      final Tile2 tile = new Tile2();
      final Tile2 tile2 = tile;
      final int sequenceIndex = this.sequenceIndex;
      final byte b = this.sequence[sequenceIndex];
      tile2.color = b;
      ++this.sequenceIndex;
      this.nextPieces.addElement(tile);
    }
    this.matchableTiles.removeAllElements();
    this.rowQueue.clear();
    this.fullRows.removeAllElements();
    this.matchedTiles.removeAllElements();
    this.hasMatches = false;
    this.hasFullRows = false;
    this.matchFrames = 0;
    this.clearingRow = null;
    this.reshuffleRequested = false;
    this.dirty = false;
    this.gameOverReason = 0;
    // fillRows gives each row a target. State 4 then slides the rows into place and checks the
    // head row before the first piece is offered.
    this.fillRows();
    this.state = 4;
    // The update task runs every 100 ms once a timer exists.
    this.animationTask = new UpdateTask(this);
    if (this.timer != null) {
      this.timer.schedule(this.animationTask, 100L, 100L);
    }
  }

  /**
   * Each reference is cleared after cancelling, so a later call, such as onDataReceived after
   * endGame, skips tasks already gone.
   */
  protected final void cancelTimers() {
    if (this.secondTimer != null) {
      this.secondTimer.cancel();
      this.secondTimer = null;
    }
    if (this.timeoutTask != null) {
      this.timeoutTask.cancel();
      this.timeoutTask = null;
    }
    if (this.animationTask != null) {
      this.animationTask.cancel();
      this.animationTask = null;
    }
    super.cancelTimers();
  }

  /**
   * Only the host schedules the timeout task, which fires 180000 ms, three minutes, after finish.
   */
  public final void onFinish() {
    super.onFinish();
    WorkerQueue.INSTANCE.addTask(this.tickAction);
    if (this.isHost) {
      this.timeoutTask = new RefreshTask(this);
      if (this.timer != null) {
        this.timer.schedule(this.timeoutTask, 180000L);
      }
    }
  }

  /**
   * Capped at 40 for the two-digit label. Setting dirty marks the state for sending by
   * sendState.
   */
  private void setHitsLeft(final int value) {
    this.dirty |= true;
    this.hitsLeft = value;
    if (this.hitsLeft > 40) {
      this.hitsLeft = 40;
    }
    RecordStoreHelper.formatTwoDigits(this.hitsLeft, this.hitsText);
  }

  /**
   * Unlike hits, shots are not capped, and they drop as matches and replacements consume them.
   */
  private void setShotsLeft(final int value) {
    this.dirty |= true;
    RecordStoreHelper.formatTwoDigits(this.shotsLeft = value, this.shotsText);
  }

  /**
   * Score is clamped to 0..1000. The label shows progress toward the next 500, as a percentage.
   */
  private void setScore(final int value) {
    this.score = value;
    if (this.score > 1000) {
      this.score = 1000;
    }
    if (this.score < 0) {
      this.score = 0;
    }
    // Example: score 730 gives 230 / 500 * 100 = 46, shown as "46". Scores 500 and 1000 show "0".
    this.scoreText = String.valueOf((int) Math.floor(this.score % 500 / 500.0f * 100.0f)).toCharArray();
  }

  private void setTarget(final int value) {
    this.targetValue = value;
    if (this.targetValue > 40) {
      this.targetValue = 40;
    }
    RecordStoreHelper.formatTwoDigits(this.targetValue, this.targetText);
  }

  /**
   * Only formats the value into levelText; nothing is stored.
   */
  private void setLevel(final int value) {
    RecordStoreHelper.formatTwoDigits(value, this.levelText);
  }

  /**
   * Builds count rows of ten colours in 0..5, drawn from the shared rng.
   */
  private Vector createDeck(final int count) {
    final Vector deck = new Vector(count);
    for (byte row = 0; row < count; ++row) {
      final byte[] cells = new byte[10];
      for (byte column = 0; column < 10; ++column) {
        cells[column] = this.nextRandom();
      }
      deck.addElement(cells);
    }
    return deck;
  }

  /**
   * Turns count distinct, randomly chosen cells into bonus tiles (colour 6). fromTop skips row 0,
   * so the whole first row stays plain.
   */
  private void shuffleDeck(final Vector deck, final int count, final boolean fromTop) {
    byte placed = 0;
    int rowCount;
    int base;
    if (fromTop) {
      rowCount = deck.size() - 1;
      base = 10;
    } else {
      rowCount = deck.size();
      base = 0;
    }
    final int total = rowCount * 10;
    final byte[] pair = new byte[2];
    while (placed < count) {
      // Example: pos 137 splits into row 13 (137 / 10) and column 7 (137 - 130).
      final int pos = this.rng.nextInt() % total + base;
      pair[1] = (pair[0] = (byte) (pos / 10));
      pair[0] = (byte) (pos - pair[1] * 10);
      // Cells that are already bonus are skipped, so exactly count cells change. count must not
      // exceed the cells in range, or the loop never ends.
      if (((byte[]) deck.elementAt(pair[1]))[pair[0]] != 6) {
        ((byte[]) deck.elementAt(pair[1]))[pair[0]] = 6;
        ++placed;
      }
    }
  }

  /**
   * Example: count 8 appends eight new rows holding eight bonus tiles spread over all of them, and
   * adds 8 to both hits and shots.
   */
  private void appendDeck(final Vector deck, final int count) {
    final Vector newDeck = this.createDeck(count);
    this.shuffleDeck(newDeck, count, false);
    for (int i = 0; i < count; ++i) {
      deck.addElement((byte[]) newDeck.elementAt(i));
    }
    this.setHitsLeft(this.hitsLeft + count);
    this.setShotsLeft(this.shotsLeft + count);
  }

  /**
   * Returns null once the deck is empty. As used here, a row's count is its sideways pixel offset,
   * column its current y and row its target y, both in board units, and slotIndex its pixel y. A
   * tile's type is its column index and its y is its pixel x within the row.
   */
  private ListNode takeNextRow() {
    ListNode row = null;
    if (!this.deckRows.isEmpty()) {
      row = new ListNode();
      final Tile2[] tiles = new Tile2[10];
      final byte[] colors = (byte[]) this.deckRows.firstElement();
      this.deckRows.removeElementAt(0);
      for (byte index = 0; index < 10; ++index) {
        final Tile2 tile = new Tile2();
        tile.type = index;
        tile.x = index * Tile2.unitSize;
        tile.y = index * Tile2.cellSize;
        tile.owner = row;
        tile.color = colors[index];
        if (6 == tile.color) {
          // Picks one of six flag images for the bonus tile.
          tile.level = (byte) ((index + row.column) % 6);
        }
        tiles[index] = tile;
      }
      row.items = tiles;
      row.count = 0;
      row.column = Tile2.unitSize;
      row.row = row.column;
      row.slotIndex = Tile2.cellSize;
      row.dirty = false;
    }
    return row;
  }

  /**
   * Moves deck rows into the queue while it holds fewer than rowLimit rows, keeping one built row
   * in pendingRow. It returns true if any row was added.
   */
  private boolean fillRows() {
    boolean added = false;
    if (this.pendingRow == null) {
      this.pendingRow = this.takeNextRow();
    }
    while (true) {
      final int count = this.rowQueue.getSize();
      if (this.pendingRow == null || count >= this.rowLimit) {
        break;
      }
      added = true;
      // Each new row targets one unit above the last. With rowLimit 7 the targets run from spawnY
      // down to spawnY - 6 units.
      this.pendingRow.row = this.spawnY - count * Tile2.unitSize;
      this.rowQueue.append(this.pendingRow);
      for (byte index = 0; index < 10; ++index) {
        final Tile2 tile;
        // Bonus tiles become matchable only once their row is in the queue.
        if ((tile = this.pendingRow.items[index]).color == 6) {
          this.matchableTiles.addElement(tile);
        }
      }
      this.pendingRow = this.takeNextRow();
    }
    return added;
  }

  /**
   * Replaces each bonus tile still left in the head row with a random colour, as long as another
   * row stands behind it. The originals go into clearingRow for the exit animation. It returns
   * true when anything was replaced.
   */
  private boolean replaceMatches() {
    Vector replaced = null;
    ListNode head = null;
    if ((head = (ListNode) this.rowQueue.getHead()) != null) {
      final Tile2[] cells = head.items;
      for (byte index = 0; index < 10; ++index) {
        final Tile2 tile;
        if ((tile = cells[index]).color == 6 && this.rowQueue.getSize() > 1) {
          final Tile2 copy = tile.copy();
          byte newColor = -1;
          byte rightColor = -1;
          byte leftColor = -1;
          byte previousRowColor = -1;
          byte nextRowColor = -1;
          final ListNode owner = copy.owner;
          if (owner.next != null) {
            nextRowColor = owner.next.items[copy.type].color;
          }
          if (owner.previous != null) {
            previousRowColor = owner.previous.items[copy.type].color;
          }
          if (copy.type - 1 >= 0) {
            leftColor = owner.items[copy.type - 1].color;
          }
          if (copy.type + 1 < 10) {
            rightColor = owner.items[copy.type + 1].color;
          }
          // Redraws until the colour differs from all four direct neighbours. The up-to-four
          // excluded values always leave at least two of the six colours open.
          do {
            newColor = this.nextRandom();
          } while (nextRowColor == newColor || previousRowColor == newColor || leftColor == newColor || rightColor == newColor);
          // The copy starts with its joins off. resolveMatches recomputes the joins on its next
          // pass.
          copy.visible = false;
          copy.active = false;
          copy.color = newColor;
          cells[index] = copy;
          this.matchableTiles.removeElement(tile);
          if (replaced == null) {
            replaced = new Vector();
          }
          replaced.addElement(tile);
        }
      }
    }
    if (replaced != null) {
      this.clearingRow = new ListNode();
      // The removed tiles start at the head row's pixel y and keep their column offsets.
      this.clearingRow.slotIndex = ((ListNode) this.rowQueue.getHead()).slotIndex;
      final byte count = (byte) replaced.size();
      this.clearingRow.items = new Tile2[count];
      for (byte index2 = 0; index2 < count; ++index2) {
        this.clearingRow.items[index2] = (Tile2) replaced.elementAt(index2);
      }
      // Example: pointsPerPiece 4 and two tiles give eight deck rows, hits and shots +8, then
      // score -600 (clamped at 0) and shots -2.
      final int points = count * this.pointsPerPiece;
      this.appendDeck(this.deckRows, points);
      this.setScore(this.score - count * 300);
      this.showNotice(org.kalmeo.kuix.core.f.a("G101_ER", new String[] { String.valueOf(points) }), 2000, "lrgbld");
      this.setShotsLeft((byte) (this.shotsLeft - count));
      return true;
    }
    return false;
  }

  /**
   * Gives bonus tiles a colour when their neighbours agree, finds single-colour rows, scores both,
   * rebuilds join highlights and refills the queue. It returns true if anything changed, and then
   * the caller moves to state 3.
   */
  private boolean resolveMatches() {
    boolean found = false;
    this.matchedTiles.removeAllElements();
    final int size = this.matchableTiles.size();
    for (byte index = 0; index < size; ++index) {
      final Tile2 tile = (Tile2) this.matchableTiles.elementAt(index);
      byte common = -1;
      final boolean hasLeft = tile.type - 1 >= 0;
      final boolean hasRight = tile.type + 1 < 10;
      byte aroundCount = 0;
      // Up to eight neighbours: left and right in the same row, and left, centre and right in each
      // adjacent row.
      final Tile2[] around = new Tile2[8];
      final ListNode owner = tile.owner;
      final ListNode next = owner.next;
      final ListNode previous = owner.previous;
      Tile2[] cells = owner.items;
      if (hasLeft) {
        around[aroundCount++] = cells[tile.type - 1];
      }
      if (hasRight) {
        around[aroundCount++] = cells[tile.type + 1];
      }
      if (next != null) {
        cells = next.items;
        if (hasLeft) {
          around[aroundCount++] = cells[tile.type - 1];
        }
        around[aroundCount++] = cells[tile.type];
        if (hasRight) {
          around[aroundCount++] = cells[tile.type + 1];
        }
      }
      if (previous != null) {
        cells = previous.items;
        if (hasLeft) {
          around[aroundCount++] = cells[tile.type - 1];
        }
        around[aroundCount++] = cells[tile.type];
        if (hasRight) {
          around[aroundCount++] = cells[tile.type + 1];
        }
      }
      byte result;
      // Bonus neighbours are ignored. A match needs at least one coloured neighbour and no second
      // colour, so a tile surrounded only by bonus tiles stays unmatched.
      for (byte n = 0; n < aroundCount; ++n) {
        final Tile2 neighbour;
        if ((neighbour = around[n]).color != 6 && neighbour.color != common) {
          if (common != -1) {
            // two different colours around the tile: no match
            common = -1;
            break;
          }
          common = neighbour.color;
        }
      }
      result = common;
      final byte matchColor = result;
      if (matchColor != -1) {
        this.matchedTiles.addElement(tile);
        found |= true;
        tile.color = matchColor;
        tile.state = matchColor;
      }
    }
    this.matchFrames = 0;
    if (found) {
      int matchCount;
      // Points grow by 3/2 per extra match, with integer division last. One match gives 50, two
      // give 150, three give 1350 / 4 = 337.
      final int points = (matchCount = this.matchedTiles.size()) * 50 * MathUtils.power(3, matchCount - 1) / MathUtils.power(2, matchCount - 1);
      this.setScore(this.score + points);
      String text;
      if (matchCount == 1) {
        text = org.kalmeo.kuix.core.f.a("G101_B", new String[] { String.valueOf(points) });
      } else {
        text = org.kalmeo.kuix.core.f.a("G101_C", new String[] { String.valueOf(matchCount) });
      }
      this.showNotice(text, 2000, "lrgbld");
    }
    this.hasMatches = found;
    boolean fullFound = false;
    this.fullRows.removeAllElements();
    // A row is full when all ten tiles equal the first, bonus colour included. dirty marks it as
    // sliding off.
    for (ListNode row = (ListNode) this.rowQueue.getHead(); row != null; row = row.previous) {
      final Tile2[] cells2 = row.items;
      final Tile2 first = cells2[0];
      byte j = 0;
      while (j < 10) {
        final Tile2 other;
        if ((other = cells2[j]).color != first.color) {
          break;
        }
        ++j;
      }
      if (j == 10) {
        fullFound = true;
        row.dirty = true;
        this.fullRows.addElement(row);
      }
    }
    this.hasFullRows = fullFound;
    if (fullFound) {
      int fullCount;
      // One full row gives 20 points, two give 2 * 20 * 3 / 2 = 60.
      final int points = (fullCount = this.fullRows.size()) * 20 * MathUtils.power(3, fullCount - 1) / MathUtils.power(2, fullCount - 1);
      this.setScore(this.score + points);
    }
    // Rebuilds the join flags from the head outward. belowRow is the row visited just before, one
    // step closer to the head.
    Tile2[] belowCells = null;
    ListNode belowRow = null;
    for (ListNode row2 = (ListNode) this.rowQueue.getHead(); row2 != null; row2 = row2.previous) {
      final Tile2[] cells3 = row2.items;
      Tile2 left = null;
      for (byte k = 0; k < 10; ++k) {
        Tile2 tile2;
        (tile2 = cells3[k]).visible = false;
        tile2.active = false;
        // visible draws the upward join, set when the same column one row further out matches in
        // colour. Rows must share the dirty flag, so a full row and a staying row never join.
        if (belowCells != null && (tile2 = belowCells[k]).color == cells3[k].color && belowRow != null && belowRow.dirty == row2.dirty) {
          tile2.visible = true;
        }
        // active draws the join at the right edge of the left tile when it matches the current
        // tile.
        if (left != null && left.color == cells3[k].color) {
          left.active = true;
        }
        left = cells3[k];
      }
      belowCells = cells3;
      belowRow = row2;
    }
    // Must run after the full-row scan so new rows are not scored in this pass. The rows it adds
    // raise changed as well.
    final boolean refilled = this.fillRows();
    final boolean changed = this.hasMatches | this.hasFullRows | refilled;
    if (this.hasMatches) {
      this.playSound(81);
    }
    if (this.hasFullRows) {
      this.playSound(77);
    }
    if (changed) {
      this.repaint();
    }
    return changed;
  }

  /**
   * Animates matched bonus tiles and returns true when done, or at once when there are none. On
   * the first call they show as stars (colour 7). Calls 2 to 11 only count. The twelfth call
   * restores the colour saved in state, removes them from matchableTiles and costs one shot each.
   */
  private boolean clearMatches() {
    if (!this.hasMatches) {
      return true;
    }
    final byte count = (byte) this.matchedTiles.size();
    if (this.matchFrames == 0) {
      for (byte index = 0; index < count; ++index) {
        ((Tile2) this.matchedTiles.elementAt(index)).color = 7;
      }
    } else if (this.matchFrames > 10) {
      for (byte index = 0; index < count; ++index) {
        final Tile2 tile;
        (tile = (Tile2) this.matchedTiles.elementAt(index)).color = tile.state;
        this.matchableTiles.removeElement(tile);
      }
      this.setShotsLeft((byte) (this.shotsLeft - count));
      this.matchedTiles.removeAllElements();
      return true;
    }
    ++this.matchFrames;
    return false;
  }

  /**
   * Returns true when done. Full rows slide sideways one cell per tick until the last passes
   * boardWidth. They then leave the queue and cost one hit each, and the remaining rows get new
   * targets counted from spawnY.
   */
  private boolean clearFullRows() {
    boolean done = false;
    if (!this.hasFullRows) {
      return true;
    }
    final byte count = (byte) this.fullRows.size();
    ListNode last = null;
    for (byte index = 0; index < count; ++index) {
      final ListNode row = (ListNode) this.fullRows.elementAt(index);
      row.count += Tile2.cellSize;
      last = row;
    }
    // All full rows slide together, so the last one's offset stands for all of them.
    if (last == null || last.count >= boardWidth) {
      done = true;
    }
    if (done) {
      for (byte index = 0; index < count; ++index) {
        this.rowQueue.remove((ListNode) this.fullRows.elementAt(index));
      }
      this.setHitsLeft(this.hitsLeft - count);
      this.fullRows.removeAllElements();
      // Example: after removing one of three rows, the remaining two target spawnY and spawnY -
      // unit. advanceRows then moves them there.
      int y = this.spawnY;
      ListNode row2 = (ListNode) this.rowQueue.getHead();
      while (row2 != null) {
        row2.row = y;
        y -= Tile2.unitSize;
        row2 = row2.previous;
      }
    }
    return done;
  }

  /**
   * Moves each row's y toward its target by fallStep and returns true while any row moved. A row
   * that overshoots, or already sits past its target, is set to the target exactly on the next
   * call.
   */
  private boolean advanceRows() {
    boolean moved = false;
    for (ListNode row = (ListNode) this.rowQueue.getHead(); row != null; row = row.previous) {
      final int oldColumn = row.column;
      if (row.column < row.row) {
        final ListNode listNode = row;
        final int column = listNode.column;
        moved |= true;
        listNode.column = column + BoardScreen.fallStep;
      } else {
        row.column = row.row;
      }
      if (oldColumn != row.column) {
        // The pixel y is recomputed only when the board y changed.
        row.slotIndex = MathUtil.toInt(MathUtil.mul(row.column, unitScale));
      }
    }
    return moved;
  }

  /**
   * Handles messages from the peer: 9 ends the game, 10 requests a reshuffle, 7 carries the peer's
   * state, and 6 and 8 are ignored.
   */
  public final void onDataReceived(final int messageType, final byte[] data, final int offset) {
    switch (messageType) {
      case 9: {
        int offset2 = 1;
        if (!this.closing) {
          boolean won = false;
          boolean bonus = false;
          this.state = 6;
          this.cancelTimers();
          // Type 9 payload: a reason int, the four state ints from writeState, then a double with
          // the sender's elapsed seconds.
          final int result = ByteUtil.readIntLE(data, offset2);
          offset2 += ByteUtil.intSize;
          offset2 = this.readLevelState(data, offset2);
          final double serverTime = ByteUtil.readDouble(data, offset2);
          String message;
          // Reason 3: the side with fewer hits left wins. On equal hits, the winner is the side
          // whose firstSide is false.
          if (result == 3) {
            if (this.hitsLeft == this.targetValue) {
              won = !this.firstSide;
            } else {
              won = (this.hitsLeft < this.targetValue);
            }
            final String outcome = won ? "WON" : "LOST";
            message = org.kalmeo.kuix.core.f.a("G_GO_TU", new String[] { org.kalmeo.kuix.core.f.a_14(outcome) });
            // A non-host side answers with its own end message of reason 3.
            if (!this.isHost) {
              this.endGame(3);
            }
          } else if (this.gameOverReason != 0) {
            String s1 = null;
            if (result == 1 && this.endSeconds > serverTime) {
              won = false;
              s1 = "AFTER";
            } else {
              won = true;
              bonus = (this.targetValue >= 20);
              s1 = "BEFORE";
            }
            final String s2 = won ? "WON" : "LOST";
            message = org.kalmeo.kuix.core.f.a("G_GO_BC", new String[] { org.kalmeo.kuix.core.f.a_14(s1), this.remotePlayer.getName(), org.kalmeo.kuix.core.f.a_14(s2) });
          } else {
            message = org.kalmeo.kuix.core.f.a_14("YOU_LOST");
            this.endGame(2);
          }
          this.exitWithMessage(true, message, won, bonus, (byte) 1);
          break;
        }
        break;
      }
      // Sent by the peer's spendScoreForHint. The clock stops, and if this side is waiting for
      // input the tick action is queued again.
      case 10: {
        if (this.rowQueue != null) {
          this.stopSecondTimer();
          this.reshuffleRequested = true;
          this.showNotice(this.reshuffleLabel, 2000, "lrgbld");
          if (this.state == 0) {
            WorkerQueue.INSTANCE.addTask(this.tickAction);
            break;
          }
          break;
        }
        break;
      }
      case 8: {
        break;
      }
      case 6: {
        break;
      }
      // Periodic state from the peer's sendState, in writeState's layout after the type byte.
      case 7: {
        this.readLevelState(data, 1);
        break;
      }
    }
  }

  /**
   * Writes score, moves, hitsLeft and shotsLeft as four ints and returns the next free offset.
   */
  private int writeState(final byte[] data, final int offset) {
    int next = offset;
    next = ByteUtil.writeInt(data, next, this.score);
    next = ByteUtil.writeInt(data, next, this.moves);
    next = ByteUtil.writeInt(data, next, this.hitsLeft);
    next = ByteUtil.writeInt(data, next, this.shotsLeft);
    return next;
  }

  /**
   * Reads the four ints in writeState's layout: score is skipped, moves goes to levelIndex,
   * hitsLeft to targetValue, and shotsLeft to the level label.
   */
  private int readLevelState(final byte[] data, final int offset) {
    // the value at the given offset is skipped
    int next = offset + ByteUtil.intSize;
    final int level = ByteUtil.readIntLE(data, next);
    next += ByteUtil.intSize;
    this.levelIndex = level;
    final int target = ByteUtil.readIntLE(data, next);
    next += ByteUtil.intSize;
    this.setTarget(target);
    final int value = ByteUtil.readIntLE(data, next);
    next += ByteUtil.intSize;
    this.setLevel(value);
    return next;
  }

  /**
   * gameOverReason is set before sending, so an incoming type 9 is handled as the answer to this
   * side's end. endSeconds is the seconds since lastFrameTime, the start of the game.
   */
  public final void endGame(final int reason) {
    this.state = 6;
    this.cancelTimers();
    this.gameOverReason = reason;
    int offset = this.payloadOffset;
    // Writes the same layout that onDataReceived reads for type 9: reason, the four state ints,
    // then the elapsed seconds.
    offset = ByteUtil.writeInt(this.sendBuffer, offset, reason);
    offset = this.writeState(this.sendBuffer, offset);
    this.endSeconds = (MainMidlet.currentTimeMillis() - this.lastFrameTime) / 1000.0;
    offset = ByteUtil.writeDouble(this.sendBuffer, offset, this.endSeconds);
    this.sendByte((byte) 9, offset);
    final String s = org.kalmeo.kuix.core.f.a_14("WAIT_RSP");
    ProgressOverlay.showActivity(s, true);
  }

  public final void paint(final Graphics g) {
    g.drawImage(this.hudImage, 0, 0, 0);
    // Anchor 20 is TOP|LEFT. Hits, target and shots are the two-character labels, and the score
    // percentage is drawn right-anchored (24 = TOP|RIGHT).
    this.digitRenderer.drawText(g, BoardScreen.labelOneX, smallPadding, 20, this.hitsText);
    this.digitRenderer.drawText(g, BoardScreen.labelTwoX, smallPadding, 20, this.targetText);
    this.digitRenderer.drawText(g, BoardScreen.labelThreeX, smallPadding, 20, this.shotsText);
    this.digitRenderer.drawText(g, BoardScreen.valueX, smallPadding, 24, this.scoreText);
    // The board is drawn below the HUD, offset by hudHeight; the offset is undone at the end.
    g.translate(0, hudHeight);
    g.drawImage(this.boardImage, 0, 0, 20);
    g.setColor(16711680);
    g.fillRect(0, this.thresholdPixelY - 1, boardWidth, 2);
    // The aiming ray shows while waiting and while the piece flies.
    if (this.state == 0 || this.state == 1) {
      g.drawImage(this.rayImage, this.cursorX, this.startPixelY, 36);
    }
    // pendingRow is painted where takeNextRow placed it, before it joins the queue.
    if (this.pendingRow != null) {
      this.paintRow(g, this.pendingRow);
    }
    ListNode row = (ListNode) this.rowQueue.getHead();
    while (row != null) {
      this.paintRow(g, row);
      row = row.previous;
    }
    if (this.clearingRow != null) {
      this.paintRow(g, this.clearingRow);
    }
    // In state 1 nextPiece has already been set by state 2, so the null check is needed only while
    // waiting.
    if ((this.nextPiece != null && this.state == 0) || this.state == 1) {
      g.drawImage(this.tileImages[this.nextPiece.color], this.cursorX, this.fallRenderY, 36);
    }
    final byte count = (byte) this.nextPieces.size();
    int pieceX = 0;
    for (int i = 0; i < count; ++i) {
      final Tile2 tile = (Tile2) this.nextPieces.elementAt(i);
      g.drawImage(this.tileImages[tile.color], pieceX, this.hudY, 36);
      pieceX += Tile2.cellSize;
    }
    // The clock frame is icon 3 plus the seconds elapsed, so it stays within the eight frames only
    // up to 4 seconds.
    g.drawImage(this.iconImages[3 + this.elapsedSeconds], BoardScreen.iconX, this.hudY, 36);
    if (this.score >= 500) {
      // Each full 500 points counts as one combo. Example: score 730 shows "x1" next to the
      // sprite.
      final int combo = (int) Math.floor(this.score / 500);
      if (System.currentTimeMillis() - this.lastFrameTime2 >= 100L) {
        this.comboSprite.nextFrame();
        this.lastFrameTime2 = System.currentTimeMillis();
      }
      this.comboSprite.paint(g);
      g.setColor(16777215);
      g.drawString(new StringBuffer().append("x").append(combo).toString(), this.comboSprite.getX() + this.comboSprite.getWidth(), this.comboSprite.getY(), 20);
    }
    g.translate(0, -hudHeight);
  }

  /**
   * Draws one row's tiles bottom-left anchored at the row's pixel y. Each tile's x is the row's
   * sideways offset plus the tile's column offset.
   */
  private void paintRow(final Graphics g, final ListNode row) {
    final Tile2[] cells = row.items;
    final int rowX = row.count;
    final int rowY = row.slotIndex;
    for (byte count = (byte) cells.length, i = 0; i < count; ++i) {
      final Tile2 cell = cells[i];
      final int tileX = rowX + cell.y;
      final Tile2 tile = cell;
      // Colours 0..5 are tiles with optional joins. 6 is a bonus flag, centred with anchor 33
      // (BOTTOM|HCENTER). 7 is the star shown during clearMatches.
      if (tile.color < 6) {
        if (tile.visible) {
          g.drawImage(this.leftHighlightImages[tile.color], tileX + this.leftJoinX, rowY + this.leftJoinY, 36);
        }
        if (tile.active) {
          g.drawImage(this.rightHighlightImages[tile.color], tileX + this.rightJoinX, rowY + this.rightJoinY, 36);
        }
        g.drawImage(this.tileImages[tile.color], tileX, rowY, 36);
      } else if (6 == tile.color) {
        g.drawImage(this.bonusImages[tile.level], tileX + Tile2.halfCellSize, rowY, 33);
      } else if (7 == tile.color) {
        g.drawImage(this.starImage, tileX, rowY, 36);
      }
    }
  }

  /**
   * Acts only while waiting for input, and only for keys 10 and 12. Cursor moves wrap: left from 0
   * goes to 9, right from 9 goes to 0.
   */
  protected final void onKeyAction(final byte key, final int action) {
    if (this.state == 0 && (10 == key || 12 == key)) {
      switch (action) {
        case 8: {
          this.dropPiece();
          break;
        }
        case 6: {
          this.spendScoreForHint();
          break;
        }
        case 2: {
          int cursorColumn = this.cursorColumn;
          if (cursorColumn > 0) {
            --cursorColumn;
            this.cursorColumn = (byte) cursorColumn;
          } else {
            this.cursorColumn = 9;
          }
          this.cursorX = this.cursorColumn * Tile2.cellSize;
          break;
        }
        case 5: {
          int cursorColumn = this.cursorColumn;
          if (cursorColumn < 9) {
            ++cursorColumn;
            this.cursorColumn = (byte) cursorColumn;
          } else {
            this.cursorColumn = 0;
          }
          this.cursorX = this.cursorColumn * Tile2.cellSize;
          break;
        }
      }
      this.repaint();
      this.kuixCanvas.e();
    }
  }

  /**
   * Stopping the clock first also resets elapsedSeconds. Since it acts only from state 0, a second
   * press while the piece flies is ignored.
   */
  private void dropPiece() {
    this.stopSecondTimer();
    if (this.state == 0) {
      this.state = 1;
      ++this.moves;
      WorkerQueue.INSTANCE.addTask(this.tickAction);
    }
  }

  private void stopSecondTimer() {
    this.elapsedSeconds = 0;
    if (this.secondTimer != null) {
      this.secondTimer.cancel();
      this.secondTimer = null;
    }
  }

  /**
   * Costs 500 score and sends a type 10 message, which onDataReceived handles by setting
   * reshuffleRequested.
   */
  private void spendScoreForHint() {
    if (this.score >= 500) {
      this.setScore(this.score - 500);
      this.showNotice(this.shuffleLabel, 2000, "lrgbld");
      this.sendByte((byte) 10, this.payloadOffset);
    }
  }

  /**
   * A touch on the combo sprite cell spends score; the hit test adds hudHeight because the
   * board is drawn with that offset. Any other x picks the column, clamped to 0..9.
   */
  protected final void onPointerAction(final byte action, final int x, final int y) {
    if (this.state == 0) {
      if (21 == action && this.score >= 500 && y >= this.hudY + hudHeight - Tile2.cellSize && y < this.hudY + hudHeight && x >= BoardScreen.spriteX && x < BoardScreen.spriteX + Tile2.cellSize) {
        this.spendScoreForHint();
        return;
      }
      boolean changed = false;
      int column;
      // Any x maps to a column by whole cells and is clamped to 0..9; actions 21 and 23 then fire
      // at once.
      if ((column = x / Tile2.cellSize) < 0) {
        column = 0;
      } else if (column > 9) {
        column = 9;
      }
      if (this.cursorColumn != column) {
        this.cursorColumn = (byte) column;
        this.cursorX = this.cursorColumn * Tile2.cellSize;
        changed = true;
      }
      switch (action) {
        case 23:
        case 21: {
          this.dropPiece();
          break;
        }
      }
      if (changed) {
        this.repaint();
        this.kuixCanvas.e();
      }
    }
  }

  /**
   * Returns a colour in 0..5 and consumes one draw from the shared rng.
   */
  private byte nextRandom() {
    return (byte) (this.rng.nextInt() % 6);
  }

  /**
   * Builds a twelve-slot pool in which each colour gets 4 minus its count in the window. Window
   * counts total 12, so the slots needed total at least 12 and all twelve get filled. Example:
   * counts {4,4,2,2,0,0} fill colours 2,2,3,3,4,4,4,4,5,5,5,5, so colours 4 and 5 each have a
   * one-in-three chance.
   */
  private byte pickColor(final int[] counts) {
    final int[] slots = new int[12];
    int filled = 0;
    int color = 0;
    int needed = 0;
    int k = 0;
    try {
      for (color = 0; color < 6 && filled < slots.length; ++color) {
        needed = 4 - counts[color];
        for (k = 0; k < needed; ++k) {
          if (filled + k < 12) {
            slots[filled + k] = color;
          }
        }
        if (needed > 0) {
          filled += needed;
        }
      }
    } catch (Exception e) {
      final StringBuffer append = new StringBuffer().append("i=").append(filled).append(" k=").append(k).append(" j=").append(color).append(" l=");
      append.append(needed).toString();
      DebugLog.logError(e);
    }
    return (byte) slots[this.rng.nextInt() % 12];
  }

  static byte getState(final BoardScreen screen) {
    return screen.state;
  }

  static byte getSecondsTick(final BoardScreen tpBoardScreen) {
    return tpBoardScreen.elapsedSeconds;
  }

  /**
   * Returns the old value and then increments it.
   */
  static byte nextSecond(final BoardScreen tpBoardScreen) {
    return tpBoardScreen.elapsedSeconds++;
  }

  static void dropPieceOf(final BoardScreen tpBoardScreen) {
    tpBoardScreen.dropPiece();
  }

  static int nextCounter(final BoardScreen tpBoardScreen) {
    return tpBoardScreen.counter++;
  }

  /**
   * Advances the state machine one tick. It returns false while an animation or resolution is in
   * progress. It returns true once a new piece is ready (state 0), or when the state has no case
   * here, as in 0 and 6.
   */
  static boolean update(final BoardScreen tpBoardScreen) {
    final boolean result = true;
    switch (tpBoardScreen.state) {
      case 1: {
        // The piece moves one unit per tick until it reaches spawnY, the head row.
        tpBoardScreen.fallY -= Tile2.unitSize;
        tpBoardScreen.fallRenderY = MathUtil.toInt(MathUtil.mul(tpBoardScreen.fallY, unitScale));
        boolean settled = false;
        // On arrival the head row's tile in the aimed column and every tile joined to it by
        // same-colour edges, across rows, take the piece's colour.
        if (tpBoardScreen.fallY <= tpBoardScreen.spawnY) {
          tpBoardScreen.fallY = tpBoardScreen.spawnY;
          settled = true;
          ListNode rows;
          if ((rows = (ListNode) tpBoardScreen.rowQueue.getHead()) != null) {
            Tile2 anchor;
            final byte fromColor = (anchor = rows.items[tpBoardScreen.cursorColumn]).color;
            final byte toColor = tpBoardScreen.nextPiece.color;
            if (fromColor != toColor) {
              // Neighbours are recoloured as they are queued, so none is queued twice. Because
              // fromColor differs from toColor, the fill ends.
              final Vector stack = new Vector(64);
              stack.addElement(anchor);
              while (!stack.isEmpty()) {
                Tile2 current;
                if ((current = (Tile2) stack.firstElement()).color == fromColor) {
                  current.color = toColor;
                }
                stack.removeElement(current);
                ListNode owner;
                final Tile2[] cells = (owner = current.owner).items;
                Tile2 neighbour;
                if (current.type - 1 >= 0 && (neighbour = cells[current.type - 1]).color == fromColor) {
                  neighbour.color = toColor;
                  stack.addElement(neighbour);
                }
                if (current.type + 1 < 10 && (neighbour = cells[current.type + 1]).color == fromColor) {
                  neighbour.color = toColor;
                  stack.addElement(neighbour);
                }
                ListNode sibling;
                if ((sibling = owner.next) != null && (neighbour = sibling.items[current.type]).color == fromColor) {
                  neighbour.color = toColor;
                  stack.addElement(neighbour);
                }
                if ((sibling = owner.previous) != null && (neighbour = sibling.items[current.type]).color == fromColor) {
                  neighbour.color = toColor;
                  stack.addElement(neighbour);
                }
              }
            }
          }
        }
        if (!settled) {
          tpBoardScreen.state = 1;
          return false;
        }
        // Falls through so matches are resolved in the same tick.
        tpBoardScreen.state = 2;
      }
      case 2: {
        final boolean matched = tpBoardScreen.resolveMatches();
        // Nothing changed: the clock restarts, one sequence colour joins the end of the preview,
        // and its front becomes the piece to fire. The preview keeps its length, and with
        // startPieces 0 the new piece is fired at once.
        if (!matched) {
          tpBoardScreen.elapsedSeconds = 0;
          tpBoardScreen.secondTimer = new CountdownTask(tpBoardScreen);
          if (tpBoardScreen.timer != null) {
            tpBoardScreen.timer.schedule(tpBoardScreen.secondTimer, 1000L, 1000L);
          }
          final Tile2 next = new Tile2();
          final Tile2 tile = next;
          final int sequenceIndex = tpBoardScreen.sequenceIndex;
          final byte b = tpBoardScreen.sequence[sequenceIndex];
          tile.color = b;
          final BoardScreen boardScreen = tpBoardScreen;
          int sequenceIndex2 = boardScreen.sequenceIndex;
          ++sequenceIndex2;
          boardScreen.sequenceIndex = ((sequenceIndex2 < 100) ? sequenceIndex2 : 0);
          tpBoardScreen.nextPieces.addElement(next);
          tpBoardScreen.nextPiece = (Tile2) tpBoardScreen.nextPieces.firstElement();
          tpBoardScreen.nextPieces.removeElement(tpBoardScreen.nextPiece);
          tpBoardScreen.fallY = tpBoardScreen.startY;
          tpBoardScreen.fallRenderY = tpBoardScreen.startPixelY;
          tpBoardScreen.state = 0;
          return true;
        }
        // Falls through into the clearing phase.
        tpBoardScreen.state = 3;
      }
      case 3: {
        final boolean colorsDone = tpBoardScreen.clearMatches();
        final boolean refilled = tpBoardScreen.clearFullRows();
        // Both animations must finish before new rows are added and slid in.
        if (colorsDone && refilled) {
          tpBoardScreen.state = 4;
          tpBoardScreen.fillRows();
          tpBoardScreen.hasMatches = false;
          tpBoardScreen.hasFullRows = false;
          return false;
        }
        return false;
      }
      case 4: {
        final boolean advanced = tpBoardScreen.advanceRows();
        if (advanced) {
          return false;
        }
        // Once rows stop moving, bonus tiles in the head row are replaced. If there were none, the
        // board is resolved again.
        if (!tpBoardScreen.replaceMatches()) {
          tpBoardScreen.state = 2;
          return false;
        }
        tpBoardScreen.repaint();
        tpBoardScreen.state = 5;
        // the replaced tiles start moving in the same tick
      }
      case 5: {
        // The replaced tiles move down a quarter cell per tick until they reach the piece start,
        // then matching resumes.
        if (tpBoardScreen.clearingRow.slotIndex < tpBoardScreen.startPixelY) {
          final ListNode clearingRow = tpBoardScreen.clearingRow;
          clearingRow.slotIndex += Tile2.quarterCellSize;
          return false;
        }
        tpBoardScreen.clearingRow = null;
        tpBoardScreen.state = 2;
        return false;
      }
    }
    return result;
  }

  static boolean isReshuffleRequested(final BoardScreen tpBoardScreen) {
    return tpBoardScreen.reshuffleRequested;
  }

  /**
   * Recolours every non-bonus tile with fresh draws, so matchableTiles stays valid. It consumes
   * rng draws and so shifts every later colour.
   */
  static void reshuffleTiles(final BoardScreen tpBoardScreen) {
    tpBoardScreen.reshuffleRequested = false;
    ListNode row = (ListNode) tpBoardScreen.rowQueue.getHead();
    while (row != null) {
      final Tile2[] cells = row.items;
      for (byte i = 0; i < 10; ++i) {
        if (cells[i].color != 6) {
          cells[i].color = tpBoardScreen.nextRandom();
        }
      }
      row = row.previous;
    }
  }

  /**
   * Sets state 2, resolve, whatever the argument, and returns it.
   */
  static byte setStateWait(final BoardScreen boardScreen, final byte state) {
    return boardScreen.state = 2;
  }

  static boolean isStateDirty(final BoardScreen tpBoardScreen) {
    return tpBoardScreen.dirty;
  }

  /**
   * Sends the four state ints as a type 7 message and clears dirty until hits or shots change
   * again.
   */
  static void sendState(final BoardScreen boardScreen) {
    int off = boardScreen.payloadOffset;
    off = boardScreen.writeState(boardScreen.sendBuffer, off);
    boardScreen.sendByte((byte) 7, off);
    boardScreen.dirty = false;
  }

  static int getHits(final BoardScreen tpBoardScreen) {
    return tpBoardScreen.hitsLeft;
  }

  static org.kalmeo.kuix.core.a getMenu(final BoardScreen tpBoardScreen) {
    return tpBoardScreen.kuixCanvas;
  }
}
