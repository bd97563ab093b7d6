/*
 * Robolectric tests of the login screen against the stub server. They type into the email and
 * password fields and click the login button. They then check toasts, the progress dialog, the
 * stored session, the next started activity and the fields' typeface. Outcomes that depend on the
 * server are awaited with waitFor, because the reply reaches the main thread only after the
 * request finishes in the background.
 */
package com.braritro.thirdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.TextView;

import com.braritro.thirdeye.util.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTest {

	private LoginActivity login() {
		// setupActivity takes the screen through create, start and resume, so its views can be
		// clicked.
		return Robolectric.setupActivity(LoginActivity.class);
	}

	private void submit(LoginActivity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.etEmail)).setText(email);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		// performClick runs the button's listener at once on the test thread; the server's reply
		// arrives later.
		activity.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void launcherStartsOnLoginScreen() throws Exception {
		// launch goes through the manifest's launcher intent, so this checks which screen the app
		// opens first.
		Activity activity = launch();

		assertTrue(activity instanceof LoginActivity);
		assertTrue(activity.findViewById(R.id.etEmail).isShown());
		assertTrue(activity.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void emptyFieldsToastTheirOwnStringAndSendNothing() throws Exception {
		LoginActivity activity = login();

		// Each empty field has its own message; the other field is filled, so only one check can
		// fail per click.
		submit(activity, "", "glass-on");
		assertEquals(activity.getString(R.string.text_error_enter_id), ShadowToast.getTextOfLatestToast());
		submit(activity, "asha@field.example", "");
		assertEquals(activity.getString(R.string.text_error_enter_password),
				ShadowToast.getTextOfLatestToast());

		// The sleep gives a request that was sent by mistake time to reach the server log before
		// the log is checked as empty.
		Thread.sleep(200);
		assertTrue(server.log.isEmpty());
		// This also passes when nothing was started, because nextStartedClass returns null then.
		assertNotEquals(MainActivity.class.getName(), nextStartedClass(activity));
	}

	@Test
	public void rightPasswordSavesUserAndOpensMain() throws Exception {
		LoginActivity activity = login();
		// In the stub data this email and password belong to user 7, whose voip number is 5001.
		submit(activity, "asha@field.example", "glass-on");

		// Finishing shows that the login reply was handled and the main screen was started.
		waitFor(activity::isFinishing);
		assertEquals(MainActivity.class.getName(), nextStartedClass(activity));
		UserPrefs prefs = new UserPrefs(activity);
		assertEquals(7, prefs.getUserId());
		assertEquals("5001", prefs.getVoipNo());
		// The token is a random one issued by the server, so only its presence is checked.
		assertNotNull(prefs.getSessionToken());
	}

	@Test
	public void wrongPasswordToastsServerErrorAndStays() throws Exception {
		LoginActivity activity = login();
		submit(activity, "asha@field.example", "wrong");

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast carries the server's error text unchanged.
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// User id 0 shows that no session was stored.
		assertEquals(0, new UserPrefs(activity).getUserId());
	}

	@Test
	public void progressDialogShowsWhileLoginRuns() throws Exception {
		LoginActivity activity = login();
		submit(activity, "asha@field.example", "wrong");

		// The dialog is checked right after the click, before any looper idling can deliver the
		// reply, so the request is still running.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertNotNull(progress.findViewById(R.id.webView));
		// Waiting for the dialog to close also lets the request end before stopServer runs.
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void loginFieldsCarryTheFontsTypeface() {
		LoginActivity activity = login();

		// without the asset, Robolectric falls back to sans-serif
		for (int id : new int[]{R.id.etEmail, R.id.etPassword, R.id.btnLogin}) {
			Typeface typeface = ((TextView) activity.findViewById(id)).getTypeface();
			ShadowLegacyTypeface shadow = Shadow.extract(typeface);
			// The shadow's font description holds the asset path that the typeface was created
			// from.
			assertEquals("fonts/MyriadPro-Regular.otf", shadow.getFontDescription().getFamilyName());
		}
	}

	private static String nextStartedClass(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Returns null when the activity started nothing, so callers can compare without a null
		// check.
		return next == null ? null : next.getComponent().getClassName();
	}
}
