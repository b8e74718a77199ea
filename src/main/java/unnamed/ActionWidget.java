package unnamed;

/**
 * An action widget is a generic interactive element.<br>
 * It can have :
 * <ul>
 * <li>An action fired by the pointing device and/or keyboard (<i>onaction</i>)
 * or using the {@link #setAction(String)} method;</li>
 * <li>A disabled state.</li>
 * </ul>
 */
public class ActionWidget extends FocusableWidget {

    /**
     * Null means no action; fireAction then reports the event as unhandled.
     */
    private String action;

    public ActionWidget(final String defaultTagName) {

        super(defaultTagName);
    }

    public boolean setAttribute(final String name, final String value) {

        if ("onaction".equals(name)) {

            action = value;

            return true;
        }

        return super.setAttribute(name, value);
    }

    /**
     * Permit to associate an action when interaction occured.
     * 
     * @param action
     *            the action to fire
     */
    public final void setAction(final String action) {

        this.action = action;
    }

    /**
     * If the key code is 16 and the type is 10, fire the action.
     */
    public boolean handleKey(final byte type, final int keyCode) {

        // A disabled widget, or any other key or type, returns false without consulting the
        // superclass.
        if (isEnabled()) {

            if (keyCode == 16
                    && type == 10) {

                return fireAction();
            }
        }

        return false;
    }

    /**
     * If the super class does not handle the command (a shortcut key), fire the action.
     */
    public final boolean handleCommand(final byte type, final int keyCode) {

        if (isEnabled()) {

            // The action fires only when the superclass did not consume the command.
            if (!super.handleCommand(type, keyCode)) {

                return fireAction();
            }
        }

        return false;
    }

    /**
     * On pointer event 21, fire the action; the event is handled if the
     * action fired or if the super class handled it.
     */
    public final boolean handlePointer(final byte type, final int x,
            final int y) {

        if (isEnabled()) {

            if (type == 21) {

                // The superclass always sees the event, and the action fires whatever it returns.
                final boolean parentReturns = super.handlePointer(type, x, y);

                if (fireAction() || parentReturns) {

                    return true;
                }

                return false;
            }

        }

        return super.handlePointer(type, x, y);
    }

    public boolean fireAction() {

        // The action is dispatched with this widget as its source.
        if (action != null) {

            org.kalmeo.kuix.core.f
                    .a(org.kalmeo.kuix.core.f.a(action, this));

            return true;
        }

        return false;
    }
}
