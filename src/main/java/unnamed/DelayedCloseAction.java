/*
 * Returns true without closing when the show time is 0, and true after marking the box closed and
 * repainting once more than 2000 ms have passed; otherwise returns false.
 */
package unnamed;

final class DelayedCloseAction implements Action {
  private final MessageBox screen;

  DelayedCloseAction(MessageBox screen) {
    this.screen = screen;
  }

  public final boolean execute() {
    if(MessageBox.getShowTime(this.screen) == 0L) {
      return true;
    } else if(System.currentTimeMillis() - MessageBox.getShowTime(this.screen) > 2000L) {
      MessageBox.setClosed(this.screen, true);
      this.screen.repaint();
      return true;
    } else {
      return false;
    }
  }
}
