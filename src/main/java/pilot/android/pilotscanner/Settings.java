/*
 * Holds the app's shared configuration as static members of one class: preference key strings,
 * mode and database names, arrays that pair column width samples with view ids by position, and
 * display values computed from stored preferences. set must run before the display getters return
 * stored values, because it stores the Activity and SharedPreferences that valueOf reads. set then
 * fills the font, margin and layout fields that list and dropdown code read. init separately loads
 * update-scheduling values from whatever preferences object it is given. The other static helpers
 * merge arrays and lists, format a UTC timestamp, build a base-36 label, and step an XmlPullParser
 * past or into elements.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.honeywell.aidc.AidcManager;
import com.honeywell.decodemanager.DecodeManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member is static and there is no instance state, so each value here is shared by every
 * caller in the process, and a change to a public non-final field is seen everywhere at once.
 */
public class Settings 
{
	/**
	 * Type codes run from 200 to 205. PRINTING (202) is declared after LOOKUP (203), so the
	 * numbers, not the declaration order, tell the types apart.
	 */
	public static final int SCANNED_ITEM_TYPE_STATUS = 200; 
    public static final int SCANNED_ITEM_TYPE_DOCK_CHECK = 201; 
    public static final int SCANNED_ITEM_TYPE_LOOKUP = 203; 
    public static final int SCANNED_ITEM_TYPE_PRINTING = 202; 
    public static final int SCANNED_ITEM_TYPE_RAW = 204; 
    public static final int SCANNED_ITEM_TYPE_ASSET_CHECKIN = 205; 
	
	/**
	 * Fifteen status codes. PU_STATUS_INDEX (0) and REV_STATUS_INDEX (2) match the positions of
	 * "PU" and "REV" here, so inserting or reordering entries ahead of position 2 breaks that
	 * match. The reference is final, but the ArrayList itself can still be changed.
	 */
	public static final ArrayList<String> STATUS_STRINGS = new ArrayList<String>(Arrays.asList("PU", "ALR", "REV", "RDA", "OFD", "TRN", "THD", "STC", "DT", "DWA", "OH1", "5OR", "5AL", "5DS", "LOD"));
	/**
	 * Starts empty because it is built from a zero-length array, but it is a real ArrayList, so
	 * entries can be added to it.
	 */
	public static final ArrayList<String> LOCATION_STRINGS = new ArrayList<String>(Arrays.asList(new String[0]));
	
	/**
	 * Eleven entries. Position 0 is a prompt rather than a damage code, and each later entry puts
	 * a short code before " - " and its description.
	 */
	public static final ArrayList<String> DAMAGE_TYPES = new ArrayList<String>(Arrays.asList("Please Pick a Status Below", "BRKN - Broken Glass", "CRSH - Crushed", "FORK - Forkhole", "HOLE - Hole", 
			"INA - TNT/SW Activated", "LEAK - Leaking/Wet", "PDO - Package Damage Only", "WHL - Wheel/Foot Missing", "OTH - Other", "NOD - Not Damaged, Pic Only "));
	
	public static final String TAG = "PilotScanner";
	
	public static final String APP_NAME = "PilotScanner";
	public static final String DOWNLOAD_FILE = "PilotScanner";
	public static final String DOWNLOAD_LOCATION = "https://tools.example/MobileApps/";
	
	//keyboardState settings
	public static final String LAST_KEYBOARD_STATE_I_SP = "LAST_KEYBOARD_STATE_I_SP";
	public static final String NEW_ACTIVITY_B_SP = "NEW_ACTIVITY_B_SP";
	
	//startup flags
	public static final String FIRST_RUN_B_SP = "FIRST_RUN_B_SP";
	public static final String SETTINGS_VALID_B_SP = "SETTINGS_VALID_B_SP";
	
	//shutdown values
	public static final String SHUTDOWN_B_SP = "SHUTDOWN_B_SP";
	public static final String SETTINGS_ACTIVITY_CRASHED_B_SP = "SETTINGS_ACTIVITY_CRASHED_B_SP";
	public static final String MAIN_ACTIVITY_CRASHED_B_SP = "MAIN_ACTIVITY_CRASHED_B_SP";
	
	/**
	 * The stored key is the string value, not the constant's name: this constant stores under
	 * "UPDATE_INSTALLED_B_SP" and the next under "UPDATE_DOWNLOADED_B_SP". Renaming these strings
	 * would leave values saved under the old keys unread.
	 */
	public static final String UPDATE_REGISTRATION_NEEDED_B_SP = "UPDATE_INSTALLED_B_SP";
	public static final String UPDATE_AVAILABLE_B_SP = "UPDATE_DOWNLOADED_B_SP";
	public static final String USING_BACKUP_VERSION_B_SP = "USING_BACKUP_VERSION_B_SP";
	public static final String SUPPRESS_UPDATES_B_SP = "SUPPRESS_UPDATES_B_SP";
	public static final String DOWNLOAD_FILENAME_S_SP = "DOWNLOAD_FILENAME_S_SP";
	
	public static final String UPDATE_BUTTON_INSTALL_STR = "Install New Version";
	public static final String UPDATE_BUTTON_REINSTALL_STR = "Reinstall Current Version";
	public static final String UPDATE_TITLE_NEW_AVAILABLE_STR = "Updates Available";
	public static final String UPDATE_TITLE_NO_NEW_AVAILABLE_STR = "No Updates Available";
	public static final String UPDATE_TYPE_BACKUP_STR = "Backup";
	public static final long UPDATE_CHECK_DELTA = 43200000L;  //12 hours
	public static final long UPDATE_HIDE_DELTA = 43200000L;  //12 hours
	
	public static int versionCode;
	public static String versionName;
	
	//Set/Upadte/installed preference vars.  
	public static final String UPDATE_LAST_INSTALLED_VERSION_CODE = "UPDATE_LAST_INSTALLED_VERSION_CODE";
	public static final String FORCE_INSTALL_DATE_L_SP = "FORCE_INSTALL_DATE_L_SP";
	/**
	 * Loaded by init from FORCE_INSTALL_DATE_L_SP, and 0 when that key has never been stored.
	 */
	public static long forcedUpdatedDateMs;
	public static final String COUNTDOWN_STARTED_B_SP = "COUNTDOWN_STARTED_B_SP";
	/**
	 * Loaded by init from COUNTDOWN_STARTED_B_SP, and false when unset.
	 */
	public static boolean forceCountdownStarted;
	public static final String NEXT_UPDATE_CHECK_DATE_L_SP = "NEXT_UPDATE_CHECK_DATE_L_SP";
	/**
	 * Loaded by init from NEXT_UPDATE_CHECK_DATE_L_SP, and 0 when unset.
	 */
	public static long nextUpdateDateMs;
	
	public static final String NO_STATION_STR = "XXX"; 
	public static final String SELECT_PRINTER_STR = "PRINTER"; 
	public static final String NO_NAME_STR = "NO NAME"; 
	
	public static final String PRINT_MAWB_STR = "print_mawb_str";
	public static final String PRINT_LABEL_STR = "print_label_str";
	
