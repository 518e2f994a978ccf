/*
 * Shows scanned items as rows of text columns. It also mirrors each add and remove into a
 * ScannedListDB table and checks each item's PRO number on an AsyncTask. init must run before rows
 * are drawn, because getView reads the column ids and widths it sets. setDB must run before add,
 * remove or load. getView colors each row by its validity and starts a check for TBD items. A
 * finished check refreshes the adapter and the activity's list so the new color shows.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

public class ScannedListAdapter<Item extends ScannedItem> extends ArrayAdapter<Item>{
	
	ScannerActivity activity;
	ScannedList<Item> list;
	private int columns;
	int[] dataViewResIDs; //resource id of data views to be loaded into
	int rowViewLayoutID;  //layout of a single row view
	TextView headers[];
	int[] widths;
	private LinearLayout.LayoutParams mlp;
	private LinkedList<GetProNumberTask> tasks = new LinkedList<GetProNumberTask>();
	/**
	 * Carries what a check task needs: the adapter to refresh afterwards and the item to check.
	 * The view is null for tasks started from add.
	 */
	private class Storage{
		ArrayAdapter<Item> adapter;
		public View view;
		public Item item;
		Storage(ArrayAdapter<Item> _adapter, View _view, Item _item){
			view = _view;
			item = _item;
			adapter = _adapter;
		}
	}
	
	private class GetProNumberTask extends AsyncTask<Storage, Void, Storage> {
		protected void onPreExecute (){
			Log.i("PilotScanner", "GetProNumberTask.onPreExecute");
		}
		@Override
		protected Storage doInBackground(Storage... params) {
			Log.i("PilotScanner", "GetProNumberTask.doInBackground");
			// Runs off the UI thread; the same Storage is returned so onPostExecute, back on the
			// UI thread, can reach the adapter.
			params[0].item.checkForProNumber(this);
			return params[0];
		}
	    protected void onPostExecute(Storage s) {
	    	Log.i("PilotScanner", "GetProNumberTask.onPostExecute");
	    	s.adapter.notifyDataSetChanged();
	    	activity.list.invalidate();
	    }
	    /**
	     * After cancel(true) this runs instead of onPostExecute, so no refresh happens.
	     */
	    protected void onCancelled(Storage s){
	    	Log.i("PilotScanner", "GetProNumberTask.onCancelled");
	    }
	}
	
	private ScannedListDB db;
	/**
	 * The superclass gets _nRowView, while getView inflates rows from _resID.
	 */
	public ScannedListAdapter(ScannerActivity _activity, int _nRowView, int _resID, ScannedList<Item> _list){
		super(_activity, _nRowView, _list.getList());
		list = _list;
		activity = _activity;
		rowViewLayoutID = _resID;
	}
	
	/**
	 * @param _headerTextViewIDs are the res ID's of TextView's that you want headers to float on (can be empty)
	 * @param _dataViewResIDs corresponding res ID for data widgets (i.e. where to put the Item.getViewData strings)
	 * @param _widthTemplate is a set of Strings to set the width of the headers and column widths, respectively
	 */
	public void init(int[] _headerTextViewIDs, int[] _dataViewResIDs, String[] _widthTemplate, LinearLayout.LayoutParams _mlp){
		// headers may be fewer than data columns; widths has one entry per header, and
		// _widthTemplate needs at least that many strings.
		columns = _dataViewResIDs.length;
		dataViewResIDs = _dataViewResIDs;
		headers = new TextView[_headerTextViewIDs.length];
		widths = new int[_headerTextViewIDs.length];
		this.mlp = _mlp;
		for(int i=0; i<_headerTextViewIDs.length; i++){
			TextView tv = headers[i] = (TextView) activity.findViewById(_headerTextViewIDs[i]);
			tv.setTextAppearance(activity, Settings.listHeaderStyleID);
			tv.setLayoutParams(_mlp);
			// The template is measured with the header's paint after its style is set, so a
			// template of "00000000" yields a width just fitting eight digits in the header font;
			// getView reuses this pixel width for the data cells.
			widths[i] = (int)tv.getPaint().measureText(_widthTemplate[i]); 
			tv.setWidth(widths[i]);
		}
	}
	
	public void setDB(ScannedListDB _db){
		db = _db;
	}
	
	public ScannedList<Item> getItems(){
		return list;
	}
	
	public void cancel(){
		for(GetProNumberTask t : tasks){
			Log.i("PilotScanner", "ScannedListAdapter: cancelling tasks");
			t.cancel(true);
		}
	}
	
	@Override
	public void remove(Item it){
		// The item leaves the in-memory list first, so it disappears even if the table delete
		// below throws; failures are only logged.
		list.remove(it);
		try{
			db.open();
			Log.i("PilotScanner", "*** ScannedListAdapter.remove: db.open("+db.tableName+")");
        	it.delete(db);
        	db.close();
        	Log.i("PilotScanner", "*** ScannedListAdapter.remove: db.close("+db.tableName+")");
        }catch(Exception e){
        	Log.e("ScannedListAdapter.remove ", e.toString());
        }
	}
	
	public void remove(Item it, int pos){
		// pos must be the item's index in list, since removal is by position while the table
		// delete uses it.
		list.remove(pos);
		try{
			db.open();
			Log.i("PilotScanner", "*** ScannedListAdapter.remove2: db.open("+db.tableName+")");
        	it.delete(db);
        	db.close();
        	Log.i("PilotScanner", "*** ScannedListAdapter.remove2: db.close("+db.tableName+")");
        }catch(Exception e){
        	Log.e("ScannedListAdapter.remove ", e.toString());
        }
	}
	
	@Override
	public void add(Item it){
		super.add(it);
		Logger.logInsert(it.getMode(), it.label, ScannerActivity.insertBy, it.getLogStringShort());
		try{
			db.open();
			Log.i("PilotScanner", "*** ScannedListAdapter.add: db.open("+db.tableName+")");
        	it.save(db);
        	// Resets the input source for the next insert once this one is saved; if save throws,
        	// the old value stays.
        	ScannerActivity.insertBy = "Keyboard";
        	db.close();
        	Log.i("PilotScanner", "*** ScannedListAdapter.add: db.close("+db.tableName+")");
        }catch(Exception e){
        	Log.e("ScannedListAdapter.add ", e.toString());
        }
		//start PRO# check task
		it.validity = ScannedItem.Validity.PENDING;
		GetProNumberTask t = new GetProNumberTask();
		tasks.add(t);
		// THREAD_POOL_EXECUTOR lets several checks run in parallel, unlike the plain execute used
		// in getView.
		t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Storage(this, null, it));
	}
	
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent){
		if(convertView == null){
			convertView = LayoutInflater.from(activity).inflate(rowViewLayoutID, parent, false);
		}
		Item row = list.get(position);
		//give a reference of this view to the item
		row.setView(convertView);
		for(int i=0; i<columns; i++){
			/** this is the row data loading line
			 * This is populating every (row,column) in the List - dynamically loading each view
			 */
			TextView v= (TextView)convertView.findViewById(dataViewResIDs[i]);
			v.setText(row.getViewData(dataViewResIDs[i]));
			v.setTextAppearance(activity, Settings.listItemStyleSizeID);
			v.setTextAppearance(activity, R.style.TextBlack);
			// Only the first widths.length columns get fixed widths; with 3 headers and 5 data
			// columns, columns 3 and 4 keep the layout's widths.
			if(widths.length > i){ 
				v.setLayoutParams(mlp);
				v.setWidth(widths[i]);
			}
		}
		//color code
		switch(row.validity){
		case VALID:
			convertView.setBackgroundColor(Color.GREEN);
			break;
		case INVALID_SCAN:
		case INVALID_PRO:
		case INVALID_BARCODE:
		case INVALID_COUNT:
		case INVALID_LABEL:
		case MISSING_PHOTO:
			convertView.setBackgroundColor(Color.RED);
			break;
		case TBD:
			// Set before the task starts so later getView calls for this row show yellow instead
			// of starting another check.
			row.validity = ScannedItem.Validity.PENDING;
			GetProNumberTask t = new GetProNumberTask();
			tasks.add(t);
			t.execute(new Storage(this, convertView, list.get(position)));
			convertView.setBackgroundColor(Color.WHITE);
			break;
		case PENDING:
		case MULTIPLE_TBD:
			convertView.setBackgroundColor(Color.YELLOW);
			break;
		case MULTIPLE:
			convertView.setBackgroundColor(Color.BLUE);
			break;
		case MULTIPLE_INVALID:
			convertView.setBackgroundColor(Color.MAGENTA);
			break;
		case MULTIPLE_VALID:
			convertView.setBackgroundColor(Color.CYAN);
			break;
		}
		return convertView;
	}
	public void load(Activity a, Cursor _c, int type) {
		// Cast through the raw type because ArrayAdapter<Item> cannot be cast directly to
		// ArrayAdapter<ScannedItem>.
		list.load(a, (ArrayAdapter<ScannedItem>) (ArrayAdapter) this, _c, type, db);
	}

}
