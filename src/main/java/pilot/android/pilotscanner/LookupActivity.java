/*
 * Looks up a shipment from a scanned or typed number and shows its details in collapsible table
 * sections. addScan starts getInfoTask, which checks the label off the main thread and then, by
 * the item's validity, goes on to getInfoTask2, to a selector, or to getInfoTask1, which first
 * builds a summary for each possible match. getInfoTask2 fetches and parses the details XML; init
 * then rebuilds the Table objects, and set fills the views. getInfoTask3 then adds trace notes and
 * dock location scans. The last shown item is saved in the "lookup_table" database on pause and is
 * shown again from its stored XML on resume.
 */
package pilot.android.pilotscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Serves as the touch listener of both scroll views, so that one drag scrolls the detail area both
 * vertically and horizontally.
 */
public class LookupActivity extends ScannerActivity implements View.OnTouchListener {

    HorizontalScrollView horzScrollView;
    ScrollView vertScrollView;

    /**
     * Holds the parsed details of the item on screen. getInfoTask3 fills trace notes and location
     * scans only while this is non-null.
     */
    ScannedItem.ItemDetails details;

    /**
     * Raw screen coordinates of the last touch event, kept so that each move can be turned into a
     * scroll delta.
     */
    float lastX, lastY;
    /**
     * Holds the number of possible matches from the last ambiguous lookup. It is shown in the
     * loading messages of getInfoTask1 and getInfoTask3, and because it is static it keeps its
     * value across activity instances.
     */
    static int itemsfound = 0;

    /**
     * There are eight sections, and init creates all of them again for every display. The first
     * six are filled from ItemDetails, while traceNotes and locationScans are filled by
     * getInfoTask3.
     */
    Table<ScannedItem.BasicsRowItem> basics;
    Table<ScannedItem.CustomerRowItem> customers;
    Table<ScannedItem.LineItemDetailRowItem> items;
    Table<ScannedItem.CommentRowItem> comments;
    Table<ScannedItem.ReferenceRowItem> refItems;
    Table<ScannedItem.TrackingEventRowItem> events;
    Table<ScannedItem.TraceNotesRowItem> traceNotes;
    Table<ScannedItem.LocationScansRowItem> locationScans;

    /**
     * Binds a sorted set of row items to views in one of two modes. In fixed mode, existing rows
     * found by tableRowResIDs are filled in order. In inflated mode, each item gets a new
     * TableRow, made from rowLayoutResID and appended to the TableLayout. Items sit in a TreeSet,
     * so rows follow the row type's natural ordering, and an item that compares equal to one
     * already held is dropped.
     */
    public static class Table <RowType extends ScannedItem.RowItem> {

        Activity activity;
        TreeSet<RowType> rowItems;
        ViewGroup parent;
        TableLayout table;
        int[] tableRowResIDs;
        int[] headerResIDs;
        int rowLayoutResID;
        /**
         * Holds the ids of the TextViews inside one row; the i-th id receives item.get(i), so the
         * order must match the row type's columns.
         */
        int[] rowItemRefIDs;
        /**
         * When true, an empty value hides its cell; when false, the cell stays visible and shows a
         * single space.
         */
        boolean autoHideText;
        boolean autoHideRow;
        /**
         * When true, rows are inflated into table; when false, the fixed rows named by
         * tableRowResIDs are filled.
         */
        boolean autoManage;

        /**
         * Sets up a fixed-row table. Every cell of the first three rows is blanked and hidden
         * here, so tableRowResIDs needs at least three entries, each row must contain every id in
         * rowItemRefIDs, and set needs one row id per item because it fills rows by position.
         */
        public Table(Activity activity, ViewGroup parent, int[] tableRowResIDs, int[] headerResIDs, int itemResID, int[] rowItemRefIDs, boolean hide, boolean autoHideRow) {
            for (int row = 0; row < 3; row ++) {
                ViewGroup r = (ViewGroup) parent.findViewById(tableRowResIDs[row]);
                for (int i = 0; i < rowItemRefIDs.length; i++) {
                    TextView view = (TextView) r.findViewById(rowItemRefIDs[i]);
                    view.setVisibility(View.GONE);
                    view.setText("");
                }
            }

            this.activity = activity;
            this.rowItems = new TreeSet<RowType>();
            this.parent = parent;
            this.tableRowResIDs = tableRowResIDs;
            this.rowLayoutResID = itemResID;
            this.headerResIDs = headerResIDs;
            this.rowItemRefIDs = rowItemRefIDs;
            this.autoHideText = hide;
            this.autoHideRow = autoHideRow;
            autoManage = false;
        }

