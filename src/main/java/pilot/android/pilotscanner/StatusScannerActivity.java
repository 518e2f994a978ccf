/*
 * Records status scans: the user picks a truck and a status, then scans or types a tracking
 * number, and each entry joins an on-screen list that is reloaded from a database table on resume
 * and saved back to it on pause. The truck list is either fetched in the background for the
 * current station or built from a typed highest truck number, and it is cached in shared
 * preferences together with the station it was built for. Uploading saves the list, turns every
 * valid pending row into a fixed-width line in one of two text files, queues those files with
 * FileUploader, marks the rows uploaded and reloads the list. The nested StatusScannedItem adds
 * status, truck and uploaded fields to a scan, and after its pro lookup it may start auto
 * printing, an asset check-in dialog or a damage photo dialog. Static fields such as the printer
 * names, the auto-print flags and needsSync are shared between the activity and its static nested
 * classes. Because of this, onResume must have run before items are created.
 */
package pilot.android.pilotscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every date formatter here is built with Locale.US and the default time zone, so timestamps do
 * not depend on the device language.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })

public class StatusScannerActivity extends ScannerActivity
{
	// Backed by statusAdapter over Settings.statusList; its selection is persisted under
	// CURRENT_STATUS_STATUS_S_SP so the next resume can restore it.
	private Spinner 									statusDropdown;
	// A Button stands in for a dropdown: its text holds the chosen truck, and clicking it opens a
	// list dialog built from Settings.truckList at that moment. The text is persisted under
	// CURRENT_TRUCK_S_SP.
	private Button 									truckDropdown;
	// Rebuilt every time the truck list is regenerated, whether from the station fetch or from
	// manual entry.
	private ArrayAdapter<String> 						truckAdapter;
	private ArrayAdapter<String> 						statusAdapter;
	
	// Static so that the static StatusScannedItem class can read it when it picks a printer; it is
	// refreshed from preferences on every onResume.
	private static String								printerLabel;
	private static String								printerHawb;
	// Also read by StatusScannedItem.checkPrinting to decide whether a PU scan prints a label on
	// its own.
	private static boolean								autoPrintPU;
	// Read by checkPrinting for REV and RDA scans together with printerHawb.
	private static boolean								autoPrintREV;

	// Starts true and is set true again by addScan. The upload task clears it as soon as it has
	// read the pending rows, and onPause only starts a silent upload while it is true.
	public static boolean								needsSync = true;
	
	// Created on the thread that builds the activity, so the runnable posted to it runs on the
	// main thread.
	Handler handler = new Handler();
	
	// Writes the truck list, the current truck and the current status to preferences, the same
	// values onPause saves. Once posted, it repeats on its own schedule.
	private Runnable updateStatusAndTruck = new Runnable() {
		   public void run() { 
				Editor editor = sp.edit();
				putStringList(editor, "TRUCK_LIST_SL_SP", Settings.truckList);
				editor.putString("CURRENT_TRUCK_S_SP", (String) truckDropdown.getText());
				editor.putString("CURRENT_STATUS_STATUS_S_SP", (String) statusDropdown.getSelectedItem());
				editor.commit();
				
				// Reposting from inside run makes this periodic, every 30000 ms (30 seconds),
				// until the callback is removed from the handler.
				handler.postDelayed(updateStatusAndTruck, 30000);
		   }
		};
		
	// Override onCreate()
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Log.i("PilotScanner", "StatusScannerActivity: onCreate");
		super.onCreate(savedInstanceState);