	/**
	 * Starts as an empty HashMap and is not final, so the whole map can be replaced as well as its
	 * contents.
	 */
	public static Map<String, List<String>> LOCATIONS = new HashMap<String, List<String>>();
	public static final String NO_PRINTER_STR = "NONE"; 

	/**
	 * Assigned only by set. valueOf(int, String) reads both this and act, so until set has run
	 * every call to that overload falls back to its default.
	 */
	private static SharedPreferences sp;
	/**
	 * The Activity stored by set. It is used only inside valueOf(int, String), to turn a string
	 * resource id into the preference key name.
	 */
	private static Activity act;
	
	//general option settings
	public static final String APPEARANCE_COLOR_THEME_I_SP = "APPEARANCE_COLOR_THEME_I_SP";
	public static final String APPEARANCE_FONT_SIZE_INPUT_I_SP = "APPEARANCE_FONT_SIZE_INPUT_I_SP";
	public static final String APPEARANCE_FONT_SIZE_SCAN_LIST_I_SP = "APPEARANCE_FONT_SIZE_SCAN_LIST_I_SP";
	public static final String APPEARANCE_FONT_SIZE_DETAILS_I_SP = "APPEARANCE_FONT_SIZE_DETAILS_I_SP";
	public static final String APPEARANCE_HEADER_THEME_I_SP = "APPEARANCE_HEADER_THEME_I_SP";
	
	/**
	 * These three lists start as null, unlike truckList and the printer lists, which start as
	 * empty ArrayLists, so readers must check for null.
	 */
	public static List<String> customTruckList = null;
	public static List<String> customStatusList = null;
	public static List<String> customLocationList = null;

	/**
	 * Four width samples of 12, 10, 25 and 25 characters. As with the *_WIDTH_TEMPLATE arrays
	 * below, the digit runs only count characters.
	 */
	final static public String[] MULTI_SELECT_HEADER_WIDTHS = {"123456789012", "1234567890", "1234567890123456789012345", "1234567890123456789012345"};

	public static final String CUSTOM_TRUCK_SL_SP = "CUSTOM_TRUCK_SL_SP";
	public static final String CUSTOM_STATUS_SL_SP = "CUSTOM_STATUS_SL_SP";
	public static final String CUSTOM_LOCATION_SL_SP = "CUSTOM_LOCATION_SL_SP";
	public static final String CUSTOM_GROUP_SL_SP = "CUSTOM_GROUP_SL_SP";
	public static final String CUSTOM_USER_SL_SP = "CUSTOM_USER_SL_SP";

	public static String currentUser;
	
	public static String currentTruck;
	public static final String CURRENT_TRUCK_S_SP = "CURRENT_TRUCK_S_SP";
	
	public static String currentStation;
	public static final String CURRENT_STATION_FOR_TRUCKS_S_SP = "CURRENT_STATION_FOR_TRUCKS_S_SP";
	
	//Truck List --------------------------------------------
	public static final String TRUCK_LIST_SL_SP = "TRUCK_LIST_SL_SP";
	public static ArrayList<String> truckList = new ArrayList<String>();
	final static public String TRUCK_DRIVER_CONCAT = "-";
	
	//Audit mode -------------------------------------------
	public static final String LOCATION_S_SP = "LOCATION_S_SP";
	
	//Status Mode ------------------------------------------
	public static int currentMode;
	public static final String CURRENT_MODE_I_SP = "CURRENT_MODE_I_SP";
	/**
	 * Mode ids run from 0 to 7 and are stored as an int under CURRENT_MODE_I_SP, so a stored mode
	 * keeps its meaning only while these numbers stay fixed.
	 */
	final static public int MODE_ID_STATUS = 0;
	final static public int MODE_ID_DOCK_CHECK = 1;
	final static public int MODE_ID_RAW = 2;
	final static public int MODE_ID_PRINTING = 3;
	final static public int MODE_ID_LOOKUP = 4;
	final static public int MODE_ID_AUDIT = 5;
	final static public int MODE_ID_DAMAGE_PIC = 6;
	final static public int MODE_ID_ASSET_CHECKIN = 7;
	
	final static public String MODE_NAME_STATUS = "Status";
	final static public String MODE_NAME_DOCK_CHECK = "DockCheck";
	final static public String MODE_NAME_RAW = "Raw";
	final static public String MODE_NAME_PRINTING = "Printing";
	final static public String MODE_NAME_LOOKUP = "Lookup";
	final static public String MODE_NAME_AUDIT = "Audit";
	final static public String MODE_NAME_ASSET_CHECKIN = "Asset Check-in";
	
	// Status parameters --------------------------------------------------
	public static boolean addScan;
	
	/**
	 * Kept as a string, like DEFAULT_COLOR_THEME_INDEX and DEFAULT_FONT_SIZE_INDEX, because
	 * valueOf parses list preferences from strings and takes its default in that form.
	 */
	public static final String DEFAULT_AUTO_SYNC_INDEX = "0";
	public static final String TIMER_NEXT_TIMER_DELTA_L_SP = "TIMER_NEXT_TIMER_DELTA_L_SP";
	
	public static final String PREFS_DEVICE_ID_S_SP = "PREFS_DEVICE_ID_S_SP";
	
	public static final String SAVE_PRINTERS_B_SP = "SAVE_PRINTERS_B_SP";

	//Raw --------------------------------------------
	
	public static final String AUTO_PRINT_CHECK_BOX_MODE_B_SP = "AUTO_PRINT_CHECK_BOX_MODE_B_SP";
	
	// Printing Mode ----------------------------------------
	final static public int PRINTER_MODE_LABEL_ID = 0;
	final static public int PRINTER_MODE_HAWB_ID = 1;
	public static int currentPrintingMode;
	public static final String CURRENT_PRINTING_MODE_I_SP = "CURRENT_PRINTING_MODE_I_SP";
	
	//printer lists
	public static ArrayList<String> labelPrinters = new ArrayList<String>();
	public static final String LABEL_PRINTERS_SL_SP = "LABEL_PRINTERS_SL_SP";
	public static final String CURRENT_LABEL_PRINTER_S_SP = "CURRENT_LABEL_PRINTER_S_SP";
	public static ArrayList<String> hawbPrinters = new ArrayList<String>();
	public static final String HAWB_PRINTERS_SL_SP = "HAWB_PRINTERS_SL_SP";
	public static final String CURRENT_HAWB_PRINTER_S_SP = "CURRENT_HAWB_PRINTER_S_SP";
	public static final String CURRENT_LABEL_S_SP = "CURRENT_LABEL_S_SP";
	
	public static ArrayList<String> statusList = new ArrayList<String>();
	public static ArrayList<String> assetStatusList = new ArrayList<String>();
	
	//current status
	public static final String CURRENT_STATUS_RAW_S_SP = "CURRENT_STATUS_RAW_S_SP";
	public static final String CURRENT_STATUS_STATUS_S_SP = "CURRENT_STATUS_STATUS_S_SP";
	public static final String CURRENT_LOCATION_RAW_S_SP = "CURRENT_LOCATION_RAW_S_SP";
	public static final String CURRENT_LOCATION_DOCK_CHECK_S_SP = "CURRENT_LOCATION_DOCK_CHECK_S_SP";
	public static final String CURRENT_GROUP_S_SP = "CURRENT_GROUP_S_SP";
	
