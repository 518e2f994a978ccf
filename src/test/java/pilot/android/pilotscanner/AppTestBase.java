package pilot.android.pilotscanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import backoffice.BackOfficeServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * Runs the app in Robolectric against the back-office stand-in, which the JVM's proxy settings
 * (surefire's systemPropertyVariables) point the app's host names at. Conscrypt stays off, so
 * that the JDK's own TLS serves the stand-in's https.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
	static BackOfficeServer server;
	SharedPreferences sp;

	@BeforeClass
	public static void startServer() {
		server = BackOfficeServer.start(Integer.getInteger("backoffice.port"), new File(System.getProperty("backoffice.data")));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void prefs() {
		sp = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// No update check unless a test asks for one.
		Settings.nextUpdateDateMs = Long.MAX_VALUE;
	}

	/** Station, user and a settings screen that was left valid, as after a finished setup. */
	void validSettings(String station, String user) {
		sp.edit().putString(string(R.string.stationListPrefStr), station)
				.putString(string(R.string.userNamePrefStr), user)
				.putBoolean("SETTINGS_VALID_B_SP", true).commit();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static <T extends Activity> T start(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().get();
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while background tasks do their work. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
