package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base widget: a node of the widget tree with attributes, a computed style, a layout, painting,
 * focus and input hooks, and bindings to a data provider.
 * <p>
 * Children form a doubly linked list (firstChild to lastChild through nextSibling). Positions are
 * relative to the parent. The style comes from the inline style attribute, then the style sheet
 * rules of the core, then getDefaultValue, then (for inherited properties) the parent.
 */
public class Element {

    public static final Bounds DEFAULT_MARGIN = new Bounds();
    public static final Bounds DEFAULT_BORDER = new Bounds();
    public static final Bounds DEFAULT_PADDING = new Bounds();
    public static final Alignment DEFAULT_ALIGNMENT = new Alignment(Alignment.TOP_LEFT.value);
    public static final Point DEFAULT_SPACING = new Point();

    /**
     * The layout of a widget whose class and style sheet name none.
     */
    private static final ItemEventListener DEFAULT_LAYOUT = new FlowLayout();
    private static final LayoutBox NO_MINIMUM_SIZE = new LayoutBox();
    /**
     * Stored in the style cache for a property that has no value.
     */
    private static final Object NO_VALUE = new Object();

    public Element parent;
    public Element nextSibling;
    public Element previousSibling;
    private Element firstChild;
    private Element lastChild;

    private final String typeName;
    private String id;
    private String styleClass;
    private TreeNode2 inlineStyle;
    private Hashtable styleCache;
    private Bounds insets;

    private boolean visible = true;
    private int x;
    private int y;
    private int width;
    private int height;

    private LayoutBox preferredSize;
    private int preferredWidth = -1;
    private boolean sizeValid = false;
    private boolean layoutValid = false;

    /**
     * Kuix key codes (bit flags) that fire this widget's command when pressed.
     */
    private int shortcutKeys = 0;
    private boolean shortcutsChanged = true;

    protected NodeList boundNodes = new NodeList();
    private ComponentNode component;

    public Element() {
        this(null);
    }

    public Element(String tag) {
        this.typeName = tag;
    }

    /* Tree */

    public String getTypeName() {
        return typeName;
    }

    public final Element getFirstChild() {
        return firstChild;
    }

    public final Element getLastChild() {
        return lastChild;
    }

    /**
     * Appends the child (moving it if it is already a child). It is first taken from its old
     * parent. Returns this widget; subclasses that refuse children return null.
     */
    public Element addChild(Element child) {
        return insertChild(child, lastChild, true);
    }

    /**
     * Puts the child after (or before) ref. A null ref means the end when after is set, the start
     * otherwise.
     */
    public Element insertChild(Element child, Element ref, boolean after) {
        if (child == null || child == ref || child == this) {
            return this;
        }
        boolean moved = child.parent == this && unlink(child);
        if (!moved && child.parent != null) {
            child.parent.removeChild(child);
        }
        if (ref != null && ref.parent != this) {
            ref = null;
        }
        if (ref == null) {
            if (after) {
                child.previousSibling = lastChild;
                child.nextSibling = null;
            } else {
                child.previousSibling = null;
                child.nextSibling = firstChild;
            }
        } else if (after) {
            child.previousSibling = ref;
            child.nextSibling = ref.nextSibling;
        } else {
            child.previousSibling = ref.previousSibling;
            child.nextSibling = ref;
        }
        if (child.previousSibling != null) {
            child.previousSibling.nextSibling = child;
        } else {
            firstChild = child;
        }
        if (child.nextSibling != null) {
            child.nextSibling.previousSibling = child;
        } else {
            lastChild = child;
        }
        child.parent = this;
        if (!moved) {
            child.onAdded(this);
            onChildAdded(child);
        }
        markShortcutsChanged();
        invalidate();
        return this;
    }