	public static final String CURRENT_DAMAGE_STATUS_S_SP = "CURRENT_DAMAGE_STATUS_S_SP";
	public static String damagePro = "";
	public static final String DAMAGED_DESC_S_SP = "DAMAGED_DESC_S_SP";
	public static final String DAMAGED_JPG_FILE_PATH_S_SP = "DAMAGED_JPG_FILE_PATH_S_SP";
	public static final String DAMAGED_SAMPLE_SIZE_I_SP = "DAMAGED_SAMPLE_SIZE_I_SP";
	/**
	 * Scanned-item column names. SCANNED_ITEM_DB_COLUMN_NAMES further down lists all nine in this
	 * same order.
	 */
	static final public String SCANNED_ITEM_DB_COLUMN_LABEL = "label";
    static final public String SCANNED_ITEM_DB_COLUMN_USER = "user";
    static final public String SCANNED_ITEM_DB_COLUMN_DATE = "date";
    static final public String SCANNED_ITEM_DB_COLUMN_VALIDITY = "validity";
    static final public String SCANNED_ITEM_DB_COLUMN_PRO = "pro";
    static final public String SCANNED_ITEM_DB_COLUMN_CUSTOMER = "customer";
    static final public String SCANNED_ITEM_DB_COLUMN_POTENTIALS = "potentials";
    static final public String SCANNED_ITEM_DB_COLUMN_PRINTER = "printer";
    static final public String SCANNED_ITEM_DB_COLUMN_BASIC_DETAILS = "basic_details";
    
    //print tables
    public static final String PRINTING_DB_TABLE_NAME = "printing_table";
    public static final String LOOKUP_DB_TABLE_NAME = "lookup_table";
    
    //settings database
	public static final String STATUS_DB_TABLE_NAME = "status_table";
    static final public String STATUS_ITEM_DB_COLUMN_STATUS = "status";
    static final public String STATUS_ITEM_DB_COLUMN_TRUCK = "truck";
    static final public String STATUS_ITEM_DB_COLUMN_UPLOADED = "uploaded";

	public static final int DATABASE_VERSION = 12;
	public static final String DATABASE_NAME = "pilot_database";
	
	//Validity values
	public static final String AUTHORIZATION_STATUS_CHANGED = "CHANGED";
	public static final String AUTHORIZATION_STATUS_VALID = "VALID";
	public static final String AUTHORIZATION_STATUS_INVALID = "INVALID";
	public static final String AUTHORIZATION_STATUS_CHECKING = "CHECKING";
	public static final String AUTHORIZATION_STATUS_SENDING = "SENDING";
	public static final String AUTHORIZATION_STATUS_SENT = "SENT";
	
	final static public String AUTHORIZATION_REQUEST_CHECK = "Check";
	final static public String AUTHORIZATION_REQUEST_AUTHORIZED = "Authorized";
	final static public String AUTHORIZATION_REQUEST_CHECKING = "Checking";
	final static public String AUTHORIZATION_REQUEST_SENDING = "Sending";
	final static public String AUTHORIZATION_REQUEST_NO_STATION_SET = "No Station Set";
	
	public static final String AUTHORIZATION_STATUS_S_SP = "AUTHORIZATION_STATUS_S_SP";
	public static final String AUTHORIZATION_VALUE_S_SP = "AUTHORIZATION_VALUE_S_SP";	
	
	final static public String AUTHORIZATION_DRIVER_CODE = "SCAN";
    
    
    
	////////////////////////////////////    Addition Settings  /////////////////////////////////////////////////////
	
	//scan settings
	//this controls how long the progress dialog sticks around, as well as when to timeout the scan and check network errors
	final static public int SCANTIMEOUT = 5000;
	
	//Requests
	final static public int SCAN_REQUEST_CODE = 100;
	final static public int PREFERENCES_REQUEST_CODE = 101;
	final static public int MAKE_PHOTO_RESULT_CODE = 102;
	
	//AWB definitions
	final static public String NO_GROUP = "[GROUP]";
	
	final static public String SENDING_PRINT_SUFFIX_STR = ":Printing";
	final static public String DONE_PRINTING_SUFFIX_STR = ":Done";

	public static final String EDIT_STATUS_LIST_TITLE = "Edit Status List";
	public static final String EDIT_STATUS_LIST_POSITIVE = "Create New";
	public static final String EDIT_STATUS_LIST_NEGATIVE = "Done";
	public static final String EDIT_LOCATION_LIST_TITLE = "Edit Locations List";
	public static final String EDIT_LOCATION_LIST_POSITIVE = "Create New";
	public static final String EDIT_LOCATION_LIST_NEGATIVE = "Done";
	public static final String EDIT_TRUCK_LIST_TITLE = "Edit Trucks List";
	public static final String EDIT_TRUCK_LIST_POSITIVE = "Create New";
	public static final String EDIT_TRUCK_LIST_NEGATIVE = "Done";
	public static final String EDIT_GROUP_LIST_TITLE = "Select/Edit Groups";
	public static final String EDIT_GROUP_LIST_POSITIVE = "Create New";
	public static final String EDIT_GROUP_LIST_NEGATIVE = "Cancel";
	public static final String EDIT_USER_LIST_TITLE = "Select/Edit Users";
	public static final String EDIT_USER_LIST_POSITIVE = "Create New";
	public static final String EDIT_USER_LIST_NEGATIVE = "Cancel";
	
	public static boolean hasScanner;
	
    // Honeywell Dolphin CT40 constant scan keys
    public final static int HONEYWELL_LEFT_SCAN_KEY = 87;
    public final static int HONEYWELL_RIGHT_SCAN_KEY = 88;
	public static final int HONEYWELL_CENTER_SCAN_KEY = 148;
	
	
    // AIDC object and DecodeManager object
    public static AidcManager aidcManager;
    /**
     * Like aidcManager above, this is a public static reference. Nothing in this class creates or
     * closes either object.
     */
    public static DecodeManager mDecodeManager;
	///////////////////////////////////   Display Settings  /////////////////////////////////////////////////////
	
	final static public int ORIENTATION_AUTO = 0;
	final static public int ORIENTATION_PORTRAIT = 1;
	final static public int ORIENTATION_LANDSCAPE = 2;

	/**
	 * Loaded by init from APPEARANCE_FONT_SIZE_INPUT_I_SP, and 20 when that key is unset.
	 */
	public static int fontSizeInput;
	
	public static final int PU_STATUS_INDEX = 0;
	
	public static final int REV_STATUS_INDEX = 2;
	
	public static final int DEFAULT_HEADER_INDEX = 0;
	
	public static final int DEFAULT_COLOR_INDEX = 7;

	/**
	 * Kept as a string to match valueOf's parsing. getSpinnerLayout uses the same "1" as its
	 * fallback, so an unset theme picks the dark layouts.
	 */
	public static final String DEFAULT_COLOR_THEME_INDEX = "1";

	/**
	 * Matches the "2" fallback used by the font getters, which maps to the medium styles.
	 */
	public static final String DEFAULT_FONT_SIZE_INDEX = "2";
	
