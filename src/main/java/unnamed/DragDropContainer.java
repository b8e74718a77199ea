package unnamed;

/**
 * Container whose first child can be handed to the desktop while dragged
 * and taken back when the drag leaves.
 */
public final class DragDropContainer extends Element {

  public DragDropContainer() {
    super("dndcontainer");
  }

  /**
   * Code 22 hands the first child to the desktop as a dialog at the drag offset and detaches this
   * container. Code 23 takes the dialog back as a child. Other codes return false.
   */
  public final boolean handlePointer(byte type, int x, int y) {
    if (type == 22) {
      getDesktop().pushDialog(getFirstChild(), x, y);
      dispose();
      return true;
    } else if (type == 23) {
      Element dropped;
      if ((dropped = getDesktop().popDialog(false)) != null) {
        addChild(dropped);
      }
      return true;
    }
    return false;
  }

}
