/*
 * Drives StatusScannerActivity under Robolectric against the in-process server, checking how
 * scanned labels become PRO numbers and how they are uploaded, printed and passed on to follow-up
 * screens. The static helpers configure settings, open the activity with a truck and status
 * chosen, submit labels by button or Enter key, and read list rows back by rendering adapter
 * views. pro() waits for the AsyncTask pool to drain, so a lookup and its follow-up work have
 * finished before an assertion runs. Server-side effects are read from its public uploads and
 * prints lists while holding the server's lock. The last tests build ScannedItem.Customer rules
 * straight from XML, with no activity.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Status mode (job 4) and the PRO lookup of each kind of label (job 5) against the stand-in. */
public class StatusModeTest extends AppTestBase {

	/** A new process's scan database and no silent background sync in the middle of a test. */
	static ActivityController<StatusScannerActivity> open(AppTestBase t, String truck, String status) throws Exception {
		t.validSettings("ORD", "JSMITH");
		ActivityController<StatusScannerActivity> c = Robolectric.buildActivity(StatusScannerActivity.class).setup();
		// The truck list is filled asynchronously after setup, so the test waits until the wanted
		// truck is present; before that, indexOf would give -1.
		waitFor(() -> Settings.truckList.contains(truck));
		c.get().findViewById(R.id.inputTruckDropdown).performClick();
		// The truck dropdown opens an AlertDialog list. Clicking at the truck's index in
		// Settings.truckList assumes the dialog lists the trucks in that same order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Settings.truckList.indexOf(truck));
		((Spinner) c.get().findViewById(R.id.inputStatusDropdown)).setSelection(Settings.statusList.indexOf(status));
		// Returns the controller rather than the activity, so callers can also drive its
		// lifecycle.
		return c;
	}

	StatusScannerActivity status(String status) throws Exception {
		return open(this, "102-MARIA GARCIA", status).get();
	}

