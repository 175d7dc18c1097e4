/*
 * Resolves this package's launcher activity through an ACTION_MAIN, CATEGORY_LAUNCHER intent, runs
 * it through create, start, resume and visible, and drains the main looper. It then prints the
 * activity class, whether it is finishing, the window title, and for an AlertDialog that is
 * showing, its title, message and visible buttons. Nothing is asserted, so the run fails only if
 * resolving or starting throws.
 */
package com.selbelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way a launcher does, with Robolectric as the device, and prints what the
 * screen shows. Run it with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
		// Names the resolved class on the intent, so the activity receives the same explicit
		// intent a launcher start would give it.
		main.setClassName(context, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.create().start().resume().visible().get();
		// Drains the looper so dialogs posted during start are showing before they are printed.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Activity: " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finishing)" : " (resumed)"));
		System.out.println("Window title: " + activity.getTitle());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("Dialog title: " + shadowOf(alert).getTitle());
			System.out.println("Dialog message: " + shadowOf(alert).getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
				// Only the positive and negative buttons are looked at; a dialog without one
				// returns null, and a hidden one is skipped.
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == Button.VISIBLE)
					System.out.println("Dialog button: " + button.getText());
			}
		}
	}
}
