package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.nordetec.MainMidlet;

/**
 * Head-to-head duel mode - the player and a remote opponent race through
 * a grid of arithmetic problems in sync over the session link.
 */
public final class DuelScreen extends GameScreen implements Action {

    /**
     * Upper bound for penaltyRate: a tough value of 12 gives penalty 0, and each point below
     * adds half a point.
     */
    private static final int PENALTY_TOUGHNESS = 12;

    private static final int ARROW_UP_X = GameScreen.scaleWidth(144);
    private static final int ARROW_UP_Y = GameScreen.scaleWidth(424);
    private static final int ARROW_DOWN_Y = GameScreen.scaleWidth(584);
    private static final int LEFT_ARROW_X = GameScreen.scaleWidth(32);
    private static final int RIGHT_ARROW_X = GameScreen.scaleWidth(352);
    private static final int SIDE_ARROW_Y = GameScreen.scaleWidth(480);
    private static final int LEFT_DIGITS_X = GameScreen.scaleWidth(240);
    private static final int LEFT_DIGITS_Y = GameScreen.scaleWidth(472);
    private static final int BOTTOM_DIGITS_Y = GameScreen.scaleWidth(584);
    private static final int MID_DIGITS_X = GameScreen.scaleWidth(128);
    private static final int RIGHT_DIGITS_X = GameScreen.scaleWidth(352);
    private static final int BOTTOM_ROW_Y = GameScreen.scaleWidth(528);

    private static final int HIT_WIDTH = GameScreen.scaleWidth(128);
    private static final int HIT_HEIGHT = GameScreen.scaleWidth(112);
    private static final int HIT_X_BUTTON = GameScreen.scaleWidth(176);
    private static final int HIT_Y_TOP = GameScreen.scaleWidth(416);
    private static final int HIT_Y_BOTTOM = GameScreen.scaleWidth(528);
    private static final int HIT_X_LEFT = GameScreen.scaleWidth(48);
    private static final int HIT_X_RIGHT = GameScreen.scaleWidth(304);
    private static final int HIT_Y = GameScreen.scaleWidth(472);

    private static final int PANEL_BOTTOM = GameScreen.scaleWidth(416);
    /**
     * One row's height. Rows are drawn STEP apart and each row transition scrolls by exactly one
     * STEP.
     */
    private static final int STEP = MathUtil.toFixed(128);
    private static final int INIT_OFFSET = MathUtil.toFixed(-48);
    private static final int ROW_OFFSET = INIT_OFFSET + STEP;
    /**
     * Starting scroll offset, two STEPs below INIT_OFFSET, so the first transition ends at
     * ROW_OFFSET without dropping a row.
     */
    private static final int SCROLL_START = ROW_OFFSET + STEP;

    /**
     * Row slide length in milliseconds, measured against currentTimeMillis deltas in execute.
     */
    private static final int ANIM_DURATION = 120;
    private static final int PHASE_LOBBY = 0;
    private static final int PHASE_PLAYING = 1;
    /**
     * paint and execute switch on the literals 0, 1 and 3, so these values must stay in step with
     * those cases.
     */
    private static final int PHASE_DONE = 3;

    private static final int SKIP_X = GameScreen.scaleWidth(416);
    private static final int SKIP_Y = GameScreen.scaleWidth(422);
    private static final int SKIP_PAD_Y = GameScreen.scaleWidth(6);
    private static final int SKIP_PAD_X = GameScreen.scaleWidth(12);
    /**
     * Frame bar width is twice the scaled base thickness.
     */
    private static final int BAR_THICKNESS = GameScreen.scaleWidth(4) << 1;
    private static final int BOX_LEFT = GameScreen.scaleWidth(56);
    private static final int BOX_TOP = GameScreen.scaleWidth(140);
    private static final int BOX_RIGHT = GameScreen.scaleWidth(416);
    private static final int BOX_BOTTOM = GameScreen.scaleWidth(268);
    private static final int MARGIN = GameScreen.scaleWidth(8);

