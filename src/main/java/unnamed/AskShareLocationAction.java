/*
 * When executed, passes the result of f.a, built from the ASK_SHR_LOC text with 784, "slok" and
 * "back", to MapLocationScreen.setLocationRequest for its screen, and always returns true.
 */
package unnamed;

final class AskShareLocationAction implements Action
{
    private final MapLocationScreen screen;
    
    AskShareLocationAction(final MapLocationScreen screen) {
        this.screen = screen;
    }
    
    public final boolean execute() {
        MapLocationScreen.setLocationRequest(this.screen, org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_SHR_LOC"), 784, "slok", "back"));
        return true;
    }
}
