/*
 * Puts an in-app on-screen keyboard in place of the system soft input, with three layouts
 * (letters, numpad, symbols) whose keys edit the bound AdvancedEditText at its cursor. Both
 * constructors run init, which reads the screen size, inflates and hides all three layouts, wires
 * their keys in setup, then restores the last chosen layout through setType. kbView points at the
 * selected layout, and show, hide and toggle act only on it, so within this class at most one
 * layout is visible at a time. The class never adds these views to a parent; callers take them
 * from the getters. A field must be bound through showKeyboard or setFocus before keys are
 * pressed, since most key handlers use advText without a null check.
 */
package pilot.android.pilotscanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class CustomKeyboardView2 {

	/**
	 * The three inflated layouts, created once in init; after init, kbView always refers to one of
	 * them.
	 */
	private View keyboard;
	private View numpad;
	private View symbols;
	/**
	 * These values are what setType stores under LAST_KEYBOARD_STATE_I_SP; setType maps any other
	 * int to the letters layout.
	 */
	public final static int TYPE_ASCII = 0;
	public final static int TYPE_NUMPAD = 1;
	public final static int TYPE_SYMBOLS = 2;
	protected SharedPreferences sp;

	/**
	 * The field that key presses edit. It stays null until showKeyboard or setFocus binds one; the
	 * character, done, cursor and backspace keys dereference it directly.
	 */
	private AdvancedEditText advText;
	private Activity activity;

	/**
	 * Currently selected layout. It is null only inside init before setType runs, which is why
	 * setType checks it for null.
	 */
	View kbView;
	/**
	 * Set only by the two-argument constructor, before init, so setup can invalidate it after
	 * wiring each layout.
	 */
	private ViewGroup parent;

	/**
	 * Blocks the hide key (hideKeyboardButton) once forceShowKeyboard has been called.
	 */
	private boolean forceShow = false;
	/**
	 * Two-step clear state: the first clear press sets this and highlights the button, the second
	 * clears the text. click() resets it on any key press, so another key in between cancels the
	 * pending clear.
	 */
	private boolean clearPressed = false;
	/**
	 * The clear button highlighted on the first press. It is non-null whenever clearPressed is
	 * true, because both are set together.
	 */
	Button clrBtn;

	public CustomKeyboardView2(Activity activity) {
		this.init(activity);
	}
	
	public CustomKeyboardView2(Activity activity, ViewGroup parent) {
		this.parent = parent;
		this.init(activity);
	}

	/**
	 * Screen size in pixels, read once in init. Only the width feeds the height getters, so a
	 * rotation after construction does not change their results.
	 */
	private int Measuredwidth = 0;
	private  int Measuredheight = 0; 

	@SuppressLint("NewApi")
	private void init(Activity activity) {
		// Stored before anything else, because setup's listeners and setType (through
		// showKeyboard) both go through activity.
		this.activity = activity;
		Measuredwidth = 0;
		Measuredheight = 0; 
		Point size = new Point();
		WindowManager w = activity.getWindowManager();

		// Display.getSize exists only from API 13 (HONEYCOMB_MR2); older devices fall back to the
		// deprecated getWidth/getHeight. The SuppressLint on init silences lint for the guarded
		// call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			w.getDefaultDisplay().getSize(size);
			Measuredwidth = size.x;
			Measuredheight = size.y;
		}
		else
		{
			Display d = w.getDefaultDisplay();
			Measuredwidth = d.getWidth();
			Measuredheight = d.getHeight();    
		}

		// Inflate the keyboard xml
		keyboard = LayoutInflater.from(activity).inflate(R.layout.keyboard_keyboard, null);
		// Inflated with a null root, so the root's XML layout_* attributes are not applied, and
		// the views have no parent until a caller attaches them.
		numpad = LayoutInflater.from(activity).inflate(R.layout.keyboard_numpad_large, null);
		symbols = LayoutInflater.from(activity).inflate(R.layout.keyboard_symbols, null);

		// Set up the layouts so that they're not visible
		setup(keyboard);
		// setup hides and disables each layout, so none of them shows until showKeyboard picks the
		// selected one.
		setup(numpad);
		setup(symbols);

		// Get the default shared preferences
		sp = PreferenceManager.getDefaultSharedPreferences(activity);

		// Set the type of the current layout
		this.setType(sp.getInt("LAST_KEYBOARD_STATE_I_SP", TYPE_ASCII));
	}

	/**
	 * Looks up every known key id in the given layout. findViewById returns null for ids this
	 * layout lacks, and those keys are skipped, which lets one method wire all three layouts.
	 * Character keys insert at the selection start and do not replace a selected range: with
	 * "AB|CD" selected over "CD", pressing X gives "ABXCD".
	 */
	private void setup(View kbView) {
		kbView.setVisibility(View.GONE);
		kbView.setEnabled(false);
		// Digit keys restore to the black background after the press flash; letter and symbol keys
		// use blue, and action keys use red.
		Button button = (Button) kbView.findViewById(R.id.key_num_0);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "0");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_1);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "1");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_2);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "2");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_3);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "3");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_4);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "4");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_5);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "5");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_6);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "6");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_7);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "7");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_8);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "8");
				click(v, R.drawable.key_background_black_dark);}});
		button = (Button) kbView.findViewById(R.id.key_num_9);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "9");
				click(v, R.drawable.key_background_black_dark);}});

		// Letter keys only ever insert upper-case characters.
		button = (Button) kbView.findViewById(R.id.key_chr_a);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "A");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_b);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "B");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_c);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "C");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_d);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "D");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_e);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "E");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_f);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "F");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_g);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "G");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_h);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "H");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_i);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "I");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_j);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "J");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_k);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "K");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_l);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "L");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_m);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "M");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_n);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "N");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_o);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "O");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_p);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "P");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_q);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "Q");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_r);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "R");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_s);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "S");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_t);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "T");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_u);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "U");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_v);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "V");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_w);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "W");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_x);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "X");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_y);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "Y");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_chr_z);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "Z");
				click(v, R.drawable.key_background_blue_20_dark);}});
		// Space uses the red resting background like the action keys, so click restores it to red.
		button = (Button) kbView.findViewById(R.id.key_chr_spc);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), " ");
				click(v, R.drawable.key_background_red_20_dark);}});

		button = (Button) kbView.findViewById(R.id.key_sym_pls);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "+");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_min);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "-");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_mul);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "*");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_div);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "/");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_eql);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "=");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_per);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "%");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_lpr);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "(");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_rpr);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), ")");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_exl);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "!");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_att);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "@");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_pnd);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "#");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_dol);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "$");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_hat);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "^");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_amp);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "&");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_lbr);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "[");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_rbr);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "]");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_qst);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "?");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_lst);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "<");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_grt);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), ">");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_sls);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				// The Java escape "\\" inserts a single backslash character.
				advText.getText().insert(advText.getSelectionStart(), "\\");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_bar);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "|");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_und);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "_");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_lcb);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "{");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_rcb);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "}");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_prd);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), ".");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_com);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), ",");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_col);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), ":");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_scl);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), ";");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_quo);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "\"");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_apo);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				// The Java escape "\'" inserts a single apostrophe.
				advText.getText().insert(advText.getSelectionStart(), "\'");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_til);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "`");
				click(v, R.drawable.key_background_blue_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_sym_abt);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "~");
				click(v, R.drawable.key_background_blue_20_dark);}});

		// Inserts this whole eight-character string in one step at the cursor.
		button = (Button) kbView.findViewById(R.id.key_act_qpl);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				advText.getText().insert(advText.getSelectionStart(), "?-------");
				click(v, R.drawable.key_background_red_20_dark);}});
		button = (Button) kbView.findViewById(R.id.key_act_dne);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				// Finishes the entry through the bound field's done(), after the press feedback.
				click(v, R.drawable.key_background_red_20_dark);
				advText.done();}});
		// Goes through hideKeyboardButton, so once forceShowKeyboard has run this key leaves the
		// layout visible. click still runs and flashes the key either way.
		button = (Button) kbView.findViewById(R.id.key_act_hid);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				hideKeyboardButton();
				click(v, R.drawable.key_background_red_20_dark);}});
		// setType saves the new choice and, if the current layout was visible, hides it and shows
		// the symbols layout for the same field.
		button = (Button) kbView.findViewById(R.id.key_act_sym);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				setType(TYPE_SYMBOLS);
				click(v, R.drawable.key_background_red_20_dark);}});

		// Two-press clear. First press: clearPressed becomes true and the button is highlighted,
		// with no click() call and so no timed restore. Second press: the text is cleared, then
		// click() flashes the key and, because clearPressed is true, resets clrBtn to red and
		// clears the flag.
		button = (Button) kbView.findViewById(R.id.key_act_clr);
		if(button != null)
			button.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				// checks if the clear button was already
				// pressed before clearing the text field
				if (clearPressed) {
					if (advText.getText() != null) {
						advText.getText().clear();
					}
					click(v, R.drawable.key_background_red_20_dark);
				}	else {
					// user clicked once, so hl it until clicked again
					clearPressed = true;
					// Here kbView is the setup parameter captured by the listener, meaning the
					// layout this button belongs to, not the kbView field.
					clrBtn = (Button) kbView.findViewById(R.id.key_act_clr);
					clrBtn.setBackgroundResource(R.drawable.key_background_pressed);
				}
				}});
		// These keys are ImageButtons, which do not extend Button, so they are looked up with
		// their own cast; a Button cast would throw.
		ImageButton imageButton = (ImageButton) kbView.findViewById(R.id.key_act_num);
		if(imageButton != null)
			imageButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				setType(TYPE_NUMPAD);
				click(v, R.drawable.key_background_red_20_dark);}});
		imageButton = (ImageButton) kbView.findViewById(R.id.key_act_key);
		if(imageButton != null)
			imageButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				setType(TYPE_ASCII);
				click(v, R.drawable.key_background_red_20_dark);}});
		imageButton = (ImageButton) kbView.findViewById(R.id.key_act_lft);
		if(imageButton != null)
			imageButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				// The move is based on the selection start, so a selected range collapses to one
				// place before its start; at position 0 the cursor stays put.
				if (advText.getSelectionStart() > 0) {
					advText.setSelection(advText.getSelectionStart() - 1);
				}
				click(v, R.drawable.key_background_red_20_dark);}});
		imageButton = (ImageButton) kbView.findViewById(R.id.key_act_rgt);
		if(imageButton != null)
			imageButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				// Stops at the end of the text. A selected range collapses to one place after its
				// start, not after its end.
				if (advText.getSelectionStart() < advText.length()) {
					advText.setSelection(advText.getSelectionStart() + 1);
				}
				click(v, R.drawable.key_background_red_20_dark);}});
		imageButton = (ImageButton) kbView.findViewById(R.id.key_act_bck);
		if(imageButton != null)
			imageButton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
				// Deletes the one character before the selection start; a selected range is not
				// removed. Example: text "ABC" with the cursor at 2 becomes "AC".
				if (advText.getText() != null && advText.getSelectionStart() > 0) {
					advText.getText().delete(advText.getSelectionStart() - 1, advText.getSelectionStart());
				}
				click(v, R.drawable.key_background_red_20_dark);
			}});
		// if it's a popup window we may need to invalidate it
		if(parent != null)
			parent.invalidate();
	}

	/**
	 * Flashes the key by showing the pressed background now and setting the resting background id
	 * after 100 ms. new Handler() binds to the calling thread's Looper, which here is the UI
	 * thread that delivers clicks. Each press posts its own restore, so rapid presses queue
	 * independent restores. It also cancels any pending clear.
	 */
	public void click(View v, final int id) {
		v.setBackgroundResource(R.drawable.key_background_pressed);
		v.invalidate();
		Handler handler = new Handler();
		final View view = v;
		handler.postDelayed(new Runnable() {
			public void run() {
				view.setBackgroundResource(id);
				view.invalidate();
			}
		}, 100);

		// if the clear button was pressed, reset its background
		if (clearPressed) {
			// Always resets to red, the clear key's resting background, whichever key triggered
			// this call.
			clrBtn.setBackgroundResource(R.drawable.key_background_red_20_dark);
			clearPressed = false;
		}
	}

	/**
	 * Toggles only the current layout and returns true when it is now shown. It ignores forceShow,
	 * so it can hide a force-shown keyboard.
	 */
	public boolean changeVisibility(AdvancedEditText text) {
		if(kbView.getVisibility() == View.VISIBLE) {
			hideKeyboard();
			return false;
		} else {
			showKeyboard(text);
			return true;
		}
	}

	/**
	 * Rebinds the target field without showing the keyboard. Focus is taken from the previous
	 * field only if it is a different field and currently focused, which avoids clearing focus on
	 * the field being bound. The system soft input is then hidden for the new field's window.
	 */
	public void setFocus(AdvancedEditText advText, boolean setFocus) {
		if(this.advText != null && this.advText != advText && this.advText.hasFocus()) {
			this.advText.clearFocus();
		}

		this.advText = advText;

		if(this.advText != null && setFocus)
			this.advText.requestFocus();

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// advText must be non-null here, because its window token is read without a check, unlike
		// the guarded requestFocus above.
		imm.hideSoftInputFromWindow(advText.getWindowToken(), 0);
	}

	public void showKeyboard(AdvancedEditText advText) {
		// Compares against the requested orientation, not the current one. UNSPECIFIED and sensor
		// modes therefore also get full-width, wrap-content params. These params go on the current
		// kbView only; a layout switched to later keeps its own params until shown through here.
		if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			kbView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// Visibility and enabled state are always switched together; setup and hideKeyboard set
		// the opposite pair.
		kbView.setVisibility(View.VISIBLE);
		kbView.setEnabled(true);

		// The binding is replaced even with null; in that case no field is focused and later
		// character keys have no field to write to.
		this.advText = advText;
		if(this.advText != null) {
			this.advText.requestFocus();
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hiding the system soft input here keeps it from appearing over or beside this
			// keyboard when the field takes focus.
			imm.hideSoftInputFromWindow(advText.getWindowToken(), 0);
		}
	}

	/**
	 * Nothing in this class sets forceShow back to false. After one call, the hide key stops
	 * hiding for the life of this object, while hideKeyboard and changeVisibility still hide.
	 */
	public void forceShowKeyboard(AdvancedEditText advText) {
		forceShow = true;

		showKeyboard(advText);
	}

	/**
	 * Returns true only if it actually hid the layout; it returns false both when the layout is
	 * already hidden and when forceShow is set.
	 */
	public boolean hideKeyboardButton() {
		if(kbView.getVisibility() == View.VISIBLE && !forceShow) {
			hideKeyboard();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only on kbView. The other layouts are already hidden because setType hides the old one
	 * before switching.
	 */
	public boolean hideKeyboard() {
		if(kbView.getVisibility() == View.VISIBLE) {
			kbView.setVisibility(View.GONE);
			kbView.setEnabled(false);
			return true;
		} else
			return false;
	}

	/**
	 * Saves the type with a synchronous commit before switching, even when it is unchanged, so a
	 * later init restores it. An unknown value such as 7 is saved as is and maps to the letters
	 * layout here and on every later restore.
	 */
	public void setType(int type) {
		// Save the last state
		sp.edit().putInt("LAST_KEYBOARD_STATE_I_SP", type).commit();

		boolean visible = false;
		// Remembers whether the old layout was showing, so that after the switch the new one
		// appears in its place. Example: numpad visible, setType(TYPE_SYMBOLS) hides the numpad,
		// selects symbols, then shows them for the same field.
		if(kbView != null && kbView.getVisibility() == View.VISIBLE) {
			hideKeyboard();
			visible = true;
		}

		switch (type) {
		// default sits before TYPE_ASCII with no break, so it falls through to the letters layout.
		default:
		case TYPE_ASCII:
			kbView = keyboard;
			break;
		case TYPE_NUMPAD:
			kbView = numpad;
			break;
		case TYPE_SYMBOLS:
			kbView = symbols;
			break;
		}

		// Re-showing requests focus on the bound field again and reapplies the orientation layout
		// params to the new kbView.
		if(visible)
			this.showKeyboard(advText);
	}

	public View getKeyboard() {
		return keyboard;
	}

	public View getNumpad() {
		return numpad;
	}

	public View getSymbols() {
		return symbols;
	}

	/**
	 * Heights are derived from the screen width read in init, not from the height. For a width of
	 * 720, the factor 0.250 * 2.5 = 0.625 gives 450; the int cast truncates, so a width of 1081
	 * gives 675.625 and returns 675.
	 */
	public int getKeyboardHeight() {
		return (int)(Measuredwidth * (0.250 * 2.5));
	}

	@SuppressLint("NewApi")
	public int getNumpadHeight() {
		// The factor 0.44 * 2.5 = 1.1 makes the numpad taller than the screen is wide: a width of
		// 720 gives about 792.
		return (int)(Measuredwidth * (0.44 * 2.5));
	}

	/**
	 * Same factor as getKeyboardHeight, so the symbols and letters layouts report equal heights.
	 */
	public int getSymbolsHeight() {
		return (int)(Measuredwidth * (0.250 * 2.5));
	}
}
