/*
 * Stand-in for the Kuix core's canvas (org.kalmeo.kuix.core.a), which no registry serves. Written
 * from its callers in this project: it owns the desktop, lays it out and paints it on the worker
 * thread, runs screen transitions, and turns MIDP key and pointer events into the event types and
 * key codes that the widgets use, offering each one first to the input interceptor.
 */
package org.kalmeo.kuix.core;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Action;
import unnamed.Desktop;
import unnamed.Drawable;
import unnamed.EventHandler;
import unnamed.FocusNavigator;
import unnamed.ImageCache;
import unnamed.WorkerQueue;

public final class a extends GameCanvas {

    private final KuixMIDlet midlet;
    private final Desktop desktop = new Desktop();
    private final Vector events = new Vector();
    private b interceptor;
    private Image buffer;
    private Drawable pendingTransition;
    private Drawable transition;
    private boolean splash = true;
    private boolean layoutNeeded = true;
    private boolean repaintNeeded = true;
    private boolean dragged;
    private int debugKeys;

    a(KuixMIDlet midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        WorkerQueue.INSTANCE.addTask(new Action() {
            public boolean execute() {
                try {
                    step();
                } catch (RuntimeException e) {
                    // As a platform's paint callback: a failed pass is lost, the next one runs.
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    public Desktop a_2() {
        return desktop;
    }

    /** Starts a screen transition from the last frame shown to the next one. */
    public void a(Drawable transition) {
        pendingTransition = transition;
        repaintNeeded = true;
    }

    /** Sets or clears the input interceptor. */
    public void a(b listener) {
        interceptor = listener;
    }

    /** Marks an area for repaint; the whole desktop is painted again. */
    public void a(int x, int y, int width, int height) {
        repaintNeeded = true;
    }

    /** Relayout and repaint on the next pass. */
    public void b() {
        layoutNeeded = true;
        repaintNeeded = true;
    }

    /** Relayout on the next pass. */
    public void c() {
        layoutNeeded = true;
    }

    /** Lays out and paints now, in the caller's thread. */
    public void d() {
        layoutNeeded = true;
        render();
    }

    /** Repaint on the next pass. */
    public void e() {
        repaintNeeded = true;
    }

    /** Keys whose press also calls the MIDlet's debug information hook. */
    public void a(int keys) {
        debugKeys = keys;
    }

    void endSplash() {
        splash = false;
        b();
    }

    protected void keyPressed(int keyCode) {
        queue(10, keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        queue(11, keyCode, 0);
    }

    protected void keyRepeated(int keyCode) {
        queue(12, keyCode, 0);
    }

    protected void pointerPressed(int x, int y) {
        dragged = false;
        queue(20, x, y);
    }

    protected void pointerDragged(int x, int y) {
        dragged = true;
        queue(22, x, y);
    }

    protected void pointerReleased(int x, int y) {
        queue(dragged ? 23 : 21, x, y);
    }

    protected void showNotify() {
        repaintNeeded = true;
        midlet.e();
    }

    protected void hideNotify() {
        midlet.d();
    }

    protected void sizeChanged(int w, int h) {
        layoutNeeded = true;
        repaintNeeded = true;
        WorkerQueue.INSTANCE.addTask(new Action() {
            public boolean execute() {
                EventHandler frame = f.a().getActiveFrame();
                if (frame != null) {
                    frame.onResume();
                }
                return true;
            }
        });
    }

    private void queue(int type, int codeOrX, int y) {
        events.addElement(new int[]{type, codeOrX, y});
    }

    /** One pass of the worker: input, layout, transition or repaint. */
    private void step() {
        while (!events.isEmpty()) {
            int[] event = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (!splash) {
                dispatch((byte) event[0], event[1], event[2]);
            }
            repaintNeeded = true;
        }
        if (splash) {
            paintSplash();
        } else if (transition != null || pendingTransition != null || layoutNeeded || repaintNeeded) {
            render();
        }
    }

    private void dispatch(byte type, int codeOrX, int y) {
        if (type >= 20) {
            if (interceptor == null || !interceptor.onPointerPressed(type, codeOrX, y)) {
                FocusNavigator navigator = desktop.getTopPanel();
                if (navigator != null) {
                    navigator.handlePointer(type, codeOrX, y);
                }
            }
            return;
        }
        if (interceptor != null && interceptor.onKeyPressed(type, codeOrX)) {
            return;
        }
        int key = toKey(codeOrX);
        if (type == 10 && (key & debugKeys) != 0) {
            midlet.processDebugInfosKeyEvent();
        }
        if (key != 0) {
            FocusNavigator navigator = desktop.getTopPanel();
            if (navigator != null) {
                navigator.handleKey(type, key);
            }
        }
    }

    /** MIDP key code to the widgets' key: 1 up, 2 down, 4 left, 8 right, 16 fire, 32/64 soft keys. */
    private int toKey(int keyCode) {
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -7) {
            return 64;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    private synchronized void render() {
        int w = getWidth();
        int h = getHeight();
        if (layoutNeeded || desktop.getWidth() != w || desktop.getHeight() != h) {
            layoutNeeded = false;
            desktop.setBounds(0, 0, w, h);
            desktop.relayout();
        }
        Graphics screen = getGraphics();
        if (pendingTransition != null) {
            // The last frame shown stays in its image; the next screen is painted into a new one.
            Image from = buffer;
            buffer = null;
            paintDesktop(w, h);
            transition = pendingTransition;
            pendingTransition = null;
            transition.setImages(from != null ? from : buffer, buffer);
        }
        if (transition != null) {
            if (transition.paint(screen)) {
                transition = null;
                repaintNeeded = true;
            }
        } else {
            repaintNeeded = false;
            paintDesktop(w, h);
            screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        flushGraphics();
    }

    private void paintDesktop(int w, int h) {
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = Image.createImage(w, h);
        }
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        desktop.paintOverlay(g);
    }

    private void paintSplash() {
        Graphics g = getGraphics();
        int w = getWidth();
        int h = getHeight();
        g.setColor(midlet.getInitializationBackgroundColor());
        g.fillRect(0, 0, w, h);
        String file = midlet.getInitializationImageFile();
        Image image = file != null ? ImageCache.instance.loadImage(file) : null;
        if (image != null) {
            g.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        String message = midlet.getInitializationMessage();
        if (message != null) {
            g.setColor(midlet.getInitializationMessageColor());
            g.drawString(message, w / 2, h - 4, Graphics.HCENTER | Graphics.BOTTOM);
        }
        flushGraphics();
    }
}
