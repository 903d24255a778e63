/*
 * Plays background tracks through MMAPI Players. load reads five entries from pack 0 and creates a
 * realized Player for each. Entries 0 to 2 are MIDI and 3 and 4 are WAV. play stores the track
 * number in a static field and starts a new thread whose run stops every player, then starts that
 * track. A failed start turns GameCanvas.soundOn off, which blocks later playback.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer implements Runnable {

	private static int
		currentTrack = 0;

	private static Player[]
		players = new Player[5];

	public void run() {
		if (GameCanvas.soundOn) {
			stopAll();

			try {
				players[currentTrack].start();
			} catch (Exception e) {
				// Once soundOn is false, run does nothing for any later play call. After release
				// empties the slots, starting a track throws here and ends the same way.
				GameCanvas.soundOn = false;
			}
		}
	}

	public void load() {
        InputStream is = null;
        String resource;
        Player p = null;

        ResourceLoader.setResourceIndex(0);

        for (int i = 0; i < 5; ++i) {
            try {
                ResourceLoader.loadResource(i);

                is = new ByteArrayInputStream(ResourceLoader.data);
                // The type is chosen by index alone: 0, 1 and 2 are MIDI, and 3 and 4 are WAV.
                resource = i > 2 ? "audio/x-wav" : "audio/midi";

                players[i] = p =  Manager.createPlayer(is, resource);
                p.realize();
            } catch (Exception ex) {}
            // Runs whether or not the entry loaded, so each pass ends with the shared
            // ResourceLoader buffer dropped.
            ResourceLoader.release();
            is = null;
            p = null;
        }
        if (players[0] != null) {
            // MMAPI counts this as four plays in total, not four repeats.
            players[0].setLoopCount(4);
        }
        // Leaves pack 1 selected for the next ResourceLoader.loadResource caller.
        ResourceLoader.setResourceIndex(1);
	}

    public final void stopAll() {
        try {
            // One try covers the whole loop; a slot whose player failed to load is passed over.
            for (int i = 0; i < 5; ++i) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        } catch (Exception e) {}
    }

    public final void play(int track) {
        currentTrack = track;
        // Every call starts its own thread; run reads currentTrack only when that thread executes.
        new Thread(this).start();
    }

    public final void release() {
        if (players != null) {
            for (int i = 0; i < 5; ++i) {
                if (players[i] != null) {
                    players[i].deallocate();
                }
                players[i] = null;
            }
        }
    }
}
