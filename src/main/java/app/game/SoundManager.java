/*
 * Loads eight sound resources into one SoundPool at construction and plays them by index while
 * sound is on. play stops the given earlier stream before starting a new one. release frees the
 * pool, and play does nothing until load runs again.
 */
package app.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.R;

@SuppressWarnings("deprecation")
public class SoundManager {

	/**
	 * Order matters: play looks sounds up by position, and index 2 is the only one not looped.
	 */
	int[] soundIds = {
			R.raw.end_game, R.raw.tyk_tyk, R.raw.plask, R.raw.bonus_time,
			R.raw.bonus, R.raw.kaboom1, R.raw.suwak, R.raw.prezent,
	};
	/**
	 * Holds the ids returned by SoundPool.load, one per entry of soundIds. An id of 0 is skipped
	 * by play.
	 */
	int[] streamIds = null;
	SoundPool soundPool = null;
	boolean loaded = false;
	public int currentStreamId = 0;
	private Context context;
	private GameContext game;

	public SoundManager(GameContext game) {
		this.context = game.context;
		load();
		this.game = game;
	}

	public void playEffect(int id) {
		if (!game.soundOn)
			return;

		try {
			// Passes false for rememberIt, so effects never update currentStreamId.
			play(id, currentStreamId, false);
		} catch (Exception e) {

		}
	}

	void play(int soundIndex, int previousStreamId, boolean rememberIt) {
		if (!loaded)
			return;
		if (previousStreamId != 0)
			soundPool.stop(previousStreamId);
		if (soundIndex < 0)
			return;
		// SoundPool's loop argument is a repeat count, so 1 plays a sound twice. Only index 2
		// plays once.
		boolean loop = true;
		if (soundIndex == 2)
			loop = false;
		int id = streamIds[soundIndex];
		if (id == 0)
			return;
		int streamId = soundPool.play(id, 0.9f, 0.9f, loop ? 1 : 0, 0, 1f);
		if (rememberIt)
			currentStreamId = streamId;
	}

	@SuppressWarnings("deprecation")
	public void load() {
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		streamIds = new int[soundIds.length];
		for (int i = 0; i < soundIds.length; i++) {
			streamIds[i] = soundPool.load(context, soundIds[i], 1);
		}
		loaded = true;
	}

	public void release() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		loaded = false;
	}

}
