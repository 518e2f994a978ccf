/*
 * A scanning screen that queues tracking numbers against a chosen label or HAWB printer, checks
 * them, and prints them. onResume builds the input panel, fills the printer lists either from the
 * web service (getPrintersTask) or from the copies saved in SharedPreferences, and reloads queued
 * scans from the "printing_table" database; onPause writes the lists, mode and scans back. A
 * printer name is classified by its character at index 3: 'L' means a label printer and 'H' a HAWB
 * printer. The mode, printer lists and station are held in static Settings fields. addScan may
 * first expand a MAWB into several pros through GopWsHelper, and each result becomes a
 * PrintingScannedItem that prints itself after validation when auto print is checked, or later
 * through the "Print" sync action.
 */
package pilot.android.pilotscanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Also serves as the checked-change listener for the auto-print box, so each toggle is persisted
 * immediately.
 */
public class PrintingActivity extends ScannerActivity implements CompoundButton.OnCheckedChangeListener {
	
	Button hawbHelpButton;
	ToggleButton labelButton,hawbButton;
	private ArrayAdapter<String> hawbPrinterAdapter,labelPrinterAdapter;
	Spinner printerDropdown;
	/**
	 * Static so that the static nested PrintingScannedItem can read it in checkForProNumber; it
	 * holds the box from the most recently resumed instance.
	 */
	static CheckBox autoPrintCheckBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.i("PilotScanner","PrintingActivity: onCreate");
		
		super.onCreate(savedInstanceState);
		
