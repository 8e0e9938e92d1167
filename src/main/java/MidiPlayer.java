import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Streams one MIDI track at a time; becomes its own listener so it can restart the track itself
 * when it ends.
 */
public final class MidiPlayer implements PlayerListener {

    // Current MIDI player instance, null when no MIDI is loaded/playing
    private Player player;
    // Number of remaining loops (0 = play once, -1 = infinite)
    private int loopCount;
    // Global BGM enable/disable flag (false = mute)
    private boolean enabled;
    // Whether a MIDI track is currently playing
    private boolean playing;

    public MidiPlayer() {
        this.player = null;
        this.loopCount = 0;
        this.enabled = true;
        this.playing = false;
    }

    // ========== BGM switch ==========
    public final void setEnabled(boolean val) {
        enabled = val;
        if (!enabled) {
            stopAll();
        }
    }

    // ========== Playback control ==========
    public final void playMusic(int musicId, int loops) {
        // Id -1 means no track; returning here leaves any current track playing.
        if (!enabled || musicId == -1) {
            return;
        }
        // Close the old player before creating the new one, or its reference would be lost without
        // close().
        stopPlayback();
        playing = true;
        startPlayer(musicId, loops);
    }

    public final void releaseIdlePlayer() {
        if (player != null && !playing) {
            closePlayer();
        }
    }

    public final void stopPlayback() {
        if (player != null && playing) {
            closePlayer();
        }
        playing = false;
    }

    public final void stopAll() {
        stopPlayback();
        releaseIdlePlayer();
    }

    // ========== Player event handling ==========
    // Auto-loop when end-of-media reached
    public final void playerUpdate(Player p, String event, Object eventData) {
        // Identity compare works because END_OF_MEDIA is a shared constant; events from an already
        // replaced player are ignored.
        if (event != PlayerListener.END_OF_MEDIA || p != player) {
            return;
        }
        if (loopCount == 0) {
            closePlayer();
            return;
        }
        // With -1 the counter is never decremented, so the track repeats until stopped.
        if (loopCount != -1) {
            loopCount--;
        }
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    // ========== Internal ==========
    private void startPlayer(int musicId, int loops) {
        try {
            player = Manager.createPlayer(
                    new ByteArrayInputStream(MidiData.readBytes(musicId)),
                    "audio/midi");
            player.addPlayerListener(this);
            // Prefetch comes before the volume lookup so the control is available when asked for.
            player.prefetch();
            // Set volume to 75 percent
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(75);
            }
            player.start();
            // One count is spent on the first start, so loops=2 gives two plays in total; 0, with
            // no count to spend, plays once as well.
            loopCount = loops;
            if (loopCount > 0) {
                loopCount--;
            }
        } catch (Exception e) {
        }
    }

    private void closePlayer() {
        try {
            // If close() throws, the field keeps the old player.
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }
}