	/**
	 * With station XYZ no truck list can be built, so an error dialog appears. Accepting it opens
	 * the typed-entry dialog, where the highest truck number is entered.
	 */
	static StatusScannerActivity noDrivers(AppTestBase t, String highest) throws Exception {
		t.validSettings("XYZ", "JSMITH");
		StatusScannerActivity a = start(StatusScannerActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unable to download truck list", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		ScannerInputTest.type(ScannerInputTest.dialog(), highest);
		return a;
	}

	/**
	 * Submits through the add button, while enter() submits the same text through an Enter key
	 * event on the input field. Tests use both paths.
	 */
	static void add(ScannerActivity a, String label) {
		a.labelText.setText(label);
		a.findViewById(R.id.inputNewItemButton).performClick();
	}

	static void enter(ScannerActivity a, String label) {
		a.labelText.setText(label);
		a.labelText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a fresh row view from the adapter instead of looking up a ListView child, so the row
	 * does not need to be laid out.
	 */
	static String cell(ScannerActivity a, int row, int id) {
		return text(a.scannedListAdapter.getView(row, null, a.getListView()), id);
	}

	static String pro(ScannerActivity a, int row) throws Exception {
		ThreadPoolExecutor e = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Requires both a non-pending row and an idle shared AsyncTask pool with an empty queue. A
		// row that never leaves "pending" would keep this waiting, which is why the pending test
		// reads the cell directly.
		waitFor(() -> !cell(a, row, R.id.statusItemProText).equals("pending") && e.getActiveCount() == 0 && e.getQueue().isEmpty());
		return cell(a, row, R.id.statusItemProText);
	}

	/**
	 * Opens a fresh activity in OFD status, adds one label and returns the PRO shown in row 0.
	 */
	String lookup(String label) throws Exception {
		StatusScannerActivity a = status("OFD");
		add(a, label);
		return pro(a, 0);
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idling the main looper runs whatever the button's handler posted, such as the next
		// dialog, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String upload(String method, String part) {
		// The server appends to uploads inside its synchronized answer() on another thread, so
		// iterating under the same monitor avoids a concurrent modification.
		synchronized (server) {
			for (String[] u : server.uploads) {
				// Rows are {method, file name, contents}. The first row with the given method
				// whose contents include the part is returned as "name\ncontents", so assertLine
				// can match the file name and each content line. While nothing has arrived the
				// result is null, which waitFor callers poll on.
				if (u[0].equals(method) && u[2].contains(part)) {
					return u[1] + "\n" + u[2];
				}
			}
		}
		return null;
	}

	static void assertLine(String text, String regex) {
		// (?m) lets ^ and $ match at every line break, so the regex must match one complete line.
		// On failure, the message shows the whole text.
		assertTrue(text, Pattern.compile("(?m)^" + regex + "$").matcher(text).find());
	}

	@Test
	public void scansUploadAsScanAndProFiles() throws Exception {
		StatusScannerActivity a = status("OFD");
		// One scan at a time, each looked up before the next, at a person's pace.
		add(a, "?PLTLABL100011");
		// The new scan is always at row 0, so each lookup reads row 0. The 14-character "?" label
		// is resolved by the server's proOfLabel from its last six characters.
		assertEquals("512345671", pro(a, 0));
		add(a, "512345737");
		assertEquals("512345737", pro(a, 0));
		add(a, "512345682");
		assertEquals("512345682", pro(a, 0));
		// With uploading switched off the scans stay.
		sp.edit().putBoolean(string(R.string.debugDisableUploadingBoxPrefStr), true).commit();
		a.findViewById(R.id.inputSyncButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// With uploading disabled, the toast text reports three scans sent but none removed, and
		// the list keeps all three.
		waitFor(() -> "Uploading 3 scans, 0 scans removed from list".equals(StatusScannerActivity.UploadScansProgress.uploadToastText));
		assertEquals(3, a.scannedListAdapter.getCount());
		sp.edit().putBoolean(string(R.string.debugDisableUploadingBoxPrefStr), false).commit();
		a.findViewById(R.id.inputSyncButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> a.scannedListAdapter.getCount() == 0);
		// The Back key is sent only after the list is empty. The test then waits for both the
		// label file and the PRO file to reach the server.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> upload("SendLabelFile", "?PLTLABL100011") != null && upload("SendProFile", "512345682") != null);
		String scans = upload("SendLabelFile", "?PLTLABL100011");
		assertLine(scans, "SCANORD\\d{14}\\.TXT");
		// Each scan line is the label, fourteen digits, the status, the truck number padded with
		// spaces, the user, and fourteen trailing spaces.
		assertLine(scans, "\\?PLTLABL100011\\d{14}OFD102       JSMITH {14}");
		assertLine(scans, "\\?D######IH1CI1\\d{14}OFD102       JSMITH {14}");
		String pros = upload("SendProFile", "512345682");
		assertLine(pros, "PROSORD\\d{14}\\.TXT");
		assertLine(pros, "512345682\\d{14}OFD102       JSMITH {14}");
		// The final toast reports all three scans uploaded and removed.
		waitFor(() -> "Uploading 3 scans, 3 scans removed from list".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void missingFieldsDuplicatesLongPressAndClear() throws Exception {
		validSettings("ORD", "JSMITH");
		StatusScannerActivity a = start(StatusScannerActivity.class);
		// The custom truck entry is always added to the list, so its presence shows the list has
		// been loaded.
		waitFor(() -> Settings.truckList.contains("CUSTOM TRUCK ID"));
		add(a, "512345671");
		// Adding before a truck is chosen is rejected with a toast, and no row is added.
		assertEquals("Please select a truck from the dropdown list", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.inputTruckDropdown).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		add(a, "");
		assertEquals("Please scan or enter a tracking number", ShadowToast.getTextOfLatestToast());
		add(a, "512345671");
		// The same label submitted by Enter is refused as a duplicate, leaving a single row.
		enter(a, "512345671");
		assertEquals("Scan already exist", ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.scannedListAdapter.getCount());
		ListView list = a.getListView();
		// A long press on row 0 moves its label back into the input field and removes the row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("512345671", a.labelText.getText().toString());
		assertEquals(0, a.scannedListAdapter.getCount());
		enter(a, "512345671");
		assertEquals(1, a.scannedListAdapter.getCount());
		a.findViewById(R.id.inputSyncButton).performClick();
		// The sync dialog's neutral button leads to a second dialog, and its positive button
		// empties the list.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, a.scannedListAdapter.getCount());
	}

	@Test
	public void highestTruckNumberTypedWhenNoDrivers() throws Exception {
		StatusScannerActivity a = noDrivers(this, "3");
		ScannerInputTest.find(ScannerInputTest.dialog(), v -> v instanceof Button && ((Button) v).getText().equals("Done")).performClick();
		// Typing 3 for station XYZ yields trucks XYZ01 to XYZ03, numbered with two digits,
		// followed by the custom entry.
		assertEquals(Arrays.asList("XYZ01", "XYZ02", "XYZ03", "CUSTOM TRUCK ID"), Settings.truckList);
		a.findViewById(R.id.inputTruckDropdown).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("XYZ02", ((TextView) a.findViewById(R.id.inputTruckDropdown)).getText().toString());
	}

	@Test
	public void autoPrintOnPuAndRevButNotPilotLabel() throws Exception {
		// Both auto-print options are on, with label printer ORDP01 and house-bill printer ORDP02.
		sp.edit().putBoolean(string(R.string.autoPrintLabelBoxPrefStr), true).putString(string(R.string.labelPrinterPrefStr), "ORDP01")
				.putBoolean(string(R.string.autoPrintHouseBillBoxPrefStr), true).putString(string(R.string.hawbPrinterPrefStr), "ORDP02").commit();
		StatusScannerActivity a = status("PU");
		add(a, "512345693");
		add(a, "?PLTLABL100021");
		((Spinner) a.findViewById(R.id.inputStatusDropdown)).setSelection(Settings.statusList.indexOf("REV"));
		add(a, "512345726");
		// Newest rows come first, so row 2 is the PU scan printed on the label printer and row 0
		// is the REV scan printed on the house-bill printer. The pilot label in row 1 prints
		// nothing.
		waitFor(() -> cell(a, 2, R.id.statusItemPrinterText).equals("ORDP01:Done") && cell(a, 0, R.id.statusItemPrinterText).equals("ORDP02:Done"));
		assertEquals("NONE", cell(a, 1, R.id.statusItemPrinterText));
		assertTrue(server.prints.stream().anyMatch(p -> Arrays.equals(p, new String[] {"AddProToPrintLabelDB", "512345693", "ORDP01", "true"})));
		assertTrue(server.prints.stream().anyMatch(p -> Arrays.equals(p, new String[] {"AddProToPrintHawbDB", "512345726", "ORDP02", "true"})));
	}

	@Test
	public void amsShipmentOffersAssetCheckin() throws Exception {
		StatusScannerActivity a = status("OH1");
		add(a, "512345715");
		waitFor(() -> "AMS shipment detected.  Perform asset checkin?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AssetCheckinActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("512345715", next.getStringExtra("pro"));
		// After handing the PRO to AssetCheckinActivity, the status screen finishes.
		assertTrue(a.isFinishing());
	}

	@Test
	public void rdaAsksForDamagePhoto() throws Exception {
		StatusScannerActivity a = status("RDA");
		add(a, "512345671");
		// In RDA status the row shows the missing-photo text in place of a PRO, and a dialog then
		// offers TakePicActivity for that PRO.
		assertEquals("damage photo missing", pro(a, 0));
		waitFor(() -> "Damage photo required for RDA status".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TakePicActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("512345671", next.getStringExtra("pro"));
	}

	@Test
	public void pilotLabel() throws Exception {
		// The server resolves a 14-character label starting with "?" by dropping its first eight
		// characters and matching the rest against its label rows.
		assertEquals("512345682", lookup("?PLTLABL100022"));
	}

	@Test
	public void amazonLabel() throws Exception {
		assertEquals("512345704", lookup("12345678"));
	}

	@Test
	public void pilotProAlsoTakenAsAmazon() throws Exception {
		assertEquals("512345693", lookup("512345693"));
		// A 9-digit number with a leading zero resolves to the same PRO as the 8-digit label in
		// amazonLabel.
		assertEquals("512345704", lookup("012345678"));
	}

	@Test
	public void dellLabel() throws Exception {
		assertEquals("512345693", lookup("DEL512345693"));
	}

	@Test
	public void lowesLabel() throws Exception {
		assertEquals("512345715", lookup("512345715-001"));
	}

	@Test
	public void costPlusAndReferenceLabels() throws Exception {
		StatusScannerActivity a = status("OFD");
		add(a, "CP12345678");
		add(a, "PO4471");
		// Rows are newest first, so row 1 is the CP label and row 0 is the PO reference.
		assertEquals("512345737", pro(a, 1));
		assertEquals("512345671", pro(a, 0));
	}

	@Test
	public void labelsNoCustomerAcceptsOrNoProFound() throws Exception {
		StatusScannerActivity a = status("OFD");
		// Clearing the record of played sounds first means the later check sees only the error
		// sound from these scans.
		ScannerInputTest.pool().clearPlayed();
		add(a, "?BAD");
		add(a, "PO44'71");
		add(a, "599999999");
		// Newest first: row 0 is the 9-digit number with no shipment, and rows 1 and 2 are the
		// quoted reference and "?BAD", both rejected as bad barcodes.
		assertEquals("invalid: no pro found", pro(a, 0));
		assertEquals("invalid: bad barcode", pro(a, 1));
		assertEquals("invalid: bad barcode", pro(a, 2));
		assertTrue(ScannerInputTest.pool().wasResourcePlayed(R.raw.scan_error));
	}

	@Test
	public void severalProsWhoseDetailsTheServiceLacksStayPending() throws Exception {
		StatusScannerActivity a = status("OFD");
		add(a, "INV2026099");
		backgroundDone();
		shadowOf(Looper.getMainLooper()).idle();
		// The cell is read directly rather than through pro(), which would keep waiting while the
		// row stays pending.
		assertEquals("pending", cell(a, 0, R.id.statusItemProText));
	}

	static ScannedItem.Customer rule(String xml) throws Exception {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setInput(new StringReader(xml));
		// nextTag positions the parser on the <customer> start tag before the Customer constructor
		// reads it.
		p.nextTag();
		return new ScannedItem.Customer(p);
	}

	@Test
	public void leadingAndTrailingCharacterRules() throws Exception {
		ScannedItem.Customer c = rule("<customer name=\"Zeros\"><leadingChar char=\"0\" length=\"2\"/><trailingChar char=\"#\" min_length=\"1\"/></customer>");
		// Exactly two leading '0' characters pass. Three or one fail, and "00AB" fails the
		// trailing rule.
		assertTrue(c.isValid("00AB12"));
		assertFalse(c.isValid("000AB12"));
		assertFalse(c.isValid("0AB12"));
		assertFalse(c.isValid("00AB"));
		// A five-character leading rule rejects a value only three characters long.
		assertFalse(rule("<customer name=\"Long\"><leadingChar char=\"#\" length=\"5\"/></customer>").isValid("123"));
	}

	@Test
	public void severalProsShownToPickFrom() throws Exception {
		StatusScannerActivity a = status("OFD");
		add(a, "INV2026077");
		assertEquals("multiple", pro(a, 0));
		a.getListView().performItemClick(a.scannedListAdapter.getView(0, null, a.getListView()), 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = (ListView) d.findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		// The picker's row order is not fixed, so if row 0 holds the other PRO, its ship date is
		// checked and row 1 is used.
		if (!text(row, R.id.multiSelectItemPro).equals("512345671")) {
			assertEquals("12/02/26", text(row, R.id.multiSelectItemShipDate));
			row = rows.getAdapter().getView(1, null, rows);
		}
		assertEquals("512345671", text(row, R.id.multiSelectItemPro));
		assertEquals("12/01/26", text(row, R.id.multiSelectItemShipDate));
		assertEquals("100 W Lake St\nChicago, IL 60601", text(row, R.id.multiSelectItemShipper));
		assertEquals("2200 Sunset Blvd\nLos Angeles, CA 90026-1234", text(row, R.id.multiSelectItemConsignee));
		// Picking a row closes the dialog and writes that PRO into the scanned row.
		row.performClick();
		assertFalse(d.isShowing());
		assertEquals("512345671", cell(a, 0, R.id.statusItemProText));
	}
}