    /** Big background panel. */
    private final Image backgroundImage;
    /** Sheet containing the arrow glyphs. */
    private final Image arrowsImage;
    /** Large digits used by the countdown overlay and the problem rows. */
    private final Image largeDigitsImage;
    /** Prebuilt timer widget image. */
    private final Image timerImage;
    /** The "skip row" button glyph. */
    private final Image skipImage;

    /** Small digit set used for the selectable answer cells. */
    private final RecordStoreHelper smallDigits;
    /** Regular digit set used for the timer text. */
    private final RecordStoreHelper digits;

    // --- phase ----------------------------------------------------------
    /** Current phase: lobby / playing / done. */
    private int state;

    /** Set while the screen is active; the worker drops this task once it is cleared. */
    private boolean running;

    /** Repaint flag. */
    private boolean dirty;

    /** Time when the countdown started. */
    private long startTime;

    /** Countdown seconds remaining before play starts. */
    private int countdown;

    /** Head of the problem list. */
    private ArithmeticQuestionView firstRow;

    /** Cursor into the list - the row currently accepting answers. */
    private ArithmeticQuestionView currentRow;

    /** PRNG used to generate the next row's values. */
    private XorShiftRandom random;

    /** Index of the current row. */
    private int rowIndex = 0;

    // --- input handling -------------------------------------------------
    /** Bitfield of inputs pressed since the last execute tick. */
    private int inputFlags;

    /** Last countdown value drawn to the timer widget. */
    private int lastSeconds = -1;
    /**
     * Two-character buffer filled by formatTwoDigits for the seconds readout.
     */
    private char[] timerChars = new char[2];
    /** Wall-clock at playing start. */
    private long roundStart;
    /** Wall-clock at the previous execute tick. */
    private long lastTick;
    /** Elapsed milliseconds since roundStart. */
    private int elapsed;
    /** Title shown during the countdown. */
    private String readyText = org.kalmeo.kuix.core.f.a_14("GET_READY");

    // --- animation state ------------------------------------------------
    /** Set at the start of a row transition. */
    private boolean animating;
    /** Animation start timestamp. */
    private long animStart;

    /**
     * Scroll offset when the current transition started; the slide interpolates from here.
     */
    private int animFrom;
    /** Total scroll distance of the transition. */
    private int animDelta;

    /** Current scroll offset. */
    private int scrollOffset = 0;

    // --- scoring --------------------------------------------------------
    private final ProgressPanel playerA, playerB;

    /** Guards parallel score packet application. */
    private final Object lock = new Object();

    /** Kind of the last generated problem. */
    private int lastKind = -1;

    public DuelScreen(PlayerState playerState, ByteSink sink, User localUser, User remoteUser, long seed, long otherSeed, boolean useFirstSeed, byte mode, AbstractScreen parent) throws IOException {
        super(playerState, sink, GameMode.fromCode((byte) 105), localUser, remoteUser, seed, otherSeed, useFirstSeed, mode, parent);

        // Crop the playfield panel out of the background sheet.
        Image background = Image.createImage("/grf_bg.png");
        // Keeps a PANEL_BOTTOM-tall strip starting scaleWidth(32) down the sheet. Its height is
        // where paint starts the black fill below the panel.
        this.backgroundImage = Image.createImage(background, 0, scaleWidth(32), background.getWidth(), PANEL_BOTTOM, 0);

        // Load the arrow pad sheet.
        this.arrowsImage = Image.createImage("/g6_arrows.png");

        Image smallDigitsSheet = Image.createImage("/r_s_digits.png");
        smallDigits = new RecordStoreHelper(smallDigitsSheet, 10);

        this.largeDigitsImage = Image.createImage("/r_l_digits.png");
        this.digits = new RecordStoreHelper(Image.createImage("/digits.png"));

        // Timer widget: clock icon followed by two digits.
        Image timerIcon = Image.createImage("/timer.png");
        // Width fits the icon plus two digit glyphs with padding on both sides; the digits are
        // later drawn right-aligned against the far padding.
        timerImage = Image.createImage(2 * padding + 2 * digits.getGlyphWidth() + timerIcon.getWidth(), hudHeight);
        Graphics timerGraphics;
        (timerGraphics = timerImage.getGraphics()).setColor(0);
        timerGraphics.fillRect(0, 0, timerImage.getWidth(), timerImage.getHeight());
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        timerGraphics.drawImage(timerIcon, padding, smallPadding, 20);

        this.skipImage = Image.createImage("/g6_skip.png");

        // Result panels for the local and the remote player.
        this.playerA = new ProgressPanel(this, localUser.getNickname(), penaltyRate(localUser.getActiveHead()), maxSkips(localUser.getActiveHead()));
        this.playerB = new ProgressPanel(this, remoteUser.getNickname(), penaltyRate(remoteUser.getActiveHead()), maxSkips(remoteUser.getActiveHead()));

        // Both sides seed the row generator with the same value.
        long rowSeed = useFirstSeed ? seed : otherSeed;
        // Only the low 32 bits of the seed reach the generator. createRow draws the same number of
        // values whatever its count, so row values depend only on the seed and the row order, not
        // on the local cell count.
        this.random = new XorShiftRandom((int) rowSeed);

        setState(PHASE_LOBBY);
    }

