/*
 * Tests the app's update flow against the in-process server: the periodic check that downloads an
 * APK and records shared-preference flags, the forced-install dialog at start, the help menu's
 * check, and the older-versions picker. Expected APK text comes from the server's data file, named
 * by the backoffice.data system property. installed() follows the install intent's content URI
 * back through FileProvider to compare the bytes. Settings screens opened by a test are collected
 * and paused after it, and FileProvider's cache is cleared before each test so every test's own
 * files directory is used.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: update check, download and install. Conscrypt off: the stand-in's TLS runs on the JDK's own. */
public class UpdaterTest extends AppTestBase {
	/**
	 * Filled by checkFromHelpMenu so the After step can pause every settings screen a test opened.
	 */
	final List<ActivityController<SettingsActivity>> opened = new ArrayList<ActivityController<SettingsActivity>>();

	/** FileProvider keeps the files directory of the first test that used it; each test has its own. */
	@Before
	public void forgetFileRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void stopTimers() {
		for (ActivityController<SettingsActivity> c : opened) {
			c.pause();
		}
	}

	/** The file the stand-in serves for a version, from its data file. */
	static String standInFile(String code) throws Exception {
		// Lines are pipe-separated, with field 0 the row kind, field 2 the version code and field
		// 6 the file text. The server drops field 0, so there these are r[1] and r[5].
		for (String line : Files.readAllLines(new File(System.getProperty("backoffice.data")).toPath())) {
			String[] f = line.split("\\|");
			if (f[0].equals("version") && f[2].equals(code)) {
				return f[6];
			}
		}
		// A version code with no row fails the test at once.
		throw new AssertionError(code);
	}

