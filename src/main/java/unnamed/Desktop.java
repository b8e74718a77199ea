/*
 * Keeps the application's screen, overlays, focus panels and a dragged dialog, and paints them in
 * layers. setCurrentScreen swaps the one regular child, and onChildAdded and onChildRemoved track
 * that child's focus navigator as basePanel. pushPanel stacks further navigators above it, and
 * getTopPanel picks the top one. Overlays go into rootContainer, which shares the desktop's
 * bounds, is searched after the screen and is painted last. A dialog enters dragLayer through
 * pushDialog and leaves it through popDialog.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

/**
 * Root of the UI tree. The current screen is its regular child, and overlays live in
 * rootContainer. It also keeps a stack of focus panels and the drag layer.
 */
public final class Desktop extends Element {

  private final ViewLocation baseLayer = new ViewLocation(null, -1, -1);
  /**
   * Holds FocusNavigator objects with the top at the last element; when it is empty, getTopPanel
   * falls back to basePanel.
   */
  private final Stack panelStack = new Stack();
  /**
   * Set only when an added child has its own focus navigator, and reset to null on any child
   * removal.
   */
  private FocusNavigator basePanel = null;
  private final ChildListAdapter rootContainer = new ChildListAdapter(this);
  private XmlScreen currentScreen;
  private final DragWidget dragLayer = new DragWidget(this);

  public Desktop() {
    super("desktop");
  }

