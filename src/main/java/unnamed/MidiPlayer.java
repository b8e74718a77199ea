package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
{
    private static MidiPlayer instance = null;
    private Player player;
    private MIDIControl midiControl;
    /**
     * 0 means no player. 2 means a player has been created and prefetched.
     */
    private int state;
    private static Display display = null;

    /**
     * Used until open or setVolume supplies another value.
     */
    private int volume = 79;

    private MidiPlayer()
    {
        this.state = 0;
    }

    /**
     * Pause the current played sequence
     */
    public final void pause()
    {
        if (this.state == 1)
        {
            this.stop(false);
        }
    }

    public static void setDisplay(Display display)
    {
        MidiPlayer.display = display;
    }

    public static MidiPlayer getInstance() {

        if (MidiPlayer.instance == null) {

            MidiPlayer.instance = new MidiPlayer();
        }

        return MidiPlayer.instance;
    }

    /**
     * Help method to scale the volume to the range supported
     * by the midi player
     *
     * @param percent
     *		Volume
     * @return
     * 		Volume scaled to the MIDI range
     */
    public static byte toMidiValue( int percent) {

        byte value = (byte) MathUtil.toInt( 127 * MathUtil.div( percent, MathUtil.ONE));

        return value;
    }

    /**
     * Set the current volume, use this method to alter the volume
     * for a already opened stream.
     *
     * @param volume
     * 		Value between 0-100
     */
    public final void setVolume( int volume)
    {
        this.volume = volume;

        if ( this.player != null) {

            try {

                // The short control name is accepted for the standard media controls. If the
                // control is missing, the exception is swallowed and the stored volume still
                // applies on the next open.
                VolumeControl vol = (VolumeControl) this.player.getControl( "VolumeControl");
                vol.setLevel(volume);
            }
            catch (Exception e) { }
        }
    }

    /**
     * Open the player for use. Will call prefetch on the player
     */
    public final boolean open( int volume) {

        boolean result = false;

        try {

            this.volume = volume;

            // Any state other than 2 closes leftovers first. An already opened player is reused,
            // and only its volume is updated.
            if (this.state != 2) {

                this.stop(true);
            }

            // non-waiting
            if ( this.midiControl == null) {

                this.player = Manager.createPlayer("device://midi");
                this.player.prefetch();
                this.player.addPlayerListener(this);

                this.midiControl = (MIDIControl) this.player.getControl("javax.microedition.media.control.MIDIControl");
                this.state = 2;
            }

            this.setVolume(volume);
            // Success means a MIDIControl was obtained, since a device may return none.
            result = this.midiControl != null;
        }
        catch (Throwable e) {

            // Both references are dropped, so the next open retries from the beginning.
            this.player = null;
            this.midiControl = null;

            result = false;
        }

        return result;
    }

    /**
     * Play a note on MIDI channel 10 with the current volume and release it
     * right away (note-on with velocity 0).
     *
     * @param note
     *    the MIDI key code of the event (0..127).
     * @return true if the note was played, false if there is no MIDI control
     * 					or the current display is not shown
     */
    public final boolean playNote( int note) {

        // setDisplay must have been called first. Notes are suppressed while the display is not
        // shown.
        if (this.midiControl != null && display.getCurrent() != null && display.getCurrent().isShown()) {

            // 0x99 is note-on on channel 10 (index 9), the percussion channel, with the stored
            // volume as velocity. 0x90 | 9 is the same status byte, and velocity 0 acts as
            // note-off.
            this.midiControl.shortMidiEvent( 0x99, note, this.volume);

            if (this.midiControl != null) {

                this.midiControl.shortMidiEvent( 0x90 | 9, note, 0);
            }

            return true;
        }

        return false;
    }

    /**
     * Stop sequencer playing and depending on doCleanup free the player too
     *
     * @param doCleanup
     * 		Set to true to cleanup the Player (free its resources with
     * 		a call to the Player.close). Set to false if you only want to
     * 		stop it to resume from the current point again.
     */
    public synchronized final void stop(boolean doCleanup)
    {

        if ( this.player != null) {

            // A failing stop is ignored so that cleanup still runs.
            try { this.player.stop(); } catch (Exception e) { }

            if ( doCleanup) {

                try { this.player.close(); } catch (Exception e) { }

                this.player = null;
                this.midiControl = null;
                this.state = 0;
            }
        }

    }

    /**
     * Implement the event method for player listener
     */
    public void playerUpdate(Player p, String event, Object eventData){

        // When the device becomes available again, an opened player is prefetched again so that
        // notes can play.
        if ( this.state == 2 && event.equals( PlayerListener.DEVICE_AVAILABLE)) {

            try {

                p.prefetch();
            } catch (MediaException e) {

                e.printStackTrace();
            }
        }
    }
}