        /**
         * Sets up an inflated table. Every child except the first, which holds the header row, is
         * removed, so rows from an earlier lookup disappear before set appends new ones. The
         * scrollView passed in is the section whose visibility set toggles.
         */
        public Table(Activity activity, ViewGroup scrollView, TableLayout table, int[] headerResIDs, int itemResID, int[] rowItemRefIDs, boolean hide, boolean autoHideRow) {
            this.activity = activity;
            this.rowItems = new TreeSet<RowType>();
            this.parent = scrollView;
            this.table = table;
            this.rowLayoutResID = itemResID;
            this.rowItemRefIDs = rowItemRefIDs;
            this.headerResIDs = headerResIDs;
            this.autoHideText = hide;
            this.autoHideRow = autoHideRow;
            autoManage = true;
            while (table.getChildCount() > 1) {
                table.removeViewAt(1);
            }
        }

        /**
         * Only collects the item; nothing appears on screen until set is called.
         */
        void add(RowType item) {
            rowItems.add(item);
        }

        /**
         * Applies the lookup font size to each header, then fills one row per item in set order.
         * Rows are removed only by the constructor, so calling set twice on the same inflated
         * table appends its rows twice.
         */
        public void set() {

            for (int i = 0; i < headerResIDs.length; i++) {
                TextView header = (TextView) parent.findViewById(headerResIDs[i]);
                header.setTextAppearance(activity, Settings.lookupFontSize);
            }

            // Advances only in fixed mode, where the count-th item goes into the row named by
            // tableRowResIDs[count].
            int count = 0;
            for (RowType item: rowItems) {

                if (autoManage) {
                    TableRow row = (TableRow) activity.getLayoutInflater().inflate(rowLayoutResID, table, false);
                    fillRow(row, item);
                    table.addView(row);
                } else {
                    fillRow((ViewGroup) parent.findViewById(tableRowResIDs[count]), item);
                    count++;
                }

            }

            // Only inflated tables built with autoHideRow hide their whole section when no item
            // was added, and show it again when one was.
            if (autoHideRow) parent.setVisibility(rowItems.size() == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Writes column i of the item into the i-th TextView, setting the font each time. For
         * example, an empty second column hides its cell in the customers table, which uses
         * autoHideText, but shows " " in every other table.
         */
        private void fillRow(ViewGroup viewGroup, RowType item) {
            for (int i = 0; i < rowItemRefIDs.length; i++) {
                TextView text = (TextView) viewGroup.findViewById(rowItemRefIDs[i]);
                text.setTextAppearance(activity, Settings.lookupFontSize);
                String value = item.get(i);
                if (value.equals("")) {
                    if (autoHideText) text.setVisibility(View.GONE);
                    else {
                        text.setVisibility(View.VISIBLE);
                        text.setText(" ");
                    }
                } else {
                    text.setVisibility(View.VISIBLE);
                    text.setText(value);
                }
            }
        }

    }

    /**
     * The database table has the scanned-item columns plus the lookup columns, which include the
     * "xml" column that LookupScannedItem reads back.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("PilotScanner", "LookupActivity: onCreate");
        super.onCreate(savedInstanceState);

        db = new ScannedListDB(this, "lookup_table", Settings.merge(Settings.SCANNED_ITEM_DB_COLUMN_NAMES, Settings.LOOKUP_ITEM_DB_COLUMN_NAMES));

    }

    @Override
    protected void onResume() {
        super.onResume(R.layout.lookup_input_panel, R.layout.lookup_list_layout);

        // The list adapter is used here only to load the saved items into scannedList; its headers
        // and list view are hidden at the end of onResume.
        scannedListAdapter = new ScannedListAdapter(this, R.layout.raw_scans_list_item, R.layout.raw_scans_list_item, scannedList);
        setListAdapter(scannedListAdapter);

        scannedListAdapter.init(Settings.LOOKUP_LIST_HEADER_IDS, Settings.LOOKUP_LIST_VALUE_IDS, Settings.LOOKUP_HEADER_WIDTH_TEMPLATE, Settings.getFontParams());

        try {
            db.open();
            // The list is cleared before loading, so that each resume does not add the saved items
            // again.
            scannedList.getList().clear();
            Cursor cursor = db.getAllScans();
            scannedListAdapter.load(this, cursor, Settings.SCANNED_ITEM_TYPE_LOOKUP);

            Field[] fields = scannedList.getClass().getDeclaredFields();
            for (Field f : fields) {
                f.setAccessible(true);
            }

            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // When the addScan flag is set, a lookup of the current label text runs at once and the
        // flag is cleared, so it happens once. Otherwise the first saved item is shown again from
        // its stored XML, without refetching the main sections.
        if (Settings.addScan) {
            addScan(null);
            Settings.addScan = false;
        } else if (scannedList.getList().size() > 0) {
            // The cast requires the adapter to have loaded LookupScannedItem entries for the
            // lookup type.
            LookupScannedItem item = (LookupScannedItem) scannedList.get(0);
            try {
                // A parse failure is caught below, so set and getInfoTask3 do not run and the
                // sections stay as they were.
                details = new ScannedItem.ItemDetails(item.xmlData);
                init(details);
                basics.set();
                customers.set();
                items.set();
                comments.set();
                refItems.set();
                events.set();
                // Trace notes and dock scans are fetched off the main thread into the tables that
                // init just recreated, and shown when they arrive.
                new getInfoTask3().execute(item);

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        vertScrollView = (ScrollView) findViewById(R.id.scrollingFrameVert);
        horzScrollView = (HorizontalScrollView) findViewById(R.id.scrollingFrameHorz);
        vertScrollView.setOnTouchListener(this);
        horzScrollView.setOnTouchListener(this);

        // The inherited list headers, list view and sync button are hidden so that only the detail
        // sections show; onPause makes the sync button visible again.
        for (int i = 0; i < scannedListAdapter.headers.length; i ++)
            scannedListAdapter.headers[i].setVisibility(View.GONE);
        getListView().setVisibility(View.GONE);
        header.syncButton.setVisibility(View.GONE);
    }

    /**
     * Each move scrolls by the previous position minus the current one. For example, lastY 500 and
     * a new raw Y of 470 give deltaY 30 and smoothScrollBy(0, 30), so the content follows the
     * finger. Moves return true, so the views do not also scroll on their own, while down and up
     * return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                final float deltaX = lastX - event.getRawX();
                final float deltaY = lastY - event.getRawY();
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Each scroll is posted to the view's own message queue rather than run inside the
                // touch callback.
                vertScrollView.post(new Runnable() {
                    public void run() {
                        vertScrollView.smoothScrollBy(0, (int) deltaY);
                    }
                });
                horzScrollView.post(new Runnable() {
                    public void run() {
                        horzScrollView.smoothScrollBy((int) deltaX, 0);
                    }
                });
                return true;

            case MotionEvent.ACTION_UP:
                lastX = event.getRawX();
                lastY = event.getRawY();
                break;
        }

        return false;
    }

    /**
     * The list is trimmed to its first entry before saving, so only the item at index 0 is stored,
     * which is the one onResume shows again. Save failures are only printed.
     */
    @Override
    public void onPause() {
        header.syncButton.setVisibility(View.VISIBLE);
        super.onPause();
        try {
            while (scannedList.getList().size() > 1) {
                scannedList.getList().remove(1);
            }
            db.open();
            scannedList.save(db);
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left empty, so this screen offers no sync options.
     */
    @Override
    protected void showSyncOptions(String cancelStr, String clearStr, String syncStr) {

    }

    /**
     * Returns false, so long clicks are not consumed and trigger nothing here.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }


    /**
     * Left empty, so lookups are never synced.
     */
    @Override
    protected void syncScans() {

    }

    /**
     * The label argument is ignored; the text is read from labelText. An empty text only shows a
     * toast. Otherwise the list is cleared, so the next successful lookup becomes entry 0. On
     * Honeycomb and later the task runs on the thread pool rather than the default serial
     * executor.
     */
    @Override
    @SuppressLint("NewApi")
    protected void addScan(String label) {
        String scanText = labelText.getText().toString();
        if (scanText == null || scanText.equals("")) {
            Toast.makeText(this, "Please scan or enter a tracking number", Toast.LENGTH_LONG).show();
        } else {
            scannedList.getList().clear();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new getInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scanText);
            } else {
                new getInfoTask().execute(scanText);
            }
        }
    }

    /**
     * This is the first stage of a lookup. It builds the item from the label and, in the
     * background, lets checkForProNumber set its validity. onPostExecute then branches on that
     * state, and the loading dialog is dismissed on every path.
     */
    private class getInfoTask extends AsyncTask<String, Void, Void> {
        AlertDialog dialog;
        LookupScannedItem item;

        @Override
        public void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(LookupActivity.this);
            builder.setMessage("Loading...");
            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... label) {

            // The item is stored in a field so that onPostExecute can read the validity set here;
            // AsyncTask makes such background writes visible on the main thread.
            item = new LookupScannedItem(label[0]);

            Log.i("PilotScanner", "getInfoTask: doInBackground1: label=" + label[0] + ", " + item.validity);

            item.checkForProNumber(this);

            Log.i("PilotScanner", "getInfoTask: doInBackground2: label=" + label[0] + ", " + item.validity);

            Log.i("PilotScanner", "getInfoTask: doInBackground4: label=" + label[0] + ", " + item.validity);

            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            Log.i("PilotScanner", "getInfoTask: onPostExecute: valid=" + item.validity);
            // VALID fetches details at once. MULTIPLE first shows the selector, whose Runnable
            // starts the fetch. MULTIPLE_TBD first builds summaries of each possible match. Any
            // other state only plays a sound.
            if (item.validity == ScannedItem.Validity.VALID) {
                new getInfoTask2().execute(item);
            } else if (item.validity == ScannedItem.Validity.MULTIPLE) {
                showMultiSelector(item, null, new Runnable() {
                    @Override
                    public void run() {
                        new getInfoTask2().execute(item);
                    }
                });
            } else if (item.validity == ScannedItem.Validity.MULTIPLE_TBD) {
                itemsfound = item.potentials.size();
                new getInfoTask1().execute(item);
            } else {
                SoundManager.playSound(2, 1.0f);
            }
            if (dialog != null) dialog.dismiss();
        }
    }

