/*
 * Stand-in for MMAPI (JSR-135) javax.microedition.media.control.MIDIControl, which the
 * emulator's media subset lacks. Only the member that the app calls. MicroEmulator has no MIDI
 * player, so no player hands one out and the app stays silent.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

    void shortMidiEvent(int type, int data1, int data2);
}
