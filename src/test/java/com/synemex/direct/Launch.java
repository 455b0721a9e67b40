/*
 * Resolves the app's launch intent and builds each activity under Robolectric with native
 * graphics. It then follows the intents those activities start, for at most five steps, and keeps
 * the last one that is not finishing. A failure while starting prints the chain of causes and ends
 * the walk. The kept activity's visible text is then printed depth-first from its decor view, and
 * the view is drawn into a PNG.
 */
package com.synemex.direct;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the manifest's MAIN/LAUNCHER activity in Robolectric the way Android
 * does, follows each activity it starts, prints what is on the screen (or the exception that stopped it, with
 * its causes) and saves a screenshot to target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		// This is null when the manifest declares no launcher activity. The loop then never runs
		// and nothing is printed.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = null;
		// The five-step cap ends the walk even if activities keep starting one another.
		for (int step = 0; intent != null && step < 5; step++) {
			System.out.println("start: " + intent.getComponent().getClassName());
			Activity activity;
			try {
				// setup() takes the activity through create, start and resume and makes it
				// visible, so its views are laid out before they are printed and drawn.
				activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
			} catch (Throwable e) {
				System.out.println("stopped by:");
				// Each throwable in the cause chain is printed with its top stack frame, when it
				// has one.
				for (Throwable t = e; t != null; t = t.getCause()) {
					System.out.println("  " + t + (t.getStackTrace().length > 0 ? " at " + t.getStackTrace()[0] : ""));
				}
				break;
			}
			// An activity that finishes while starting is not what stays on screen, so the last
			// activity that did not finish remains the one shown.
			if (!activity.isFinishing()) {
				shown = activity;
			}
			// Robolectric records started activities instead of running them. The next recorded
			// intent drives the following step, and null ends the loop.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		if (shown == null) {
			return;
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("on screen: " + shown.getClass().getName() + " \"" + shown.getTitle() + "\"");
		print(root);
		// The size is at least 1 because createBitmap rejects a zero width or height, which a root
		// without a layout would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// folder does not exist there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}

	private static void print(View view) {
		// Views that are invisible or gone are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
