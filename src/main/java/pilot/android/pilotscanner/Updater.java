/*
 * Fetches the supported versions from GopWsHelper, picks the newest one that is not a backup,
 * downloads its APK into the app's files and opens the package installer on it. The tasks work as
 * a chain. A periodic or user-asked check downloads the update and records it in preferences.
 * UpdateTask installs it. SuppressUpdatesCheckTask postpones or forces a due install, and
 * GetOlderUpdatesForcedTask offers backups. Every task constructor that takes preferences stores
 * them in the static sp that all of them read.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the update service for new versions of the app, downloads them from
 * Settings.DOWNLOAD_LOCATION and hands them to the system package installer.
 * The service answers "versionCode,versionName,type,forceDateMs" entries joined with "~".
 */
public class Updater {
	static SharedPreferences sp;

	/** The versions the service still supports, each as {code, name, type, forceDateMs}. */
	static List<String[]> getVersions() {
		List<String[]> versions = new ArrayList<String[]>();
		for (String entry : GopWsHelper.getForcedUpdatesFromVersion(String.valueOf(Settings.versionCode)).split("~")) {
			String[] fields = entry.split(",");
			// Entries that do not have exactly four fields are dropped, including an empty answer,
			// which splits into one empty string.
			if (fields.length == 4) {
				versions.add(fields);
			}
		}
		return versions;
	}

	/** The newest supported version that is not a backup, or null. */
	static String[] newest(List<String[]> versions) {
		String[] newest = null;
		for (String[] v : versions) {
			// Backups never win, and among the rest the highest numeric code wins, with ties
			// keeping the earlier entry. For example, codes 12, 15 (backup) and 14 give 14.
			if (!v[2].equals(Settings.UPDATE_TYPE_BACKUP_STR) && (newest == null || Integer.parseInt(v[0]) > Integer.parseInt(newest[0]))) {
				newest = v;
			}
		}
		return newest;
	}

	static File download(Activity activity, String versionCode) throws Exception {
		// The file name, which is also the path under DOWNLOAD_LOCATION, is DOWNLOAD_FILE, an
		// underscore, the code and .apk, and a second download of the same code overwrites it.
		String name = Settings.DOWNLOAD_FILE + "_" + versionCode + ".apk";
		File file = new File(activity.getFilesDir(), name);
		InputStream in = new URL(Settings.DOWNLOAD_LOCATION + name).openStream();
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		out.close();
		in.close();
		return file;
	}

	public static class CheckForForcedUpdateTask extends AsyncTask<Void, Void, String[]> {
		Activity activity;
		boolean askedByUser;

		CheckForForcedUpdateTask(Activity activity, SharedPreferences sp) {
			this(activity, sp, false);
		}

		CheckForForcedUpdateTask(Activity activity, SharedPreferences sp, boolean askedByUser) {
			this.activity = activity;
			this.askedByUser = askedByUser;
			Updater.sp = sp;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			// The next check time is pushed forward and committed before any network call, so it
			// moves on even when the check fails or finds nothing.
			Settings.nextUpdateDateMs = System.currentTimeMillis() + Settings.UPDATE_CHECK_DELTA;
			sp.edit().putLong(Settings.NEXT_UPDATE_CHECK_DATE_L_SP, Settings.nextUpdateDateMs).commit();
			String[] newest = newest(getVersions());
			// When nothing is newer than the running versionCode, no download happens and the
			// result is null, which the dialog reports as no new version.
			if (newest == null || Integer.parseInt(newest[0]) <= Settings.versionCode) {
				return null;
			}
			try {
				File file = download(activity, newest[0]);
				long force = Long.parseLong(newest[3]);
				// A forceDateMs of 0 or less becomes Long.MAX_VALUE, meaning never forced. A
				// malformed date throws and is handled like a failed download.
				Settings.forcedUpdatedDateMs = force > 0 ? force : Long.MAX_VALUE;
				sp.edit().putString(Settings.DOWNLOAD_FILENAME_S_SP, file.getName())
						.putBoolean(Settings.UPDATE_AVAILABLE_B_SP, true)
						.putLong(Settings.FORCE_INSTALL_DATE_L_SP, Settings.forcedUpdatedDateMs).commit();
			} catch (Exception e) {
				Log.i("PilotScanner", "Updater: download failed - " + e);
				return null;
			}
			return newest;
		}

