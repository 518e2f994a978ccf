/*
 * Builds and runs the settings screen, where each row is a Setting whose view is inflated into one
 * list and whose validate step refreshes its checkbox, value and description from shared
 * preferences. Row clicks start dialogs or AsyncTasks that write new values to preferences; they
 * never update the rows directly. While the screen is resumed, SettingsTimer revalidates every row
 * on the UI thread every 100 ms, and that polling is what shows the writes on screen. Validation
 * also drives device authorization as a status string kept in preferences: station validation
 * starts the send or check tasks, and those tasks move the status along. Done and Back leave only
 * when every row validates.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.NodeList;

public class SettingsActivity extends Activity {

    /**
     * Instance helper used only for the station-code download. Authorization, registration and
     * printer lookups go through static GopWsHelper calls.
     */
    private GopWsHelper WSHelper = new GopWsHelper();

    /**
     * Rebuilt from scratch on each successful station download, then handed to the station picker.
     */
    private ArrayList<String> mStationArray;

    /**
     * Non-null only between onResume and a cancel in onPause, Done or Back, so at most one polling
     * timer is live.
     */
    SettingsTimer settingsTimer;

    /**
     * Default shared preferences. Every row, task and dialog here reads and writes state through
     * this.
     */
    SharedPreferences sp;


    /**
     * Display order and validation order are both the insertion order used in getSettingsView. The
     * timer iterates this same list.
     */
    final LinkedList<Setting> settings = new LinkedList<Setting>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PilotScanner", "SettingsActivity: onCreate");
        // Must be assigned before getSettingsView, because Setting.set hands this instance to
        // every row's constructor.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(getSettingsView());
        // keep the settings screen in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PilotScanner", "SettingsActivity: onResume");
        Logger.logPreferences(sp, "SettingsActivity.onResume");
        // Creates the timer only if none is running, so a resume without a matching pause cannot
        // start a second 100 ms loop.
        if (settingsTimer == null) {
            settingsTimer = new SettingsTimer(settings, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling so no validation, and so no authorization task, runs while the screen is
        // hidden.
        if (settingsTimer != null) {
            settingsTimer.cancel();
            settingsTimer = null;
        }
        Log.i("PilotScanner", "SettingsActivity: onPause");
        Logger.logPreferences(sp, "SettingsActivity.onPause");
        // Empties the shared truck list in memory and persists the empty list under its preference
        // key.
        Settings.truckList.clear();
        ScannerActivity.putStringList(sp.edit(), "TRUCK_LIST_SL_SP", Settings.truckList);
    }

    /**
     * Inflates the help menu and gives each entry a click handler that opens its help layout in
     * the full-screen dialog built by showHelpAboutDialog.
     */
    private void showHelpMenu() {
        final LayoutInflater inflater = getLayoutInflater();
        final View helpListView = inflater.inflate(R.layout.help_menu, null);
        helpListView.findViewById(R.id.helpButtons).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpAboutDialog(inflater.inflate(R.layout.help_buttons, null));
            }
        });
        helpListView.findViewById(R.id.helpScannedItemsList).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpAboutDialog(inflater.inflate(R.layout.help_scanned_items_list, null));
            }
        });
        helpListView.findViewById(R.id.helpBluetooth).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpAboutDialog(inflater.inflate(R.layout.help_bluetooth, null));
            }
        });
        helpListView.findViewById(R.id.helpContactSupport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showContactDialog();
            }
        });
        helpListView.findViewById(R.id.helpUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the update check from this activity with the shared preferences.
                new Updater.CheckForForcedUpdateTask(SettingsActivity.this, sp, true).execute();
            }
        });
        ((TextView) helpListView.findViewById(R.id.helpUpdate)).setText("Check for Updates (v " + Settings.versionName + ")");
        // The help menu itself is shown in the same kind of full-screen dialog as its sub-pages,
        // so each Back button closes one level.
        showHelpAboutDialog(helpListView);
    }

    /**
     * Wraps any view in a full-screen black dialog with a themed Back button underneath. Back only
     * dismisses the dialog.
     */
    private void showHelpAboutDialog(View view) {
        // set up the black background for the dialog
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
        // Height 0 with weight 1 makes the content take all vertical space the button leaves free,
        // so the button stays pinned at the bottom even with long help text.
        layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        Button button = new Button(this);
        // Background and text colour come from the theme table row picked by Settings.colorID, the
        // same two entries the Done button uses.
        button.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
        button.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        button.setText("Back");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        dialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
        dialog.show();
    }


    /**
     * Shows the contact-support page. Its debug entry dumps this app's logcat lines into Logger in
     * chunks and then crashes the app on purpose.
     */
    private void showContactDialog() {
        final View helpListView = getLayoutInflater().inflate(R.layout.help_contact_support, null);
        helpListView.findViewById(R.id.helpDebugCrash).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lines are kept if they mention the app's log tag in any case, or if they contain
                // this process id as text.
                String pid = Integer.toString(android.os.Process.myPid());
                StringBuilder log = new StringBuilder();
                int count = 0;
                try {
                    // Runs logcat with -d, which dumps the current buffer and exits, so readLine
                    // eventually returns null and the loop ends.
                    String cmd[] = {"logcat", "-d", "-v", "time"};
                    Process process = Runtime.getRuntime().exec(cmd);
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.toLowerCase().contains("pilotscanner") || line.contains(pid)) {
                            // Flushes before a line would push the buffer past 16000 chars.
                            // Example: with 15990 chars buffered and a 20-char line, the buffer is
                            // logged as "0::...", count becomes 1, and the line starts a new
                            // buffer.
                            if (log.length() + line.length() > 16000) {
                                Logger.log("logcat", count + "::" + log.toString());
                                count++;
                                log = new StringBuilder();
                            }
                            log.append("LOGLINE").append(":").append(line);
                        }
                    }
                    Log.e("PilotScanner", "getLog done");
                } catch (IOException e) {
                    Log.e("PilotScanner", "getLog failed", e);
                }
                // The last chunk is logged even if logcat failed or matched nothing. The exception
                // after it is thrown in every case, so the click always ends in a crash.
                Logger.log("logcat", count + "::" + log.toString());
                throw new RuntimeException("Debug crash");
            }
        });
        showHelpAboutDialog(helpListView);
    }

    /**
     * Single-choice station picker. Choosing an entry stores it and marks authorization as
     * CHANGED, so the next timer validation of the station row starts checkAndSendAuthReqTask.
     */
    private void showStationDialog(final ArrayList<String> stationList) {
        //Create sequence of items
        AlertDialog.Builder stationDialogBuilder = new AlertDialog.Builder(this);
        // indexOf gives -1 when the current station is not in the list, which shows the list with
        // nothing preselected.
        stationDialogBuilder.setSingleChoiceItems(stationList.toArray(new CharSequence[stationList.size()]), stationList.indexOf(Settings.currentStation), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // commit writes synchronously, so the next 100 ms validation already sees the new
                // station.
                sp
                        .edit()
                        .putString(
                                getResources().getString(
                                        R.string.stationListPrefStr),
                                stationList.get(item)).commit();

                Settings.currentStation = stationList.get(item);
                // CHANGED, unlike INVALID, makes the station row check the existing authorization
                // before sending a new registration.
                sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "CHANGED").commit();

                dialog.dismiss();
            }
        });
        stationDialogBuilder.setTitle("Select Station");
        stationDialogBuilder.setNegativeButton("Cancel", (new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }));

        AlertDialog stationDialog = stationDialogBuilder.create();
        stationDialog.show();
    }

    /**
     * Builds the whole screen: the rows in a fixed order, the help button, and a Done button that
     * applies the same all-valid rule as Back.
     */
    private View getSettingsView() {
        final View settingsListView = getLayoutInflater().inflate(R.layout.settings_menu, null);
        final LinearLayout settingsListLayout = (LinearLayout) settingsListView.findViewById(R.id.settings_list_layout);
        // Must run before any Setting is constructed, because the constructors inflate through the
        // static activity and parent and read the static preferences set here.
        Setting.set(this, sp, settingsListLayout);

        settings.addLast(getStationSetting());
        settings.addLast(getCheckAuthRequestSetting());
        settings.addLast(getUserSetting());
        settings.addLast(getLabelPrinterSetting());
        settings.addLast(getHawbPrinterSetting());
        settings.addLast(getDownloadLocationsSetting());
        // Category header row. Its validate always returns true, so it never blocks Done or Back.
        settings.addLast(new SettingCategory("Advanced"));

        settings.addLast(getCustomStatusesSetting());
        settings.addLast(getCustomLocationsSetting());
        settings.addLast(getCustomTrucksSetting());
        settings.addLast(getSuppressUpdatesSetting());

        for (Setting setting : settings) {
            // Each row's view was inflated with attachToRoot false, so it is attached only here,
            // in list order.
            settingsListLayout.addView(setting.getView());
        }

        View helpAboutButton = settingsListView.findViewById(R.id.settings_help_about);
        helpAboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpMenu();
            }
        });

        AppCompatButton doneButton = (AppCompatButton) settingsListView.findViewById(R.id.doneButton);
        doneButton.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
        doneButton.setPadding(10, 10, 10, 10);
        doneButton.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every setting is validated, without stopping at the first failure, so every
                // row's checkbox is refreshed before the result is known.
                boolean allValid = true;
                for (Setting setting : settings) {
                    boolean valid = setting.validate();
                    if (!valid) {
                        allValid = false;
                    }
                }

                // Records the combined result in preferences whether or not the screen closes.
                sp.edit().putBoolean("SETTINGS_VALID_B_SP", allValid).commit();
                if (allValid) {
                    // Cancels the timer before finish so no validation pass runs while the
                    // activity is closing.
                    if (settingsTimer != null) {
                        settingsTimer.cancel();
                        settingsTimer = null;
                    }
                    finish();
                } else {
                    Toast.makeText(SettingsActivity.this, "One or more of the settings is invalid", Toast.LENGTH_LONG).show();
                }
            }
        });
        return settingsListView;
    }

    /**
     * On back, validates all settings and only leaves the screen when every setting is valid.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Same rule as Done: validate all rows, store the result, and close only if all are valid.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean allValid = true;
            for (Setting setting : settings) {
                boolean valid = setting.validate();
                if (!valid) {
                    allValid = false;
                }
            }

            sp.edit().putBoolean("SETTINGS_VALID_B_SP", allValid).commit();
            if (allValid) {
                if (settingsTimer != null) {
                    settingsTimer.cancel();
                    settingsTimer = null;
                }
                finish();
            } else {
                Toast.makeText(this, "One or more of the settings is invalid", Toast.LENGTH_LONG).show();
                // Returning true consumes the Back release, so the activity stays open while any
                // row is invalid.
                return true;
            }
        }
        // Returned both for other keys and after finish on a valid Back, leaving the event to
        // default handling.
        return false;
    }

    /**
     * Station row. Clicking it downloads the station list. Its validator is also the step that
     * starts authorization work, based on the stored status.
     */
    private Setting getStationSetting() {
        final Setting setting = new Setting("Station", R.string.stationListPrefStr);
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                new GetStationsTask().execute();
            }
        });
        setting.setIsRequired(new ValidateFunction() {
            @Override
            public boolean validate() {
                // The status is read before the station value, so a missing station below
                // overrides whatever status was stored.
                String status = sp.getString("AUTHORIZATION_STATUS_S_SP", "INVALID");
                setting.valueString = sp.getString(setting.settingSPKey, null);
                setting.valueTextView.setText(setting.valueString);
                // With no usable station stored, the status is forced to INVALID and the row turns
                // red. A later station choice moves the status to CHANGED.
                if (setting.valueString == null || setting.valueString.equals("XXX") || setting.valueString.equals("XXX")) {
                    sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "INVALID").commit();
                    setting.checkBoxImg.setImageResource(R.drawable.check_box_red);
                    return false;
                }
                // Each execute runs onPreExecute synchronously, which writes SENDING or CHECKING,
                // so the next 100 ms pass hits none of these branches and the task is not started
                // twice. SENDING and SENT do nothing here.
                if (status.equals("INVALID")) {
                    new sendAuthReqTask().execute();
                } else if (status.equals("CHANGED")) {
                    new checkAndSendAuthReqTask().execute();
                } else if (status.equals("SENDING")) {
                } else if (status.equals("SENT")) {
                }
                // The station row is green whenever a station is stored, whatever the
                // authorization outcome. Authorization validity is judged by the next row.
                setting.checkBoxImg.setImageResource(R.drawable.check_box_green);
                return true;
            }
        });
        setting.setIsRequired(true);
        return setting.init();
    }


    /**
     * Authorization row, backed by AUTHORIZATION_VALUE_S_SP. It shows the authorization status
     * machine and is valid only once the status is VALID.
     */
    private Setting getCheckAuthRequestSetting() {
        final Setting setting = new Setting("Check For Authorization", "AUTHORIZATION_VALUE_S_SP", "No Station Set");
        setting.setDescription("Please select your station first");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                String status = sp.getString("AUTHORIZATION_STATUS_S_SP", "");
                // A click does something only in SENT, where it starts the server check. In all
                // other states the click is ignored.
                if (status.equals("INVALID") || status.equals("CHANGED") || status.equals("SENDING")) {
                    return;
                } else if (status.equals("SENT")) {
                    new checkAuthReqTask().execute();
                } else if (status.equals("CHECKING")) {
                } else if (status.equals("VALID")) {
                }
            }
        });
        setting.setIsRequired(new ValidateFunction() {
            @Override
            public boolean validate() {
                // Stays 0 only for an unknown status. That branch resets the status to VALID, and
                // the next pass shows it as authorized.
                int checkboxID = 0;
                setting.descString = "";
                setting.valueString = "";
                String status = sp.getString("AUTHORIZATION_STATUS_S_SP", "INVALID");
                // INVALID shows grey, VALID shows green, and every in-progress state shows red
                // with its own description and value text.
                if (status.equals("INVALID")) {
                    checkboxID = R.drawable.check_box_grey;
                    setting.descString = "Please select your station first";
                    setting.valueString = "No Station Set";
                } else if (status.equals("CHANGED")) {
                    checkboxID = R.drawable.check_box_red;
                    setting.descString = "Checking if new station has authorized this device";
                    setting.valueString = "Checking";
                } else if (status.equals("SENDING")) {
                    checkboxID = R.drawable.check_box_red;
                    setting.descString = "Authorization request is being sent";
                    setting.valueString = "Sending";
                } else if (status.equals("SENT")) {
                    checkboxID = R.drawable.check_box_red;
                    // Tells the user where to approve this device, using the current station code
                    // and the device model.
                    setting.descString = "Click this to check if this device has been authorized in COMPASS DISPATCHER under Trucks -> Authorized Devices. Look for DriverCode = '" + Settings.currentStation + "--' and Model = '" + Build.MODEL + "'";
                    setting.valueString = "Check";
                } else if (status.equals("CHECKING")) {
                    checkboxID = R.drawable.check_box_red;
                    setting.descString = "Checking if station has authorized this device";
                    setting.valueString = "Checking";
                } else if (status.equals("VALID")) {
                    checkboxID = R.drawable.check_box_green;
                    setting.descString = "";
                    setting.valueString = "Authorized";
                } else {
                    sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "VALID").commit();
                }

                setting.checkBoxImg.setImageResource(checkboxID);
                setting.descTextView.setText(setting.descString);
                // Hides the description line when it is blank, so the VALID state shows only the
                // value.
                if (setting.descString.trim().length() > 0) {
                    setting.descTextView.setVisibility(TextView.VISIBLE);
                } else {
                    setting.descTextView.setVisibility(TextView.GONE);
                }
                setting.valueTextView.setText(setting.valueString);
                // The shown value is written back under the row's key on every validation, keeping
                // the stored value in step with the displayed one.
                sp.edit().putString(setting.settingSPKey, setting.valueString).commit();
                // postInvalidate asks each view to redraw after the text and image changes.
                setting.checkBoxImg.postInvalidate();
                setting.descTextView.postInvalidate();
                setting.valueTextView.postInvalidate();
                // Only VALID maps to green, so Done and Back stay blocked until the device is
                // authorized.
                return checkboxID == R.drawable.check_box_green;
            }
        });
        return setting.init();
    }

    /**
     * User-name row. It has no custom validator, so the default rule applies: valid only when a
     * non-empty string is stored under the user-name key.
     */
    private Setting getUserSetting() {
        final Setting setting = new Setting("User Name", R.string.userNamePrefStr);
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                // Opens the item dialog for the stored user list, passing the user-name preference
                // key.
                new CustomListBuilder(
                        SettingsActivity.this,
                        "CUSTOM_USER_SL_SP",
                        null,
                        getResources().getString(
                                R.string.userNamePrefStr),
                        "Select/Edit Users",
                        "Create New",
                        "Cancel"
                ).showItemsDialog();
            }
        });
        setting.setIsRequired(true);
        return setting.init();
    }

    private Setting getLabelPrinterSetting() {
        final Setting setting = new Setting("Printer for Auto-Printing PU Labels", R.string.labelPrinterPrefStr);
        setting.setDescription("Select a printer to have a label printed when scanning pickups for shipments that do not have a Pilot or Amazon label");
        setting.setHelpButtonText("If a shipment has a barcode that is under the shipment's reference numbers list, that barcode can be scanned for pickup. A Pilot label will still be required, so this option allows labels to be printed automatically if possible.\n\nIf a shipment has multiple packages, a label will be printed for each item, but duplicates will not be printed if another item from that same shipment is scanned soon after (about 30 minutes since first item).\n\nPrint jobs are sent to the printer in 2 minute intervals, so there may be a delay between scanning the item and when the label is printed.");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                // Printer lookup needs an authorized device, so the picker opens only when the
                // status is VALID.
                if (sp.getString("AUTHORIZATION_STATUS_S_SP", "").equals("VALID")) {
                    new getPrinterTask().execute(Settings.PRINTER_MODE_LABEL_ID);
                } else {
                    Toast.makeText(Setting.activity, "Please select a Station first", Toast.LENGTH_LONG).show();
                }
            }
        });
        setting.setIsRequired(new ValidateFunction() {
            @Override
            public boolean validate() {
                // A missing preference reads as NONE.
                setting.valueString = sp.getString(getString(R.string.labelPrinterPrefStr), "NONE");
                // A printer code starts with its station code, so a saved printer from another
                // station is reset. Example: after switching station from ABC to DEF, a saved
                // ABCL02 becomes NONE.
                if (!setting.valueString.substring(0, 3).equals(Settings.currentStation)) {
                    setting.valueString = "NONE";
                    sp.edit().putString(getString(R.string.labelPrinterPrefStr), setting.valueString).commit();
                }
                // The auto-print flag is derived on every pass: off for NONE, on for any kept
                // printer.
                if (setting.valueString.equals("NONE")) {
                    sp.edit().putBoolean(getString(R.string.autoPrintLabelBoxPrefStr), false).commit();
                } else {
                    sp.edit().putBoolean(getString(R.string.autoPrintLabelBoxPrefStr), true).commit();
                }
                // The checkbox is hidden because this validator always returns true.
                setting.checkBoxImg.setVisibility(View.GONE);
                setting.valueTextView.setText(setting.valueString);
                return true;
            }
        });
        return setting.init();
    }

    /**
     * Same rules as the label printer row, applied to the house-bill printer key and its
     * auto-print flag.
     */
    private Setting getHawbPrinterSetting() {
        final Setting setting = new Setting("Printer for Auto-Printing REV HAWBs", R.string.hawbPrinterPrefStr);
        setting.setDescription("Select a printer to have a house bill printed when scanning a shipment for REV status");
        setting.setHelpButtonText("If a shipment has multiple packages, duplicate HAWBs will not be printed if another item from that same shipment is scanned soon after (about 30 minutes since first item).\n\nPrint jobs are sent to the printer in 2 minute intervals, so there may be a delay between scanning the item and when the HAWB is printed.");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                if (sp.getString("AUTHORIZATION_STATUS_S_SP", "").equals("VALID")) {
                    new getPrinterTask().execute(Settings.PRINTER_MODE_HAWB_ID);
                } else {
                    Toast.makeText(Setting.activity, "Please select a Station first", Toast.LENGTH_LONG).show();
                }
            }
        });
        setting.setIsRequired(new ValidateFunction() {
            @Override
            public boolean validate() {
                setting.valueString = sp.getString(getString(R.string.hawbPrinterPrefStr), "NONE");
                // Compares the first three characters of the stored printer with the current
                // station and resets a mismatch to NONE.
                if (!setting.valueString.substring(0, 3).equals(Settings.currentStation)) {
                    setting.valueString = "NONE";
                    sp.edit().putString(getString(R.string.hawbPrinterPrefStr), setting.valueString).commit();
                }
                if (setting.valueString.equals("NONE")) {
                    sp.edit().putBoolean(getString(R.string.autoPrintHouseBillBoxPrefStr), false).commit();
                } else {
                    sp.edit().putBoolean(getString(R.string.autoPrintHouseBillBoxPrefStr), true).commit();
                }
                setting.checkBoxImg.setVisibility(View.GONE);
                setting.valueTextView.setText(setting.valueString);
                return true;
            }
        });
        return setting.init();
    }

    /**
     * Row with no preference key and no validator, so it is always valid. A click downloads the
     * station locations text and parses it into Settings.LOCATIONS.
     */
    private Setting getDownloadLocationsSetting() {
        final Setting setting = new Setting("Download Locations Lists");
        setting.setDescription("Lists used for Dock Checks and Raw Label Modes");
        setting.setHelpButtonText("The locations list is used by the Dock Check and Raw Label modes to identify where on the dock the shipment can be found.\n\nTo add or update your station please email locations@mail.example");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                new AsyncTask<Void, Void, String>() {
                    Dialog d;

                    @Override
                    protected void onPreExecute() {
                        // Non-cancelable, so the user waits until the download finishes or fails.
                        d = new AlertDialog.Builder(Setting.activity)
                                .setMessage("Downloading List")
                                .setCancelable(false)
                                .create();
                        d.show();
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            URL url = new URL("https://tools.example/MobileApps/stationgrouplocations.txt");
                            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                            String str;
                            StringBuilder locationsBuilder = new StringBuilder();
                            while ((str = in.readLine()) != null) {
                                // Lines are joined without separators, so records must be
                                // delimited by ";" and not by line breaks.
                                locationsBuilder.append(str);
                            }
                            in.close();
                            Log.i("Locations:", locationsBuilder.toString());
                            return locationsBuilder.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any failure null is returned, and the stored locations stay.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(String locations) {
                        if (locations == null) {
                            if (d != null) {
                                d.dismiss();
                            }
                            Toast.makeText(Setting.activity, "Locations list download failed", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The raw text is stored before parsing. A failed download returns earlier
                        // and leaves both the stored text and LOCATIONS as they were.
                        sp.edit().putString("LOCATION_S_SP", locations).commit();
                        String[] stations = locations.split(";");
                        for (int stn = 0; stn < stations.length; stn++) {
                            // Expected format is "STN:loc,loc;STN:..." and entries without a colon
                            // are skipped. Example: "ABC: A1, B2,;DEF:" gives ABC=[A1,B2] and
                            // DEF=[].
                            if (stations[stn].contains(":")) {
                                String station = stations[stn].split(":")[0].trim();
                                // The -1 limit keeps the empty text after a trailing colon.
                                // Without it "DEF:" would split into one element and index 1 would
                                // fail.
                                String[] locs = stations[stn].split(":", -1)[1].split(",");
                                ArrayList<String> locsList = new ArrayList<String>(locs.length);
                                for (int l = 0; l < locs.length; l++) {
                                    // Blank pieces, such as from a trailing comma, are dropped
                                    // after trimming.
                                    if (locs[l].trim().length() > 0) {
                                        locsList.add(locs[l].trim());
                                    }
                                }
                                // put replaces any earlier list, so when a station appears twice
                                // the later entry wins.
                                Settings.LOCATIONS.put(station, locsList);
                                Log.i("PilotScanner", "Settings.LOCATIONS.put(" + station + ") : " + locsList.size());
                            }
                        }
                        if (d != null) {
                            d.dismiss();
                        }
                        Toast.makeText(Setting.activity, "Locations list successfully updated", Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        });
        return setting.init();
    }

    /**
     * Toggle row. Each click flips SUPPRESS_UPDATES_B_SP, and the next 100 ms validation shows the
     * new Yes or No.
     */
    private Setting getSuppressUpdatesSetting() {
        final Setting setting = new Setting("Temporarily Suppress Updates");
        setting.setDescription("Prevents the installation of newer versions of the Pilot Scanner app until current version is no longer supported");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                // Missing values read as false, so the first click stores true.
                sp.edit().putBoolean("SUPPRESS_UPDATES_B_SP", !sp.getBoolean("SUPPRESS_UPDATES_B_SP", false)).commit();
            }
        });
        setting.setIsRequired(new ValidateFunction() {
            @Override
            public boolean validate() {
                if (sp.getBoolean("SUPPRESS_UPDATES_B_SP", false)) {
                    setting.valueString = "Yes";
                } else {
                    setting.valueString = "No";
                }
                setting.valueTextView.setText(setting.valueString);
                setting.valueTextView.setVisibility(View.VISIBLE);
                // Always valid, so the checkbox is hidden and only the Yes/No value is shown.
                setting.checkBoxImg.setVisibility(View.GONE);
                return true;
            }
        });
        return setting.init();
    }

    /**
     * No key and no validator, so this row is always valid and shows no checkbox. The empty help
     * text still creates a help view, so the help button stays.
     */
    private Setting getCustomStatusesSetting() {
        final Setting setting = new Setting("Custom Statuses");
        setting.setDescription("");
        setting.setHelpButtonText("");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                // Opens the editable list stored under CUSTOM_STATUS_SL_SP.
                new CustomListBuilder(
                        SettingsActivity.this,
                        "CUSTOM_STATUS_SL_SP",
                        "Edit Status List",
                        "Create New",
                        "Done"
                ).showItemsDialog();
            }
        });
        return setting.init();
    }

    private Setting getCustomLocationsSetting() {
        final Setting setting = new Setting("Custom Locations");
        setting.setDescription("");
        setting.setHelpButtonText("");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                // Opens the editable list stored under CUSTOM_LOCATION_SL_SP.
                new CustomListBuilder(
                        SettingsActivity.this,
                        "CUSTOM_LOCATION_SL_SP",
                        "Edit Locations List",
                        "Create New",
                        "Done"
                ).showItemsDialog();
            }
        });
        return setting.init();
    }

    private Setting getCustomTrucksSetting() {
        final Setting setting = new Setting("Custom Trucks");
        setting.setDescription("");
        setting.setHelpButtonText("");
        setting.setOnClickFunc(new ClickSettingFunction() {
            @Override
            public void onClickSetting() {
                // Replaces the in-memory truck list with a new empty list and persists it before
                // the custom truck list dialog opens.
                Settings.truckList = new ArrayList<String>();
                ScannerActivity.putStringList(sp.edit(), "TRUCK_LIST_SL_SP", Settings.truckList);
                new CustomListBuilder(
                        SettingsActivity.this,
                        "CUSTOM_TRUCK_SL_SP",
                        "Edit Trucks List",
                        "Create New",
                        "Done"
                ).showItemsDialog();
            }
        });
        return setting.init();
    }

    /**
     * Used after the station changed. It checks whether the device is already authorized and
     * registers it if not, so the status ends VALID or goes through SENDING to SENT.
     */
    private class checkAndSendAuthReqTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Written synchronously before the background call, so polling validation cannot start
            // this task again for the same CHANGED state.
            sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "CHECKING").commit();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return GopWsHelper.isAuthorized();
        }

        @Override
        protected void onPostExecute(Boolean isAuthorized) {
            if (isAuthorized) {
                sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "VALID").commit();
            } else {
                // Not authorized: hands off to registration, which moves the status through
                // SENDING to SENT.
                new sendAuthReqTask().execute();
            }
        }
    }

    /**
     * Started by clicking the authorization row in SENT. It asks the server again and leaves the
     * status VALID or back in SENT so the user can retry.
     */
    private class checkAuthReqTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "CHECKING").commit();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return GopWsHelper.isAuthorized();
        }

        @Override
        protected void onPostExecute(Boolean isAuthorized) {
            if (isAuthorized) {
                sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "VALID").commit();
            } else {
                sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "SENT").commit();
            }
        }
    }

    /**
     * Registers the device in the background. The status is SENDING while it runs and SENT
     * afterwards, whatever the outcome.
     */
    private class sendAuthReqTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "SENDING").commit();
        }

        @Override
        protected Void doInBackground(Void... params) {
            GopWsHelper.registerDevice();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            sp.edit().putString("AUTHORIZATION_STATUS_S_SP", "SENT").commit();
        }
    }


    /**
     * Timer that revalidates all settings on the UI thread every 100 ms.
     */
    private class SettingsTimer extends Timer {

        List<Setting> settings;
        Context context;

        /**
         * Scheduling starts in the constructor, so constructing the timer starts polling at once:
         * first run immediately, then every 100 ms.
         */
        SettingsTimer(List<Setting> settings, Context context) {
            this.settings = settings;
            this.context = context;

            Log.i("PilotScanner", "SettingsTimer: scheduleAtFixedRate");
            scheduleAtFixedRate(new UpdateSettingsTask(), 0, 100);
        }

        @Override
        public void cancel() {
            Log.i("PilotScanner", "SettingsTimer: cancel()");
            super.cancel();
        }

        private class UpdateSettingsTask extends TimerTask {
            @Override
            public void run() {
                // The timer thread must not touch views, so each pass posts the validation loop to
                // the UI thread through the activity.
                if (context != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The result is ignored. Only each row's view refresh and any
                            // authorization tasks started by validators matter here.
                            for (Setting setting : settings) {
                                setting.validate();
                            }
                        }
                    });
                } else {
                    // without a context there is nothing to update, so stop the timer
                    Log.i("PilotScanner", "SettingsTimer: null context");
                    // Cancelling the timer stops future runs of this task.
                    SettingsTimer.this.cancel();
                }
            }
        }
    }

    /**
     * Header row. It uses the category layout in place of the normal row and is never passed to
     * init, so its checkbox, description and value views stay null.
     */
    private class SettingCategory extends Setting {
        SettingCategory(final String title) {
            // Passes no key, so the normal row layout inflated by the base constructor is replaced
            // just below.
            super(title, null, null);
            settingRowView = activity.getLayoutInflater().inflate(R.layout.setting_category, parent, false);

            titleTextView = (TextView) settingRowView.findViewById(R.id.setting_row_title);
            titleTextView.setText(title);
        }

        @Override
        boolean validate() {
            return true;
        }
    }

    /**
     * One row of the screen. It pairs a preference key with the row's views and an optional custom
     * validator. A row is built by a constructor, optional description, help and click setters,
     * then init, which binds the views and runs a first validation.
     */
    private static class Setting {

        /**
         * Decides the default rule: required rows need a non-empty stored value and show a
         * checkbox, other rows hide it.
         */
        protected boolean isRequired = false;
        protected String titleString;
        protected View settingRowView;
        /**
         * Null for action-only rows. Default validation then skips the preference read and treats
         * the row as valid.
         */
        protected String settingSPKey;
        protected String valueString;
        protected String descString;
        protected String helpString;

        protected ImageView checkBoxImg;
        protected TextView titleTextView;
        protected TextView descTextView;
        protected TextView valueTextView;
        protected ImageView helpButton;

        protected View helpView;
        /**
         * When set, it fully replaces the default validation, including all view updates.
         */
        protected ValidateFunction reqValFunc;

        /**
         * Shared by every row and set once through set, so every row binds to the activity that
         * called set most recently.
         */
        protected static SharedPreferences sp;
        protected static Activity activity;
        protected static ViewGroup parent;

        /**
         * Action-only row: no preference key, so init hides the value text.
         */
        Setting(String titleString) {
            this.titleString = titleString;
            settingRowView = activity.getLayoutInflater().inflate(R.layout.setting_row, parent, false);
        }

        /**
         * Resolves the key from a string resource and shows the stored value, or null if nothing
         * is stored.
         */
        Setting(String titleString, int settingRID) {
            this.titleString = titleString;
            settingSPKey = activity.getResources().getString(settingRID);
            valueString = sp.getString(settingSPKey, null);
            settingRowView = activity.getLayoutInflater().inflate(R.layout.setting_row, parent, false);
        }

        /**
         * Key given as a literal, with a default shown while nothing is stored.
         */
        Setting(String titleString, String settingSPKey, String settingSPDefault) {
            this.titleString = titleString;
            this.settingSPKey = settingSPKey;
            valueString = sp.getString(settingSPKey, settingSPDefault);
            settingRowView = activity.getLayoutInflater().inflate(R.layout.setting_row, parent, false);
        }

        public static void set(final SettingsActivity activity, SharedPreferences sp, LinearLayout parent) {
            Setting.activity = activity;
            Setting.sp = sp;
            Setting.parent = parent;
        }

        /**
         * Must come after setDescription and the help setters, because it reads descString and
         * helpView once to decide what is shown.
         */
        Setting init() {
            checkBoxImg = (ImageView) settingRowView.findViewById(R.id.setting_row_icon);
            titleTextView = (TextView) settingRowView.findViewById(R.id.setting_row_title);
            descTextView = (TextView) settingRowView.findViewById(R.id.setting_row_desc);
            valueTextView = (TextView) settingRowView.findViewById(R.id.setting_row_value);
            helpButton = (ImageView) settingRowView.findViewById(R.id.setting_row_help_btn);

            titleTextView.setText(titleString);
            if (settingSPKey == null) {
                valueTextView.setVisibility(View.GONE);
            } else {
                valueTextView.setText(valueString);
            }
            // A null or blank description hides the description line.
            if (descString == null || descString.trim().length() == 0) {
                descTextView.setVisibility(View.GONE);
            } else {
                descTextView.setVisibility(View.VISIBLE);
                descTextView.setText(descString);
            }
            if (helpView == null) {
                ((ViewGroup) helpButton.getParent()).removeView(helpButton);
            } else {
                // Each open wraps the same helpView in a new ScrollView. The dismiss and cancel
                // handlers detach it again, because a view that still has a parent cannot be added
                // to another one.
                helpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ScrollView sv = new ScrollView(activity);
                        sv.addView(helpView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f));
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setView(sv);
                        builder.setNegativeButton("Done", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    ((ViewGroup) helpView.getParent()).removeView(helpView);
                                }
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    ((ViewGroup) helpView.getParent()).removeView(helpView);
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }

            // Non-required rows hide the checkbox up front. Custom validators may still set its
            // image, but it stays hidden.
            if (!isRequired) {
                checkBoxImg.setVisibility(View.GONE);
            }
            // Runs once at build time, so rows show their state before the first timer pass.
            validate();
            return this;
        }

        Setting setOnClickFunc(ClickSettingFunction clickFunction) {
            // The whole row is the click target. Rows without this call do nothing when tapped.
            settingRowView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clickFunction.onClickSetting();
                }
            });
            return this;
        }

        Setting setIsRequired(boolean req) {
            isRequired = req;
            return this;
        }

        /**
         * A custom validator makes the row required, so init keeps its checkbox visible.
         */
        Setting setIsRequired(ValidateFunction validator) {
            reqValFunc = validator;
            isRequired = true;
            return this;
        }

        /**
         * Default rule, used when there is no custom validator: no key means valid; otherwise the
         * stored value is reloaded, shown, and judged by isRequired.
         */
        boolean validate() {
            if (reqValFunc != null) {
                return reqValFunc.validate();
            } else if (settingSPKey == null) {
                // if there is no backing sharedPreferences with the setting, then its valid
                return true;
            } else {
                valueString = sp.getString(settingSPKey, null);
                valueTextView.setText(valueString);
                valueTextView.postInvalidate();
                if (isRequired) {
                    // An empty string counts as missing. Example: a stored "" turns the checkbox
                    // red and returns false.
                    boolean valid = (valueString != null && valueString.length() > 0);
                    if (valid) {
                        checkBoxImg.setImageResource(R.drawable.check_box_green);
                        return true;
                    } else {
                        checkBoxImg.setImageResource(R.drawable.check_box_red);
                        return false;
                    }
                } else {
                    // if not required then we can just hide the checkBox
                    checkBoxImg.setVisibility(View.GONE);
                    return true;
                }
            }
        }

        View getView() {
            return settingRowView;
        }

        Setting setHelpButtonView(View view) {
            helpView = view;
            return this;
        }

        /**
         * Wraps plain text in a 20sp TextView that becomes the help view. Even an empty string
         * enables the help button.
         */
        Setting setHelpButtonText(String helpString) {
            this.helpString = helpString;
            TextView tv = new TextView(activity);
            tv.setText(helpString);
            tv.setTextSize(20);
            return setHelpButtonView(tv);
        }

        Setting setDescription(String descString) {
            this.descString = descString;
            return this;
        }
    }

    /**
     * Click callback for a row, run from the row view's click listener set in setOnClickFunc.
     */
    private abstract class ClickSettingFunction {
        public abstract void onClickSetting();
    }

    /**
     * Custom validity check that replaces Setting's default rule.
     */
    private abstract class ValidateFunction {
        public abstract boolean validate();
    }

    /**
     * Loads the station's printers and shows a picker. The task is its own listener for the
     * loading dialog and the picker, so the mode and printer list are shared between the
     * callbacks.
     */
    private class getPrinterTask extends AsyncTask<Integer, Void, Void> implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        AlertDialog dialog;
        String currentPrinter;
        ArrayList<String> allPrinters, printerList = new ArrayList<>();
        /**
         * Set on the background thread from the execute argument and read later in onPostExecute
         * and onClick.
         */
        Integer mode;

        /**
         * The loading dialog's Cancel and back-cancel both call cancel(true), so onCancelled runs
         * in place of onPostExecute.
         */
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Loading Printers");
            builder.setNegativeButton("Cancel", this);
            builder.setOnCancelListener(this);
            dialog = builder.create();
            dialog.show();
        }

        protected Void doInBackground(Integer... mode) {
            this.mode = mode[0];
            allPrinters = GopWsHelper.getPrintersFromStation(Settings.currentStation);
            return null;
        }

        protected void onPostExecute(Void v) {
            ArrayList<String> printerLabelList = new ArrayList<>();
            // Each list starts with NONE followed by the station's default printer. Example for
            // station ABC: labels ["NONE","ABCL01"], house bills ["NONE","ABCH01"].
            printerLabelList.add(Settings.currentStation + "L01");
            printerLabelList.add(0, "NONE");
            ArrayList<String> printerHawbList = new ArrayList<>();
            printerHawbList.add(Settings.currentStation + "H01");
            printerHawbList.add(0, "NONE");
            Collections.sort(allPrinters);
            for (String printer : allPrinters) {
                // The fourth character of a printer code, right after the station code, selects
                // the list: L for labels, H for house bills. Other printers are dropped.
                if (printer.charAt(3) == 'L') {
                    printerLabelList.add(printer);
                } else if (printer.charAt(3) == 'H') {
                    printerHawbList.add(printer);
                }
            }
            // Picks the list and the saved printer for the requested mode. Any other mode leaves
            // printerList empty and currentPrinter null.
            switch (mode) {
                case Settings.PRINTER_MODE_LABEL_ID:
                    currentPrinter = sp.getString(getString(R.string.labelPrinterPrefStr), "");
                    printerList = printerLabelList;
                    break;
                case Settings.PRINTER_MODE_HAWB_ID:
                    currentPrinter = sp.getString(getString(R.string.hawbPrinterPrefStr), "");
                    printerList = printerHawbList;
                    break;
            }

            if (dialog != null) {
                dialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle("Choose Printer");
            // The saved printer is preselected. indexOf returns -1 when it is missing, which shows
            // no selection.
            builder.setSingleChoiceItems(printerList.toArray(new CharSequence[printerList.size()]), printerList.indexOf(currentPrinter), this);
            builder.setNegativeButton("Cancel", this);
            builder.setOnCancelListener(this);
            dialog = builder.create();
            dialog.show();
        }

        /**
         * Runs in place of onPostExecute after cancel, closing the loading dialog.
         */
        @Override
        protected void onCancelled(Void v) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public void onClick(DialogInterface dialog, int which) {
            // Item taps pass the item index as which, so any value other than the negative button
            // is treated as a choice and stored under the mode's key.
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                switch (mode) {
                    case Settings.PRINTER_MODE_LABEL_ID:
                        // The stored value is picked up by the printer row's next validation,
                        // which also turns its auto-print flag on.
                        sp.edit().putString(getString(R.string.labelPrinterPrefStr), printerList.get(which)).commit();
                        break;
                    case Settings.PRINTER_MODE_HAWB_ID:
                        sp.edit().putString(getString(R.string.hawbPrinterPrefStr), printerList.get(which)).commit();
                        break;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            } else {
                cancel(true);
            }
        }

        public void onCancel(DialogInterface dialog) {
            // Back or an outside tap on either dialog cancels the task.
            cancel(true);
        }
    }

    /**
     * Downloads station codes and opens the station picker. On failure it shows a retry dialog
     * that starts a new task.
     */
    public class GetStationsTask extends AsyncTask<String, Void, NodeList> {

        /**
         * A progress dialog at first. The field is later replaced by the failure dialog.
         */
        private AlertDialog dialog = new ProgressDialog(SettingsActivity.this);

        GetStationsTask() {}

        protected void onPreExecute() {
            dialog.setMessage("loading.. please wait...");
            dialog.show();
        }

        @Override
        protected NodeList doInBackground(String... params) {
            return WSHelper.getStationCodes();
        }

        @Override
        protected void onPostExecute(NodeList result) {
            if (dialog != null) { dialog.dismiss(); }
            if (result != null) {
                // grab station list from GOP webservice
                mStationArray = new ArrayList<String>();
                for (int count = 0; count < result.getLength(); count++) {
                    // The code is taken from the second line of each node's text. Example: "\n
                    // abc\n" gives "abc", which becomes "ABC".
                    String[] lines = result.item(count).getTextContent().split("\n");
                    mStationArray.add(lines[1].trim().toUpperCase());
                }
                // always offer station IAD as well
                mStationArray.add("IAD");

                // The picker's choice stores the station and marks authorization as CHANGED.
                showStationDialog(mStationArray);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setMessage("Unable to download stations list");
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.setNeutralButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Retries with a new task, since an AsyncTask instance can run only once.
                        new GetStationsTask().execute();
                    }
                });
                dialog = builder.create();
                dialog.show();
            }
        }
    }


}
