/*
 * Builds the title bar shared by the scanner activities: it inflates one of four layouts picked by
 * a stored theme number, binds the user label and buttons, loads station and user into the
 * Settings statics, and opens SettingsActivity when those look unset. At construction it also
 * reads stored update flags to decide whether to run an update task, show the update button, or
 * check for a forced update. The mode dialog stores the picked mode in preferences, and
 * changeModeStatic finishes the current activity and starts the one for that mode. The sync button
 * gets its listener later through setUploadListener.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;
import pilot.android.pilotscanner.Updater.CheckForForcedUpdateTask;
import pilot.android.pilotscanner.Updater.SuppressUpdatesCheckTask;
import pilot.android.pilotscanner.Updater.UpdateTask;

public class Header {
	View header;
	Activity act;
	protected SharedPreferences sp;
	
	protected TextView userText;
	protected View updateButton;
	protected View settingsButton;
	protected View modeButton;
	protected View syncButton;
	
	
	Header(final Activity act, final SharedPreferences sp) {
		this.act = act;
		this.sp = sp;
		
		// Theme 1, 2 and 3 pick the icon, text and large layouts; 0 and any other value fall back
		// to the basic layout. The view is inflated without a parent, so nothing here attaches it
		// to the activity's view tree.
		switch (sp.getInt("APPEARANCE_HEADER_THEME_I_SP", 0)) {
			case 1:
				header = act.getLayoutInflater().inflate(R.layout.header_layout_icons, null);
				break;
			case 2:
				header = act.getLayoutInflater().inflate(R.layout.header_layout_text, null);
				break;
			case 3:
				header = act.getLayoutInflater().inflate(R.layout.header_layout_large, null);
				break;
			default:
				header = act.getLayoutInflater().inflate(R.layout.header_layout_basic, null);
				break;
		}
		
		// Lookups are not null-checked, so every one of the four layouts must contain these ids,
		// or the calls below throw NullPointerException.
		userText = (TextView) header.findViewById(R.id.inputUserText);
		updateButton = header.findViewById(R.id.inputUpdateButton);
		settingsButton = header.findViewById(R.id.inputSettingsButton);
		modeButton = header.findViewById(R.id.inputModeButton);
		syncButton = header.findViewById(R.id.inputSyncButton);
		
		userText.setTextAppearance(act, Settings.titleBarFontSize);
		((TextView) header.findViewById(R.id.dividerText)).setTextAppearance(act, Settings.titleBarFontSize);
		
		// "XXX" is the default when no station is stored, and the check below treats it as unset.
		Settings.currentStation = sp.getString(act.getString(R.string.stationListPrefStr), "XXX");
		Settings.currentUser = sp.getString(act.getString(R.string.userNamePrefStr), "");
		
		userText.setText(Settings.currentUser);
		
		// Settings open when the station is "XXX", the user is exactly "NO NAME", or the validity
		// flag is false or missing; an empty user name alone does not trigger it. The result
		// returns to the activity under PREFERENCES_REQUEST_CODE.
		if (Settings.currentStation.equals("XXX") || Settings.currentUser.equals("NO NAME") || !sp.getBoolean("SETTINGS_VALID_B_SP", false)) {
			Toast.makeText(act, "Please check station and user name settings", Toast.LENGTH_LONG).show();
			act.startActivityForResult(new Intent(act, SettingsActivity.class), Settings.PREFERENCES_REQUEST_CODE);
		}
		
		updateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new UpdateTask(act, sp).execute();
			}
		});
		
		settingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				act.startActivityForResult(new Intent(act, SettingsActivity.class), Settings.PREFERENCES_REQUEST_CODE);
			}
        });
		
		modeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showModes();
			}
        });
		
		userText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new CustomListBuilder(act, "CUSTOM_USER_SL_SP", userText, act.getString(R.string.userNamePrefStr), "Select/Edit Users", "Create New", "Cancel", new Runnable() {
					public void run() {
						// Copies whatever the label now shows back into the static, so
						// Settings.currentUser follows an edit made in the list dialog.
						Settings.currentUser = (String) userText.getText();
					}
				}).showItemsDialog();
			}
        });
		
		long time = System.currentTimeMillis();
		Log.i("PilotScanner", "UPDATE CURRENT TIME - " + time);
		
		if (sp.getBoolean("UPDATE_DOWNLOADED_B_SP", false)) {
			Log.i("PilotScanner", "UPDATE AVAILABLE - true");
			Log.i("PilotScanner", "UPDATE FORCE INSTALL - " + sp.getLong("FORCE_INSTALL_DATE_L_SP", -1));
			
			// A missing force date reads as -1, which is always before now, so a downloaded update
			// with no stored date is handled at once rather than just showing the button.
			if (sp.getLong("FORCE_INSTALL_DATE_L_SP", -1) < System.currentTimeMillis()) {
				if (sp.getBoolean("SUPPRESS_UPDATES_B_SP", false)) {
					new SuppressUpdatesCheckTask(act, sp).execute();
				} else {
					new UpdateTask(act, sp, true).execute();
				}
			} else {
				updateButton.setVisibility(View.VISIBLE);
			}
		} else {
			Log.i("PilotScanner", "UPDATE AVAILABLE - false");
			updateButton.setVisibility(View.GONE);
			Log.i("PilotScanner", "UPDATE NEXT UPDATE CHECK - " + Settings.nextUpdateDateMs);
			
			// With nothing downloaded, the forced-update check runs only once
			// Settings.nextUpdateDateMs has passed.
			if (System.currentTimeMillis() > Settings.nextUpdateDateMs) {
				new CheckForForcedUpdateTask(act, sp).execute();
			}
			
		}
	}
	
	public void onPause() {}
	
	/**
	 * syncButton has no listener until the owning activity supplies one here.
	 */
	public void setUploadListener(OnClickListener listener) {
		syncButton.setOnClickListener(listener);
	}
	
	protected void showModes() {
		final View v = act.getLayoutInflater().inflate(R.layout.mode_selector_layout, null);
		// Not cancelable, so back and outside taps do not close it; Cancel is the only way out
		// without picking a mode.
		final Dialog dialog = new AlertDialog.Builder(act)
			.setCancelable(false)
			.setView(v).create();
		v.findViewById(R.id.modeSelectorStatus).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				changeMode(0);
				
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		v.findViewById(R.id.modeSelectorDockCheck).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				changeMode(1);
				
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		v.findViewById(R.id.modeSelectorRaw).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				changeMode(2);
				
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		v.findViewById(R.id.modeSelectorPrinting).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				changeMode(3);
				
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		v.findViewById(R.id.modeSelectorLookup).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				changeMode(4);
				
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		v.findViewById(R.id.modeSelectorDamagePic).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Damage pictures are mode 6; mode 5 has no button here and no case in
				// changeModeStatic.
				changeMode(6);
				
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		v.findViewById(R.id.modeSelectorAssetCheckin).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				changeMode(7);
				
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		v.findViewById(R.id.modeSelectorCancel).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}});
		
		dialog.show();
	}
	
	protected final void changeMode(int mode) {
		// commit writes synchronously, so the mode is stored before changeModeStatic finishes this
		// activity.
		sp.edit().putInt("CURRENT_MODE_I_SP", mode).commit();
		changeModeStatic(mode, act);
	}
	
	/**
	 * Each case finishes act and starts the mode's activity, unless act already is that class, in
	 * which case nothing happens. Mode 6 has no such check and restarts TakePicActivity even from
	 * itself; unmatched values such as 5 do nothing.
	 */
	public static final void changeModeStatic(int mode, Activity act) {
		switch (mode) {
		case 0:
			if (!(act instanceof StatusScannerActivity)) {
				act.finish();
				act.startActivity(new Intent(act, StatusScannerActivity.class));
			}
			break;
		case 1:
			if (!(act instanceof DockCheckScannerActivity)) {
				act.finish();
				act.startActivity(new Intent(act, DockCheckScannerActivity.class));
			}
			break;
		case 2:
			if (!(act instanceof RawScannerActivity)) {
				act.finish();
				act.startActivity(new Intent(act, RawScannerActivity.class));
			}
			break;
		case 3:
			if (!(act instanceof PrintingActivity)) {
				act.finish();
				act.startActivity(new Intent(act, PrintingActivity.class));
			}
			break;
		case 4:
			if (!(act instanceof LookupActivity)) {
				act.finish();
				act.startActivity(new Intent(act, LookupActivity.class));
			}
			break;
		case 6:
			act.finish();
			act.startActivity(new Intent(act, TakePicActivity.class));
			break;
		case 7:
			if (!(act instanceof AssetCheckinActivity)) {
				act.finish();
				act.startActivity(new Intent(act, AssetCheckinActivity.class));
			}
			break;
		}
	}
}
