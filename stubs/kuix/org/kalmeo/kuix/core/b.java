/*
 * Stand-in for the Kuix core's input interceptor (org.kalmeo.kuix.core.b), written from its only
 * implementer, GameScreen: the canvas offers each key and pointer event to it before the widgets.
 */
package org.kalmeo.kuix.core;

public interface b {

    /**
     * @param type 10 pressed, 11 released, 12 repeated
     * @param rawKeyCode the MIDP key code
     * @return true when the event is consumed
     */
    boolean onKeyPressed(byte type, int rawKeyCode);

    /**
     * @param type 20 pressed, 21 released, 22 dragged, 23 released after a drag
     * @return true when the event is consumed
     */
    boolean onPointerPressed(byte type, int x, int y);
}