	/**
	 * Set by getFontParams to a value from 3 to 7 according to the list font size, and used as
	 * both the left and the right margin.
	 */
	public static int listMargins;

	public static int listItemStyleColorID;
	/**
	 * Set together with listHeaderStyleID and listMargins by getFontParams.
	 */
	public static int listItemStyleSizeID;
	public static int listHeaderStyleID;
	
	/**
	 * These five are each filled by set from their own preference key, through the matching style
	 * or layout getter.
	 */
	public static int titleBarFontSize;
	public static int trackingInputFontSize;
	public static int dropdownFontSize;
	public static int dropdownFontLayout;
	public static int lookupFontSize;
	public static int currentTheme;
	public static int colorID;
	
	/**
	 * Position 0 holds -1, and the other four values are positive and increasing. Any index used
	 * with this array must stay within 0 to 4.
	 */
	public static final long[] AUTO_SYNC_TIMER_LIST = {-1, 60000, 300000, 1200000, 3600000};  //values must match values in resources
	
	/**
	 * Four rows, each holding five ids in one fixed order: normal button, dropdown, toggle-on and
	 * toggle-off drawables, then the text colour. Every row must keep five entries in that order
	 * so that a column position means the same thing in each row.
	 */
	public final static int[][] COLOR_THEME_ID_ARRAY = {
		  { R.drawable.btn_normal_m90, R.drawable.btn_dropdown2_m90, R.drawable.btn_toggle_on_m90, R.drawable.btn_toggle_off_m90, R.color.white }  //dark
		, { R.drawable.btn_normal_light, R.drawable.btn_dropdown_light, R.drawable.btn_toggle_on_light, R.drawable.btn_toggle_off_light, R.color.white } //light with white text
		, { R.drawable.btn_normal_light, R.drawable.btn_dropdown_light, R.drawable.btn_toggle_on_light, R.drawable.btn_toggle_off_light, R.color.black } //light with black text
		, { R.drawable.btn_normal_p3, R.drawable.btn_dropdown_p3, R.drawable.btn_toggle_on_p3, R.drawable.btn_toggle_off_p3, R.color.black } //paper
		}; 
	
	/**
	 * Four codes, and each of them also appears in STATUS_STRINGS.
	 */
	public static final ArrayList<String> ASSET_STATUS_STRINGS = new ArrayList<String>(Arrays.asList("OH1", "STC", "REV", "OFD"));

	//Status Controls
	static final public String[] SCANNED_ITEM_DB_COLUMN_NAMES = 
		{ SCANNED_ITEM_DB_COLUMN_LABEL
		, SCANNED_ITEM_DB_COLUMN_USER
		, SCANNED_ITEM_DB_COLUMN_DATE
		, SCANNED_ITEM_DB_COLUMN_VALIDITY
		, SCANNED_ITEM_DB_COLUMN_PRO
		, SCANNED_ITEM_DB_COLUMN_CUSTOMER
		, SCANNED_ITEM_DB_COLUMN_POTENTIALS
		, SCANNED_ITEM_DB_COLUMN_PRINTER
		, SCANNED_ITEM_DB_COLUMN_BASIC_DETAILS
		};
	
    /**
     * Three status-table columns, in the same order as the constants above.
     */
    final static public String[] STATUS_ITEM_DB_COLUMN_NAMES = 
    	{STATUS_ITEM_DB_COLUMN_STATUS
		, STATUS_ITEM_DB_COLUMN_TRUCK
		, STATUS_ITEM_DB_COLUMN_UPLOADED
    	};
    
    /**
     * Seven widths that line up by position with STATUS_LIST_HEADER_IDS and STATUS_LIST_VALUE_IDS.
     * The first entry is a one-character placeholder for the uploaded column. Each other entry's
     * length equals the count in its note; for example, the truck sample is 22 characters.
     */
    final static public String[] STATUS_HEADER_WIDTH_TEMPLATE = {
    		"0"  								//first column, not used
    		, "1234567890123456"  				//numbers(16)
    		, "1234"  						 	//status(4)
    		, "1234567890123456789012"  		//truck(22) 
    		, "12345678901"  					//PRO(11) 
    		, "1234567890"  					//user(10)
    		, "123456789012"  					//printer(12)
	};
	
	/**
	 * Must keep the same length and order as STATUS_HEADER_WIDTH_TEMPLATE and
	 * STATUS_LIST_VALUE_IDS. For example, position 1 is the label column in all three arrays.
	 */
	final static public int[] STATUS_LIST_HEADER_IDS = {
   		R.id.statusHeaderUploadedText  
   		, R.id.statusHeaderLabelText
   		, R.id.statusHeaderStatusText  
   		, R.id.statusHeaderTruckNumText  
   		, R.id.statusHeaderProText
   		, R.id.statusHeaderUserText
   		, R.id.statusHeaderPrinterText
	};
	
	/**
	 * Item views in the same seven positions as the header ids above.
	 */
	final static public int[] STATUS_LIST_VALUE_IDS = {
		R.id.statusItemUploadedText  
		, R.id.statusItemLabelText
		, R.id.statusItemStatusText  
		, R.id.statusItemTruckNumText  
		, R.id.statusItemProText
		, R.id.statusItemUserText
		, R.id.statusItemPrinterText
	};
	
	//Dock Check Controls
	final static public String[] DOCK_CHECK_ITEM_DB_COLUMN_NAMES = {"location"};
    
    /**
     * Three widths of 16, 15 and 11 characters, matched by position with
     * DOCK_CHECK_LIST_HEADER_IDS and DOCK_CHECK_LIST_VALUE_IDS.
     */
    final static public String[] DOCK_CHECK_HEADER_WIDTH_TEMPLATE = {
    		"1234567890123456"  //numbers(16)
    		, "123456789012345" //location(15)
    		, "12345678901"   	//PRO(11) 
			};
	
	final static public int[] DOCK_CHECK_LIST_HEADER_IDS = {
   		R.id.dockCheckHeaderLabelText  
   		, R.id.dockCheckHeaderLocationText  
   		, R.id.dockCheckHeaderProText
	};

	final static public int[] DOCK_CHECK_LIST_VALUE_IDS = {
		R.id.dockCheckItemLabelText  
		, R.id.dockCheckItemLocationText
		, R.id.dockCheckItemProText
	};

    public static final String DB_PRI_KEY = "_id";
	
	//Raw Controls	
	public static final String RAW_DB_TABLE_NAME = "raw_table";
    static final public String RAW_DB_COLUMN_GROUP = "grp";
    static final public String RAW_DB_COLUMN_LOCATION = "location";
    static final public String RAW_DB_COLUMN_STATUS = "status";
    
	/**
	 * The order here is location, status, then group, which differs from the order the constants
	 * are declared in.
	 */
	final static public String[] RAW_ITEM_DB_COLUMN_NAMES = 
    	{ RAW_DB_COLUMN_LOCATION
		, RAW_DB_COLUMN_STATUS
		, RAW_DB_COLUMN_GROUP
		};
    
