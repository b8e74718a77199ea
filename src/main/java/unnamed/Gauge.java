package unnamed;

/**
 * A range indicator.<br>
 * It can have :<br>
 * <ul>
 * <li>A value (<i>value</i> ; default ="0"), which indicates the ratio of the
 * width to fill;</li>
 * <li>An increment for changing its value (<i>increment</i>). If set to zero,
 * no fixed increment is applied.</li>
 * <li>A <i>gaugebar</i> subelement, which is assigned as the default
 * container.</li>
 * <li>An <i>onchange</i> attribute with an associated java method name. This
 * method will be called when the gauge value change.</li>
 * </ul>
 * <p>
 * The gauge is not focusable by default.
 */
public final class Gauge extends FocusableWidget {

    private final ViewLocation fillInfo;
    private final Element bar;
    private int increment = 0;
    // 0 => no grid control ; otherwise, magnetism is used...
    private String onChange;
    /**
     * A fixed-point ratio kept between 0 and MathUtil.ONE by setValue.
     */
    private int value;

    public Gauge() {

        this("gauge");
    }

    private Gauge(final String defaultTagName) {

        super(defaultTagName);

        fillInfo = new ViewLocation(Alignment.LEFT,
                0, -1);

        bar = new OwnerBridge(this, "gaugebar");

        // Children added to the gauge go into the gaugebar element.
        addChild(bar);
        setFocusable(false);
    }

    public final boolean setAttribute(final String name,
            final String value) {

        if ("value".equals(name)) {

            setValue(MathUtil.parse(value));

            return true;
        }
        if ("increment".equals(name)) {

            increment = MathUtil.parse(value);

            return true;

        }
        if ("onchange".equals(name)) {

            onChange = value;

            return true;

        }

        return super.setAttribute(name, value);
    }

    public final Object getAttribute(final String name) {

        if ("value".equals(name)) {

            return MathUtil.format(value);
        }

        return super.getAttribute(name);
    }

    public final Element getInternalChild(final String name) {

        if ("gaugebar".equals(name)) {

            return bar;
        }

        return super.getInternalChild(name);
    }

    /**
     * The new value for element size ratio. If an increment is used, the new
     * value is snapped to it. The value is then clamped to its range.
     * 
     * @param newValue
     */
    private void setValue(final int newValue) {

        if (newValue != value) {

            // Compute the incremented value
            int newVal = newValue;

            if (increment != 0) {

                // Snaps to a multiple of the increment before clamping, so the snapped value can
                // never exceed MathUtil.ONE. For example, value 0.3 with increment 0.25 divides
                // to 1.2, which becomes 1, giving 0.25.
                newVal = MathUtil.mul(MathUtil
                        .round(MathUtil.div(newVal, increment)), increment);
            }

            // Check the range
            newVal = Math.min(MathUtil.ONE, Math.max(
                    0, newVal));

            if (newVal != value) {

                value = newVal;
                invalidate();

                // process onChange event
                if (isFocusable() && onChange != null) {

                    // Fires only while focusable. Since gauges are not focusable by default, value
                    // changes then trigger nothing.
                    org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a(
                            onChange, this));
                }
            }
        }
    }

    /**
     * The default layout is the StackLayout.
     */
    public final ItemEventListener getLayout() {

        return StackLayout.INSTANCE;
    }

    /**
     * The fill width is updated depending on the current value, then the
     * content is laid out.
     */
    protected final void layoutContent() {

        final Bounds bo = getInsets();

        // Fixed-point fill width is the inner width times value. For example, an inner width of
        // 100 with value 0.5 gives 50. A result below MathUtil.ONE means less than one pixel.
        final int fillWidth = MathUtil
                .mul(MathUtil.toFixed(getWidth() - bo.left - bo.right),
                        value);

        // A partial fill is kept visible with a minimal width
        fillInfo.width = fillWidth == 0
                || fillWidth >= MathUtil.ONE ? fillWidth
                : MathUtil.parse("1.1");

        super.layoutContent();
    }

    /**
     * Allow to update the gauge value using the keyboard.
     * @param keyCode
     *            the key code
     * @param action
     *            the kind of key event
     */
    public final boolean handleKey(final byte action, final int keyCode) {

        // Only actions 10 and 12 adjust the value. With an increment of 0, keys 4 and 8 leave the
        // value unchanged.
        if (isFocusable() && (action == 10
                || action == 12)) {

            switch (keyCode) {

                case 4:

                    setValue(value - increment);

                    return true;

                case 8:

                    setValue(value + increment);

                    return true;

            }
        }

        return super.handleKey(action, keyCode);
    }

    /**
     * Allow to update the gauge value by handling a pointer gesture.
     */
    public final boolean handlePointer(final byte action, final int x,
            final int y) {

        if (isFocusable() && (action == 20
                || action == 22)) {

            int px = x;

            Element current = this;

            // Subtracts the x of this element and every ancestor, so px becomes local to the
            // gauge.
            do {

                px -= current.getX();

                current = current.parent;

            } while (current != null);

            final Bounds bo = getInsets();
            // Ratio of the pointer position within the inner width. For example, 50 px past the
            // left inset in a 100 px inner width gives 0.5.
            setValue(MathUtil.div(MathUtil.toFixed(px - bo.left), MathUtil
                    .toFixed(getWidth() - bo.left
                            - bo.right)));

            return true;
        }

        return super.handlePointer(action, x, y);
    }

    static ViewLocation getFillInfo(final Gauge param) {
        return param.fillInfo;
    }
}
