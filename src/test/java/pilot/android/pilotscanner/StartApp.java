/*
 * Launches the app the way a device would and captures the screen it lands on. The launch intent
 * comes from the package manager. Each activity that the current one starts is then built in turn,
 * until one starts nothing, so the last screen is the one a user would see. Its decor view is
 * drawn at the configured 400 by 960 dp into an ARGB bitmap, saved as PNG under target, and its
 * shown, non-empty texts are printed.
 */
package pilot.android.pilotscanner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app as its host does (MyApplication, then the launcher
 * activity that the manifest names, then each activity it starts) against the back-office
 * stand-in, writes a PNG of the first screen and prints the texts on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h960dp")
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		Intent next;
		// Each redirect, such as status to settings, is followed by building the started activity
		// with its own intent.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
		}
		View view = screen.getWindow().getDecorView();
		// Native graphics mode gives a real raster, and the laid-out decor view sets the bitmap
		// size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File png = new File("target/first-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("First screen: " + screen.getClass().getSimpleName() + ", written to " + png.getAbsolutePath());
		printTexts(view);
	}

	private static void printTexts(View view) {
		// isShown requires the view and all its ancestors to be visible, and empty texts are
		// skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
