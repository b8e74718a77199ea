package unnamed;

final class SaveAction implements Action {
    private final HttpResponse entry;
    private final HttpRequest owner;

    SaveAction(HttpRequest owner, HttpResponse entry) {
        this.owner = owner;
        this.entry = entry;
    }

    public final boolean execute() {
        // Anything the listener throws is passed to the error handler, and the action still
        // reports true.
        try {
            HttpRequest.getListener(this.owner).onResponse(HttpRequest.getUserData(this.owner), this.entry);
        } catch (Throwable e) {
            org.kalmeo.kuix.core.f.a(e);
        }

        return true;
    }
}