		// The database is only created here; onResume and onPause open and close it around each
		// load and save.
		db = new ScannedListDB(this,"printing_table",Settings.SCANNED_ITEM_DB_COLUMN_NAMES);

	}
    
    @Override
    protected void onResume() {
    	
    	super.onResume(R.layout.printing_input_panel,R.layout.printing_list_layout);

        labelButton = (ToggleButton)findViewById(R.id.labelButton);
        hawbButton = (ToggleButton)findViewById(R.id.hawbButton);
        autoPrintCheckBox = (CheckBox)findViewById(R.id.autoPrintBox);
        printerDropdown  = (Spinner)findViewById(R.id.printerDropdown);
        hawbHelpButton = (Button)findViewById(R.id.printerMawbHelpButton);
        
        labelButton.setOnClickListener(this);
        hawbButton.setOnClickListener(this);
        autoPrintCheckBox.setOnCheckedChangeListener(this);
        
        // The mode from the last pause, defaulting to label mode.
        Settings.currentPrintingMode = sp.getInt("CURRENT_PRINTING_MODE_I_SP", Settings.PRINTER_MODE_LABEL_ID);
    	// Printers are fetched again for a new activity, or when the last pause was a finish
    	// (which writes SAVE_PRINTERS false, the same as the default). Otherwise the lists saved
    	// in onPause are reused without a network call.
    	if (sp.getBoolean("NEW_ACTIVITY_B_SP", true) || !sp.getBoolean("SAVE_PRINTERS_B_SP", false)) {
    		new getPrintersTask().execute(); // This will initialize the printer objects
    	} else {
			Settings.labelPrinters  = (ArrayList<String>) getStringList(sp,"LABEL_PRINTERS_SL_SP");
			Settings.hawbPrinters  = (ArrayList<String>) getStringList(sp,"HAWB_PRINTERS_SL_SP");
	    	labelPrinterAdapter = new ArrayAdapter<String>(this,Settings.dropdownFontLayout,Settings.labelPrinters);
	    	hawbPrinterAdapter = new ArrayAdapter<String>(this,Settings.dropdownFontLayout,Settings.hawbPrinters);
	    	// The adapters must exist before this call, because setPrinterSelection puts one of
	    	// them on the dropdown.
	    	setPrinterSelection(Settings.currentPrintingMode);
    	}
    	
    	autoPrintCheckBox.setChecked(sp.getBoolean("AUTO_PRINT_CHECK_BOX_MODE_B_SP",true));
    	
    	// If printer name doesn't start with this station we can assume its using an new Host so we should clear the saved printer
    	if (!sp.getString("CURRENT_LABEL_PRINTER_S_SP","XXX").startsWith(Settings.currentStation)) {
    		// Only the saved label printer is tested, but both saved choices are blanked together.
    		// Afterwards indexOf finds no entry for either one in setPrinterSelection and returns
    		// -1. With nothing saved, the "XXX" default forces this clear unless the station code
    		// itself starts with XXX.
    		sp.edit().putString("CURRENT_LABEL_PRINTER_S_SP","").commit();
    		sp.edit().putString("CURRENT_HAWB_PRINTER_S_SP","").commit();
    	}
    	
    	// The same layout is passed for both layout arguments, and the adapter wraps the
    	// activity's scannedList.
    	scannedListAdapter = new ScannedListAdapter<ScannedItem>(this,
    			R.layout.printing_list_item,
    			R.layout.printing_list_item,
    			scannedList);
    	    	
    	setListAdapter(scannedListAdapter);

    	int headerIDs[] = Settings.PRINTER_LIST_HEADER_IDS;
    	int valueIDs[] = Settings.PRINTER_LIST_VALUE_IDS;
    	
    	scannedListAdapter.init(headerIDs,valueIDs,Settings.PRINTING_HEADER_WIDTH_TEMPLATE,Settings.getFontParams());
 
    	getListView().setOnItemLongClickListener(this);
    	getListView().setOnItemClickListener(this);
    	
    	scannedListAdapter.setDB(db);
    	
        // now we need to set the colors for the input panel
    	printerDropdown.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][1]);
        // Rows of COLOR_THEME_ID_ARRAY are themes. Here column 1 is the dropdown background and
        // column 4 the toggle text colour; setPrinterSelection uses column 2 for the active toggle
        // and column 3 for the inactive one.
        labelButton.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        hawbButton.setTextColor(getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));

        // The help text describes the 16- and 19-character inputs that checkMAWB turns into a
        // web-service lookup.
        hawbHelpButton.setOnClickListener(new View.OnClickListener() {	
            public void onClick(View v) {
            	
            	// Build the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(PrintingActivity.this);
                String msg = "";
            
                msg += "Labels and HAWBs can be printed using a MAWB, but must be in an exact format with the proper info.\n";
                msg += "\n";
                msg += "\n";
                msg += "If the Prefix is blank or the same as the Carrier number, use this format:\n";
                msg += "\n";
                msg += "- 4 characters for Carrier,\n";
                msg += "     prepend with 0\n";
                msg += "- 12 characters for MAWB,\n"; 
                msg += "     prepend with 0\n"; 
                msg += "\n";
                msg += "Ex: '0123000012345678'\n";
                msg += "Ex: '0788000064821890'\n";
                msg += "Ex: '5186000000479187'\n";
                msg += "\n";
                msg += "\n";
                msg += "If the Prefix is not blank and is not the same as the Carrier number, use this format:\n";
                msg += "\n";
                msg += "- 4 characters for Carrier,\n";
                msg += "     prepend with 0\n";
                msg += "- 3 characters for Prefix,\n"; 
                msg += "     append with spaces\n"; 
                msg += "- 12 characters for MAWB,\n"; 
                msg += "     prepend with 0\n"; 
                msg += "\n";
                msg += "Ex: '0123ABC000012345678'\n";
                msg += "Ex: '5732TK 088866221250'\n";
          
                builder.setMessage(msg);
                builder.setPositiveButton("Hide", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss the dialog.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                
                builder.create().show();
            }
         });
        
        // The list is cleared before loading so that repeated resumes do not duplicate rows. A
        // failure is only printed, which leaves whatever was loaded so far.
        try {
	        db.open();
	        scannedList.getList().clear();
	        scannedListAdapter.load(this,db.getAllScans(),Settings.SCANNED_ITEM_TYPE_PRINTING);
	        db.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
         
        // A flag set outside this class asks for the current contents of labelText to be added
        // once. It is reset so the add does not repeat on the next resume.
        if (Settings.addScan) {
        	addScan(null);
        	Settings.addScan = false;
        }
        
        scannedListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onPause() {

    	super.onPause();
    	
    	// The mode, the auto-print state and both printer lists go into one editor and are
    	// committed together below.
    	SharedPreferences.Editor e = sp.edit();
    	e.putInt("CURRENT_PRINTING_MODE_I_SP", Settings.currentPrintingMode);
		e.putBoolean("AUTO_PRINT_CHECK_BOX_MODE_B_SP",autoPrintCheckBox.isChecked());
		
		putStringList(e,"LABEL_PRINTERS_SL_SP",Settings.labelPrinters);
		putStringList(e,"HAWB_PRINTERS_SL_SP",Settings.hawbPrinters);
		
		// Finishing drops the saved lists and choices, so the next start fetches the printers
		// again. A plain pause keeps them for onResume to reuse.
		if (isFinishing()) {
			e.putBoolean("SAVE_PRINTERS_B_SP",false);
			e.putString("CURRENT_LABEL_PRINTER_S_SP", "");
			e.putString("CURRENT_HAWB_PRINTER_S_SP", "");
		} else {
			e.putBoolean("SAVE_PRINTERS_B_SP",true);
        	// The selected name's character 3 decides which key to update. Its position indexes
        	// the list behind the current adapter. These writes use their own commits, and editor
        	// e does not touch these keys in this branch.
        	if (printerDropdown.getSelectedItemPosition()!=-1 && printerDropdown.getSelectedItem().toString().charAt(3) == 'L')
    			sp.edit().putString("CURRENT_LABEL_PRINTER_S_SP", Settings.labelPrinters.get(printerDropdown.getSelectedItemPosition())).commit();
        	if (printerDropdown.getSelectedItemPosition()!=-1 && printerDropdown.getSelectedItem().toString().charAt(3) == 'H')
    			sp.edit().putString("CURRENT_HAWB_PRINTER_S_SP", Settings.hawbPrinters.get(printerDropdown.getSelectedItemPosition())).commit();
		}
		
		e.commit();
        
		// The in-memory scans are written back so that onResume can reload them.
		try {
			db.open();
			scannedList.save(db);
			db.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

    }
    
    /**
     * Swaps the dropdown between the label and HAWB lists. It first stores the outgoing mode's
     * selection, then restores the incoming mode's saved choice. For example, with station "ABC"
     * and "ABCL02" selected, switching to HAWB saves "ABCL02" as the label printer, checks the
     * HAWB toggle, loads the HAWB adapter and selects the saved HAWB printer.
     */
    private void setPrinterSelection(int printingMode) {
    	switch (printingMode) {
	        case Settings.PRINTER_MODE_LABEL_ID:
	        	// A position of -1 means nothing is selected, so nothing is stored.
	        	if (printerDropdown.getSelectedItemPosition()!=-1 && printerDropdown.getSelectedItem().toString().charAt(3) == 'H')
	    			sp.edit().putString("CURRENT_HAWB_PRINTER_S_SP", Settings.hawbPrinters.get(printerDropdown.getSelectedItemPosition())).commit();
	            hawbButton.setChecked(false);
	            labelButton.setChecked(true);
	            hawbButton.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][3]);
	            labelButton.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][2]);
	            printerDropdown.setAdapter(labelPrinterAdapter);
	            // indexOf returns -1 when the saved name is blank or is not in the current list.
	            printerDropdown.setSelection(Settings.labelPrinters.indexOf(sp.getString("CURRENT_LABEL_PRINTER_S_SP", "")));
	            Settings.currentPrintingMode=Settings.PRINTER_MODE_LABEL_ID;
	            break;
	        case Settings.PRINTER_MODE_HAWB_ID:
	        	if (printerDropdown.getSelectedItemPosition()!=-1 && printerDropdown.getSelectedItem().toString().charAt(3) == 'L')
	    			sp.edit().putString("CURRENT_LABEL_PRINTER_S_SP", Settings.labelPrinters.get(printerDropdown.getSelectedItemPosition())).commit();
	            labelButton.setChecked(false);
	            hawbButton.setChecked(true);
	            labelButton.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][3]);
	            hawbButton.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][2]);
	            printerDropdown.setAdapter(hawbPrinterAdapter);
	            printerDropdown.setSelection(Settings.hawbPrinters.indexOf(sp.getString("CURRENT_HAWB_PRINTER_S_SP", "")));
	            Settings.currentPrintingMode=Settings.PRINTER_MODE_HAWB_ID;
	            break;
	        // Any other mode value leaves the buttons, adapter and Settings.currentPrintingMode
	        // unchanged.
	        default:
	        	break;
	    }
    }
    
    @Override
    public void onClick(View v) {

    	// A click on the toggle for the mode already active does not call setPrinterSelection. All
    	// other views are handled by the parent activity.
    	switch (v.getId()) {
	    	case R.id.labelButton:
	    		if (Settings.currentPrintingMode!=Settings.PRINTER_MODE_LABEL_ID)
	    			setPrinterSelection(Settings.PRINTER_MODE_LABEL_ID);
	    	break;
	    	case R.id.hawbButton:
	    		if (Settings.currentPrintingMode!=Settings.PRINTER_MODE_HAWB_ID)
	    			setPrinterSelection(Settings.PRINTER_MODE_HAWB_ID);
	    	break;
        default:
        	super.onClick(v);
        	break;
    	}
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
    	// A long press moves an item back into the input for correction. Its label and user are
    	// restored and the row is removed. Its printer's mode and list position are then selected,
    	// which overrides the saved choice that setPrinterSelection restores. Returning true
    	// consumes the press.
    	PrintingScannedItem item = (PrintingScannedItem) scannedList.get(position);
		labelText.setText(item.label);
		Settings.currentUser = item.user;
		header.userText.setText(item.user);
		scannedListAdapter.remove(item);
		scannedListAdapter.notifyDataSetChanged();
		if (item.printer.charAt(3) == 'L') {
			setPrinterSelection(Settings.PRINTER_MODE_LABEL_ID);
			printerDropdown.setSelection(Settings.labelPrinters.indexOf(item.printer));
		} else {
			setPrinterSelection(Settings.PRINTER_MODE_HAWB_ID);
			printerDropdown.setSelection(Settings.hawbPrinters.indexOf(item.printer));
		}
		return true;
    }

