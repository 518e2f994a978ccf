/*
 * Click handler that closes the popup dialog it was built with.
 */
package pilot.android.pilotscanner;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final Dialog popupDialog;
	final Updater.GetOlderUpdatesForcedTask task;
	DismissClickListener(Updater.GetOlderUpdatesForcedTask task, Dialog popupDialog) {
		this.task = task;
		this.popupDialog = popupDialog;
	}
	@Override
	public void onClick(View v) {
		// With no dialog supplied, the click does nothing instead of throwing.
		if (popupDialog != null) {
			popupDialog.dismiss();
		}
	}
}
