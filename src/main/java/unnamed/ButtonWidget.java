/*
 * Button element with type name "button" unless another is given; its defaults are a centred
 * LinearLayout for "layout" and CENTER for "align", and any other key falls back to ActionWidget.
 */
package unnamed;

public final class ButtonWidget extends ActionWidget
{
    private static final ItemEventListener layout;
    
    public ButtonWidget() {
        super("button");
    }
    
    public ButtonWidget(final String s) {
        super(s);
    }
    
    protected final Object getDefaultValue(final String s) {
        if ("layout".equals(s)) {
            return ButtonWidget.layout;
        }
        if ("align".equals(s)) {
            return Alignment.CENTER;
        }
        return super.getDefaultValue(s);
    }
    
    static {
        // Created once at class load and returned to every button that asks for its default
        // layout.
        layout = new LinearLayout(true, Alignment.CENTER);
    }
}
