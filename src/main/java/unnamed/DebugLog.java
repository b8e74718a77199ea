/*
 * Static logging helpers: both log methods print the stack trace to standard error, and
 * syncBarrier only takes and releases the shared lock, so it blocks while another thread holds
 * that lock.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class DebugLog
{
    private static RecordStore recordStore;
    private static final Object lock;
    
    public static void syncBarrier() {
        synchronized (DebugLog.lock) {
        }
    }
    
    public static void logError(final Throwable t) {
        t.printStackTrace();
    }
    
    public static void logException(final Throwable t) {
        t.printStackTrace();
    }
    
    static {
        DebugLog.recordStore = null;
        lock = new Object();
    }
}
