/*
 * Stand-in for the Kuix core facade (org.kalmeo.kuix.core.f), which no registry serves. Written
 * from its callers in this project: the frame stack, messages, screens, widgets and popups loaded
 * from XML views with data bindings, alerts and dialogs, actions, and the style sheet.
 *
 * XML views (parsed with kXML2):
 * - A tag becomes the widget that h.a_2 creates for it; a tag that names an internal part of its
 *   parent (getInternalChild) configures that part instead; an unknown tag is skipped whole.
 * - An attribute value "@{key}" binds the attribute to the data provider's value of key (any
 *   object: lists, images, child providers). A value holding "@{key}" or "@{key|default}" among
 *   other text binds it to that text, with each reference replaced by the provider's string.
 * - In any other value and in text, "%KEY%" is replaced by the message KEY.
 * - The text inside a tag is its "text" attribute. A list's "renderer" is kept as written: it is
 *   the XML of one item (escaped), loaded for each item with the item as its data provider.
 * Actions (onaction, onchange, ...): "name" or "name(arg, ...)". An argument "#id.attr" is the
 * attribute attr of the widget with that id, "this.attr" one of the widget that fires, and any
 * other argument a string. "!exit" ends the application; every other name is dispatched to the
 * frames.
 * Style sheet "/style.css": "selector[, selector] { property: value; ... }", a selector being
 * "tag#id.class:pseudo" simple selectors separated by spaces (descendants). The most specific
 * rule wins, the later one on a tie; an inline "style" attribute comes before every rule.
 */
package org.kalmeo.kuix.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import unnamed.CacheEntry;
import unnamed.Call;
import unnamed.ComponentNode;
import unnamed.Element;
import unnamed.FrameHandler;
import unnamed.MenuItem;
import unnamed.PopupBox;
import unnamed.ScrollPane;
import unnamed.Selector;
import unnamed.SlideTransition;
import unnamed.TextSlider;
import unnamed.Tokenizer;
import unnamed.TreeNode2;
import unnamed.XmlScreen;

public final class f {

    /** True when the first menu item sits on the left soft key (32), else on the right one (64). */
    public static boolean a_6 = false;

    static a canvas;
    static h converter;

    private static final FrameHandler frames = new FrameHandler();
    private static Hashtable messages = new Hashtable();
    private static String language;
    private static boolean rightToLeft;
    private static final Vector styles = new Vector();

    private f() {
    }

    public static FrameHandler a() {
        return frames;
    }

    public static a a_3() {
        return canvas;
    }

    public static h a_2() {
        return converter;
    }

    /* Messages */

    /** The message of key, or the key itself when the bundle has none. */
    public static String a_14(String key) {
        String message = (String) messages.get(key);
        return message != null ? message : key;
    }

    /** The message of key with each "{n}" replaced by args[n]. */
    public static String a(String key, Object[] args) {
        return SlideTransition.format(a_14(key), args);
    }

    /**
     * Loads the bundle at path ("KEY=value" lines in UTF-8, "#" comments, "\n" for a line break)
     * and makes locale current. A language without a bundle of its own gets the English one.
     */
    public static void a(String path, String locale, boolean rtl) {
        InputStream in = f.class.getResourceAsStream(path);
        if (in == null) {
            in = f.class.getResourceAsStream("/messages.en.properties");
        }
        Hashtable loaded = new Hashtable();
        try {
            Tokenizer lines = new Tokenizer(new String(readAll(in), "UTF-8"), "\r\n");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq <= 0) {
                    continue;
                }
                loaded.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        messages = loaded;
        language = locale;
        rightToLeft = rtl;
    }

    /** The current language code; before any bundle is loaded the device's language. */
    public static String a_15() {
        if (language == null) {
            String locale = System.getProperty("microedition.locale");
            if (locale == null || locale.length() < 2) {
                return "en";
            }
            return locale.substring(0, 2).toLowerCase();
        }
        return language;
    }

    /** True when the loaded bundle reads right to left. */
    public static boolean c() {
        return rightToLeft;
    }

