/*
 * Keeps at most one MIDI player. play closes any current one before creating the next, and creates
 * nothing while sound is disabled. pause only stops playback and keeps the player, while stop, and
 * disabling sound, close it and drop it.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
	private static boolean enabled = false;
	private static Player player;

	public static void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stop();
		}
	}

	public static boolean isEnabled() {
		return enabled;
	}

	/** Plays MIDI resource id, loops times (-1: for ever); a machine without audio plays nothing. */
	public static synchronized void play(int id, int loops) {
		stop();
		if (!enabled) {
			return;
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream((byte[]) Resources.load(id)), "audio/midi");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			stop();
		}
	}

	public static synchronized void pause() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {}
	}

	public static synchronized void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
