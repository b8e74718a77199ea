package unnamed;

/**
 * A base class for form controls that receive input focus.
 *
 * <p>This element handles attributes like <code>onfocus</code>, <code>
 * onlostfocus</code>, <code>enabled</code>, and <code>focusable</code>.
 */
public class FocusableWidget extends Element {

    /** CSS pseudo-classes supported by this element. */
    private static String[] pseudoClasses = { "hover", "disabled" };

    /** Whether this element can receive focus via keyboard navigation. */
    protected boolean focusable = true;

    /** Whether this element currently has input focus. */
    private boolean focused = false;

    /** Script to execute when this element gains focus. */
    private String onFocusScript;

    /** Script to execute when this element loses focus. */
    private String onLostFocusScript;

    /** Whether this element is enabled for user interaction. */
    private boolean enabled = true;

    /**
     * Internal flag indicating whether this element is waiting to receive focus.
     *
     * <p>This occurs when {@code requestFocus()} is called while no focus navigator
     * is available.
     */
    private boolean focusPending;

    /**
     * Constructs a new FocusableWidget.
     */
    public FocusableWidget() {
        super();
    }

    /**
     * Constructs a new FocusableWidget with the specified tag name.
     *
     * @param tagName the tag name for this element
     */
    public FocusableWidget(String tagName) {
        super(tagName);
    }

    /**
     * Handled names return true; any other name goes to the base class. A false "focused" value is
     * accepted but leaves focus unchanged.
     */
    public boolean setAttribute(String name, String value) {
        if ("onfocus".equals(name)) {
            onFocusScript = value;
            return true;
        } else if ("onlostfocus".equals(name)) {
            onLostFocusScript = value;
            return true;
        } else if ("enabled".equals(name)) {
            setEnabled(Edge.parseBoolean(value));
            return true;
        } else if ("focusable".equals(name)) {
            setFocusable(Edge.parseBoolean(value));
            return true;
        } else if ("focused".equals(name)) {
            if (Edge.parseBoolean(value)) {
                requestFocus();
            }
            return true;
        }
        return super.setAttribute(name, value);
    }

    public Object getAttribute(String name) {
        if ("focused".equals(name)) {
            return Edge.booleanToString(isFocused());
        }
        return super.getAttribute(name);
    }

    /**
     * Sets whether this element can receive focus.
     *
     * <p>If set to false and this element currently has focus, focus will be released.
     *
     * @param focusable {@code true} to allow focus, {@code false} to prevent it
     */
    public final void setFocusable(boolean focusable) {
        this.focusable = focusable;
        // Clearing the flag gives up focus at once. Setting it back to true does not request
        // focus.
        if (!focusable) {
            releaseFocus();
        }
    }

    /**
     * Checks if this element can receive focus.
     *
     * @return {@code true} if the element can receive focus
     */
    public boolean isFocusable() {
        return focusable;
    }

    /**
     * Checks if this element currently has input focus.
     *
     * @return {@code true} if the element is focused
     */
    public final boolean isFocused() {
        return focused;
    }

    /**
     * Checks if this element is enabled for user interaction.
     *
     * @return {@code true} if the element is enabled
     */
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether this element is enabled.
     *
     * @param enabled {@code true} to enable the element, {@code false} to disable it
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // The style is refreshed so the "disabled" pseudo-class matches the new state.
        resetStyle(true);
    }

    public void setVisible(boolean visible) {
        // Focus is released through the navigator before the base class records the change.
        if (!visible) {
            releaseFocus();
        }
        super.setVisible(visible);
    }

    public final boolean isInteractive() {
        // A disabled element is never interactive, whatever the base class reports.
        return super.isInteractive() && enabled;
    }

    public final String[] getPseudoClasses() {
        return pseudoClasses;
    }

    public boolean hasPseudoClass(String pseudoClass) {
        // "hover" follows focus state, not pointer position.
        if ("hover".equals(pseudoClass)) {
            return isFocused();
        } else if ("disabled".equals(pseudoClass)) {
            return !enabled;
        }
        return false;
    }

    /**
     * Attempts to release focus from this element.
     *
     * <p>This method tries to move focus away from this element using the focus
     * navigator. If that fails, it forces the focus to {@code null}.
     */
    private void releaseFocus() {
        // Nothing happens unless focused. The navigator moves focus forward first, then backward,
        // and clears it only if this element still holds it. With no navigator, focus is not
        // released.
        if (focused) {
            FocusNavigator focusNavigator = getFocusNavigator();
            if (focusNavigator != null) {
                focusNavigator.moveFocus(true, null);
                if (focusNavigator.getFocused() == this) {
                    focusNavigator.moveFocus(false, null);
                    if (focusNavigator.getFocused() == this) {
                        focusNavigator.setFocused(null);
                    }
                }
            }
        }
    }

    public void dispose() {
        // Focus is released before the base disposal runs.
        releaseFocus();
        super.dispose();
    }

    /**
     * Requests that this element receive input focus.
     *
     * <p>If no focus navigator is available yet, the focus request is deferred.
     */
    public final void requestFocus() {
        if (isFocusable()) {
            FocusNavigator focusNavigator = getFocusNavigator();
            if (focusNavigator != null) {
                // If the lookup yields a ScrollPane, it is scrolled so this element is visible
                // before it takes focus.
                ScrollPane sp = org.kalmeo.kuix.core.f.a(this);
                if (sp != null) {
                    sp.scrollToChild(this, false);
                }
                focusNavigator.setFocused(this);
            }
            // Defer until a focus navigator is available
            else {
                // The request is retried in onAdded.
                focusPending = true;
            }
        }
    }

    public final boolean handleFocusEvent(byte event) {
        switch (event) {
            case 30: // focus gained
                // The flag is set and the style refreshed before the script runs, so "hover"
                // already applies. Gain passes false to fireFocusChanged and loss passes true.
                focused = true;
                resetStyle(true); // Update pseudo classes
                if (onFocusScript != null) {
                    org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a(onFocusScript, this));
                }
                fireFocusChanged(this, false);
                return true;
            case 31: // focus lost
                focused = false;
                resetStyle(true); // Update pseudo classes
                if (onLostFocusScript != null) {
                    org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a(onLostFocusScript, this));
                }
                fireFocusChanged(this, true);
                return true;
        }

        return super.handleFocusEvent(event);
    }

    public boolean handlePointer(byte type, int x, int y) {
        // For a press (20) on a focusable element, the enclosing scroll pane sees it first,
        // then focus is requested. The event is always consumed.
        if (isFocusable() && (type == 20)) {
            ScrollPane sp = org.kalmeo.kuix.core.f.a(this);
            if (sp != null) {
                sp.handlePointer(type, x, y);
            }
            requestFocus();
            return true;
        }

        return super.handlePointer(type, x, y);
    }

    protected void onAdded(Element parent) {
        if (focusPending) {
            // If there is still no navigator, requestFocus sets the flag again, but the next line
            // clears it. A pending request is retried only once.
            requestFocus();
            focusPending = false;
        }
    }

}
