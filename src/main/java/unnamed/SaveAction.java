/*
 * When executed, passes the request's user data and the stored response to the request's listener.
 * Any Throwable it raises goes to org.kalmeo.kuix.core.f.a rather than escaping, and true is
 * returned.
 */
package unnamed;

final class SaveAction implements Action {
    private final HttpResponse response;
    private final HttpRequest owner;

    SaveAction(HttpRequest owner, HttpResponse response) {
        this.owner = owner;
        this.response = response;
    }

    public final boolean execute() {
        try {
            HttpRequest.getListener(this.owner).onResponse(HttpRequest.getUserData(this.owner), this.response);
        } catch (Throwable e) {
            org.kalmeo.kuix.core.f.a(e);
        }

        return true;
    }
}