	/** The installer intent the activity started, with the content its URI reads (left open: closing needs java.io opened to Robolectric). */
	static String installed(Activity a) throws Exception {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.getAction());
		assertEquals("content", i.getData().getScheme());
		assertEquals("pilot.android.pilotscanner.files", i.getData().getAuthority());
		InputStream in = a.getContentResolver().openInputStream(i.getData());
		// The APK text is decoded as UTF-8, the same encoding the server uses to serve it.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	StatusScannerActivity main() {
		validSettings("ORD", "JDOE");
		Settings.currentMode = 0;
		return start(StatusScannerActivity.class);
	}

	/** The settings screen opened from the header, with its help menu's "Check for Updates" clicked. */
	SettingsActivity checkFromHelpMenu() throws Exception {
		StatusScannerActivity main = main();
		main.findViewById(R.id.inputSettingsButton).performClick();
		// The SettingsActivity is built from the intent the main screen started, so it receives
		// whatever that intent carries.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		opened.add(c);
		c.get().findViewById(R.id.settings_help_about).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.helpUpdate).performClick();
		return c.get();
	}

	void downloaded(String code, long forceAt) throws Exception {
		// Imitates a finished download. It writes the version's text under the
		// PilotScanner_<code>.apk name that the periodic check uses and sets the three preferences
		// that mark it downloaded, name it, and give its force date.
		File file = new File(getApplication().getFilesDir(), "PilotScanner_" + code + ".apk");
		Files.write(file.toPath(), standInFile(code).getBytes(StandardCharsets.UTF_8));
		sp.edit().putBoolean("UPDATE_DOWNLOADED_B_SP", true).putString("DOWNLOAD_FILENAME_S_SP", file.getName())
				.putLong("FORCE_INSTALL_DATE_L_SP", forceAt).commit();
	}

	@Test
	public void periodicCheckDownloadsAndUpdateButtonInstalls() throws Exception {
		// A next-check time of 0 makes the update check due as soon as the main screen starts.
		Settings.nextUpdateDateMs = 0;
		long before = System.currentTimeMillis();
		StatusScannerActivity main = main();
		waitFor(() -> sp.getBoolean("UPDATE_DOWNLOADED_B_SP", false));
		assertEquals("PilotScanner_57.apk", sp.getString("DOWNLOAD_FILENAME_S_SP", null));
		assertEquals(1893456000000L, sp.getLong("FORCE_INSTALL_DATE_L_SP", 0));
		// The next check is scheduled at least UPDATE_CHECK_DELTA after the test began.
		assertTrue(sp.getLong("NEXT_UPDATE_CHECK_DATE_L_SP", 0) >= before + Settings.UPDATE_CHECK_DELTA);
		assertEquals(standInFile("57"), new String(Files.readAllBytes(new File(main.getFilesDir(), "PilotScanner_57.apk").toPath()), StandardCharsets.UTF_8));
		// The running screen keeps its update button hidden. Only a screen started after the
		// download shows it.
		assertEquals(View.GONE, main.findViewById(R.id.inputUpdateButton).getVisibility());

		main = start(StatusScannerActivity.class);
		View update = main.findViewById(R.id.inputUpdateButton);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		waitFor(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
		assertEquals(standInFile("57"), installed(main));
	}

	@Test
	public void forcedDateInPastInstallsAtStartUnlessSuppressed() throws Exception {
		// A force date one second in the past makes the start-up screen show the non-cancelable
		// "Update required" dialog.
		downloaded("57", System.currentTimeMillis() - 1000);
		StatusScannerActivity main = main();
		AlertDialog forced = SettingsTest.dialog("Update required");
		assertFalse(shadowOf(forced).isCancelable());
		forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(standInFile("57"), installed(main));

		long before = System.currentTimeMillis();
		sp.edit().putBoolean("SUPPRESS_UPDATES_B_SP", true).putLong("FORCE_INSTALL_DATE_L_SP", before - 1000).commit();
		main = start(StatusScannerActivity.class);
		// With suppression on, no dialog or install happens at start. Instead the force date is
		// pushed at least UPDATE_HIDE_DELTA ahead.
		waitFor(() -> sp.getLong("FORCE_INSTALL_DATE_L_SP", 0) >= before + Settings.UPDATE_HIDE_DELTA);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// With the version code set to 54 and the force date back in the past, the forced dialog
		// appears again, even though the suppress flag is still set.
		Settings.versionCode = 54;
		sp.edit().putLong("FORCE_INSTALL_DATE_L_SP", before - 1000).commit();
		main = start(StatusScannerActivity.class);
		SettingsTest.dialog("Update required").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(standInFile("57"), installed(main));
	}

	@Test
	public void checkForUpdatesFromHelpMenu() throws Exception {
		SettingsActivity s = checkFromHelpMenu();
		AlertDialog d = SettingsTest.dialog(Settings.UPDATE_TITLE_NEW_AVAILABLE_STR);
		// When a newer version exists, the positive button reads as install.
		assertEquals(Settings.UPDATE_BUTTON_INSTALL_STR, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
		assertEquals(standInFile("57"), installed(s));

		// Once the version code equals the newest one, the title reports no new version and the
		// button offers a reinstall.
		Settings.versionCode = 57;
		s.findViewById(R.id.settings_help_about).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.helpUpdate).performClick();
		d = SettingsTest.dialog(Settings.UPDATE_TITLE_NO_NEW_AVAILABLE_STR);
		assertEquals(Settings.UPDATE_BUTTON_REINSTALL_STR, d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void olderVersionPickedAndInstalled() throws Exception {
		SettingsActivity s = checkFromHelpMenu();
		// The neutral button of the update dialog opens the "Older Versions" picker. Cancel closes
		// it without installing.
		SettingsTest.dialog(Settings.UPDATE_TITLE_NEW_AVAILABLE_STR).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Dialog older = SettingsTest.dialog("Older Versions");
		SettingsTest.find(older.getWindow().getDecorView(), Button.class, "Cancel").performClick();
		assertFalse(older.isShowing());

		s.findViewById(R.id.settings_help_about).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.helpUpdate).performClick();
		SettingsTest.dialog(Settings.UPDATE_TITLE_NEW_AVAILABLE_STR).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		older = SettingsTest.dialog("Older Versions");
		assertNull(SettingsTest.find(older.getWindow().getDecorView(), Button.class, "4.8"));
		// Picking 4.7 installs version code 55's file and sets the backup-version flag.
		SettingsTest.find(older.getWindow().getDecorView(), Button.class, "4.7").performClick();
		waitFor(() -> shadowOf(getApplication()).peekNextStartedActivity() != null);
		assertTrue(sp.getBoolean("USING_BACKUP_VERSION_B_SP", false));
		assertEquals(standInFile("55"), installed(s));
	}
}
