/*
 * Drives the settings screen from a fresh start through station choice, device authorization and
 * user name. It also covers printers, location downloads, custom lists, update suppression, the
 * help pages and the header of the status screen. Each settings screen is built from the intent
 * the previous activity started, and is recorded in opened so that it is paused after the test.
 * Rows are found by their exact title and read through their value view. Because several clicks
 * finish asynchronously, dialog and waitFor poll until the expected state shows. Registrations and
 * approvals are read and set through the shared server object, and offline cuts access to it.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: the settings screen and the header, from the app's start. Conscrypt off: the stand-in's TLS runs on the JDK's own. */
public class SettingsTest extends AppTestBase {
	final List<ActivityController<SettingsActivity>> opened = new ArrayList<ActivityController<SettingsActivity>>();

	@After
	public void stopTimers() {
		for (ActivityController<SettingsActivity> c : opened) {
			c.pause();
		}
	}

	SettingsActivity settingsFrom(Activity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		// Fails unless the activity just started is SettingsActivity. The intent is passed on, so
		// its extras reach the new screen.
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next).setup();
		opened.add(c);
		return c.get();
	}

	/** A finished setup at ORD whose device is authorized, with the settings screen opened from the header. */
	SettingsActivity openSettings() {
		validSettings("ORD", "JDOE");
		// With settings valid, authorization VALID and mode 0, the status screen stays open
		// instead of redirecting, so its header settings button leads in.
		sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "VALID").commit();
		Settings.currentMode = 0;
		StatusScannerActivity main = start(StatusScannerActivity.class);
		main.findViewById(R.id.inputSettingsButton).performClick();
		return settingsFrom(main);
	}

	static View row(Activity a, String title) {
		ViewGroup list = (ViewGroup) a.findViewById(R.id.settings_list_layout);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only direct children of settings_list_layout are checked. Children without a title
			// view are skipped, and an unknown title fails the test.
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.setting_row_title);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	static String value(Activity a, String title) {
		return ((TextView) row(a, title).findViewById(R.id.setting_row_value)).getText().toString();
	}

	static AlertDialog dialog(final String title) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The newest alert must be showing and carry this title. String.valueOf turns a null
			// title into the text null, which never matches a real title.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> items(AlertDialog d) {
		List<String> items = new ArrayList<String>();
		// getItems gives a list dialog's labels in display order.
		for (CharSequence c : shadowOf(d).getItems()) {
			items.add(c.toString());
		}
		return items;
	}

	static <T extends View> T find(View root, Class<T> type, String text) {
		// Returns the first view of the type in pre-order. With null text any instance matches;
		// otherwise the view is cast to TextView, so text suits types such as Button or EditText.
		// Unlike ScannerInputTest.find, hidden views are not skipped.
		if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Adds an item to a custom list dialog through its keyboard dialog, then picks it when the list is selectable. */
	static void addItem(AlertDialog list, String item, boolean pick) throws Exception {
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button opens a keyboard dialog, and idling lets it show before it becomes
		// the latest dialog.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View kb = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The text is set in the edit field directly instead of being typed key by key.
		find(kb, EditText.class, null).setText(item);
		find(kb, Button.class, "Done").performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView lv = (ListView) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class, null);
		// After Done the list dialog is the latest alert again. getPosition gives -1 for a missing
		// item, which fails the next assertion; the cast needs an ArrayAdapter.
		int at = ((android.widget.ArrayAdapter<String>) lv.getAdapter()).getPosition(item);
		assertTrue(at >= 0);
		if (pick) {
			// A row is selected by clicking its text view, not through the ListView.
			lv.getAdapter().getView(at, null, lv).findViewById(R.id.customListItemText).performClick();
		}
	}

	static boolean registered(String station) {
		// The records are copied before the loop, so entries added while it runs do not disturb
		// it. A match needs this device's id at field 0, the station at field 1 and 4.8 at field
		// 4.
		for (String[] r : new ArrayList<String[]>(server.registrations)) {
			if (r[0].equals(DeviceUuidFactory.getDeviceUuid().toString()) && r[1].equals(station) && r[4].equals("4.8")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void firstSetupFromStart() throws Exception {
		Settings.currentMode = 0;
		SettingsActivity s = settingsFrom(start(StatusScannerActivity.class));
		// With no station set, the authorization row reads No Station Set and Done refuses,
		// keeping the screen open and showing a toast.
		assertEquals("No Station Set", value(s, "Check For Authorization"));
		s.findViewById(R.id.doneButton).performClick();
		assertFalse(s.isFinishing());
		assertEquals("One or more of the settings is invalid", ShadowToast.getTextOfLatestToast());

		row(s, "Station").performClick();
		AlertDialog stations = dialog("Select Station");
		assertEquals(Arrays.asList("ORD", "LAX", "DFW", "IAD"), items(stations));
		// Choosing ORD registers this device for ORD and turns the authorization row to Check.
		shadowOf(stations).clickOnItem(0);
		waitFor(() -> value(s, "Check For Authorization").equals("Check"));
		assertEquals("ORD", value(s, "Station"));
		assertTrue(registered("ORD"));

		row(s, "Check For Authorization").performClick();
		// The first check moves the stored status to SENT. After approval, the second check shows
		// Authorized.
		waitFor(() -> sp.getString("AUTHORIZATION_STATUS_S_SP", "").equals("SENT"));
		server.approveDevice("ORD", DeviceUuidFactory.getDeviceUuid().toString());
		row(s, "Check For Authorization").performClick();
		waitFor(() -> value(s, "Check For Authorization").equals("Authorized"));

		row(s, "User Name").performClick();
		addItem(dialog("Select/Edit Users"), "JDOE", true);
		waitFor(() -> value(s, "User Name").equals("JDOE"));
		// With station, authorization and user set, Done finishes the screen and stores
		// SETTINGS_VALID_B_SP as true.
		s.findViewById(R.id.doneButton).performClick();
		assertTrue(s.isFinishing());
		assertTrue(sp.getBoolean("SETTINGS_VALID_B_SP", false));
	}

	@Test
	public void stationChangeRechecksAuthorization() throws Exception {
		// LAX is approved before the switch, so moving there reaches VALID without a new
		// registration.
		server.approveDevice("LAX", DeviceUuidFactory.getDeviceUuid().toString());
		sp.edit().putString(string(R.string.labelPrinterPrefStr), "ORDL02").commit();
		SettingsActivity s = openSettings();
		assertEquals("Authorized", value(s, "Check For Authorization"));
		assertEquals("ORDL02", value(s, "Printer for Auto-Printing PU Labels"));

		row(s, "Station").performClick();
		shadowOf(dialog("Select Station")).clickOnItem(1);
		waitFor(() -> sp.getString("AUTHORIZATION_STATUS_S_SP", "").equals("VALID") && value(s, "Station").equals("LAX"));
		assertFalse(registered("LAX"));
		assertEquals("NONE", value(s, "Printer for Auto-Printing PU Labels"));
		// The default true in this read proves the switch wrote false: the ORD printer does not
		// carry over to LAX.
		assertFalse(sp.getBoolean(string(R.string.autoPrintLabelBoxPrefStr), true));

		row(s, "Station").performClick();
		shadowOf(dialog("Select Station")).clickOnItem(2);
		waitFor(() -> value(s, "Check For Authorization").equals("Check"));
		// DFW has no approval, so choosing it registers the device and waits on Check.
		assertTrue(registered("DFW"));
		row(s, "Check For Authorization").performClick();
		waitFor(() -> sp.getString("AUTHORIZATION_STATUS_S_SP", "").equals("SENT"));
		row(s, "Printer for Auto-Printing PU Labels").performClick();
		// The printer row refuses with this toast while DFW's authorization is still SENT.
		assertEquals("Please select a Station first", ShadowToast.getTextOfLatestToast());
		// Back is consumed, since onKeyUp returns true, yet the screen stays open and the settings
		// stay marked invalid.
		assertTrue(s.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(s.isFinishing());
		assertFalse(sp.getBoolean("SETTINGS_VALID_B_SP", true));
	}

	@Test
	public void printersLocationsListsAndSuppress() throws Exception {
		SettingsActivity s = openSettings();
		row(s, "Printer for Auto-Printing PU Labels").performClick();
		AlertDialog printers = dialog("Choose Printer");
		// Each printer list starts with NONE, followed by the station's printers. Index 2 picks
		// the second printer and switches on the matching auto-print flag.
		assertEquals(Arrays.asList("NONE", "ORDL01", "ORDL02"), items(printers));
		shadowOf(printers).clickOnItem(2);
		row(s, "Printer for Auto-Printing REV HAWBs").performClick();
		printers = dialog("Choose Printer");
		assertEquals(Arrays.asList("NONE", "ORDH01", "ORDH02"), items(printers));
		shadowOf(printers).clickOnItem(2);
		waitFor(() -> value(s, "Printer for Auto-Printing REV HAWBs").equals("ORDH02"));
		assertEquals("ORDL02", value(s, "Printer for Auto-Printing PU Labels"));
		assertTrue(sp.getBoolean(string(R.string.autoPrintLabelBoxPrefStr), false));
		assertTrue(sp.getBoolean(string(R.string.autoPrintHouseBillBoxPrefStr), false));

		// Clearing LOCATIONS first proves the download fills it. SEA comes back as an empty list.
		Settings.LOCATIONS.clear();
		row(s, "Download Locations Lists").performClick();
		waitFor(() -> "Locations list successfully updated".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("DOOR10", "DOOR11", "RACK-1", "RACK-2"), Settings.LOCATIONS.get("LAX"));
		assertEquals(Arrays.asList(), Settings.LOCATIONS.get("SEA"));
		// The stored string is captured so the offline attempt can be shown to leave it unchanged
		// after its failure toast.
		String locations = sp.getString("LOCATION_S_SP", null);
		offline = true;
		row(s, "Download Locations Lists").performClick();
		waitFor(() -> "Locations list download failed".equals(ShadowToast.getTextOfLatestToast()));
		offline = false;
		assertEquals(locations, sp.getString("LOCATION_S_SP", null));

		row(s, "Custom Statuses").performClick();
		addItem(dialog("Edit Status List"), "HOLD", false);
		// Editing an entry, then cancelling, keeps it.
		ListView statuses = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class, null);
		// Editing row 0 and then cancelling its keyboard dialog, followed by the negative button
		// on the list, must leave HOLD stored.
		statuses.getAdapter().getView(0, null, statuses).findViewById(R.id.customListEditButton).performClick();
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Cancel").performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StatusModeTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("HOLD"), ScannerActivity.getStringList(PreferenceManager.getDefaultSharedPreferences(s), "CUSTOM_STATUS_SL_SP"));

		assertEquals("No", value(s, "Temporarily Suppress Updates"));
		// Each click toggles the row, here from No to Yes, and stores SUPPRESS_UPDATES_B_SP.
		row(s, "Temporarily Suppress Updates").performClick();
		waitFor(() -> value(s, "Temporarily Suppress Updates").equals("Yes"));
		assertTrue(sp.getBoolean("SUPPRESS_UPDATES_B_SP", false));
		s.findViewById(R.id.doneButton).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void helpPagesAndDebugCrash() throws Exception {
		SettingsActivity s = openSettings();
		s.findViewById(R.id.settings_help_about).performClick();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertEquals("Check for Updates (v 4.8)", ((TextView) menu.findViewById(R.id.helpUpdate)).getText().toString());
		menu.findViewById(R.id.helpButtons).performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		// The page must be a new dialog, distinct from the menu, and Back dismisses only the page.
		assertTrue(page.isShowing() && page != menu);
		find(page.getWindow().getDecorView(), Button.class, "Back").performClick();
		assertFalse(page.isShowing());
		menu.findViewById(R.id.helpContactSupport).performClick();
		try {
			// The crash button's RuntimeException comes back through performClick. fail throws an
			// AssertionError, which the catch below does not take, so a button that does not throw
			// fails the test.
			ShadowDialog.getLatestDialog().findViewById(R.id.helpDebugCrash).performClick();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Debug crash", e.getMessage());
		}
		// The crash is also written to the Logger table as a logcat row carrying the current
		// station and user.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(s.getDatabasePath("logger_database").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT event, station, user FROM Logger WHERE type = ?", new String[] {"logcat"});
		assertTrue(c.moveToFirst());
		assertTrue(c.getString(0).startsWith("0::"));
		assertEquals("ORD", c.getString(1));
		assertEquals("JDOE", c.getString(2));
		c.close();
		db.close();
	}

	@Test
	public void headerModesUserAndButtons() throws Exception {
		validSettings("ORD", "JDOE");
		ScannerActivity.putStringList(sp.edit(), "CUSTOM_USER_SL_SP", Arrays.asList("JDOE", "ASMITH"));
		Settings.currentMode = 0;
		StatusScannerActivity main = start(StatusScannerActivity.class);
		// No redirect happens, because valid settings at mode 0 keep the status screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		TextView user = (TextView) main.findViewById(R.id.inputUserText);
		assertEquals("JDOE", user.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.inputUpdateButton).getVisibility());

		user.performClick();
		ListView lv = find(dialog("Select/Edit Users").getWindow().getDecorView(), ListView.class, null);
		// Row 1 holds ASMITH, the second stored user. Selecting it updates the header text,
		// Settings.currentUser and the user name preference together.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.customListItemText).performClick();
		assertEquals("ASMITH", user.getText().toString());
		assertEquals("ASMITH", Settings.currentUser);
		assertEquals("ASMITH", sp.getString(string(R.string.userNamePrefStr), null));

		main.findViewById(R.id.inputSyncButton).performClick();
		AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Choose an Option", shadowOf(sync).getMessage().toString());
		assertEquals("Upload", sync.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		sync.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		main.findViewById(R.id.inputModeButton).performClick();
		View modes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String[] names = {"Status", "Dock Check", "Raw Scans", "Printing", "Lookup", "Damage Photo", "Asset Check-in"};
		// Every mode name must appear as a button in the selector dialog.
		for (String name : names) {
			assertNotNull(name, find(modes, Button.class, name));
		}
		// Lookup sits at index 4 of names and is stored as mode 4. The same order puts Raw Scans
		// at 2 and Printing at 3, matching StartTest. The selector closes, the status screen
		// finishes and LookupActivity starts.
		find(modes, Button.class, "Lookup").performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4, sp.getInt("CURRENT_MODE_I_SP", -1));
		assertTrue(main.isFinishing());
		assertEquals(LookupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
