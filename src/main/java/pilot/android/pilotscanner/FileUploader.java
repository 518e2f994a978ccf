/*
 * Keeps a queue of text files in a local SQLite table and delivers each file to a SOAP web
 * service. init, schedule and processFilesFromSql all end in scheduleUpload, which counts the
 * queued rows and calls BackgroundHandler.schedule while any remain. processFilesFromSql sends
 * each queued file through UploadFile and deletes a row only when the reply begins with "true", so
 * files that fail stay queued for a later pass. init must run first because it sets the shared
 * context, preferences and database helper that the other methods use.
 */
package pilot.android.pilotscanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class FileUploader
{
	static Context context;
	static SharedPreferences sp;
    static FileUploaderDBHelper dbHelper;
    /**
     * Row count from the last scheduleUpload call; any value above zero leads to
     * BackgroundHandler.schedule.
     */
    static int needsUploading = 0;

    public static void init(Context context)
    {
    	FileUploader.context = context;
    	sp = PreferenceManager.getDefaultSharedPreferences(context);
    	dbHelper = new FileUploaderDBHelper(context);
    	scheduleUpload();
    }
	    	
	public static synchronized void schedule(String filename, String contents, String method)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// Single quotes are doubled in each value so that every string fits in an SQL literal.
		db.execSQL("INSERT INTO FilesTbl (filename, contents, method) VALUES ('"
				+ filename.replace("'", "''") + "', '"
				+ contents.replace("'", "''") + "', '"
				+ method.replace("'", "''") + "')");

		db.close();
		
		scheduleUpload();
	}

	public static synchronized List<FileEntry>  getFilesFromSql()
	{
		String fileNames = "";
		LinkedList<FileEntry> result = new LinkedList<FileEntry>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM FilesTbl", null);

		// A table with no rows gives an empty list.
		if((c != null) && c.moveToFirst())
		{
			do
			{
				result.add(new FileEntry(c.getInt(c.getColumnIndex("id")), 
											c.getString(c.getColumnIndex("filename")), 
											c.getString(c.getColumnIndex("contents")), 
											c.getString(c.getColumnIndex("method"))));
				fileNames += c.getString(c.getColumnIndex("filename")) + ", ";
			}while(c.moveToNext());
		}
		
		if(c != null) c.close();
		db.close();
		Log.i("PilotScanner", "FileUploader:getFilesFromSql(): " + fileNames);

		return result;
	}

	public static synchronized void removeFileFromSql(int id)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		db.execSQL("DELETE FROM FilesTbl WHERE id = " + id);

		Log.i("PilotScanner", "FileUploader:removeFileFromSql(): " + id);
		db.close();
	}

	public static String processFilesFromSql()
	{
		// Collects each reply followed by "~"; for example, one success and then one failure give
		// "true~" followed by the error text and "~".
		String result = "";
		List<FileEntry> files = getFilesFromSql();
		for(FileEntry file : files)		
		{
			Log.i("PilotScanner", "FileUploader:processFilesFromSql(): " + file.filename);
			String uploadResult = UploadFile(file.filename, file.contents, file.method);
			result += uploadResult + "~";
			// Only a reply that starts with "true" counts as delivered; null, an exception message
			// or any other text leaves the row queued.
			if(uploadResult != null && uploadResult.startsWith("true"))
			{
				Log.i("PilotScanner", "FileUploader:processFilesFromSql(): " + file.filename + " UploadFile=true");
				removeFileFromSql(file.id);
				try
				{
					// Toast.makeText throws on a thread without a Looper, so errors are swallowed
					// and the loop continues.
					Toast.makeText(context, "File upload complete", Toast.LENGTH_LONG).show();
				}
				catch(Exception e)
				{
					
				}
			}
			else
			{
				try
				{
					Toast.makeText(context, "File upload failed, file re-queued", Toast.LENGTH_LONG).show();
				}
				catch(Exception e)
				{
					
				}
			}
			// Logs the replies accumulated so far, not only this file's reply.
			Logger.logFile(file.method, file.filename, file.contents, result);
		}
		scheduleUpload();
		return result;
	}

	private static synchronized void scheduleUpload()
	{
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT * FROM FilesTbl", null);
		needsUploading = c.getCount();
		c.close();
		
		if(needsUploading > 0)
		{
			BackgroundHandler.schedule();
		}
		
		db.close();		
	}

	/**
	 * Sends the contents and the filename as properties of a SOAP 1.1 request whose operation and
	 * action come from method. It returns the response text, or on any failure the exception
	 * message, which can be null.
	 */
	public static String UploadFile(String filename, String contents, String method)
	{
	    String NAMESPACE = "http://www.scanservice.example/";
		String URL = "http://ws.scanservice.example/wstrack/wstrack.asmx";
		String METHOD_NAME = method;
		String SOAP_ACTION = NAMESPACE + method;

		try
		{
			SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
			Request.addProperty("sFileContents", contents);
			Request.addProperty("sFileName", filename);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// Makes ksoap2 serialize the request in the form that .NET ASMX services expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(Request);
			HttpTransportSE transp = new HttpTransportSE(URL);
			transp.call(SOAP_ACTION, envelope);
			SoapPrimitive result = (SoapPrimitive) envelope.getResponse();
			return result.toString();
		}
		catch (Exception e)
		{
			return e.getMessage();
		}
	}

    static class FileUploaderDBHelper extends SQLiteOpenHelper
    {
        public FileUploaderDBHelper(Context context)
        {
            // Database version 1; raising it runs onUpgrade, which drops the table and discards
            // any queued files.
            super(context, "FileUploaderDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	String create = "";
            create += "CREATE TABLE FilesTbl (";
            // INTEGER PRIMARY KEY aliases SQLite's rowid, so an id is assigned automatically
            // because schedule leaves it out.
            create += "id INTEGER PRIMARY KEY, ";
            create += "filename TEXT, ";
            create += "contents TEXT, ";
            create += "method TEXT)";
        	db.execSQL(create);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS FilesTbl");
            onCreate(db);
        }
    }

	static class FileEntry
	{
		public int id;
		public String filename;
		public String contents;
		public String method;
		
		FileEntry(int id, String filename, String contents, String method)
		{
			this.id = id;
			this.filename = filename;
			this.contents = contents;
			this.method = method;
		}
	}
}
