/*
 * Drives the raw-scan screen from start to upload, and checks that it keeps its own status choice
 * across a mode switch. The first test seeds preferences (mode 2, one custom location and one
 * custom status) and starts the screen. It then picks spinner values, creates and selects a group
 * through the keyboard dialog, and scans twice. A sync with uploading blocked must leave the list,
 * and an allowed one must send a references file. The second test steps raw, status, raw through
 * switchMode, which tears each screen down before building the next one from the intent it
 * started.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pilot.android.pilotscanner.DockCheckTest.cell;
import static pilot.android.pilotscanner.DockCheckTest.scan;
import static pilot.android.pilotscanner.DockCheckTest.upload;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RawModeTest extends AppTestBase {

	@Test
	public void rawScansWithLocationStatusAndGroupUploadRefsFile() throws Exception {
		validSettings("ORD", "JSMITH");
		// Mode 2 makes the screen open as raw mode; StartTest shows the same number leading to
		// RawScannerActivity.
		sp.edit().putInt("CURRENT_MODE_I_SP", 2).commit();
		// Custom entries are stored before the screen starts so that its spinners offer them; pick
		// fails the test if they are absent.
		ScannerActivity.putStringList(sp.edit(), "CUSTOM_LOCATION_SL_SP", Arrays.asList("BAY-9"));
		ScannerActivity.putStringList(sp.edit(), "CUSTOM_STATUS_SL_SP", Arrays.asList("HOLD"));
		RawScannerActivity a = start(RawScannerActivity.class);
		pick(a, R.id.locationDropdown, "BAY-9");
		pick(a, R.id.inputStatusDropdown, "HOLD");

		a.findViewById(R.id.groupButton).performClick();
		// The positive button opens the keyboard dialog for a new group name, and idling the
		// looper lets that dialog show before it is fetched.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog keyboard = ShadowDialog.getLatestDialog();
		((EditText) ScannerInputTest.find(keyboard.getWindow().getDecorView(), EditText.class::isInstance)).setText("G7");
		DockCheckTest.clickText(keyboard.getWindow().getDecorView(), "Done");
		ListView groups = (ListView) ScannerInputTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class::isInstance);
		// Row 1 is clicked, and the next assertion shows that this row holds G7 and that clicking
		// its text labels the group button.
		groups.getAdapter().getView(1, null, groups).findViewById(R.id.customListItemText).performClick();
		assertEquals("G7", ((TextView) a.findViewById(R.id.groupButton)).getText().toString());

		scan(a, "PO4471");
		// The same code scanned twice gives two rows, so raw mode keeps duplicates as separate
		// scans.
		scan(a, "PO4471");
		assertEquals(2, a.getListAdapter().getCount());
		assertEquals("BAY-9", cell(a, 0, R.id.rawItemLocationText));
		assertEquals("G7", cell(a, 0, R.id.rawItemGroupText));
		// With uploading switched off the scans stay.
		sp.edit().putBoolean(string(R.string.debugDisableUploadingBoxPrefStr), true).commit();
		a.findViewById(R.id.inputSyncButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// waitFor repeats the check until the toast matches, so the assertion does not depend on
		// when the sync finishes.
		waitFor(() -> "Uploads disabled".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, a.getListAdapter().getCount());
		sp.edit().putBoolean(string(R.string.debugDisableUploadingBoxPrefStr), false).commit();
		// upload returns the sent file as an array, whose index 1 is matched as the file name and
		// index 2 as its content.
		String[] file = upload(a, "Uploading 2 scans", "SendRefsFile");
		assertTrue(file[1].matches("REFSORD\\d{14}\\.TXT"));
		// Each record is fixed width: the code padded to 50, then 14 digits, status to 10, and
		// location, user and group to 20 each, ending in a newline. For example, HOLD becomes HOLD
		// plus six spaces. The \\d{14} passes through format unchanged as regex text, and none of
		// the inserted values hold regex metacharacters.
		String line = String.format("%-50s\\d{14}%-10s%-20s%-20s%-20s\n", "PO4471", "HOLD", "BAY-9", "JSMITH", "G7");
		// The content must be exactly two such records and nothing else; file[2] doubles as the
		// failure message.
		assertTrue(file[2], file[2].matches("(" + line + "){2}"));
	}

	@Test
	public void rawModeRestoresItsOwnStatusAfterStatusMode() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 2).commit();
		ActivityController<? extends Activity> raw = Robolectric.buildActivity(RawScannerActivity.class).setup();
		// OFD is chosen in raw mode and REV in status mode; raw must come back with OFD, so each
		// mode keeps its own status.
		pick(raw.get(), R.id.inputStatusDropdown, "OFD");
		ActivityController<? extends Activity> status = switchMode(raw, R.id.modeSelectorStatus);
		pick(status.get(), R.id.inputStatusDropdown, "REV");
		raw = switchMode(status, R.id.modeSelectorRaw);
		assertEquals("OFD", ((Spinner) raw.get().findViewById(R.id.inputStatusDropdown)).getSelectedItem());
	}

	/** The header's mode selector: the current screen closes, the chosen one opens. */
	static ActivityController<? extends Activity> switchMode(ActivityController<? extends Activity> from, int mode) throws Exception {
		from.get().findViewById(R.id.inputModeButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(mode).performClick();
		// The old screen is destroyed before its started intent is read; the shadow still holds
		// that intent after destroy.
		from.pause().stop().destroy();
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		// The class comes from the intent, so the caller gets whichever screen the selector chose,
		// set up with that intent.
		return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
	}

	static void pick(Activity a, int spinner, String item) {
		Spinner s = a.findViewById(spinner);
		// Items are compared by equals against the adapter entries, so a match needs String items;
		// the first match wins.
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}
}
