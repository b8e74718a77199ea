package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.kalmeo.kuix.core.KuixMIDlet;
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
        org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "--rms", System.getProperty("app.rms", "memory"),
                "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/MainMidlet.jad",
                "org.nordetec.MainMidlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return alert() != null || f.a().getActiveFrame() != null && screen() != null;
            }
        });
    }

    /** The text of the alert that the phone shows, or null. */
    static String alert() {
        KuixMIDlet midlet = KuixMIDlet.getDefault();
        Displayable shown = midlet == null ? null : midlet.getDisplay().getCurrent();
        return shown instanceof Alert ? ((Alert) shown).getString() : null;
    }

    /**
     * Starts the app in a new JVM with the record stores that this one left under user.home
     * (file stores), as a second start of the phone; returns the class of the frame it shows, or
     * the text of the alert that ends it.
     */
    static String restartElsewhere() throws Exception {
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"), "-Dapp.rms=file", "-Djava.awt.headless=true",
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getHttpPort(), AppDriver.class.getName())
                .redirectErrorStream(true).start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
        String frame = null;
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("FRAME ")) {
                frame = line.substring(6);
            }
        }
        p.waitFor();
        return frame;
    }

    public static void main(String[] args) throws Exception {
        start(false);
        Thread.sleep(1000);
        System.out.println("FRAME " + (alert() != null ? alert() : frame().getClass().getName()));
        System.exit(0);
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
        if (!WorkerQueue.INSTANCE.isRunning()) {
            r.run();
            return;
        }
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

    /** A GET to the stand-in server as another client would send it; returns the reply body. */
    static String serverGet(String pathAndQuery, String nickname, String password) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + server.getHttpPort() + pathAndQuery).openConnection(java.net.Proxy.NO_PROXY);
        if (nickname != null) {
            c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (nickname + ":" + password).getBytes("UTF-8")));
        }
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    /** Creates an account through the app's new-user screen and closes the first popups. */
    static void createAccount(String nickname, String password) throws InterruptedException {
        fire("newuser");
        fire("nusbmt", nickname, password);
        waitForFrame(HelpPopup.class);
        answer(true);
        answer(true);
        waitForFrame(MainMenuScreen.class);
    }

    /** Presses the first (OK, YES) or the second (NO) button of the popup on top. */
    static void answer(final boolean first) throws InterruptedException {
        onWorker(new Runnable() {
            public void run() {
                PopupBox top = null;
                for (Element e = overlays().getFirstChild(); e != null; e = e.nextSibling) {
                    if (e instanceof PopupBox) {
                        top = (PopupBox) e;
                    }
                }
                (first ? top.getFirstMenuItem() : top.getSecondMenuItem()).fireAction();
            }
        });
    }

    private static Element overlays() {
        try {
            java.lang.reflect.Field overlays = Desktop.class.getDeclaredField("rootContainer");
            overlays.setAccessible(true);
            return (Element) overlays.get(f.a_3().a_2());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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

    /** The texts of the desktop: the current screen, then the overlays, one per line. */
    static String texts() {
        StringBuffer sb = new StringBuffer();
        Desktop desktop = f.a_3().a_2();
        if (desktop.getCurrentScreen() != null) {
            collect(desktop.getCurrentScreen(), sb);
        }
        collect(overlays(), sb);
        return sb.toString();
    }

    private static void collect(Element e, StringBuffer sb) {
        if (!e.isVisible()) {
            return;
        }
        if (e instanceof TextElement && ((TextElement) e).getText() != null) {
            sb.append(((TextElement) e).getText()).append('\n');
        }
        for (Element c = e.getFirstChild(); c != null; c = c.nextSibling) {
            collect(c, sb);
        }
    }
}
