/*
 * Tests the damage photo screen (TakePicActivity), reached two ways. A Status scan taken under
 * status RDA raises a dialog that opens the screen with the pro filled in. The header's mode
 * selector opens it empty after saving mode 6. The camera is played by catching the capture
 * intent, writing a JPEG to the path kept in preferences and returning a result. Upload checks are
 * read from toast texts. A valid upload returns to Status mode 0, and the photo later reaches the
 * server with its type code and description.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Damage photo mode (TakePicActivity) from Status mode's RDA scans and from the header's mode selector. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DamagePhotoTest extends AppTestBase {

	/** A new process has no scans table helper left over from an earlier test's application. */
	StatusScannerActivity statusMode(String status) {
		validSettings("ORD", "JSMITH");
		Settings.currentMode = 0;
		// Cleared so no pro is carried over from an earlier photo. The second test needs it to
		// stay empty when no upload is accepted.
		Settings.damagePro = "";
		sp.edit().putInt("CURRENT_MODE_I_SP", 0).putString("CURRENT_TRUCK_S_SP", "ORD01")
				.putString("CURRENT_STATUS_STATUS_S_SP", status).commit();
		return start(StatusScannerActivity.class);
	}

	static void idle() {
		// Runs only the main-looper tasks already due; unlike BackgroundTest.later it does not
		// move the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String upload(TakePicActivity t) {
		t.findViewById(R.id.takePicUploadButton).performClick();
		// The newest toast holds the screen's verdict: either a check message or the queued
		// confirmation.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses the photo button and answers as the camera app would: a JPEG at the kept path, or a cancel. */
	void camera(TakePicActivity t, boolean shoot) throws Exception {
		t.findViewById(R.id.takePicPhotoButton).performClick();
		// The capture intent is checked through both of Robolectric's records of started
		// activities: the plain one for the action and the for-result one for the request code and
		// the intent to answer.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(t).getNextStartedActivity().getAction());
		ShadowActivity.IntentForResult capture = shadowOf(t).getNextStartedActivityForResult();
		assertEquals(Settings.MAKE_PHOTO_RESULT_CODE, capture.requestCode);
		if (shoot) {
			// The photo is 400 pixels wide; the first test later expects 100 at the server, so the
			// photo is scaled down before sending.
			Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.RED);
			// The JPEG must already exist at the preference path, because the result below carries
			// no data intent.
			try (FileOutputStream out = new FileOutputStream(new File(sp.getString(Settings.DAMAGED_JPG_FILE_PATH_S_SP, null)))) {
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// A cancel answers RESULT_CANCELED with no file written, and the screen must still read No
		// photo yet afterwards.
		shadowOf(t).receiveResult(capture.intent, shoot ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	@Test
	public void rdaScanPhotoUploadsAndScanTurnsValid() throws Exception {
		StatusScannerActivity status = statusMode("RDA");
		((EditText) status.findViewById(R.id.inputLabelText)).setText("512345682");
		status.findViewById(R.id.inputNewItemButton).performClick();
		// The pro check runs in the background, so the test polls until the RDA dialog is showing.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Damage photo required for RDA status", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent pic = shadowOf(status).getNextStartedActivity();
		assertEquals(TakePicActivity.class.getName(), pic.getComponent().getClassName());
		// The dialog started only TakePicActivity. The application's record is then cleared so
		// later reads see only new starts.
		assertNull(shadowOf(status).getNextStartedActivity());
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

		TakePicActivity t = start(TakePicActivity.class, pic);
		assertEquals("512345682", ((EditText) t.findViewById(R.id.takePicProText)).getText().toString());
		camera(t, false);
		assertEquals("No photo yet", ((TextView) t.findViewById(R.id.takePicPhotoText)).getText().toString());
		camera(t, true);
		assertEquals("Photo taken", ((TextView) t.findViewById(R.id.takePicPhotoText)).getText().toString());
		((Spinner) t.findViewById(R.id.takePicTypeDropdown)).setSelection(2);
		((EditText) t.findViewById(R.id.takePicDescText)).setText("Corner crushed");
		assertEquals("Damage photo queued for upload", upload(t));
		// A valid upload keeps the pro in Settings.damagePro and switches the saved mode back to
		// Status (0) before finishing.
		assertEquals("512345682", Settings.damagePro);
		assertEquals(0, sp.getInt("CURRENT_MODE_I_SP", -1));
		assertTrue(t.isFinishing());

		final StatusScannerActivity back = start(StatusScannerActivity.class, shadowOf(t).getNextStartedActivity());
		ListView list = back.getListView();
		assertEquals("512345682", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.statusItemProText)).getText().toString());
		back.findViewById(R.id.inputSyncButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This only waits for the Sync toast. The photo and the pro file are sent by the
		// background run that the Back press below starts.
		waitFor(() -> StatusScannerActivity.UploadScansProgress.uploadToastText.startsWith("Uploading 1 scans"));
		final int photos = server.damagePhotos.size();
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the photo and the scan's pro file must arrive. The photo is the first record added
		// after the count taken before Back.
		waitFor(() -> server.damagePhotos.size() > photos && BackgroundTest.uploaded("SendProFile", "512345682"));
		Object[] photo = server.damagePhotos.get(photos);
		assertEquals("512345682", photo[0]);
		// Dropdown position 2, chosen above, is sent as the type code CRSH.
		assertEquals("CRSH", photo[1]);
		assertEquals("Corner crushed", photo[2]);
		// The 400-pixel-wide JPEG arrives 100 pixels wide.
		assertEquals(100, ImageIO.read(new ByteArrayInputStream((byte[]) photo[3])).getWidth());
	}

	@Test
	public void headerModeOpensScreenMissingFieldsRefusedBackReturnsToStatus() throws Exception {
		StatusScannerActivity status = statusMode("PU");
		status.findViewById(R.id.inputModeButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.modeSelectorDamagePic).performClick();
		assertTrue(status.isFinishing());
		// Picking the damage photo mode finishes Status mode and stores mode 6.
		assertEquals(6, sp.getInt("CURRENT_MODE_I_SP", -1));
		TakePicActivity t = start(TakePicActivity.class, shadowOf(status).getNextStartedActivity());
		assertEquals("", ((EditText) t.findViewById(R.id.takePicProText)).getText().toString());

		// The checks run in a fixed order: pro, type, description, photo. Each message only shows
		// once all earlier fields pass.
		assertEquals("Please enter the pro", upload(t));
		((EditText) t.findViewById(R.id.takePicProText)).setText("512345671");
		// The dropdown's starting position 0 counts as no type picked, so a selection of 1 or more
		// is needed.
		assertEquals("Please pick a damage type", upload(t));
		((Spinner) t.findViewById(R.id.takePicTypeDropdown)).setSelection(1);
		assertEquals("Please enter a description", upload(t));
		((EditText) t.findViewById(R.id.takePicDescText)).setText("Glass broken");
		assertEquals("Please take a photo", upload(t));
		// No refused upload put anything in the file queue.
		try (SQLiteDatabase queue = SQLiteDatabase.openDatabase(t.getDatabasePath("FileUploaderDB").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(0, DatabaseUtils.queryNumEntries(queue, "FilesTbl"));
		}
		assertEquals("", Settings.damagePro);

		// Back leaves without uploading, restores mode 0 and opens Status mode.
		t.onBackPressed();
		assertTrue(t.isFinishing());
		assertEquals(0, sp.getInt("CURRENT_MODE_I_SP", -1));
		StatusScannerActivity again = start(StatusScannerActivity.class, shadowOf(t).getNextStartedActivity());
		idle();
		// The reopened Status screen stays open and starts nothing, so it does not bounce back to
		// the photo screen.
		assertTrue(!again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
