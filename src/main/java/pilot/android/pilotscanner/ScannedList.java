/*
 * Keeps the scanned items of one screen in insertion order, while callers address them by position
 * counting back from the newest item. save rewrites the whole database table from this list inside
 * one transaction, and load builds items from a cursor, choosing the item class from the type
 * constant.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ScannedList<Item extends ScannedItem> {
    private ArrayList<Item> items;

    ScannedList() {
        items = new ArrayList<Item>();
    }

    public ArrayList<Item> getList() {
        return items;
    }

    // positions count from the newest item
    public Item get(int position) {
        return items.get(items.size() - position - 1);
    }

    public void add(Item s) {
        items.add(s);
    }

    public void save(ScannedListDB db) {
        // The table is emptied first, so after saving it holds exactly the items in this list.
        db.clearTable();
        db.beginTransaction();
        for (Item item : items) {
            item.save(db);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void load(Activity activity, ArrayAdapter<ScannedItem> adapter, Cursor c, int type, ScannedListDB db) {
        if (c == null) return;
        Item item;
        // Reads from the cursor's current row to its end, so the caller must have positioned it
        // first.
        while (!c.isAfterLast()) {
            item = null;
            // The type constant decides which screen's item class parses the row.
            switch (type) {
                case Settings.SCANNED_ITEM_TYPE_DOCK_CHECK:
                    item = (Item) new DockCheckScannerActivity.DockCheckScannedItem(c);
                    break;
                case Settings.SCANNED_ITEM_TYPE_STATUS:
                    item = (Item) new StatusScannerActivity.StatusScannedItem(c, db);
                    break;
                case Settings.SCANNED_ITEM_TYPE_RAW:
                    item = (Item) new RawScannerActivity.RawScannedItem(c);
                    break;
                case Settings.SCANNED_ITEM_TYPE_LOOKUP:
                    item = (Item) new LookupActivity.LookupScannedItem(c);
                    break;
                case Settings.SCANNED_ITEM_TYPE_PRINTING:
                    item = (Item) new PrintingActivity.PrintingScannedItem(c);
                    break;
                case Settings.SCANNED_ITEM_TYPE_ASSET_CHECKIN:
                    item = (Item) new AssetCheckinActivity.AssetScanItem(c);
                    break;
            }
            // Each loaded item is linked to the screen and adapter before it is added to the list.
            item.setParents(activity, adapter);
            items.add(item);
            c.moveToNext();
        }
    }

    public void remove(Item item) {
        int i;
        // Removes only the first match found by equals; when there is no match, the list is left
        // unchanged.
        if ((i = find(item)) != -1)
            items.remove(i);
    }

    public void remove(int pos) {
        // Uses the same newest-first position mapping as get.
        items.remove(items.size() - pos - 1);
    }

    public int find(Item item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).equals(item)) return i;
        }
        return -1;
    }
}
