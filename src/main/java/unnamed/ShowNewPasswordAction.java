/*
 * When executed, passes "/new_pw_pp.xml" and a null node to f.a and returns true. The constructor
 * argument is not kept.
 */
package unnamed;

final class ShowNewPasswordAction implements Action {
    ShowNewPasswordAction(HttpRequest request) {
    }

    public final boolean execute() {
        org.kalmeo.kuix.core.f.a("/new_pw_pp.xml", (ComponentNode)null);
        return true;
    }
}
