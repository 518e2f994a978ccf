/*
 * Checks app start: the device id is created once and kept, and the launcher redirects to settings
 * until they are valid. A downloaded update is cleared and then followed by exactly one
 * registration. The stored theme and locations are loaded, and the launcher forwards to the last
 * or the default mode. restart reruns the application's onCreate directly and then drains the main
 * looper, so each call replays startup against the current preferences.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 1: MyApplication and the launcher activity. */
public class StartTest extends AppTestBase {
	static String deviceId() {
		return DeviceUuidFactory.getDeviceUuid().toString();
	}

	static void restart() {
		RuntimeEnvironment.getApplication().onCreate();
		// This is set after onCreate, so any value onCreate stored here is replaced by the largest
		// long before posted work runs.
		Settings.nextUpdateDateMs = Long.MAX_VALUE;
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int registrations() {
		int n = 0;
		for (String[] r : new ArrayList<String[]>(server.registrations)) {
			// Any record for this device must hold exactly the id, ORD, model, OS release and 4.8;
			// a mismatch fails the test instead of being skipped.
			if (r[0].equals(deviceId())) {
				assertEquals(Arrays.asList(deviceId(), "ORD", Build.MODEL, Build.VERSION.RELEASE, "4.8"), Arrays.asList(r));
				n++;
			}
		}
		return n;
	}

	static String next(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void newInstallOpensSettingsFirst() {
		String id = deviceId();
		assertEquals(id, sp.getString("PREFS_DEVICE_ID_S_SP", null));
		restart();
		assertEquals(id, deviceId());
		assertEquals(0, registrations());

		Settings.currentMode = 0;
		StatusScannerActivity main = start(StatusScannerActivity.class);
		assertEquals(SettingsActivity.class.getName(), next(main));
		assertEquals("Please check station and user name settings", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// A user of NO NAME, or SETTINGS_VALID_B_SP false, still sends the launcher to settings.
		validSettings("ORD", "NO NAME");
		assertEquals(SettingsActivity.class.getName(), next(start(StatusScannerActivity.class)));
		validSettings("ORD", "JDOE");
		sp.edit().putBoolean("SETTINGS_VALID_B_SP", false).commit();
		assertEquals(SettingsActivity.class.getName(), next(start(StatusScannerActivity.class)));
	}

	@Test
	public void registrationSentAfterUpdate() throws Exception {
		validSettings("ORD", "JDOE");
		sp.edit().putBoolean("UPDATE_INSTALLED_B_SP", false).putInt("UPDATE_LAST_INSTALLED_VERSION_CODE", 55)
				.putBoolean("UPDATE_DOWNLOADED_B_SP", true).putString("DOWNLOAD_FILENAME_S_SP", "PilotScanner_56.apk")
				.putLong("FORCE_INSTALL_DATE_L_SP", 1000L).commit();
		// The first start after the downloaded update resets the download flags, sets
		// FORCE_INSTALL_DATE_L_SP to -1 and marks UPDATE_INSTALLED_B_SP.
		restart();
		assertFalse(sp.getBoolean("UPDATE_DOWNLOADED_B_SP", true));
		assertEquals("", sp.getString("DOWNLOAD_FILENAME_S_SP", null));
		assertEquals(-1L, sp.getLong("FORCE_INSTALL_DATE_L_SP", 0));
		assertTrue(sp.getBoolean("UPDATE_INSTALLED_B_SP", false));

		restart();
		// The next start sends one registration, clears the installed flag and records version
		// code 56.
		waitFor(() -> registrations() == 1 && !sp.getBoolean("UPDATE_INSTALLED_B_SP", true));
		assertEquals(56, sp.getInt("UPDATE_LAST_INSTALLED_VERSION_CODE", 0));
		// A third start must not register again, so the count stays at 1.
		restart();
		assertEquals(1, registrations());
	}

	@Test
	public void storedThemeAndLocationsTakenAtStart() {
		// Each entry is a station, a colon and a comma-separated list, closed by a semicolon. SEA:
		// gives an empty list, and ORD:DOOR01, DOOR02 gives two entries without the space.
		sp.edit().putInt("APPEARANCE_COLOR_THEME_I_SP", 2).putString("LOCATION_S_SP", "SEA:;ORD:DOOR01, DOOR02;").commit();
		restart();
		assertEquals(2, Settings.colorID);
		assertEquals(Arrays.asList(), Settings.LOCATIONS.get("SEA"));
		assertEquals(Arrays.asList("DOOR01", "DOOR02"), Settings.LOCATIONS.get("ORD"));
		// Theme 9 is out of range, so it falls back to 0 and the stored value is rewritten.
		sp.edit().putInt("APPEARANCE_COLOR_THEME_I_SP", 9).commit();
		restart();
		assertEquals(0, Settings.colorID);
		assertEquals(0, sp.getInt("APPEARANCE_COLOR_THEME_I_SP", -1));
	}

	@Test
	public void launcherMovesToLastMode() {
		validSettings("ORD", "JDOE");
		Settings.currentMode = 0;
		StatusScannerActivity main = start(StatusScannerActivity.class);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());

		// Mode 3 forwards to PrintingActivity and finishes the launcher. With no stored mode, the
		// default mode preference "2" leads to RawScannerActivity.
		sp.edit().putInt("CURRENT_MODE_I_SP", 3).commit();
		main = start(StatusScannerActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(PrintingActivity.class.getName(), next(main));

		sp.edit().remove("CURRENT_MODE_I_SP").putString(string(R.string.defaultModeListPrefStr), "2").commit();
		assertEquals(RawScannerActivity.class.getName(), next(start(StatusScannerActivity.class)));
	}
}
