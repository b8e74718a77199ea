/*
 * Stand-in for the Kuix core's converter (org.kalmeo.kuix.core.h), which no registry serves.
 * Written from its callers in this project (ComponentHandler extends it): XML tag to widget, and
 * the text values of attributes and style properties to the objects that the widgets read.
 */
package org.kalmeo.kuix.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Alignment;
import unnamed.AnimatedPicture;
import unnamed.Bounds;
import unnamed.ButtonWidget;
import unnamed.CheckBox;
import unnamed.ChoiceForm;
import unnamed.Color;
import unnamed.DragDropContainer;
import unnamed.Element;
import unnamed.FlowLayout;
import unnamed.GameMode2;
import unnamed.Gauge;
import unnamed.GridLayout;
import unnamed.ImageCache;
import unnamed.ItemList;
import unnamed.LayoutBox;
import unnamed.LayoutManagerImpl;
import unnamed.LinearLayout;
import unnamed.ListItem;
import unnamed.MenuButton;
import unnamed.MathUtil;
import unnamed.MenuItem;
import unnamed.MessageBox;
import unnamed.Point;
import unnamed.PopupBox;
import unnamed.RadioButton;
import unnamed.RadioGroup;
import unnamed.ScrollBar;
import unnamed.ScrollPane;
import unnamed.StackLayout;
import unnamed.TabFolder;
import unnamed.TabItem;
import unnamed.TextAreaWidget;
import unnamed.TextSlider;
import unnamed.Tokenizer;
import unnamed.ViewLocation;
import unnamed.XmlScreen;

public class h {

    public h() {
    }

    /** Creates the widget for an XML tag, or null for an unknown tag. */
    public Element a_2(String tag) {
        if ("container".equals(tag) || "break".equals(tag)) {
            return new Element(tag);
        } else if ("screen".equals(tag)) {
            return new XmlScreen();
        } else if ("text".equals(tag)) {
            return new TextSlider();
        } else if ("textarea".equals(tag)) {
            return new TextAreaWidget();
        } else if ("textfield".equals(tag)) {
            return new MessageBox();
        } else if ("picture".equals(tag)) {
            return new AnimatedPicture();
        } else if ("button".equals(tag)) {
            return new ButtonWidget();
        } else if ("checkbox".equals(tag)) {
            return new CheckBox();
        } else if ("radiogroup".equals(tag)) {
            return new RadioGroup();
        } else if ("radiobutton".equals(tag)) {
            return new RadioButton();
        } else if ("choice".equals(tag)) {
            return new ChoiceForm();
        } else if ("list".equals(tag)) {
            return new ItemList();
        } else if ("listitem".equals(tag)) {
            return new ListItem();
        } else if ("menu".equals(tag)) {
            return new MenuButton();
        } else if ("menuitem".equals(tag)) {
            return new MenuItem();
        } else if ("gauge".equals(tag)) {
            return new Gauge();
        } else if ("scrollpane".equals(tag)) {
            return new ScrollPane();
        } else if ("scrollbar".equals(tag)) {
            return new ScrollBar();
        } else if ("tabfolder".equals(tag)) {
            return new TabFolder();
        } else if ("tabitem".equals(tag)) {
            return new TabItem();
        } else if ("popupbox".equals(tag)) {
            return new PopupBox();
        } else if ("dndcontainer".equals(tag)) {
            return new DragDropContainer();
        }
        return null;
    }

    /** Named integer values; the base knows none. */
    protected Integer a_4(String name) {
        return null;
    }

    /**
     * A list of ints separated by delim, each a number or a name of a_4. Null on a bad token or
     * on fewer than minCount tokens.
     */
    public int[] a_15(String value, int minCount, String delim) {
        Tokenizer tokens = new Tokenizer(value, delim);
        int count = tokens.countTokens();
        if (count < minCount) {
            return null;
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            Integer n = toInt(tokens.nextToken().trim());
            if (n == null) {
                return null;
            }
            result[i] = n.intValue();
        }
        return result;
    }

    public Image a_8(String spec) {
        return ImageCache.instance.loadImage(spec);
    }

    /** Converts the text of a style property to the value the widgets read. */
    public Object a_3(String name, String value) {
        value = value.trim();
        if ("layout".equals(name)) {
            return toLayout(value);
        } else if ("layout-data".equals(name)) {
            return toLayoutData(value);
        } else if ("align".equals(name)) {
            return toAlignment(value);
        } else if ("margin".equals(name) || "border".equals(name) || "padding".equals(name)) {
            int[] v = a_15(value, 1, " ");
            if (v == null) {
                return null;
            }
            // One value for all sides, or top right bottom left.
            return v.length < 4 ? new Bounds(v[0], v[0], v[0], v[0]) : new Bounds(v[3], v[0], v[1], v[2]);
        } else if ("gap".equals(name)) {
            int[] v = a_15(value, 1, " ");
            return v == null ? null : new Point(v[0], v.length > 1 ? v[1] : v[0]);
        } else if ("min-size".equals(name)) {
            int[] v = a_15(value, 2, " ");
            if (v == null) {
                return null;
            }
            LayoutBox size = new LayoutBox();
            size.width = v[0];
            size.height = v[1];
            return size;
        } else if (name.endsWith("color")) {
            return toColor(value);
        } else if ("bg-image".equals(name)) {
            Image image = a_8(value);
            return image == null ? null : new Image[]{image};
        } else if ("font-face".equals(name)) {
            return new Integer("monospace".equals(value) ? Font.FACE_MONOSPACE
                    : "proportional".equals(value) ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM);
        } else if ("font-style".equals(name)) {
            int style = Font.STYLE_PLAIN;
            if (value.indexOf("bold") != -1) {
                style |= Font.STYLE_BOLD;
            }
            if (value.indexOf("italic") != -1) {
                style |= Font.STYLE_ITALIC;
            }
            if (value.indexOf("underlined") != -1) {
                style |= Font.STYLE_UNDERLINED;
            }
            return new Integer(style);
        } else if ("font-size".equals(name)) {
            return new Integer("small".equals(value) ? Font.SIZE_SMALL
                    : "large".equals(value) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        }
        return value;
    }

    /** A sprite transform by name (none, rot90, mirror_rot180, ...) or number. */
    public static int a_12(String name) {
        String[] names = {"none", "mirror_rot180", "mirror", "rot180", "mirror_rot270", "rot90", "rot270", "mirror_rot90"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            return Sprite.TRANS_NONE;
        }
    }

    /** A key by name: up 1, down 2, left 4, right 8, fire 16, softleft 32, softright 64. */
    public static int b_3(String name) {
        String[] names = {"up", "down", "left", "right", "fire", "softleft", "softright"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return 1 << i;
            }
        }
        return 0;
    }

