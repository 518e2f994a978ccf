/*
 * Records dock-check scans, each pairing a tracking label with a dock location, a user and a
 * timestamp, and keeps them in the dock_check_table database. onResume builds the location
 * dropdown from the station's list plus custom entries, restores the last location and reloads
 * saved scans; onPause stores the location and writes the in-memory list back. addScan validates
 * the input and rejects repeated labels before adding an item, and each item's checkForProNumber
 * narrows its validity using customer and piece-count lookups. Syncing saves the list, writes the
 * VALID rows into one text file, queues it with FileUploader, deletes those rows and reloads the
 * list.
 */
package pilot.android.pilotscanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DockCheckScannerActivity extends ScannerActivity
{
	/**
	 * Holds the merged location list; onItemLongClick looks locations up here, so only a location
	 * present in this list is restored to the dropdown.
	 */
	ArrayAdapter<String> locationAdapter;
	AutoCompleteTextView locationDropdown;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("PilotScanner", "DockCheckScannerActivity: onCreate");
		super.onCreate(savedInstanceState);
		// The table's columns are the shared scanned-item columns followed by the dock-check ones;
		// save appends location after the shared values in the same order.
		db = new ScannedListDB(this, "dock_check_table", Settings.merge(Settings.SCANNED_ITEM_DB_COLUMN_NAMES,
				Settings.DOCK_CHECK_ITEM_DB_COLUMN_NAMES));
	}

	@Override
	protected void onResume()
	{
		super.onResume(R.layout.dock_check_input_panel, R.layout.dock_check_list_layout);

		Settings.customLocationList = getStringList(sp, "CUSTOM_LOCATION_SL_SP");
		// A station with no entry in LOCATIONS falls back to the default LOCATION_STRINGS.
		List<String> locations = Settings.LOCATIONS.get(Settings.currentStation);
		if (locations == null)
		{
			locations = Settings.LOCATION_STRINGS;
		}

		locations = Settings.merge(locations, Settings.customLocationList);
		// An empty list gets a single placeholder line, so the dropdown always shows something.
		if (locations.size() == 0)
		{
			locations.add("PLEASE ADD LOCATIONS IN SETTINGS");
		}

		locationAdapter = new ArrayAdapter<String>(this, Settings.dropdownFontLayout, locations);
		locationDropdown = (AutoCompleteTextView) findViewById(R.id.locationDropdown);
		locationDropdown.setAdapter(locationAdapter);
		// Tapping the field opens the full list without typing; the threshold of 1 below makes
		// filtered suggestions appear after one character.
		locationDropdown.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				locationDropdown.showDropDown();
			}
		});
		// Restores the location that onPause saved, so consecutive scans keep the same dock
		// location across pauses.
		String currentLocation = sp.getString("CURRENT_LOCATION_DOCK_CHECK_S_SP", "");
		locationDropdown.setText(currentLocation);
		locationDropdown.setThreshold(1);
		locationDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
		
		scannedListAdapter = new ScannedListAdapter<ScannedItem>(this, R.layout.dock_check_list_item,
				R.layout.dock_check_list_item, scannedList);
		setListAdapter(scannedListAdapter);
		int[] headerIDs = Settings.DOCK_CHECK_LIST_HEADER_IDS;
		int[] valueIDs = Settings.DOCK_CHECK_LIST_VALUE_IDS;
		scannedListAdapter.init(headerIDs, valueIDs, Settings.DOCK_CHECK_HEADER_WIDTH_TEMPLATE, Settings.getFontParams());
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);

		scannedListAdapter.setDB(db);
		try
		{
			db.open();
			// The in-memory list is cleared before loading so that each resume does not duplicate
			// rows; a failure here is only logged.
			scannedList.getList().clear();
			scannedListAdapter.load(this, db.getAllScans(), Settings.SCANNED_ITEM_TYPE_DOCK_CHECK);
			db.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Settings.addScan requests one scan on resume; addScan ignores its argument and reads
		// labelText, and the flag is reset so the request fires only once.
		if (Settings.addScan)
		{
			addScan(null);
			Settings.addScan = false;
		}
		scannedListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause()
	{
		scannedListAdapter.cancel();
		super.onPause();

		// commit writes synchronously, so the location is stored before the list is saved below.
		SharedPreferences.Editor e = sp.edit();
		e.putString("CURRENT_LOCATION_DOCK_CHECK_S_SP", this.locationDropdown.getText().toString());
		e.commit();

		try
		{
			db.open();
			// Writes the list back to the table that onResume reloads from.
			scannedList.save(db);
			db.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A long press moves a scan back into the input fields for editing: the label, user and
		// location are restored and the item is removed from the list.
		DockCheckScannedItem item = (DockCheckScannedItem) scannedList.get(position);
		labelText.setText(item.label);
		Settings.currentUser = item.user;
		header.userText.setText(item.user);
		// getPosition returns -1 for a location not in the current list, and then the dropdown
		// text stays as it is; passing false to setText suppresses filtering.
		int index = locationAdapter.getPosition(item.location);
		if (index > -1)
		{
			locationDropdown.setText(locationAdapter.getItem(index), false);
		}
		scannedListAdapter.remove(item);
		scannedListAdapter.notifyDataSetChanged();

		return true;
	}

	@Override
	protected void syncScans()
	{
		// Runs on the thread pool executor, so it does not wait behind other AsyncTasks on the
		// default serial executor.
		new UploadScansProgress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	@Override
	protected void addScan(String label)
	{
		String loc = "";
		if (locationDropdown.getText().toString() != "")
		{
			loc = locationDropdown.getText().toString();
		}
		
		if (loc == null || loc.equals(""))
		{
			Toast.makeText(this, "Please select a location from the dropdown list", Toast.LENGTH_LONG).show();
			return;
		}
		
		String num = labelText.getText().toString();
		if (num == null || num.equals(""))
		{
			Toast.makeText(this, "Please scan or enter a tracking number", Toast.LENGTH_LONG).show();
			return;
		}
		
		// parseInt fails on non-digits or values beyond int range, which leaves parsed null and the
		// input rejected unless it is a '?' code. For example, "123456789" passes and "1234567890"
		// fails on length.
		Integer parsed = null;
		boolean validBarcode = false;
		try
		{
			parsed = Integer.parseInt(num);
		}
		catch (Exception e)
		{
		}
		// Accept a 14-character code starting with '?' or a number of up to 9 digits
		if ((num.length() == 14 && num.startsWith("?")) ||
			(num.length() <= 9 && parsed != null))
		{
			validBarcode = true;
		}
		if (!validBarcode)
		{
			SoundManager.playSound(2, 1.0F);
			Toast.makeText(this, "Invalid barcode type", Toast.LENGTH_LONG).show();
			return;
		}

		// The timestamp is 14 digits, yyyyMMddHHmmss, with no separators, in the device's time
		// zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		String date = sdf.format(Calendar.getInstance().getTime());

		DockCheckScannedItem item = new DockCheckScannedItem(num, loc, Settings.currentUser, date);
		// find returns -1 when no listed item has the same label, because equals compares labels
		// only, so each label can be listed once whatever its location.
		if (scannedListAdapter.getItems().find(item) == -1)
		{
			scannedListAdapter.add(item);
			list.invalidate();
			item.setParents(this, scannedListAdapter);
			labelText.setText("");
		}
		else
		{
			Toast.makeText(this, "Scan already exist", Toast.LENGTH_LONG).show();
		}
	}

	public static class DockCheckScannedItem extends ScannedItem
	{
		/**
		 * The dock location chosen when the item was scanned; it is stored as the last column and
		 * written into the upload file.
		 */
		private String location;

		/**
		 * Rebuilds an item from a stored row: setLabel(c) restores the shared fields and location
		 * comes from its own column.
		 */
		public DockCheckScannedItem(Cursor c)
		{
			super();
			location = c.getString(c.getColumnIndex("location"));
			String[] labelParts = setLabel(c);
			Log.i("PilotScanner", "DockCheckScannedItem: item loaded: "
					+ Settings.logString(Settings.merge(labelParts, new String[]
					{ location })));
		}

		public DockCheckScannedItem(String label, String loc, String user, String date)
		{
			location = loc;

			String[] labelParts = setLabel(label, user, date);
			Log.i("PilotScanner", "DockCheckScannedItem: item scanned: "
					+ Settings.logString(Settings.merge(labelParts, new String[]
					{ location })));

		}

		/**
		 * Maps each list cell id to its text: the label, the location, or a status for the pro
		 * cell; any other id gives an empty string.
		 */
		@Override
		public String getViewData(int dataViewResID)
		{
			String result = "";
			switch (dataViewResID)
			{
				case R.id.dockCheckItemLabelText:
					return label;
				case R.id.dockCheckItemLocationText:
					return location;
				case R.id.dockCheckItemProText:
					// Pending states show "pending", VALID and MULTIPLE_VALID show the pro number,
					// and each invalid state shows its own short reason.
					switch (super.validity)
					{
						case MULTIPLE_TBD:
						case PENDING:
						case TBD:
							result = "pending";
							break;
						case INVALID_BARCODE:
							result = "invalid: bad barcode";
							break;
						case INVALID_PRO:
							result = "invalid: no pro found";
							break;
						case INVALID_SCAN:
							result = "invalid: check settings";
							break;
						case INVALID_COUNT:
							result = "invalid: multi-item-pro";
							break;						
						case INVALID_LABEL:
							result = "invalid: no label printed";
							break;						
						case MULTIPLE:
							result = "multiple";
							break;
						case VALID:
						case MULTIPLE_VALID:
							result = proNumber.toString();
							break;
						case MULTIPLE_INVALID:
							result = "multiple: check settings";
							break;
						default:
							break;
					}
					return result;
				default:
					break;
			}
			return "";
		}

		@Override
		public void save(ScannedListDB db)
		{
			String[] values = Settings.merge(super.getSaveValues(), new String[]
			{ location });
			db.insertScan(values);
			Log.i("PilotScanner", "DockCheckScannedItem: item saved: " + Settings.logString(values));
		}

		@Override
		protected String getLogStringShort()
		{
			String result = super.getLogStringShort();
			return (result + "|Location:" + location);
		}

		@Override
		public String getMode()
		{
			return "DockCheck";
		}

		@Override
		public void delete(ScannedListDB db)
		{
			String[] values = Settings.merge(super.getSaveValues(), new String[]
			{ location });
			// Rows are matched by label only, with single quotes doubled for the SQL literal; for
			// example, O'B becomes 'O''B'.
			String where = "label='" + this.label.replace("'", "''") + "'";
			db.deleteScan(where);
			Log.i("PilotScanner", "StatusScannedItem: item deleted: " + Settings.logString(values));
		}

		@Override
		public boolean equals(ScannedItem s)
		{
			// Only labels are compared, so two scans of one label at different locations count as
			// equal; the cast expects s to be a DockCheckScannedItem.
			DockCheckScannedItem other = (DockCheckScannedItem) s;
			if(!this.label.equals(other.label))
			{
				return false;
			}
			return true;
		}

		public String[] getParams()
		{
			return(new String[]{this.location, "", ""});
		}

		@Override
		public String[] get3Params()
		{
			// Location fills the first of three slots, and the other two are empty.
			return new String[] {location, "", ""};
		}

		@Override
		public void checkForProNumber(AsyncTask task)
		{
			super.checkForProNumber(task);
			if (super.validity == Validity.MULTIPLE_TBD)
			{
				setDetails();
			}

			// A VALID result is kept only for three accepted customer names; any other customer
			// turns it into INVALID_SCAN.
			if (super.validity == Validity.VALID
						&& !super.customer.name.equals("Pilot Label")
						&& !super.customer.name.equals("Pilot Pro")
						&& !super.customer.name.equals("Amazon"))
			{
				super.validity = Validity.INVALID_SCAN;
			}

			// For two of those customers the pro must map to exactly one label: a count of 1 with
			// at least one label gives VALID and replaces label with a lookup form of the first
			// label, 1 with no labels gives INVALID_LABEL, a count such as 3 gives INVALID_COUNT,
			// and 0 or less gives INVALID_PRO.
			if (super.validity == Validity.VALID && (super.customer.name.equals("Pilot Pro") || super.customer.name.equals("Amazon")))
			{
				super.validity = Validity.PENDING;
				int count = GopWsHelper.getPieceCountFromPro(super.proNumber);
				if(count == 1)
				{
					String[] labels = GopWsHelper.getLabelsFromPro(super.proNumber);
					if(labels.length > 0)
					{
						label = "?LOOKUP-" + labels[0];
						super.validity = Validity.VALID;
					}
					else
					{
						super.validity = Validity.INVALID_LABEL;
					}
				}
				else if(count > 1)
				{
					super.validity = Validity.INVALID_COUNT;
				}
				else
				{
					super.validity = Validity.INVALID_PRO;
				}
			}

			// Plays the error sound for these four states only; INVALID_LABEL stays silent.
			if (super.validity == Validity.INVALID_BARCODE
						|| super.validity == Validity.INVALID_PRO
						|| super.validity == Validity.INVALID_SCAN
						|| super.validity == Validity.INVALID_COUNT)
			{
				SoundManager.playSound(2, 1.0F);
			}
			
			if (super.validity == Validity.VALID)
			{
			}
		}

		@Override
		public Runnable getMultiSelectedRunnable()
		{
			// After a multiple match is resolved, a MULTIPLE_VALID result from any customer other
			// than the label customer becomes MULTIPLE_INVALID and plays the error sound.
			return (new Runnable()
			{
				@Override
				public void run()
				{
					if(validity == Validity.MULTIPLE_VALID && !"Pilot Label".equals(customer.name))
					{
						validity = Validity.MULTIPLE_INVALID;
						SoundManager.playSound(2, 1.0F);
					}
					if (validity == Validity.MULTIPLE_VALID)
					{
					}
				}
			});
		}
		
	}

	public class UploadScansProgress extends AsyncTask<String, Void, String>
	{
		AlertDialog dialog;

		@Override
		protected void onPreExecute()
		{
			// The dialog has no buttons and is closed in onPostExecute.
			dialog = (new AlertDialog.Builder(DockCheckScannerActivity.this)).setMessage("Uploading Scans").create();
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				// The list is saved first so that scans held only in memory are included in the
				// query.
				db.open();
				scannedList.save(db);
				Cursor c = db.getAllScans();
				db.close();
				
				// The loop reads the current row before moving on, so it expects getAllScans to
				// return a cursor already on the first row.
				if(c.getCount() > 0)
				{
					long completed = 0;
					String content = "";
					String station = Settings.currentStation;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					sdf.setTimeZone(TimeZone.getDefault());
					String formattedDate = sdf.format(Calendar.getInstance().getTime());
					// The file name is DOCK, then the station code, the 14-digit timestamp and
					// .TXT.
					String filename = "DOCK" + station + formattedDate + ".TXT";
					ArrayList<Long> scanIDs = new ArrayList<Long>();
			         do {
			        	 // Only VALID rows go into the file; other rows are neither sent nor
			        	 // deleted, and they reappear after the reload.
			        	 if (c.getString(c.getColumnIndexOrThrow("validity")).equals(ScannedItem.Validity.VALID.name()))
			        	 {
			        		 // _id is read as text and parsed as a double, so "12" becomes 12.
			        		 long scanID = (long) Double.parseDouble(c.getString(c.getColumnIndexOrThrow("_id")));
			        		 String label = c.getString(c.getColumnIndexOrThrow("label"));
			        		 String location = c.getString(c.getColumnIndexOrThrow("location"));
			        		 String date = c.getString(c.getColumnIndexOrThrow("date"));
			        		 // Each line holds the label, a dash, the location passed through
			        		 // padRight with width 25, and the scan date.
			        		 content += label + "-" + padRight(location, 25) + date + "\n";
			        		 Log.i("PilotScanner", "upload scan: : " + completed + ": " + content);
			        		 scanIDs.add(scanID);
			        		 completed++;
			        	 }
			         } while (c.moveToNext());
			         c.close();
			
					// With the debug preference set, nothing is queued and the rows stay.
					if(!sp.getBoolean(getString(R.string.debugDisableUploadingBoxPrefStr), false))
					{
						FileUploader.schedule(filename, content, "SendDockFile");
						// The rows are deleted once the file is queued. From here on, delivery
						// depends on FileUploader keeping the file until the service reports
						// success.
						db.open();
						for (long scanID : scanIDs) db.deleteScan(scanID);
						db.close();
					}
					
					// completed counts the rows written into the file and is reported even when
					// the debug setting skipped the upload.
					return "Uploading " + String.valueOf(completed) + " scans";
				}
				else
				{
					c.close();
					return "No scans to upload";
				}
			}
			catch (Exception e)
			{
				// Any exception is logged with its stack trace, and the toast then shows "ERROR:".
				final StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				Log.i("PilotScanner", "DockCheckScannerActivity: " + errors.toString());
				return "ERROR:";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Whatever the result, the list is reloaded from the table, so deleted rows drop out
			// and unsent rows remain.
			dialog.dismiss();
			db.open();
			scannedListAdapter.clear();
			scannedListAdapter.load(DockCheckScannerActivity.this, db.getAllScans(), Settings.SCANNED_ITEM_TYPE_DOCK_CHECK);
			db.close();
			scannedListAdapter.notifyDataSetChanged();
			Toast.makeText(DockCheckScannerActivity.this, result, Toast.LENGTH_LONG).show();
		}

	}
}