    /**
     * Takes the child out of the list; false when it is not in it.
     */
    private boolean unlink(Element child) {
        if (child.previousSibling != null) {
            child.previousSibling.nextSibling = child.nextSibling;
        } else if (firstChild == child) {
            firstChild = child.nextSibling;
        } else {
            return false;
        }
        if (child.nextSibling != null) {
            child.nextSibling.previousSibling = child.previousSibling;
        } else {
            lastChild = child.previousSibling;
        }
        child.previousSibling = null;
        child.nextSibling = null;
        return true;
    }

    protected void removeChild(Element child) {
        if (child != null && child.parent == this && unlink(child)) {
            // A focus inside the removed widget would be left outside the tree, where no key moves it.
            FocusNavigator navigator = getFocusNavigator();
            for (Element e = navigator != null ? navigator.getFocused() : null; e != null; e = e.parent) {
                if (e == child) {
                    navigator.clearFocus();
                    break;
                }
            }
            child.parent = null;
            child.onRemoved(this);
            onChildRemoved(child);
            markShortcutsChanged();
            invalidate();
        }
    }

    /**
     * Removes this widget from its parent.
     */
    public void dispose() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    /**
     * Removes every child.
     */
    public void clear() {
        while (lastChild != null) {
            Element child = lastChild;
            removeChild(child);
            if (lastChild == child) {
                // A subclass kept the child; take it out anyway so the loop ends.
                unlink(child);
                child.parent = null;
            }
        }
    }

    /**
     * Releases the tree: the children first, then the binding to the data provider.
     */
    public void cleanUp() {
        detachAll();
        setNode(null);
    }