    /**
     * Five widths by position: label 16, user 10, location 15, status 5 and group 15 characters.
     * They match RAW_LIST_HEADER_IDS and RAW_LIST_VALUE_IDS entry for entry.
     */
    final static public String[] RAW_HEADER_WIDTH_TEMPLATE = {
        	 "1234567890123456" 	//numbers(16)
        	, "1234567890" 			//users(10)
        	, "123456789012345" 		//location(15)
        	, "12345" 				//status(5)
        	, "123456789012345" 		//group(15)
    		};
    
    final static public int[] RAW_LIST_HEADER_IDS = {
   		 R.id.rawHeaderLabelText  
   		 , R.id.rawHeaderUserText  
   		 , R.id.rawHeaderLocationText
   		 , R.id.rawHeaderStatusText  
   		 , R.id.rawHeaderGroupText
    };
    
    final static public int[] RAW_LIST_VALUE_IDS = {
 		 R.id.rawItemLabelText  
 		 , R.id.rawItemUserText  
 		 , R.id.rawItemLocationText
 		 , R.id.rawItemStatusText  
 		 , R.id.rawItemGroupText
 	};
    
	//Printing Controls
    final static public String[] PRINTING_HEADER_WIDTH_TEMPLATE = {
    			"12345678901234567890"  //numbers(20)
    			, "12345678901"  //PRO(11) 
    			,"123456789012"  //printer(12)
			};
	
	/**
	 * Lines up by position with PRINTING_HEADER_WIDTH_TEMPLATE and PRINTER_LIST_VALUE_IDS, three
	 * entries each.
	 */
	final static public int[] PRINTER_LIST_HEADER_IDS = {
   		R.id.printingHeaderLabelText  
   		, R.id.printingHeaderProText
   		, R.id.printingHeaderPrinterText
	};
	
	final static public int[] PRINTER_LIST_VALUE_IDS = {
		R.id.printingItemLabelText  
		, R.id.printingItemProText
		, R.id.printingItemPrinterText
	};
	
    //Lookup Controls
    final static public String LOOKUP_DB_COLUMN_XML = "xml";
    /**
     * A single column whose name is "xml". ASSET_CHECKIN_DB_COLUMN_XML uses the same text.
     */
    final static public String[] LOOKUP_ITEM_DB_COLUMN_NAMES = {
    	LOOKUP_DB_COLUMN_XML
    	};

	/**
	 * These three lookup arrays are empty rather than null, so a loop over any of them runs zero
	 * times.
	 */
	final static public int[] LOOKUP_LIST_HEADER_IDS = {};
	
	final static public int[] LOOKUP_LIST_VALUE_IDS = {};
	
    final static public String[] LOOKUP_HEADER_WIDTH_TEMPLATE = {};
    
    /**
     * Three views, one per party, in the order shipper, consignee, third.
     * LOOKUP_CUSTOMERS_ROW_HEADER_IDS uses the same order.
     */
    final static public int[] LOOKUP_CUSTOMERS_TABLE_ROW_IDS={	
    	  	  R.id.lookupNameAddressShipperView
			  ,R.id.lookupNameAddressConsigneeView
			  ,R.id.lookupNameAddressThirdView };
    
    /**
     * Five ids, matched by position with the five LOOKUP_BASICS_ROW_HEADER_IDS.
     */
    final static public int[] LOOKUP_BASICS_ROW_ITEMS_IDS={
    		  R.id.lookupBasicsProNumberText
 			, R.id.lookupBasicsServiceText
			, R.id.lookupBasicsProductText
			, R.id.lookupBasicsShipDateText
			, R.id.lookupBasicsEstDateText
    };
        	
    /**
     * Nine ids for one party's fields. LOOKUP_CUSTOMERS_ROW_HEADER_IDS has only three entries, one
     * per party, so these two arrays do not pair up by position.
     */
    final static public int[]  LOOKUP_CUSTOMERS_ROW_ITEMS_IDS={ 
				 R.id.customerAirTrackNumText
				,R.id.customerNameText
				,R.id.customerAddress1Text 
				,R.id.customerAddress2Text
				,R.id.customerCityText
				,R.id.customerStateProvinceText
				,R.id.customerPostalCodeText
				,R.id.customerCountryCodeText
				,R.id.customerPhoneText
    };
            	
    /**
     * Seven ids, matched by position with the seven LOOKUP_PIECES_ROW_HEADER_IDS.
     */
    final static public int[]  LOOKUP_PIECES_ROW_ITEMS_IDS={ 
				 R.id.lookupLineItemPiecesText
				,R.id.lookupLineItemWeightText
				,R.id.lookupLineItemLengthText 
				,R.id.lookupLineItemWidthText
				,R.id.lookupLineItemHeightText
				,R.id.lookupLineItemTypeText
				,R.id.lookupLineItemDescText	
    };
            	
    /**
     * Four ids against three in LOOKUP_COMMENTS_ROW_HEADER_IDS. The extra leading id is the
     * comment id, and the rest follow the header order of date-time, user, then text.
     */
    final static public int[] 	   LOOKUP_COMMENTS_ROW_ITEMS_IDS={	 	
				  R.id.lookupCommentIDText	 
    	    	 ,R.id.lookupCommentDateTimeText		
				 ,R.id.lookupCommentUserText
				 ,R.id.lookupCommentTextText };
				  
	
    /**
     * Two ids, in the same order as LOOKUP_REFERENCES_ROW_HEADER_IDS: number, then type.
     */
    final static public int[]  LOOKUP_REFERENCES_ROW_ITEMS_IDS= {
    				  R.id.lookupRefLineRefNumText
				 ,R.id.lookupRefLineRefTypeText };

    /**
     * Nine ids, matched by position with the nine LOOKUP_EVENTS_ROW_HEADER_IDS.
     */
    final static public int[]  LOOKUP_EVENTS_ROW_ITEMS_IDS= {	
				  R.id.lookupEventCodeText 
    			 ,R.id.lookupEventTypeText
				 ,R.id.lookupEventDateTimeText
				 ,R.id.lookupEventCityText
				 ,R.id.lookupEventStateProvinceText
				 ,R.id.lookupEventPostalCodeText
				 ,R.id.lookupEventCountryCodeText
				 ,R.id.lookupEventAddInfoText
	    		 ,R.id.lookupEventSignedNameText };
	    		    		 
	       
    /**
     * Four ids in the order user, notes, time, date, which is the same order as
     * LOOKUP_TRACENOTES_ROW_HEADER_IDS.
     */
    final static public int[] LOOKUP_TRACENOTES_ROW_ITEMS_IDS= {	
				 R.id.lookupTraceNotesTextUser
	    		,R.id.lookupTraceNotesTextNotes
	    		,R.id.lookupTraceNotesTextTime
	    		,R.id.lookupTraceNotesTextDate };
	     
    /**
     * A single id, paired with the single entry of LOOKUP_LOCATIONSCANS_ROW_HEADER_IDS.
     */
    final static public int[] LOOKUP_LOCATIONSCANS_ROW_ITEMS_IDS={		  
	 			  R.id.lookupLocationScansTextItem  };
	
