/*
 * Runs a three-stage asset check-in: a scanned HAWB label creates a server session under the
 * chosen log status, the user picks one of the session's assets and starts it, then scans each
 * piece barcode until every piece is marked, after which the piece results are uploaded. The
 * stage, session ID, asset ID, asset list and checklists are kept in shared preferences, and the
 * piece list is kept in a ScannedListDB table; onResume restores them and saveData writes them
 * back after almost every change. Each SOAP call runs in an AsyncTask inner class that fetches or
 * parses in the background and changes the activity's shared lists in onPostExecute on the UI
 * thread. CreateSessionTask chains into GetAssetListTask, startCheckIn starts GetScansListTask and
 * GetCheckListTask, and stopCheckIn starts UploadScanTask. A passed upload returns to the asset
 * stage, which starts UploadSessionTask once every asset is done.
 */
package pilot.android.pilotscanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the inherited sp, db, labelText, header, scannedList and scannedListAdapter
 * members, and routes each entered label through the addScan override according to the current
 * stage.
 */
public class AssetCheckinActivity extends ScannerActivity {

    /**
     * These values are saved as an int under ASSET_CHECKIN_STAGE_I_SP, so changing them would make
     * a saved stage mean something else after a restart.
     */
    private static final int STAGE_SESSION = 0;
    private static final int STAGE_ASSET = 1;
    private static final int STAGE_PIECE = 2;

    /**
     * Null means no session is open. CreateSessionTask sets it and cancelSession clears it, and
     * onResume trusts the saved stage and asset only while it is non-null.
     */
    private String sessionID;
    /**
     * ID of the asset being checked in. startCheckIn sets it and cancelAsset and cancelSession
     * clear it. UploadScanTask sends it, and the tasks use it to find the matching entry in assets
     * when they change its status.
     */
    private String assetID;

    /**
     * Changed only through setStage, apart from the restore in onResume, so the visible widgets
     * and hints match the stage.
     */
    private int stage = STAGE_SESSION;

    /**
     * Shown only in STAGE_SESSION. Its selected text is sent as the log status when a HAWB is
     * scanned.
     */
    private Spinner statusDropdown;
    private ArrayAdapter<String> statusAdapter;

    /**
     * assetAdapter is built over this same list object, so after onResume it is changed only in
     * place (clear, add, addAll) and then followed by notifyDataSetChanged. Swapping in a new list
     * would leave the dropdown showing the old one.
     */
    List<Asset> assets = new ArrayList<Asset>();
    /**
     * Replaced by GetCheckListTask and read by isChecklistExist to decide whether a scanned piece
     * opens the checklist screen.
     */
    List<Checklist> checklists = new ArrayList<Checklist>();
    AssetAdapter assetAdapter;

    /**
     * Disabled while an asset's check-in is running, so the asset cannot change under a started
     * scan list.
     */
    private Spinner assetDropdown;
    /**
     * Holds the per-stage tip that setStage writes.
     */
    private TextView tvGuide;
    private Button startButton;

