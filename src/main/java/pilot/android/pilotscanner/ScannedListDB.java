package pilot.android.pilotscanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table in the shared helper database; the table is created on open, not by the helper.
 */
public class ScannedListDB {
    
	
    public String tableName;
    private String[] columnNames;
    private SQLiteDatabase db;
    private ScannedListDBHelper DBHelper;

    
    public ScannedListDB(Context ctx, String _tableName, String[] _columnNames){ 
    	tableName = _tableName;
    	columnNames = _columnNames;
        DBHelper = ScannedListDBHelper.getInstance(ctx);
    }
    
    public ScannedListDB open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        // Run on every open because the helper's onCreate makes no tables.
        db.execSQL(createTableString());
        return this;
    }
    
    public void close() {
    	// The single shared helper keeps its database open: closing it here closed it under every
    	// other ScannedListDB and thread still using it, and their next call crashed the app.
    }
    
    //inserts a scan, strings must enter in order
    public long insertScan(String[] strings){
        ContentValues initialValues = new ContentValues();
        for(int i=0; i<columnNames.length; i++){
        	initialValues.put(columnNames[i], strings[i]);
        }
        return db.insert(tableName, null, initialValues);
    }
    
    public Cursor getAllScans(){
        Cursor mCursor =
                db.query(tableName, null, null, null, null, null, "_id ASC", null);
        
        if(mCursor != null){
            // With no rows moveToFirst returns false and the cursor is empty.
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor getUploadableScans(){
        Cursor mCursor =
                db.query(tableName, null, "uploaded = 'no'", null, null, null, "_id ASC", null);
        
        if(mCursor != null){
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public boolean deleteScan(long rowId) {
        return db.delete(tableName, "_id=" + rowId, null) > 0;
    }
   
    
    //Updates the row with the given id with the given values
    //Return true if Database was updated, False if not
    public boolean uploadedScan(long rowId, ContentValues cv){
    	return db.update(tableName, cv, "_id=" + rowId, null) > 0;    	
    }
    
    // Sets the 'uploaded' field to the given value for the rows matching the where clause
    public boolean setScanUploaded(String whereClause, String uploadedVal) {
    	ContentValues cv = new ContentValues();
		cv.put("uploaded", uploadedVal);    	
    	return db.update(tableName, cv, whereClause, null) > 0;    	
    }
    
    public int deleteScan(String whereClause) {
        return db.delete(tableName, whereClause, null);
    }
    
    //for creation of table
    private String createTableString(){
    	StringBuilder str= new StringBuilder();
    	str.append("create table if not exists ");
    	str.append(tableName);
    	str.append(" (_id integer primary key autoincrement");
    	for(int i=0; i<columnNames.length; i++){
    		str.append(", ");
    		str.append(columnNames[i]);
    		str.append(" text not null");
    	}
    	str.append(");");
    	return str.toString();
    }
    
    public void clearTable(){
    	db.execSQL("DROP TABLE IF EXISTS " + tableName);
    	db.execSQL(createTableString());
    }
    
    public boolean deleteAllRows(){
    	// With autoincrement, new ids keep counting up from the highest ever used.
    	return db.delete(tableName, null, null) > 0;
    }
    
    public void beginTransaction() {
    	db.beginTransaction();
    }
    
    public void setTransactionSuccessful() {
    	db.setTransactionSuccessful();
    }
    
    public void endTransaction() {
    	db.endTransaction();
    }
    
}
