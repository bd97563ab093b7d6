/*
 * After a sign-in, the run waits until the server log shows the first get_ems_data post, then
 * idles the looper for one more second before printing. The printer walks the visible view tree
 * and lists each view that has an app resource id, with the text of text views. A failed sign-in
 * prints its toast instead.
 */
package com.braritro.thirdeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the README's start command. It starts the app from its manifest's launcher beside
 * the server stand-in and prints what the screen shows; with -Demail and -Dpassword it signs in
 * and prints the status screen after the first poll.
 */
public class StartApp extends ServerTest {

	@Test
	public void start() throws Exception {
		Activity login = launch();
		print(login);
		String email = System.getProperty("email");
		if (email == null) {
			return;
		}
		((EditText) login.findViewById(R.id.etEmail)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText(System.getProperty("password", ""));
		login.findViewById(R.id.btnLogin).performClick();
		// The wait ends either when the screen finishes after a good login or when a toast shows
		// an error.
		waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
		if (!login.isFinishing()) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		Intent next = shadowOf(login).getNextStartedActivity();
		// The status screen is built from the intent the login screen started, because Robolectric
		// does not start it by itself.
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		waitFor(() -> server.log.stream().anyMatch(line -> line.startsWith("get_ems_data")));
		// The one-second settle lets the poll reply reach the views, since waitFor keeps idling
		// the looper while it waits.
		long settle = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > settle);
		print(main);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view returns here, so none of its children are printed either.
		if (!view.isShown()) {
			return;
		}
		// App resource ids carry 0x7f in their top eight bits, so framework ids and ids from
		// View.generateViewId are skipped.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
			String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
