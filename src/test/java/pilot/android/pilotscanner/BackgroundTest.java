/*
 * Drives the app's background work under Robolectric. Each test sets up a screen and triggers an
 * upload or a log flush. It then advances the main looper's clock and polls with waitFor until the
 * server records the expected request and the app's queue or log table reaches the expected count.
 * The helpers count rows straight from the app's SQLite files and search the server's upload
 * records under its lock. A shared Status mode setup leaves one scan on screen.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** BackgroundHandler's runs: queued FileUploader files, Logger's event log, Status mode's silent sync. */
public class BackgroundTest extends AppTestBase {

	/**
	 * Runs before every test because these statics and the server's refusal switch outlive a
	 * single test. A leftover scheduled Status screen, needsSync flag or refusal would change
	 * whether a silent sync or a refused upload happens in the next test.
	 */
	@Before
	public void noStatusSync() {
		BackgroundHandler.schedule((StatusScannerActivity) null);
		StatusScannerActivity.needsSync = false;
		server.refuseUploads(false);
	}

	/** Rows of the app's own tables, read through a connection of the test's own. */
	static long rows(String database, String table, String type) {
		// Opens the file read-only on a separate connection, so the app's own helper is not
		// touched, and try-with-resources closes it once the count is taken.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(database).getPath(),
				null, SQLiteDatabase.OPEN_READONLY)) {
			// A null type counts every row of the table. Otherwise only rows whose type column
			// equals the value are counted, and the value is passed as a bound argument.
			return type == null ? DatabaseUtils.queryNumEntries(db, table) : DatabaseUtils.queryNumEntries(db, table, "type = ?", new String[] {type});
		}
	}

	static long logRows(String type) {
		return rows("logger_database", "Logger", type);
	}

	static long queued() {
		return rows("FileUploaderDB", "FilesTbl", null);
	}

	/** The periodic run: lets the background handler's delay pass. */
	static void later() {
		// Moves the simulated clock 61 seconds ahead, running every main-looper task that falls
		// due in that span without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	static boolean uploaded(String method, String text) {
		// The lock on server is held while iterating so that code locking the same object cannot
		// change the list mid-loop. Slot 0 of a record is the method and slot 2 the file contents.
		synchronized (server) {
			for (String[] u : server.uploads) {
				if (u[0].equals(method) && u[2].contains(text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sets up truck ORD01 with status PU and enters one label. The wait below expects pro
	 * 512345671 in row 0, so the label must resolve to that pro, as both 512345671 and
	 * ?PLTLABL100011 do here. The controller is returned so a test can drive the lifecycle.
	 */
	ActivityController<StatusScannerActivity> statusWithScan(String label) throws Exception {
		validSettings("ORD", "JSMITH");
		Settings.currentMode = 0;
		sp.edit().putInt("CURRENT_MODE_I_SP", 0).putString("CURRENT_TRUCK_S_SP", "ORD01").putString("CURRENT_STATUS_STATUS_S_SP", "PU").commit();
		ActivityController<StatusScannerActivity> c = Robolectric.buildActivity(StatusScannerActivity.class).setup();
		final StatusScannerActivity a = c.get();
		((EditText) a.findViewById(R.id.inputLabelText)).setText(label);
		a.findViewById(R.id.inputNewItemButton).performClick();
		waitFor(() -> row(a, R.id.statusItemProText).equals("512345671"));
		return c;
	}

	static String row(StatusScannerActivity a, int id) {
		ListView list = a.getListView();
		// Builds row 0, the newest scan, from the adapter with no view to recycle, then reads the
		// TextView with the given id.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void logUploadRemovesEveryPassedRow() throws Exception {
		validSettings("ORD", "JSMITH");
		Settings.currentMode = 0;
		sp.edit().putInt("CURRENT_MODE_I_SP", 0).commit();
		StatusScannerActivity status = start(StatusScannerActivity.class);
		status.findViewById(R.id.inputModeButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.modeSelectorRaw).performClick();
		RawScannerActivity raw = start(RawScannerActivity.class, shadowOf(status).getNextStartedActivity());
		assertTrue(logRows("AllSettings") >= 2);
		final int events = server.logEvents.size();
		// Leaving Raw mode with Back is what sends the log. The wait then requires the Logger
		// table to be empty and at least two new events on the server.
		raw.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> logRows(null) == 0);
		assertTrue(server.logEvents.size() >= events + 2);
		String[] last = server.logEvents.get(server.logEvents.size() - 1);
		// The newest event carries the station and user given to validSettings.
		assertEquals("ORD", last[3]);
		assertEquals("JSMITH", last[4]);
	}

	@Test
	public void refusedUploadStaysQueuedAndALaterRunSendsIt() throws Exception {
		StatusScannerActivity a = statusWithScan("512345671").get();
		// From here every upload is refused, so the Sync below must leave its file in the queue.
		server.refuseUploads(true);
		a.findViewById(R.id.inputSyncButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> StatusScannerActivity.UploadScansProgress.uploadToastText.startsWith("Uploading 1 scans"));
		// Each poll runs one more 61-second step, so retries keep happening until a failed attempt
		// has written an UploadFile log row.
		waitFor(() -> {
			later();
			return logRows("UploadFile") > 0;
		});
		// Exactly one file is still queued and none has reached the server, so a refusal neither
		// drops nor duplicates the file.
		assertEquals(1, queued());
		assertTrue(!uploaded("SendProFile", "512345671"));

		server.refuseUploads(false);
		// With uploads accepted again, a single further run must send the file and empty FilesTbl.
		later();
		waitFor(() -> uploaded("SendProFile", "512345671") && queued() == 0);
	}

	@Test
	public void silentStatusSyncWhenLeavingStatusMode() throws Exception {
		ActivityController<StatusScannerActivity> c = statusWithScan("?PLTLABL100011");
		final int dialogs = ShadowAlertDialog.getShownDialogs().size();
		// Pausing, as when leaving Status mode, is what starts the silent sync of the unsynced
		// scan.
		c.pause();
		waitFor(() -> {
			later();
			return uploaded("SendLabelFile", "?PLTLABL100011");
		});
		// No new alert dialog appeared, so the sync asked the user nothing.
		assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
		assertEquals(1, c.get().getListView().getAdapter().getCount());
		// The scan stays listed, and its uploaded cell now shows ^.
		assertEquals("^", row(c.get(), R.id.statusItemUploadedText));
	}
}
