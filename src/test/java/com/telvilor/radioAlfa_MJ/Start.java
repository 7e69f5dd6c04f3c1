/*
 * Prints each new "page: header" pair as the launcher activity runs: the first line is printed
 * after create alone, and a text watcher adds one line for each later header change, labelled with
 * the flipper's current child.
 */
package com.telvilor.radioAlfa_MJ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import station.Station;

/**
 * The start (README): with the station stand-in serving, Robolectric launches the app's launcher
 * activity as Android would and runs it for -Dseconds (20), printing the header and its page as
 * they change.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Last line printed; starts empty so the first pair is always printed.
	 */
	private String shown = "";

	@Test
	public void start() throws Exception {
		Station.start();
		Context context = RuntimeEnvironment.getApplication();
		// Uses the package's launch intent, so the activity started is the one the manifest marks
		// for launch, not one named here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create();
		final TextView header = controller.get().findViewById(R.id.headerTitle);
		final ViewFlipper pages = controller.get().findViewById(R.id.mainFlipper);
		show(pages.getDisplayedChild() + ": " + header.getText());
		header.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable text) {
				show(pages.getDisplayedChild() + ": " + text);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		controller.start().resume().visible();
		// Runs the main looper every 50 ms, so header updates posted from player and network
		// threads reach the watcher while the real stream plays.
		for (long end = System.currentTimeMillis() + Long.getLong("seconds", 20) * 1000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private void show(String now) {
		// Repeated identical pairs are dropped, so each line marks a real change.
		if (!now.equals(shown)) {
			System.out.println("page " + (shown = now));
		}
	}
}
