/*
 * Tests Lookup mode (mode 4). A scanned pro, label or reference fetches shipment details in the
 * background and fills eight collapsible sections. texts walks a view tree depth first, skips
 * anything not VISIBLE and joins TextView texts with |. lookedUp waits on the location section and
 * then concatenates the sections. One string comparison thus checks the content, the order of the
 * sections and which of them are hidden.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pilot.android.pilotscanner.DockCheckTest.clickText;
import static pilot.android.pilotscanner.DockCheckTest.scan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LookupTest extends AppTestBase {
	/**
	 * lookedUp joins the sections in this order, so the expected strings follow it too.
	 */
	static final int[] SECTIONS = {R.id.lookupBasicsScrollView, R.id.lookupNameAddressScrollView, R.id.lookupPiecesScrollView,
			R.id.lookupCommentsScrollView, R.id.lookupReferencesScrollView, R.id.lookupEventsScrollView,
			R.id.lookupTraceNotesScrollView, R.id.lookupLocationScansScrollView};

	@Test
	public void lookupShowsShipmentDetailsAndRestoresThemOnReturn() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 4).commit();
		ActivityController<LookupActivity> c = Robolectric.buildActivity(LookupActivity.class).setup();
		scan(c.get(), "512345682");
		String shown = lookedUp(c.get(), "DOOR03");
		// A single-space cell shows as  | in the joined text, and Third Party ends the name and
		// address section with no rows of its own.
		assertEquals("PRO|Service|Product|Ship Date|Deliv Date|512345682|Expedited|Ground|12/02/26|12/04/26|"
				+ "Shipper|AirTrak#: C1002|Northern Data|55 Wacker Dr|Chicago, |IL|60606|US|312-555-0177|"
				+ "Consignee|AirTrak#: C2002|Harbor Hosting|1 Pier Ave|New York, |NY|10004|US|212-555-0190|Third Party|"
				+ "Pcs|Lbs|L|W|H|Type|Desc|3|640| | | | |Server racks|"
				+ "Ref #|Type|BOL88213|BOL|INV2026077|Invoice|"
				+ "Code|Type|Date/Time|City|ST|Zip|CTY|Info|Signed|PU|Pickup|12/02/26 16:10|Chicago|IL| | | | |"
				+ "ARR|Terminal|12/02/26 20:00|Chicago|IL| | | | |DEP|Linehaul|12/03/26 06:30|Chicago|IL| | | | |"
				+ "User|Notes|Time|Date|KLEE|Consignee dock opens at 8|07:10|12/03/2026|MGARCIA|Three racks, do not stack|16:20|12/02/2026|"
				+ "Location|AISLE-A 2026-12-02 20:35|DOOR03 2026-12-03 06:00|", shown);

		View events = c.get().findViewById(R.id.lookupEventsScrollView);
		// The Events header's text is clicked twice: the first click hides its section, and the
		// second shows it again.
		clickText(c.get().getWindow().getDecorView(), "Events");
		assertEquals(View.GONE, events.getVisibility());
		clickText(c.get().getWindow().getDecorView(), "Events");
		assertEquals(View.VISIBLE, events.getVisibility());

		c.pause().stop().destroy();
		// Cleared so the assert below sees only what the rebuilt screen reports.
		onMainThread.clear();
		LookupActivity back = Robolectric.buildActivity(LookupActivity.class).setup().get();
		// A new activity shows the same details as before it was destroyed, without another scan.
		assertEquals(shown, lookedUp(back, "DOOR03"));
		assertEquals("[]", onMainThread.toString());
	}

	@Test
	public void referenceOfSeveralShipmentsOffersThemToPick() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 4).commit();
		LookupActivity a = start(LookupActivity.class);
		scan(a, "INV2026077");
		// A reference shared by two shipments opens a pick list instead of details, and the test
		// polls until the list view exists.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list) != null);
		ListView rows = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
		assertEquals(2, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		// The row order is not fixed, so the row showing 512345682 is looked for among the first
		// two.
		if (!StatusModeTest.text(row, R.id.multiSelectItemPro).equals("512345682")) {
			row = rows.getAdapter().getView(1, null, rows);
		}
		row.performClick();
		assertTrue(lookedUp(a, "DOOR03").contains("KLEE|Consignee dock opens at 8"));

		// One of the shipments has no details: the lookup ends with the error sound.
		ScannerInputTest.pool().clearPlayed();
		scan(a, "INV2026099");
		// The lookup is over when the error sound has played, since no details show for it.
		waitFor(() -> ScannerInputTest.pool().wasResourcePlayed(R.raw.scan_error));
	}

	@Test
	public void lookupReplacesRowsAndHidesEmptySections() throws Exception {
		validSettings("ORD", "JSMITH");
		sp.edit().putInt("CURRENT_MODE_I_SP", 4).commit();
		LookupActivity a = Robolectric.buildActivity(LookupActivity.class).setup().get();
		ShadowToast.reset();
		scan(a, "");
		assertEquals("Please scan or enter a tracking number", ShadowToast.getTextOfLatestToast());
		scan(a, "?PLTLABL100061");
		// Another label with no location scans puts No Details Found in that section.
		lookedUp(a, "No Details Found");
		assertEquals("Code|Type|Date/Time|City|ST|Zip|CTY|Info|Signed|PU|Pickup|12/05/26 11:00|Burbank|CA| | | | |",
				texts(a.findViewById(R.id.lookupEventsScrollView)));
		// References and trace notes add nothing to the string, so this shipment has no visible
		// rows in either.
		assertEquals("", texts(a.findViewById(R.id.lookupReferencesScrollView)) + texts(a.findViewById(R.id.lookupTraceNotesScrollView)));
		assertEquals("Location|No Details Found|", texts(a.findViewById(R.id.lookupLocationScansScrollView)));
		scan(a, "512345671");
		lookedUp(a, "DOOR02");
		// A second lookup replaces the rows instead of appending: only this shipment's two
		// references are shown.
		assertEquals("Ref #|Type|INV2026077|Invoice|PO4471|PO|", texts(a.findViewById(R.id.lookupReferencesScrollView)));
		assertEquals("User|Notes|Time|Date|JSMITH|Shipper asked for liftgate at delivery|15:45|12/01/2026|",
				texts(a.findViewById(R.id.lookupTraceNotesScrollView)));
	}

	/** Waits until the dock location scans show the given text, then returns all detail sections. */
	static String lookedUp(Activity a, String dockText) throws Exception {
		waitFor(() -> texts(a.findViewById(R.id.lookupLocationScansScrollView)).contains(dockText));
		String s = "";
		for (int id : SECTIONS) {
			s += texts(a.findViewById(id));
		}
		return s;
	}

	/** The texts the user sees in a part of the screen, joined by "|". */
	static String texts(View v) {
		// A hidden view returns at once, so nothing inside a collapsed section counts, headers
		// included.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// A TextView, including a button, adds its text and a bar even when empty. Its children
		// are still walked if it is also a ViewGroup.
		String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}
}
