/*
 * Provides one SQLiteOpenHelper for the app database, shared by every ScannedListDB. It creates no
 * tables itself; each ScannedListDB.open issues its own create-if-not-exists statement.
 */
package pilot.android.pilotscanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ScannedListDBHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 12;
    private static final String DATABASE_NAME = "pilot_database";
    
    private static ScannedListDBHelper helper;
    
    private ScannedListDBHelper(Context _ctx)
    {
        super(_ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Synchronized so concurrent first calls build only one helper; later calls ignore their ctx.
     */
    public static synchronized ScannedListDBHelper getInstance(Context ctx){
    	if ( helper == null)
        {
            helper = new ScannedListDBHelper(ctx);
        }
    	
    	return helper;
    }
    
    public void onCreate(SQLiteDatabase _db){
    	Log.i("PilotScanner", "++++++ ScannedListDBHelper.onCreate()");
    }
    
    /**
     * A version change drops nothing, so existing tables and rows survive it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //we create no tables so we do nothing here
    }
}
