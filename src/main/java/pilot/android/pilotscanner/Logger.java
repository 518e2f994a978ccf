/*
 * Keeps app events in a local SQLite table and sends them in batches to a SOAP web service. log()
 * inserts a row stamped with the current version, station and user, sets needsSync and asks
 * BackgroundHandler to schedule work. upload() reads up to 50 rows, marks them sent, joins each
 * column with tildes into one request, and deletes the rows the server acknowledges. init() must
 * run before log() or upload(), since both use dbHelper. The remaining helpers format particular
 * event kinds as pipe-separated text for log().
 */
package pilot.android.pilotscanner;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Map;
import java.util.Timer;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Logger extends Timer {
	private static LoggerDBHelper dbHelper;
	private static String tableName = "Logger";
	private static Context context;
	public static boolean needsSync = true;
	private static long lastRun;
	private static String version;

	
	/**
	 * Calling the Runnable's run() directly makes the upload happen on the calling thread, before
	 * Timer.cancel runs.
	 */
	@Override
	public void cancel(){
		//overriding cancel here allows us to specify the time to the next task via a preference
		long delta = Settings.LOGGER_UPLOAD_INTERVAL_MS-(System.currentTimeMillis() - lastRun);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);		
		sp.edit().putLong("LOGGER_LAST_RUN_TIME_L_SP", delta).commit();

		
		final Runnable localRunner = new Runnable() {
			public void run() {
				upload();
				lastRun = System.currentTimeMillis();
				Logger.super.cancel();
				Log.i("PilotScanner", "Logger.cancel(): next upload - "+delta);
			}
		};
		localRunner.run();
		
	}
	public static void init(Context c){
		if(dbHelper==null){
			dbHelper= new LoggerDBHelper(c);
		}
	}
	

	
	static void upload(){
		Log.i("PilotScanner", "Logger: upload()");
		String[] ids;
		int count=0;
		String idqry="", saDates="", saVersion="", saStation="", saUser="", saTypes="", saEvents="";
		String NAMESPACE = "http://www.carrier.example/";
	    String URL = "http://ws.carrier.example/mobileservice.asmx";
	    String METHOD_NAME = "WriteToLog2";
	    String SOAP_ACTION = "http://www.carrier.example/WriteToLog2";
	    	String delIDs="";
	    	int passedCount = 0;
	    	String deviceId = DeviceUuidFactory.getDeviceUuid().toString();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Log.i("PilotScanner", "Logger.upload(): db - open");
		Cursor c = null;
		try {
		
			// The final argument limits each batch to 50 rows.
			c = db.query(tableName, new String[]{"id", "timestamp", "version", "station", "user", "type", "event", "sent"}, null, null, null, null, null, "50");
			if(c==null) return;
			// ids is filled in the same order as the tilde-joined fields, so the server's status
			// at index f belongs to ids[f].
			ids = new String[c.getCount()];
			String sep1="", sep2="";
			while(c.moveToNext()){
				try{
					// Only rows whose sent time is older than LOGGER_UPLOAD_DELTA qualify, so a
					// row already in flight is not sent twice within that window; never-sent rows
					// keep the default sent of 0.
					if(c.getLong(7) < System.currentTimeMillis()-Settings.LOGGER_UPLOAD_DELTA){
						ids[count] = c.getString(0);
						// For rows 3 and 7 this builds "id=3 OR id=7", and each field list becomes
						// something like "d3~d7".
						idqry+=sep1 + "id="+c.getString(0);
						saDates+= sep2 + c.getString(1);
						saVersion+= sep2 + c.getString(2);
						saStation+= sep2 + c.getString(3);
						saUser+= sep2 + c.getString(4);
						saTypes+=sep2+c.getString(5);
						// Tilde separates the fields, so replace it in the event text with <>
						saEvents+=sep2+(c.getString(6).replace("~", "<>")).replace('\n','_');
						sep1=" OR ";
						sep2="~";
						count++;
					}
				}
				catch (Exception e){
					logException(e);
				}
			}
			Log.i("PilotScanner", "Logger.upload(): count - "+count+"/"+c.getCount());
			// needsSync is cleared only when every fetched row qualified.
			if(count == c.getCount()) 
				needsSync =false;
			ContentValues cv = new ContentValues();
			cv.put("sent", System.currentTimeMillis());
			// Rows are marked sent before the network call, so after a failure they are skipped
			// until the delta passes.
			if(count>0)
				db.update(tableName, cv, idqry, null);
			// The database is closed for the network call and reopened before the delete.
			db.close();
			if(count<=0) return;
	        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	        request.addProperty("saDate", saDates);
	        request.addProperty("sAppName", "PilotScanner");
	        request.addProperty("saAppVersion", saVersion);
	        request.addProperty("sDeviceId", deviceId);
	        request.addProperty("saStation", saStation);
	        request.addProperty("saUser", saUser);
	        request.addProperty("saEventType", saTypes);
	        request.addProperty("saEvent", saEvents);
	        request.addProperty("iCount", count);
	        String dString = saDates+" *** PilotScanner *** "+saVersion+" *** "+deviceId+" *** "+saStation+" *** "+saUser+" *** "+saTypes+" *** "+saEvents+" *** "+count;
	        Log.i("PilotScanner", "Logger.upload(): uploading - "+dString);
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
	      
	        envelope.setOutputSoapObject(request);
	        try{
	        androidHttpTransport.call(SOAP_ACTION, envelope);
	        }
	        catch(SocketTimeoutException e){
	        	Log.i("PilotScanner", "Logger.upload(): SocketTimeoutException");
	        }
	        String s=null;
	        SoapPrimitive response = (SoapPrimitive)envelope.getResponse();
			s = response.toString();
			if(s!=null){
				Log.i("PilotScanner", "Logger.upload(): result - "+s);
				// The reply holds one status per row, in request order; for
				// "passed~failed~duplicate", ids[0] and ids[2] are deleted.
				String[] results = s.split("~");
				String sep3="";
				for(int f=0; f<results.length; f++){
					if(results[f].equals("passed") || results[f].equals("duplicate")){
						delIDs += sep3+"id="+ids[f];
						sep3 = " OR ";
						passedCount++;
					}
				}
				if(delIDs.length()>0){
					db = dbHelper.getWritableDatabase();
					db.delete(tableName, delIDs, null);
				}
				// passedCount is compared with every fetched row, including rows skipped above, so
				// any skipped or rejected row schedules another run.
				if(passedCount != c.getCount()){
					needsSync = true;
					BackgroundHandler.schedule();
				}
			}
			else{
				Log.i("PilotScanner", "Logger.upload(): result - nothing");
			}
			
		} catch (Exception e) {
			logException(e);
			e.printStackTrace();
			needsSync=true;
			BackgroundHandler.schedule();		}
		finally {
			if(c != null) c.close();
			db.close();
			Log.i("PilotScanner", "Logger.upload(): db - close");
		}
	}
	public static void log(String type, String event){
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("timestamp", GopWsHelper.getSOAPDateString(new Date()));
			cv.put("version", Settings.versionName);
			cv.put("station", Settings.currentStation);
			cv.put("user", Settings.currentUser);
			cv.put("type", type);
			cv.put("event", event);
			// When station or user is unset, the event is dropped without being stored.
			if(Settings.currentStation==null || Settings.currentUser==null)
				return;
			db.insert(tableName, null, cv);
			needsSync=true;
			BackgroundHandler.schedule();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Opens the database named in Settings and creates the Logger table on first use.
	 */
	private static class LoggerDBHelper extends SQLiteOpenHelper {

		public LoggerDBHelper(Context context) {
			super(context, Settings.LOGGER_DATABASE_NAME, null, Settings.LOGGER_DATABASE_VERSION);
			
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createTableString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A version change drops the table, so stored rows that were never uploaded are lost.
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			onCreate(db);

		}

		private String createTableString() {
			String s = "CREATE TABLE " + tableName + " ";
			
			// sent defaults to 0, so new rows always pass upload()'s age check.
			s += "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"timestamp TEXT NOT NULL," +
					"version INTEGER NOT NULL," +
					"station TEXT NOT NULL,"+
					"user TEXT NOT NULL,"+
					"type TEXT NOT NULL,"+
					"event TEXT NOT NULL,"+
					"sent INTEGER DEFAULT 0);";
			return s;
		}

	}
	
	/**
	 * Logs all preferences as one event: the label, then "|key;value" for each entry, skipping
	 * null keys and values; a label "Start" with {a=1} gives "Start|a;1".
	 */
	public static void logPreferences(SharedPreferences sp, String label){
		Log.i("PilotScanner", "Logger: logPreferences()");
		Map<String, ?> m = sp.getAll();
		if(m!=null){
			StringBuilder nvp = new StringBuilder();
			nvp.append(label);
			for(Map.Entry<String, ?> e : m.entrySet()){
				if(e==null || e.getKey() == null || e.getValue() == null)
					continue;
				nvp.append("|"+e.getKey()+";"+e.getValue().toString());
			}
			Logger.log("AllSettings", nvp.toString());
		}
	}
	
	/**
	 * Joins the stack frames, each prefixed with "STACKLINE: " and with no separator between them;
	 * the exception's message and type are not included.
	 */
	public static void logException(Exception e){
		
		StackTraceElement[] s = e.getStackTrace();
		String sOut="";
		for(int z=0; z<s.length; z++){
			String line = s[z].toString();
			sOut+="STACKLINE: "+line;
		}
		
		Logger.log("Exception", sOut);
	}
	
	public static void logFile(String method, String filename, String contents, String result){
		// Pipes in the free-text fields are replaced with underscores so the field count stays
		// fixed; method and filename are not altered.
		Logger.log("UploadFile", method+"|"+filename+"|"+contents.replace("|", "_")+"|"+result.replace("|", "_"));
	}
	public static void logGetFrom(String method, String query, String result){
		
		Logger.log("GetFrom", method+"|"+query.replace("|", "_")+"|"+result.replace("|", "_"));
	}
	
	public static void logInsert(String mode, String label, String insertBy, String details){
		Logger.log("Insert", mode+"|"+label+"|"+insertBy+"|"+details.replace("|", "_"));
	}
	
	public static void logPrint(String kind, String pro, String printer, String result){
		Logger.log("Print", kind+"|"+pro+"|"+printer+"|"+result.replace("|", "_"));
	}

}
