/*
 * Stand-in for the Kuix core's MIDlet base (org.kalmeo.kuix.core.KuixMIDlet), which no registry
 * serves. Written from its callers in this project: the MIDlet life cycle mapped onto the
 * application's hooks, the default instance, the splash, the worker and the fatal error screen.
 */
package org.kalmeo.kuix.core;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.Action;
import unnamed.Desktop;
import unnamed.WorkerQueue;

public abstract class KuixMIDlet extends MIDlet {

    private static KuixMIDlet defaultInstance;

    private a canvas;

    public KuixMIDlet() {
        defaultInstance = this;
    }

    public static KuixMIDlet getDefault() {
        return defaultInstance;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public String getAppVersion() {
        return getAppProperty("MIDlet-Version");
    }

    protected void startApp() {
        if (canvas != null) {
            getDisplay().setCurrent(canvas);
            a_2();
            return;
        }
        f.converter = a();
        canvas = new a(this);
        f.canvas = canvas;
        getDisplay().setCurrent(canvas);
        WorkerQueue.INSTANCE.start();
        a_2();
        // The desktop is built on the worker, behind the splash.
        WorkerQueue.INSTANCE.addTask(new Action() {
            public boolean execute() {
                try {
                    f.loadStyleSheet("/style.css");
                    initDesktopStyles();
                    initDesktopContent(canvas.a_2());
                } catch (Throwable t) {
                    fatal(t.getClass().getName() + " in initDesktopContent", t);
                }
                canvas.endSplash();
                return true;
            }
        });
    }

    protected void pauseApp() {
        b();
    }

    protected void destroyApp(boolean unconditional) {
        c();
        WorkerQueue.INSTANCE.stop();
    }

    public void destroyImpl() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void fatal(String message) {
        fatal(message, null);
    }

    /**
     * Shows the error on a plain LCDUI alert, which works even when the widgets do not; its one
     * command ends the application.
     */
    public void fatal(String message, Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
        Alert alert = new Alert("Error", message != null ? message : String.valueOf(t), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(new Command("Exit", Command.EXIT, 1));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                destroyImpl();
            }
        });
        getDisplay().setCurrent(alert);
    }

    /** Called on every start and resume. */
    protected abstract void a_2();

    /** Called when the platform pauses the application. */
    protected abstract void b();

    /** Called when the application is destroyed. */
    protected abstract void c();

    /** Called when the canvas is hidden. */
    protected abstract void d();

    /** Called when the canvas is shown again. */
    protected abstract void e();

    /** Creates the converter from XML tags and style values to widgets and values. */
    protected abstract h a();

    public abstract void initDesktopStyles();

    public abstract void initDesktopContent(Desktop desktop);

    public abstract void processDebugInfosKeyEvent();

    public abstract int getInitializationBackgroundColor();

    public abstract int getInitializationMessageColor();

    public abstract String getInitializationMessage();

    public abstract String getInitializationImageFile();
}