    protected void detachAll() {
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            child.cleanUp();
        }
    }

    /**
     * Removes the own children, then moves every child of other into this widget.
     */
    public void replaceWith(Element other) {
        clear();
        if (other != null && other != this) {
            while (other.getFirstChild() != null) {
                addChild(other.getFirstChild());
            }
        }
    }

    protected void onAdded(Element parent) {
    }

    protected void onRemoved(Element parent) {
    }

    protected void onChildAdded(Element child) {
    }

    protected void onChildRemoved(Element child) {
    }

    /**
     * Depth-first search by id, this widget included.
     */
    public Element findComponent(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            Element found = child.findComponent(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A named internal part of this widget (for the XML loader), or null.
     */
    public Element getInternalChild(String tag) {
        return null;
    }

    public Desktop getDesktop() {
        return parent != null ? parent.getDesktop() : null;
    }

    /**
     * True while this widget is in the tree that the desktop shows.
     */
    public boolean isAttached() {
        return getDesktop() != null;
    }

    /* Attributes */

    public String getId() {
        return id;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
        resetStyle(true);
    }

    /**
     * Returns true when the attribute is handled. The base handles id, class, visible, style and
     * shortcuts.
     */
    public boolean setAttribute(String name, String value) {
        if ("id".equals(name)) {
            id = value;
            return true;
        }
        if ("class".equals(name)) {
            setStyleClass(value);
            return true;
        }
        if ("visible".equals(name)) {
            setVisible(Edge.parseBoolean(value));
            return true;
        }
        if ("style".equals(name)) {
            inlineStyle = value != null ? org.kalmeo.kuix.core.f.parseStyle(value) : null;
            resetStyle(false);
            return true;
        }
        if ("shortcuts".equals(name)) {
            setShortcuts(value);
            return true;
        }
        return false;
    }

    /**
     * Object-valued attributes (data binding). A String or null goes to the String form.
     */
    public boolean setAttribute(String name, Object value) {
        if (value == null || value instanceof String) {
            return setAttribute(name, (String) value);
        }
        return false;
    }

    /**
     * True for attributes that take objects.
     */
    public boolean supportsAttribute(String name) {
        return false;
    }

    public Object getAttribute(String name) {
        if ("id".equals(name)) {
            return id;
        }
        if ("class".equals(name)) {
            return styleClass;
        }
        if ("dataprovider".equals(name)) {
            return getContext(this);
        }
        return null;
    }

    /**
     * Default style values of this class.
     */
    protected Object getDefaultValue(String name) {
        if ("layout".equals(name)) {
            return DEFAULT_LAYOUT;
        }
        if ("align".equals(name)) {
            // An own copy: TextAreaWidget turns the alignment it gets for right-to-left text.
            return new Alignment(DEFAULT_ALIGNMENT.value);
        }
        return null;
    }

    /* Style */

    /**
     * The computed value of a style property: the inline style, the style sheet, the class
     * default, and for an inherited property the parent's value.
     */
    protected Object getStyle(String name, boolean inherited) {
        if (styleCache == null) {
            styleCache = new Hashtable();
        }
        Object value = styleCache.get(name);
        if (value == null) {
            CacheEntry entry;
            if (inlineStyle != null && (entry = inlineStyle.findChild(name)) != null) {
                value = entry.getResource();
            }
            if (value == null) {
                value = org.kalmeo.kuix.core.f.getStyle(this, name);
            }
            if (value == null) {
                value = getDefaultValue(name);
            }
            styleCache.put(name, value != null ? value : NO_VALUE);
        }
        if (value == NO_VALUE) {
            value = null;
        }
        if (value == null && inherited && parent != null) {
            value = parent.getStyle(name, true);
        }
        return value;
    }

    /**
     * Drops the computed style (of the descendants too when propagate is set) and lays out again.
     */
    public void resetStyle(boolean propagate) {
        styleCache = null;
        insets = null;
        if (propagate) {
            for (Element child = firstChild; child != null; child = child.nextSibling) {
                child.resetStyle(true);
            }
        }
        invalidate();
    }

    public boolean hasPseudoClass(String pseudoClass) {
        return false;
    }

    public String[] getPseudoClasses() {
        return null;
    }

    public ItemEventListener getLayout() {
        return (ItemEventListener) getStyle("layout", false);
    }

    public ItemInfo getItemInfo() {
        return (ItemInfo) getStyle("layout-data", false);
    }

    public Alignment getAlignment() {
        return (Alignment) getStyle("align", false);
    }

    public Bounds getMargin() {
        Bounds margin = (Bounds) getStyle("margin", false);
        return margin != null ? margin : DEFAULT_MARGIN;
    }

    public Bounds getBorder() {
        Bounds border = (Bounds) getStyle("border", false);
        return border != null ? border : DEFAULT_BORDER;
    }

    public Bounds getPadding() {
        Bounds padding = (Bounds) getStyle("padding", false);
        return padding != null ? padding : DEFAULT_PADDING;
    }

    /**
     * Margin, border and padding added up: the room between the bounds and the content.
     */
    public Bounds getInsets() {
        if (insets == null) {
            Bounds margin = getMargin();
            Bounds border = getBorder();
            Bounds padding = getPadding();
            insets = new Bounds(margin.left + border.left + padding.left,
                    margin.top + border.top + padding.top,
                    margin.right + border.right + padding.right,
                    margin.bottom + border.bottom + padding.bottom);
        }
        return insets;
    }

    public Point getSpacing() {
        Point spacing = (Point) getStyle("gap", false);
        return spacing != null ? spacing : DEFAULT_SPACING;
    }

    public LayoutBox getMinimumSize() {
        LayoutBox minimumSize = (LayoutBox) getStyle("min-size", false);
        return minimumSize != null ? minimumSize : NO_MINIMUM_SIZE;
    }

    public Color getBackgroundColor() {
        return (Color) getStyle("bg-color", false);
    }

    public Image[] getBackgroundImage() {
        return (Image[]) getStyle("bg-image", false);
    }

    public Color getForeground() {
        return (Color) getStyle("color", true);
    }

    /* Geometry and layout */

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getInnerWidth() {
        Bounds in = getInsets();
        return width - in.left - in.right;
    }

    public final int getInnerHeight() {
        Bounds in = getInsets();
        return height - in.top - in.bottom;
    }

    /**
     * Position relative to the parent, and size. A new size lays the content out again.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            layoutValid = false;
        }
    }

    /**
     * The preferred size for the given width, cached until the width changes or the widget is
     * invalidated. The box's component is this widget.
     */
    public LayoutBox getPreferredSize(int width) {
        if (needsSizeUpdate(width)) {
            LayoutBox box = getCachedSize();
            ItemEventListener layout = getLayout();
            if (layout != null) {
                layout.measure(this, width, box);
            } else {
                Bounds in = getInsets();
                LayoutBox minimumSize = getMinimumSize();
                box.width = in.left + minimumSize.width + in.right;
                box.height = in.top + minimumSize.height + in.bottom;
            }
            preferredWidth = width;
            sizeValid = true;
        }
        return getCachedSize();
    }

    protected boolean needsSizeUpdate(int width) {
        return !sizeValid || width != preferredWidth;
    }

    protected LayoutBox getCachedSize() {
        if (preferredSize == null) {
            preferredSize = new LayoutBox(this);
        }
        return preferredSize;
    }

    public void invalidate() {
        invalidate(this);
    }

    /**
     * Marks the size and the layout as out of date, here and up to the root.
     */
    public void invalidate(Element from) {
        sizeValid = false;
        layoutValid = false;
        if (parent != null) {
            parent.invalidate(from);
        }
    }

    /**
     * Lays out this widget if needed, then its visible children.
     */
    protected void onRelayout() {
        if (!layoutValid) {
            layoutContent();
        }
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            if (child.visible) {
                child.onRelayout();
            }
        }
    }

    protected void layoutContent() {
        ItemEventListener layout = getLayout();
        if (layout != null) {
            layout.layout(this);
        }
        markLayoutValid();
    }

    protected void markLayoutValid() {
        layoutValid = true;
    }

    public void repaint() {
        onRepaintArea(0, 0, width, height);
    }

    /**
     * Asks for a repaint of an area given in this widget's frame; it is passed up to the desktop.
     */
    protected void onRepaintArea(int x, int y, int width, int height) {
        if (parent != null) {
            parent.onRepaintArea(this.x + x, this.y + y, width, height);
        }
    }

    /* Painting */

    /**
     * The outer paint: moves to this widget's position, clips to its bounds and paints it.
     */
    public void paintOverlay(Graphics g) {
        if (!visible || width <= 0 || height <= 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(x, y);
        g.clipRect(0, 0, width, height);
        if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            paint(g);
        }
        g.translate(-x, -y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The inner paint, already moved to this widget's origin.
     */
    public void paint(Graphics g) {
        paintBackground(g);
        paintContent(g);
    }

    /**
     * Background colour and images over the area inside the margin.
     */
    public void paintBackground(Graphics g) {
        Bounds margin = getMargin();
        int areaWidth = width - margin.left - margin.right;
        int areaHeight = height - margin.top - margin.bottom;
        Color color = getBackgroundColor();
        if (color != null) {
            g.setColor(color.getRgb());
            g.fillRect(margin.left, margin.top, areaWidth, areaHeight);
        }
        Image[] images = getBackgroundImage();
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    g.drawImage(images[i], margin.left, margin.top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    protected void paintContent(Graphics g) {
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            child.paintOverlay(g);
        }
    }

    /* Focus and input */

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            invalidate();
        }
    }

    public boolean isFocusable() {
        return false;
    }

    /**
     * Visible, and the parent is interactive too.
     */
    public boolean isInteractive() {
        return visible && (parent == null || parent.isInteractive());
    }

    /**
     * This widget's own focus manager (a screen, a popup, a menu, a tab), or null.
     */
    public FocusNavigator getOwnFocusNavigator() {
        return null;
    }

    /**
     * The nearest focus manager, looking up from this widget.
     */
    public FocusNavigator getFocusNavigator() {
        for (Element e = this; e != null; e = e.parent) {
            FocusNavigator navigator = e.getOwnFocusNavigator();
            if (navigator != null) {
                return navigator;
            }
        }
        return null;
    }

    /**
     * The next (or previous) focusable widget in tree order inside root, starting from this
     * widget: its children (when checkChildren), the siblings that follow (when checkSiblings),
     * then the same from the parent (when checkParent). from itself is skipped. limit, when set,
     * ends the sibling walk.
     */
    public Element findNextFocus(Element root, Element from, Element limit, boolean forward, Alignment direction,
            boolean checkChildren, boolean checkParent, boolean checkSiblings) {
        Element found;
        if (checkChildren && visible && (forward || from != this)) {
            for (Element child = forward ? firstChild : lastChild; child != null;
                    child = forward ? child.nextSibling : child.previousSibling) {
                if ((found = child.findFocusIn(from, forward)) != null) {
                    return found;
                }
            }
        }
        if (this == root) {
            return null;
        }
        if (checkSiblings) {
            for (Element sibling = forward ? nextSibling : previousSibling; sibling != null && sibling != limit;
                    sibling = forward ? sibling.nextSibling : sibling.previousSibling) {
                if ((found = sibling.findFocusIn(from, forward)) != null) {
                    return found;
                }
            }
        }
        if (checkParent && parent != null) {
            if (!forward && parent != root && parent.isFocusCandidate(from)) {
                return parent;
            }
            return parent.findNextFocus(root, from, limit, forward, direction, false, true, true);
        }
        return null;
    }

    /**
     * The first focusable widget of this subtree in the given order.
     */
    private Element findFocusIn(Element from, boolean forward) {
        if (!visible) {
            return null;
        }
        if (forward && isFocusCandidate(from)) {
            return this;
        }
        for (Element child = forward ? firstChild : lastChild; child != null;
                child = forward ? child.nextSibling : child.previousSibling) {
            Element found = child.findFocusIn(from, forward);
            if (found != null) {
                return found;
            }
        }
        if (!forward && isFocusCandidate(from)) {
            return this;
        }
        return null;
    }

    private boolean isFocusCandidate(Element from) {
        return this != from && isFocusable() && isInteractive();
    }

    /**
     * The deepest visible widget at (x, y), given in the parent's frame, or null.
     */
    public Element getElementAt(int x, int y) {
        if (!visible || x < this.x || y < this.y || x >= this.x + width || y >= this.y + height) {
            return null;
        }
        for (Element child = lastChild; child != null; child = child.previousSibling) {
            Element found = child.getElementAt(x - this.x, y - this.y);
            if (found != null) {
                return found;
            }
        }
        return this;
    }

    /**
     * Tells this widget and its descendants that focused gained (lost is false) or lost focus.
     */
    protected void fireFocusChanged(Element focused, boolean lost) {
        if (lost) {
            onLostFocus(focused);
        } else {
            onFocus(focused);
        }
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            child.fireFocusChanged(focused, lost);
        }
    }

    protected void onFocus(Element focused) {
    }

    protected void onLostFocus(Element focused) {
    }

    /**
     * True when this widget or one of its ancestors holds the focus.
     */
    protected boolean isFocusWithin() {
        for (Element e = this; e != null; e = e.parent) {
            if (e instanceof FocusableWidget && ((FocusableWidget) e).isFocused()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 30 focus gained, 31 focus lost.
     */
    public boolean handleFocusEvent(byte type) {
        return false;
    }

    /**
     * Type 10 pressed, 11 released, 12 repeated; keys 1 up, 2 down, 4 left, 8 right, 16 fire,
     * 32 and 64 the soft keys.
     */
    public boolean handleKey(byte type, int key) {
        return false;
    }

    /**
     * Type 20 press, 21 release, 22 drag, 23 release after a drag. An event that this widget
     * leaves goes on to the parent, so a press or a drag anywhere in a button or a scroll pane
     * reaches it.
     */
    public boolean handlePointer(byte type, int x, int y) {
        if (parent != null) {
            return parent.handlePointer(type, x, y);
        }
        return false;
    }

    /* Shortcuts: keys that fire a widget's command wherever the focus is */

    /**
     * Key names (or codes) separated by '|', for example "fire|softleft".
     */
    private void setShortcuts(String value) {
        shortcutKeys = 0;
        if (value != null) {
            Tokenizer tokens = new Tokenizer(value, "|");
            while (tokens.hasMoreTokens()) {
                shortcutKeys |= org.kalmeo.kuix.core.h.b_3(tokens.nextToken().trim());
            }
        }
        markShortcutsChanged();
    }

    private void markShortcutsChanged() {
        for (Element e = this; e != null && !e.shortcutsChanged; e = e.parent) {
            e.shortcutsChanged = true;
        }
    }

    public boolean handlesKey(int key, byte type) {
        return type == 10 && (shortcutKeys & key) != 0;
    }

    public boolean acceptsEvent(byte type) {
        return type == 10;
    }

    public boolean handleCommand(byte type, int key) {
        return false;
    }

    /**
     * True after the tree or its shortcuts changed, until collectFocusables runs again.
     */
    public boolean needsUpdate() {
        return shortcutsChanged;
    }

    /**
     * Gives the navigator every widget of this subtree that has shortcuts.
     */
    public void collectFocusables(FocusNavigator navigator, boolean force) {
        shortcutsChanged = false;
        if (shortcutKeys != 0) {
            navigator.addFocusable(this);
        }
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            child.collectFocusables(navigator, force);
        }
    }

    /* Data binding */

    /**
     * Adds a binding of the attribute name to the data provider (see BoundNode).
     */
    public void addBinding(String name, String[] options, String expression) {
        boundNodes.append(new BoundNode(this, name, options, expression));
    }

    public ComponentNode getComponent() {
        return component;
    }

    /**
     * Sets the data provider without registering with it (ComponentNode does that).
     */
    public void setComponent(ComponentNode component) {
        this.component = component;
    }

    /**
     * Binds this widget to a data provider, leaving the previous one.
     */
    public void setNode(ComponentNode node) {
        if (component != null) {
            component.removeListener(this);
        }
        if (node != null) {
            node.addListener(this);
        }
    }

    /**
     * The data provider of a widget: its own, or else the nearest ancestor's.
     */
    public static ComponentNode getContext(Element element) {
        for (Element e = element; e != null; e = e.parent) {
            if (e.component != null) {
                return e.component;
            }
        }
        return null;
    }

    /**
     * Applies every binding again, here and in the children that share this data provider.
     */
    public void onAdded() {
        for (BoundNode node = (BoundNode) boundNodes.getHead(); node != null; node = node.previous) {
            node.validate();
        }
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            if (child.component == null) {
                child.onAdded();
            }
        }
    }

    /**
     * Applies again the bindings that use the named value.
     */
    public void onChanged(String name) {
        for (BoundNode node = (BoundNode) boundNodes.getHead(); node != null; node = node.previous) {
            if (node.hasOption(name)) {
                node.validate();
            }
        }
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            if (child.component == null) {
                child.onChanged(name);
            }
        }
    }

    /**
     * A list of the data provider changed (1 add, 2 and 3 insert, 4 remove, 5 sort, 6 filter,
     * 7 clear). The base passes it to the children that share the data provider.
     */
    public boolean onEvent(byte type, String name, ComponentNode node, FilteredIterator items) {
        boolean handled = false;
        for (Element child = firstChild; child != null; child = child.nextSibling) {
            if (child.component == null && child.onEvent(type, name, node, items)) {
                handled = true;
            }
        }
        return handled;
    }
}
