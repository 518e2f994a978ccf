/*
 * Drives AssetCheckinActivity and AssetCheckinChecklistActivity end to end against
 * BackOfficeServer, and reads the server's recorded sessions, scans and checklists to check what
 * the app sent. The helpers type a barcode and press the new-item button, start an asset and wait
 * for its pieces, long-click a piece and answer the dialog, and pick options from the session
 * options dialog. The tests cover a full check-in with an offline retry, the refusals and cancels,
 * and the hand-over from Status mode.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Asset check-in mode and its checklist screen against the stand-in's AMS data. */
public class AssetCheckinTest extends AppTestBase {

	/** A new process has no scans table helper left over from an earlier test's application. */
	ActivityController<AssetCheckinActivity> open() {
		// validSettings runs before setup, so the activity finds a completed setup when it is
		// created.
		validSettings("ORD", "JSMITH");
		Settings.currentMode = 0;
		sp.edit().putInt("CURRENT_MODE_I_SP", 7).commit();
		return Robolectric.buildActivity(AssetCheckinActivity.class).setup();
	}

	static void enter(AssetCheckinActivity a, String text) {
		((EditText) a.findViewById(R.id.inputLabelText)).setText(text);
		a.findViewById(R.id.inputNewItemButton).performClick();
	}

	static Spinner assets(AssetCheckinActivity a) {
		return (Spinner) a.findViewById(R.id.inputHawbDropdown);
	}

	static Button startButton(AssetCheckinActivity a) {
		return (Button) a.findViewById(R.id.inputAssetOptionsButton);
	}

	static TextView guide(AssetCheckinActivity a) {
		return (TextView) a.findViewById(R.id.guideText);
	}