    /**
     * Opens the session options dialog, which offers complete, cancel asset, cancel session and
     * back.
     */
    private Button optionsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("PilotScanner", "AssetCheckinActivity: onCreate");
        super.onCreate(savedInstanceState);
        // The column list is the common scanned-item columns followed by the asset check-in
        // columns. AssetScanItem.save inserts values in that same order (base values, then scanid,
        // code, desc, barcode, scanned), so the two must stay aligned.
        db = new ScannedListDB(this, "asset_checkin_table", Settings.merge(Settings.SCANNED_ITEM_DB_COLUMN_NAMES, Settings.ASSET_CHECKIN_ITEM_DB_COLUMN_NAMES));
    }

    @Override
    protected void onResume() {
        // The parent sets up the shared views from these two layouts. This call must come before
        // anything below that uses header, labelText or findViewById.
        super.onResume(R.layout.asset_checkin_input_panel, R.layout.asset_checkin_list_layout);
        Log.i("PilotScanner", "AssetCheckinActivity: onResume");
        // -------------------------------------------------SYNC BUTTON-------------------------------------------------
        header.syncButton.setVisibility(View.GONE);
        // A stored session ID means a check-in was in progress, so the saved asset and stage are
        // restored. For example, a saved stage of STAGE_PIECE with no asset ID drops back to
        // STAGE_ASSET, so piece scanning never runs without an asset.
        sessionID = sp.getString("ASSET_CHECKIN_SESSION_ID_I_SP", null);
        if (sessionID != null) {
            assetID = sp.getString("ASSET_CHECKIN_ASSET_ID_I_SP", null);
            stage = sp.getInt("ASSET_CHECKIN_STAGE_I_SP", STAGE_SESSION);
            if (assetID == null && stage == STAGE_PIECE)
                stage = STAGE_ASSET;
        }
        else {
            // With no open session, the HAWB field is prefilled from the "pro" intent extra.
            // UploadSessionTask removes that extra, so a later resume does not refill it.
            stage = STAGE_SESSION; assetID = null;
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                labelText.setText(extras.getString("pro"));
        }
        // Each stored string is in Asset.export form. parse leaves any missing trailing fields
        // null instead of failing.
        List<String> assetlist = getStringList(sp, "ASSET_CHECKIN_ASSETS_SS_SP");
        assets = new LinkedList<Asset>();
        for (String str : assetlist)
            assets.add(Asset.parse(str));
        // Checklists are restored the same way, from strings in Checklist.export form.
        List<String> checklistlist = getStringList(sp, "ASSET_CHECKIN_CHECKLISTS_SS_SP");
        checklists = new LinkedList<Checklist>();
        for (String str : checklistlist)
            checklists.add(Checklist.parse(str));
        // Spinner
        Settings.assetStatusList.clear();
        Settings.assetStatusList.addAll(Settings.ASSET_STATUS_STRINGS);
        statusDropdown = (Spinner) findViewById(R.id.inputLogStatusDropdown);
        statusDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
        statusAdapter = new ArrayAdapter<String>(this, Settings.dropdownFontLayout, Settings.assetStatusList);
        statusDropdown.setAdapter(statusAdapter);
        // Restores the last chosen status by its text, with the first status in the list as the
        // default.
        statusDropdown.setSelection(Settings.assetStatusList.indexOf(sp.getString("CURRENT_STATUS_STATUS_S_SP", Settings.assetStatusList.get(0))));

        Log.i("PilotScanner", "AssetCheckinActivity: sessionID:" + sessionID);
        Log.i("PilotScanner", "AssetCheckinActivity: assetID:" + assetID);
        Log.i("PilotScanner", "AssetCheckinActivity: stage:" + stage);

        // ---------------------------------------------LIST----------------------------------------------
        scannedListAdapter = new ScannedListAdapter(this, R.layout.asset_checkin_list_item, R.layout.asset_checkin_list_item, scannedList);
        setListAdapter(scannedListAdapter);
        scannedListAdapter.init(Settings.ASSET_CHECKIN_LIST_HEADER_IDS, Settings.ASSET_CHECKIN_LIST_VALUE_IDS, Settings.ASSET_CHECKIN_HEADER_WIDTH_TEMPLATE, Settings.getFontParams());
        // Long clicks open the Missing/Damaged dialog in onItemLongClick.
        getListView().setOnItemLongClickListener(this);
        getListView().setOnItemClickListener(this);
        scannedListAdapter.setDB(db);
        // ---------------------------------------------LIST END----------------------------------------------
        // ---------------------------------------------DROP DOWN----------------------------------------------
        assetDropdown = (Spinner) findViewById(R.id.inputHawbDropdown);
        assetDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
        // With no assets, a placeholder is added whose toString reads "[NO ASSETS]". Its null
        // AssetID makes the start button reject it.
        if (assets.size() == 0) {
            Asset asset = new Asset();    asset.serialnum = "[NO";    asset.status = "ASSETS]";    assets.add(asset);
        }
        assetAdapter = new AssetAdapter(this, Settings.dropdownFontLayout, assets);
        assetDropdown.setAdapter(assetAdapter);
        assetDropdown.setSelection(0, true);
        // Reselects the asset that was being checked in. If several entries share the ID, the last
        // one found stays selected.
        if (assetID != null)
            for (Asset asset : assets) {
                Log.i("PilotScanner", "*** AssetCheckinActivity.onResume: asset: " + asset.export());
                if (asset != null && asset.AssetID != null && asset.AssetID.equals(assetID))
                    assetDropdown.setSelection(assetAdapter.getPosition(asset), true);
            }
        // ---------------------------------------------DROP DOWN END----------------------------------------------
        try {    db.open();    Log.i("PilotScanner", "*** AssetCheckinActivity.onResume: db.open");
            scannedList.getList().clear();
            scannedListAdapter.load(this, db.getAllScans(), Settings.SCANNED_ITEM_TYPE_ASSET_CHECKIN);
            db.close();    Log.i("PilotScanner", "*** AssetCheckinActivity.onResume: db.close");
        } catch (Exception e) {    e.printStackTrace();        }
        // Redraws the list after the reload, even when the load failed.
        scannedListAdapter.notifyDataSetChanged();

        optionsButton = (Button) findViewById(R.id.inputSessionOptionsButton);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View view = getLayoutInflater().inflate(R.layout.asset_checkin_options_menu, null);
                // Not cancelable, so only the buttons close the options dialog.
                final Dialog dialog = new AlertDialog.Builder(AssetCheckinActivity.this).setCancelable(false).setView(view).create();
                view.findViewById(R.id.optionsComplete).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Starts the session upload. UploadSessionTask returns "Not Done" on its
                        // own if any asset is unfinished, so this button needs no check of its
                        // own.
                        new UploadSessionTask(AssetCheckinActivity.this).execute();
                        if (dialog != null)    dialog.dismiss();
                    }
                });
                view.findViewById(R.id.optionsCancelAsset).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A confirmation dialog is shown and the options dialog is then dismissed,
                        // so the confirmation stands alone. Inside its handlers, dialog is the
                        // confirmation's own DialogInterface, not the options dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(AssetCheckinActivity.this);
                        builder.setMessage("Confirm");
                        builder.setNeutralButton("Back", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null)    dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("Cancel Asset", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancelAsset clears the piece list and returns to STAGE_ASSET,
                                // but the session and its assets stay.
                                cancelAsset();
                                if (dialog != null)    dialog.dismiss();
                            }
                        });
                        builder.create().show();

                        if (dialog != null)    dialog.dismiss();
                    }
                });
                view.findViewById(R.id.optionsCancelSession).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AssetCheckinActivity.this);
                        builder.setMessage("Confirm");
                        builder.setNeutralButton("Back", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null)    dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("Cancel Session", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // cancelSession clears the session, assets, checklists and pieces
                                // and returns to STAGE_SESSION.
                                cancelSession();
                                if (dialog != null)    dialog.dismiss();
                            }
                        });
                        builder.create().show();

                        if (dialog != null)    dialog.dismiss();
                    }
                });
                //create back btn
                view.findViewById(R.id.optionsBack).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (dialog != null)    dialog.dismiss();
                    }
                });
                //show dialog
                dialog.show();
            }
        });

        startButton = (Button) findViewById(R.id.inputAssetOptionsButton);
        // What the button does depends on the stage. In STAGE_SESSION no case matches, so the
        // press does nothing while the button reads "-----".
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (stage) {
                    case STAGE_ASSET:
                        // Both the "[NO ASSETS]" and "[SELECT ASSET]" placeholders have a null
                        // AssetID, so neither can be started.
                        if (((Asset) assetDropdown.getSelectedItem()).AssetID == null) {
                            Toast.makeText(AssetCheckinActivity.this, "Please select an asset from the dropdown list", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // startCheckIn captures the selected asset and starts the fetches before
                        // the stage changes to piece scanning.
                        startCheckIn();
                        setStage(STAGE_PIECE);
                        break;
                    case STAGE_PIECE:
                        // stopCheckIn checks every piece before it uploads. The stage does not
                        // change here; UploadScanTask moves back to STAGE_ASSET only after a
                        // passed upload.
                        stopCheckIn();
                        break;
                }
            }
        });
        // tvGuide must be found before setStage, which writes to it.
        tvGuide = (TextView)findViewById(R.id.guideText);
        // Applies the restored stage to the widgets. In STAGE_ASSET this may start a session
        // upload at once if every asset is already done.
        setStage(stage);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("PilotScanner", "AssetCheckinActivity: onPause");
        Log.i("PilotScanner", "AssetCheckinActivity: sessionID:" + sessionID);
        Log.i("PilotScanner", "AssetCheckinActivity: assetID:" + assetID);
        Log.i("PilotScanner", "AssetCheckinActivity: stage:" + stage);
        // State is saved before the adapter is cancelled, so the current piece list reaches the
        // database.
        saveData();
        scannedListAdapter.cancel();
    }


    /**
     * Writes the stage, session ID, asset ID, asset list and checklists to preferences, then
     * rewrites the piece table. A failure at any step is only logged, so later steps in the same
     * call are skipped.
     */
    private void saveData() {
        try {
            SharedPreferences.Editor e = sp.edit();
            e.putInt("ASSET_CHECKIN_STAGE_I_SP", stage);
            e.putString("ASSET_CHECKIN_SESSION_ID_I_SP", sessionID);
            e.putString("ASSET_CHECKIN_ASSET_ID_I_SP", assetID);
            // Each asset becomes one semicolon-joined string. Field values must not contain ';',
            // because Asset.parse splits on it.
            LinkedList<String> assetslist = new LinkedList<String>(); for (Asset asset : assets)    assetslist.add(asset.export());
            putStringList(e, "ASSET_CHECKIN_ASSETS_SS_SP", assetslist);
            e.commit();

            LinkedList<String> checklistlist = new LinkedList<String>(); for (Checklist chk : checklists)    checklistlist.add(chk.export());
            putStringList(e, "ASSET_CHECKIN_CHECKLISTS_SS_SP", checklistlist);
            e.commit();

            // The table is opened only for this write and closed right after. onResume and
            // UploadScanTask open it the same way.
            db.open();    Log.i("PilotScanner", "*** AssetCheckinActivity.onPause: db.open(" + db.tableName + ")");
            scannedList.save(db);
            db.close();    Log.i("PilotScanner", "*** AssetCheckinActivity.onPause: db.close(" + db.tableName + ")");
        } catch(Exception e) {
            Log.e("AssetCheckinActivity", e.toString());
        }
    }


    /**
     * Locks the dropdown and records the selected asset. It then starts two tasks with the same
     * session and asset IDs: one replaces the piece list and the other replaces the checklists.
     */
    private void startCheckIn() {
        assetDropdown.setEnabled(false);
        Asset asset = (Asset) assetDropdown.getSelectedItem();
        startButton.setText("Done");
        assetID = asset.AssetID;
        new GetScansListTask(this).execute(sessionID, asset.AssetID);
        new GetCheckListTask(this).execute(sessionID, asset.AssetID);
        // Saves at once so the new asset ID survives a pause before the fetches finish.
        saveData();
    }

    /**
     * A check-in counts as finished only when every piece has a non-empty scanned value. Pieces
     * fetched from the server start with "", and scanning, Missing or Damaged fills it in. For
     * example, with three pieces of which one is still "", a toast is shown and nothing is
     * uploaded. An empty list counts as finished.
     */
    private void stopCheckIn() {
        boolean finished = true;
        ArrayList<ScannedItem> list = scannedList.getList();
        for (ScannedItem item : list) {
            AssetScanItem asi = (AssetScanItem) item;
            if (asi.scanned.equals(""))
                finished = false;
        }
        // Unlocks the dropdown and starts UploadScanTask. That task marks the asset Done and
        // changes the stage only when the server passes every record.
        if (finished) {
            assetDropdown.setEnabled(true);
            startButton.setText("Start");
            new UploadScanTask(this).execute();
        }
        else
            Toast.makeText(this, "Asset is not done, use [Options] to cancel current session.", Toast.LENGTH_LONG).show();
        saveData();
    }

    /**
     * Drops the pieces of the current asset without uploading them. The asset's status stays as it
     * was, so it can be started again.
     */
    private void cancelAsset() {
        assetDropdown.setEnabled(true);
        assetID = null;
        scannedListAdapter.clear();
        setStage(STAGE_ASSET);
        saveData();
    }

    /**
     * Resets to a blank session. The placeholder is added back and the adapter notified in place,
     * because assetAdapter holds this same list.
     */
    private void cancelSession() {
        assetDropdown.setEnabled(true);
        sessionID = null;
        assetID = null;
        assets.clear();
        Asset asset = new Asset();    asset.serialnum = "[NO";    asset.status = "ASSETS]";    assets.add(asset);
        assetAdapter.notifyDataSetChanged();
        checklists.clear();
        scannedListAdapter.clear();
        setStage(STAGE_SESSION);
        saveData();
    }

    /**
     * Stores the stage and sets the status dropdown, input hint, button text and tip to match it.
     */
    private void setStage(int newStage) {
        Log.i("PilotScanner", "AssetCheckinActivity: setState: oldStage:" + stage + "; newStage:" + newStage);
        stage = newStage;
        switch (stage) {
            // Only this stage shows the status dropdown, because the status is sent only with the
            // HAWB when the session is created.
            case STAGE_SESSION:
                statusDropdown.setVisibility(View.VISIBLE);
                labelText.setHint(" Enter HAWB");
                startButton.setText("-----");
                tvGuide.setText("Tip: Choose status and scan HAWB barcode to get Assets");
                break;
            // In this stage a scanned label is ignored by addScan, and the user works through the
            // dropdown and the start button.
            case STAGE_ASSET:
                statusDropdown.setVisibility(View.GONE);
                // The session counts as complete when every asset with a non-null status reads
                // "Done" or "ASSET]", which is the "[SELECT ASSET]" placeholder's status. For
                // example, the placeholder, asset A "Done" and asset B "Open" give not done. The
                // "[NO ASSETS]" placeholder has status "ASSETS]", so it also reads not done.
                boolean done = true;
                for (Asset asset : assets)
                    if (asset.status != null && !asset.status.equals("Done") && !asset.status.equals("ASSET]"))
                        done = false;
                // When all assets are done, the session upload starts automatically, and its
                // result decides whether the session is reset.
                if (done) {
                    labelText.setHint(" Enter HAWB");
                    startButton.setText("Start");
                    new UploadSessionTask(this).execute();
                }
                else {
                    labelText.setHint(" Enter HAWB");
                    startButton.setText("Start");
                    tvGuide.setText("Tip: Select Asset from dropdown then click [Start]");
                }
                break;
            // Labels scanned in this stage go to processLabel and are matched against the piece
            // list.
            case STAGE_PIECE:
                statusDropdown.setVisibility(View.GONE);
                labelText.setHint(" Enter Piece");
                startButton.setText("Done");
                tvGuide.setText("Tip: Scan all Piece barcodes then click [Done]");
                break;
        }
    }

    /**
     * Returns true when at least one checklist has this piece code. It checks the whole list and
     * does not stop at the first match.
     */
    private boolean isChecklistExist(String piececode) {
        boolean result = false;
        for (Checklist chk : checklists)
            if (chk.piececode.equals(piececode))
                result = true;
        return result;
    }
    private void processHawb(String hawb, String logstatus) {
        // a 10-character label is cut to its first 9 characters
        if (hawb.length() == 10)
            hawb = hawb.substring(0, 9);
        Log.i("PilotScanner", "AssetCheckinActivity: processHawb: hawb:" + hawb);
        // The argument order must match CreateSessionTask, which reads label, device ID, station
        // and log status as args[0] to args[3]. The current user is passed as the device ID.
        new CreateSessionTask(this).execute(hawb, Settings.currentUser, Settings.currentStation, logstatus);
    }
    /**
     * Marks every piece whose barcode equals the label as "Scanned" with the current UTC time. The
     * loop does not stop at the first match, so duplicate barcodes are all marked, and each one
     * with a checklist opens its own checklist screen.
     */
    private void processLabel(String label) {
        ArrayList<ScannedItem> list = scannedList.getList();
        boolean isFound = false;
        for (ScannedItem item : list) {
            AssetScanItem scan = (AssetScanItem) item;
            if (scan.barcode != null && scan.barcode.equals(label)) {
                isFound = true;
                scan.scanned = "Scanned";
                scan.date = Settings.getDateNowUTCReadable();
                // The checklist screen gets the checklists in their saved export form from
                // preferences. GetCheckListTask saves them on completion, so these are the ones
                // fetched for this asset.
                if (isChecklistExist(scan.code)) {
                    // Looks up the serial number of the current asset to show on the checklist
                    // screen. It stays "" if no entry has that ID.
                    String assetname = "";
                    for (Asset asset : assets)
                        if (asset != null && asset.AssetID != null && asset.AssetID.equals(assetID))
                            assetname = asset.serialnum;
                    Intent i = new Intent(this, AssetCheckinChecklistActivity.class);
                    i.putExtra("checklists", (ArrayList<String>) getStringList(sp, "ASSET_CHECKIN_CHECKLISTS_SS_SP"));
                    i.putExtra("pieceCode", scan.code);
                    i.putExtra("assetName", assetname);
                    i.putExtra("pieceName", scan.desc);
                    startActivity(i);
                }
            }
        }
        // The toast is shown only when no piece matched at all.
        if (!isFound)
            Toast.makeText(this, "Barcode entered does not belong to asset.", Toast.LENGTH_LONG).show();
        // The marks are only redrawn here. They reach storage at the next saveData, for example on
        // pause.
        scannedListAdapter.notifyDataSetChanged();
    }

    // ================================= LongClickListener  =======================================
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The item and adapter are captured as final, so the dialog handlers change the same piece
        // that was long-pressed.
        final AssetScanItem item = (AssetScanItem) scannedList.get(position);
        final ScannedListAdapter adapter = scannedListAdapter;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Choose an Option");
        builder.setNeutralButton("Back", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Missing and Damaged both fill in scanned, so stopCheckIn counts these pieces as done
        // just like scanned ones.
        builder.setNegativeButton("Missing", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                item.scanned = "Missing";
                item.date = Settings.getDateNowUTCReadable();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                saveData();
            }
        });
        // Marking Damaged also shows a non-cancelable notice that points the user to the
        // damage-picture mode.
        builder.setPositiveButton("Damaged", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                item.scanned = "Damaged";
                item.date = Settings.getDateNowUTCReadable();
                adapter.notifyDataSetChanged();
                dialog.dismiss();
                saveData();
                AlertDialog.Builder adb = new AlertDialog.Builder(AssetCheckinActivity.this);
                adb.setMessage("Shipment marked as Damaged, switch to the 'Submit Damaged Pic' mode and upload a picture of the damage with a description.");
                adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                adb.setCancelable(false);
                adb.create().show();
            }
        });
        builder.create().show();
        // Returning false leaves the long click unconsumed.
        return false;
    }

    /**
     * Left empty on purpose in effect, since onResume hides the sync button and uploads happen
     * through the stage buttons.
     */
    @Override
    protected void syncScans() {    }
    @Override
    protected void addScan(String label) {
        // A null label means manual entry, so the text is taken from the input field.
        if (label == null) { label = labelText.getText().toString(); labelText.setText(""); }
        Log.i("PilotScanner", "AssetCheckinActivity: addScan: Stage:" + stage + "; label:" + label);
        // Only the session and piece stages act on input. A label entered in STAGE_ASSET is
        // dropped.
        switch (stage) {
            case STAGE_SESSION:
                processHawb(label, statusDropdown.getSelectedItem().toString());
                break;
            case STAGE_PIECE:
                processLabel(label);
                break;
        }
        // Clears the field after every entry, including ignored ones.
        labelText.setText("");
    }

    //===================================================WEBSERVICES===============================================================================================

    public class UploadSessionTask extends AsyncTask<String, Void, String> {
        /**
         * Uploads the whole session. A non-empty server reply resets the activity to
         * STAGE_SESSION.
         */
        AssetCheckinActivity act;        AlertDialog dialog;
        UploadSessionTask(AssetCheckinActivity act) {       this.act = act;          }
        @Override    protected void onPreExecute() {
            dialog = new AlertDialog.Builder(act).setMessage("Uploading Session").create();
            dialog.setCancelable(false);
            dialog.show();
        }
        /**
         * Returns "Not Done" without calling the server if any asset is unfinished. It returns ""
         * when the call fails or gets no response, and otherwise returns the server's reply text.
         */
        @Override    protected String doInBackground(String... args) {
            String NAMESPACE = "http://www.ams-service.example/";
            String URL = "http://ws.ams-service.example/mobileservice.asmx";
            String METHOD_NAME = "AMSUploadSession";
            String SOAP_ACTION = "http://www.ams-service.example/AMSUploadSession";
            boolean done = true; try {
                // Same completion rule as setStage, but this loop reads every status without a
                // null check.
                for (Asset asset : assets)
                    if (!asset.status.equals("Done") && !asset.status.equals("ASSET]"))
                        done = false;
                if (!done)
                    return "Not Done";
                // Removing the "pro" extra stops onResume from prefilling the old HAWB after the
                // session closes.
                Bundle extras = getIntent().getExtras();
                if (extras != null) getIntent().removeExtra("pro");
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                Request.addProperty("sSessionID", sessionID);
                Request.addProperty("sDate", Settings.getDateNowUTCReadable());

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // dotNet makes ksoap2 encode the request in the style an ASP.NET service expects.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                if (result != null) {
                    String str = (String) result.getValue();
                    Log.i("PilotScanner", "GopWsHelper: UploadSessionTask: " + str);
                    return str;
                }
            } catch (Exception e) {            e.printStackTrace();                     }
            return "";
        }
        /**
         * "Not Done" shows a toast and "" leaves everything unchanged. Any other reply is treated
         * as success and resets the session.
         */
        @Override            protected void onPostExecute(String str) {
            if (dialog != null && dialog.isShowing())    dialog.dismiss();
            if (str != null && str.equals("Not Done"))
                Toast.makeText(act, "Not all Assets are completed.", Toast.LENGTH_LONG).show();
            else if (str.equals("")) {  }
            else
                cancelSession();
            saveData();
        }
    }

    /**
     * Sends every piece's result for the current asset in one request. On a passed reply it clears
     * the pieces and marks the asset Done.
     */
    public class UploadScanTask  extends AsyncTask<String, Void, String> {
        AssetCheckinActivity act;        AlertDialog dialog;
        UploadScanTask(AssetCheckinActivity act) {       this.act = act;          }
        @Override    protected void onPreExecute() {
            dialog = new AlertDialog.Builder(act).setMessage("Uploading Scans").create();
            dialog.setCancelable(false);
            dialog.show();
        }
        @Override    protected String doInBackground(String... args) {
            String NAMESPACE = "http://www.ams-service.example/";
            String URL = "http://ws.ams-service.example/mobileservice.asmx";
            String METHOD_NAME = "AMSUpdateScans";
            String SOAP_ACTION = "http://www.ams-service.example/AMSUpdateScans";
            try {
                // Builds records joined by '~', with fields joined by ';' in the order scanid,
                // barcode, date, status. For example, two pieces give
                // "11;B1;<date>;Scanned~12;B2;<date>;Missing".
                String updates = "";
                String delim1 = "";
                String delim2 = ";";
                ArrayList<ScannedItem> scans = act.scannedList.getList();
                for (ScannedItem item : scans) {
                    AssetScanItem asi = (AssetScanItem) item;
                    // The date has its 'T' replaced by a space and is cut to 19 characters, so
                    // yyyy-MM-ddTHH:mm:ss.SSS becomes yyyy-MM-dd HH:mm:ss. A shorter date throws,
                    // and the catch then ends the task with "".
                    updates += delim1 + asi.scanid + delim2 + asi.barcode + delim2 + asi.date.replace("T", " ").substring(0, 19) + delim2 + asi.scanned;
                    delim1 = "~";
                }

                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                Request.addProperty("sSessionID", sessionID);
                Request.addProperty("sAssetID", assetID);
                Request.addProperty("sDate", Settings.getDateNowUTCReadable());
                Request.addProperty("saUpdates", updates);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                if (result != null) {
                    String str = (String) result.getValue();
                    Log.i("PilotScanner", "GopWsHelper: UploadScanTask: " + str);
                    // The reply is split on ';' and counts as "Passed" only if every part equals
                    // "Passed", ignoring case. For example, "Passed;passed" gives Passed and
                    // "Passed;Error" gives Failed.
                    String results = "Passed";
                    for (String s:str.split(";"))
                        if (!s.equalsIgnoreCase("Passed"))
                            results = "Failed";
                    return results;
                }
            } catch (Exception e) {            e.printStackTrace();                     }
            return "";
        }
        @Override            protected void onPostExecute(String str) {
            if (dialog != null && dialog.isShowing())    dialog.dismiss();
            try {
                // On any other result the pieces and stage are left unchanged, so the user can
                // press Done again to retry.
                if (str != null && str.equals("Passed")) {
                    scannedListAdapter.clear();

                    // Empties the stored table as well, so a later resume does not bring back
                    // uploaded pieces.
                    db.open();
                    db.deleteAllRows();
                    db.close();

                    for (Asset asset : assets)
                        if (asset.AssetID != null && asset.AssetID.equals(assetID))
                            asset.status = "Done";
                    assetAdapter.notifyDataSetChanged();

                    // Returning to STAGE_ASSET reruns the all-done check, which may start the
                    // session upload.
                    setStage(STAGE_ASSET);
                }
                scannedListAdapter.notifyDataSetChanged();
                saveData();
            } catch (Exception e) {            e.printStackTrace();                 }
        }
    }

    /**
     * Replaces the checklists for a session and asset with those from the server's XML reply.
     */
    public class GetCheckListTask extends AsyncTask<String, Void, Void> {
        AssetCheckinActivity act;        AlertDialog dialog;
        GetCheckListTask(AssetCheckinActivity act) {       this.act = act;          }
        @Override    protected void onPreExecute() {
            dialog = new AlertDialog.Builder(act).setMessage("Getting Checklists").create();
            dialog.show();
        }
        @Override    protected Void doInBackground(String... args) {
            String NAMESPACE = "http://www.ams-service.example/";
            String URL = "http://ws.ams-service.example/mobileservice.asmx";
            String METHOD_NAME = "AMSGetChecklistsBySession";
            String SOAP_ACTION = "http://www.ams-service.example/AMSGetChecklistsBySession";
            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                Request.addProperty("sSessionID", args[0]);
                Request.addProperty("sAssetID", args[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                if (result != null) {
                    String str = (String) result.getValue();
                    Log.i("PilotScanner", "GopWsHelper: GetCheckListTask: " + str);
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    // refuse DOCTYPE declarations where the parser supports it
                    try { builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (ParserConfigurationException pce) { }
                    DocumentBuilder builder;
                    builder = builderFactory.newDocumentBuilder();
                    Document doc = builder.parse(new InputSource(new StringReader(str)));
                    Log.i("PilotScanner", "GopWsHelper: GetCheckListTask: " + doc);
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    // The old checklists are cleared only after the reply has parsed, so a failed
                    // call or parse leaves them in place.
                    checklists.clear();
                    // Each Checklist element anywhere in the document becomes one entry. Each
                    // child is read as a string, so a missing child gives "".
                    NodeList nl = (NodeList) xPath.compile("//Checklist").evaluate(doc, XPathConstants.NODESET);
                    for (int index = 0; index < nl.getLength(); index++) {
                        Checklist chk = new Checklist();
                        chk.questionid    = xPath.compile("QuestionID") .evaluate(nl.item(index));
                        chk.scanid        = xPath.compile("ScanID").evaluate(nl.item(index));
                        chk.ordernum      = xPath.compile("RowOrder").evaluate(nl.item(index));
                        chk.verbiage      = xPath.compile("Verbiage").evaluate(nl.item(index));
                        chk.controltype   = xPath.compile("ControlType").evaluate(nl.item(index));
                        chk.piececode     = xPath.compile("PieceCode").evaluate(nl.item(index));
                        checklists.add(chk);    Log.i("PilotScanner", "GopWsHelper: GetCheckListTask: Checklist:" + chk.toString());

                    }
                }
            } catch (Exception e) {            e.printStackTrace();                     }
            return null;
        }
        @Override            protected void onPostExecute(Void v) {
            if (dialog != null && dialog.isShowing())    dialog.dismiss();
            // Saving puts the new checklists into preferences, which is where processLabel reads
            // them for the checklist screen.
            saveData();
        }
    }

    /**
     * Replaces the piece list of the current asset with the session scans from the server.
     */
    public class GetScansListTask extends AsyncTask<String, Void, Void> {
        AssetCheckinActivity act;        AlertDialog dialog;
        // Filled in the background and shown by onPostExecute, on the UI thread.
        ArrayList<ScannedItem> scans;
        GetScansListTask(AssetCheckinActivity act) {       this.act = act;          }
        @Override    protected void onPreExecute() {
            dialog = new AlertDialog.Builder(act).setMessage("Getting Assets").create();
            dialog.show();
        }
        @Override    protected Void doInBackground(String... args) {
            String NAMESPACE = "http://www.ams-service.example/";
            String URL = "http://ws.ams-service.example/mobileservice.asmx";
            String METHOD_NAME = "AMSGetSessionScans";
            String SOAP_ACTION = "http://www.ams-service.example/AMSGetSessionScans";
            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                Request.addProperty("sSessionID", args[0]);
                Request.addProperty("sAssetID", args[1]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                if (result != null) {
                    String str = (String) result.getValue();
                    Log.i("PilotScanner", "GopWsHelper: GetAssetListTask: " + str);
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    // refuse DOCTYPE declarations where the parser supports it
                    try { builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (ParserConfigurationException pce) { }
                    DocumentBuilder builder;
                    builder = builderFactory.newDocumentBuilder();
                    Document doc = builder.parse(new InputSource(new StringReader(str)));
                    Log.i("PilotScanner", "GopWsHelper: GetScansListTask: " + doc);
                    XPath xPath = XPathFactory.newInstance().newXPath();

                    // The stored table is emptied in the background as soon as a reply arrives,
                    // before the new list is built or shown.
                    db.open();
                    db.deleteAllRows();
                    db.close();

                    scans = new ArrayList<ScannedItem>();

                    NodeList nl = (NodeList) xPath.compile("//Scans").evaluate(doc, XPathConstants.NODESET);
                    for (int index = 0; index < nl.getLength(); index++) {
                        // Number and user are passed as "" and scanned as "", so every fetched
                        // piece starts unscanned and must be scanned or marked before stopCheckIn
                        // accepts it.
                        AssetScanItem aci = new AssetScanItem("", "", xPath.compile("ScanDate").evaluate(nl.item(index)),
                                xPath.compile("ScanID").evaluate(nl.item(index)),
                                xPath.compile("PieceCode").evaluate(nl.item(index)),
                                xPath.compile("Desc").evaluate(nl.item(index)),
                                xPath.compile("Barcode").evaluate(nl.item(index)),
                                "");
                        scans.add(aci);
                        Log.i("PilotScanner", "GopWsHelper: GetScansListTask: Asset:" + aci.toString());
                    }
                }
            } catch (Exception e) {            e.printStackTrace();                     }
            return null;
        }
        @Override            protected void onPostExecute(Void v) {
            if (dialog != null && dialog.isShowing())    dialog.dismiss();
            // scans stays null if the call failed, and the current list is then kept.
            if (scans != null) {
                scannedList.getList().clear();
                scannedList.getList().addAll(scans);
            }
            // Marks the current asset "Open" even when the fetch failed.
            for (Asset asset : assets)
                if (asset.AssetID != null && asset.AssetID.equals(assetID))
                    asset.status = "Open";
            assetAdapter.notifyDataSetChanged();
            scannedListAdapter.notifyDataSetChanged();
            saveData();
        }
    }

    /**
     * Fetches the session's assets and puts a "[SELECT ASSET]" placeholder first.
     */
    public class GetAssetListTask extends AsyncTask<String, Void, Void> {
        AssetCheckinActivity act;        AlertDialog dialog;
        // Filled in the background and shown by onPostExecute, on the UI thread.
        List<Asset> list;
        GetAssetListTask(AssetCheckinActivity act) {       this.act = act;          }
        @Override    protected void onPreExecute() {
            dialog = new AlertDialog.Builder(act).setMessage("Getting Assets").create();
            dialog.show();
        }
        @Override    protected Void doInBackground(String... args) {
            String NAMESPACE = "http://www.ams-service.example/";
            String URL = "http://ws.ams-service.example/mobileservice.asmx";
            String METHOD_NAME = "AMSGetAssetsList";
            String SOAP_ACTION = "http://www.ams-service.example/AMSGetAssetsList";
            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                Request.addProperty("sSessionID", args[0]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                if (result != null) {
                    String str = (String) result.getValue();
                    Log.i("PilotScanner", "GopWsHelper: GetAssetListTask: str:\n" + str);
                    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                    // refuse DOCTYPE declarations where the parser supports it
                    try { builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (ParserConfigurationException pce) { }
                    DocumentBuilder builder;
                    builder = builderFactory.newDocumentBuilder();
                    Document doc = builder.parse(new InputSource(new StringReader(str)));
                    Log.i("PilotScanner", "GopWsHelper: GetAssetListTask: doc:" + doc);
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    // Each Assets element becomes one entry. For example, a reply with two Assets
                    // elements gives a list of three, the placeholder first.
                    NodeList nl = (NodeList) xPath.compile("//Assets").evaluate(doc, XPathConstants.NODESET);

                    list = new ArrayList<Asset>();
                    // The placeholder has a null AssetID, so it cannot be started, and its status
                    // "ASSET]" is skipped by the all-done checks.
                    Asset asset = new Asset();    asset.serialnum = "[SELECT";    asset.status = "ASSET]";    list.add(asset);
                    for (int index = 0; index < nl.getLength(); index++) {
                        asset = new Asset();
                        asset.AssetID       = xPath.compile("AssetID") .evaluate(nl.item(index));
                        asset.serialnum     = xPath.compile("serialnum").evaluate(nl.item(index));
                        asset.partnum       = xPath.compile("partnum").evaluate(nl.item(index));
                        asset.partdesc      = xPath.compile("partdesc").evaluate(nl.item(index));
                        asset.status        = xPath.compile("Status").evaluate(nl.item(index));
                        Log.i("PilotScanner", "GopWsHelper: GetAssetListTask: Asset:" + asset.getText());
                        list.add(asset);
                    }
                }
            } catch (Exception e) {            e.printStackTrace();                     }
            return null;
        }
        @Override            protected void onPostExecute(Void v) {
            if (dialog != null && dialog.isShowing())    dialog.dismiss();
            // The shared list is changed in place so that assetAdapter, which holds it, shows the
            // new entries.
            if (list != null) {
                assets.clear();
                assets.addAll(list);
            }
            assetAdapter.notifyDataSetChanged();
            saveData();
        }
    }

    public class CreateSessionTask extends AsyncTask<String, Void, Void> {
        /**
         * This task's own sessionID field hides the activity's field and is copied over only in
         * onPostExecute.
         */
        String sessionID;        AssetCheckinActivity act;        AlertDialog dialog;
        CreateSessionTask(AssetCheckinActivity act) {       this.act = act;          }
        @Override    protected void onPreExecute() {
            dialog = new AlertDialog.Builder(act).setMessage("Creating Session").create();
            dialog.show();
        }
        @Override    protected Void doInBackground(String... args) {
            String NAMESPACE = "http://www.ams-service.example/";
            String URL = "http://ws.ams-service.example/mobileservice.asmx";
            String METHOD_NAME = "AMSCreateSession";
            String SOAP_ACTION = "http://www.ams-service.example/AMSCreateSession";
            try {
                SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

                // The property order follows processHawb's arguments.
                Request.addProperty("sLabel", args[0]);
                Request.addProperty("sDeviceID", args[1]);
                Request.addProperty("sStation", args[2]);
                Request.addProperty("sLogStatus", args[3]);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(Request);
                Log.i("PilotScanner", "sLabel CreateSessionTask: " + args[0]);
                Log.i("PilotScanner", "sDeviceID CreateSessionTask: " + args[1]);
                Log.i("PilotScanner", "sStation CreateSessionTask: " + args[2]);
                Log.i("PilotScanner", "sLogStatus CreateSessionTask: " + args[3]);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                androidHttpTransport.call(SOAP_ACTION, envelope);

                SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
                if (result != null) {
                    String str = (String) result.getValue();
                    Log.i("PilotScanner", "GopWsHelper: CreateSessionTask: " + str);
                    // The reply text is used as the new session ID as it is.
                    sessionID = str;
                }
            } catch (Exception e) {            e.printStackTrace();                     }
            return null;
        }
        @Override            protected void onPostExecute(Void v) {
            if (dialog != null && dialog.isShowing())    dialog.dismiss();
            // When an ID arrives, the activity moves to STAGE_ASSET and fetches the session's
            // assets. When none arrives, the activity stays in STAGE_SESSION.
            if (sessionID != null) {
                AssetCheckinActivity.this.sessionID = sessionID;
                setStage(STAGE_ASSET);
                new GetAssetListTask(act).execute(sessionID);
            }
            saveData();
        }
    }

    //==========================================================CLASSES============================================================

    public static class AssetScanItem extends ScannedItem {
        /**
         * scanid, code, desc and barcode come from the server. scanned holds "", "Scanned",
         * "Missing" or "Damaged" as set in this activity.
         */
        String scanid        ; // ScanID
        String code          ; // PieceCode
        String desc          ; // Desc
        String barcode       ; // Barcode
        String scanned       ;


        /**
         * Rebuilds a piece from a database row by column name. setLabel reads the base fields from
         * the same row.
         */
        public AssetScanItem(Cursor c) {
            super();
            scanid        = c.getString(c.getColumnIndex("scanid"))         ;
            code          = c.getString(c.getColumnIndex("piece_code"))     ;
            desc          = c.getString(c.getColumnIndex("desc"))           ;
            barcode       = c.getString(c.getColumnIndex("barcode"))        ;
            scanned       = c.getString(c.getColumnIndex("scanned"))        ;

            String[] labelParts = setLabel(c);
            Log.i("PilotScanner", "RawScannedItem: item loaded: " + Settings.logString(Settings.merge(labelParts, new String[] {
                            scanid, code, desc, barcode, scanned})));

        }

        /**
         * num, user and date go to the base label, with "NONE" as its fourth part. The other
         * arguments fill this item's own fields.
         */
        public AssetScanItem(String num, String user, String date, String scanid, String code, String desc, String barcode, String scanned) {
            this.scanid         = scanid;
            this.code           = code;
            this.desc           = desc;
            this.barcode        = barcode;
            this.scanned        = scanned;

            String[] labelParts = setLabel(num, user, date, "NONE");
            Log.i("PilotScanner", "RawScannedItem: item scaned: " + Settings.logString(Settings.merge(labelParts, new String[] {
                            scanid, code, desc, barcode, scanned})));
        }

        /**
         * Gives the code, description and scanned status for the three list views. Any other view
         * ID gets "".
         */
        @Override
        public String getViewData(int dataViewResID) {
            switch (dataViewResID)
            {
                case R.id.assetItemCodeText:     return     code        ;
                case R.id.assetItemDescText:     return     desc        ;
                case R.id.assetItemStatusText:   return     scanned     ;
            }
            // No data found for key
            return "";
        }

        /**
         * Inserts the base save values followed by this item's five fields. This order must match
         * the table columns built in onCreate.
         */
        @Override
        public void save(ScannedListDB db) {
            String[] values = Settings.merge(super.getSaveValues(), new String[] {
                    scanid, code, desc, barcode, scanned});
            db.insertScan(values);
            Log.i("PilotScanner", "RawScannedItem: item saved: " + Settings.logString(values));
        }

        @Override
        protected String getLogStringShort() {
            String result = super.getLogStringShort();
            result += "|scanid:"               + scanid       ;
            result += "|code:"                 + code         ;
            result += "|desc:"                 + desc         ;
            result += "|barcode:"              + barcode      ;
            result += "|scanned:"              + scanned      ;
            return result;
        }

        @Override
        public String getMode() {
            return "Asset Check-in";
        }

        @Override
        public void delete(ScannedListDB db) {
            String[] values = Settings.merge(super.getSaveValues(), new String[] {
                    scanid, code, desc, barcode, scanned});
            db.insertScan(values);
            // The label is quoted and any single quote is doubled, so a label AB'C becomes
            // 'AB''C'.
            String where = "label='" + label.replace("'","''") + "'"; // to escape single quotes
            db.deleteScan(where);
            Log.i("PilotScanner", "RawScannedItem: item delete: " + Settings.logString(values));        }

        /**
         * Returns false for every item, so no two pieces ever count as equal.
         */
        @Override
        public boolean equals(ScannedItem s) {
            return false;
        }
        /**
         * Marks the piece valid at once, with no lookup.
         */
        @Override
        public void checkForProNumber(AsyncTask task) {
            validity = Validity.VALID;
        }
        /**
         * Returns null, so no action is offered for a multi-selection.
         */
        @Override
        public Runnable getMultiSelectedRunnable() {
            return null;
        }

        /**
         * The three values are code, description and scanned status, in that order.
         */
        @Override
        public String[] get3Params() {return new String[]{code, desc, scanned};}
    }

    /**
     * Shows each asset in the dropdown as its toString text, "serialnum status".
     */
    public class AssetAdapter extends ArrayAdapter<Asset> {
        public AssetAdapter(Context context, int textViewResourceId, List<Asset> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new view is inflated only when none can be reused. The ViewHolder is stored as the
            // view's tag and read back on later calls.
            if (convertView == null) {
                // inflate the layout
                convertView = LayoutInflater.from(getContext()).inflate(Settings.dropdownFontLayout, parent, false);
                // well set up the ViewHolder
                viewHolder = new ViewHolder();
                viewHolder.itemView = (TextView) convertView;
                // store the holder with the view.
                convertView.setTag(viewHolder);
            } else {
                // just use the viewHolder
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A null item leaves the reused view's old text in place.
            Asset item = getItem(position);
            if (item!= null) {
                viewHolder.itemView.setText(item.toString());
            }

            return convertView;
        }
    }
    /**
     * Caches the TextView so a reused row skips the lookup.
     */
    private static class ViewHolder {
        private TextView itemView;
    }


    /**
     * Holds one asset of a session. Its fields are filled from the server's Assets elements or
     * from a string made by export.
     */
    private static class Asset {
        String AssetID        ;    // AssetID
        String serialnum      ;    // serialnum
        String partnum        ;    // partnum
        String partdesc       ;    // partdesc
        String status         ;    // Status

        /**
         * This text is what the dropdown shows, for example "[NO ASSETS]" for the empty
         * placeholder.
         */
        public String toString() { return serialnum + " " + status;}
        public String getText() { return String.format("Asset %s:%s:%s:%s", AssetID, serialnum, partnum, partdesc);}

        /**
         * Joins the fields with ';' in the order that parse reads them back.
         */
        public String export() { return String.format("%s;%s;%s;%s;%s", AssetID, serialnum, partnum, partdesc, status);}

        /**
         * Fields are assigned in order until the parts run out, and the exception is ignored, so a
         * short string leaves the later fields null. String.split drops trailing empty fields, so
         * those fields also stay null.
         */
        public static Asset parse(String str) {
            Asset asset = new Asset();
            String[] parts = str.split(";");
            try {
                asset.AssetID    = parts[0];
                asset.serialnum  = parts[1];
                asset.partnum    = parts[2];
                asset.partdesc   = parts[3];
                asset.status     = parts[4];
            } catch (Exception e) {
            }
            return asset;
        }
    }


    /**
     * Holds one checklist question, tied to a piece through piececode. Entries are passed to
     * AssetCheckinChecklistActivity in their export form.
     */
    public static class Checklist {
        String questionid        ;    // QuestionID
        String scanid            ;    // ScanID
        String ordernum          ;    // RowOrder
        String verbiage          ;    // Verbiage
        String controltype       ;    // ControlType
        String piececode         ;    // PieceCode
        String result            ;


        public String toString() { return questionid + " " + verbiage;}
        public String getText() { return String.format("Checklist %s:%s:%s:%s:%s:%s:%s", questionid, scanid, ordernum, verbiage, controltype, piececode, result);}

        /**
         * Joins all seven fields with ';'. parse reads them back in the same order.
         */
        public String export() { return String.format("%s;%s;%s;%s;%s;%s;%s", questionid, scanid, ordernum, verbiage, controltype, piececode, result);}

        /**
         * Works like Asset.parse: missing or trailing empty parts leave the later fields null
         * instead of failing.
         */
        public static Checklist parse(String str) {
            Checklist chklst = new Checklist();
            String[] parts = str.split(";");
            try {
                chklst.questionid    = parts[0];
                chklst.scanid        = parts[1];
                chklst.ordernum      = parts[2];
                chklst.verbiage      = parts[3];
                chklst.controltype   = parts[4];
                chklst.piececode     = parts[5];
                chklst.result        = parts[6];
            } catch (Exception e) {
            }
            return chklst;
        }
    }
}