    final static public int[] LOOKUP_BASICS_ROW_HEADER_IDS={	 
    		 	 R.id.lookupBasicsHeaderPro
 				,R.id.lookupBasicsHeaderService
 				,R.id.lookupBasicsHeaderProduct
				,R.id.lookupBasicsHeaderShipDate
 				,R.id.lookupBasicsHeaderDelivDate };
	
    final static public int[] LOOKUP_CUSTOMERS_ROW_HEADER_IDS={ 	 	
    		 	 R.id.lookupNameAddressHeaderShipper
 				,R.id.lookupNameAddressHeaderConsignee
 				,R.id.lookupNameAddressHeaderThird };
	
    final static public int[] LOOKUP_PIECES_ROW_HEADER_IDS={ 	 	
    			  R.id.lookupPiecesHeaderPcs
				 ,R.id.lookupPiecesHeaderLbs
				 ,R.id.lookupPiecesHeaderL
				 ,R.id.lookupPiecesHeaderW
				 ,R.id.lookupPiecesHeaderH
				 ,R.id.lookupPiecesHeaderType
				 ,R.id.lookupPiecesHeaderDesc };
	       
	
    
    final static public int[] LOOKUP_COMMENTS_ROW_HEADER_IDS={		  
	    		  R.id.lookupCommentHeaderDateTime 
				 ,R.id.lookupCommentHeaderUser
	    		 ,R.id.lookupCommentHeaderText };
	       
    final static public int[] LOOKUP_REFERENCES_ROW_HEADER_IDS={				  
 			  R.id.lookupRefHeaderNum
			 ,R.id.lookupRefHeaderType };
    
    final static public int[] LOOKUP_EVENTS_ROW_HEADER_IDS={ 	
 	    		  R.id.lookupEventHeaderCode	 
	    		 ,R.id.lookupEventHeaderType 
	    		 ,R.id.lookupEventHeaderDateTime
	    		 ,R.id.lookupEventHeaderCity
	    		 ,R.id.lookupEventHeaderST
	    		 ,R.id.lookupEventHeaderZip
	    		 ,R.id.lookupEventHeaderCTY
	    		 ,R.id.lookupEventHeaderAddInfo	
	    		 ,R.id.lookupEventHeaderSigned};
	    		    		 
    
    public final static int[] LOOKUP_TRACENOTES_ROW_HEADER_IDS={	
	    		   R.id.lookupTraceNotesHeaderUser
	    		  ,R.id.lookupTraceNotesHeaderNotes
	    		  ,R.id.lookupTraceNotesHeaderTime
	    		  ,R.id.lookupTraceNotesHeaderDate };

    public final static int[] LOOKUP_LOCATIONSCANS_ROW_HEADER_IDS={		  
	 			  R.id.lookupLocationScansHeaderItem };
    
	//Asset Check-in Controls
	static final public String ASSET_CHECKIN_DB_TABLE_NAME = "asset_checkin_table";
	static final public String ASSET_CHECKIN_DB_COLUMN_SCANID = "scanid";
    static final public String ASSET_CHECKIN_DB_COLUMN_PIECE_CODE = "piece_code";
    static final public String ASSET_CHECKIN_DB_COLUMN_DESC = "desc";
    static final public String ASSET_CHECKIN_DB_COLUMN_BARCODE = "barcode";
    static final public String ASSET_CHECKIN_DB_COLUMN_SCANNED = "scanned";
    
 	/**
 	 * Five asset check-in columns, listed in declaration order.
 	 */
 	static final public String[] ASSET_CHECKIN_ITEM_DB_COLUMN_NAMES = {
		  ASSET_CHECKIN_DB_COLUMN_SCANID 
		 ,ASSET_CHECKIN_DB_COLUMN_PIECE_CODE 
		 ,ASSET_CHECKIN_DB_COLUMN_DESC 
		 ,ASSET_CHECKIN_DB_COLUMN_BARCODE 
		 ,ASSET_CHECKIN_DB_COLUMN_SCANNED
	  };
		 
 	static final public String[] ASSET_CHECKIN_HEADER_WIDTH_TEMPLATE = {};
	 		
	/**
	 * Empty, like ASSET_CHECKIN_HEADER_WIDTH_TEMPLATE, while ASSET_CHECKIN_LIST_VALUE_IDS has
	 * three ids. For this mode the header and value arrays therefore differ in length.
	 */
	static final public int[] ASSET_CHECKIN_LIST_HEADER_IDS = {
		 
	}; 	
	  
	static final public int[] ASSET_CHECKIN_LIST_VALUE_IDS = {
		R.id.assetItemCodeText,
		R.id.assetItemDescText,
		R.id.assetItemStatusText
	};
	
	static final public String ASSET_CHECKIN_DB_COLUMN_XML = "xml";
  	
	//checklists for asset scan
	
	static final public String ASSET_SCANCHECKLIST_DB_TABLE_NAME = "asset_checklist_table";
	static final public String ASSET_SCANCHECKLIST_DB_COLUMN_QUESTIONID = "questionid";
	static final public String ASSET_SCANCHECKLIST_DB_COLUMN_SCANID = "scanid";
	static final public String ASSET_SCANCHECKLIST_DB_COLUMN_ORDER = "order";
	static final public String ASSET_SCANCHECKLIST_DB_COLUMN_VERBIAGE = "verbiage";
	static final public String ASSET_SCANCHECKLIST_DB_COLUMN_CONTROLTYPE = "controltype";
	static final public String ASSET_SCANCHECKLIST_DB_COLUMN_RESULT = "result";
	  
	/**
	 * Six checklist columns, listed in declaration order.
	 */
	static final public String[] ASSET_SCANCHECKLIST_ITEM_DB_COLUMN_NAMES = {
		 ASSET_SCANCHECKLIST_DB_COLUMN_QUESTIONID 
		,ASSET_SCANCHECKLIST_DB_COLUMN_SCANID 
		,ASSET_SCANCHECKLIST_DB_COLUMN_ORDER 
		,ASSET_SCANCHECKLIST_DB_COLUMN_VERBIAGE 
		,ASSET_SCANCHECKLIST_DB_COLUMN_CONTROLTYPE 
		,ASSET_SCANCHECKLIST_DB_COLUMN_RESULT
   };
	 
	public static final String ASSET_CHECKIN_ASSETS_SS_SP = "ASSET_CHECKIN_ASSETS_SS_SP";
	public static final String ASSET_CHECKIN_ASSET_ID_I_SP = "ASSET_CHECKIN_ASSET_ID_I_SP";
	public static final String ASSET_CHECKIN_SESSION_ID_I_SP = "ASSET_CHECKIN_SESSION_ID_I_SP";
	public static final String ASSET_CHECKIN_CURRENT_ASSET_S_SP = "ASSET_CHECKIN_CURRENT_ASSET_S_SP";
	public static final String ASSET_CHECKIN_STAGE_I_SP = "ASSET_CHECKIN_STAGE_I_SP";
	public static final String ASSET_CHECKIN_IS_ASSET_SELECTED_B_SP = "ASSET_CHECKIN_IS_ASSET_SELECTED_B_SP";
	public static final String ASSET_CHECKIN_CHECKLISTS_SS_SP = "ASSET_CHECKIN_CHECKLISTS_SS_SP";
	/**
	 * The same "location" text as RAW_DB_COLUMN_LOCATION and DOCK_CHECK_ITEM_DB_COLUMN_NAMES[0].
	 */
	public static final String DOCK_CHECK_DB_COLUMN_LOCATION = "location";
    public static final String DOCK_CHECK_DB_TABLE_NAME = "dock_check_table";
	 
