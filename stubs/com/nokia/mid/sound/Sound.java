// Stand-in for the Nokia UI API's sound, which is not to be had here: it hands the clip's bytes
// to MMAPI's Manager.createPlayer, as MIDI or WAV by the clip's own header.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

	private Player player;

	public Sound(byte[] data, int type) {
		String contentType = data.length > 3 && data[0] == 'R' && data[1] == 'I' ? "audio/x-wav" : "audio/midi";
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), contentType);
			player.realize();
		} catch (Exception e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	public void play(int loops) {
		try {
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public void release() {
		player.close();
	}
}