		@Override
		protected void onPostExecute(final String[] newest) {
			// A background check stays silent, and only a user-asked check shows the result
			// dialog.
			if (!askedByUser) {
				return;
			}
			new AlertDialog.Builder(activity)
					.setTitle(newest != null ? Settings.UPDATE_TITLE_NEW_AVAILABLE_STR : Settings.UPDATE_TITLE_NO_NEW_AVAILABLE_STR)
					.setPositiveButton(newest != null ? Settings.UPDATE_BUTTON_INSTALL_STR : Settings.UPDATE_BUTTON_REINSTALL_STR,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (newest != null) {
										new UpdateTask(activity, sp).execute();
									} else {
										// When there is no newer version, the positive button
										// downloads the running version again and reinstalls it.
										new UpdateTask(activity, sp).execute(String.valueOf(Settings.versionCode));
									}
								}
							})
					.setNeutralButton("Older Versions", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new GetOlderUpdatesForcedTask(activity).execute();
						}
					})
					.setNegativeButton("Cancel", null)
					.create().show();
		}
	}

	/**
	 * Installs the downloaded update, or the given version after downloading it. Forced, the
	 * installer is offered with no way out.
	 */
	public static class UpdateTask extends AsyncTask<String, Void, File> {
		Activity activity;
		boolean forced;

		UpdateTask(Activity activity, SharedPreferences sp) {
			this(activity, sp, false);
		}

		UpdateTask(Activity activity, SharedPreferences sp, boolean forced) {
			this.activity = activity;
			this.forced = forced;
			Updater.sp = sp;
		}

		@Override
		protected File doInBackground(String... version) {
			// With no argument, the task uses the APK the check already downloaded, named in
			// preferences. With an argument, it downloads that version code first.
			if (version.length == 0) {
				return new File(activity.getFilesDir(), sp.getString(Settings.DOWNLOAD_FILENAME_S_SP, ""));
			}
			try {
				File file = download(activity, version[0]);
				// Installing a code lower than the running one records that a backup version is in
				// use.
				sp.edit().putBoolean(Settings.USING_BACKUP_VERSION_B_SP, Integer.parseInt(version[0]) < Settings.versionCode).commit();
				return file;
			} catch (Exception e) {
				Log.i("PilotScanner", "Updater: download failed - " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(final File file) {
			// Null from a failed download, or a recorded file that no longer exists, shows an
			// error instead of installing.
			if (file == null || !file.isFile()) {
				new AlertDialog.Builder(activity).setMessage("Update could not be downloaded").create().show();
				return;
			}
			if (forced) {
				new AlertDialog.Builder(activity)
						.setTitle("Update required")
						.setCancelable(false)
						.setPositiveButton(Settings.UPDATE_BUTTON_INSTALL_STR, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								install(file);
							}
						}).create().show();
			} else {
				install(file);
			}
		}

		void install(File file) {
			Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			// The installer reads the APK through a FileProvider URI under the package name plus
			// ".files", with read permission granted.
			intent.setData(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		}
	}

	/**
	 * Puts a due install off by UPDATE_HIDE_DELTA while the service still supports the installed
	 * version, and forces it once it no longer does.
	 */
	public static class SuppressUpdatesCheckTask extends AsyncTask<Void, Void, Boolean> {
		Activity activity;

		SuppressUpdatesCheckTask(Activity activity, SharedPreferences sp) {
			this.activity = activity;
			Updater.sp = sp;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The version counts as supported when the service still lists the running
			// versionCode, whatever its type.
			for (String[] v : getVersions()) {
				if (Integer.parseInt(v[0]) == Settings.versionCode) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean supported) {
			if (supported) {
				// While the version is supported, the force date is moved UPDATE_HIDE_DELTA past
				// now and committed.
				Settings.forcedUpdatedDateMs = System.currentTimeMillis() + Settings.UPDATE_HIDE_DELTA;
				sp.edit().putLong(Settings.FORCE_INSTALL_DATE_L_SP, Settings.forcedUpdatedDateMs).commit();
			} else {
				// Once the version is no longer listed, the downloaded update goes through the
				// dialog that cannot be cancelled.
				new UpdateTask(activity, sp, true).execute();
			}
		}
	}

	/** Lists the older (backup) versions, each installed by a click. */
	public static class GetOlderUpdatesForcedTask extends AsyncTask<Void, Void, List<String[]>> {
		Activity activity;

		GetOlderUpdatesForcedTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected List<String[]> doInBackground(Void... params) {
			return getVersions();
		}

		@Override
		protected void onPostExecute(List<String[]> versions) {
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Older Versions").setView(layout).create();
			for (String[] v : versions) {
				// Only backup entries get a button, labelled with the version name, and the Cancel
				// button is always added last.
				if (v[2].equals(Settings.UPDATE_TYPE_BACKUP_STR)) {
					Button button = new Button(activity);
					button.setText(v[1]);
					button.setOnClickListener(new VersionClickListener(this, v[0]));
					layout.addView(button);
				}
			}
			Button dismiss = new Button(activity);
			dismiss.setText("Cancel");
			dismiss.setOnClickListener(new DismissClickListener(this, dialog));
			layout.addView(dismiss);
			dialog.show();
		}
	}
}