    /**
     * Handles an ambiguous label. It fetches details for every possible pro number and turns each
     * result into a BasicDetails summary of ship date, shipper and consignee. When every match got
     * a summary, it sorts them and marks the item MULTIPLE so the user can choose.
     */
    public class getInfoTask1 extends AsyncTask<LookupScannedItem, Void, ScannedItem.ItemDetails[]> {
        AlertDialog dialog;
        LookupScannedItem item;

        @Override
        public void onPreExecute() {
            Log.i("PilotScanner", "LookupActivity.getInfoTask1.onPreExecute:");
            AlertDialog.Builder builder = new AlertDialog.Builder(LookupActivity.this);
            builder.setMessage("Loading " + itemsfound + " item(s)");
            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected ScannedItem.ItemDetails[] doInBackground(LookupScannedItem... items) {
            item = items[0];
            String[] pros = new String[item.potentials.size()];
            for(int i=0; i<pros.length; i++)
                pros[i] = item.potentials.get(i).proNumber;
            Log.i("PilotScanner", "LookupActivity.getInfoTask1.doInBackground: pro=" + pros[0]);

            // There is one slot per pro number. The whole array becomes null on the first
            // exception, so onPostExecute then builds no summaries.
            ScannedItem.ItemDetails[] details = new ScannedItem.ItemDetails[pros.length];

            try {
                String xml;
                for(int i=0; i<pros.length; i++) {
                    // Up to three tries for non-empty text. Empty text after that fails to parse,
                    // which, like any exception, stops the whole batch.
                    int tries = 0;
                    do {
                        xml = GopWsHelper.getShipmentDetailsFromPro(pros[i]);
                    } while ((xml == null || xml.length() == 0) && ++tries < 3);

                    details[i] = new ScannedItem.ItemDetails(xml);
                }
            } catch (Exception e) {
                e.printStackTrace();
                details = null;
            }

            return details;
        }

        @Override
        public void onPostExecute(ScannedItem.ItemDetails[] details) {
            Log.i("PilotScanner", "LookupActivity.getInfoTask1.onPostExecute:");
            if(details != null) {
                for(int i=0; i<details.length; i++) {
                    // Each field is read in its own try, so a missing basics row or customer
                    // leaves only that field at its default.
                    ScannedItem.BasicDetails basicDetails = new ScannedItem.BasicDetails();
                    try {
                        basicDetails.shipdate = details[i].basics.get(0).shipDate;
                    } catch (Exception e) {
                        /* ignore */
                    }
                    try {
                        // Customer 0 is used as the shipper and customer 1 as the consignee. For
                        // example, address "1 Main St", city "Reno", state "NV" and postal code
                        // "89501" append "1 Main St\nReno, NV 89501", and any null part is
                        // skipped.
                        ScannedItem.CustomerRowItem customer = details[i].customers.get(0);
                        if (customer.address != null)       basicDetails.shipper += customer.address + "\n";
                        if (customer.city != null)          basicDetails.shipper += customer.city + ", ";
                        if (customer.stateProvince != null) basicDetails.shipper += customer.stateProvince + " ";
                        if (customer.postalCode != null)    basicDetails.shipper += customer.postalCode;
                    } catch (Exception e) {
                        /* ignore */
                    }
                    try {
                        ScannedItem.CustomerRowItem customer = details[i].customers.get(1);
                        if (customer.address != null)       basicDetails.consignee += customer.address + "\n";
                        if (customer.city != null)          basicDetails.consignee += customer.city + ", ";
                        if (customer.stateProvince != null) basicDetails.consignee += customer.stateProvince + " ";
                        if (customer.postalCode != null)    basicDetails.consignee += customer.postalCode;
                    } catch (Exception e) {
                        /* ignore */
                    }

                    item.basicDetails.add(basicDetails);
                }
                Log.i("PilotScanner", "ScannedItem: getDetailsTask: onPostExecute: basicDetails.size="
                        +item.basicDetails.size());
                // The count matches only when one summary was added for each possible match.
                // Otherwise, or when details was null, validity stays MULTIPLE_TBD and the branch
                // below plays the sound.
                if(item.basicDetails.size() == item.potentials.size()) {
                    Collections.sort(item.basicDetails);
                    item.validity = ScannedItem.Validity.MULTIPLE;
                    Log.i("PilotScanner", "ScannedItem: getDetailsTask: onPostExecute: basicDetails.size="
                            + item.basicDetails.size());
                }
            }

            if (item.validity == ScannedItem.Validity.VALID) {
                new getInfoTask2().execute(item);
            } else if (item.validity == ScannedItem.Validity.MULTIPLE) {
                showMultiSelector(item, null, new Runnable() {
                    @Override
                    public void run() {
                        new getInfoTask2().execute(item);
                    }
                });
            } else {
                SoundManager.playSound(2, 1.0f);
            }
            if (dialog != null) dialog.dismiss();
        }
    }