	static final public String LOGGER_LAST_RUN_TIME_L_SP = "LOGGER_LAST_RUN_TIME_L_SP";
	
	// logger parameters ----------------------------------------------
	public static final String LOGGER_DATABASE_NAME = "logger_database";
	public static final int LOGGER_DATABASE_VERSION = 4;
	public static final int LOGGER_UPLOAD_INTERVAL_MS = 5000;
	public static final int LOGGER_UPLOAD_DELTA = 10000;  //10 seconds
	
	final static public String LOGGER_DELIM = "~";
	/**
	 * These separators are single characters. "|" is a regular-expression metacharacter, so it
	 * must be escaped before it is passed to String.split.
	 */
	final static public String LOGGER_DELIM_SUB_1 = "|";
	final static public String LOGGER_DELIM_SUB_2 = ";";
	final static public String LOGGER_DELIM_SUB_3 = ":";
	
	final static public String LOGGER_RESULT_PASSED 	= "passed";
	final static public String LOGGER_RESULT_DUPLICATE 	= "duplicate";
	
	final static public String UPLOAD_FILE_PREFIX_DOCK_CHECK 	= "DOCK";
	final static public String UPLOAD_FILE_PREFIX_STATUS_PROS 	= "PROS";
	final static public String UPLOAD_FILE_PREFIX_STATUS_SCAN 	= "SCAN";
	final static public String UPLOAD_FILE_PREFIX_RAW_REFS 		= "REFS";
	