	static void startAsset(final AssetCheckinActivity a, int position, final int pieces) throws Exception {
		// listed is the row count before Start. The assertion after backgroundDone shows that the
		// background read alone leaves the list unchanged until the looper runs.
		int listed = a.getListView().getAdapter().getCount();
		assets(a).setSelection(position);
		startButton(a).performClick();
		backgroundDone();
		// The pieces are read in the background, but the list changes only on the UI thread.
		assertEquals(listed, a.getListView().getAdapter().getCount());
		// pieces is the number of rows the asset should show, and the latest dialog must also have
		// closed.
		waitFor(() -> a.getListView().getAdapter().getCount() == pieces && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	static void mark(AssetCheckinActivity a, int position, int button) {
		ListView list = a.getListView();
		// The long-click listener is called directly, with position as both position and id and no
		// view, and the dialog it opens is then answered with the given button.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BackOfficeServer.Session session() {
		BackOfficeServer.Session last = null;
		// The loop runs to the end, so the result is the last session in the map's iteration
		// order, or null when there is none.
		for (BackOfficeServer.Session s : server.sessions.values()) {
			last = s;
		}
		return last;
	}

	static void option(AssetCheckinActivity a, int id, String confirm) {
		a.findViewById(R.id.inputSessionOptionsButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
		if (confirm != null) {
			// The confirm button's text is checked before it is pressed, so if the option opens a
			// different dialog the test fails here.
			assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void checkInBothAssetsWithChecklistMissingAndDamagedClosesSession() throws Exception {
		ActivityController<AssetCheckinActivity> ac = open();
		final AssetCheckinActivity a = ac.get();
		assertEquals("Tip: Choose status and scan HAWB barcode to get Assets", guide(a).getText().toString());
		enter(a, "512345715");
		backgroundDone();
		synchronized (server) {
			// The session is applied, and the asset list request waits for the stand-in.
			shadowOf(Looper.getMainLooper()).idle();
		}
		backgroundDone();
		// The assets are read in the background, but the dropdown changes only on the UI thread.
		assertEquals(1, assets(a).getAdapter().getCount());
		waitFor(() -> assets(a).getCount() == 3);
		assertEquals("SN88001 New", assets(a).getItemAtPosition(1).toString());
		assertEquals("Tip: Select Asset from dropdown then click [Start]", guide(a).getText().toString());
		BackOfficeServer.Session s = session();
		assertEquals("512345715", s.hawb);
		assertEquals("OH1", s.logStatus);

		// The asset at position 1 has two pieces, and scanning one of its piece barcodes opens the
		// checklist screen.
		startAsset(a, 1, 2);
		assertEquals("Tip: Scan all Piece barcodes then click [Done]", guide(a).getText().toString());
		enter(a, "AMS7001P1");
		Intent checklist = shadowOf(a).getNextStartedActivity();
		assertEquals(AssetCheckinChecklistActivity.class.getName(), checklist.getComponent().getClassName());
		// The check-in screen is paused and stopped, as it would be when the checklist covers it.
		ac.pause().stop();
		final AssetCheckinChecklistActivity c = start(AssetCheckinChecklistActivity.class, checklist);
		assertEquals("Checklist for SN88001\nStand frame", ((TextView) c.findViewById(R.id.chklabel)).getText().toString());
		((CheckBox) c.findViewById(11)).setChecked(true);
		((EditText) c.findViewById(12)).setText("SN88001 plate ok");
		// The first upload is made offline, so it fails with a toast and the server's first
		// checklist row keeps its empty answer.
		offline = true;
		c.findViewById(R.id.chkUpload).performClick();
		waitFor(() -> "Checklist upload failed".equals(ShadowToast.getTextOfLatestToast()));
		offline = false;
		assertEquals("", s.checklists.get(0)[6]);
		TimeZone zone = TimeZone.getDefault();
		try {
			// The retry runs under a different default zone to show the timestamp is sent in UTC
			// whatever the device zone, and finally restores the zone for later tests.
			TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
			c.findViewById(R.id.chkUpload).performClick();
			waitFor(() -> s.checklists.get(1)[6] != null && s.checklists.get(1)[6].length() > 0 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			TimeZone.setDefault(zone);
		}
		// Field 6 holds the answers, with the check box as "true" and the text as typed. Field 7
		// holds the user, and field 8 a UTC time within a minute of now.
		assertEquals("true", s.checklists.get(0)[6]);
		assertEquals("SN88001 plate ok", s.checklists.get(1)[6]);
		assertEquals("JSMITH", s.checklists.get(0)[7]);
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertTrue(s.checklists.get(0)[8], Math.abs(utc.parse(s.checklists.get(0)[8]).getTime() - System.currentTimeMillis()) < 60000);
		assertTrue(requests.contains(URI.create("https://mobilews.freightcarrier.example/mobileservice.asmx")));

		// The checklist screen restarts check-in, and a new activity built from that intent shows
		// the scanned piece's row as Scanned.
		Intent back = shadowOf(c).getNextStartedActivity();
		final AssetCheckinActivity b = start(AssetCheckinActivity.class, back);
		assertEquals("Scanned", ((TextView) b.getListView().getAdapter().getView(1, null, b.getListView()).findViewById(R.id.assetItemStatusText)).getText().toString());
		// Marking row 0 with the negative button records it as Missing, and Start then ends the
		// asset, whose label becomes Done.
		mark(b, 0, DialogInterface.BUTTON_NEGATIVE);
		startButton(b).performClick();
		waitFor(() -> assets(b).getSelectedItem().toString().equals("SN88001 Done"));
		assertEquals("Scanned", s.scans.get(0)[6]);
		assertEquals("Missing", s.scans.get(1)[6]);

		// The second asset has one piece, and marking it with the positive button records Damaged
		// and shows advice to switch to the damage photo mode.
		startAsset(b, 2, 1);
		mark(b, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Shipment marked as Damaged, switch to the 'Submit Damaged Pic' mode and upload a picture of the damage with a description.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With every asset done, Start closes the server session, and the dropdown falls back to
		// its placeholder alone.
		startButton(b).performClick();
		waitFor(() -> s.closed);
		waitFor(() -> assets(b).getCount() == 1);
		assertEquals("Damaged", s.scans.get(2)[6]);
		assertEquals("[NO ASSETS]", assets(b).getSelectedItem().toString());
		assertEquals("Tip: Choose status and scan HAWB barcode to get Assets", guide(b).getText().toString());
	}

	@Test
	public void refusalsAndCancels() throws Exception {
		final AssetCheckinActivity a = open().get();
		final int sessions = server.sessions.size();
		// This barcode opens no session on the server and leaves the dropdown with no assets.
		enter(a, "512345671");
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(sessions, server.sessions.size());
		assertEquals("[NO ASSETS]", assets(a).getSelectedItem().toString());
		assertEquals("Tip: Choose status and scan HAWB barcode to get Assets", guide(a).getText().toString());

		// A ten-digit scan still opens the session for the nine-digit pro, as the hawb assertion
		// shows.
		enter(a, "5123457151");
		waitFor(() -> assets(a).getCount() == 3 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("512345715", session().hawb);
		assets(a).setSelection(0);
		startButton(a).performClick();
		assertEquals("Please select an asset from the dropdown list", ShadowToast.getTextOfLatestToast());
		assertEquals("Tip: Select Asset from dropdown then click [Start]", guide(a).getText().toString());
		option(a, R.id.optionsComplete, null);
		waitFor(() -> "Not all Assets are completed.".equals(ShadowToast.getTextOfLatestToast()));

		startAsset(a, 2, 1);
		enter(a, "AMS7001P1");
		// A piece from the other asset is refused, Start will not end an asset that still has an
		// unmarked piece, and its scan row stays empty.
		assertEquals("Barcode entered does not belong to asset.", ShadowToast.getTextOfLatestToast());
		startButton(a).performClick();
		assertEquals("Asset is not done, use [Options] to cancel current session.", ShadowToast.getTextOfLatestToast());
		assertEquals("", session().scans.get(2)[6]);

		// Cancelling the asset empties the piece list and enables the dropdown again, while
		// cancelling the session cuts the dropdown back to its placeholder.
		option(a, R.id.optionsCancelAsset, "Cancel Asset");
		assertEquals(0, a.getListView().getAdapter().getCount());
		assertTrue(assets(a).isEnabled());
		assertEquals("Tip: Select Asset from dropdown then click [Start]", guide(a).getText().toString());
		option(a, R.id.optionsCancelSession, "Cancel Session");
		assertEquals(1, assets(a).getCount());
		assertEquals("[NO ASSETS]", assets(a).getSelectedItem().toString());
		assertEquals("Tip: Choose status and scan HAWB barcode to get Assets", guide(a).getText().toString());
	}

	@Test
	public void amsScanInStatusModeOffersCheckIn() throws Exception {
		validSettings("ORD", "JSMITH");
		Settings.currentMode = 0;
		// Status mode is stored with a truck and a status, so the scan is taken by
		// StatusScannerActivity.
		sp.edit().putInt("CURRENT_MODE_I_SP", 0).putString("CURRENT_TRUCK_S_SP", "ORD01").putString("CURRENT_STATUS_STATUS_S_SP", "OH1").commit();
		StatusScannerActivity status = start(StatusScannerActivity.class);
		((EditText) status.findViewById(R.id.inputLabelText)).setText("512345715");
		status.findViewById(R.id.inputNewItemButton).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("AMS shipment detected.  Perform asset checkin?", offer.getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the offer finishes the status screen and starts check-in with the scan in the
		// "pro" extra, which fills the input field.
		assertTrue(status.isFinishing());
		Intent next = shadowOf(status).getNextStartedActivity();
		assertEquals("512345715", next.getStringExtra("pro"));
		final AssetCheckinActivity a = start(AssetCheckinActivity.class, next);
		assertEquals("512345715", ((EditText) a.findViewById(R.id.inputLabelText)).getText().toString());
		a.findViewById(R.id.inputNewItemButton).performClick();
		waitFor(() -> assets(a).getCount() == 3);
		assertEquals("SN88002 New", assets(a).getItemAtPosition(2).toString());
	}
}
