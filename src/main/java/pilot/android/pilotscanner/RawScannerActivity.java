/*
 * Runs the raw scanning screen. The user picks a location, a status and an optional group, then
 * scans or types a tracking number, and each entry becomes a RawScannedItem held in the inherited
 * scannedList and mirrored into the raw_table database. onResume rebuilds the dropdowns, restores
 * the last selections from shared preferences and reloads the list from the table, and onPause
 * writes the selections and the whole list back. Long-pressing an entry moves it back into the
 * input fields for editing. Syncing writes every VALID row as a fixed-width line into one text
 * file queued with FileUploader, then deletes those rows and reloads the list.
 */
package pilot.android.pilotscanner;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RawScannerActivity extends ScannerActivity {

    private ArrayAdapter<String> statusAdapter;
    /**
     * Built in onResume from the station's locations plus custom ones, with "NONE" at index 0;
     * onItemLongClick looks an item's location up in it.
     */
    ArrayAdapter<String> locationAdapter;
    Spinner locationDropdown;
    private Spinner statusDropdown;
    private Button groupButton;
    /**
     * Same entries as the status spinner, in the same order, so indexOf on a status string gives
     * its spinner position.
     */
    private List<String> statuses;

    /**
     * One raw scan: the base label, user and date fields plus the location, status and group
     * chosen when it was added.
     */
    public static class RawScannedItem extends ScannedItem {
        String location;
        String status;
        String group;

        /**
         * Rebuilds an item from the cursor's current row, reading the raw columns location, status
         * and grp and letting setLabel read the base columns.
         */
        public RawScannedItem(Cursor c) {
            super();
            location = c.getString(c.getColumnIndex("location"));
            status = c.getString(c.getColumnIndex("status"));
            group = c.getString(c.getColumnIndex("grp"));
            String[] labelParts = setLabel(c);
            Log.i("PilotScanner", "RawScannedItem: item loaded: " + Settings.logString(Settings.merge(labelParts, new String[]{location, status, group})));
        }

        /**
         * Builds a new scan from the input panel; the fourth setLabel argument is always "NONE"
         * here.
         */
        public RawScannedItem(String num, String user, String loc, String sts, String grp, String date) {
            super();
            this.status = sts;
            this.location = loc;
            this.group = grp;
            String[] labelParts = setLabel(num, user, date, "NONE");
            Log.i("PilotScanner", "RawScannedItem: item scaned: " + Settings.logString(Settings.merge(labelParts, new String[]{location, status, group})));
        }

        @Override
        public String getViewData(int dataViewResID) {
            // Maps each list-row view ID to the field it shows; any other ID gets an empty string.
            switch (dataViewResID) {
                case R.id.rawItemLabelText:
                    return label;
                case R.id.rawItemUserText:
                    return user;
                case R.id.rawItemLocationText:
                    return location;
                case R.id.rawItemStatusText:
                    return status;
                case R.id.rawItemGroupText:
                    return group;
            }
            return "";
        }

        @Override
        public void save(ScannedListDB db) {
            // Base save values come first, then location, status and group, mirroring how onCreate
            // appends the raw column names after the base column names.
            String[] values = Settings.merge(super.getSaveValues(), new String[]{location, status, group});
            db.insertScan(values);
            Log.i("PilotScanner", "RawScannedItem: item saved: " + Settings.logString(values));
        }

        @Override
        protected String getLogStringShort() {
            String result = super.getLogStringShort();
            result += "|" + "Location:" + location;
            result += "|" + "Status:" + status;
            result += "|" + "Group:" + group;
            return result;
        }

        @Override
        public String getMode() {
            return "Raw";
        }

        @Override
        public void delete(ScannedListDB db) {
            String[] values = Settings.merge(super.getSaveValues(), new String[]{location, status, group});
            db.insertScan(values);
            String where;
            where = "label='" + label.replace("'", "''") + "'";
            db.deleteScan(where);
            Log.i("PilotScanner", "RawScannedItem: item delete: " + Settings.logString(values));
        }

        @Override
        public boolean equals(ScannedItem s) {
            // Returns false for every argument, so ScannedList.find never matches a raw item and
            // addScan never reports a duplicate.
            return false;
        }

        @Override
        public void checkForProNumber(AsyncTask task) {
            // Raw scans are marked VALID with no number check, which lets the upload task include
            // them.
            validity = Validity.VALID;
        }

        @Override
        public Runnable getMultiSelectedRunnable() {
            return null;
        }

        @Override
        public String[] get3Params() {
            return new String[]{location, status, group};
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("PilotScanner", "RawScannerActivity: onCreate");
        super.onCreate(savedInstanceState);
        // The table's columns are the shared scanned-item columns followed by the raw ones.
        db = new ScannedListDB(this, "raw_table", Settings.merge(Settings.SCANNED_ITEM_DB_COLUMN_NAMES, Settings.RAW_ITEM_DB_COLUMN_NAMES));
    }

    @Override
    protected void onResume() {
        // The super call inflates the raw input panel and list layouts before any findViewById
        // below.
        super.onResume(R.layout.raw_scans_input_panel, R.layout.raw_scans_list_layout);

        Settings.customLocationList = getStringList(sp, "CUSTOM_LOCATION_SL_SP");
        List<String> locations = Settings.LOCATIONS.get(Settings.currentStation);
        // A station with no own location list falls back to the default location strings.
        if (locations == null) locations = Settings.LOCATION_STRINGS;
        locations = Settings.merge(locations, Settings.customLocationList);
        // "NONE" is always the first entry, and a saved location that is no longer in the list
        // falls back to it.
        locations.add(0, "NONE");
        locationAdapter = new ArrayAdapter<String>(this, Settings.dropdownFontLayout, locations);
        locationDropdown = (Spinner) findViewById(R.id.locationDropdown);
        locationDropdown.setAdapter(locationAdapter);
        String currentLocation = sp.getString("CURRENT_LOCATION_RAW_S_SP", "");
        int index = locations.indexOf(currentLocation);
        if (index < 0) index = 0;
        locationDropdown.setSelection(index);
        scannedListAdapter = new ScannedListAdapter(this, R.layout.raw_scans_list_item, R.layout.raw_scans_list_item, scannedList);
        setListAdapter(scannedListAdapter);
        int[] headerIDs = Settings.RAW_LIST_HEADER_IDS;
        int[] valueIDs = Settings.RAW_LIST_VALUE_IDS;
        scannedListAdapter.init(headerIDs, valueIDs, Settings.RAW_HEADER_WIDTH_TEMPLATE, Settings.getFontParams());
        getListView().setOnItemLongClickListener(this);
        getListView().setOnItemClickListener(this);
        scannedListAdapter.setDB(db);

        Settings.customStatusList = getStringList(sp, "CUSTOM_STATUS_SL_SP");
        statuses = new ArrayList<String>();
        // Built-in statuses followed by custom ones, then "NONE" in front, the same pattern as the
        // location list.
        statuses.addAll(Arrays.asList(Settings.merge(Settings.STATUS_STRINGS.toArray(new String[]{}), Settings.customStatusList.toArray(new String[]{}))));
        statuses.add(0, "NONE");

        statusDropdown = (Spinner) findViewById(R.id.inputStatusDropdown);
        statusAdapter = new ArrayAdapter<String>(this, Settings.dropdownFontLayout, statuses);
        statusDropdown.setAdapter(statusAdapter);
        // With no saved status the default is statuses.get(0), which is "NONE".
        statusDropdown.setSelection(statuses.indexOf(sp.getString("CURRENT_STATUS_RAW_S_SP", statuses.get(0))));

        groupButton = (Button) findViewById(R.id.groupButton);
        groupButton.setTextAppearance(this, Settings.dropdownFontSize);
        // "[GROUP]" is the placeholder shown when no group is chosen; addScan turns it back into
        // an empty group.
        groupButton.setText(sp.getString("CURRENT_GROUP_S_SP", "[GROUP]"));
        groupButton.setOnClickListener(this);

        locationDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
        statusDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
        groupButton.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
        groupButton.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        try {
            db.open();
            // The in-memory list is emptied before loading so rows already in the table are not
            // doubled on every resume.
            scannedList.getList().clear();
            scannedListAdapter.load(this, db.getAllScans(), Settings.SCANNED_ITEM_TYPE_RAW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits outside the try, so the database is closed even when loading fails.
        db.close();
        // A one-shot flag set elsewhere asks for the current input to be added as a scan as soon
        // as the screen is ready; clearing it stops a repeat on the next resume.
        if (Settings.addScan) {
            addScan(null);
            Settings.addScan = false;
        }
        scannedListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // The adapter's pending work is cancelled before the screen's state is persisted.
        scannedListAdapter.cancel();
        super.onPause();
        SharedPreferences.Editor e = sp.edit();
        putStringList(e, "CUSTOM_LOCATION_SL_SP", Settings.customLocationList);
        putStringList(e, "CUSTOM_STATUS_SL_SP", Settings.customStatusList);
        e.putString("CURRENT_LOCATION_RAW_S_SP", (String) locationDropdown.getSelectedItem());
        e.putString("CURRENT_STATUS_RAW_S_SP", (String) statusDropdown.getSelectedItem());
        e.commit();
        try {
            db.open();
            // ScannedList.save clears the table and rewrites it from the in-memory list, so the
            // table holds exactly what the list shows.
            scannedList.save(db);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        db.close();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, final long id) {
        Log.i("PilotScanner", "RawScannerActivity: onItemSelected");
        // scannedList.get counts positions from the newest item, matching the order the list shows
        // them in.
        RawScannedItem item = (RawScannedItem) scannedList.get(position);
        labelText.setText(item.label);
        // Puts the item's values back into the input fields so the user can edit and re-add it;
        // the item is then removed from the list.
        statusDropdown.setSelection(statuses.indexOf(item.status));
        int locationIndex = locationAdapter.getPosition(item.location);
        // A location missing from the current station's list leaves the spinner where it was.
        if (locationIndex > -1) locationDropdown.setSelection(locationIndex);
        Settings.currentUser = item.user;
        header.userText.setText(item.user);
        // An empty group shows the placeholder, which addScan stores as an empty group again.
        if (item.group.equals("")) groupButton.setText("[GROUP]");
        else groupButton.setText(item.group);
        scannedListAdapter.remove(item, position);
        scannedListAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    protected void syncScans() {
        new UploadScansProgress().execute();
    }

    @Override
    protected void addScan(String label) {
        String loc = "";
        String sts = "";
        String grp = "";
        String num = "";
        if (locationDropdown.getSelectedItem() != null) loc = locationDropdown.getSelectedItem().toString();
        // Only a missing selection is rejected; "NONE" is a real entry, so it passes.
        if (loc == null || loc.equals("")) {
            Toast.makeText(this, "Please select a location from the dropdown list", Toast.LENGTH_LONG).show();
            return;
        }
        if (statusDropdown.getSelectedItem() != null) sts = statusDropdown.getSelectedItem().toString();
        if (sts == null || sts.equals("")) {
            Toast.makeText(this, "Please select a status from the dropdown list", Toast.LENGTH_LONG).show();
            return;
        }
        grp = groupButton.getText().toString();
        if (grp == null || grp.equals("") || grp.equals("[GROUP]")) grp = "";
        num = labelText.getText().toString();
        if (num == null || num.equals("")) {
            Toast.makeText(this, "Please scan or enter a tracking number", Toast.LENGTH_LONG).show();
            return;
        }
        // The time stamp is 14 digits in 24-hour form, so 9:05:07 pm ends in 210507.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String date = sdf.format(Calendar.getInstance().getTime());
        RawScannedItem item = new RawScannedItem(num, Settings.currentUser, loc, sts, grp, date);

        // An item is added only when find returns -1; the label field is cleared after a
        // successful add so the next scan starts empty.
        if (scannedListAdapter.getItems().find(item) == -1) {
            scannedListAdapter.add(item);
            list.invalidate();
            item.setParents(this, scannedListAdapter);
            labelText.setText("");
        } else {
            Toast.makeText(this, "Scan already exist", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        Log.i("PilotScanner", "ScannerActivity: onClick");
        if (view.getId() == R.id.groupButton) {
            List<String> itemsList = getStringList(PreferenceManager.getDefaultSharedPreferences(this), "CUSTOM_GROUP_SL_SP");
            // Adds "[GROUP]" to the stored custom group list if it is missing, so the dialog
            // always offers a way back to no group.
            if (!itemsList.contains("[GROUP]")) {
                itemsList.add("[GROUP]");
                putStringList(PreferenceManager.getDefaultSharedPreferences(this).edit(), "CUSTOM_GROUP_SL_SP", itemsList);
            }
            // The dialog is given the group button and the CURRENT_GROUP_S_SP key, which onResume
            // reads to label the button.
            new CustomListBuilder(this, "CUSTOM_GROUP_SL_SP", groupButton,
                    "CURRENT_GROUP_S_SP", "Select/Edit Groups", "Create New", "Cancel").showItemsDialog();
        } else super.onClick(view);
    }

    /**
     * Uploads raw scans off the UI thread while a dialog is shown; the result string becomes the
     * final toast.
     */
    public class UploadScansProgress extends AsyncTask<String, Void, String> {
        AlertDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new AlertDialog.Builder(RawScannerActivity.this).setMessage("Uploading Scans").create();
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                db.open();
                // The in-memory list is written first so that scans added since the last pause are
                // part of the upload.
                scannedList.save(db);
                Cursor c = db.getAllScans();
                db.close();
                // The do-while reads the current row before advancing, so it relies on the cursor
                // already being on the first row.
                if (c.getCount() > 0) {
                    long completed = 0;
                    String content = "";
                    String station = Settings.currentStation;
                    // Every row in this upload that has no group shares this millisecond stamp as
                    // its group, which ties the ungrouped scans of one sync together.
                    String uploadGroup = String.valueOf(System.currentTimeMillis());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    sdf.setTimeZone(TimeZone.getDefault());
                    String formattedDate = sdf.format(Calendar.getInstance().getTime());
                    // The file name is "REFS", the station and the 14-digit time stamp, then
                    // ".TXT".
                    String filename = "REFS" + station + formattedDate + ".TXT";
                    ArrayList<Long> scanIDs = new ArrayList<Long>();
                    do {
                        // Rows whose validity is not VALID stay out of the file and are not
                        // deleted.
                        if (c.getString(c.getColumnIndexOrThrow("validity")).equals(ScannedItem.Validity.VALID.name())) {
                            // The id is parsed as a double and then cast, so a value such as
                            // "12.0" still becomes 12.
                            long scanID = (long) Double.parseDouble(c.getString(c.getColumnIndexOrThrow("_id")));
                            String label = c.getString(c.getColumnIndexOrThrow("label"));
                            String user = c.getString(c.getColumnIndexOrThrow("user"));
                            String location = c.getString(c.getColumnIndex("location"));
                            String status = c.getString(c.getColumnIndex("status"));
                            String group = c.getString(c.getColumnIndex("grp"));
                            if (group.equals("")) group = uploadGroup;
                            String date = c.getString(c.getColumnIndexOrThrow("date"));
                            // Each line is label padded to 50, the date unpadded, status padded to
                            // 10, then location, user and group padded to 20 each.
                            String line = padRight(label, 50) + date + padRight(status, 10) + padRight(location, 20) + padRight(user, 20) + padRight(group, 20) + "\n";
                            content += line;
                            Log.i("PilotScanner", "upload scan: " + completed + ": " + line);
                            scanIDs.add(scanID);
                            completed++;
                        }
                    } while (c.moveToNext());
                    c.close();

                    // With the debug preference set, nothing is queued and no rows are deleted.
                    if (!sp.getBoolean(getString(R.string.debugDisableUploadingBoxPrefStr), false)) {
                        FileUploader.schedule(filename, content, "SendRefsFile");
                        // The uploaded rows are deleted only once their file is queued.
                        db.open();
                        // Only the rows written into the file are deleted; rows that were not
                        // VALID remain for the next sync.
                        for (long scanID : scanIDs) db.deleteScan(scanID);
                        db.close();
                        return "Uploading " + String.valueOf(completed) + " scans";
                    } else return "Uploads disabled";
                } else {
                    c.close();
                    return "No scans to upload";
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Log.i("PilotScanner", "RawScannerActivity: " + errors.toString());
                // Any failure is logged with its stack trace and shown only as "ERROR:".
                return "ERROR:";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The list is reloaded from the table so that uploaded, deleted rows disappear from
            // the screen.
            db.open();
            scannedListAdapter.clear();
            scannedListAdapter.load(RawScannerActivity.this, db.getAllScans(), Settings.SCANNED_ITEM_TYPE_RAW);
            db.close();
            scannedListAdapter.notifyDataSetChanged();
            Toast.makeText(RawScannerActivity.this, result, Toast.LENGTH_LONG).show();
        }
    }
}
