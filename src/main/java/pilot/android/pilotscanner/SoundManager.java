/*
 * Wraps one static SoundPool shared by every caller. initSounds stores the context and creates the
 * pool once, and loadSounds fills slots 1 and 2 of soundIds, so it needs initSounds first.
 * playSound plays a slot at full volume with no loop and does nothing after cleanup has released
 * the pool.
 */
package pilot.android.pilotscanner;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays the scan sounds: 1 a good scan, 2 an error.
 */
public class SoundManager {
	private static SoundManager instance;
	private static Context context;
	private static SoundPool soundPool;
	private static int[] soundIds = new int[3];

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public static void initSounds(Context theContext) {
		context = theContext;
		if (soundPool == null) {
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}
	}

	public static void loadSounds() {
		soundIds[1] = soundPool.load(context, R.raw.scan_good, 1);
		soundIds[2] = soundPool.load(context, R.raw.scan_error, 1);
	}

	public static void playSound(int index, float speed) {
		if (soundPool != null) {
			soundPool.play(soundIds[index], 1f, 1f, 1, 0, speed);
		}
	}

	public static void cleanup() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
}