    /**
     * Fetches the details XML for a VALID item, or for a chosen MULTIPLE_VALID one. It parses the
     * XML, rebuilds and fills the six main sections, records the item in scannedList, and then
     * starts getInfoTask3.
     */
    public class getInfoTask2 extends AsyncTask<LookupScannedItem, Void, Void> {
        AlertDialog dialog;
        LookupScannedItem item;

        @Override
        public void onPreExecute() {
            Log.i("PilotScanner", "LookupActivity.getInfoTask2.onPreExecute:");
            AlertDialog.Builder builder = new AlertDialog.Builder(LookupActivity.this);
                builder.setMessage("Loading item");
            dialog = builder.create();
            dialog.show();

        }

        @Override
        protected Void doInBackground(LookupScannedItem... items) {
            Log.i("PilotScanner", "LookupActivity.getInfoTask2.doInBackground:");
            item = items[0];

            try {
                // For any other state, xmlData is left unchanged and nothing is fetched.
                if (item.validity == ScannedItem.Validity.VALID || item.validity == ScannedItem.Validity.MULTIPLE_VALID) {
                    // Up to three tries, as in getInfoTask1. An exception leaves xmlData unset,
                    // and the parse below then fails or finds nothing.
                    int tries = 0;
                    do {
                        item.xmlData = GopWsHelper.getShipmentDetailsFromPro(String.valueOf(item.proNumber));
                    } while ((item.xmlData == null || item.xmlData.length() == 0) && ++tries < 3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            Log.i("PilotScanner", "LookupActivity.getInfoTask2.onPostExecute:");
            try {
                // The item is added to scannedList only after parsing and every set call succeed,
                // so a failed parse leaves it out of what onPause saves.
                if (item.validity == ScannedItem.Validity.VALID || item.validity == ScannedItem.Validity.MULTIPLE_VALID) {
                    details = new ScannedItem.ItemDetails(item.xmlData);
                    init(details);
                    basics.set();
                    customers.set();
                    items.set();
                    comments.set();
                    refItems.set();
                    events.set();
                    scannedList.add(item);
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // getInfoTask3 starts for these states whether or not parsing succeeded; its table
            // update depends only on details being non-null.
            if (item.validity == ScannedItem.Validity.VALID || item.validity == ScannedItem.Validity.MULTIPLE_VALID) {
                new getInfoTask3().execute(item);

            } else if (item.validity == ScannedItem.Validity.MULTIPLE) {
                showMultiSelector(item, null, new Runnable() {
                    @Override
                    public void run() {
                        new getInfoTask3().execute(item);
                    }
                });
            } else {
                SoundManager.playSound(2, 1.0f);
            }
            if (dialog != null) dialog.dismiss();
        }
    }

    /**
     * The final stage. Both web calls run in the background and add rows to the traceNotes and
     * locationScans tables that init created. After that, set shows them, the dialog is dismissed
     * and the on-screen keyboard is hidden.
     */
    public class getInfoTask3 extends AsyncTask<LookupScannedItem, Void, Void> {
        AlertDialog dialog;
        LookupScannedItem item;

        @Override
        public void onPreExecute() {
            Log.i("PilotScanner", "LookupActivity.getInfoTask3.onPreExecute:");
            AlertDialog.Builder builder = new AlertDialog.Builder(LookupActivity.this);
            builder.setMessage("Loading " + itemsfound + " item(s)");
            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected Void doInBackground(LookupScannedItem... items) {
            item = items[0];
            traceNotesWebServiceCall(String.valueOf(item.proNumber));
            dockLocationsAllWebServiceCall(String.valueOf(item.proNumber));
            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            if (details != null) {
                Log.i("PilotScanner", "LookupActivity.getInfoTask3.onPostExecute: ");
                traceNotes.set();
                locationScans.set();
            }
            if (dialog != null) dialog.dismiss();
            mKeyboardView.hideKeyboard();
        }
    }

    /**
     * Creates fresh Table objects for all eight sections; their constructors drop the old inflated
     * rows and blank the three fixed customer rows. Customers uses fixed rows with empty cells
     * hidden. Basics never hides its section, while the other six hide theirs when empty. With
     * null details every section is emptied, and callers must call set afterwards.
     */
    public void init(ScannedItem.ItemDetails details) {
        basics = new Table<ScannedItem.BasicsRowItem>(this, (ViewGroup) findViewById(R.id.lookupBasicsScrollView), (TableLayout) findViewById(R.id.lookupBasicsTable), Settings.LOOKUP_BASICS_ROW_HEADER_IDS, R.layout.lookup_basics_layout, Settings.LOOKUP_BASICS_ROW_ITEMS_IDS, false, false);
        customers = new Table<ScannedItem.CustomerRowItem>(this, (ViewGroup) findViewById(R.id.lookupNameAddressScrollView), Settings.LOOKUP_CUSTOMERS_TABLE_ROW_IDS, Settings.LOOKUP_CUSTOMERS_ROW_HEADER_IDS, R.layout.lookup_customer_layout, Settings.LOOKUP_CUSTOMERS_ROW_ITEMS_IDS, true, false);
        items = new Table<ScannedItem.LineItemDetailRowItem>(this, (ViewGroup) findViewById(R.id.lookupPiecesScrollView), (TableLayout) findViewById(R.id.lookupPiecesTable), Settings.LOOKUP_PIECES_ROW_HEADER_IDS, R.layout.lookup_line_item_layout, Settings.LOOKUP_PIECES_ROW_ITEMS_IDS, false, true);
        comments = new Table<ScannedItem.CommentRowItem>(this, (ViewGroup) findViewById(R.id.lookupCommentsScrollView), (TableLayout) findViewById(R.id.lookupCommentsTable), Settings.LOOKUP_COMMENTS_ROW_HEADER_IDS, R.layout.lookup_comment_line_layout, Settings.LOOKUP_COMMENTS_ROW_ITEMS_IDS, false, true);
        refItems = new Table<ScannedItem.ReferenceRowItem>(this, (ViewGroup) findViewById(R.id.lookupReferencesScrollView), (TableLayout) findViewById(R.id.lookupReferencesTable), Settings.LOOKUP_REFERENCES_ROW_HEADER_IDS, R.layout.lookup_ref_line_layout, Settings.LOOKUP_REFERENCES_ROW_ITEMS_IDS, false, true);
        events = new Table<ScannedItem.TrackingEventRowItem>(this, (ViewGroup) findViewById(R.id.lookupEventsScrollView), (TableLayout) findViewById(R.id.loopupEventsTable), Settings.LOOKUP_EVENTS_ROW_HEADER_IDS, R.layout.lookup_event_line_layout, Settings.LOOKUP_EVENTS_ROW_ITEMS_IDS, false, true);
        traceNotes = new Table<ScannedItem.TraceNotesRowItem>(this, (ViewGroup) findViewById(R.id.lookupTraceNotesScrollView), (TableLayout) findViewById(R.id.lookupTraceNotesTable), Settings.LOOKUP_TRACENOTES_ROW_HEADER_IDS, R.layout.lookup_trace_notes_layout, Settings.LOOKUP_TRACENOTES_ROW_ITEMS_IDS, false, true);
        locationScans = new Table<ScannedItem.LocationScansRowItem>(this, (ViewGroup) findViewById(R.id.lookupLocationScansScrollView), (TableLayout) findViewById(R.id.lookupLocationScansTable), Settings.LOOKUP_LOCATIONSCANS_ROW_HEADER_IDS, R.layout.lookup_location_scans_layout, Settings.LOOKUP_LOCATIONSCANS_ROW_ITEMS_IDS, false, true);

        if (details != null) {
            for (ScannedItem.BasicsRowItem item : details.basics)      basics.add(item);
            for (ScannedItem.CustomerRowItem item : details.customers) customers.add(item);
            for (ScannedItem.LineItemDetailRowItem item : details.items)    items.add(item);
            for (ScannedItem.CommentRowItem item : details.comments)   comments.add(item);
            for (ScannedItem.ReferenceRowItem item : details.refItems)   refItems.add(item);
            for (ScannedItem.TrackingEventRowItem item : details.events)     events.add(item);

        }
    }

    /**
     * Toggles the section that belongs to the clicked header. For example, a header tagged
     * "eventsHeader" gives the prefix "events", and the sibling of the header's row tagged
     * "events" is shown or hidden. The header's style and its row's background change to match.
     * The tag must contain "Header", and v must be a TextView whose parent and grandparent are
     * LinearLayouts.
     */
    public void expand_item(View v){
        String item = String.valueOf(v.getTag());
        item = item.substring(0, item.indexOf("Header"));

        LinearLayout row = (LinearLayout) v.getParent();

        LinearLayout group = (LinearLayout) v.getParent().getParent();

        int size = group.getChildCount();

        // toggle the section whose tag matches the header's tag prefix
        for (int i = 0; i < size; i++) {
            View child = group.getChildAt(i);

            if (item.equals(child.getTag())) {
                if (child.getVisibility() == View.VISIBLE) {
                        child.setVisibility(View.GONE);
                    TextViewCompat.setTextAppearance((TextView) v, R.style.HeaderFontStyle);
                    row.setBackgroundColor(0x22222222);
                } else {
                    child.setVisibility(View.VISIBLE);
                    TextViewCompat.setTextAppearance((TextView) v, R.style.ActiveHeaderFontStyle);
                    row.setBackgroundColor(Color.WHITE);
                }
            }
        }
    }


    /**
     * Parses a string into a DOM document with DOCTYPE declarations turned off. If the parser does
     * not support that feature, setFeature throws, the exception is ignored, and parsing goes on
     * without it.
     */
    private static Document toXmlDocument(String str) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser does not support this feature
        }
        DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
        return docBuilder.parse(new InputSource(new StringReader(str)));

    }

    /**
     * Runs on getInfoTask3's background thread. Each NOTES element becomes one trace-notes row;
     * its NOTE22, USER22, DATE22 and TIME22 children fill the row, other children are ignored, and
     * a missing child leaves that field at its default. Any exception, from the call or from
     * parsing, stops the loop but keeps the rows already added.
     */
    private void traceNotesWebServiceCall(String trackingNumber) {
        String result = GopWsHelper.getShipmentTraceNotes(trackingNumber);

        try {
            Document doc = toXmlDocument(result);
            NodeList nodes = doc.getElementsByTagName("NOTES");
            for (int j = 0; j < nodes.getLength(); j++) {
                ScannedItem.TraceNotesRowItem item = new ScannedItem.TraceNotesRowItem();

                NodeList list = nodes.item(j).getChildNodes();
                for (int i = 0; i < list.getLength(); i++) {
                    String nodeName = list.item(i).getNodeName();
                    switch (nodeName) {
                        case "NOTE22":
                            item.notes = list.item(i).getTextContent();
                            break;
                        case "USER22":
                            item.user = list.item(i).getTextContent();
                            break;
                        case "DATE22":
                            item.date = list.item(i).getTextContent();
                            break;
                        case "TIME22":
                            item.time = list.item(i).getTextContent();
                            break;
                    }
                }
                traceNotes.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * A result shorter than two characters gives a single "No Details Found" row. Otherwise each
     * comma-separated part becomes a trimmed row, so "A1, B2,C3" gives "A1", "B2" and "C3". Any
     * exception, including a null result, is only printed.
     */
    private void dockLocationsAllWebServiceCall(String trackingNumber) {

        try {

            String result = GopWsHelper.getDockLocationScansAllByPro(trackingNumber);
            if (result.length() < 2) {
                ScannedItem.LocationScansRowItem item = new ScannedItem.LocationScansRowItem();
                item.locationScan = "No Details Found";
                locationScans.add(item);

            } else {

                String scans[] = result.split(",");

                for (int i = 0; i < scans.length; i++) {
                    ScannedItem.LocationScansRowItem item = new ScannedItem.LocationScansRowItem();
                    item.locationScan = scans[i].trim();
                    locationScans.add(item);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A ScannedItem that keeps the raw details XML. Storing it lets onResume show a saved lookup
     * again by parsing it, with no refetch for the main sections.
     */
    public static class LookupScannedItem extends ScannedItem {

        String xmlData;
        public LookupScannedItem(String carrierLabel) {
            setLabel(carrierLabel, "", "");
        }

        /**
         * Reads the "xml" column and passes the same cursor row to setLabel.
         */
        public LookupScannedItem(Cursor cursor) {
            xmlData = cursor.getString(cursor.getColumnIndex("xml"));
            setLabel(cursor);
        }

        /**
         * Never reports equality with any item.
         */
        @Override
        public boolean equals(ScannedItem other) {
            return false;
        }

        /**
         * xmlData is written as the last value after the base values, in the same order as the
         * column list merged in onCreate.
         */
        @Override
        public void save(ScannedListDB db) {
            String[] values = Settings.merge(super.getSaveValues(), new String[] {xmlData});
            db.insertScan(values);
        }

        /**
         * Deletes by label, doubling single quotes so that a label like O'Neil becomes 'O''Neil'
         * in the where clause. The merged values are used only for the log line.
         */
        @Override
        public void delete(ScannedListDB db) {
            String[] values = Settings.merge(super.getSaveValues(), new String[] {});
            String where = "label='" + label.replace("'", "''") + "'";
            db.deleteScan(where);
            Log.i("PilotScanner", "LookupScannedItem: item saved: " + Settings.logString(values));
        }

        /**
         * Every column shows empty text.
         */
        @Override
        public String getViewData(int index) {
            return "";
        }

        @Override
        public Runnable getMultiSelectedRunnable() {
            return null;
        }

        @Override
        public String getMode() {
            return "Lookup";
        }

        /**
         * Returns three empty strings.
         */
        @Override
        public String[] get3Params() {
            return new String[] {"", "", ""};
        }
    }

}
