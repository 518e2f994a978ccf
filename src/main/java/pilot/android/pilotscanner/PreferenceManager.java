package pilot.android.pilotscanner;

import android.content.Context;

public class PreferenceManager {
	@SuppressWarnings("deprecation")
	static SharedPreferences getDefaultSharedPreferences(Context context) {
		// Wraps the platform default preferences in this package's own SharedPreferences type.
		return new SharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferences(context));
	}
}
