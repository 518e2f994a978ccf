/*
 * Exercises the status screen's on-screen keyboard and its three scan sources: key-driven
 * decoding, a trigger-driven barcode reader, and a camera result returned to the activity. Static
 * helpers walk the view tree (find), click keys by id (press), turn characters into key ids by
 * reflection (type), and reach the sound pool that SoundManager keeps in a private static field.
 * Tests open the screen through StatusModeTest.open after setting the ShadowBuild brand and model,
 * so the activity picks its reader from them. The keyboard tests also cover the keyboard dialogs
 * for trucks and users and a dialog shown twice.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.decodemanager.DecodeManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** The on-screen keyboard and its dialogs (job 14) and the scanner inputs (job 15). */
public class ScannerInputTest extends AppTestBase {

	/**
	 * Depth-first, pre-order search returning the first visible match. A hidden view hides its
	 * whole subtree, so keys on a keyboard page that is not showing cannot be found.
	 */
	static View find(View v, Predicate<View> p) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (p.test(v)) {
			return v;
		}
		// The instanceof test sits in the loop condition, so a leaf view is never cast to
		// ViewGroup.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	static void press(View root, int... ids) {
		for (int id : ids) {
			// find returns null for an absent or hidden key, so press then throws
			// NullPointerException instead of clicking silently.
			find(root, v -> v.getId() == id).performClick();
		}
	}

	static void type(View root, String text) throws Exception {
		for (char c : text.toCharArray()) {
			// Digits map to key_num_ plus the digit, '-' maps to key_sym_min, and anything else
			// maps to key_chr_ plus its lower case, so 'D' gives key_chr_d. The page holding that
			// key must be showing.
			String name = Character.isDigit(c) ? "key_num_" + c : c == '-' ? "key_sym_min" : "key_chr_" + Character.toLowerCase(c);
			// The id is read reflectively from the generated R.id class, and a name with no field
			// throws NoSuchFieldException.
			press(root, R.id.class.getField(name).getInt(null));
		}
	}

	static View dialog() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static ShadowSoundPool pool() throws Exception {
		// soundPool is private and static, so reflection makes it accessible and reads it with a
		// null target.
		Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(null));
	}

	static void scanKey(Activity a, int action) {
		// Only the action and the key code 148 are set, with every other field zero; idling then
		// runs whatever the activity posted on the key.
		a.dispatchKeyEvent(new KeyEvent(0, 0, action, 0, 0, 0, 0, 148));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String label(StatusScannerActivity a) {
		return a.labelText.getText().toString();
	}

	@Test
	public void keysEditTheLabelAndDoneAddsTheScan() throws Exception {
		StatusScannerActivity a = StatusModeTest.open(this, "101-JOHN SMITH", "OFD").get();
		View root = a.getWindow().getDecorView();
		a.findViewById(R.id.inputKeyboardButton).performClick();
		press(root, R.id.key_act_num);
		// After key_act_num, the view returned by getKeyboard() is GONE, so find skips its keys
		// until another page key is pressed.
		assertEquals(View.GONE, a.mKeyboardView.getKeyboard().getVisibility());
		type(root, "99");
		// After this sequence the label still reads 99; the separate clr pressed after it empties
		// the label.
		press(root, R.id.key_act_clr, R.id.key_act_rgt, R.id.key_act_clr);
		assertEquals("99", label(a));
		press(root, R.id.key_act_clr);
		assertEquals("", label(a));
		press(root, R.id.key_act_key);
		type(root, "DEL");
		press(root, R.id.key_act_num);
		type(root, "51234593");
		// DEL then 51234593 gives DEL51234593. Two lefts put the cursor before the final 93, so 6
		// lands there as DEL512345693. Two rights return the cursor to the end for the '-'.
		press(root, R.id.key_act_lft, R.id.key_act_lft);
		type(root, "6");
		press(root, R.id.key_act_rgt, R.id.key_act_rgt, R.id.key_act_sym);
		type(root, "-");
		assertEquals("DEL512345693-", label(a));
		// bck removes the trailing '-', and dne adds the label as row 0 and clears the field.
		press(root, R.id.key_act_bck);
		press(root, R.id.key_act_dne);
		assertEquals("", label(a));
		assertEquals("DEL512345693", StatusModeTest.cell(a, 0, R.id.statusItemLabelText));
		press(root, R.id.key_act_hid);
		assertEquals(View.GONE, a.mKeyboardView.kbView.getVisibility());
	}

	@Test
	public void doneKeyFinishesKeyboardDialogs() throws Exception {
		// The screen opens with a keyboard dialog already showing, which the first done must
		// close.
		StatusScannerActivity a = StatusModeTest.noDrivers(this, "2");
		Dialog kb = ShadowDialog.getLatestDialog();
		press(dialog(), R.id.key_act_dne);
		assertFalse(kb.isShowing());
		assertEquals(Arrays.asList("XYZ01", "XYZ02", "CUSTOM TRUCK ID"), Settings.truckList);
		a.findViewById(R.id.inputTruckDropdown).performClick();
		// Item 2 is CUSTOM TRUCK ID, which opens a keyboard dialog. T on the letter page and 7 on
		// the number page become the truck text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		kb = ShadowDialog.getLatestDialog();
		press(dialog(), R.id.key_act_key);
		type(dialog(), "T");
		press(dialog(), R.id.key_act_num);
		type(dialog(), "7");
		press(dialog(), R.id.key_act_dne);
		assertFalse(kb.isShowing());
		assertEquals("T7", ((TextView) a.findViewById(R.id.inputTruckDropdown)).getText().toString());
		a.findViewById(R.id.inputUserText).performClick();
		// The positive button on the users list opens a keyboard dialog. Its done stores KLEE in
		// CUSTOM_USER_SL_SP and leaves the users list showing.
		StatusModeTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		kb = ShadowDialog.getLatestDialog();
		type(dialog(), "KLEE");
		press(dialog(), R.id.key_act_dne);
		assertFalse(kb.isShowing());
		assertEquals(Arrays.asList("KLEE"), ScannerActivity.getStringList(PreferenceManager.getDefaultSharedPreferences(a), "CUSTOM_USER_SL_SP"));
		assertEquals("Select/Edit Users", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// A keyboard dialog shown again after it was dismissed
		KeyboardDialog again = new KeyboardDialog(a).setTitle("Again").setEditText(new AdvancedEditText(a))
				.setButton(KeyboardDialog.Button.LEFT, new android.widget.Button(a));
		again.show();
		again.dismiss();
		again.show();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The title is found among visible TextViews only, so this also proves the title view is
		// visible after the second show.
		assertEquals("Again", ((TextView) find(dialog(), v -> v instanceof TextView && "Again".equals(((TextView) v).getText().toString()))).getText().toString());
	}

	@Test
	public void decodeManagerScanAddsTheScanAndFailedDecodeWarns() throws Exception {
		// Brand and model are set before the screen opens because the activity chooses its reader
		// from them.
		ShadowBuild.setBrand("Honeywell");
		ShadowBuild.setModel("CN51");
		StatusScannerActivity a = StatusModeTest.open(this, "101-JOHN SMITH", "OFD").get();
		// Earlier plays are cleared so the checks below see only sounds from this scan.
		pool().clearPlayed();
		// present stages the code, and a key down then a key up complete one good scan.
		DecodeManager.present("512345671");
		scanKey(a, KeyEvent.ACTION_DOWN);
		scanKey(a, KeyEvent.ACTION_UP);
		assertTrue(pool().wasResourcePlayed(R.raw.scan_good));
		assertEquals("512345671", StatusModeTest.pro(a, 0));
		// A further key down with nothing new presented gives a failed decode, shown as a toast
		// and the error sound.
		scanKey(a, KeyEvent.ACTION_DOWN);
		assertEquals("Scan Failed", ShadowToast.getTextOfLatestToast());
		assertTrue(pool().wasResourcePlayed(R.raw.scan_error));
	}

	@Test
	public void aidcReaderTriggerAddsTheScan() throws Exception {
		ShadowBuild.setBrand("Honeywell");
		ShadowBuild.setModel("EDA50");
		ActivityController<StatusScannerActivity> c = StatusModeTest.open(this, "101-JOHN SMITH", "OFD");
		StatusScannerActivity a = c.get();
		// With the trigger reader the on-screen scan button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.inputScanButton).getVisibility());
		BarcodeReader.present("512345682");
		BarcodeReader.pressTrigger(true);
		BarcodeReader.pressTrigger(false);
		assertEquals("512345682", StatusModeTest.pro(a, 0));

		// The scanner is free for others while the screen is paused, and closed with it.
		c.pause();
		assertFalse(BarcodeReader.claimed());
		c.resume();
		assertTrue(BarcodeReader.claimed());
		// The count is read before teardown, so destroy must close exactly one connection.
		int connections = AidcManager.connections();
		c.pause().stop().destroy();
		assertEquals(connections - 1, AidcManager.connections());

		// Another application holds the scanner: the trigger only warns.
		BarcodeReader.holdForAnotherApp(true);
		try {
			StatusModeTest.open(this, "101-JOHN SMITH", "OFD");
			// Opening still works but only toasts. The finally block releases the hold so later
			// tests get the reader back.
			assertEquals("Scanner unavailable", ShadowToast.getTextOfLatestToast());
			BarcodeReader.pressTrigger(true);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Scanner is not claimed", ShadowToast.getTextOfLatestToast());
		} finally {
			BarcodeReader.holdForAnotherApp(false);
		}
	}

	@Test
	public void cameraScanResultAddedOnResume() throws Exception {
		ActivityController<StatusScannerActivity> c = StatusModeTest.open(this, "101-JOHN SMITH", "OFD");
		c.get().findViewById(R.id.inputScanButton).performClick();
		Intent scan = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals("com.google.zxing.client.android", scan.getPackage());
		StatusScannerActivity.needsSync = false;
		c.pause();
		// The result arrives while paused, and the row appears only after resume. The scanned
		// 512345671W shows as 512345671, so this CODE_39 result loses its trailing character.
		shadowOf(c.get()).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "512345671W").putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
		c.resume();
		assertEquals("512345671", StatusModeTest.cell(c.get(), 0, R.id.statusItemLabelText));
		assertEquals("512345671", StatusModeTest.pro(c.get(), 0));
	}
}