    // --- helpers ---------------------------------------------------------

    /**
     * Half of the head's swift value.
     */
    private static int maxSkips(CharacterHead head) {
        return (int) Math.ceil(head.getSwift() / 2);
    }

    /**
     * Penalty per incorrect answer, derived from the head's tough value.
     */
    private static float penaltyRate(CharacterHead info) {
        // Example: tough 4 gives (12 - 4) / 2 = 4.0; tough 5 gives 3.5.
        return (PENALTY_TOUGHNESS - info.getTough()) / 2.0F;
    }

    // --- phase transitions ----------------------------------------------

    /**
     * Redraw the seconds readout if the value changed.
     */
    private void updateTimer(int seconds) {
        // lastSeconds starts at -1, so the first call always draws.
        if (lastSeconds != seconds) {
            lastSeconds = seconds;

            // Render the value into the char buffer and blit it over the widget.
            RecordStoreHelper.formatTwoDigits(seconds, timerChars);
            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the two digits end padding pixels
            // from the widget's right edge.
            digits.drawText(timerImage.getGraphics(), timerImage.getWidth() - padding, smallPadding, 24, timerChars);
        }
    }

    /**
     * Switch to the requested phase
     */
    private void setState(int newState) {
        switch (newState) {
            case PHASE_LOBBY:
                this.startTime = MainMidlet.currentTimeMillis();
                this.countdown = 3;

                // Rows whose index is below the head's clever value get three answer cells; later
                // rows get four. Two rows exist from the start: the current one and the next.
                this.firstRow = this.currentRow = createRow(hasRow(rowIndex) ? 3 : 4);
                this.firstRow.next = createRow(hasRow(rowIndex + 1) ? 3 : 4);

                scrollOffset = SCROLL_START;
                inputFlags = 0;

                // Show the full round time before any input is allowed.
                updateTimer(60);
                // Resets the local skip count.
                playerA.skipsUsed = 0;
                // Same tick sound that execute plays for each later countdown second.
                playSound(77);

                break;

            case PHASE_PLAYING:
                roundStart = MainMidlet.currentTimeMillis();
                // Starting lastTick at roundStart lets the first tick's backwards-clock check
                // compare against the round start.
                lastTick = roundStart;
                break;

            case PHASE_DONE:
                // This block and onDataReceived each finalise one side and then test the other
                // side's ready flag under the same lock, so the two checks cannot interleave.
                synchronized (lock) {
                    playerA.computeValues();
                    // Send our final result to the opponent.
                    int offset = ByteUtil.writeShort(sendBuffer, payloadOffset, playerA.correct);
                    offset = ByteUtil.writeShort(sendBuffer, offset, playerA.incorrect);
                    sendBuffer[offset++] = playerA.skipsUsed;
                    sendByte((byte) 1, offset);

                    // The opponent's result already arrived, so the outcome can be settled.
                    if (playerB.ready) checkWinner();

                    break;
                }

        }

        // The phase is stored after its setup runs, so in the done branch the result is sent while
        // state still holds the previous phase.
        state = newState;
        dirty = true;

    }


