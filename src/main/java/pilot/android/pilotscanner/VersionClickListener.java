/*
 * Click handler bound to one version string.
 */
package pilot.android.pilotscanner;

import android.view.View;

class VersionClickListener implements View.OnClickListener {
	final String version;
	final Updater.GetOlderUpdatesForcedTask task;
	VersionClickListener(Updater.GetOlderUpdatesForcedTask task, String version) {
		this.task = task;
		this.version = version;
	}
	// Starts the update to the selected version
	@Override
	public void onClick(View v) {
		// Each click builds a new UpdateTask from the constructor task's activity and Updater's
		// static sp.
		new Updater.UpdateTask(task.activity, Updater.sp).execute(version);
	}
}
