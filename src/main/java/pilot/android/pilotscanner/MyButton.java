/*
 * A button that re-reads shared Settings each time it draws, switching its background to the
 * current colour theme and, when type is not -1, its text size to the input font size.
 */
package pilot.android.pilotscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class MyButton extends AppCompatButton {
	
	private int colorID;
	private int fontSize;
	private int type = -1;
	
	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	public void onDraw (Canvas canvas) {
		// colorID caches the theme last applied, so the background resource is set again only
		// after Settings.colorID changes.
		if (Settings.colorID != colorID) {
        	colorID = Settings.colorID;
        	setBackgroundResource(Settings.COLOR_THEME_ID_ARRAY[colorID][0]);
        }
        if (type != -1) {
        	fontSize = Settings.fontSizeInput;
        	this.setTextSize(Settings.fontSizeInput);
        }
		super.onDraw(canvas);
	}
	
}
