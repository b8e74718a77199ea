/*
 * Starts the app once, then drives the MIDlet through pause and resume, a fatal error and exit. It
 * checks that resuming keeps the same frame, that the fatal alert shows its message, and that both
 * the worker queue and the request thread stop after exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.microemu.MIDletBridge;

/** Pause and resume, the fatal error alert, and exit. */
public class LifecycleTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(false);
    }

    @Test
    public void pauseResumeFatalAndExit() throws Exception {
        // Kept to check that the resume returns to this same frame.
        EventHandler frame = AppDriver.frame();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        AppDriver.waitForText("Welcome");
        assertEquals(frame, AppDriver.frame());

        // The alert's text is the message given here, polled until it appears.
        KuixMIDlet.getDefault().fatal("boom", new RuntimeException("cause"));
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.alert() != null;
            }
        });
        assertEquals("boom", AppDriver.alert());

        AppDriver.fire("!exit");
        assertFalse(WorkerQueue.INSTANCE.isRunning());
        // the request worker, idle on its empty queue, ends too
        for (int i = 0; i < 50 && requestWorkerAlive(); i++) {
            Thread.sleep(50);
        }
        assertFalse(requestWorkerAlive());
    }

    static boolean requestWorkerAlive() {
        // Finds the request thread by a TaskQueue.run frame on any thread's stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(TaskQueue.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
