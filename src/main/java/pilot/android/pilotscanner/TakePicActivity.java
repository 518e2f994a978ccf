/*
 * Collects a pro, a damage type and a description, and takes a camera photo into the app's private
 * files. On upload it checks the inputs, shrinks and re-encodes the photo, and schedules it with
 * FileUploader as one text payload. The photo path, the type and the description live in the
 * default preferences, so they survive the camera round trip. Upload and Back both store Status as
 * the mode and open StatusScannerActivity.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Damage photo mode: a photo of a damaged shipment with its pro, damage type and description,
 * queued for upload to the file service. Leaving it returns to Status mode.
 */
public class TakePicActivity extends Activity {
	private SharedPreferences sp;
	private EditText proText, descText;
	private Spinner typeDropdown;
	private TextView photoText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_pic_layout);
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		proText = (EditText) findViewById(R.id.takePicProText);
		descText = (EditText) findViewById(R.id.takePicDescText);
		typeDropdown = (Spinner) findViewById(R.id.takePicTypeDropdown);
		photoText = (TextView) findViewById(R.id.takePicPhotoText);

		String pro = getIntent().getStringExtra("pro");
		proText.setText(pro != null ? pro : "");
		typeDropdown.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Settings.DAMAGE_TYPES));
		// indexOf gives -1 when the stored type is absent or not in the list, and Math.max turns
		// that into 0, the first entry.
		typeDropdown.setSelection(Math.max(0, Settings.DAMAGE_TYPES.indexOf(sp.getString(Settings.CURRENT_DAMAGE_STATUS_S_SP, ""))));
		descText.setText(sp.getString(Settings.DAMAGED_DESC_S_SP, ""));

		findViewById(R.id.takePicPhotoButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				takePhoto();
			}
		});
		findViewById(R.id.takePicUploadButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upload();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This also runs when the camera app takes over, so onCreate can restore the type and
		// description if the activity is rebuilt.
		sp.edit().putString(Settings.CURRENT_DAMAGE_STATUS_S_SP, (String) typeDropdown.getSelectedItem())
				.putString(Settings.DAMAGED_DESC_S_SP, descText.getText().toString()).commit();
	}

	private void takePhoto() {
		File file = new File(getFilesDir(), "damage.jpg");
		// The old photo is deleted first, so upload's isFile check passes only after the camera
		// has written a new one.
		file.delete();
		sp.edit().putString(Settings.DAMAGED_JPG_FILE_PATH_S_SP, file.getPath()).commit();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes through a FileProvider content URI with write permission granted,
		// because this app's private files are not open to it directly.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".files", file));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent, Settings.MAKE_PHOTO_RESULT_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Settings.MAKE_PHOTO_RESULT_CODE && resultCode == RESULT_OK) {
			photoText.setText("Photo taken");
		}
	}

	private void upload() {
		String pro = proText.getText().toString().trim();
		String desc = descText.getText().toString().trim();
		File file = new File(sp.getString(Settings.DAMAGED_JPG_FILE_PATH_S_SP, ""));
		String message = null;
		if (pro.length() == 0) {
			message = "Please enter the pro";
		} else if (typeDropdown.getSelectedItemPosition() <= 0) {
			message = "Please pick a damage type";
		} else if (desc.length() == 0) {
			message = "Please enter a description";
		} else if (!file.isFile()) {
			message = "Please take a photo";
		}
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With the default sample size of 4 the photo is decoded at a quarter of its width and
		// height, so 4000x3000 becomes 1000x750 before JPEG quality 80.
		options.inSampleSize = sp.getInt(Settings.DAMAGED_SAMPLE_SIZE_I_SP, 4);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpg);
		// The type code is the text before the first " - ", and an entry with no separator is used
		// whole.
		String code = ((String) typeDropdown.getSelectedItem()).split(" - ")[0];
		// The payload joins pro, code, description and the NO_WRAP Base64 JPEG with "~", so the
		// encoded image stays on one line.
		FileUploader.schedule(pro + "_" + code + ".jpg",
				pro + "~" + code + "~" + desc + "~" + Base64.encodeToString(jpg.toByteArray(), Base64.NO_WRAP), "SendDamageFile");
		file.delete();
		descText.setText("");
		Settings.damagePro = pro;
		Toast.makeText(this, "Damage photo queued for upload", Toast.LENGTH_LONG).show();
		backToStatus();
	}

	@Override
	public void onBackPressed() {
		backToStatus();
	}

	private void backToStatus() {
		sp.edit().putInt("CURRENT_MODE_I_SP", Settings.MODE_ID_STATUS).commit();
		Settings.currentMode = Settings.MODE_ID_STATUS;
		finish();
		startActivity(new Intent(this, StatusScannerActivity.class));
	}
}
