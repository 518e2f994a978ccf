/*
 * Runs once at process start to set up global state before any screen opens. It sets up the device
 * UUID factory and, unless disabled in preferences, ACRA crash reporting seeded with every
 * preference. It then copies the package version into Settings and starts device registration
 * after an update. Finally it loads the theme, update dates and the station-to-group LOCATIONS
 * map, and registers this context with BackgroundHandler. Settings.versionCode must be set before
 * the reset check at the end and before sendAuthReqTask stores it.
 */
package pilot.android.pilotscanner;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are POSTed with a toast shown; the logcat arguments keep the last 500 lines and
 * silence every tag except PilotScanner.
 */
@ReportsCrashes(formKey = "", customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT, ReportField.REPORT_ID }, mode = ReportingInteractionMode.TOAST, resToastText = R.string.crash_toast_text, httpMethod = HttpSender.Method.POST, formUri = "http://ws3.carrier.example/acra/api/error", logcatArguments = { "-t", "500", "-v", "long", "*:S", "PilotScanner:V"})
public class MyApplication extends Application {

    public static boolean log = false;
    
    @Override
    public void onCreate() {

        super.onCreate();
        
        //Initialize the DeviceUuidFactory.
        DeviceUuidFactory.init(getApplicationContext());

        // Get the shared prefs
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The following line triggers the initialization of ACRA
        try{
	        // When this preference is set, ACRA is never initialised and no crash reports are
	        // sent.
	        boolean disableLog = sp.getBoolean(getString(R.string.debugDisableCrashReportsBoxPrefStr), false);
	        if(!disableLog) {
	        	ACRA.init(this);

	        	ACRA.getErrorReporter().putCustomData("ENTRY:MyApp", "PilotScanner");
	            //log all preferences
	            Map<String, ?> m = PreferenceManager.getDefaultSharedPreferences(this).getAll();
	            if(m!=null){
	   	              for(Map.Entry<String, ?> e : m.entrySet()){
	  	            	   String k=e.getKey();
	  	            	   Object v=e.getValue();
	  	            	   if(k==null||v==null)
	  	            		   continue;
	  	            	   // Each preference is attached under an "ENTRY:" prefix so crash reports
	  	            	   // show the settings in use.
	  	            	   ACRA.getErrorReporter().putCustomData("ENTRY:"+k, v.toString());
	  	              }
	             }

	        }
	        
        }
        catch(Exception e){
        	// A failure while setting up crash reporting does not stop startup.
        	e.printStackTrace();
        }

        
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			Settings.versionCode=pInfo.versionCode;
			Settings.versionName=pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			Settings.versionCode=0;
			Settings.versionName="99.99";
		}
     
       
        //if they just updated, go send the notice to the server and update prefs so it doesn't get resent.
        Log.i("PilotScanner", "UPDATE_REGISTRATION_NEEDED_B_SP - "+sp.getBoolean("UPDATE_INSTALLED_B_SP", false));
        // A missing flag counts as true here, so a first start also enters this branch and the
        // station check filters it out.
        if(sp.getBoolean("UPDATE_INSTALLED_B_SP", true)){
        	
        	Settings.currentStation = sp.getString(getString(R.string.stationListPrefStr), "XXX");

        	//Make sure we didn't just update the app for the first install, otherwise let's forget all this nonsense
        	if(!Settings.currentStation.equals("XXX")){
	        	// Registration runs in the background; the flag is cleared only after it
	        	// completes, so an interrupted attempt retries on the next start.
	        	new sendAuthReqTask(sp).execute(new Void[0]);
        	}
        }
        Settings.init(sp);
        
        Settings.colorID = sp.getInt("APPEARANCE_COLOR_THEME_I_SP", 0);
        // An out-of-range stored theme index is reset to 0 and saved.
        if(Settings.colorID >= Settings.COLOR_THEME_ID_ARRAY.length){
        	Settings.colorID=0;
        	sp.edit().putInt("APPEARANCE_COLOR_THEME_I_SP", 0).commit();
        }
        