// **************************************************************************
// Helper funcitons for all the basic functionality
// **************************************************************************

    @Override
    protected void showSyncOptions(String cancelStr,String clearStr,String syncStr) {
    	// The parent's sync button is relabelled "Print"; the cancel and clear labels pass through
    	// unchanged.
    	super.showSyncOptions(cancelStr,clearStr,"Print");
    }
    
    @Override
    protected void syncScans() {
    	// For this screen, syncing means printing every queued item through printScansTask.
    	new printScansTask().execute();
    }

	@Override
	protected void addScan(String label) {
        // The label argument is ignored; the number always comes from the input field, which is
        // why addScan(null) works in onResume.
        final String num = labelText.getText().toString();
        
        if (num == null || num.equals("")) {
        	Toast.makeText(PrintingActivity.this, "Please scan or enter a tracking number", Toast.LENGTH_LONG).show();
        	return;
        }
        
        // A selection whose text is "PRINTER" counts as no printer chosen, as does no selection
        // while the printers are still loading.
        if (printerDropdown.getSelectedItem() == null || printerDropdown.getSelectedItem().toString().equals("PRINTER")) {
        	Toast.makeText(PrintingActivity.this, "Please select a printer", Toast.LENGTH_LONG).show();
        	return;
        }
        
        // The MAWB lookup runs off the UI thread; the scans are added when it returns.
        new AsyncTask<Void,Void,String[]>() {
        	protected String[] doInBackground(Void... v) {
        		return checkMAWB(num);
        	}

        	protected void onPostExecute(String pros[]) {
        		// Each pro returned for a MAWB becomes its own scan. A null or empty result adds
        		// the typed number as it is.
        		if (pros != null && pros.length > 0) {
        			for (String pro:pros)
        				addSingleScan(pro);
        		} else 
        			addSingleScan(num);
        	}
        }.execute();
	}
	
	/**
	 * Splits a MAWB-style input into a carrier part and a MAWB part by length, then asks the web
	 * service for matching pros. Lengths other than 15, 16 and 19 return null without a call.
	 */
	private String[] checkMAWB(String num) {
        
        String pre = "";
        String mawb = "";
        
        // Example: "0123ABC000012345678" has "3AB" at positions 3 to 5, so pre becomes "0123" and
        // mawb becomes "ABC000012345678". Only when those three characters equal "472" is the
        // split taken from positions 3 to 14 instead.
        if (num.length() == 19) {
        	if (num.substring(3,6).equals("472")) {
        		pre = num.substring(3,6);
        		mawb = num.substring(6,14);
        	} else {
        		pre = num.substring(0,4);
        		mawb = num.substring(4,19);
        	}
        } else if (num.length() == 16) {
        	// Example: "0123000012345678" gives pre "0123" and mawb "000012345678".
        	pre = num.substring(0,4);
        	mawb = num.substring(4,16);
        } else if (num.length() == 15) {
        	// A 15-character input gets a fixed prefix, and its characters 3 to 11 become the
        	// 9-character mawb.
        	pre = "058";
        	mawb = num.substring(3,12);
        }
        if ((pre != "") && (mawb != "")) {
	        return GopWsHelper.getProsFromMAWB(pre, mawb);
        }
        return null;
	}
	
	private void addSingleScan(String num) {
        
        // A 14-digit local timestamp, year first, stamped onto the new item.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String date = sdf.format(Calendar.getInstance().getTime());
        
        PrintingScannedItem item = new PrintingScannedItem(num,Settings.currentUser,date,printerDropdown.getSelectedItem().toString());

        // The field is cleared only after a successful add, so a rejected duplicate stays in the
        // field to be edited.
        if (scannedListAdapter.getItems().find(item) == -1) {
        	scannedListAdapter.add(item);
        	// Parents are attached after the item is added to the adapter.
        	item.setParents(this,scannedListAdapter);
        	labelText.setText("");
        } else {
        	Toast.makeText(PrintingActivity.this, "Scan already exist", Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * A queued scan bound to one printer name. Its printer column also tells printIfValid which
	 * print task to run.
	 */
	public static class PrintingScannedItem extends ScannedItem {
		public PrintingScannedItem(String label, String user, String date, String printer) { // use this constructor for adding a new item
			String labelParts[] = setLabel(label,user,date,printer);
			Log.i("PilotScanner","PrintingScannedItem: item loaded: "+Settings.logString(labelParts));
		}

		public PrintingScannedItem(Cursor c) { // use this constructor for loading from DB
			String labelParts[] = setLabel(c);
			Log.i("PilotScanner","PrintingScannedItem: item loaded: "+Settings.logString(labelParts));
		}
		
		@Override
		public String getViewData(int dataViewResID) {
			// Maps each list-row view to its text. The pro column shows the lookup status, and the
			// pro number itself only once the item is valid.
			switch (dataViewResID) {
				case R.id.printingItemLabelText:
					return label;
				case R.id.printingItemProText:
					switch (validity) {
						case TBD:
						case MULTIPLE_TBD:
						case PENDING:
					        return "pending";
						case VALID:
						case MULTIPLE_VALID:
							return proNumber.toString();
						case INVALID_BARCODE:
							return"invalid: bad barcode";
						case MULTIPLE_INVALID:
							return"multiple: check settings";
						case INVALID_SCAN:
							return"invalid: check settings";
						case INVALID_PRO:
							return"invalid: no pro found";
						case INVALID_COUNT:
							return"invalid: multi-item-pro";
						case INVALID_LABEL:
							return"invalid";
						case MULTIPLE:
							return "multiple";
					}
				case R.id.printingItemPrinterText:
					return printer;
			}
			return "";
		}

		/**
		 * Inserts one row built from the base class's save values.
		 */
		public void save(ScannedListDB db) {
			String[] values = super.getSaveValues();
			db.insertScan(values);
			Log.i("PilotScanner","PrintingScannedItem: item saved: "+Settings.logString(values));
		}

		public void delete(ScannedListDB db) {
			String[] values = super.getSaveValues();
			// Single quotes are doubled for SQL string literals, so a label O'B becomes 'O''B'.
			// The row is matched by both label and printer.
			String where = "label='"+label.replace("'","''")+"' AND printer='"+printer.replace("'","''")+"'";
			db.deleteScan(where);
			Log.i("PilotScanner","StatusScannedItem: item saved: "+Settings.logString(values));
		}

		public String getMode() {
			return "Printing";
		}
		
		/**
		 * Two items match only when both label and printer are equal, so one number may be queued
		 * for two different printers.
		 */
		public boolean equals(ScannedItem s) {
			PrintingScannedItem other = (PrintingScannedItem)s;
			if (!label.equals(other.label)) 
				return false;
			else if (!printer.equals(other.printer)) 
				return false;
			else
				return true;
		}

		/**
		 * Runs the base validation first. It then fills in details for multiple pros still to be
		 * resolved, prints at once when auto print is on, and plays an error sound for the three
		 * invalid kinds checked.
		 */
		public void checkForProNumber(AsyncTask task) {
			super.checkForProNumber(task);
			if (validity == Validity.MULTIPLE_TBD) {
				setDetails();
			}
			if (autoPrintCheckBox.isChecked())
				printIfValid();
			if (validity == Validity.INVALID_BARCODE || validity == Validity.INVALID_PRO || validity == Validity.INVALID_SCAN) 
                SoundManager.playSound(2, 1.0F);
		}
		
		void printIfValid() {
			// Only valid items are printed. A printer name ending ":Done" is skipped, so an item
			// already marked that way is not printed again. Character 3 of the printer name picks
			// the task, and any other character prints nothing.
			if ((validity == Validity.VALID || validity == Validity.MULTIPLE_VALID) && !printer.endsWith(":Done"))
			switch (printer.charAt(3)) {
				case 'L':
					new GopWsHelper.PrintLabelTask().execute(this);
					break;
				case 'H':
					new GopWsHelper.PrintHawbTask().execute(this);
					break;
			}
		}
		
		@Override
		public Runnable getMultiSelectedRunnable() {
			return null;
		}

        @Override
        public String[] get3Params() {
            return new String[]{"","",""};
        }

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Saved immediately as well as in onPause, so the choice survives even if onPause does not
		// run.
		sp.edit().putBoolean("AUTO_PRINT_CHECK_BOX_MODE_B_SP",isChecked).commit();
	}
	
	/**
	 * Prints every queued item behind a dialog that cannot be cancelled. Each printIfValid only
	 * starts its own print task, so this loop returns before the printing is done.
	 */
	private class printScansTask extends AsyncTask<Void,Void,Void>	{

		AlertDialog dialog;
	
	    protected void onPreExecute() {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(PrintingActivity.this);
	    	builder.setTitle("Printing").setCancelable(false);
	        this.dialog = builder.create();
	        this.dialog.show();
	    }
	
	    protected Void doInBackground(Void... v)
	    {
	    	for (ScannedItem item:scannedListAdapter.getItems().getList()) {
	    		((PrintingScannedItem) item).printIfValid();
	    	}
			return null;
	    }
	
	    protected void onPostExecute(Void v) {
	    	// Refreshes the rows once the print tasks have been started.
	    	scannedListAdapter.notifyDataSetChanged();
	        if (this.dialog != null) {
	            this.dialog.dismiss();
	        }
	 	}	
	}
	
	/**
	 * Loads the station's printers behind a cancellable dialog. Cancelling via the button or back
	 * key calls cancel(true). AsyncTask then skips onPostExecute, which leaves the lists and
	 * adapters as they were.
	 */
	private class getPrintersTask extends AsyncTask<Void,Void,Void> implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener  {

		Dialog dialog;
    	ArrayList<String> allPrinters;
		
        protected void onPreExecute() {
            AlertDialog.Builder builder = new AlertDialog.Builder(PrintingActivity.this);
            builder.setTitle("Loading Printers");
            builder.setNegativeButton("Cancel", this);
            builder.setOnCancelListener(this);
            this.dialog = builder.create();
            this.dialog.show();
        }
        
        public void onClick(DialogInterface dialog, int which)
        {
          if (which == DialogInterface.BUTTON_NEGATIVE)
            cancel(true);
        }
        
        protected Void doInBackground(Void... params)
        {
        	// allPrinters stays null until this call returns; onPostExecute then reads it.
        	allPrinters = GopWsHelper.getPrintersFromStation(Settings.currentStation);
        	return null;
        }
        
        public void onCancel(DialogInterface dialog) {
        	cancel(true);
        }
        
        protected void onPostExecute(Void v) {
        	// Each list starts with a default entry built from the station, so station "ABC" gives
        	// "ABCL01" and "ABCH01".
        	Settings.labelPrinters   = new ArrayList<String>();
        	Settings.labelPrinters.add(Settings.currentStation+"L01");
        	Settings.hawbPrinters   = new ArrayList<String>();
        	Settings.hawbPrinters.add(Settings.currentStation+"H01");

        	// Sorting before the split keeps each list alphabetical after its default entry. Names
        	// whose character 3 is neither 'L' nor 'H' are dropped.
        	Collections.sort(allPrinters);
        	
            for (String printer:allPrinters) {
            	if (printer.charAt(3) == 'L') {
            		Settings.labelPrinters.add(printer);
            	} else if (printer.charAt(3) == 'H') {
            		Settings.hawbPrinters.add(printer);
            	}
            }
        	labelPrinterAdapter = new ArrayAdapter<String>(PrintingActivity.this,Settings.dropdownFontLayout,Settings.labelPrinters);
        	hawbPrinterAdapter = new ArrayAdapter<String>(PrintingActivity.this,Settings.dropdownFontLayout,Settings.hawbPrinters);
        	// The new adapters are installed here, and the saved selection for the current mode is
        	// restored.
        	setPrinterSelection(Settings.currentPrintingMode);
        	if (dialog != null) {
                dialog.dismiss();
            }
        }
	}
}
