/*
 * Builds a full-screen dialog that stacks a title, an AdvancedEditText, up to three buttons, and
 * the keyboard, numpad and symbol panels of a CustomKeyboardView2. Callers configure it through
 * chainable setters and setDefault, then call show, which rebuilds the whole layout from those
 * parts each time. dismiss closes only the latest dialog, and the light or black theme comes from
 * the color theme preference.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

public class KeyboardDialog {
	/**
	 * The constructor makes one with no root view; show replaces it with one built on the new
	 * layout.
	 */
	private CustomKeyboardView2 ckv;
	private Dialog dialog;
	private Activity activity;
	private TextView title;
	private AdvancedEditText advEdit;
	private android.widget.Button left, center, right;
	/**
	 * Keyboard type handed to setType in show; it stays 0 until setDefault is called.
	 */
	private int type;
	
	public enum Button {
		LEFT,
		CENTER,
		RIGHT
	}
	
	KeyboardDialog(Activity activity) {
		this.activity = activity;
		ckv = new CustomKeyboardView2(this.activity);
	}
	
	public KeyboardDialog setTitle(String title) {
		this.title = new TextView(activity);
		this.title.setText(title);
		// Weight 0 keeps the title at its wrapped height while the field area takes the spare
		// space.
		this.title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
		this.title.setGravity(Gravity.CENTER);
		this.title.setPadding(10, 10, 10, 10);
		this.title.setTextAppearance(activity, android.R.style.TextAppearance_Large);
		return this;
	}
	
	public KeyboardDialog setButton(Button b, android.widget.Button button) {
		
		switch (b) {
		case LEFT:
			this.left = button;
			break;
		case CENTER:
			this.center = button;
			break;
		case RIGHT:
			this.right = button;
			break;
		}
		// Zero width with weight 1 splits the row equally among the buttons set, e.g. three
		// buttons get a third each. Setting a slot again replaces its earlier button.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		
		return this;
	}
	
	public KeyboardDialog setEditText(AdvancedEditText advEdit) {
		this.advEdit = advEdit;
		this.advEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
		this.advEdit.setPadding(10, 10, 10, 10);
		this.advEdit.setTextAppearance(activity, android.R.style.TextAppearance_Large);
		return this;
	}
	
	/**
	 * setTitle and setEditText must be called first. Otherwise title or advEdit is null here. A
	 * second show() takes the title, field and buttons out of the layout of the first.
	 */
	public void show() {
		// Android throws IllegalStateException when adding a child that still has a parent, so
		// views kept from an earlier show are detached first.
		for (View v : new View[] {title, advEdit, left, center, right}) {
			if (v != null && v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
		LinearLayout view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0f));
		// Replaces the large appearance set in setTitle with the list item style from Settings.
		title.setTextAppearance(activity, Settings.listItemStyleColorID);
		
		view.addView(title);
		
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets this area fill whatever the title and the three keyboard
		// panels leave.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		view.addView(layout);
		
		advEdit.setTextAppearance(activity, Settings.listItemStyleColorID);
		layout.addView(advEdit);
		
		LinearLayout buttonLayout = new LinearLayout(activity);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
		layout.addView(buttonLayout);
		
		if (left != null) {
			// Adding at the current child count appends, so the order stays left, center, right
			// with unset slots skipped.
			buttonLayout.addView(left, buttonLayout.getChildCount());
		}
		if (center != null) {
			buttonLayout.addView(center, buttonLayout.getChildCount());
		}
		if (right != null) {
			buttonLayout.addView(right, buttonLayout.getChildCount());
		}
		
		ckv = new CustomKeyboardView2(activity, view);
		view.addView(ckv.getKeyboard(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ckv.getKeyboardHeight(), 0f));
		view.addView(ckv.getNumpad(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ckv.getNumpadHeight(), 0f));
		view.addView(ckv.getSymbols(), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ckv.getSymbolsHeight(), 0f));
		// Points the keyboard at the edit field before the type from setDefault is applied.
		ckv.forceShowKeyboard(advEdit);
		ckv.setType(type);
		
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		// The stored value is parsed as an integer, so a non-numeric string throws
		// NumberFormatException; the default "1" gives the black theme, and only 0 gives the light
		// one.
		int colorTheme = Integer.valueOf(sp.getString(activity.getString(R.string.colorThemeListPrefStr), "1"));
		
		if (colorTheme == 0) {
			dialog = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		} else {
			dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		}
		
		// Each show creates a new Dialog and overwrites the field, so dismiss reaches only the
		// most recent one.
		dialog.addContentView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0f));
		dialog.show();
	}
	
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Takes effect only at the next show, since the keyboard reads the type there.
	 */
	public void setDefault(int type) {
		this.type = type;
	}
}
