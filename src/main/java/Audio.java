/*
 * Plays looping MIDI background music from /music/m<track>.mid through MMAPI. setTrack closes the
 * open player whenever the track changes, so the next play builds a new Player for the new file.
 * Each play call applies the stored volume again before starting. pause and resume stop and
 * restart the same player; stop also closes it, so the next play loads the file again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐: plays /music/m<track>.mid in a loop through the host's MMAPI.
 */
public final class Audio {
	private GameScreen canvas;
	private Player player;
	/** 当前曲目; -1 keeps the one that played last */
	private int track = 0;
	private int volume = 40;

	Audio(GameScreen canvas) {
		this.canvas = canvas;
	}

	/** 选曲目 (-1: keep the current one) */
	void setTrack(int id) {
		// A negative id or the track already chosen keeps the open player, so playing the same
		// track again resumes it without reloading.
		if (id >= 0 && id != track) {
			track = id;
			close();
		}
	}

	void setVolume(int volume) {
		this.volume = volume;
	}

	/** 按当前设置播放 */
	void apply() {
		play(track);
	}

	/** 播放曲目 (-1: the current one) */
	void play(int id) {
		setTrack(id);
		try {
			if (player == null) {
				player = Manager.createPlayer(canvas.getClass().getResourceAsStream("/music/m" + track + ".mid"),
						"audio/midi");
				// -1 asks MMAPI to loop without end.
				player.setLoopCount(-1);
				player.realize();
			}
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume);
			player.start();
		} catch (Exception e) {
			System.out.println("audio: " + e);
		}
	}

	void pause() {
		try {
			if (player != null)
				player.stop();
		} catch (Exception e) {
		}
	}

	void resume() {
		try {
			if (player != null)
				player.start();
		} catch (Exception e) {
		}
	}

	void stop() {
		pause();
		close();
	}

	private void close() {
		if (player != null)
			player.close();
		player = null;
	}
}
