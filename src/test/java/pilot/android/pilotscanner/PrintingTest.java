/*
 * Tests printing from Printing mode (mode 3) and auto-print from Status mode. In Printing mode the
 * printer dropdown loads two label printers, or two house-bill printers after the hawb button.
 * Each scan added with a printer chosen is sent to it, and its row's printer cell becomes
 * printer:Done on success. prints reads the server's print records made since a given index, so a
 * test sees only its own requests. It sorts them because background requests need not arrive in
 * order.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pilot.android.pilotscanner.DockCheckTest.cell;
import static pilot.android.pilotscanner.RawModeTest.pick;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PrintingTest extends AppTestBase {

	@Test
	public void printingSendsLabelsAndHousebillsToStationPrinters() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 3).commit();
		int from = server.prints.size();
		PrintingActivity a = start(PrintingActivity.class);
		Spinner printers = a.findViewById(R.id.printerDropdown);
		// The printers load in the background, so the test polls until both entries are there.
		waitFor(() -> printers.getCount() == 2);
		assertEquals("ORDL01", printers.getItemAtPosition(0));
		pick(a, R.id.printerDropdown, "ORDL02");
		addScan(a, "512345671");
		waitFor(() -> cell(a, 0, R.id.printingItemPrinterText).equals("ORDL02:Done"));
		// One label print went to ORDL02 for the pro, with a true result.
		assertEquals("[PrintLabelsForPronumAirtrak|512345671|ORDL02|true]", prints(from, "Print").toString());

		a.findViewById(R.id.hawbButton).performClick();
		assertEquals("ORDH01", printers.getItemAtPosition(0));
		pick(a, R.id.printerDropdown, "ORDH02");
		int rows = a.getListAdapter().getCount();
		// A 16-digit MAWB number adds three rows, one per pro, and sends three house-bill prints.
		addScan(a, "0123000012345678");
		assertEquals(rows + 3, a.getListAdapter().getCount());
		assertEquals("[]", onMainThread.toString());
		waitFor(() -> prints(from, "PrintHawb").size() == 3);
		assertEquals("[PrintHawbForPronumAirtrak|512345693|ORDH02|true, PrintHawbForPronumAirtrak|512345704|ORDH02|true, "
				+ "PrintHawbForPronumAirtrak|512345726|ORDH02|true]", prints(from, "PrintHawb").toString());
		// A house bill the back office refuses to print is not marked done.
		addScan(a, "?PLTLABL100071");
		waitFor(() -> prints(from, "PrintHawb").size() == 4);
		// Background work must end and the main looper must run before the refused result shows on
		// the row.
		backgroundDone();
		shadowOf(Looper.getMainLooper()).idle();
		// The refused request has an empty pro and a false result.
		assertEquals("[PrintHawbForPronumAirtrak||ORDH02|false]", prints(from, "false").toString());
		// The printer cell stays without :Done.
		assertEquals("ORDH02", cell(a, 0, R.id.printingItemPrinterText));

		((CheckBox) a.findViewById(R.id.autoPrintBox)).setChecked(false);
		addScan(a, "?PLTLABL100021");
		waitFor(() -> cell(a, 0, R.id.printingItemProText).equals("512345682"));
		// With auto-print off, a resolved scan is listed but not printed until Print is chosen
		// from the Sync dialog.
		assertEquals("ORDH02", cell(a, 0, R.id.printingItemPrinterText));
		a.findViewById(R.id.inputSyncButton).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Print", options.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> cell(a, 0, R.id.printingItemPrinterText).equals("ORDH02:Done"));
		// The count covers every print request since the test began, label and house-bill alike.
		assertEquals(7, prints(from, "Print").size());
		assertTrue(prints(from, "PrintHawb").contains("PrintHawbForPronumAirtrak|512345682|ORDH02|true"));

		a.findViewById(R.id.printerMawbHelpButton).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		// The MAWB help text includes an example number. Its OK button closes the dialog once the
		// looper has run.
		assertTrue(shadowOf(help).getMessage().toString().contains("Ex: '0123000012345678'"));
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(help.isShowing());
	}

	@Test
	public void printingRefusesRepeatsAndPrintsNothingForUnknownPros() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 3).putString("CURRENT_LABEL_S_SP", "512345671").commit();
		// A camera scan to add while the printers are still loading waits in the input.
		Settings.addScan = true;
		PrintingActivity a = start(PrintingActivity.class);
		assertEquals("Please select a printer", ShadowToast.getTextOfLatestToast());
		assertEquals("512345671", a.labelText.getText().toString());
		waitFor(() -> ((Spinner) a.findViewById(R.id.printerDropdown)).getCount() == 2);
		int printed = server.prints.size();
		int rows = a.getListAdapter().getCount();
		addScan(a, "");
		assertEquals("Please scan or enter a tracking number", ShadowToast.getTextOfLatestToast());
		pick(a, R.id.printerDropdown, "ORDL02");
		addScan(a, "999999999");
		addScan(a, "999999999");
		// The same label on the same printer is refused, but the same label on another printer is
		// accepted, giving two rows.
		assertEquals("Scan already exist", ShadowToast.getTextOfLatestToast());
		pick(a, R.id.printerDropdown, "ORDL01");
		addScan(a, "999999999");
		assertEquals(rows + 2, a.getListAdapter().getCount());
		waitFor(() -> cell(a, 0, R.id.printingItemProText).equals("invalid: no pro found")
				&& cell(a, 1, R.id.printingItemProText).equals("invalid: no pro found"));
		// The newest row holds the last printer chosen: ORDL01 for row 0 and ORDL02 for row 1.
		assertEquals("ORDL01", cell(a, 0, R.id.printingItemPrinterText));
		assertEquals("ORDL02", cell(a, 1, R.id.printingItemPrinterText));
		// || in a joined record means an empty field, so no print was attempted for a pro that was
		// not found.
		assertEquals(0, prints(printed, "||").size());
	}

	@Test
	public void statusAutoPrintSkipsRepeatOfSameProWithin30Minutes() throws Exception {
		validSettings("ORD", "JSMITH");
		// Status mode with automatic printing of labels to ORDL02 and of house bills to ORDH02.
		sp.edit().putInt("CURRENT_MODE_I_SP", 0).putString("CURRENT_TRUCK_S_SP", "101-JOHN SMITH")
				.putString(string(R.string.labelPrinterPrefStr), "ORDL02").putBoolean(string(R.string.autoPrintLabelBoxPrefStr), true)
				.putString(string(R.string.hawbPrinterPrefStr), "ORDH02").putBoolean(string(R.string.autoPrintHouseBillBoxPrefStr), true)
				.commit();
		int from = server.prints.size();
		ActivityController<StatusScannerActivity> c = Robolectric.buildActivity(StatusScannerActivity.class).setup();
		StatusScannerActivity a = c.get();
		// Each pro is scanned bare and then with -001. Per the test's name, the second scan is the
		// repeat within 30 minutes.
		DockCheckTest.scan(a, "512345671");
		DockCheckTest.scan(a, "512345671-001");
		pick(a, R.id.inputStatusDropdown, "REV");
		DockCheckTest.scan(a, "512345682");
		DockCheckTest.scan(a, "512345682-001");
		waitFor(() -> prints(from, "AddProTo").size() == 4);
		List<String> db = prints(from, "AddProTo");
		// Each pro gives one request with true and one with false. The scans before REV went to
		// the label printer, and those after it to the house-bill printer.
		assertEquals("[AddProToPrintHawbDB|512345682|ORDH02|false, AddProToPrintHawbDB|512345682|ORDH02|true, "
				+ "AddProToPrintLabelDB|512345671|ORDL02|false, AddProToPrintLabelDB|512345671|ORDL02|true]", db.toString());
		a.findViewById(R.id.inputSyncButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the Sync dialog's neutral button and the positive button of the dialog that
		// follows, the list is empty.
		assertEquals(0, a.getListAdapter().getCount());
		c.pause().stop().destroy();
	}

	/** Enters a label in Printing mode; it is added once its MAWB check is back. */
	static void addScan(PrintingActivity a, String label) throws Exception {
		DockCheckTest.scan(a, label);
		backgroundDone();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the stand-in printed since the given count, as sorted "method|pro|printer|result" rows containing the text. */
	static List<String> prints(int from, String text) {
		List<String> rows = new ArrayList<String>();
		synchronized (server) {
			// The lock on server is held over the sublist view, which must not be read while
			// another thread appends to the list.
			for (String[] p : server.prints.subList(from, server.prints.size())) {
				if (String.join("|", p).contains(text)) {
					rows.add(String.join("|", p));
				}
			}
		}
		Collections.sort(rows);
		return rows;
	}
}