    private Integer toInt(String token) {
        try {
            return new Integer(Integer.parseInt(token));
        } catch (NumberFormatException e) {
            return a_4(token);
        }
    }

    private static Color toColor(String value) {
        if (value.startsWith("#")) {
            return new Color(Integer.parseInt(value.substring(1), 16));
        }
        return "none".equals(value) ? null : new Color(Integer.parseInt(value));
    }

    /** center, left, right, top, bottom, fill and pairs such as top-left or bottom-right. */
    private static Alignment toAlignment(String value) {
        Alignment result = null;
        Tokenizer parts = new Tokenizer(value, "- ");
        while (parts.hasMoreTokens()) {
            String part = parts.nextToken();
            Alignment next = "left".equals(part) ? Alignment.LEFT : "right".equals(part) ? Alignment.RIGHT
                    : "top".equals(part) ? Alignment.TOP : "bottom".equals(part) ? Alignment.BOTTOM
                    : "fill".equals(part) ? Alignment.FILL : Alignment.CENTER;
            result = result == null ? next : Alignment.combine(result, next);
        }
        // A widget may change the alignment it is given, so each value is an object of its own.
        return result == null ? null : new Alignment(result.value);
    }

    /**
     * linearlayout(horizontal|vertical[,align]), flowlayout([align]), gridlayout(columns,rows),
     * stacklayout, borderlayout.
     */
    private Object toLayout(String value) {
        String args = argumentsOf(value);
        if (value.startsWith("linearlayout")) {
            String[] parts = split(args);
            return new LinearLayout("horizontal".equals(parts[0]), parts.length > 1 ? toAlignment(parts[1]) : Alignment.FILL);
        } else if (value.startsWith("flowlayout")) {
            return args.length() == 0 ? new FlowLayout() : new FlowLayout(toAlignment(args));
        } else if (value.startsWith("gridlayout")) {
            int[] v = a_15(args, 2, ",");
            return v == null ? GridLayout.DEFAULT : new GridLayout(v[0], v[1]);
        } else if (value.startsWith("stacklayout")) {
            return StackLayout.INSTANCE;
        } else if (value.startsWith("borderlayout")) {
            return LayoutManagerImpl.INSTANCE;
        }
        return null;
    }

    /**
     * bld(center|north|east|west|south) for the border layout; sld(align[,width,height[,x,y]]) for the
     * stack layout, sizes in pixels or percentages.
     */
    private Object toLayoutData(String value) {
        String args = argumentsOf(value);
        if (value.startsWith("bld")) {
            return "north".equals(args) ? GameMode2.NORTH : "east".equals(args) ? GameMode2.EAST
                    : "west".equals(args) ? GameMode2.WEST : "south".equals(args) ? GameMode2.SOUTH
                    : GameMode2.CENTER;
        } else if (value.startsWith("sld")) {
            String[] parts = split(args);
            if (parts.length < 3) {
                return new ViewLocation(toAlignment(parts[0]));
            }
            ViewLocation location = new ViewLocation(toAlignment(parts[0]), toSize(parts[1]), toSize(parts[2]));
            if (parts.length >= 5) {
                // sld(align,width,height,x,y): x and y are an offset in pixels
                location.x = Integer.parseInt(parts[3]);
                location.y = Integer.parseInt(parts[4]);
            }
            return location;
        }
        return null;
    }

    /** A size of the stack layout: pixels, a percentage, or -1 for the preferred size. */
    private static int toSize(String value) {
        if (value.endsWith("%")) {
            return MathUtil.ONE * Integer.parseInt(value.substring(0, value.length() - 1)) / 100;
        }
        int pixels = Integer.parseInt(value);
        return pixels < 0 ? -1 : MathUtil.toFixed(pixels);
    }

    private static String argumentsOf(String value) {
        int open = value.indexOf('(');
        int close = value.lastIndexOf(')');
        return open != -1 && close > open ? value.substring(open + 1, close).trim() : "";
    }

    private static String[] split(String args) {
        Tokenizer tokens = new Tokenizer(args, ",");
        String[] result = new String[Math.max(1, tokens.countTokens())];
        result[0] = "";
        for (int i = 0; tokens.hasMoreTokens(); i++) {
            result[i] = tokens.nextToken().trim();
        }
        return result;
    }
}