    /**
     * Decide the winner once both results are known and show the outcome.
     */
    private void checkWinner() {
        // Once closing is set, a further call returns without showing another outcome.
        if (closing) return;

        boolean bigWin = false;
        boolean won;
        // Ranking: the higher score wins. On a tie, fewer wrong answers wins, then fewer skips.
        if (playerA.score == playerB.score) {
            if (playerA.incorrect == playerB.incorrect) {
                if (playerA.skipsUsed == playerB.skipsUsed) {
                    won = !firstSide;
                } else {
                    won = playerA.skipsUsed < playerB.skipsUsed;
                }
            } else {
                won = playerA.incorrect < playerB.incorrect;
            }
        } else {
            won = playerA.score > playerB.score;
            // A big win needs a margin of at least 50, for example 120 against 65.
            bigWin = playerA.score - playerB.score >= 50.0F;
        }

        exitWithMessage(false, org.kalmeo.kuix.core.f.a_14(won ? "YOU_WON" : "YOU_LOST"), won, bigWin, (byte) 1);
    }

    /**
     * Slide the grid up by one row and switch to a new tail slot.
     */
    private void advanceRow() {
        rowIndex++;
        this.animating = true;
        this.animStart = MainMidlet.currentTimeMillis();
        // Example: from SCROLL_START the first slide ends at ROW_OFFSET and keeps all rows. Each
        // later slide ends at INIT_OFFSET; when that is negative, execute adds STEP back and drops
        // the head row, so the offset settles at ROW_OFFSET again.
        this.animFrom = scrollOffset;
        // Height of one row.
        this.animDelta = -STEP;

        // The list holds at most the previous, current and next rows: the cursor moves on here and
        // a new tail is appended, while execute trims the head once the slide ends.
        currentRow = this.currentRow.next;

        // rowIndex now names the new current row, so the tail gets the cell count for rowIndex +
        // 1.
        currentRow.next = createRow(this.hasRow(rowIndex + 1) ? 3 : 4);

        this.dirty = true;
    }

    // --- GameScreen overrides -------------------------------------------

