/*
 * Abstract list screen that collects tracking labels from the keyboard, an on-screen keyboard, a
 * camera scan app or built-in hardware scanners. Enter in the label field, the new-item button and
 * hardware scans call the subclass's addScan; a camera result is instead stored as the current
 * label and flagged through Settings.addScan. onCreate applies preferences and theme, restores the
 * mode, and on three listed models opens the AIDC service asynchronously and wires its barcode and
 * trigger listeners; other scanner models get a DecodeManager in onResume whose results arrive
 * through MyHandler. onResume(int, int) rebuilds the whole view tree on every call and reclaims
 * the reader, while onPause saves the label and state flags and releases the reader.
 */
package pilot.android.pilotscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public abstract class ScannerActivity extends ListActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * Default shared preferences, also handed to GopWsHelper and Header; holds both the settings
	 * and the *_SP state keys written in onResume, onPause and onActivityResult.
	 */
	protected SharedPreferences sp;
	protected PackageInfo info;
	/**
	 * Rebuilt on every onResume(int, int) call, so listeners set on it earlier do not carry over.
	 */
	protected Header header;
	/**
	 * Inflated list layout; invalidated when the on-screen keyboard is toggled so it re-lays out
	 * in the changed space.
	 */
	protected View list;
	protected ImageButton newItemButton, scanButton, keyboardButton;
	protected LabelEditText labelText;
	protected GopWsHelper WSHelper = new GopWsHelper();
	/**
	 * Never assigned in this class, so a subclass has to set it before the keyboard button, the
	 * Clear List confirmation or the multi-selector dereferences it.
	 */
	protected ScannedListAdapter<ScannedItem> scannedListAdapter;
	/**
	 * onItemClick reads this list by the clicked row position, so its order has to match the
	 * adapter's rows.
	 */
	protected ScannedList<ScannedItem> scannedList = new ScannedList<ScannedItem>();
	/**
	 * Static record of the last input source: "Keyboard" at start, "Scanner" for the Enter key,
	 * "Honeywell" for either hardware decoder and "Camera" for a camera result.
	 */
	protected static String insertBy = "Keyboard";
	/**
	 * Loaded from the disable-auto-add preference in onResume; when true a hardware scan only
	 * fills the label field and addScan is not called.
	 */
	protected boolean disableAutoAddScan;

	/**
	 * Static, so it outlives this instance; null until the AIDC create callback has run, which is
	 * why onResume and onPause test it before use.
	 */
	private static BarcodeReader barcodeReader;
	private AidcManager aidcManager;
	/**
	 * Both listeners are built inside the AIDC callback and stay null until it runs.
	 */
	private com.honeywell.aidc.BarcodeReader.TriggerListener triggerListener;
	private com.honeywell.aidc.BarcodeReader.BarcodeListener barcodeListener;


	protected ScannedListDB db;
	/**
	 * Used only on scanner models outside the three AIDC models; created once in onResume, shared
	 * through Settings, and released in onDestroy.
	 */
	private DecodeManager mDecodeManager;
	/**
	 * Debounce for the hardware scan keys: true lets the next key-down start a decode, onKeyDown
	 * sets it false, onKeyUp sets it back, so auto-repeated key-down events while a key is held
	 * start only one decode.
	 */
	private boolean mbKeyDown = true;
	CustomKeyboardView2 mKeyboardView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("PilotScanner", "ScannerActivity: onCreate");
		
		// preferences
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Settings receives the preferences before any Settings.valueOf lookup below runs.
		Settings.set(this, sp);
		Logger.logPreferences(sp, "ScannerActivity.onCreate");

		// Static fields, so GopWsHelper always sees the most recently created activity.
		GopWsHelper.sp = sp;
		GopWsHelper.activity = this;

		// The theme is chosen before super.onCreate, as Android requires; "0" gives the light
		// style, "1" (the default) the dark one, and any other value keeps the manifest theme and
		// leaves listItemStyleColorID unchanged.
		switch (Settings.valueOf(R.string.colorThemeListPrefStr, "1")) {
		case 0:
			super.setTheme(R.style.NoActionBarLight);
			Settings.listItemStyleColorID = R.style.listTextLight;
			break;
		case 1:
			super.setTheme(R.style.NoActionBarDark);
			Settings.listItemStyleColorID = R.style.listTextDark;
			break;
		}

		super.onCreate(savedInstanceState);

		// Unless Settings.currentMode is already 7, the mode comes from CURRENT_MODE_I_SP, falling
		// back to the default-mode preference parsed as an int; e.g. nothing saved and a default
		// of "0" gives mode 0. A non-numeric default makes parseInt throw.
		if (Settings.currentMode != 7) {
			String defaultMode = sp.getString(
					getString(R.string.defaultModeListPrefStr), "0");
			int desiredMode = sp.getInt("CURRENT_MODE_I_SP",
					Integer.parseInt(defaultMode));
			Header.changeModeStatic(desiredMode, this);
		}

		// Every model of this brand except those starting with CX75 counts as having a scanner;
		// only the three listed models go through AIDC here, the rest get a DecodeManager in
		// onResume.
		if (Build.BRAND.equals("Honeywell") &&
				!(Build.MODEL.startsWith("CX75"))) {
			Settings.hasScanner = true;
			if (Build.MODEL.equals("EDA50") || Build.MODEL.equals("EDA51")
					|| Build.MODEL.equals("CT40")) {
                // create is asynchronous: aidcManager, barcodeReader and both listeners are filled
                // in later on callback, so an onResume that runs first still sees a null reader.
                AidcManager.create(this, new AidcManager.CreatedCallback() {
                    @Override
                    public void onCreated(AidcManager manager) {
                    	aidcManager = manager;
                        barcodeReader = aidcManager.createBarcodeReader();

                        try {

                            // A failed claim is only printed; the reader then stays unclaimed and
                            // the trigger listener reports "Scanner is not claimed" on each press.
                            barcodeReader.claim();
                        } catch (ScannerUnavailableException e)
                        {
                            e.printStackTrace();
                        }

                        // Barcode events arrive off the UI thread, so the label update and addScan
                        // are posted with runOnUiThread.
                        barcodeListener = new BarcodeReader.BarcodeListener() {
                            @Override
                            public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
                                Log.i("PilotScanner", "Barcode Event");
                                final BarcodeReadEvent event = barcodeReadEvent;
                                ScannerActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("Barcode data: ", event.getBarcodeData());
                                        Log.i("Code ID: ", event.getCodeId());
                                        Log.i("AIM ID: ", event.getAimId());
                                        Log.i("Timestamp: ", event.getTimestamp());
                                        // The decoded text goes into the label field and addScan
                                        // gets null, unlike the Enter-key path which passes the
                                        // text itself.
                                        labelText.setText(event.getBarcodeData());
                                        insertBy = "Honeywell";
                                        if (!disableAutoAddScan) {
                                            ScannerActivity.this.addScan(null);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
                                Log.i("onFailureEvent: ", barcodeFailureEvent.toString());
                            }
                        };

                        barcodeReader.addBarcodeListener(barcodeListener);

                        try {
                            // In client control mode the trigger does not scan by itself; the
                            // trigger listener below drives aim, light and decode.
                            barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
                        } catch (UnsupportedPropertyException e) {
                            Toast.makeText(ScannerActivity.this, "Failed to apply properties", Toast.LENGTH_SHORT).show();
                        }

                        triggerListener = new BarcodeReader.TriggerListener() {
                            @Override
                            public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
                                Log.i("PilotScanner", "Trigger Fired");
                                try {
                                    // The trigger state is true on press and false on release, so
                                    // the same value switches aiming, illumination and decoding on
                                    // and off together.
                                    barcodeReader.aim(triggerStateChangeEvent.getState());
                                    barcodeReader.light(triggerStateChangeEvent.getState());
                                    barcodeReader.decode(triggerStateChangeEvent.getState());
                                } catch (ScannerNotClaimedException e) {
                                    e.printStackTrace();
                                    // Trigger events come on the reader's thread; toasts need the UI thread.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(ScannerActivity.this, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (ScannerUnavailableException e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(ScannerActivity.this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        barcodeReader.addTriggerListener(triggerListener);

                        // Symbology switches and options collected under AIDC property names and
                        // applied in one setProperties call at the end of the callback.
                        Map<String, Object> properties = new HashMap<String, Object>();
                        properties.put("DEC_CODE128_ENABLED", true);
                        properties.put("DEC_GS1_128_ENABLED", true);
                        properties.put("DEC_QR_ENABLED", true);
                        properties.put("DEC_CODE39_ENABLED", true);
                        properties.put("DEC_DATAMATRIX_ENABLED", true);
                        properties.put("DEC_UPCA_ENABLE", true);
                        properties.put("DEC_EAN13_ENABLED", false);
                        properties.put("DEC_AZTEC_ENABLED", false);
                        properties.put("DEC_CODABAR_ENABLED", false);
                        properties.put("DEC_I25_ENABLED", false);
                        properties.put("DEC_PDF417_ENABLED", false);

                        // Set Max Code 39 barcode length
                        properties.put("DEC_CODE39_MAX_LENGTH", 10);

                        // Turn on center decoding
                        properties.put("DEC_WINDOW_MODE", true);
                        // Enable bad read response
                        properties.put("NTF_BAD_READ_ENABLED", true);
                        // Apply the settings
                        barcodeReader.setProperties(properties);
                    }
                });
			}
		} else {
			// Non-scanner devices skip every hardware branch in onResume, onPause, onKeyDown and
			// onKeyUp.
			Settings.hasScanner = false;
		}
		ScannedItem.loadXml(this);
		// permitAll lifts every StrictMode check for the main thread, so blocking disk or network
		// calls made on it are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// The system soft keyboard stays hidden; CustomKeyboardView2 added in onResume supplies
		// on-screen input instead.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * Builds the screen from scratch on each call from the given input-panel and list layout
	 * resources: a vertical root holding a weighted area (scroll view with header and input, then
	 * the list) above the keyboard, numpad and symbols panels at their fixed heights. It then
	 * looks up views, restores the saved label, reattaches and reclaims the scanner, and sets up
	 * sounds.
	 */
	protected void onResume(int inputPanel, int listLayout) {
		super.onResume();

		Log.i("PilotScanner", "ScannerActivity: onResume start");

		LinearLayout ll = new LinearLayout(this);

		// header
		header = new Header(this, sp);
		LinearLayout input = (LinearLayout) getLayoutInflater().inflate(
				inputPanel, null);
		// Index 0 puts the header above the input panel's own views.
		input.addView(header.header, 0);
		list = getLayoutInflater().inflate(listLayout, null);

		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llA = new LinearLayout(this);
		llA.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(this);
		sv.addView(input, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		llA.addView(sv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		// Height 1 with weight 1 lets the list take all space left under the scroll view.
		llA.addView(list, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1, 1));
		// Weight 1 gives the upper area whatever the three keyboard panels, added at weight 0,
		// leave over.
		ll.addView(llA, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		// keyboard
		mKeyboardView = new CustomKeyboardView2(this, ll);

		ll.addView(mKeyboardView.getKeyboard(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						mKeyboardView.getKeyboardHeight(), 0));
		ll.addView(mKeyboardView.getNumpad(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						mKeyboardView.getNumpadHeight(), 0));
		ll.addView(mKeyboardView.getSymbols(),
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						mKeyboardView.getSymbolsHeight(), 0));

		setContentView(ll);

		Log.i("PilotScanner", "ScannerActivity: onResume mid");

		// The crash flag is true from here until the next onPause writes false.
		sp.edit().putBoolean("MAIN_ACTIVITY_CRASHED_B_SP", true).commit();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		newItemButton = (ImageButton) findViewById(R.id.inputNewItemButton);
		scanButton = (ImageButton) findViewById(R.id.inputScanButton);
		// The header's upload action opens the Cancel / Clear List / Upload dialog.
		header.setUploadListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSyncOptions("Cancel", "Clear List", "Upload");
			}
		});

		// Reattaches the listeners that onPause removed; skipped while the asynchronous AIDC setup
		// has not produced a reader.
		if (barcodeReader != null) {
			// register trigger state change listener
			barcodeReader.addTriggerListener(triggerListener);

			// register bar code event listener
			barcodeReader.addBarcodeListener(barcodeListener);


		}

		labelText = (LabelEditText) findViewById(R.id.inputLabelText);
		labelText.set(this);
		// The model is checked on every key, so the three AIDC models also get the Back-key
		// handling of handleHoneywellKey.
		labelText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (Build.MODEL.equals("EDA50") || Build.MODEL.equals("EDA51")
						|| Build.MODEL.equals("CT40"))
					return handleHoneywellKey(v, keyCode, event);
				else
					return handleKey(v, keyCode, event);
			}
		});


		labelText.requestFocus();

		// set onClick listeners
		keyboardButton = (ImageButton) findViewById(R.id.inputKeyboardButton);
		keyboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After toggling the keyboard the list and its adapter are refreshed, because the
				// list's available height has changed.
				mKeyboardView.changeVisibility(labelText);
				list.invalidate();
				scannedListAdapter.notifyDataSetChanged();
			}
		});

		// icons
		switch (Settings.valueOf(R.string.colorThemeListPrefStr, "1")) {
		case 0:
			keyboardButton.setImageResource(R.drawable.ic_action_keyboard_light_2);
			newItemButton.setImageResource(R.drawable.ic_action_new_light_2);
			scanButton.setImageResource(R.drawable.ic_action_camera_light_2);
			break;
		case 1:
			keyboardButton.setImageResource(R.drawable.ic_action_keyboard_dark);
			newItemButton.setImageResource(R.drawable.ic_action_new_dark);
			scanButton.setImageResource(R.drawable.ic_action_camera_dark);
			break;
		}

		// background
		keyboardButton
				.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
		newItemButton
				.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
		scanButton
				.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);


		// set TrackingInput font size
		labelText.setTextAppearance(this, Settings.trackingInputFontSize);

		// set disableAutoAddvalue
		disableAutoAddScan = sp.getBoolean(
				getString(R.string.disableAutoAddBoxPrefStr), false);
		// Restores the label saved by onPause or written by a camera result in onActivityResult.
		labelText.setText(sp.getString("CURRENT_LABEL_S_SP", ""));

		// listener
		newItemButton.setOnClickListener(this);
		scanButton.setOnClickListener(this);

		// initScanner makes the scan button a press-and-hold decoder; on the three AIDC models the
		// button is then hidden, and elsewhere one DecodeManager is created and kept across
		// resumes.
		if(Settings.hasScanner) {
            initScanner();
            if (mDecodeManager == null && !Build.MODEL.equals("EDA50")
                    && !Build.MODEL.equals("EDA51")&& !Build.MODEL.equals("CT40")) {
                mDecodeManager = new DecodeManager(this, new MyHandler(this));
                Settings.mDecodeManager = mDecodeManager;
            } else if(Build.MODEL.equals("EDA50") || Build.MODEL.equals("EDA51") || Build.MODEL.equals("CT40")) {
                Settings.aidcManager = aidcManager;
                scanButton.setVisibility(View.GONE);

                if (barcodeReader != null) {
                    try {
                        // The reader was released in onPause, so it has to be claimed again on
                        // every resume.
                        barcodeReader.claim();
                    } catch (ScannerUnavailableException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Scanner unavailable", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

		// Sounds are set up on every resume; onPause cleans them up only on DecodeManager models.
		SoundManager.getInstance();
		SoundManager.initSounds(getBaseContext());
		SoundManager.loadSounds();

		Log.i("PilotScanner", "ScannerActivity: onResume end");
	}

	/**
	 * Enter key-down submits the label text to addScan marked "Scanner" and clears the field;
	 * Enter key-up is also consumed so it does nothing further. Every other key is only logged and
	 * returns false, leaving it to the EditText.
	 */
	public boolean handleKey(View v, int keyCode, KeyEvent event) {
		// if the event is a key down event on the enter button
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.i("PilotScanner", "onEnterDown: label = "
						+ labelText.getText().toString());
				insertBy = "Scanner";
				ScannerActivity.this.addScan(labelText.getText().toString());
				labelText.setText("");
			}
			return true;
		}

		// getUnicodeChar gives 0 for keys with no character, so the second log line appears only
		// for printable keys.
		int i = event.getUnicodeChar(event.getMetaState());
		Log.i("PilotScanner", "onKey passed: i = " + i + ", char = " + (char) i
				+ ", label = " + labelText.getText().toString() + "event="
				+ event.toString());
		if (i > 0)
			Log.i("PilotScanner", "onKey passed: i = " + i + ", char = "
					+ (char) i + ", label = " + labelText.getText().toString()
					+ "event=" + event.toString());
		return false;
	}

	// this should be in the keyboard or at least related to, not in activity
	public boolean handleHoneywellKey(View v, int keyCode, KeyEvent event) {
		// Enter is handled exactly as in handleKey; this variant also intercepts Back.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Log.i("PilotScanner", "onEnterDown: label = "
						+ labelText.getText().toString());
				insertBy = "Scanner";
				ScannerActivity.this.addScan(labelText.getText().toString());
				labelText.setText("");
			}
			return true;
		}

		// Back runs onPause and sends the whole task to the background instead of finishing the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onPause();
			moveTaskToBack(true);
			return true;
		}

		int i = event.getUnicodeChar(event.getMetaState());
		Log.i("PilotScanner", "onKey passed: i = " + i + ", char = " + (char) i
				+ ", label = " + labelText.getText().toString() + "event="
				+ event.toString());
		if (i > 0)
			Log.i("PilotScanner", "onKey passed: i = " + i + ", char = "
					+ (char) i + ", label = " + labelText.getText().toString()
					+ "event=" + event.toString());
		return false;
	}

	/**
	 * Saves whether the activity is finishing, clears the crash flag, stores the label text, lets
	 * the header pause, and records the current theme so onActivityResult can spot a change made
	 * in preferences. On the three AIDC models it then detaches the listeners and releases the
	 * reader.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i("PilotScanner", "ScannerActivity: onPause");

		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("NEW_ACTIVITY_B_SP", isFinishing());
		e.putBoolean("MAIN_ACTIVITY_CRASHED_B_SP", false);
		if (isFinishing())
			Log.i("PilotScanner", "ScannerActivity: finishing");
		e.putString("CURRENT_LABEL_S_SP", labelText.getText().toString());
		e.commit();

		header.onPause();

		// save current theme
		Settings.currentTheme = Settings.valueOf(R.string.colorThemeListPrefStr,
				"1");

		// Sounds are cleaned up only on DecodeManager models; the AIDC models keep theirs.
		if(Settings.hasScanner && !Build.MODEL.equals("EDA50") && !Build.MODEL.equals("EDA51") && !Build.MODEL.equals("CT40")) {
			SoundManager.cleanup();
		}
        // Listeners are detached on pause so reader events do not reach a paused activity, and the
        // reader is released for others until onResume claims it again.
        if ((Build.MODEL.equals("EDA50") || Build.MODEL.equals("EDA51") || Build.MODEL.equals("CT40"))
                && barcodeReader != null) {
            // unregister trigger state change listener
            barcodeReader.removeTriggerListener(triggerListener);

            // unregister barcode event listener
            barcodeReader.removeBarcodeListener(barcodeListener);
            barcodeReader.release();
        }
	}

	/**
	 * The new-item button submits through addScan(null); the scan button starts the camera scan
	 * app.
	 */
	public void onClick(View v) {
		Log.i("PilotScanner", "ScannerActivity: onClick");
		switch (v.getId()) {
		case R.id.inputNewItemButton:
			addScan(null);
			break;
		case R.id.inputScanButton:
			scanBarcode();
			break;
		}
	}

	/**
	 * Receives null from the new-item button and hardware scans and the field text from the Enter
	 * key and LabelEditText.done.
	 */
	abstract protected void addScan(String trackingNum);

	/**
	 * Run by the Upload button of showSyncOptions.
	 */
	abstract protected void syncScans();

	/**
	 * Three-button dialog: cancel closes it, sync runs syncScans, and clear opens a second
	 * confirmation where only "Confirmed" empties the adapter.
	 */
	protected void showSyncOptions(final String cancelStr,
			final String clearStr, final String syncStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Choose an Option");
		builder.setNegativeButton(cancelStr,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNeutralButton(clearStr,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new AlertDialog.Builder(ScannerActivity.this)
								.setMessage("Confirm " + clearStr)
								.setPositiveButton("Confirmed",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												if (dialog != null)
													dialog.dismiss();
												scannedListAdapter.clear();
											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (dialog != null)
													dialog.dismiss();
											}
										})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										if (dialog != null)
											dialog.dismiss();
									}
								}).create().show();
						// The confirmation is a separate dialog, so it stays on screen after this
						// one closes.
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(syncStr,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						syncScans();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Only items whose validity is one of the MULTIPLE states open the selector; clicks on other
	 * rows do nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Log.i("PilotScanner",
				"ScannerActivity: onItemClick: " + view.getId());
		ScannedItem item = scannedList.get(position);
		switch (item.validity) {
		case MULTIPLE:
		case MULTIPLE_VALID:
		case MULTIPLE_INVALID:
			showMultiSelector(item, scannedListAdapter,
					item.getMultiSelectedRunnable());
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the item's candidate numbers in a dialog; each header is sized by measuring a sample
	 * string from Settings.MULTI_SELECT_HEADER_WIDTHS, the same strings the rows use, so columns
	 * line up. setDialog runs before show so a row click can close the dialog, refresh the given
	 * adapter and run the task.
	 */
	protected void showMultiSelector(ScannedItem item, ArrayAdapter adapter,
			Runnable task) {
		View view = getLayoutInflater().inflate(R.layout.multi_selection_layout,
				null);
		ListView proSelectorList = (ListView) view
				.findViewById(android.R.id.list);
		ProSelectorAdapter proSelectorAdapter = new ProSelectorAdapter(this,
				item);
		proSelectorList.setAdapter(proSelectorAdapter);

		TextView pro = (TextView) view
				.findViewById(R.id.multiSelectHeaderPro);
		pro.setWidth((int) pro.getPaint().measureText(
				Settings.MULTI_SELECT_HEADER_WIDTHS[0]));

		TextView date = (TextView) view
				.findViewById(R.id.multiSelectHeaderShipDate);
		date.setWidth((int) date.getPaint().measureText(
				Settings.MULTI_SELECT_HEADER_WIDTHS[1]));

		TextView shipper = (TextView) view
				.findViewById(R.id.multiSelectHeaderShipper);
		shipper.setWidth((int) shipper.getPaint().measureText(
				Settings.MULTI_SELECT_HEADER_WIDTHS[2]));

		TextView con = (TextView) view
				.findViewById(R.id.multiSelectHeaderConsignee);
		con.setWidth((int) con.getPaint().measureText(
				Settings.MULTI_SELECT_HEADER_WIDTHS[3]));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		proSelectorAdapter.setDialog(dialog, adapter, task);
		dialog.show();
	}

	/**
	 * Rows come from item.getProNumbers, with the date, shipper and consignee taken from
	 * item.basicDetails at the same index, so both lists have to stay parallel.
	 */
	static class ProSelectorAdapter extends ArrayAdapter<ScannedItem.Entry>
			implements View.OnClickListener {
		private Activity activity;
		private ScannedItem item;
		private ArrayList<ScannedItem.Entry> entries;
		private AlertDialog dialog;
		private ArrayAdapter adapter;
		private Runnable task;

		public ProSelectorAdapter(Activity activity, ScannedItem item) {
			super(activity, R.layout.pro_selector, item.getProNumbers());
			this.activity = activity;
			this.item = item;
			this.entries = item.getProNumbers();
		}

		public void setDialog(AlertDialog dialog, ArrayAdapter adapter,
				Runnable task) {
			this.dialog = dialog;
			this.adapter = adapter;
			this.task = task;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.multi_selection_item, parent,
						false);
			}

			// Row pos shows the pro and the details at the same position.
			String pro = String.valueOf(entries.get(pos).proNumber);
			TextView proView = (TextView) v
					.findViewById(R.id.multiSelectItemPro);
			proView.setWidth((int) proView.getPaint().measureText(
					Settings.MULTI_SELECT_HEADER_WIDTHS[0]));
			// Left-pads the number with zeros to nine characters: "1234" becomes "000000000" +
			// "1234" and substring(4) leaves "000001234"; a longer value keeps only its last nine
			// characters.
			proView.setText(("000000000" + pro).substring(pro.length()));

			TextView dateView = (TextView) v
					.findViewById(R.id.multiSelectItemShipDate);
			dateView.setWidth((int) dateView.getPaint().measureText(
					Settings.MULTI_SELECT_HEADER_WIDTHS[1]));
			dateView.setText(item.basicDetails.get(pos).get(0));

			TextView shipView = (TextView) v
					.findViewById(R.id.multiSelectItemShipper);
			shipView.setWidth((int) shipView.getPaint().measureText(
					Settings.MULTI_SELECT_HEADER_WIDTHS[2]));
			shipView.setText(item.basicDetails.get(pos).get(1));

			TextView conView = (TextView) v
					.findViewById(R.id.multiSelectItemConsignee);
			conView.setWidth((int) shipView.getPaint().measureText(
					Settings.MULTI_SELECT_HEADER_WIDTHS[3]));
			conView.setText(item.basicDetails.get(pos).get(2));

			// Every row shares this adapter as its click listener; onClick reads the choice back
			// from the row's text.
			v.setOnClickListener(this);

			return v;
		}

		/**
		 * The padded number shown in the clicked row is written to the item, the dialog closes,
		 * and the list adapter and task from setDialog run when they were supplied.
		 */
		public void onClick(View v) {
			TextView view = (TextView) v.findViewById(R.id.multiSelectItemPro);
			item.setProNumber((String) view.getText());
			dialog.dismiss();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (task != null)
				task.run();
		}
	}

	/**
	 * Label field that, once set links it to the activity, submits its text to addScan on done;
	 * before set, done does nothing.
	 */
	static class LabelEditText extends AdvancedEditText {
		ScannerActivity sa;

		public LabelEditText(Activity activity) {
			super(activity);
		}

		public LabelEditText(Context context) {
			super(context);
		}

		public LabelEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LabelEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		LabelEditText(EditText editText) {
			super(editText);
		}

		public void set(ScannerActivity sa) {
			this.sa = sa;
		}

		public void done() {
			if (sa != null) {
				sa.addScan(getText().toString());
			}
		}
	}

	/**
	 * Starts the ZXing scan activity, restricted to its package; the result comes back to
	 * onActivityResult under SCAN_REQUEST_CODE. When the app is missing, a dialog offers to open
	 * its store listing.
	 */
	public void scanBarcode() {
		try {
			Intent intent = new Intent(
					"com.google.zxing.client.android.SCAN");
			intent.setPackage("com.google.zxing.client.android");
			startActivityForResult(intent, Settings.SCAN_REQUEST_CODE);
		} catch (ActivityNotFoundException error) {
			new AlertDialog.Builder(this)
					.setMessage(
							"Scanning app \"ZXing\" not installed, would you like to download it from the Google Play Store")
					.setPositiveButton("Download",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.google.zxing.client.android"));
									// NO_HISTORY keeps the store page out of the back stack once
									// the user leaves it.
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
											| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									startActivity(intent);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	/**
	 * Handles the camera scan and the preferences screen. Only a RESULT_OK scan is used: a CODE_39
	 * result loses its last character (e.g. "ABC123X" becomes "ABC123"), is stored as the current
	 * label that onResume then puts in the field, and sets Settings.addScan unless auto-add is
	 * disabled.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PilotScanner",
				"ScannerActivity: onActivityResult - requestCode "
						+ requestCode);
		Log.i("PilotScanner",
				"ScannerActivity: onActivityResult - resultCode " + resultCode);
		switch (requestCode) {
		case Settings.SCAN_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("SCAN_RESULT");
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");
				Log.i("PilotScanner", "barcode: format: " + result);
				if (format.equals("CODE_39"))
					result = result.substring(0, result.length() - 1);
				sp.edit().putString("CURRENT_LABEL_S_SP", result).commit();
				if (!sp.getBoolean(
						getString(R.string.disableAutoAddBoxPrefStr), false)) {
					Settings.addScan = true;
				}
				insertBy = "Camera";
			}

			break;

		// If the theme differs from the one onPause recorded, the activity restarts as the same
		// subclass so onCreate can apply the new theme before super.onCreate.
		case Settings.PREFERENCES_REQUEST_CODE:
			Log.i("PilotScanner", "main: onResult");
			if (Settings.currentTheme != Settings.valueOf(
					R.string.colorThemeListPrefStr, "1")) {
				Log.i("PilotScanner",
						"ScannerActivity: theme changed: "
								+ Settings.currentTheme
								+ " -> "
								+ Settings.valueOf(
										R.string.colorThemeListPrefStr, "1"));
				finish();
				startActivity(new Intent(this, getClass()));
			}
			break;
		}
	}

	/**
	 * Returns exactly n characters: longer strings are cut, shorter ones space-padded on the
	 * right; padRight("AB", 5) gives "AB   " and padRight("ABCDEF", 3) gives "ABC".
	 */
	public static String padRight(String s, int n) {
		if (s.length() > n)
			return s.substring(0, n);
		return String.format("%1$-" + n + "s", s);
	}

	/**
	 * Stores the size under id + "count" and each item under id + index, then commits; e.g. id "x"
	 * and [a, b] writes xcount=2, x0=a, x1=b. Items beyond a smaller new count are left in place
	 * but getStringList never reads them.
	 */
	public static void putStringList(SharedPreferences.Editor editor,
			String theArrayId, List<String> list) {
		int sz = list.size();
		editor.putInt(theArrayId + "count", sz);
		int i = 0;
		for (String s : list) {
			editor.putString(theArrayId + i, s);
			i++;
		}
		editor.commit();
	}

	/**
	 * A missing count gives an empty list, and a missing item reads as "".
	 */
	public static List<String> getStringList(SharedPreferences prefs,
			String theArrayId) {
		int sz = prefs.getInt(theArrayId + "count", 0);
		List<String> list = new ArrayList<String>(sz);
		for (int i = 0; i < sz; i++) {
			list.add(prefs.getString(theArrayId + i, ""));
		}
		return list;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("PilotScanner", "ScannerActivity: onDestroy");
		releaseScanner();
	}

	/**
	 * Receives DecodeManager results on the main thread, since it is created in onResume there,
	 * and feeds them into the label field like the AIDC listener.
	 */
	private static class MyHandler extends Handler {
		ScannerActivity act;

		MyHandler(ScannerActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// scan succeeded
			case 4096:
				DecodeResult decodeResult = (DecodeResult) msg.obj;

				SoundManager.playSound(1, 1);

				// The decoded text replaces the label, and addScan follows with null unless
				// auto-add is disabled.
				act.labelText.setText(decodeResult.barcodeData);
				insertBy = "Honeywell";
				if (!act.disableAutoAddScan) {
					act.addScan(null);
				}

				break;
			// scan failed
			case 4097:

				SoundManager.playSound(2, 1);

				Toast.makeText(act, "Scan Failed", Toast.LENGTH_SHORT).show();

				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * Press starts a decode and release cancels it; returning true consumes the touch, so the scan
	 * button's click handler never opens the camera app on these devices.
	 */
	private void initScanner() {
		scanButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					DoScan();

					break;
				case MotionEvent.ACTION_UP:
					cancelScan();
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * Exceptions from the decoder, including a null mDecodeManager, are only printed.
	 */
	private void DoScan() {
		try {
			mDecodeManager.doDecode(5000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private void cancelScan() {
		try {
			mDecodeManager.cancelDecode();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from onDestroy; mDecodeManager is set to null only when release does not throw.
	 */
	private void releaseScanner() {
		// The connection to the AIDC service this activity opened in onCreate
		if (aidcManager != null) {
			aidcManager.close();
			aidcManager = null;
		}
		if (mDecodeManager != null) {
			try {
				mDecodeManager.release();
				mDecodeManager = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any key first moves focus to the label field. Back is always consumed: when
	 * hideKeyboardButton returns false it sets SHUTDOWN_B_SP, finishes BackgroundHandler and this
	 * activity. Hardware scan keys are matched by scan code under KEYCODE_UNKNOWN on DecodeManager
	 * models, and every KEYCODE_UNKNOWN event is consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!labelText.isFocused()) {
			labelText.requestFocus();
			labelText.setCursorVisible(true);
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!mKeyboardView.hideKeyboardButton()) {
				sp.edit().putBoolean("SHUTDOWN_B_SP", true).commit();
				BackgroundHandler.finish();
				finish();
			}
			return true;
		case KeyEvent.KEYCODE_UNKNOWN:

			// hardware scan keys
			if (Settings.hasScanner && !Build.MODEL.equals("EDA50")
					&& !Build.MODEL.equals("EDA51") && !Build.MODEL.equals("CT40")) {
				if ((event.getScanCode() == Settings.HONEYWELL_CENTER_SCAN_KEY
						|| event.getScanCode() == Settings.HONEYWELL_LEFT_SCAN_KEY || event
						.getScanCode() == Settings.HONEYWELL_RIGHT_SCAN_KEY)
						&& mbKeyDown) {
					DoScan();
					mbKeyDown = false;
				}
			}
			return true;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Releasing a hardware scan key re-arms mbKeyDown and cancels the decode: press starts DoScan
	 * and sets false, repeats are ignored, release sets true and stops the scan.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_UNKNOWN:

			// hardware scan keys
			if (Settings.hasScanner && !Build.MODEL.equals("EDA50") && !Build.MODEL.equals("EDA51") && !Build.MODEL.equals("CT40")) {
				if (event.getScanCode() == Settings.HONEYWELL_CENTER_SCAN_KEY
						|| event.getScanCode() == Settings.HONEYWELL_LEFT_SCAN_KEY
						|| event.getScanCode() == Settings.HONEYWELL_RIGHT_SCAN_KEY) {
					mbKeyDown = true;
					cancelScan();
				}
			}
			return true;
		default:
			break;
		}

		return super.onKeyUp(keyCode, event);
	}
}
