/*
 * Keeps one device UUID in a static field: init reads it from the default preferences, creating
 * and committing a random one on first run, so getDeviceUuid returns null until init has run.
 */
package pilot.android.pilotscanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The device's id: made once and kept in the preferences, so it stays the same across starts.
 */
public class DeviceUuidFactory {
	private static UUID uuid;

	public static void init(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String id = sp.getString(Settings.PREFS_DEVICE_ID_S_SP, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(Settings.PREFS_DEVICE_ID_S_SP, id).commit();
		}
		uuid = UUID.fromString(id);
	}

	public static UUID getDeviceUuid() {
		return uuid;
	}
}