    public final void paint(Graphics g) {
        switch (state) {
            case 0: {
                clearBackground(g);

                // Countdown title and digit centered on the canvas.
                int digit = countdown;
                Font font = UiUtil.fontLargeBold;
                int gap = font.getHeight() / 2;
                // Centres the title, a half-line gap and one digit vertically as a single block.
                int top = (getHeight() - (font.getHeight() + gap + ArithmeticQuestionView.DIGIT_HEIGHT)) / 2;
                // 0xFFFFFF, white.
                g.setColor(16777215);
                g.setFont(font);
                // Anchor 17 is Graphics.TOP | Graphics.HCENTER.
                g.drawString(readyText, centerX, top, 17);
                int digitY = top + (font.getHeight() + gap);

                // Picks the countdown glyph by column; for example, countdown 2 reads from x = 2 *
                // DIGIT_WIDTH.
                g.drawRegion(largeDigitsImage, digit * ArithmeticQuestionView.DIGIT_WIDTH, 0, ArithmeticQuestionView.DIGIT_WIDTH, ArithmeticQuestionView.DIGIT_HEIGHT, 0, centerX, digitY, 17);
                return;
            }
            case 1: {
                g.drawImage(backgroundImage, 0, 0, 20);
                g.setColor(0);
                g.fillRect(0, backgroundImage.getHeight(), this.getWidth(), this.getHeight() - backgroundImage.getHeight());

                // Clips rows to the panel so scrolled rows do not spill over the arrow pad below
                // PANEL_BOTTOM.
                g.setClip(0, 0, 240, PANEL_BOTTOM);
                int rowY = scrollOffset;
                ArithmeticQuestionView row;
                if ((row = firstRow) != null) do {
                    // Rows sit STEP apart from scrollOffset downward and are converted with
                    // unscaleWidth at draw time.
                    row.paint(g, unscaleWidth(rowY));
                    rowY += STEP;
                } while ((row = row.next) != null);

                // Frame around the current problem row.
                int boxWidth = BOX_RIGHT - BOX_LEFT;
                int boxHeight = BOX_BOTTOM - BOX_TOP;
                // 0xFF9900, orange.
                g.setColor(16750848);
                g.fillRect(BOX_LEFT, BOX_TOP, boxWidth, BAR_THICKNESS);
                g.fillRect(BOX_LEFT + BAR_THICKNESS, BOX_BOTTOM, boxWidth, BAR_THICKNESS);
                g.fillRect(BOX_LEFT, BOX_TOP + BAR_THICKNESS, BAR_THICKNESS, boxHeight);
                g.fillRect(BOX_RIGHT, BOX_TOP, BAR_THICKNESS, boxHeight);
                // Restores a 240x320 clip before the pad and timer are drawn.
                g.setClip(0, 0, 240, 320);

                int width = arrowsImage.getWidth();
                // The sheet holds a square side arrow half the sheet width wide at the top. Below
                // it is a full-width strip, a quarter of the width tall, for the up arrow.
                g.drawRegion(arrowsImage, 0, width >> 1, width, width >> 2, 0, ARROW_UP_X, ARROW_UP_Y, 20);

                g.drawRegion(arrowsImage, 0, 0, width >> 1, width >> 1, 0, LEFT_ARROW_X, SIDE_ARROW_Y, 20);

                // Transform 2 is Sprite.TRANS_MIRROR, so the right arrow is the left arrow
                // flipped.
                g.drawRegion(arrowsImage, 0, 0, width >> 1, width >> 1, 2, RIGHT_ARROW_X, SIDE_ARROW_Y, 20);

                if (!lacksFourthSlot()) {
                    // Transform 3 is Sprite.TRANS_ROT180, so the down arrow is the up arrow turned
                    // over.
                    g.drawRegion(arrowsImage, 0, width >> 1, width, width >> 2, 3, ARROW_UP_X, ARROW_DOWN_Y, 20);
                }

                if (currentRow != null) {
                    // Top answer cell.
                    smallDigits.drawNumber(g, LEFT_DIGITS_X, LEFT_DIGITS_Y, 3, currentRow.results[0]);
                    // Left and right answer cells.
                    smallDigits.drawNumber(g, MID_DIGITS_X, BOTTOM_ROW_Y, 3, currentRow.results[1]);
                    smallDigits.drawNumber(g, RIGHT_DIGITS_X, BOTTOM_ROW_Y, 3, currentRow.results[2]);

                    // Bottom answer cell, drawn under the same condition as its arrow.
                    if (!lacksFourthSlot()) {
                        smallDigits.drawNumber(g, LEFT_DIGITS_X, BOTTOM_DIGITS_Y, 3, currentRow.results[3]);
                    }
                }

                g.drawImage(timerImage, 0, 0, 20);

                // Skip-row button shown while skips remain and no row is sliding.
                if (playerA.skipsUsed < playerA.maxSkips && !animating) {
                    g.drawImage(skipImage, SKIP_X, SKIP_Y, 20);
                    return;
                }

                break;
            }
            case 3: {
                clearBackground(g);
                int footer = exitButton.getWidth();
                // Two result panels - the local player above and the opponent below.
                playerA.paint(g, MARGIN, MARGIN, 240 - (MARGIN << 1), centerY - (MARGIN << 1) - footer / 2, centerX, centerY - footer / 2 >> 1);

                playerB.paint(g, MARGIN, centerY + MARGIN - footer / 2, 240 - (MARGIN << 1), centerY - (MARGIN << 1) - footer / 2, centerX, centerY - footer / 2 + (centerY >> 1));
                break;
            }

        }
    }

    /**
     * Clear area
     */
    private void clearBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * True while the given row index is below the head's clever value; such rows get three answer cells.
     */
    private boolean hasRow(int index) {
        CharacterHead head;
        // Example: clever 5 makes rows 0 to 4 three-cell rows and row 5 onward four-cell rows.
        if (index < (head = localPlayer.getActiveHead()).getClever()) return true;
        else return false;
    }

    /**
     * True when the current row does not have exactly four answer cells.
     */
    private boolean lacksFourthSlot() {
        // With no current row this returns false, the same as for a four-cell row.
        if (currentRow != null) {
            if (currentRow.results.length != 4) {
                return true;
            }
            return false;
        }

        return false;
    }

