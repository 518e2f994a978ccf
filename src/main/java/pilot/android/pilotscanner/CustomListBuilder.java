/*
 * Lets the user view, add, edit, delete and, in the selectable modes, pick entries of a string
 * list kept in default SharedPreferences under LIST_SP_KEY. showItemsDialog shows the list through
 * ItemArrayAdapter, which wraps the same itemsList object, so every change to that list appears
 * the next time the dialog is rebuilt. Adding and editing both go through addItemDialog, a
 * keyboard dialog whose Done button rejects empty or duplicate text, then appends the entry, saves
 * the list and reopens the list dialog. Picking an entry stores it under currentItemSpKey, copies
 * it to itemTextView and runs the optional runner.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * This module creates the dialog to create your list.
 */
public class CustomListBuilder {
    /**
     * Preference key of the stored list; it is read in the constructors and written by Done and by
     * the list dialog's negative button.
     */
    private final String LIST_SP_KEY;
    private String itemListDialogTitle;
    private String itemListDialogPositiveStr;
    private String itemListDialogNegativeStr;
    private String currentItemSpKey;
    private List<String> itemsList;
    /**
     * False only when built with the first constructor; then rows hide their radio button and taps
     * on the text do nothing.
     */
    private boolean isSelectable;
    private ItemArrayAdapter itemAdapter;
    /**
     * Always the most recently built list dialog; row listeners dismiss this one, and each reshow
     * replaces it.
     */
    private AlertDialog itemListDialog;
    private Activity activity;
    private TextView itemTextView;
    private Runnable runner;


    public CustomListBuilder(Activity activity, String LIST_SP_KEY, String itemListDialogTitle,
                             String itemListDialogPositiveStr, String itemListDialogNegativeStr) {
        this.activity = activity;
        // itemsList must be set before the adapter is built, because the adapter takes this list
        // as its backing data.
        itemsList = ScannerActivity.getStringList(PreferenceManager.getDefaultSharedPreferences(activity), LIST_SP_KEY);
        itemAdapter = new ItemArrayAdapter();
        this.itemListDialogTitle = itemListDialogTitle;
        this.itemListDialogPositiveStr = itemListDialogPositiveStr;
        this.itemListDialogNegativeStr = itemListDialogNegativeStr;
        this.LIST_SP_KEY = LIST_SP_KEY;
    }

    public CustomListBuilder(Activity activity, String LIST_SP_KEY, TextView itemTextView, String currentItemSpKey,
                             String itemListDialogTitle, String itemListDialogPositiveStr, String itemListDialogNegativeStr) {
        this.activity = activity;
        this.itemTextView = itemTextView;
        itemsList = ScannerActivity.getStringList(PreferenceManager.getDefaultSharedPreferences(activity), LIST_SP_KEY);
        // currentItemSpKey is set before new ItemArrayAdapter because the adapter constructor
        // reads it to load the current selection.
        this.currentItemSpKey = currentItemSpKey;
        isSelectable = true;
        itemAdapter = new ItemArrayAdapter();
        this.itemListDialogTitle = itemListDialogTitle;
        this.itemListDialogPositiveStr = itemListDialogPositiveStr;
        this.itemListDialogNegativeStr = itemListDialogNegativeStr;
        this.LIST_SP_KEY = LIST_SP_KEY;
    }

    public CustomListBuilder(Activity activity, String LIST_SP_KEY, TextView itemTextView, String currentItemSpKey,
                             String itemListDialogTitle, String itemListDialogPositiveStr, String itemListDialogNegativeStr, Runnable runner) {
        this.activity = activity;
        this.itemTextView = itemTextView;
        itemsList = ScannerActivity.getStringList(PreferenceManager.getDefaultSharedPreferences(activity), LIST_SP_KEY);
        this.currentItemSpKey = currentItemSpKey;
        isSelectable = true;
        itemAdapter = new ItemArrayAdapter();
        this.itemListDialogTitle = itemListDialogTitle;
        this.itemListDialogPositiveStr = itemListDialogPositiveStr;
        this.itemListDialogNegativeStr = itemListDialogNegativeStr;
        this.LIST_SP_KEY = LIST_SP_KEY;
        // Run after a row is picked, once the choice is stored and shown.
        this.runner = runner;
    }

