/*
 * Data model for a waiting view. It exposes a status text, a spinner object and a
 * background-animation flag by key through lookup, and setters send change notifications under
 * those keys.
 */
package unnamed;

public final class WaitingModel extends ComponentNode {
    
    private RingSpinner backgroundPointer;
    private String status;
    
    private boolean started = false;
    private boolean stopped = false;
    /** Whether the background is animated */
    private boolean bgAnimated = false;
    
    public WaitingModel() {
        // The spinner is created once and the same object is returned for every "bgPtr" lookup.
        this.backgroundPointer = new RingSpinner(3, 4, 0x24A8DB);
        this.status = org.kalmeo.kuix.core.f.a_14("WAITING");
    }
    
    /**
     * A null status is ignored, so status is never null.
     */
    public final void setStatus(String status) {
        if (status != null) {
            this.status = status;
            notifyChanged("status");
        }
    }
    
    public final void setBgAnimated(boolean bgAnimated) {
        // Notifies only when the value actually changes, unlike setStatus, which notifies on every
        // non-null call.
        if (bgAnimated != this.bgAnimated) {
            this.bgAnimated = bgAnimated;
            notifyChanged("bgAni");
        }
    }
    
    protected final Object lookup(String key) {
        if ("status".equals(key)) {
            return status;
        }
        if ("bgPtr".equals(key)) {
            return backgroundPointer;
        }
        if ("bgAni".equals(key)) {
            return Edge.booleanToString(bgAnimated);
        }
        // Both enable flags are always reported as false.
        if ("isStartEnabled".equals(key)) {
            return Edge.booleanToString(false);
        }
        if ("isStopEnabled".equals(key)) {
            return Edge.booleanToString(false);
        }
        // Unknown keys give null.
        return null;
    }
    
}
