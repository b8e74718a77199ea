package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.core.f;

/**
 * A one-line text field. Fire (or a tap) edits the text in the phone's own text box; back on the
 * screen the new text is shown.
 * <p>
 * Attributes: "text", "title" (of the text box), "maxsize", "constraints" (any, emailaddr,
 * numeric, phonenumber, url, decimal, joined with '|' to password), and three actions:
 * "onopen" when the text box opens, "onclose" when it closes (after OK or Cancel), "onchange"
 * when OK changed the text. A password field shows the last typed character for two seconds,
 * then only stars.
 */
public final class MessageBox extends TextSlider implements CommandListener {

    private String openTarget;
    private String closeTarget;
    private String changeTarget;

    private String title = "";
    private int maxSize = 256;
    private int constraints = TextField.ANY;

    private TextBox textBox;
    private Command okCommand;
    private Command cancelCommand;

    /**
     * When the text was last typed; 0 when it was not typed here.
     */
    private long showTime = 0;
    private boolean closed = true;

    public MessageBox() {
        super("textfield");
    }

    public boolean setAttribute(String name, String value) {
        if ("onopen".equals(name)) {
            openTarget = value;
            return true;
        }
        if ("onclose".equals(name)) {
            closeTarget = value;
            return true;
        }
        if ("onchange".equals(name)) {
            changeTarget = value;
            return true;
        }
        if ("title".equals(name)) {
            title = value != null ? value : "";
            return true;
        }
        if ("maxsize".equals(name)) {
            maxSize = Integer.parseInt(value.trim());
            return true;
        }
        if ("constraints".equals(name)) {
            constraints = parseConstraints(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    private static int parseConstraints(String value) {
        int result = TextField.ANY;
        if (value != null) {
            Tokenizer tokens = new Tokenizer(value, "|");
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken().trim();
                if ("emailaddr".equals(token)) {
                    result |= TextField.EMAILADDR;
                } else if ("numeric".equals(token)) {
                    result |= TextField.NUMERIC;
                } else if ("phonenumber".equals(token)) {
                    result |= TextField.PHONENUMBER;
                } else if ("url".equals(token)) {
                    result |= TextField.URL;
                } else if ("decimal".equals(token)) {
                    result |= TextField.DECIMAL;
                } else if ("password".equals(token)) {
                    result |= TextField.PASSWORD;
                }
            }
        }
        return result;
    }

    public boolean isFocusable() {
        return true;
    }

    /**
     * Applies the bindings again, so the field shows the current bound text.
     */
    public void refresh() {
        onAdded();
        repaint();
    }

    /**
     * A password shows stars, except for the last character for a while after it was typed.
     */
    protected String getDisplayText() {
        String text = getText();
        if (text == null || (constraints & TextField.PASSWORD) == 0) {
            return text;
        }
        StringBuffer masked = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (i == text.length() - 1 && !closed && showTime != 0) {
                masked.append(text.charAt(i));
            } else {
                masked.append('*');
            }
        }
        return masked.toString();
    }

    public boolean handleKey(byte type, int key) {
        if (isEnabled() && type == 10 && key == 16) {
            return edit();
        }
        return super.handleKey(type, key);
    }

    public boolean handlePointer(byte type, int x, int y) {
        if (isEnabled() && type == 21) {
            return edit();
        }
        return super.handlePointer(type, x, y);
    }

    /**
     * Opens the phone's text box on the current text.
     */
    private boolean edit() {
        String text = getText() != null ? getText() : "";
        if (text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }
        textBox = new TextBox(title, text, maxSize, constraints);
        okCommand = new Command(f.a_14("OK"), Command.OK, 1);
        cancelCommand = new Command(f.a_14("CANCEL"), Command.CANCEL, 2);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        KuixMIDlet.getDefault().getDisplay().setCurrent(textBox);
        if (openTarget != null) {
            WorkerQueue.INSTANCE.addTask(new OpenAction(this));
        }
        return true;
    }

    /**
     * OK takes the typed text; both commands go back to the screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable != textBox) {
            return;
        }
        String typed = textBox.getString();
        textBox = null;
        KuixMIDlet.getDefault().getDisplay().setCurrent(f.a_3());
        if (command == okCommand) {
            boolean changed = getText() == null ? typed.length() != 0 : !getText().equals(typed);
            setText(typed);
            if ((constraints & TextField.PASSWORD) != 0) {
                showTime = System.currentTimeMillis();
                closed = false;
                WorkerQueue.INSTANCE.addTask(new DelayedCloseAction(this));
            }
            if (changed && changeTarget != null) {
                WorkerQueue.INSTANCE.addTask(new ShowScreenAction(this));
            }
        }
        if (closeTarget != null) {
            WorkerQueue.INSTANCE.addTask(new CloseAction(this));
        }
    }

    static String getOpenTarget(MessageBox box) {
        return box.openTarget;
    }

    static String getCloseTarget(MessageBox box) {
        return box.closeTarget;
    }

    static String getChangeTarget(MessageBox box) {
        return box.changeTarget;
    }

    static long getShowTime(MessageBox box) {
        return box.showTime;
    }

    static boolean setClosed(MessageBox box, boolean closed) {
        return box.closed = closed;
    }
}