    /**
     * Wraps an EditText for the keyboard dialog and keeps that dialog so done can close it.
     */
    class DialogEditText extends AdvancedEditText{
        KeyboardDialog kbDialog;

        DialogEditText(EditText edit, KeyboardDialog dialog){
            super(edit);
            kbDialog = dialog;
        }

        /**
         * Applies the same rules as the Done button in addItemDialog: empty text or text already
         * in the list gets a toast and leaves the dialog open; otherwise the item is appended, the
         * whole list saved and the list dialog rebuilt.
         */
        public void done(){
            String item = this.getText().toString();
            if (item != null && item.length() != 0) {
                // contains compares with equals, so the duplicate test is case-sensitive: "Dock"
                // and "dock" may both be added.
                if (itemsList.contains(item)) {
                    Toast.makeText(activity, "Item already exist", Toast.LENGTH_LONG).show();
                } else {
                    itemsList.add(item);
                    ScannerActivity.putStringList(PreferenceManager.getDefaultSharedPreferences(activity).edit(), LIST_SP_KEY, itemsList);
                    kbDialog.dismiss();
                    showItemsDialog();
                }
            } else {
                Toast.makeText(activity, "No text entered", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a keyboard dialog for entering a list item, prefilled with the given text.
     */
    private void addItemDialog(CharSequence initialText) {
        // initialText is empty when adding and holds the old entry when editing; Cancel relies on
        // that to decide whether to restore an entry.
        KeyboardDialog kbDialog = new KeyboardDialog(activity);
        kbDialog.setTitle("Enter New Item Text");

        AdvancedEditText advEdit = new DialogEditText(new EditText(activity), kbDialog);
        kbDialog.setEditText(advEdit);
        advEdit.setText(initialText);

        Button left = new Button(activity);
        left.setText("Cancel");
        left.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
        left.setTextColor(activity.getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An entry taken out for editing goes back unchanged.
                if (initialText.length() != 0) {
                    // The restored entry is appended at the end and not saved; the stored list
                    // changes only on Done or on the list dialog's negative button.
                    itemsList.add(initialText.toString());
                }
                kbDialog.dismiss();
                showItemsDialog();
            }
        });
        kbDialog.setButton(KeyboardDialog.Button.LEFT, left);

        Button right = new Button(activity);
        right.setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][0]);
        right.setTextColor(activity.getResources().getColor(Settings.COLOR_THEME_ID_ARRAY[Settings.colorID][4]));
        right.setText("Done");
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String item = advEdit.getText().toString();
                if (item != null && item.length() != 0) {
                    // An entry edited without changes passes this check, because the edit button
                    // already removed it, and it is re-added at the end of the list.
                    if (itemsList.contains(item)) {
                        Toast.makeText(activity, "Item already exist", Toast.LENGTH_LONG).show();
                    } else {
                        itemsList.add(item);
                        ScannerActivity.putStringList(PreferenceManager.getDefaultSharedPreferences(activity).edit(), LIST_SP_KEY, itemsList);
                        kbDialog.dismiss();
                        showItemsDialog();
                    }
                } else {
                    Toast.makeText(activity, "No text entered", Toast.LENGTH_LONG).show();
                }
            }
        });
        kbDialog.setButton(KeyboardDialog.Button.RIGHT, right);

        // Opens with the ASCII keyboard layout.
        kbDialog.setDefault(CustomKeyboardView2.TYPE_ASCII);
        kbDialog.show();
    }

    /**
     * Builds a fresh ListView and dialog on every call and stores the dialog in itemListDialog;
     * the dialog cannot be cancelled, so it closes only through its buttons or a row action.
     */
    public void showItemsDialog() {

        ListView listView = new ListView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(params);
        listView.setAdapter(itemAdapter);

        AlertDialog.Builder itemDialogBuilder = new AlertDialog.Builder(activity);
        itemDialogBuilder.setView(listView);
        itemDialogBuilder.setTitle(itemListDialogTitle);
        itemDialogBuilder.setCancelable(false);
        itemDialogBuilder.setNegativeButton(itemListDialogNegativeStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The only place where deletions and cancelled edits reach the saved list.
                ScannerActivity.putStringList(PreferenceManager.getDefaultSharedPreferences(activity).edit(), LIST_SP_KEY, itemsList);
                Log.i("PilotScanner", "CustomListBuilder: dismiss-2: " + dialog.toString());
                dialog.dismiss();
            }
        });
        itemDialogBuilder.setPositiveButton(itemListDialogPositiveStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("PilotScanner", "CustomListBuilder: dismiss-3: " + dialog.toString());
                dialog.dismiss();
                // Empty initial text means Cancel in the add dialog puts nothing back.
                addItemDialog("");
            }
        });

        itemListDialog = itemDialogBuilder.create();
        Log.i("PilotScanner", "CustomListBuilder: showing-2: " + itemListDialog.toString());
        itemListDialog.show();
    }


    // CUSTOM ADAPTER
    class ItemArrayAdapter extends ArrayAdapter<String> {
        /**
         * Read only in the constructor; picking a row stores a new value but leaves this field as
         * it was, so the radio marks show the stored choice as of construction.
         */
        String currentItem;

        ItemArrayAdapter() {
            super(activity, R.layout.custom_list_creator_item, itemsList);
            if (currentItemSpKey != null) {
                // Null when nothing is stored yet; the radio buttons are then left as inflated.
                currentItem = PreferenceManager.getDefaultSharedPreferences(activity).getString(currentItemSpKey, null);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; its text and listeners are set again below for the new
            // position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.custom_list_creator_item, parent, false);
            }
            TextView dialogItemText = (TextView) convertView.findViewById(R.id.customListItemText);
            ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.customListDeleteButton);
            ImageButton editButton = (ImageButton) convertView.findViewById(R.id.customListEditButton);
            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.customListRadioButton);

            String item = itemsList.get(position);
            dialogItemText.setText(item);

            if (isSelectable) {
                if (currentItem != null) {
                    if (item.equals(currentItem)) {
                        radioButton.setChecked(true);
                    } else {
                        radioButton.setChecked(false);
                    }
                }

                // Tapping the text, not the radio button, makes the choice.
                dialogItemText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("PilotScanner", "CustomListBuilder: dismiss-4: " + itemListDialog.toString());
                        itemListDialog.dismiss();
                        if (currentItemSpKey != null) {
                            Log.i("PilotScanner", "CustomListBuilder: storing: " + currentItemSpKey + " " + ((TextView) view).getText());
                            // commit writes synchronously, so the value is stored before the
                            // runner runs.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(currentItemSpKey, (String) ((TextView) view).getText()).commit();
                        }
                        if (itemTextView != null) {
                            itemTextView.setText(((TextView) view).getText());
                            itemTextView.postInvalidate();
                        }

                        if(runner != null) {
                            Log.i("PilotScanner", "CustomListBuilder: settingString From: " + Settings.currentUser + ", To: " + ((TextView) view).getText());
                            runner.run();
                        }
                    }
                });
            } else {
                radioButton.setVisibility(View.GONE);
            }

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's text view is found through the button's parent, and the entry is
                    // removed by value; List.remove drops the first equal string.
                    TextView itemText = (TextView) ((View) view.getParent()).findViewById(R.id.customListItemText);
                    itemsList.remove((String) itemText.getText());
                    Log.i("PilotScanner", "CustomListBuilder: dismiss-5: " + itemListDialog.toString());
                    itemListDialog.dismiss();
                    // Rebuilding the dialog refreshes the rows; the deletion is saved only by the
                    // negative button.
                    showItemsDialog();
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView itemText = (TextView) ((View) view.getParent()).findViewById(R.id.customListItemText);
                    // The entry leaves the list before editing; Cancel puts it back and Done adds
                    // the edited text, in both cases at the end.
                    itemsList.remove((String) itemText.getText());
                    Log.i("PilotScanner", "CustomListBuilder: dismiss-6: " + itemListDialog.toString());
                    itemListDialog.dismiss();
                    addItemDialog(itemText.getText());
                }
            });

            return convertView;
        }
    }
}
