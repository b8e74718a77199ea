/*
 * Shows a help popup tied to a PopupMessage; on a "close" event with its checkbox ticked it asks
 * HelpManager to hide help of that message's kind. onFinish must run before "close", since it sets
 * hideCB, and onPause releases the view and reports the closed screen.
 */
package unnamed;

public class HelpPopup implements EventHandler {

    private PopupBox view;
    private PopupMessage context;
    private CheckBox hideCB;


    public HelpPopup(PopupMessage context) {
        this.context = context;
    }

    public void onFinish() {
        view = org.kalmeo.kuix.core.f.a("/help_pp.xml", this.context); //NOI18N
        hideCB = (CheckBox) view.findComponent("hideCB");
        view.setCleanupWhenRemoved(true);
    }

    public boolean handleEvent(Object source, Object[] data) {

        if ("close".equals(source)) { //NOI18N
            if (hideCB.isSelected()) {
                HelpManager.getInstance().hide(context.getKind());
            }
            org.kalmeo.kuix.core.f.a().remove(this);
            return false;
        } else {
            return true;
        }
    }

    public void onPause() {
        // The null check lets a second onPause skip disposal while still notifying HelpManager.
        if (view != null) {
            view.dispose();
            view.cleanUp();
            view = null;
        }

        HelpManager.getInstance().onScreenClosed();
    }

    public void onResume() {
        UiUtil.switchToMainScreenIfLandscape();
    }

    public PopupMessage getContext() {
        return context;
    }

    public HelpPopup() {
    }

    // flag 1 allows megabytes, flag 2 allows kilobytes
    public static String formatSize(int size, int flags) {
        // Comparisons are strict: 3000000 with flags 3 gives "2M", while exactly 1024 with flags 2
        // gives "1024".
        if (size > 1 << 20 && (flags & 1) == 1) {
            return Integer.toString(size / (1 << 20)) + "M"; //NOI18N
        } else if (size > 1 << 10 && (flags & 2) == 2) {
            return Integer.toString(size / (1 << 10)) + "K"; //NOI18N
        } else {
            return Integer.toString(size);
        }
    }

    public static int readInt(byte[] b, int offset) {
        int rv = 0;
        if (b != null && b.length >= 4) {
            for (int i = 0; i < 4; i++) {
                // Subtraction binds before the shift, giving shifts 24, 16, 8, 0, so bytes 0,0,1,2
                // read big-endian as 258.
                int mult = 3 - i << 3;
                rv += (0xff & b[offset + i]) << mult;
            }
        }
        return rv;
    }
}
