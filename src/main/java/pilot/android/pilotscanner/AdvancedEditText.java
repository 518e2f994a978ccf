/*
 * An EditText with the platform's four constructors plus a package-private one that mirrors
 * another field. The mirroring constructor copies that field's input type and filters, then writes
 * its own full text back to that field after every edit. done() is an empty hook, and a subclass
 * overrides it to act on the Done key.
 */
package pilot.android.pilotscanner;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An edit field that the on-screen keyboard types into. Its Done key calls done(), which
 * subclasses override.
 */
public class AdvancedEditText extends EditText {

	public AdvancedEditText(Activity activity) {
		super(activity);
	}

	public AdvancedEditText(Context context) {
		super(context);
	}

	public AdvancedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdvancedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Takes over the given field's input type and filters, and keeps that field's text the same
	 * as its own, so code that reads the given field sees what the keyboard typed.
	 */
	AdvancedEditText(final EditText editText) {
		super(editText.getContext());
		setInputType(editText.getInputType());
		setFilters(editText.getFilters());
		// afterTextChanged copies the whole string rather than the change, so the mirrored field
		// always ends up holding exactly this field's text, and its own watchers fire on each
		// copy.
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				editText.setText(s.toString());
			}
		});
	}

	public void done() {
	}
}
