/*
 * Widget of type "mapitem" that turns key codes 10 and 12 into focus moves. Types 1 and 4 call
 * moveFocus(true) and types 2 and 8 call moveFocus(false), each returning true. Every other key or
 * type goes to the base widget.
 */
package unnamed;

public final class MapItemHandler extends ActionWidget {
    public MapItemHandler() {
        super("mapitem");
    }

    public final boolean handleKey(byte keyCode, int type) {
        switch(keyCode) {
        case 10:
        case 12:
            switch(type) {
            case 1:
            case 4:
                this.getFocusNavigator().moveFocus(true, null);
                return true;
            case 2:
            case 8:
                this.getFocusNavigator().moveFocus(false, null);
                return true;
            default:
                return super.handleKey(keyCode, type);
            }
        default:
            return super.handleKey(keyCode, type);
        }
    }
}