  public final void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    // The overlay container gets the same bounds, so overlays cover the whole desktop area.
    rootContainer.setBounds(x, y, w, h);
  }

  public final boolean isFullScreen() {
    return true;
  }
  
  public final boolean isTransparent() {
    return true;
  }
  
  public final Desktop getDesktop() {
    return this;
  }
  
  public final XmlScreen getCurrentScreen() {
    return currentScreen;
  }

  /**
   * Setting the same screen again does nothing. The old screen is disposed before the new one is
   * attached. The new screen's transition plays only when an existing screen is being replaced.
   */
  public final void setCurrentScreen(XmlScreen nextScreen) {
    if (currentScreen == nextScreen) {
      return;
    }
    if (currentScreen != null) {
      currentScreen.dispose();
    }
    MenuButton.closeMenuPopups();
    Drawable transition = null;
    // The transition is handed on only when there is a new screen, it has a transition, and an old
    // screen is being replaced; the first screen set on an empty desktop shows without one.
    if (nextScreen != null && (transition = nextScreen.getTransition()) != null && currentScreen != null) {
      org.kalmeo.kuix.core.f.a_3().a(transition);
    }
    currentScreen = nextScreen;
    if (nextScreen != null) {
      // Goes through super because this class's own addChild adds nothing.
      super.addChild(nextScreen);
    }
  }

  public final Element findComponent(String name) {
    Element found;
    // The screen tree is searched first, so a name found there wins over an overlay with the same
    // name.
    if ((found = super.findComponent(name)) == null) {
      found = rootContainer.findComponent(name);
    }
    return found;
  }

  public final FocusNavigator getOwnFocusNavigator() {
    return null;
  }

  /**
   * Can return null when no panel was pushed and the current screen has no focus navigator.
   */
  public final FocusNavigator getTopPanel() {
    if (panelStack.isEmpty()) {
      return basePanel;
    }
    return (FocusNavigator) panelStack.lastElement();
  }

  public final void pushPanel(FocusNavigator panel) {
    // Null and already stacked panels are ignored, so pushing a panel that is lower in the stack
    // does not bring it to the top.
    if (panel != null && !panelStack.contains(panel)) {
      panelStack.push(panel);
      if (panel.getFocused() == null) {
        panel.resetFocus();
      }
    }
  }

  public final void removePanel(FocusNavigator panel) {
    // Removes the panel wherever it sits in the stack, not only from the top.
    panelStack.removeElement(panel);
  }

  public final ItemEventListener getLayout() {
    return GridLayout.DEFAULT;
  }

  public final ItemInfo getItemInfo() {
    return null;
  }

  public final Bounds getMargin() {
    return DEFAULT_MARGIN;
  }

  public final Bounds getPadding() {
    return DEFAULT_PADDING;
  }

  public final Bounds getBorder() {
    return DEFAULT_BORDER;
  }

  public final void pushDialog(Element dialog, int x, int y) {
    if (dialog != null) {
      dragLayer.onDrop(dialog, x, y);
    }
  }

  public final Element getCurrentDialog() {
    return dragLayer.getFirstChild();
  }

  /**
   * With appendToParent and a known source parent, the dialog goes back to that parent; otherwise
   * it is disposed. Either way it is returned, or null when dragLayer is empty.
   */
  public final Element popDialog(boolean appendToParent) {
    Element currentDialog = dragLayer.getFirstChild();
    Element dialogParent = dragLayer.getSourceParent();
    if (appendToParent && dialogParent != null) {
      dialogParent.addChild(currentDialog);
    } else if (currentDialog != null) {
      currentDialog.dispose();
    }
    return currentDialog;
  }

  public final void addOverlay(Element item) {
    rootContainer.addChild(item);
  }

  public final void removeByName(String name) {
    if (name != null) {
      Element currentElement = rootContainer.getFirstChild();
      while (currentElement != null) {
        if (name.equals(currentElement.getTypeName())) {
          Element toRemove = currentElement;
          // The next sibling is read before dispose, so the walk does not rely on the disposed
          // element's links; every overlay with a matching type name is removed.
          currentElement = currentElement.nextSibling;
          toRemove.dispose();
        } else {
          currentElement = currentElement.nextSibling;
        }
      }
    }
  }

  /**
   * Blocks direct adds: screens enter through setCurrentScreen and overlays through addOverlay.
   */
  public final Element addChild(Element item) {
    return null;
  }

  public final void clear() {
    // Needs a top panel; with an empty stack and no base panel getTopPanel returns null.
    getTopPanel().clearFocus();
    panelStack.removeAllElements();
    setCurrentScreen(null);
  }

  public final void invalidate(Element item) {
    super.invalidate(item);
    org.kalmeo.kuix.core.f.a_3().c();
  }

  public final void relayout() {
    // Runs layout for both the screen tree and the overlay container.
    onRelayout();
  }

  protected final void onRelayout() {
    super.onRelayout();
    rootContainer.onRelayout();
  }

  protected final void onRepaintArea(int x, int y, int w, int h) {
    org.kalmeo.kuix.core.f.a_3().a(x, y, w, h);
  }

  public final void paintContent(Graphics g) {
    // Without a background color the desktop is filled white first, since it reports itself as
    // transparent.
    if (getBackgroundColor() == null) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    super.paintContent(g);
    Color backgroundColor;
    if (rootContainer.getLastChild() != null && ((backgroundColor = rootContainer.getLastChild().getBackgroundColor()) != null)) {
      // Walks from the top PopupMenu up through menus whose owner sits in another PopupMenu; if
      // the chain reaches a ToggleItem owner and the screen has bars on top, the hatched height
      // shrinks by the screen content's height.
      int containerHeight = getHeight();
      Element topContainer;
      if ((topContainer = rootContainer.getLastChild()) instanceof PopupMenu) {
        PopupMenu containerMenu = (PopupMenu) topContainer;
        while (containerMenu != null) {
          MenuButton owner;
          if ((owner = containerMenu.getOwner()) instanceof ToggleItem) {
            if (currentScreen != null && currentScreen.hasBarsOnTop()) {
              containerHeight -= currentScreen.getContentElement().getHeight();
            }
            break;
          } else if (owner != null && owner.parent instanceof PopupMenu) {
            containerMenu = (PopupMenu) owner.parent;
          } else {
            break;
          }
        }
      }
      // Example: width 240 and height 320 give skewPosition 320 and skewSize 240. The first loop
      // draws lines from (i,0) to (0,i) for i = 0, 2 … 318 and leaves i at 320; the second draws
      // from (320,j) to (j,320) for j = 0, 2 … 238, giving a two-pixel diagonal hatch in the top
      // overlay's color.
      int skewPosition = Math.max(getWidth(), containerHeight);
      int skewSize = Math.min(getWidth(), containerHeight);
      g.setColor(backgroundColor.getRgb());
      int i;
      for (i = 0; i < skewPosition; i += 2) {
        g.drawLine(i, 0, 0, i);
      }
      for (int j = 0; j < skewSize; j += 2) {
        g.drawLine(i, j, j, i);
      }
    }
    // Overlays are painted after the screen and the hatch, so they sit on top.
    rootContainer.paintContent(g);
  }

  public final void paintOverlay(Graphics g) {
    paint(g);
  }

  protected final void onChildAdded(Element item) {
    FocusNavigator container;
    if ((container = item.getOwnFocusNavigator()) != null) {
      basePanel = container;
    }
  }

  protected final void onChildRemoved(Element item) {
    basePanel = null;
  }

  public final boolean hasPanels() {
    if (!panelStack.empty()) {
      return true;
    }
    return false;
  }

  static ViewLocation getBaseLayer(Desktop desktop) {
    return desktop.baseLayer;
  }

  static ChildListAdapter getRootContainer(Desktop desktop) {
    return desktop.rootContainer;
  }

}
