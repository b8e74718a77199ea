package unnamed;

import java.util.Vector;

import org.kalmeo.kuix.core.f;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import standin.GameServer;

/**
 * Starts the MIDlet in the test JVM as MicroEmulator does (its headless launcher, with the
 * MIDlet on the system class loader so that the tests see the same classes), optionally against
 * the stand-in server, then fires actions and keys on the worker thread and reads the frames.
 * Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
final class AppDriver {

    static GameServer server;

    private AppDriver() {
    }

    /** Starts the app; with a server, the app's fixed hosts reach it through the proxy setting. */
    static void start(boolean withServer) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("IMEI") == null) {
            System.setProperty("IMEI", "test-" + System.nanoTime());
        }
        if (withServer) {
            server = new GameServer(0, 0);
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getHttpPort()));
        }
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/MainMidlet.jad",
                "org.nordetec.MainMidlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return f.a().getActiveFrame() != null && screen() != null;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 15 s for the condition, checked on the worker between its passes. */
    static void waitFor(final Condition condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            final boolean[] held = new boolean[1];
            onWorker(new Runnable() {
                public void run() {
                    held[0] = condition.holds();
                }
            });
            if (held[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out; frame " + frame() + ", texts " + texts());
    }

    /** Runs r on the worker thread and waits for it. */
    static void onWorker(final Runnable r) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        WorkerQueue.INSTANCE.addTask(new Action() {
            public boolean execute() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
                return true;
            }
        });
        synchronized (done) {
            while (!ran[0]) {
                done.wait(5000);
            }
        }
    }

    /** Fires an action as a widget of the views does. */
    static void fire(final String name, final Object... args) throws InterruptedException {
        onWorker(new Runnable() {
            public void run() {
                Call call = new Call(name);
                call.setArgs(args);
                f.a(call);
            }
        });
    }

    /** Presses and releases a key on the emulated phone. */
    static void key(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        onWorker(new Runnable() {
            public void run() {
            }
        });
    }

    /** Turns the emulated display to width x height. */
    static void resize(int width, int height) {
        ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(
                new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    static EventHandler frame() {
        return f.a().getActiveFrame();
    }

    static XmlScreen screen() {
        return f.a_3().a_2().getCurrentScreen();
    }

    /** Waits until the active frame is of the given class and returns it. */
    static Object waitForFrame(final Class type) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(frame());
            }
        });
        return frame();
    }

    /** Waits until the shown texts hold s. */
    static void waitForText(final String s) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return texts().indexOf(s) != -1;
            }
        });
    }

    /** The texts of the desktop: the current screen and the overlays, one per line. */
    static String texts() {
        StringBuffer sb = new StringBuffer();
        collect(f.a_3().a_2(), sb);
        return sb.toString();
    }

    private static void collect(Element e, StringBuffer sb) {
        if (!e.isVisible()) {
            return;
        }
        if (e instanceof TextElement && ((TextElement) e).getText() != null) {
            sb.append(((TextElement) e).getText()).append('\n');
        }
        Vector children = new Vector();
        for (Element c = e.getFirstChild(); c != null; c = c.nextSibling) {
            children.addElement(c);
        }
        if (e instanceof Desktop && ((Desktop) e).getCurrentScreen() != null
                && ((Desktop) e).getCurrentScreen().parent != e) {
            collect(((Desktop) e).getCurrentScreen(), sb);
        }
        for (int i = 0; i < children.size(); i++) {
            collect((Element) children.elementAt(i), sb);
        }
    }
}