	/**
	 * Builds a new formatter on every call, because SimpleDateFormat keeps mutable state and is
	 * not thread-safe. Locale.US keeps the digits ASCII whatever the device locale is. The GMT
	 * zone gives a zero-offset time as a 19-character string with a 24-hour hour field.
	 */
	public static String getDateNowUTCReadable() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(new Date());
	}
	
	public static final String UPLOAD_FILES_LIST_S_SP = "UPLOAD_FILES_LIST_S_SP";
	
	/**
	 * Stores the Activity and SharedPreferences first, because every getter it then calls reads
	 * them through valueOf(int, String). Calling set again after preferences change recomputes all
	 * eight display fields it touches.
	 */
	public static void set(Activity activity, SharedPreferences sharedPreferences) {

		act = activity;
		sp = sharedPreferences;
		
		// Called only for its side effect of setting listItemStyleSizeID, listHeaderStyleID and
		// listMargins. The LayoutParams it returns is dropped here.
		getFontParams();
		dropdownFontLayout = getSpinnerLayout();

		// Each R.string id names a preference key. For example, a stored "3" for the title bar
		// gives fontTitleLarge, while an unset or unparsable value falls back to "2" and gives
		// fontTitleMedium.
		titleBarFontSize = getTitleBarTextAppearance(R.string.titleBarFontListPrefStr);
	    trackingInputFontSize = getTextAppearance(R.string.trackingInputFontListPrefStr);
	    
		dropdownFontSize = getTextAppearance(R.string.dropdownFontListPrefStr);
	    lookupFontSize = getTextBlockAppearance(R.string.lookupFontListPrefStr);
	}
	
	/**
	 * Reads from the SharedPreferences argument, not the sp field, and does not store it, so it
	 * can run before set or without it. Missing keys give 0 for both dates, false for the
	 * countdown flag and 20 for fontSizeInput.
	 */
	public static void init(SharedPreferences sp) {
		
		nextUpdateDateMs = sp.getLong(NEXT_UPDATE_CHECK_DATE_L_SP, 0);
		forcedUpdatedDateMs = sp.getLong(FORCE_INSTALL_DATE_L_SP, 0);
	
		forceCountdownStarted = sp.getBoolean(COUNTDOWN_STARTED_B_SP, false);
		
		fontSizeInput = sp.getInt(APPEARANCE_FONT_SIZE_INPUT_I_SP, 20);

	}

	/**
	 * Returns a new array holding first's items followed by second's items. Neither input is changed,
	 * duplicates are kept, and a null argument throws NullPointerException.
	 */
	public static String[] merge(String[] first, String[] second) {
		
		// Example: {"a"} and {"b","c"} give {"a","b","c"}, and two empty arrays give a zero-length
		// array.
		String[] merged = new String[first.length + second.length];
			  
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		
		return merged;
	}
	
	/**
	 * Copies each element into a new ArrayList, keeping duplicates and null elements, and leaves
	 * both inputs unchanged. A null list throws NullPointerException from its for-each loop.
	 */
	public static List<String> merge(List<String> first, List<String> second) {
		List<String> merged = new ArrayList<String>();
		
		for (String str:first)
			merged.add(str);
		
		for (String str:second)
			merged.add(str);
		
		return merged;
	}
	
	//joins the values with ", " after each entry, null values are left empty
	public static String logString(String[] values) {
		// Example: {"a", null, "b"} yields "a, , b, ", with a trailing separator. An empty array
		// yields the empty string, and a null array throws NullPointerException at values.length.
		String result = "";
		
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null)
				result = result + values[i];
			
			result = result + ", ";
		}
		
		return result;
	}
	
	/**
	 * Parses label as a decimal int, adds 604661760, and writes the sum in base 36 using 0-9 then
	 * A-Z. For "0" the sum is exactly 10 * 36^5, which gives "A00000". "1" gives "A00001" and "36"
	 * gives "A00010". Any failure to parse, such as an empty or non-numeric string, is caught, and
	 * the empty string is returned.
	 */
	public static String toAmazonLabel(String label) {
		// 0-9,A-Z in Amazon label chars
		String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"; 
		
		String newNumber = "";

		try { 
			//convert to decimal label
			int iNum = Integer.valueOf(label);
			
			//offset by 10 * 36^5
			iNum += 604661760;
		
			// Each pass takes the lowest base-36 digit as the remainder and prepends it, so the
			// digits end up most significant first. The loop stops once the remaining value fits
			// in one digit.
			while ( iNum >= 36) {
				Integer r = iNum % 36;
				
				iNum /= 36;
				
				newNumber = chars.charAt(r) + newNumber;
			}				
	
			// Prepends the final, most significant digit, or the whole result when the sum is
			// below 36. If the sum wraps negative, as it does for a label above Integer.MAX_VALUE
			// minus 604661760, the loop is skipped and charAt throws on the negative index. The
			// catch then leaves the result empty.
			newNumber = chars.charAt(iNum) + newNumber ;
		}	
		catch (Exception ex) {
		}
		
		return newNumber;
	}
	
	/**
	 * Consumes the element the parser is on, including every nested element, by counting start
	 * tags up and end tags down until the count reaches zero. The parser is left on that element's
	 * own END_TAG. For <a><b/></a> the depth goes 1, 2, 1, 0. Text events do not change the depth.
	 * Calling it when not on a START_TAG throws IllegalStateException before anything is read.
	 */
	public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}		
	
	/**
	 * Advances one event. If that event is text, the text is kept and nextTag moves on to the next
	 * tag, normally the element's END_TAG; nextTag throws XmlPullParserException if anything other
	 * than whitespace comes first. For an empty element such as <a></a>, the first event is
	 * already the END_TAG, so the parser stays there and the empty string is returned.
	 */
	public static String readString(XmlPullParser parser) throws IOException, XmlPullParserException{
		String value="";									  
		if( parser.next() == XmlPullParser.TEXT){
			value = parser.getText();
			parser.nextTag();
		}
		return value;			
	}

	/**
	 * Reads the item-list font preference, with default "2". It sets listItemStyleSizeID,
	 * listHeaderStyleID and listMargins, then returns WRAP_CONTENT params whose left and right
	 * margins both equal listMargins. Example: a stored "4" gives fontHuge, fontHeaderHuge and a
	 * margin of 7. An unset, unparsable or out-of-range value takes the medium branch with a
	 * margin of 5, and so does every call made before set has run.
	 */
	public static LinearLayout.LayoutParams getFontParams() { 

		//emulate padding calculation which overrides left and right settings
		switch(Settings.valueOf(R.string.itemListFontListPrefStr, "2")) {  //dp
		
			case 0: {  //tiny
				listItemStyleSizeID = R.style.fontTiny;
				listHeaderStyleID = R.style.fontHeaderTiny;
				listMargins = 3;
				break;
			}

			case 1: {  //small
				listItemStyleSizeID = R.style.fontSmall;
				listHeaderStyleID = R.style.fontHeaderSmall;
				listMargins = 4;
				break;
			}

			case 3: {  //large
				listItemStyleSizeID = R.style.fontLarge;
				listHeaderStyleID = R.style.fontHeaderLarge;
				listMargins = 6;

				break;
			}

			case 4: {   //huge
				listItemStyleSizeID = R.style.fontHuge;
				listHeaderStyleID = R.style.fontHeaderHuge;
				listMargins = 7;
				break;
			}
			
			case 2:
			default: {  //medium
				listItemStyleSizeID = R.style.fontMedium;
				listHeaderStyleID = R.style.fontHeaderMedium;
				listMargins = 5;
				break;
			}
		}
		
		
		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mlp.setMargins(listMargins, 0, listMargins, 0);
		
		return mlp;
	}
    
	/**
	 * Picks a dropdown layout from two preferences. The colour theme selects the dark set only
	 * when it parses to 1; any other number chooses the light set. Within that set, the dropdown
	 * font size picks tiny to huge, with medium for 2 or any unmatched value. Example: theme "3"
	 * with font "0" gives font_tiny_light, and an unset theme reads as "1" and gives the dark set.
	 */
	public static int getSpinnerLayout() {
	        	
		if(Settings.valueOf(R.string.colorThemeListPrefStr, "1") != 1) {  //Light
			switch(Settings.valueOf(R.string.dropdownFontListPrefStr, "2")) {
				
				case 0: {
		        	return (R.layout.font_tiny_light);
				}
				case 1: {
					return (R.layout.font_small_light);
		        }
				case 3: {
		        	return (R.layout.font_large_light);
		        }
				case 4: {
		        	return (R.layout.font_huge_light);
		        }
				case 2:
				default: {
		        	return (R.layout.font_medium_light);
		        }
			}	
		}
		else { //defaults to Dark
			switch(Settings.valueOf(R.string.dropdownFontListPrefStr, "2")) {
			
				case 0: {
		        	return (R.layout.font_tiny_dark);
				}
				case 1: {
					return (R.layout.font_small_dark);
		        }
				case 3: {
		        	return (R.layout.font_large_dark);
		        }
				case 4: {
		        	return (R.layout.font_huge_dark);
		        }
				case 2:
				default: {
		        	return (R.layout.font_medium_dark);
		        }
			}
		}
	}
	
	/**
	 * Maps 0 to 4 onto the block font styles. Like the two methods below, it reads resID as a
	 * preference key through valueOf, and unset, unparsable or out-of-range values fall back to
	 * medium.
	 */
	public static int getTextBlockAppearance(int resID) {
	    switch(Settings.valueOf(resID, "2")){  //default "Medium"
	        case 0: return R.style.fontBlockTiny;
	        case 1: return R.style.fontBlockSmall;
	        case 2: return R.style.fontBlockMedium;
	        case 3: return R.style.fontBlockLarge;
	        case 4: return R.style.fontBlockHuge;
	        default: return R.style.fontBlockMedium;
	    }
	 }
	
	/**
	 * Uses the same 0 to 4 mapping as the block and title versions, but onto the plain font
	 * styles. getFontParams assigns those same plain styles to listItemStyleSizeID.
	 */
	public static int getTextAppearance(int resID) {
	    switch(Settings.valueOf(resID, "2")){  //default "Medium"
	        case 0: return R.style.fontTiny;
	        case 1: return R.style.fontSmall;
	        case 2: return R.style.fontMedium;
	        case 3: return R.style.fontLarge;
	        case 4: return R.style.fontHuge;
	        default: return R.style.fontMedium;
	    }
	 }
	
	/**
	 * Title-bar variant. Case 2 shares the default branch, so medium covers 2 and every other
	 * unmatched value.
	 */
	public static int getTitleBarTextAppearance(int resID) {
	    switch(Settings.valueOf(resID, "2")){
	        case 0: return R.style.fontTitleTiny;
	        case 1: return R.style.fontTitleSmall;
	        case 3: return R.style.fontTitleLarge;
	        case 4: return R.style.fontTitleHuge;
	        case 2:
	        default: return R.style.fontTitleMedium;
	    }
	 }

	//values are stored as strings, yet retrieved as ints, compensate by enclosing the calls in a try block
	public static int valueOf(int key, String def) {

		// Turns key into the preference name through act, reads that entry as a string and parses
		// it as an int. Any exception falls through to the catch: sp or act still null before set,
		// a missing resource, a value stored as a non-string (ClassCastException), or a
		// non-numeric string. Example: a stored "4" returns 4.
		try {   
			return Integer.valueOf((sp.getString(act.getString(key), def)));
		} 
		catch(Exception e) {
			//should never get here, but just in case return the default value
			try {
				// Parses def instead. For example, a stored "abc" with def "2" gives 2, and if def
				// is also non-numeric, such as "x", the inner catch returns 0.
				return Integer.valueOf(def);
			} catch (Exception ex) {
				return 0; //too late, just return zero
			}
		}
	}
	
	//for settings combo boxes, initialize with current context to get the default shared prefs
	public static int valueOf(Activity act, int key, String def) {

		// Reads the default SharedPreferences of the given Activity instead of the sp field, and
		// its act parameter hides the static one, so it works whether or not set has run. Failures
		// fall back to def and then to 0, the same way as the overload above.
		try {
			return Integer.valueOf((PreferenceManager.getDefaultSharedPreferences(act).getString(act.getString(key), def)));
			
		} 
		catch(Exception e) {
			//should never get here, but just in case return the default value
			try {
				return Integer.valueOf(def);
			} catch (Exception ex) {
				return 0; //too late, just return zero
			}
		}
	}
	
}