    // --- opponent packet parser -----------------------------------------

    public final void onDataReceived(int type, byte[] data, int length) {
        switch (type) {
            case 1: {
                // Reading starts at offset 1; the byte at index 0 is not read.
                int offset = 1;

                synchronized (lock) {
                    playerB.correct = ByteUtil.readShort(data, offset);
                    offset += ByteUtil.shortSize;

                    playerB.incorrect = ByteUtil.readShort(data, offset);
                    offset += ByteUtil.shortSize;

                    // Skips used by the opponent.
                    playerB.skipsUsed = data[offset];

                    playerB.computeValues();

                    // Our own result is already final, so the match can be decided.
                    if (playerA.ready) {
                        this.checkWinner();
                    }
                }

                this.dirty = true;
                break;
            }

        }
    }


    /**
     * Clearing running flips the value execute returns.
     */
    protected final void cancelTimers() {
        this.running = false;
        super.cancelTimers();
    }

    public final void onFinish() {
        super.onFinish();
        // Set before queuing so the first execute already sees the screen as active.
        this.running = true;
        WorkerQueue.INSTANCE.addTask(this);
    }

    public final void onPause() {
        super.onPause();
    }

    // --- invoked by WorkerQueue: drives countdown + timer -----------------

    public final boolean execute() {
        switch (state) {

            case 0: {
                // Whole seconds left of the three-second countdown; for example, 1500 ms elapsed
                // gives 2. Integer division makes each value last a full second. A late tick
                // still stops at 0, so the round starts and the glyph stays on the strip.
                int remaining = Math.max(0, (int) (3L - (MainMidlet.currentTimeMillis() - startTime) / 1000L));
                // Only a drop acts, so each tick sound plays once per second.
                if (remaining < countdown) {
                    countdown = remaining;
                    if (countdown == 0) {
                        playSound(76);
                        setState(1);
                    } else {
                        playSound(77);
                    }

                    dirty = true;
                }
                break;
            }
            case 1: {
                long now = MainMidlet.currentTimeMillis();
                elapsed = (int) (now - roundStart);

                // Clock went backwards - treat the round as over.
                if (now < lastTick) {
                    // Forces the seconds below to 0, ending the round on this tick.
                    elapsed = 60000;
                }

                // Seconds left in the round.
                int seconds = Math.max(0, 60 - elapsed / 1000);
                // Only a drop redraws. Once lastSeconds is 0, the switch to done cannot fire
                // twice.
                if (seconds < lastSeconds) {
                    updateTimer(seconds);

                    if (seconds == 0) setState(3);

                    dirty = true;
                }

                lastTick = now;

                // Advance the row animator instead of reading inputs.
                if (this.animating) {
                    // Input is neither read nor cleared during a slide, so presses made meanwhile
                    // apply to the next row once it ends.
                    int animTime = (int) (MainMidlet.currentTimeMillis() - animStart);

                    // Linear slide; for example, 60 of 120 ms gives half of animDelta.
                    this.scrollOffset = animFrom + ((animDelta * animTime) / ANIM_DURATION);

                    // Once the row has scrolled out, drop it from the list head.
                    if (animTime >= ANIM_DURATION) {
                        // Snaps to the exact end, since the last tick usually overshoots
                        // ANIM_DURATION.
                        scrollOffset = animFrom + animDelta;

                        // A negative offset means the head row has fully left the panel. Adding
                        // STEP back while dropping the head keeps the remaining rows in place.
                        if (this.scrollOffset < 0) {
                            scrollOffset += STEP;
                            firstRow = firstRow.next;
                        }

                        this.animating = false;
                    }

                    this.dirty = true;
                } else {

                    // Resolve the chosen answer cell.
                    int choice = -1;
                    // Only one input per tick is used, in this order: top, left, right, bottom
                    // cell, then skip. The rest are cleared below.
                    if ((inputFlags & 4) != 0) {
                        choice = 0;
                    } else if ((inputFlags & 1) != 0) {
                        choice = 1;
                    } else if ((inputFlags & 2) != 0) {
                        choice = 2;
                    } else if ((inputFlags & 8) != 0) {
                        // The bottom cell is accepted only on four-cell rows.
                        if (!lacksFourthSlot()) {
                            choice = 3;
                        }
                    } else if ((inputFlags & 0x10) != 0) {
                        // Skip-row is only permitted while skips remain.
                        if (currentRow != null && playerA.skipsUsed < playerA.maxSkips) {
                            playerA.skipsUsed++;
                            advanceRow();
                            // The message argument is the skips still left; for example, maxSkips
                            // 3 with 1 used shows 2.
                            showMessage2(org.kalmeo.kuix.core.f.a("G105_SL", new String[]{String.valueOf(playerA.maxSkips - playerA.skipsUsed)}));
                        }
                    }

                    // Clears every pressed bit, including ones not acted on this tick.
                    inputFlags = 0;

                    if (choice != -1 && currentRow != null) {
                        boolean correct = currentRow.checkAnswer(currentRow.results[choice]);

                        if (correct) {
                            // checkWinner ranks fewer incorrect answers higher.
                            playerA.correct++;
                            playSound(81);
                        } else {
                            playerA.incorrect++;
                            playSound(79);
                            vibrateShort();
                        }

                        // The row moves on whether the answer was right or wrong.
                        advanceRow();
                    }

                    this.dirty = true;
                }

                break;
            }

        }

        if (this.dirty) {
            this.dirty = false;
            this.repaint();
            this.kuixCanvas.e();
        }

        // Returns false while running is set and true after cancelTimers clears it.
        if (!this.running) {
            return true;
        }

        return false;
    }

