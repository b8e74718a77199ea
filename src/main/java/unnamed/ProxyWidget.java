/*
 * Element that resolves every style lookup through its PopupBox instead of itself, so it takes on
 * that screen's styles.
 */
package unnamed;

final class ProxyWidget extends Element
{
    private final PopupBox screen;
    
    ProxyWidget(final PopupBox screen) {
        this.screen = screen;
    }
    
    protected final Object getStyle(final String name, final boolean inherited) {
        return this.screen.getStyle(name, inherited);
    }
}
