/*
 * Runs a two-player table game screen with a puck, two mallets and a first-to-five score. The
 * constructor loads the sprites and places everything for the first round. The onFinish/onPause
 * pair toggles ready and queues countdownAction. Network messages go through onDataReceived:
 * opcode 1 carries the full body state plus pending flags, 2 carries the non-host's keys and
 * pointer, and 3 carries a point. The static accessors at the bottom expose the private state and
 * helpers, such as bounceOffWalls, sendState and endRound, to classes in the same package.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.nordetec.MainMidlet;

public final class TableScreen extends GameScreen {
   private static final int MARGIN                          = MathUtil.toFixed(8);
   private static final int GOAL_WIDTH                      = MathUtil.toFixed(152);
   private static final int LEFT_BOUND                      = MARGIN;
   private static final int RIGHT_BOUND                     = screenWidth - MARGIN;
   private static final int TOP_BOUND                       = MARGIN;
   private static final int BOTTOM_BOUND                    = screenHeight - MARGIN;
   /**
    * The six edges run one way round the table: up the left wall, rightwards along the top rails,
    * down the right wall and leftwards along the bottom rails. This keeps each edge's rightNormal
    * on the same side relative to the table.
    */
   private static final Edge LEFT_WALL                      = new Edge(LEFT_BOUND, BOTTOM_BOUND, LEFT_BOUND, TOP_BOUND);
   private static final Edge RIGHT_WALL                     = new Edge(RIGHT_BOUND, TOP_BOUND, RIGHT_BOUND, BOTTOM_BOUND);
   private static final Edge TOP_LEFT_RAIL                  = new Edge(LEFT_BOUND, TOP_BOUND, GOAL_WIDTH, TOP_BOUND);
   private static final Edge TOP_RIGHT_RAIL                 = new Edge(RIGHT_BOUND - GOAL_WIDTH, TOP_BOUND, RIGHT_BOUND, TOP_BOUND);
   private static final Edge BOTTOM_LEFT_RAIL               = new Edge(GOAL_WIDTH, BOTTOM_BOUND, LEFT_BOUND, BOTTOM_BOUND);
   private static final Edge BOTTOM_RIGHT_RAIL              = new Edge(RIGHT_BOUND, BOTTOM_BOUND, RIGHT_BOUND - GOAL_WIDTH, BOTTOM_BOUND);
   private static final int SCORE_X;
   private static final int SCORE_Y;
   private static final Point2 HOME_START                   = new Point2(halfScreenWidth, screenHeight - 2 * SteeringSprite.SPRITE_SIZE);
   private static final Point2 AWAY_START                   = new Point2(halfScreenWidth, 2 * SteeringSprite.SPRITE_SIZE);
   private static final Point2 DOWN_SERVE                   = new Point2(halfScreenWidth, halfScreenHeight + 3 * SpinningSprite.SPRITE_SIZE);
   private static final Point2 UP_SERVE                     = new Point2(halfScreenWidth, halfScreenHeight - 3 * SpinningSprite.SPRITE_SIZE);
   static {
      // Each edge is normalized once here, at class load. reflectOffWall reads wall.unit and
      // wall.rightNormal but never normalizes the wall itself.
      LEFT_WALL.normalize();
      RIGHT_WALL.normalize();
      TOP_LEFT_RAIL.normalize();
      TOP_RIGHT_RAIL.normalize();
      BOTTOM_LEFT_RAIL.normalize();
      BOTTOM_RIGHT_RAIL.normalize();
      SCORE_X = scaleWidth(80);
      SCORE_Y = scaleWidth(20);
      //noinspection ResultOfMethodCallIgnored
      Font.getFont(32, 0, 8);
   }

   private boolean  ready;
   private Sprite   tableSprite;
   private SpinningSprite  puck;
   private SteeringSprite malletGame;
   private SteeringSprite malletRemote;
   private byte     gamesWonLocal;
   private byte     gamesWonRemote;
   private Sprite   scoreLocal;
   private Sprite   scoreRemote;

   private int      inputFlags;
   /**
    * This field is written by onDataReceived and read through getRemoteFlags. Because it is
    * volatile, a write made on the receiving thread is seen by other threads.
    */
   private volatile int  inputFlagsRemote;

   private boolean  controlDragMode  = false;
   private boolean  opponentDragFlag = false;
   private Point2 fingerPosLocal     = new Point2();
   private Point2 fingerPosOpponent  = new Point2();
   /**
    * This field is overwritten by opcode 1, OR-ed into by addPendingFlags, and transmitted by
    * sendState.
    */
   private volatile int pendingInput;

   private boolean  serveFromTop     = false;
   private long     countdownMs;
   /**
    * This task is queued again on every onFinish.
    */
   private final Action    countdownAction   = new GameTickTask(this);
   private final String    title;
   private       int       opponentScoreVal;
   private       long      syncTimeMs;
   private       int       countdownTicks;

   public TableScreen(PlayerState state, ByteSink src, User local, User opponent, long localTime, long opponentTime, boolean isRecorded, byte objective, AbstractScreen origin) throws java.io.IOException {
      super(state, src, GameMode.fromCode((byte) 1), local, opponent, localTime, opponentTime, isRecorded, (byte) 1, origin);
      this.title = org.kalmeo.kuix.core.f.a_14("G1_PT");

      Image img;
      // The reference pixel sits at the image centre, so the rotation below turns the table about
      // its middle.
      this.tableSprite = new Sprite(img = Image.createImage("/g1_table.png"));
      this.tableSprite.defineReferencePixel(img.getWidth() / 2, img.getHeight() / 2);
      this.tableSprite.setRefPixelPosition(img.getWidth() / 2, img.getHeight() / 2);
      if (!isRecorded) {
         // Transform 3 is Sprite.TRANS_ROT180, which turns the table upside down when the game is
         // not recorded.
         this.tableSprite.setTransform(3);
         this.tableSprite.setPosition(0, 0);
      }

      // The mallet sheet holds two frames side by side. isRecorded decides which half goes to the
      // local mallet and which to the opponent's.
      Image spriteSheet = Image.createImage("/g1_mallet.png");
      int frameW = spriteSheet.getWidth() / 2;
      int frameH = spriteSheet.getHeight();
      Image leftHalf = Image.createImage(spriteSheet, 0, 0, frameW, frameH, 0);
      Image rightHalf = Image.createImage(spriteSheet, frameW, 0, frameW, frameH, 0);
      Image localLookDirection = isRecorded ? leftHalf : rightHalf;
      Image opponentLookDirection = isRecorded ? rightHalf : leftHalf;
      this.malletGame = new SteeringSprite(0, 0, localLookDirection, state.loadAccount().getActiveHead());
      this.malletRemote = new SteeringSprite(0, 0, opponentLookDirection, opponent.getActiveHead());
      this.puck = new SpinningSprite(halfScreenWidth, halfScreenHeight, Image.createImage("/g1_puck.png"));

      // The digit strip holds ten equal frames, and a score sprite's frame index equals the score
      // it shows.
      Image digits = Image.createImage("/b_digits.png");
      int digitW = digits.getWidth() / 10;
      int digitH = digits.getHeight();
      this.scoreLocal = new Sprite(digits, digitW, digitH);
      this.scoreRemote = new Sprite(digits, digitW, digitH);

      // When recorded, x is mirrored within a 240-wide area. The local score sits below centerY
      // and the remote score sits above it.
      this.scoreLocal.setPosition(isRecorded ? 240 - SCORE_X - digitW : SCORE_X, centerY + SCORE_Y);
      this.scoreRemote.setPosition(isRecorded ? 240 - SCORE_X - digitW : SCORE_X, centerY - SCORE_Y - digitH);

      this.gamesWonLocal = 0;
      this.gamesWonRemote = 0;
      this.ready = false;
      // The first serve follows isHost, and the body sprites are then updated once so their
      // initial positions take effect.
      this.resetRound(this.isHost);
      this.malletGame.updateSprite();
      this.malletRemote.updateSprite();
      this.puck.updateSprite();
   }

   public final void onPause() {
      this.ready = false;
      super.onPause();
   }

   /**
    * super.onFinish runs before ready is set and the start time is taken, and the tick task is
    * queued last so it sees both values.
    */
   public final void onFinish() {
      super.onFinish();
      this.ready = true;
      this.syncTimeMs = MainMidlet.currentTimeMillis();
      WorkerQueue.INSTANCE.addTask(this.countdownAction);
   }

   public final void onDataReceived(int opcode, byte[] payload, int offset) {
      switch (opcode) {
         case 1:
            // Reading starts at index 1, after the opcode byte. The sender writes its own mallet
            // first (see sendState), so that mallet is read into malletRemote. Each body is then
            // mirrored into this side's orientation, and the trailing int replaces pendingInput.
            int cursor = this.malletRemote.readState(payload, 1);
            cursor = this.malletGame.readState(payload, cursor);
            cursor = this.puck.readState(payload, cursor);
            this.malletRemote.mirror(screenWidth, screenHeight);
            this.malletGame.mirror(screenWidth, screenHeight);
            this.puck.mirror(screenWidth, screenHeight);
            this.pendingInput = ByteUtil.readIntLE(payload, cursor);
            break;
         case 2:
            // The layout matches sendLocalInput: an int of flags, a drag boolean, and a finger
            // position that is present only when the boolean is true.
            this.inputFlagsRemote = ByteUtil.readIntLE(payload, 1);
            int opCursor = 1 + ByteUtil.intSize;
            this.opponentDragFlag = ByteUtil.readBoolean(payload, opCursor);
            if (this.opponentDragFlag) {
               opCursor += ByteUtil.boolSize;
               this.fingerPosOpponent.read(payload, opCursor);
            }
            break;
         case 3:
            // True is recorded as an opponent point and false as a local point, so each message
            // scores exactly one side.
            boolean remotePoint = ByteUtil.readBoolean(payload, 1);
            this.onRoundEnd(!remotePoint, remotePoint);
      }
   }

   /**
    * The finger position is appended only while dragging, which keeps the message layout in step
    * with the opcode 2 reader.
    */
   private void sendLocalInput() {
      int cursor = this.payloadOffset;
      cursor = ByteUtil.writeInt(this.sendBuffer, cursor, this.inputFlags);
      cursor = ByteUtil.writeBoolean(this.sendBuffer, cursor, this.controlDragMode);
      if (this.controlDragMode) {
         cursor = this.fingerPosLocal.write(this.sendBuffer, cursor);
      }
      this.sendByte((byte) 2, cursor);
   }

   public final void onKeyAction(byte type, int keyCode) {
      // Only the non-host sends key state. Type 10 sets a bit and type 11 clears it. For example,
      // pressing keys 1 and 5 gives flags 64|4=68, and releasing key 1 leaves 4. Other key codes
      // change nothing but still trigger a send.
      if (!this.isHost) {
         if (10 == type) {
            switch (keyCode) {
               case 1:
                  this.inputFlags |= 64;
                  break;
               case 2:
                  this.inputFlags |= 32;
                  break;
               case 5:
                  this.inputFlags |= 4;
                  break;
               case 6:
                  this.inputFlags |= 2;
            }
            this.sendLocalInput();
         } else if (11 == type) {
            switch (keyCode) {
               case 1:
                  this.inputFlags &= ~64;
                  break;
               case 2:
                  this.inputFlags &= ~32;
                  break;
               case 5:
                  this.inputFlags &= ~4;
                  break;
               case 6:
                  this.inputFlags &= ~2;
            }
            this.sendLocalInput();
         }
      }
   }

   public final void onPointerAction(byte action, int localX, int localY) {
      switch (action) {
         case 20:
         case 22:
            // The pointer coordinates are multiplied by scaledWidth into the same units as the
            // table bounds. Actions 20 and 22 start or continue a drag, and 21 and 23 end it.
            this.fingerPosLocal.set(localX * scaledWidth, localY * scaledWidth);
            this.controlDragMode = true;
            break;
         case 21:
         case 23:
            this.controlDragMode = false;
      }
      if (!this.isHost) {
         // The non-host mirrors its finger point across the screen before sending it.
         this.fingerPosLocal.reflect(screenWidth, screenHeight);
         this.sendLocalInput();
      }
   }

   /**
    * The host serving puts the puck at DOWN_SERVE, three puck sizes below the centre, and sets
    * serveFromTop. In every case the countdown timer restarts from zero.
    */
   private void setServeSide(boolean hostToServe) {
      if (hostToServe) {
         this.serveFromTop = true;
         this.puck.setPosition(DOWN_SERVE.x, DOWN_SERVE.y);
      } else {
         this.serveFromTop = false;
         this.puck.setPosition(UP_SERVE.x, UP_SERVE.y);
      }
      this.countdownMs = 0L;
   }

   /**
    * Both mallets return to their start positions, two mallet sizes from the bottom and top, and
    * every velocity is zeroed so no motion carries over into the next round.
    */
   private void resetRound(boolean hostToServe) {
      this.setServeSide(hostToServe);
      this.malletGame.setPosition(HOME_START.x, HOME_START.y);
      this.malletRemote.setPosition(AWAY_START.x, AWAY_START.y);
      this.puck.velocity.set(Point2.ZERO);
      this.malletGame.velocity.set(Point2.ZERO);
      this.malletRemote.velocity.set(Point2.ZERO);
   }

   /**
    * The side that scores reaches the exit at 5 points, for example with the message "YOU_WON 5 :
    * 2". Below 5, the score digit advances and the other side serves: a local point calls
    * resetRound(false) and a remote point calls resetRound(true). If both flags are false, nothing
    * happens apart from the sound and the vibration.
    */
   private void onRoundEnd(boolean localScored, boolean remoteScored) {
      this.playSound(49);
      this.vibrate(100);
      StringBuffer buf;
      if (localScored) {
         ++this.gamesWonLocal;
         if (this.gamesWonLocal >= 5) {
            buf = new StringBuffer(org.kalmeo.kuix.core.f.a_14("YOU_WON"));
            buf.append(" ").append(this.gamesWonLocal).append(" : ").append(this.gamesWonRemote);
            this.exitWithMessage(true, buf.toString(), true, false, (byte) 1);
         } else {
            this.scoreLocal.setFrame(this.gamesWonLocal);
            this.resetRound(false);
         }
      } else if (remoteScored) {
         ++this.gamesWonRemote;
         if (this.gamesWonRemote >= 5) {
            buf = new StringBuffer(org.kalmeo.kuix.core.f.a_14("YOU_LOST"));
            buf.append(" ").append(this.gamesWonRemote).append(" : ").append(this.gamesWonLocal);
            this.exitWithMessage(true, buf.toString(), false, false, (byte) 1);
         } else {
            this.scoreRemote.setFrame(this.gamesWonRemote);
            this.resetRound(true);
         }
      }
   }

   /**
    * At most one side wall is tested per call. The top and bottom rails are tested only when the
    * body reaches past a bound near a corner, within GOAL_WIDTH of the side. Across the middle
    * stretch nothing reflects, so the body can leave through that opening. The result tells
    * whether any reflection was attempted.
    */
   private static boolean bounceOffWalls(GameSprite target) {
      boolean hit = false;
      if (target.end.x - target.radius < LEFT_BOUND) {
         hit = true;
         reflectOffWall(target, LEFT_WALL, false);
      } else if (target.end.x + target.radius > RIGHT_BOUND) {
         hit = true;
         reflectOffWall(target, RIGHT_WALL, false);
      }
      if (target.end.y - target.radius < TOP_BOUND) {
         if (target.end.x - target.radius < LEFT_BOUND + GOAL_WIDTH) {
            hit = true;
            reflectOffWall(target, TOP_LEFT_RAIL, true);
         } else if (target.end.x + target.radius > RIGHT_BOUND - GOAL_WIDTH) {
            hit = true;
            reflectOffWall(target, TOP_RIGHT_RAIL, true);
         }
      } else if (target.end.y + target.radius > BOTTOM_BOUND) {
         if (target.end.x - target.radius < LEFT_BOUND + GOAL_WIDTH) {
            hit = true;
            reflectOffWall(target, BOTTOM_LEFT_RAIL, true);
         } else if (target.end.x + target.radius > RIGHT_BOUND - GOAL_WIDTH) {
            hit = true;
            reflectOffWall(target, BOTTOM_RIGHT_RAIL, true);
         }
      }
      return hit;
   }

   // finds the offset from the wall (clamped to its end points for rails) and, on contact, rebuilds the velocity
   private static void reflectOffWall(GameSprite body, Edge wall, boolean clampToEnds) {
      // Past either end of a rail, the offset is measured from that end point, so a body at a
      // rail's tip bounces off the corner. Otherwise the offset is the perpendicular part along
      // the wall's rightNormal.
      body.normalize();
      Point2 position = body.end;
      Point2 fromStart = new Point2();
      fromStart.setToDifference(position, wall.start);
      Point2 offset;
      if (clampToEnds) {
         Point2 fromEnd = new Point2();
         fromEnd.setToDifference(position, wall.end);
         if (fromStart.dot(wall.unit) < 0) {
            offset = fromStart;
         } else if (fromEnd.dot(wall.unit) > 0) {
            offset = fromEnd;
         } else {
            offset = Point2.project(fromStart, wall.rightNormal);
         }
      } else {
         offset = Point2.project(fromStart, wall.rightNormal);
      }
      // The contact edge is built from offset, so its delta length is the gap between the body's
      // centre and the wall. A reflection happens only when that gap is no more than the radius.
      Edge contact = new Edge(offset);
      contact.normalize();
      int overlap;
      if ((overlap = body.radius - contact.delta.length()) >= 0) {
         Point2 velocity = body.delta;
         // The velocity is split into a part along the wall (contact.rightNormal), which is kept,
         // and a part along the offset direction (contact.unit). Rebuilding the second part as
         // contact.unit times its length makes it point away from the wall whether it pointed
         // toward or away from it. Only the velocity changes; the position is left as it is.
         Point2 normalPart = Point2.project(velocity, contact.rightNormal);
         Point2 tangentPart = Point2.project(velocity, contact.unit);
         tangentPart.setToScaled(contact.unit, tangentPart.length());
         Point2 result = new Point2(normalPart);
         result.add(tangentPart);
         body.delta.set(result);
      }
   }

   public final void paint(Graphics g) {
      // Later sprites are drawn over earlier ones, so the mallets appear above the puck, which
      // appears above the table and scores.
      this.tableSprite.paint(g);
      this.scoreLocal.paint(g);
      this.scoreRemote.paint(g);
      this.puck.paint(g);
      this.malletGame.paint(g);
      this.malletRemote.paint(g);
   }

   // getters/setters
   static boolean isReady(TableScreen screen) {
      return screen.ready;
   }

   static boolean isHost(TableScreen screen) {
      return screen.isHost;
   }

   static int setPendingTick(TableScreen screen, int value) {
      return screen.countdownTicks = value;
   }

   static long getStartTime(TableScreen screen) {
      return screen.syncTimeMs;
   }

   static long setStartTime(TableScreen screen, long value) {
      return screen.syncTimeMs = value;
   }

   static SteeringSprite getOwnMallet(TableScreen screen) {
      return screen.malletGame;
   }

   static SteeringSprite getOpponentMallet(TableScreen screen) {
      return screen.malletRemote;
   }

   static int setInputFlags(TableScreen screen, int value) {
      return screen.inputFlags = value;
   }

   /**
    * getRootLayer, getOverlayLayer and getDialogLayer all return the same kuixCanvas.
    */
   static org.kalmeo.kuix.core.a getRootLayer(TableScreen screen) {
      return screen.kuixCanvas;
   }

   static boolean isDragging(TableScreen screen) {
      return screen.controlDragMode;
   }

   static Point2 getLocalTarget(TableScreen screen) {
      return screen.fingerPosLocal;
   }

   static org.kalmeo.kuix.core.a getOverlayLayer(TableScreen screen) {
      return screen.kuixCanvas;
   }

   static int getInputFlags(TableScreen screen) {
      return screen.inputFlags;
   }

   static boolean isRemoteTargeting(TableScreen screen) {
      return screen.opponentDragFlag;
   }

   static Point2 getRemoteTarget(TableScreen screen) {
      return screen.fingerPosOpponent;
   }

   static int getRemoteFlags(TableScreen screen) {
      return screen.inputFlagsRemote;
   }

   static SpinningSprite getPuck(TableScreen screen) {
      return screen.puck;
   }

   static boolean isServeFromTop(TableScreen screen) {
      return screen.serveFromTop;
   }

   /**
    * The timer is reset to zero and 0 is returned, whatever value is passed.
    */
   static long resetTimer(TableScreen screen, long value) {
      screen.countdownMs = 0L;
      return 0L;
   }

   static boolean setServeFromTop(TableScreen screen, boolean value) {
      return screen.serveFromTop = value;
   }

   static long addElapsed(TableScreen screen, long value) {
      return screen.countdownMs += value;
   }

   static int getPendingTick(TableScreen screen) {
      return screen.countdownTicks;
   }

   static long getElapsed(TableScreen screen) {
      return screen.countdownMs;
   }

   static int addPendingFlags(TableScreen screen, int value) {
      return screen.pendingInput |= value;
   }

   static void applyServeSide(TableScreen screen, boolean hostToServe) {
      screen.setServeSide(hostToServe);
   }

   static void endRound(TableScreen screen, boolean localScored, boolean remoteScored) {
      screen.onRoundEnd(localScored, remoteScored);
   }

   static void sendScoreUpdate(TableScreen screen, boolean remotePoint, boolean localPoint) {
      // Only remotePoint is written after the opcode. The receiver turns it into a point for one
      // side in onDataReceived.
      int cursor = screen.payloadOffset;
      screen.sendByte((byte) 3, ByteUtil.writeBoolean(screen.sendBuffer, cursor, remotePoint));
   }

   static boolean bounceOffWalls(TableScreen screen, GameSprite body) {
      return bounceOffWalls(body);
   }

   static int getLeftBound() {
      return LEFT_BOUND;
   }

   static int getRightBound() {
      return RIGHT_BOUND;
   }

   static int getBottomBound() {
      return BOTTOM_BOUND;
   }

   static int getTopBound() {
      return TOP_BOUND;
   }

   /**
    * The own mallet is written before the remote one, which is the reverse of the opcode 1 read
    * order, so each side ends up with its own mallet in malletGame.
    */
   static void sendState(TableScreen screen) {
      int cursor = screen.payloadOffset;
      cursor = screen.malletGame.writeState(screen.sendBuffer, cursor);
      cursor = screen.malletRemote.writeState(screen.sendBuffer, cursor);
      cursor = screen.puck.writeState(screen.sendBuffer, cursor);
      screen.sendByte((byte) 1, ByteUtil.writeInt(screen.sendBuffer, cursor, screen.pendingInput));
   }

   static int getPendingFlags(TableScreen screen) {
      return screen.pendingInput;
   }

   static void playHitSound(TableScreen screen, int value) {
      screen.playSound(77);
   }

   static void playWallSound(TableScreen screen, int value) {
      screen.playSound(76);
   }

   static String getTitle(TableScreen screen) {
      return screen.title;
   }

   /**
    * pendingInput is cleared to zero whatever value is passed.
    */
   static int resetPendingFlags(TableScreen screen, int value) {
      screen.pendingInput = 0;
      return 0;
   }

   static org.kalmeo.kuix.core.a getDialogLayer(TableScreen screen) {
      return screen.kuixCanvas;
   }

   /**
    * This returns the value before the increment, so the first call returns 0.
    */
   static int nextRally(TableScreen screen) {
      return screen.opponentScoreVal++;
   }
}