    /**
     * Keys translate directly into input bit flags consumed by execute.
     */
    protected final void onKeyAction(byte type, int key) {
        // Only type 10 events are read. Keys 1, 2, 5, 6 and 8 set the same bits as the top, left,
        // right and bottom cell zones and the skip zone.
        if (10 == type) {
            switch (key) {
                case 1: {
                    this.inputFlags |= 4;
                    break;
                }
                case 2: {
                    this.inputFlags |= 1;
                    break;
                }
                case 5: {
                    this.inputFlags |= 2;
                    break;
                }
                case 6: {
                    this.inputFlags |= 8;
                    break;
                }
                case 8: {
                    this.inputFlags |= 0x10;
                    break;
                }
            }
        }

    }

    /**
     * Hit-test the tap or click against the five touch zones.
     */
    protected final void onPointerAction(byte action, int x, int y) {
        if (20 == action) {
            // Skip is tested apart from the cell zones, so one tap can set both bits; execute then
            // acts on the cell, since cells come first there.
            if (isInside(x, y, SKIP_X - SKIP_PAD_X, SKIP_Y - SKIP_PAD_Y, skipImage.getWidth() + 2 * SKIP_PAD_X, skipImage.getHeight() + 2 * SKIP_PAD_Y)) {
                this.inputFlags |= 0x10;
            }

            // Cell zones are exclusive and tested in order: left, right, top, bottom.
            if (isInside(x, y, HIT_X_LEFT, HIT_Y, HIT_WIDTH, HIT_HEIGHT)) {
                this.inputFlags |= 1;
            } else if (isInside(x, y, HIT_X_RIGHT, HIT_Y, HIT_WIDTH, HIT_HEIGHT)) {
                this.inputFlags |= 2;
            } else if (isInside(x, y, HIT_X_BUTTON, HIT_Y_TOP, HIT_WIDTH, HIT_HEIGHT)) {
                this.inputFlags |= 4;
            } else {
                if (isInside(x, y, HIT_X_BUTTON, HIT_Y_BOTTOM, HIT_WIDTH, HIT_HEIGHT)) {
                    this.inputFlags |= 8;
                }
            }

        }

    }

    private static boolean isInside(int px, int py, int left, int top, int width, int height) {
        boolean inside = false;

        // Half-open test: the left and top edges are inside, the right and bottom edges outside.
        // For example, left 0 and width 10 accept x 9 but reject x 10.
        if (px >= left) {
            if (px < left + width) {
                if (py >= top) {
                    if (py < top + height) {
                        inside = true;
                    }
                }
            }
        }

        return inside;
    }