        // The table is named status_table, and its columns are the base scan columns followed by
        // the status-specific ones. StatusScannedItem.save builds its value array in the same
        // order, base values first and then status, truck and uploaded.
        db = new ScannedListDB(this, "status_table", Settings.merge(Settings.SCANNED_ITEM_DB_COLUMN_NAMES, Settings.STATUS_ITEM_DB_COLUMN_NAMES));
	}

	@Override
	protected void onResume() 
	{
		// Passes this screen's input panel and list layouts to the base onResume, before the views
		// in them are looked up below.
		super.onResume(R.layout.status_input_panel, R.layout.status_list_layout);
		Log.i("PilotScanner", "StatusScannerActivity: onResume start");
	
		truckDropdown	= (Button)	findViewById(R.id.inputTruckDropdown);
		statusDropdown	= (Spinner)	findViewById(R.id.inputStatusDropdown);
		
		// Column 1 of the theme row colours the two dropdowns. The dialog buttons further down use
		// column 0 for their background and column 4 for their text colour.
		truckDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
		statusDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
		
    	if(sp.getBoolean("NEW_ACTIVITY_B_SP", true) || sp.getBoolean("MAIN_ACTIVITY_CRASHED_B_SP", true))
    	{
    		
    	}
    	
    	// Restores the cached truck list from preferences. The cast requires getStringList to hand
    	// back an ArrayList.
    	Settings.truckList = (ArrayList<String>) getStringList(sp, "TRUCK_LIST_SL_SP");

	    Log.i("PilotScanner", "StatusScannerActivity: Settings.currentStation: " + Settings.currentStation);
	    Log.i("PilotScanner", "StatusScannerActivity: stationListPref: " + sp.getString(getString(R.string.stationListPrefStr), null));
	    Log.i("PilotScanner", "StatusScannerActivity: Settings.CURRENT_STATION: " + sp.getString("CURRENT_STATION_FOR_TRUCKS_S_SP", null));
		// The truck list is only refreshed while the station is not "XXX" and the user is not "NO
		// NAME". Since equals is called on both here, neither may be null at this point.
		if(!Settings.currentStation.equals("XXX") && !Settings.currentUser.equals("NO NAME"))
		{
			// Refetches when the current station differs from the saved station preference, or
			// from the station the cached list was built for, or when the cached list is empty.
			// For example, moving to a different station clears the list and starts a new
			// download.
			if(!Settings.currentStation.equals(sp.getString(getString(R.string.stationListPrefStr), null))
			|| !Settings.currentStation.equals(sp.getString("CURRENT_STATION_FOR_TRUCKS_S_SP", null))
			|| Settings.truckList.size() == 0)
			{
				// Writes the station preference first and then reads it back, so currentStation
				// and the preference agree before the task reads currentStation.
				sp.edit().putString(getString(R.string.stationListPrefStr), Settings.currentStation).commit();
				Settings.truckList.clear();
				Settings.currentStation = sp.getString(getString(R.string.stationListPrefStr), null);
				// No download for "NO STATION". The thread pool executor lets this task run
				// alongside the upload task instead of queueing behind it on the serial executor.
				if(Settings.currentStation != null && !Settings.currentStation.equals("NO STATION")) 
					new TruckListProgress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		
		Log.i("PilotScanner", "StatusScannerActivity: onResume mid");
		// A fresh adapter is built on every resume over the shared scannedList, and the rows are
		// loaded into it further down.
		scannedListAdapter = 	new ScannedListAdapter<ScannedItem>(
				  		this, R.layout.status_list_layout, 
				  		R.layout.status_list_item, scannedList);
		int[] headerIDs = Settings.STATUS_LIST_HEADER_IDS;
		int[] valueIDs = Settings.STATUS_LIST_VALUE_IDS;
		// The header and value id arrays define the list columns. Each value id is later passed to
		// StatusScannedItem.getViewData to get its text.
		scannedListAdapter.init(headerIDs, valueIDs, Settings.STATUS_HEADER_WIDTH_TEMPLATE, Settings.getFontParams());
		
        setListAdapter(scannedListAdapter);
		// This activity handles long clicks, which move an item back into the input fields, as
		// well as plain clicks.
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
        scannedListAdapter.setDB(db);
    
	    truckAdapter		= new ArrayAdapter<String>(this, Settings.dropdownFontLayout, Settings.truckList);
	    // Restores the truck button text, or an empty string when none was saved. addScan refuses
	    // to add anything while this text is empty.
	    truckDropdown.setText(sp.getString("CURRENT_TRUCK_S_SP", ""));
	    
	    // The status list is rebuilt on each resume, built-in strings first and custom statuses
	    // from preferences after them. The indexes used by setSelection refer to this order.
	    Settings.statusList.clear();
	    Settings.statusList.addAll(Settings.STATUS_STRINGS);
	    Settings.customStatusList = getStringList(sp, "CUSTOM_STATUS_SL_SP");
    	Settings.statusList.addAll(Settings.customStatusList);
	    
	    // The asset status list is reset to the built-in asset statuses only. It is not affected
	    // by the custom statuses.
	    Settings.assetStatusList.clear();
	    Settings.assetStatusList.addAll(Settings.ASSET_STATUS_STRINGS);

	    statusAdapter 		= new ArrayAdapter<String>(this, Settings.dropdownFontLayout, Settings.statusList);
	    
	    statusDropdown.setAdapter(statusAdapter);
	    
	    truckDropdown.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
		    	AlertDialog.Builder builder = new AlertDialog.Builder(StatusScannerActivity.this);
		    	// The items are a snapshot taken on each click, so a list replaced by the truck
		    	// download or by manual entry shows up the next time the dialog opens.
		    	final CharSequence[] items = Settings.truckList.toArray(new String[Settings.truckList.size()]);
		    	builder.setItems(items, new DialogInterface.OnClickListener()
				{
    			    public void onClick(DialogInterface dialog, int which)
    			    {
    			    	if (dialog != null)
    			        {
        			        dialog.dismiss();
    			        }
        		        // Both list builders append "CUSTOM TRUCK ID" as the last entry. Picking
        		        // it opens a keyboard dialog for free text instead of using the entry
        		        // itself.
        		        if(items[which].equals("CUSTOM TRUCK ID")) 
    			        {
        		            final ScannerActivity activity = StatusScannerActivity.this;
    					    final KeyboardDialog kbDialog = new KeyboardDialog(activity);
    					    kbDialog.setTitle("Enter Custom Truck ID");
    					    final EditText editText = new EditText(StatusScannerActivity.this);
    					    // CustomTruckEditText.done repeats the Done button's steps, so either
    					    // path stores the typed truck.
    					    final AdvancedEditText advEdit = new CustomTruckEditText(editText, kbDialog);
    					    kbDialog.setEditText(advEdit);

    					    Button left = new Button(activity);
        					left.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
        					left.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        					left.setText("Cancel");
        					left.setOnClickListener(new View.OnClickListener()
        					{
        					    public void onClick(View v)
        					    {
        					    	kbDialog.dismiss();
        					    }
        					});
        					kbDialog.setButton(KeyboardDialog.Button.LEFT, left);

        					Button right = new Button(activity);
        					right.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
        					right.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        					right.setText("Done");
        					right.setOnClickListener(new View.OnClickListener()
        					{
        					    public void onClick(View v)
        					    {
        					    	// The typed text is taken as it stands, with no format check.
        					    	// Empty text is still blocked at add time, because addScan
        					    	// rejects an empty truck.
        					    	Settings.currentTruck = advEdit.getText().toString();
    							    kbDialog.dismiss();
     					    	    truckDropdown.setText(Settings.currentTruck);
        					    }
        					});
        					kbDialog.setButton(KeyboardDialog.Button.RIGHT, right);

        					kbDialog.setDefault(1);
        					kbDialog.show();    				    	
        		        }
        		        else 
        		        {
                		    // Any other entry simply becomes the button text, which is what
                		    // addScan and onPause read back.
                		    truckDropdown.setText(items[which]);
        		        }
    				}
		            });
		    	final AlertDialog truckAlert = builder.create();
		    	truckAlert.show();
	    	}
	    });
	    
	    // These flags and printer names fill the static fields that StatusScannedItem reads. Both
	    // printer names default to an empty string when unset.
	    autoPrintPU		= sp.getBoolean(getString(R.string.autoPrintLabelBoxPrefStr), false);
	    autoPrintREV	= sp.getBoolean(getString(R.string.autoPrintHouseBillBoxPrefStr), false);
	    printerLabel	= sp.getString(getString(R.string.labelPrinterPrefStr), "");
	    printerHawb		= sp.getString(getString(R.string.hawbPrinterPrefStr), "");

	    try
	    {
    		// Clearing the list before loading stops items from being duplicated when the screen
    		// resumes again. If anything throws, only the stack trace is printed and resume
    		// carries on with whatever was loaded.
    		db.open();
    		Log.i("PilotScanner", "*** StatusScannerActivity.onResume: db.open");
	        // Load existing items from the history file
	        scannedList.getList().clear();
	        // Hands the loader a cursor over every stored scan along with the status item type.
	        scannedListAdapter.load(this, db.getAllScans(), Settings.SCANNED_ITEM_TYPE_STATUS);
	        db.close();
	        Log.i("PilotScanner", "*** StatusScannerActivity.onResume: db.close");
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }

	    scannedListAdapter.notifyDataSetChanged();		
	    
        // Defaults to the first entry of the rebuilt list when nothing was saved. get(0) needs the
        // list to be non-empty, which holds as long as the built-in status strings are.
        statusDropdown.setSelection(Settings.statusList.indexOf(sp.getString("CURRENT_STATUS_STATUS_S_SP", Settings.statusList.get(0))));
        
    	// Settings.addScan asks for one scan to be added as soon as the screen is shown. Passing
    	// null makes addScan use the label field's text, and clearing the flag afterwards keeps it
    	// to a single add.
    	if(Settings.addScan)
    	{
    		addScan(null);
    		Settings.addScan = false;
    	}

		Log.i("PilotScanner", "StatusScannerActivity: onResume end");
	}
	
	@Override
	public void onPause()
	{
	    try 
	    {
	    	// The list is saved before syncScans starts, so the rows exist in the table by the
	    	// time the upload task queries it.
	    	db.open();
    		Log.i("PilotScanner", "*** StatusScannerActivity.onPause: db.open(" + db.tableName + ")");
	        // Save the current collection of scans
	        scannedList.save(db);
	        db.close();
	        Log.i("PilotScanner", "*** StatusScannerActivity.onPause: db.close(" + db.tableName + ")");
	    } 
	    catch (Exception e) 
	    {
	        Log.e("PilotScanner", e.toString());
	    }
	    
	    // A silent upload (showDialog false) deletes nothing from the table in onPostExecute; it
	    // only reloads the list.
	    if(needsSync)
	    {
	    	syncScans(false);
	    }
	    
	    // Cancel any threads in progress
	    scannedListAdapter.cancel();
		
		super.onPause();

		Log.i("PilotScanner", "StatusScannerActivity: onPause");
		// Saves the truck list, the chosen truck and the chosen status so that the next onResume
		// can restore them.
		Editor editor = sp.edit();
		putStringList(editor, "TRUCK_LIST_SL_SP", Settings.truckList);
		isFinishing();
		editor.putString("CURRENT_TRUCK_S_SP", (String) truckDropdown.getText());
		editor.putString("CURRENT_STATUS_STATUS_S_SP", (String) statusDropdown.getSelectedItem());
		editor.commit();
	}
	
	// On Yes it switches the mode to asset check-in, finishes this screen and opens
	// AssetCheckinActivity with the pro under the "pro" extra. Finishing runs onPause, which saves
	// the scans. No only closes the dialog.
	public void showAssetDialog(final String pro)
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(StatusScannerActivity.this);
    	builder.setTitle("AMS shipment detected.  Perform asset checkin?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        		if (dialog != null)
        		{
        			dialog.dismiss();
        		}
        	}
    	});
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (dialog != null)
				{
					dialog.dismiss();
				}
				Settings.currentMode = Settings.MODE_ID_ASSET_CHECKIN;
	            Intent checkinIntent = new Intent(StatusScannerActivity.this, AssetCheckinActivity.class);
	            checkinIntent.putExtra("pro", pro);
	            finish();
	            startActivity(checkinIntent);
			}
		});
        final AlertDialog dialog = builder.create();
		dialog.show();		
	}
	

	// The only button is Ok, and the dismiss listener fires however the dialog closes: Ok, back or
	// a touch outside. So every close leads to TakePicActivity for the pro.
	public void showDamageDialog(final String pro)
	{
    	AlertDialog.Builder builder = new AlertDialog.Builder(StatusScannerActivity.this);
    	builder.setTitle("Damage photo required for RDA status");

    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int which)
    		{
    			if (dialog != null)
    			{
    				dialog.dismiss();
    			}
	    	}
	    });
     
		builder.setOnDismissListener(new DialogInterface.OnDismissListener()
    	{
    		public void onDismiss(DialogInterface dialog)
    		{
		        Settings.currentMode = Settings.MODE_ID_DAMAGE_PIC;
		        Intent pictureIntent = new Intent(StatusScannerActivity.this, TakePicActivity.class);
		        pictureIntent.putExtra("pro", pro);
		        finish();
		        startActivity(pictureIntent);
    		}
		});
    
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	// Shows a dialog that cannot be cancelled, fetches the truck list for the current station on a
	// worker thread, and then either installs it or offers Cancel, Try Again and Manual Entry.
	class TruckListProgress extends AsyncTask<String, Void, List<String>>
	{
		AlertDialog dialog;
		
		@Override
		protected void onPreExecute() 
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(StatusScannerActivity.this);
		    builder.setTitle("Gettings Truck List")
		    .setCancelable(false);
		    dialog = builder.create();
		    dialog.show();
		}
		
		@Override
		protected List<String> doInBackground(String... params) 
		{
		    // Reads the static currentStation when the task runs, not when it was started.
		    return WSHelper.getDriversFromStation(Settings.currentStation);
		}

		@Override
		protected void onPostExecute(List<String> result) 
		{
		    if(dialog != null && dialog.isShowing())
		    {
		    	dialog.dismiss();
		    }

		    // An empty result counts as a failed download and goes to the retry dialog.
		    if(result.size() > 0)
		    {
			    // Clears and refills in place, so Settings.truckList keeps the same list object.
			    // The order is downloaded trucks, then custom trucks from preferences, then the
			    // "CUSTOM TRUCK ID" entry.
			    Settings.truckList.clear();
			    Settings.truckList.addAll(result);
			    Settings.customTruckList = getStringList(sp, "CUSTOM_TRUCK_SL_SP");
		    	Settings.truckList.addAll(Settings.customTruckList);
			    Settings.truckList.add("CUSTOM TRUCK ID");
			    truckAdapter	= new ArrayAdapter<String>(StatusScannerActivity.this, Settings.dropdownFontLayout, Settings.truckList);
		    	Settings.truckList.indexOf(sp.getString("CURRENT_TRUCK_S_SP", ""));
		    	truckDropdown.requestFocus();
		    	// Recording the station lets later resumes skip the download while the station is
		    	// unchanged and the list is not empty.
		    	sp.edit().putString("CURRENT_STATION_FOR_TRUCKS_S_SP", Settings.currentStation).commit();
		    }
		    else
		    {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(StatusScannerActivity.this);
			    builder.setTitle("Unable to download truck list")
			    .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			    {
			    	public void onClick(DialogInterface dialog, int which)
			    	{
			    		if (dialog != null)
			    		{
			    			dialog.dismiss();
			    		}
		    		}
		    	})
			    .setNeutralButton("Try Again", new DialogInterface.OnClickListener()
		    	{
		    		public void onClick(DialogInterface dialog, int which)
		    		{
		    			if (dialog != null)
		    			{
		    				dialog.dismiss();
		    			}
		    			// A new task object is needed, because an AsyncTask instance can only be
		    			// executed once.
		    			new TruckListProgress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		    		}
	    		})
			    .setPositiveButton("Manual Entry", new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int which)
			    	{
			    		if (dialog != null)
			    		{
			    			dialog.dismiss();
			    		}
			            final ScannerActivity activity = StatusScannerActivity.this;
					    final KeyboardDialog kbDialog = new KeyboardDialog(activity);
					    kbDialog.setTitle("Enter Highest Truck Number");
					    final EditText editText = new EditText(StatusScannerActivity.this);
					    // Capital letters, with at most two characters allowed, so the largest
					    // number that can be typed is 99.
					    editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					    editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2)});
					    final AdvancedEditText advEdit = new MaxTruckEditText(editText, kbDialog);
					    
					    kbDialog.setEditText(advEdit);

					    Button left = new Button(activity);
    					left.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
    					left.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
    					left.setText("Cancel");
    					left.setOnClickListener(new View.OnClickListener()
    					{
    					    public void onClick(View v)
    					    {
    					    	kbDialog.dismiss();
    					    }
    					});
    					kbDialog.setButton(KeyboardDialog.Button.LEFT, left);

    					Button right = new Button(activity);
    					right.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
    					right.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
    					right.setText("Done");
    					right.setOnClickListener(new View.OnClickListener()
    					{
    					    public void onClick(View v)
    					    {
    					    	// Does the same work as MaxTruckEditText.done. Non-numeric text
    					    	// makes parseInt throw, which is caught below, and the dialog
    					    	// stays open; a number outside 1 to 99 also leaves it open.
    					    	String s = editText.getText().toString();
    					    	try
    					    	{
    						    	Settings.truckList.clear();
    						    	int max = Integer.parseInt(s);
    						    	if(max > 0 && max < 100) 
    						    	{
    						    		String num;
    						    		for(int i = 1; i <= max; i++)
    						    		{
    						    			num = String.valueOf(i);
    		    						    // Pads the number to two digits: i = 7 gives
    		    						    // "007".substring(1) = "07", and i = 12 gives
    		    						    // "0012".substring(2) = "12". With station XYZ this
    		    						    // produces XYZ07 and XYZ12.
    		    						    Settings.truckList.add(Settings.currentStation + ("00" + num).substring(num.length()));
    						    		}
    						    		Settings.customTruckList = getStringList(sp, "CUSTOM_TRUCK_SL_SP");
    							    	// Custom trucks are merged in after the numbered ones, and
    							    	// "CUSTOM TRUCK ID" stays last so the click handler can
    							    	// recognise it. The cast requires merge to return an
    							    	// ArrayList.
    							    	Settings.truckList = (ArrayList<String>) Settings.merge(Settings.truckList, Settings.customTruckList);
    								    Settings.truckList.add("CUSTOM TRUCK ID");
    						    	    truckAdapter	= new ArrayAdapter<String>(StatusScannerActivity.this, Settings.dropdownFontLayout, Settings.truckList);
    							    	Settings.truckList.indexOf(sp.getString("CURRENT_TRUCK_S_SP", ""));
    							    	truckDropdown.requestFocus();
    							    	sp.edit().putString("CURRENT_STATION_FOR_TRUCKS_S_SP", Settings.currentStation).commit();
        							    kbDialog.dismiss();
    						    	}
    					    	} catch (Exception e){}
    					    }
    					});
    					kbDialog.setButton(KeyboardDialog.Button.RIGHT, right);

    					kbDialog.setDefault(1);
    					kbDialog.show();    				    	
			    	}
			    });
			    
		    	dialog = builder.create();
	    	    dialog.show();
		    }
		}
	}
	
	// Handles the keyboard's done action for the custom truck dialog, with the same steps as that
	// dialog's Done button.
	class CustomTruckEditText extends AdvancedEditText
	{
		KeyboardDialog kbDialog;
		
		CustomTruckEditText(EditText edit, KeyboardDialog kbDialog)
		{
			super(edit);
			this.kbDialog = kbDialog;
		}
	
		@Override
		public void done()
		{
			String s = getText().toString();
			try
	    	{
				Settings.currentTruck = s;
				kbDialog.dismiss();
	    	    truckDropdown.setText(Settings.currentTruck);
			} catch (Exception e){}
		}
	}
	
	// Handles the keyboard's done action for the highest-truck-number dialog and builds the same
	// numbered list as that dialog's Done button.
	class MaxTruckEditText extends AdvancedEditText
	{
		KeyboardDialog kbDialog;
		
		MaxTruckEditText(EditText edit, KeyboardDialog kbDialog)
		{
			super(edit);
			this.kbDialog = kbDialog;
		}
	
		@Override
		public void done()
		{
			String s = getText().toString();
	    	try
	    	{
		    	Settings.truckList.clear();
		    	int max = Integer.parseInt(s);
		    	if(max > 0 && max < 100) 
		    	{
		    		String num;
		    		for(int i = 1; i <= max; i++)
		    		{
		    			num = String.valueOf(i);
					    Settings.truckList.add(Settings.currentStation + ("00" + num).substring(num.length()));
		    		}
		    		Settings.customTruckList = getStringList(sp, "CUSTOM_TRUCK_SL_SP");
			    	Settings.truckList = (ArrayList<String>) Settings.merge(Settings.truckList, Settings.customTruckList);
				    Settings.truckList.add("CUSTOM TRUCK ID");
		    	    truckAdapter	= new ArrayAdapter<String>(StatusScannerActivity.this, Settings.dropdownFontLayout, Settings.truckList);
			    	Settings.truckList.indexOf(sp.getString("CURRENT_TRUCK_S_SP", ""));
			    	truckDropdown.requestFocus();
			    	sp.edit().putString("CURRENT_STATION_FOR_TRUCKS_S_SP", Settings.currentStation).commit();
			    	kbDialog.dismiss();
		    	}
	    	} catch (Exception e){}
		}
	}
	
	// Static, so it holds no hidden reference to an activity: the activity, database, list,
	// adapter and preferences all come in through the constructor.
	public static class UploadScansProgress extends AsyncTask<String, Void, String>
	{
		/**
		 * Shared by every instance and reset to an empty string whenever a task is built. Only
		 * dialog uploads fill it, in onPostExecute.
		 */
		static
		String												uploadToastText;
		AlertDialog											dialog;
		
		Activity											act;
		boolean												showDialog;
		ScannedListDB										db;
		ScannedList<ScannedItem>							scannedList;
		ScannedListAdapter<ScannedItem>						scannedListAdapter;
		SharedPreferences									sp;
				
		UploadScansProgress (Activity act, ScannedListDB db, ScannedList<ScannedItem> scannedList, 
				ScannedListAdapter<ScannedItem> scannedListAdapter, SharedPreferences sp, boolean showDialog)
		{
			this.act = act;
			this.db = db;
			this.scannedList = scannedList;
			this.scannedListAdapter = scannedListAdapter;
			this.sp = sp;
			this.showDialog = showDialog;
			uploadToastText = "";
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Silent uploads started from onPause show no progress dialog.
			if(showDialog)
			{
			    AlertDialog.Builder builder = new AlertDialog.Builder(act);
			    builder.setTitle("Uploading Scans")
			    .setCancelable(false);
			    dialog = builder.create();
			    dialog.show();
			}
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
		    try {
		    	db.open();
        		Log.i("PilotScanner", "*** StatusScannerActivity.UploadScansProgress.doInBackground: db.open(" + db.tableName + ")");
				// Saves the in-memory list first, so scans added since the last save are included
				// in the query for uploadable rows.
				scannedList.save(db);
				Cursor			c = db.getUploadableScans();
				db.close();
        		Log.i("PilotScanner", "*** StatusScannerActivity.UploadScansProgress.doInBackground: db.close(" + db.tableName + ")");
				// Cleared once the rows are read, before the files are queued, even when none of
				// the rows turns out to be valid.
				needsSync = false;
				// The do-while reads the current row before it advances, so it relies on
				// getUploadableScans returning the cursor already on its first row.
				if(c.getCount() > 0)
				{
					long scanCompleted = 0;
					long proCompleted = 0;
					String scanContent = "";
					String proContent = "";
					String line = "";
					String pro = "";
					String label = "";
			   		String status = "";
			   		String user = "";
			   		String date = "";
			   		String truck = "";
			   		String cust = "";
			   		ScannedItem.Validity v;
			   		long scanID;
				    ContentValues cv = new ContentValues();
				    cv.put("uploaded", "yes");
					String station = Settings.currentStation;
					// A 14-digit local timestamp shared by both file names, so files from one run
					// carry the same stamp, as in SCAN + station + stamp + .TXT.
					SimpleDateFormat sdf	= new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					sdf.setTimeZone(TimeZone.getDefault());
					String formattedDate	= sdf.format(Calendar.getInstance().getTime());
					
					String scanFile = "SCAN" + station + formattedDate + ".TXT";
					String proFile = "PROS" + station + formattedDate + ".TXT";
					ArrayList<Long> scanIDs = new ArrayList<Long>();

					// Gather all the pros that need to be uploaded
					do
					{
						// Only VALID and MULTIPLE_VALID rows are written out and collected. Any
						// other row is left unmarked and will be considered again on the next
						// upload.
						v = ScannedItem.Validity.getValidity(c.getString(c.getColumnIndexOrThrow("validity")));
						if(v == ScannedItem.Validity.VALID || v == ScannedItem.Validity.MULTIPLE_VALID)
						{
							// The row id is read as a string and parsed through a double before it
							// is cast to long.
							scanID = (long) Double.parseDouble(c.getString(c.getColumnIndexOrThrow(BaseColumns._ID)));
					    	status = c.getString(c.getColumnIndexOrThrow("status"));
					    	user = c.getString(c.getColumnIndexOrThrow("user"));
					    	date = c.getString(c.getColumnIndexOrThrow("date"));
					    	truck = c.getString(c.getColumnIndexOrThrow("truck"));
					    	// Keeps only the part of the truck before the first hyphen, and only
					    	// when that hyphen is not the first character: XYZ07-2 becomes XYZ07,
					    	// while -5 is left as it is.
					    	if(truck.indexOf("-") > 0)
					    	{
					    		truck = truck.substring(0, truck.indexOf("-"));
					    	}
							cust = c.getString(c.getColumnIndexOrThrow("customer"));
							// For this customer, the label is converted by the Settings helper and
							// given a fixed prefix, and the result goes into the scan file instead
							// of a pro.
							if(cust.equals("Amazon"))
							{
								label = c.getString(c.getColumnIndexOrThrow("label"));
								String newLabel = Settings.toAmazonLabel(label);
								
								// This is for Amazon
								newLabel = "?D######" + newLabel;
								pro = newLabel;
							    // Each line is the identifier, then the 14-digit date, then
							    // status, truck and user passed through padRight with widths 3, 10
							    // and 20.
							    line = pro + date + ScannerActivity.padRight(status, 3) + ScannerActivity.padRight(truck, 10) + ScannerActivity.padRight(user, 20);
							    scanContent += line + "\n";

								Log.i("PilotScanner", "upload scan: " + scanCompleted + ": " + line);

							    ++scanCompleted;
							}
							else 
							{
								// For this customer, the raw label goes into the scan file.
								if(cust.equals("Pilot Label"))
								{
									// Only scans should be uploaded this way
								    label = c.getString(c.getColumnIndexOrThrow("label"));
								    line = label + date + ScannerActivity.padRight(status, 3) + ScannerActivity.padRight(truck, 10) + ScannerActivity.padRight(user, 20);
								    scanContent += line + "\n";

									Log.i("PilotScanner", "upload scan: " + scanCompleted + ": " + line);

								    ++scanCompleted;
								}
								else 
								{
									// For this customer, the pro is trimmed before it goes into
									// the pro file. Every other customer's pro is written
									// untrimmed.
									if(cust.equals("CostPlus")) {
										pro = c.getString(c.getColumnIndexOrThrow("pro")).trim();
										line = pro + date + ScannerActivity.padRight(status, 3) + ScannerActivity.padRight(truck, 10) + ScannerActivity.padRight(user, 20);
										proContent += line + "\n";

										Log.i("PilotScanner", "upload scan: " + proCompleted + ": " + line);
										Log.i("PilotScanner", "uploaded label: " + pro);

										++proCompleted;
									}
									else {
										pro = c.getString(c.getColumnIndexOrThrow("pro"));
										line = pro + date + ScannerActivity.padRight(status, 3) + ScannerActivity.padRight(truck, 10) + ScannerActivity.padRight(user, 20);
										proContent += line + "\n";

										Log.i("PilotScanner", "upload pro: " + proCompleted + ": " + line);

										++proCompleted;
									}
								}
							}
							

							// The id is collected for every valid row, whichever file its line
							// went to.
							scanIDs.add(scanID);
						}
				    } while (c.moveToNext());
					c.close();

					// The debug preference only stops the files from being scheduled, and then no
					// row is marked uploaded. Counts and the returned message are unchanged.
					if(!sp.getBoolean(act.getString(R.string.debugDisableUploadingBoxPrefStr), false)) 
					{
						// Upload the scans to the gop now
					    if(scanCompleted > 0) FileUploader.schedule(scanFile, scanContent, "SendLabelFile");
					    // Each file is queued only when at least one line was written to it.
					    if(proCompleted > 0) FileUploader.schedule(proFile, proContent, "SendProFile");
						// Only set the scans as uploaded once their files are queued
						db.open();
			        		Log.i("PilotScanner", "*** StatusScannerActivity.UploadScansProgress.doInBackground: db.open(" + db.tableName + ")");
						// Rows from both files are marked uploaded together, using the shared
						// ContentValues that sets uploaded to yes.
						for (long id : scanIDs) db.uploadedScan(id, cv);
						db.close();
			        		Log.i("PilotScanner", "*** StatusScannerActivity.UploadScansProgress.doInBackground: db.close(" + db.tableName + ")");
					}

					
					// The counts rise only for valid rows, so a cursor whose rows are all invalid
					// also reports that there are no scans to upload. For example, 3 valid rows
					// out of 5 give "Uploading 3 scans".
					if(scanCompleted <= 0 && proCompleted <= 0)
					{
						return "No scans to upload";
					}
					return "Uploading " + String.valueOf(scanCompleted + proCompleted) + " scans";
				}
				else
				{
					c.close();
					return "No scans to upload";
				}
			} catch (Exception e) {
	      		// Any exception is logged with its full stack trace, and the method then falls
	      		// through to return "ERROR:".
	      		StringWriter errors = new StringWriter();
	    		e.printStackTrace(new PrintWriter(errors));
			    Log.i("PilotScanner", "StatusScannerActivity: " + errors.toString());
			}
			return "ERROR:";
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Runs on the main thread for every result, "ERROR:" included.
			db.open();
    		Log.i("PilotScanner", "*** StatusScannerActivity.UploadScansProgress.onPostExecute: db.open(" + db.tableName + ")");
			
			// Only dialog uploads delete the rows marked uploaded. After a silent upload those
			// rows stay in the list, where getViewData shows their "^" marker.
			if(showDialog)
			{
				int count = db.deleteScan("uploaded = 'yes'");
				if(dialog != null) dialog.dismiss(); 
			    // Gives text such as "Uploading 3 scans, 3 scans removed from list"; it is stored
			    // for display but not shown here.
			    uploadToastText = result + ", " + count + " scans removed from list";
			}
			// Reloading from the table makes deletions and uploaded flags visible in the list.
			scannedListAdapter.clear();
			scannedListAdapter.load(act, db.getAllScans(), Settings.SCANNED_ITEM_TYPE_STATUS);

			db.close();
    		Log.i("PilotScanner", "*** StatusScannerActivity.UploadScansProgress.onPostExecute: db.close(" + db.tableName + ")");

			scannedListAdapter.notifyDataSetChanged();
		}
	}	
	
	// The no-argument variant always shows the dialog, so it also deletes uploaded rows once it
	// finishes.
	@Override
	protected void syncScans()
	{
		new UploadScansProgress(this, db, scannedList, scannedListAdapter, sp, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// The flag decides both whether the progress dialog appears and whether uploaded rows are
	// deleted afterwards.
	protected void syncScans(boolean showDialog)
	{
		new UploadScansProgress(this, db, scannedList, scannedListAdapter, sp, showDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// Checks station, user, truck, status and number in that order. The first one that is missing
	// shows a toast and nothing is added.
	@Override
	protected void addScan(String label)
	{
		String stn = Settings.currentStation;
		if(stn == null || stn.equals(""))
		{
			Toast.makeText(this, "Please select a station in settings", Toast.LENGTH_LONG).show();
			return;
		}
		String usr = Settings.currentUser;
		if(usr == null || usr.equals(""))
		{
			Toast.makeText(this, "Please select/create a user name in settings", Toast.LENGTH_LONG).show();
			return;
		}
		String trk = (String) truckDropdown.getText();
		if(trk == null || trk.equals(""))
		{
			Toast.makeText(this, "Please select a truck from the dropdown list", Toast.LENGTH_LONG).show();
			return;
		}
		String sts;
		if(statusDropdown.getSelectedItem() != null) sts = statusDropdown.getSelectedItem().toString();
		else sts = "";
		if(sts == null || sts.equals(""))
		{
			Toast.makeText(this, "Please select a status from the dropdown list", Toast.LENGTH_LONG).show();
			return;
		}
		if((sts.equals("ALR") || sts.equals("REV")) && (trk == null || trk.equals("")))
		{
			Toast.makeText(this, "Please select a truck from the dropdown list", Toast.LENGTH_LONG).show();
			return;
		}
		// A non-null label argument replaces the field's text; the call from onResume passes null
		// so the field's text is used.
		String num = labelText.getText().toString();
		if(label != null) num = label;
		if(num == null || num.equals(""))
		{
			Toast.makeText(this, "Please scan or enter a tracking number", Toast.LENGTH_LONG).show();
			return;
		}
		SimpleDateFormat sdf	= new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		// Uses the same 14-digit format that the upload lines embed.
		String date				= sdf.format(Calendar.getInstance().getTime());
		StatusScannedItem item = new StatusScannedItem(num, sts, trk, usr, date, db);
		// find relies on the equals overload below, which compares label, truck and status, so the
		// same number with a different status counts as a new item. A result of -1 means no match.
		if(scannedListAdapter.getItems().find(item) == -1)
		{
			item.setParents(this, scannedListAdapter);
			scannedListAdapter.add(item);
			list.invalidate();
			labelText.setText("");
			// Marks that an upload is due for the next onPause, and schedules background work for
			// this activity.
			needsSync = true;
			BackgroundHandler.schedule(this);
		}
		else
		{
			Toast.makeText(this, "Scan already exist", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Long click moves the scan back into the input fields for editing: the label and status
		// are restored and the item is removed from the list. The truck button is left as it is,
		// while Settings.currentUser and the header take the item's user.
		Log.i("PilotScanner", "MainActivity: onItemSelected");
		// Move the scan back into the input fields for editing
		StatusScannedItem item = (StatusScannedItem) scannedList.get(position);
		labelText.setText(item.label);
		statusDropdown.setSelection(Settings.statusList.indexOf(item.status));
		Settings.currentUser = item.user;
		header.userText.setText(item.user);
		scannedListAdapter.remove(item);
		scannedListAdapter.notifyDataSetChanged();
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i("PilotScanner", "StatusScannerActivity: onDestroy");
	}
	
	
	// Adds status, truck and uploaded to the base scan. One constructor is for new scans and the
	// other rebuilds an item from a stored row.
	public static class StatusScannedItem extends ScannedItem 
	{
		private ScannedListDB	db;
		private String			status;
		private String			truck; 
		private String			uploaded;
		
		/**
		 * New items start with uploaded set to "no". PU scans use the label printer, REV scans use
		 * the HAWB printer, and every other status gets "NONE", taken from the static fields set
		 * in onResume.
		 */
		public StatusScannedItem(String trackingNum, String status, String truckID, String user, String date, ScannedListDB db)
		{
			this.status = status;
			this.truck = truckID;
			this.uploaded = "no";
			this.db = db; 
			String printer;
			if(status.equals("PU")) printer = StatusScannerActivity.printerLabel;
			else if(status.equals("REV")) printer = StatusScannerActivity.printerHawb;
			else printer = "NONE";
			
			String[] labelParts = setLabel(trackingNum, user, date, printer);
			
			Log.i("PilotScanner", "StatusScannedItem: new item: " + Settings.logString(Settings.merge(labelParts, new String[] {status, truck, uploaded})));
		}
			
		/**
		 * Rebuilds an item from a row, so uploaded keeps whatever the table holds, for example
		 * "yes" after a silent upload.
		 */
		public StatusScannedItem(Cursor c, ScannedListDB db)
		{
			status = c.getString(c.getColumnIndex("status"));
			truck = c.getString(c.getColumnIndexOrThrow("truck"));
			uploaded = c.getString(c.getColumnIndexOrThrow("uploaded"));

			String[] labelParts = setLabel(c);
			
			Log.i("PilotScanner", "StatusScannedItem: item loaded: " + Settings.logString(Settings.merge(labelParts, new String[] {status, truck, uploaded})));

			this.db = db; 
		}
		
	    @Override
	    public String getViewData(int dataViewResID) 
		{
	    	String str = "";
	    	switch (dataViewResID) {
		    	case R.id.statusItemUploadedText:
		    		// Shows "^" for rows already marked uploaded and a blank space for all others.
		    		if(uploaded.equals("yes")) str = "^";
		    		else str = " ";
		    		break;
	    		case R.id.statusItemLabelText:
	    			str = label;
	    			break;
	    		case R.id.statusItemUserText:
	    			str = user;
	    			break;
	    		case R.id.statusItemProText:
					// The pro column is driven by validity: pending states show "pending", valid
					// states show the pro, and invalid states show a short reason.
					switch (validity) {
						case TBD: 					str = "pending"; break;
						case PENDING: 				str = "pending"; break;
						case VALID: 				str = proNumber.toString(); break;
						// When Settings.damagePro matches this pro, drawing the row switches the
						// item back to VALID as a side effect and shows the pro.
						case MISSING_PHOTO:			if(Settings.damagePro.equals(proNumber)) {
														validity = Validity.VALID;
														str = proNumber;
													}
													else str = "damage photo missing";
													break;
						case INVALID_LABEL:			str = "invalid"; break;
						case INVALID_PRO:			str = "invalid: no pro found"; break;
						case INVALID_BARCODE:		str = "invalid: bad barcode"; break;
						case INVALID_SCAN:			str = "invalid: check settings"; break;
						case INVALID_COUNT:			str = "invalid: multi-item-pro"; break;
						case MULTIPLE:				str = "multiple"; break;
						case MULTIPLE_TBD:			str = "pending"; break;
						case MULTIPLE_VALID:		str = proNumber.toString(); break;
						case MULTIPLE_INVALID:		str = "invalid: check settings"; break;
						default:					str = printer; break;
					}
					break;
	    		case R.id.statusItemStatusText:
	    			str = status;
	    			break;
	    		case R.id.statusItemTruckNumText:
	    			str = truck;
	    			break;
	    		case R.id.statusItemPrinterText:
	    			str = printer;
	    			break;
	    	}
	    	
	    	return str;
		}	
	    	
		@Override
		public void save(ScannedListDB db)
		{
			// The base values are followed by status, truck and uploaded, matching the column
			// order merged in onCreate.
			String[] values = Settings.merge(super.getSaveValues(), new String[] {status, truck, uploaded});
	        db.insertScan(values);
			
			Log.i("PilotScanner", "StatusScannedItem: item saved: " + Settings.logString(values));
		}
		
	    @Override
	    protected String getLogStringShort()
	    {
	    	String result = super.getLogStringShort();
	    	result += "|Status:" + status;
	    	result += "|Truck:" + truck;
	    	return result;
	    }
	    
	    @Override
	    public String getMode() {
	    	return "Status";
	    }
		
	    /**
	     * Deletes every row whose label, status and truck match this item; the values array is
	     * only used for the log line.
	     */
	    @Override
	    public void delete(ScannedListDB db)
		{
			String[] values = Settings.merge(super.getSaveValues(), new String[] {status, truck});
	        db.deleteScan(whereClause());
			
			Log.i("PilotScanner", "StatusScannedItem: item saved: " + Settings.logString(values));
		}

		/**
		 * Overloads equals with a ScannedItem parameter rather than overriding equals(Object). The
		 * argument must be a StatusScannedItem, or the cast throws.
		 */
		@Override
		public boolean equals(ScannedItem s)
		{
			StatusScannedItem other = (StatusScannedItem) s;
			if (!label.equals(other.label)) return false;
			if (!truck.equals(other.truck)) return false;
			if (!status.equals(other.status)) return false;
			return true;
		}
		
		/**
		 * Asks GopWsHelper whether the pro is an AMS shipment.
		 */
		private boolean checkAMS(String pro)
		{
			return GopWsHelper.isAMSShipment(pro);
		}
		
		/**
		 * Works only for a printer that is not "NONE" and not already tagged with ":Done" or
		 * ":Printing", and only when validity is VALID or MULTIPLE_VALID.
		 */
		private void checkPrinting()
		{
			Log.i("PilotScanner", "StatusScanning checkPrinting: " + printer + " - " 
					+ validity + " - " + status + " - autoprint" + autoPrintPU + " - " 
					+ customer.name + " - " + Settings.currentStation);
			if(!printer.equals("NONE") && !printer.endsWith(":Done") && !printer.endsWith(":Printing"))
			{
				switch(validity)
				{
					case VALID: 
					case MULTIPLE_VALID:
						printer.concat(":Printing");
						// A PU scan prints a label only when auto print is on, the label printer
						// name starts with the current station code and the customer is not one of
						// the two named customers.
						if(status.equals("PU") && autoPrintPU
								&& printerLabel.startsWith(Settings.currentStation) 
								&& !customer.name.equals("Pilot Label") 
								&& !customer.name.equals("Amazon"))           {
							new GopWsHelper.PrintLabelTaskWithCheck().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ScannedItem[] {this});
							}
				        else if((status.equals("REV") || status.equals("RDA")) && autoPrintREV
				        		&& printerHawb.startsWith(Settings.currentStation)) {
				        	new GopWsHelper.PrintHawbTaskWithCheck().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ScannedItem[] {this});
				        }
				        else {
				        	// When neither print case applies, the printer becomes "NONE", so
				        	// later calls to this method skip the item.
				        	printer = "NONE";
				        }
				        // The adapter is notified through runOnUiThread, so the printer column is
				        // redrawn on the main thread whichever thread runs this method.
				        activity.runOnUiThread(new Runnable() {
				        	public void run() {
						        adapter.notifyDataSetChanged();
				        	}
				        });
						break;
					default:
						break;
				}
			}
		}
		
		@Override
		public void checkForProNumber(AsyncTask task)
		{
			// Runs the base pro lookup first; every check below reads the validity that lookup
			// leaves behind.
			super.checkForProNumber(task);

			if(validity == Validity.MULTIPLE_TBD)
			{
				setDetails();
			}
			
			if(validity == Validity.INVALID_BARCODE 
			|| validity == Validity.INVALID_PRO
			|| validity == Validity.INVALID_SCAN)
			{
				// Sound 2 marks the three invalid outcomes handled here.
				SoundManager.playSound(2, 1.0f);
			}
			
			if(validity == Validity.VALID)
			{
				checkPrinting();
				
				// Because && stops early, the AMS web call is only made for statuses in the asset
				// list.
				if(Settings.ASSET_STATUS_STRINGS.contains(status)
						&& checkAMS(proNumber))
				{
					final StatusScannerActivity act = (StatusScannerActivity) activity;
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							act.showAssetDialog(proNumber);
						}
					});
				}
				if(status.equals("RDA"))
				{
					// The item is set to MISSING_PHOTO before the dialog opens; getViewData turns
					// it back to VALID once Settings.damagePro matches this pro.
					validity = Validity.MISSING_PHOTO;
					final StatusScannerActivity act = (StatusScannerActivity) activity;
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							act.showDamageDialog(proNumber);
						}
					});
				}
			}
			
    		// Both the stored row and the in-memory flag return to "no", so the next upload sends
    		// the result of this lookup.
    		db.open();
    		Log.i("PilotScanner", "*** StatusScannerActivity.StatusScannedItem.checkForProNumber: db.open(" + db.tableName + ")");
			db.setScanUploaded(whereClause(), "no");
			db.close();
    		Log.i("PilotScanner", "*** StatusScannerActivity.StatusScannedItem.checkForProNumber: db.close(" + db.tableName + ")");
			uploaded = "no";
		}
		
	    @Override
	    public Runnable getMultiSelectedRunnable() 
		{
	    	// Handles the multiple-pro case: it resets uploaded, prints and treats RDA the same
	    	// way as checkForProNumber for MULTIPLE_VALID, and plays sound 2 for MULTIPLE_INVALID.
	    	return new Runnable() 
	    	{
	            @Override
	            public void run() 
	            {
	        		db.open();
	        		Log.i("PilotScanner", "*** StatusScannerActivity.StatusScannedItem.getMultiSelectedRunnable: db.open(" + db.tableName + ")");
	    			db.setScanUploaded(whereClause(), "no");
	    			db.close();
	        		Log.i("PilotScanner", "*** StatusScannerActivity.StatusScannedItem.getMultiSelectedRunnable: db.close(" + db.tableName + ")");
	    			uploaded = "no";
	    			if (validity == Validity.MULTIPLE_VALID)
	    			{
	    				checkPrinting();
	    				if(status.equals("RDA"))
	    				{
	    					validity = Validity.MISSING_PHOTO;
	    					final StatusScannerActivity act = (StatusScannerActivity) activity;
	    					act.runOnUiThread(new Runnable() {
	    						@Override
	    						public void run() {
	    							act.showDamageDialog(proNumber);
	    						}
	    					});
	    				}
	    			}
	    			if (validity == Validity.MULTIPLE_INVALID)
	    			{
	    				SoundManager.playSound(2, 1.0f);
	    			}
	    			else
	    			{
		    			String[] ss = {	"Status", 
		    							proNumber, 
		    							label,
		    							status,
		    							truck,
		    							uploaded,
		    							user, 
		    							date,
		    							"1",
		    							};
	    			}
	    		}
	    	};
		}

		@Override
		public String[] get3Params()
		{
			// Returns the three status fields in the same order that save appends them.
			return new String[] {status, truck, uploaded};
		}
		
		private String whereClause() {
			// Doubles single quotes, following SQL string-literal escaping, so a label of O'B
			// becomes 'O''B'. A row is matched on label, status and truck together.
			return "label='" + label.replace("'", "''") + "' AND status='" + status.replace("'", "''") 
					+ "' AND truck='" + truck.replace("'", "''") + "'";
		}
	}
}