    /** Replaces each "%KEY%" message reference in value by the message. */
    public static String b(String value) {
        if (value == null) {
            return null;
        }
        int start = value.indexOf('%');
        while (start != -1) {
            int end = value.indexOf('%', start + 1);
            if (end == -1) {
                break;
            }
            String key = value.substring(start + 1, end);
            if (isKey(key)) {
                String message = a_14(key);
                value = value.substring(0, start) + message + value.substring(end + 1);
                start = value.indexOf('%', start + message.length());
            } else {
                start = end;
            }
        }
        return value;
    }

    private static boolean isKey(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_')) {
                return false;
            }
        }
        return s.length() > 0;
    }

    private static String unescape(String s) {
        int i;
        while ((i = s.indexOf("\\n")) != -1) {
            s = s.substring(0, i) + '\n' + s.substring(i + 2);
        }
        return s;
    }

    /* XML views */

    /** Loads a screen, binds data and makes it the desktop's current screen. */
    public static XmlScreen a_8(String path, ComponentNode data) {
        XmlScreen screen = (XmlScreen) a_9(path, data);
        canvas.a_2().setCurrentScreen(screen);
        return screen;
    }

    /** Loads a widget tree and binds data to its root; the tree is not shown. */
    public static Element a_9(String path, ComponentNode data) {
        InputStream in = f.class.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("no view " + path);
        }
        return a(in, data);
    }

    /** Loads a popup and shows it over the desktop. */
    public static PopupBox a(String path, ComponentNode data) {
        PopupBox popup = (PopupBox) a_9(path, data);
        canvas.a_2().addOverlay(popup);
        return popup;
    }

    /** Builds one widget tree from an XML stream and binds data to its root. */
    public static Element a(InputStream xml, ComponentNode data) {
        Element root;
        try {
            KXmlParser parser = new KXmlParser();
            parser.setInput(xml, "UTF-8");
            parser.nextTag();
            root = build(parser, null);
            xml.close();
        } catch (Exception e) {
            throw new IllegalArgumentException("bad view: " + e);
        }
        if (data != null) {
            data.addListener(root);
        }
        return root;
    }

    /** Builds the element at the parser's start tag with its children, up to its end tag. */
    private static Element build(KXmlParser parser, Element parent) throws Exception {
        String tag = parser.getName();
        Element widget = parent != null ? parent.getInternalChild(tag) : null;
        boolean internal = widget != null;
        if (!internal) {
            widget = converter.a_2(tag);
        }
        if (widget == null) {
            skip(parser);
            return null;
        }
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            applyAttribute(widget, parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuffer text = new StringBuffer();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String childTag = parser.getName();
                Element child = build(parser, widget);
                // An internal part stays where its owner keeps it.
                if (child != null && widget.getInternalChild(childTag) != child) {
                    widget.addChild(child);
                }
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        String content = text.toString().trim();
        if (content.length() > 0) {
            applyAttribute(widget, "text", content);
        }
        return widget;
    }

    private static void skip(KXmlParser parser) throws Exception {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    private static void applyAttribute(Element widget, String name, String value) {
        int ref = value.indexOf("@{");
        if ("renderer".equals(name) || ref == -1) {
            if (!"renderer".equals(name)) {
                value = b(value);
            }
            if (!widget.setAttribute(name, value)) {
                System.err.println("unknown attribute " + name + " on " + widget.getTypeName());
            }
        } else if (ref == 0 && value.indexOf('}') == value.length() - 1 && value.indexOf('|') == -1) {
            widget.addBinding(name, new String[]{value.substring(2, value.length() - 1)}, null);
        } else {
            Vector keys = new Vector();
            while (ref != -1) {
                int end = value.indexOf('}', ref);
                if (end == -1) {
                    break;
                }
                String key = value.substring(ref + 2, end);
                int bar = key.indexOf('|');
                keys.addElement(bar == -1 ? key : key.substring(0, bar));
                ref = value.indexOf("@{", end);
            }
            String[] options = new String[keys.size()];
            keys.copyInto(options);
            // The binding applies the message references each time it resolves the value.
            widget.addBinding(name, options, value);
        }
    }

    /* Alerts and dialogs */

    /** An alert with the default buttons of flags (see below) and no actions. */
    public static PopupBox a(String message, int flags) {
        return a(message, flags, null, null);
    }

    /**
     * An alert. Flags: 2 info, 4 warning, 8 error, 16 question; 64 an OK button, 256 a YES and
     * 512 a NO button. Without a button flag it has OK. OK and YES fire okAction, NO fires
     * cancelAction; every button closes the alert.
     */
    public static PopupBox a(String message, int flags, String okAction, String cancelAction) {
        String kind = (flags & 8) != 0 ? "error" : (flags & 4) != 0 ? "warning" : (flags & 16) != 0 ? "question" : "info";
        String firstLabel = (flags & 256) != 0 ? a_14("YES") : a_14("OK");
        String secondLabel = (flags & 512) != 0 ? a_14("NO") : null;
        return a("alert " + kind, -1, message, firstLabel, okAction, secondLabel, cancelAction, null);
    }

    /**
     * A dialog: style class, auto-close delay in ms (-1 none), content (text or widget), then the
     * label and action of each of the two buttons (null for none). The last argument is unused.
     */
    public static PopupBox a(String styleClass, int duration, Object content, String firstLabel, String firstAction,
            String secondLabel, String secondAction, String unused) {
        PopupBox popup = (PopupBox) converter.a_2("popupbox");
        popup.setAttribute("class", styleClass);
        if (duration != -1) {
            popup.setCloseDelay(duration);
        }
        popup.setContent(content);
        if (firstLabel != null) {
            setButton(popup.getFirstMenuItem(), firstLabel, firstAction);
        }
        if (secondLabel != null) {
            setButton(popup.getSecondMenuItem(), secondLabel, secondAction);
        }
        canvas.a_2().addOverlay(popup);
        return popup;
    }

    private static void setButton(MenuItem item, String label, String action) {
        TextSlider text = new TextSlider();
        text.setText(label);
        item.addChild(text);
        item.setAction(action);
    }

    /** An error alert. */
    public static void a(String message) {
        a(message, 72);
    }

    /** An error alert for t. */
    public static void a(Throwable t) {
        t.printStackTrace();
        a(t.getMessage() != null ? t.getMessage() : t.toString(), 72);
    }

    /* Actions */

    /** Parses an action of owner: "name" or "name(arg, ...)". */
    public static Call a(String script, Element owner) {
        script = script.trim();
        int open = script.indexOf('(');
        Call call = new Call(open == -1 ? script : script.substring(0, open).trim());
        if (open != -1) {
            int close = script.lastIndexOf(')');
            Tokenizer tokens = new Tokenizer(script.substring(open + 1, close > open ? close : script.length()), ",");
            Object[] args = new Object[tokens.countTokens()];
            for (int i = 0; i < args.length; i++) {
                args[i] = argument(tokens.nextToken().trim(), owner);
            }
            call.setArgs(args);
        }
        return call;
    }

    private static Object argument(String arg, Element owner) {
        if (arg.startsWith("this.")) {
            return owner.getAttribute(arg.substring(5));
        }
        int dot = arg.indexOf('.');
        if (arg.startsWith("#") && dot != -1) {
            Element root = owner;
            while (root.parent != null) {
                root = root.parent;
            }
            Element target = root.findComponent(arg.substring(1, dot));
            if (target == null) {
                target = canvas.a_2().findComponent(arg.substring(1, dot));
            }
            return target != null ? target.getAttribute(arg.substring(dot + 1)) : null;
        }
        if (arg.length() > 1 && (arg.charAt(0) == '\'' || arg.charAt(0) == '"')) {
            return arg.substring(1, arg.length() - 1);
        }
        return arg;
    }

    /** Runs an action: "!exit" ends the application, anything else goes to the frames. */
    public static void a(Call call) {
        if ("!exit".equals(call.getName())) {
            KuixMIDlet.getDefault().destroyImpl();
        } else {
            frames.dispatch(call.getName(), call.getArgs());
        }
    }

    /** The nearest scroll pane that holds w, or null. */
    public static ScrollPane a(Element w) {
        for (Element p = w.parent; p != null; p = p.parent) {
            if (p instanceof ScrollPane) {
                return (ScrollPane) p;
            }
        }
        return null;
    }

    /* Styles */

    static void loadStyleSheet(String path) throws IOException {
        InputStream in = f.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        String css = new String(readAll(in), "UTF-8");
        int comment;
        while ((comment = css.indexOf("/*")) != -1) {
            int end = css.indexOf("*/", comment);
            css = css.substring(0, comment) + (end == -1 ? "" : css.substring(end + 2));
        }
        int open;
        while ((open = css.indexOf('{')) != -1) {
            int close = css.indexOf('}', open);
            Tokenizer selectors = new Tokenizer(css.substring(0, open), ",");
            while (selectors.hasMoreTokens()) {
                Selector selector = null;
                Tokenizer parts = new Tokenizer(selectors.nextToken(), " \t\r\n");
                while (parts.hasMoreTokens()) {
                    Selector next = new Selector(parts.nextToken());
                    next.parent = selector;
                    selector = next;
                }
                styles.addElement(rule(selector, css.substring(open + 1, close)));
            }
            css = css.substring(close + 1);
        }
    }

    /** Parses "property: value; ..." into a rule without selector. */
    public static TreeNode2 parseStyle(String declarations) {
        return rule(null, declarations);
    }

    private static TreeNode2 rule(Selector selector, String declarations) {
        TreeNode2 rule = new TreeNode2(selector);
        Tokenizer items = new Tokenizer(declarations, ";");
        while (items.hasMoreTokens()) {
            String item = items.nextToken();
            int colon = item.indexOf(':');
            if (colon > 0) {
                rule.addChild(new CacheEntry(item.substring(0, colon).trim(), item.substring(colon + 1).trim()));
            }
        }
        return rule;
    }

    /** The value of property in the most specific rule of the style sheet that matches w. */
    public static Object getStyle(Element w, String property) {
        CacheEntry best = null;
        int bestWeight = -1;
        for (int i = 0; i < styles.size(); i++) {
            TreeNode2 rule = (TreeNode2) styles.elementAt(i);
            CacheEntry entry = rule.findChild(property);
            if (entry != null && matches(rule.getElement(), w)) {
                int weight = weight(rule.getElement());
                if (weight >= bestWeight) {
                    best = entry;
                    bestWeight = weight;
                }
            }
        }
        return best != null ? best.getResource() : null;
    }

    private static boolean matches(Selector s, Element w) {
        if (s.hasNameSet() && !"*".equals(s.getName()) && !s.getName().equals(w.getTypeName())) {
            return false;
        }
        if (s.hasIdSet() && !s.getId().equals(w.getId())) {
            return false;
        }
        if (s.hasClassNameSet()) {
            String classes = w.getStyleClass();
            if (classes == null || (" " + classes + " ").indexOf(" " + s.getClassName() + " ") == -1) {
                return false;
            }
        }
        if (s.hasPseudoClassSet()) {
            String[] pseudo = s.getPseudoClasses();
            for (int i = 0; i < pseudo.length; i++) {
                if (!w.hasPseudoClass(pseudo[i])) {
                    return false;
                }
            }
        }
        if (s.parent == null) {
            return true;
        }
        for (Element p = w.parent; p != null; p = p.parent) {
            if (matches(s.parent, p)) {
                return true;
            }
        }
        return false;
    }

    private static int weight(Selector s) {
        int weight = 0;
        for (; s != null; s = s.parent) {
            weight += (s.hasIdSet() ? 100 : 0) + (s.hasClassNameSet() ? 10 : 0)
                    + (s.hasPseudoClassSet() ? 10 * s.getPseudoClasses().length : 0) + (s.hasNameSet() ? 1 : 0);
        }
        return weight;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