    // --- problem generator ----------------------------------------------

    /**
     * Generate a single arithmetic problem and its candidate answer list.
     */
    private ArithmeticQuestionView createRow(int count) {
        int left = 0;
        int right = 0;
        int answer = 0;
        int[] choices = new int[count];

        int kind;

        // Re-roll until we avoid repeating the last problem type back-to-back.
        do {
            // The same kind never comes twice in a row; lastKind starts at -1, so the first draw
            // always passes. Kinds: 0 add, 1 subtract, 2 multiply, 3 divide.
            kind = random.nextInt() % 4;
        } while (kind == lastKind);

        lastKind = kind;

        switch (kind) {
            case 0: {
                // a + b: both operands drawn from weighted size tiers.
                int tier = random.nextInt() % 100;
                int value = random.nextInt();
                // A tier below 2 zeroes the draw, which in the first tier still gives 1 as the
                // operand.
                if (tier < 2) {
                    value = 0;
                }
                if (tier < 80) {
                    left = value % 9 + 1;
                } else if (tier < 90) {
                    left = value % 20;
                } else if (tier < 96) {
                    left = value % 50;
                } else {
                    left = value % 100;
                }

                tier = random.nextInt() % 100;
                value = random.nextInt();
                if (tier < 2) value = 0;

                if (tier < 80) {
                    right = value % 9 + 1;
                } else if (tier < 90) {
                    right = value % 20;
                } else if (tier < 95) {
                    right = value % 50;
                } else {
                    right = value % 100;
                }

                // Keep the sum below 100.
                if (left + right > 99) {
                    right = 99 - left;
                }

                answer = left + right;
                break;
            }
            case 1: {
                // a - b: answer and subtrahend drawn first, the minuend is their sum.
                int tier = random.nextInt() % 100;
                int value = random.nextInt();
                if (tier < 2) {
                    value = 0;
                }
                if (tier < 80) {
                    answer = value % 9 + 1;
                } else if (tier < 90) {
                    answer = value % 20;
                } else if (tier < 96) {
                    answer = value % 50;
                } else {
                    answer = value % 100;
                }

                tier = random.nextInt() % 100;
                value = random.nextInt();
                if (tier < 2) {
                    value = 0;
                }
                if (tier < 80) {
                    right = value % 9 + 1;
                } else if (tier < 90) {
                    right = value % 20;
                } else if (tier < 95) {
                    right = value % 50;
                } else {
                    right = value % 100;
                }

                // Keep the minuend below 100.
                if (answer + right > 99) {
                    right = 99 - answer;
                }

                left = answer + right;
                break;
            }
            // a * b: single-digit times table.
            case 2:
                // For non-negative draws, left is 1 to 9 and right is 0 to 9, so the product is at
                // most 81.
                left = random.nextInt() % 9 + 1;
                right = random.nextInt() % 10;
                answer = left * right;
                break;
            case 3: {
                // a / b: quotient drawn first, the dividend stays below 100.
                int tier;
                if ((tier = random.nextInt() % 100) < 85) {
                    answer = random.nextInt() % 9 + 1;
                } else {
                    answer = random.nextInt() % 24 + 1;
                }

                // right is at most 99 / answer, so answer * right stays at most 99. For example,
                // answer 24 gives right 1 to 4 and a dividend up to 96.
                right = random.nextInt() % (99 / answer) + 1;
                left = answer * right;
                break;
            }
            default:
                break;
        }

        // Run of consecutive candidates that contains the answer.
        int first = Math.min(100 - choices.length, Math.max(0, answer - random.nextInt() % choices.length));
        for (int i = 0; i < choices.length; i++) {
            choices[i] = first + i;
        }

        // answer - first is the index of the correct candidate in choices.
        return new ArithmeticQuestionView(largeDigitsImage, left, right, choices, answer - first, kind);
    }

    /**
     * Accessor for the background image
     */
    static Image getBackgroundImage(DuelScreen g) {
        return g.backgroundImage;
    }
}