        Settings.nextUpdateDateMs = sp.getLong("NEXT_UPDATE_CHECK_DATE_L_SP", -1);
        Settings.forcedUpdatedDateMs = sp.getLong("FORCE_INSTALL_DATE_L_SP", -1);
        Log.i("PilotScanner", "current time - "+System.currentTimeMillis());
        // Dividing the millisecond difference by 60 and then by 1000 gives minutes; 120000 ms logs
        // 2.0.
        Log.i("PilotScanner", "next update  - "+Settings.nextUpdateDateMs+" - "+(int)((Settings.nextUpdateDateMs-System.currentTimeMillis())/60)/1000f);
        Log.i("PilotScanner", "force update - "+Settings.forcedUpdatedDateMs+" - "+(int)((Settings.forcedUpdatedDateMs-System.currentTimeMillis())/60)/1000f);
        Log.i("PilotScanner", "SUPPRESS_UPDATES_B_SP           - "+sp.getBoolean("SUPPRESS_UPDATES_B_SP", false));
        Log.i("PilotScanner", "COUNTDOWN_STARTED_B_SP          - "+sp.getBoolean("COUNTDOWN_STARTED_B_SP", false));
        Log.i("PilotScanner", "USING_BACKUP_VERSION_B_SP       - "+sp.getBoolean("USING_BACKUP_VERSION_B_SP", false));
        Log.i("PilotScanner", "UPDATE_DOWNLOADED_B_SP          - "+sp.getBoolean("UPDATE_DOWNLOADED_B_SP", false));
        Log.i("PilotScanner", "DOWNLOAD_FILENAME_S_SP - "+sp.getString("DOWNLOAD_FILENAME_S_SP", ""));
        
        //Setup the LOCATIONS map.
        //Format is "STATION:GROUP,GROUP;STATION:GROUP;..."
        String[] locations = sp.getString("LOCATION_S_SP", "").split(";");
        for(int f=0; f<locations.length; f++){
        	if(locations[f].contains(":")){
        		String station = locations[f].split(":")[0].trim();
        		// The -1 limit keeps an empty group part, so index 1 exists even after a trailing
        		// colon.
        		String[] reflocs = locations[f].split(":", -1)[1].split(",");
		        ArrayList<String> arrList = new ArrayList<String>(reflocs.length);
		        for(int k=0; k<reflocs.length; k++){
		        	if(reflocs[k].trim().length()>0)
		        		arrList.add(reflocs[k].trim());
		        }
		        Settings.LOCATIONS.put(station, arrList);
        	}
        }
        
        BackgroundHandler.RegContext(this);
        
        //reset the update state when the installed version code changed
        if(sp.getInt("UPDATE_LAST_INSTALLED_VERSION_CODE", 0) != Settings.versionCode){
        	sp.edit().putString("DOWNLOAD_FILENAME_S_SP", "").commit();
        	sp.edit().putBoolean("UPDATE_DOWNLOADED_B_SP", false).commit();
        	sp.edit().putLong("FORCE_INSTALL_DATE_L_SP", -1).commit();
        	sp.edit().putBoolean("COUNTDOWN_STARTED_B_SP", false).commit();
        	sp.edit().putBoolean("UPDATE_INSTALLED_B_SP", true).commit();
        }
    }
  
// Calls GopWsHelper.registerDevice off the main thread, then records that this version has been
// handled.
private class sendAuthReqTask extends AsyncTask<Void, Void, Void>{

    	SharedPreferences sp;
    	sendAuthReqTask(SharedPreferences sp){
    		this.sp=sp;
    	}
    	
        @Override
        protected Void doInBackground(Void... params) {
        	GopWsHelper.registerDevice();

  			return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        	// Clearing the flag and saving the version code stops registration from repeating
        	// until the version changes.
        	sp.edit().putBoolean("UPDATE_INSTALLED_B_SP", false).commit();
        	sp.edit().putInt("UPDATE_LAST_INSTALLED_VERSION_CODE", Settings.versionCode).commit();
        }
 } 
   
}
