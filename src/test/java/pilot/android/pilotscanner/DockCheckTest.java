/*
 * Tests Dock Check mode (mode 1). Scans are taken with a location from a dropdown filled by
 * downloaded lists plus custom entries. They are resolved to pros in the background, then uploaded
 * as a text file. The static helpers scan, cell, upload and clickText are shared with the other
 * test classes. upload presses Sync, confirms, waits for the toast and presses Back. It then
 * returns the first server record made after that point.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DockCheckTest extends AppTestBase {

	@Test
	public void dockCheckScansAtDownloadedLocationAndUploadsDockFile() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 1).commit();
		// A custom location stored as a string list, which must show up after the downloaded ones.
		ScannerActivity.putStringList(sp.edit(), "CUSTOM_LOCATION_SL_SP", Arrays.asList("BAY-9"));
		SettingsActivity settings = start(SettingsActivity.class);
		// The download is started from the settings screen by the button's visible text. The test
		// then waits for its success toast.
		clickText(settings.getWindow().getDecorView(), "Download Locations Lists");
		waitFor(() -> "Locations list successfully updated".equals(ShadowToast.getTextOfLatestToast()));
		settings.finish();

		DockCheckScannerActivity a = start(DockCheckScannerActivity.class);
		ListAdapter locations = ((AutoCompleteTextView) a.findViewById(R.id.locationDropdown)).getAdapter();
		// Six downloaded locations come first, from DOOR01 at 0, and the custom BAY-9 is last at
		// index 6.
		assertEquals(7, locations.getCount());
		assertEquals("DOOR01", locations.getItem(0));
		assertEquals("BAY-9", locations.getItem(6));
		((TextView) a.findViewById(R.id.locationDropdown)).setText("DOOR03");
		int rows = a.getListAdapter().getCount();
		scan(a, "?PLTLABL100011");
		scan(a, "12345678");
		// Rows are newest first. The typed 12345678 is row 0 and shows label ?LOOKUP-100041 with
		// pro 512345704, so the stored label can differ from the input.
		waitFor(() -> cell(a, 0, R.id.dockCheckItemProText).equals("512345704") && cell(a, 1, R.id.dockCheckItemProText).equals("512345671"));
		assertEquals("?LOOKUP-100041", cell(a, 0, R.id.dockCheckItemLabelText));
		assertEquals("DOOR03", cell(a, 0, R.id.dockCheckItemLocationText));
		// A long press puts the scan and its location back in the input, to be added again.
		((TextView) a.findViewById(R.id.locationDropdown)).setText("");
		ListView list = a.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The location field, emptied just before, is filled again from row 0.
		assertEquals("DOOR03", ((TextView) a.findViewById(R.id.locationDropdown)).getText().toString());
		a.findViewById(R.id.inputNewItemButton).performClick();
		// Re-adding the same scan leaves pro 512345704 at row 0, and the upload below still has
		// exactly two lines.
		waitFor(() -> cell(a, 0, R.id.dockCheckItemProText).equals("512345704"));

		String[] file = upload(a, "Uploading 2 scans", "SendDockFile");
		// The file name is DOCK, the station ORD, 14 digits and .TXT.
		assertTrue(file[1].matches("DOCKORD\\d{14}\\.TXT"));
		// Each line is label, a dash, the location padded with 19 spaces and a 14-digit stamp,
		// older scan first. Example: ?PLTLABL100011-DOOR03 followed by 19 spaces.
		assertTrue(file[2].matches("\\?PLTLABL100011-DOOR03 {19}\\d{14}\n\\?LOOKUP-100041-DOOR03 {19}\\d{14}\n"));
		// The uploaded scans leave the list, which is back to its size before this test's scans.
		assertEquals(rows, a.getListAdapter().getCount());
		// The pro's dock history now ends with the new DOOR03 scan after its earlier DOOR02 one.
		assertTrue(GopWsHelper.getDockLocationScansAllByPro("512345671").matches("DOOR02 2026-12-01 19:30, DOOR03 \\d{4}-.*"));
	}

	@Test
	public void dockCheckRefusesBadInputAndKeepsInvalidScans() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 1).commit();
		DockCheckScannerActivity a = start(DockCheckScannerActivity.class);
		scan(a, "512345682");
		// With no location chosen, a scan is refused before the label is even checked.
		assertEquals("Please select a location from the dropdown list", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.locationDropdown)).setText("CAGE");
		scan(a, "");
		assertEquals("Please scan or enter a tracking number", ShadowToast.getTextOfLatestToast());
		// A DEL prefix, ten digits and a label one digit short are each rejected as a type. The
		// toast is reset first, so each assert reads that input's own toast.
		for (String bad : new String[] {"DEL512345671", "1234567890", "?PLTLABL10001"}) {
			ShadowToast.reset();
			scan(a, bad);
			assertEquals(bad, "Invalid barcode type", ShadowToast.getTextOfLatestToast());
		}
		int rows = a.getListAdapter().getCount();
		scan(a, "512345682");
		scan(a, "999999999");
		scan(a, "?PLTLABL100021");
		scan(a, "512345682");
		// The second 512345682 is refused at once, before any background lookup.
		assertEquals("Scan already exist", ShadowToast.getTextOfLatestToast());
		// Newest first: ?PLTLABL100021 resolves to 512345682, 999999999 finds no pro, and the
		// typed 512345682 is marked multi-item-pro. Invalid scans are kept in the list.
		waitFor(() -> cell(a, 0, R.id.dockCheckItemProText).equals("512345682")
				&& cell(a, 1, R.id.dockCheckItemProText).equals("invalid: no pro found")
				&& cell(a, 2, R.id.dockCheckItemProText).equals("invalid: multi-item-pro"));

		// With uploading switched off the scans stay.
		sp.edit().putBoolean(string(R.string.debugDisableUploadingBoxPrefStr), true).commit();
		a.findViewById(R.id.inputSyncButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Uploading 1 scans".equals(ShadowToast.getTextOfLatestToast()));
		// The toast still counts one scan, but with uploading off all three rows stay.
		assertEquals(rows + 3, a.getListAdapter().getCount());
		sp.edit().putBoolean(string(R.string.debugDisableUploadingBoxPrefStr), false).commit();
		ShadowToast.reset();

		// Only the one valid scan is sent, with location CAGE.
		assertTrue(upload(a, "Uploading 1 scans", "SendDockFile")[2].startsWith("?PLTLABL100021-CAGE "));
		// The two invalid rows remain, with 999999999 the newest.
		assertEquals(rows + 2, a.getListAdapter().getCount());
		assertEquals("999999999", cell(a, 0, R.id.dockCheckItemLabelText));
	}

	/**
	 * Header Upload, the dialog's Upload, then Back, which runs the queued background upload at
	 * once; returns the file {method, name, contents} the stand-in received.
	 */
	static String[] upload(ScannerActivity a, String toast, String method) throws Exception {
		// The server's record count is taken before Sync, so the returned record is the first new
		// one.
		int seen = server.uploads.size();
		a.findViewById(R.id.inputSyncButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> server.uploads.size() > seen);
		String[] file = server.uploads.get(seen);
		assertEquals(method, file[0]);
		return file;
	}

	static void scan(ScannerActivity a, String label) {
		((TextView) a.findViewById(R.id.inputLabelText)).setText(label);
		a.findViewById(R.id.inputNewItemButton).performClick();
	}

	/** The text of a cell in the scan list, row 0 being the newest scan. */
	static String cell(ScannerActivity a, int row, int id) {
		View v = a.getListAdapter().getView(row, null, a.getListView());
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth first for a TextView whose text matches exactly. It then clicks the nearest
	 * view from there upward that has a click listener, so text inside a clickable row or header
	 * works.
	 */
	static boolean clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			// The climb stops at the first parent that is not a View, which is the window's root.
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
				if (p.hasOnClickListeners()) {
					return p.performClick();
				}
			}
		}
		// The loop runs only for a ViewGroup. A match with no clickable ancestor falls through
		// here and the search goes on, returning false if nothing is clicked.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
