/*
 * Base for Robolectric tests that need the stub HTTPS server. Before each test it starts a fresh
 * server with the shared data file, and after each test it stops it. Subclasses get helpers that
 * run the main looper until a condition holds, launch the manifest's launcher activity and store a
 * session with a server-issued token.
 */
package com.braritro.thirdeye;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.braritro.stubs.StubServer;
import com.braritro.thirdeye.util.ProgressUtil;
import com.braritro.thirdeye.util.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Runs the server stand-in beside the app for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test reloads the data file, so changes made by one test do not carry
		// into the next.
		server = new StubServer("stubs/server-data.json");
		server.start();
	}

	@After
	public void stopServer() {
		ProgressUtil.dismissProgress();
		server.stop();
	}

	/** Runs the main looper until the app's background requests have done what is awaited. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The limit is ten seconds; the condition is checked before the first looper pass, so one
		// that already holds returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Idling delivers the replies that background requests posted to the main thread; the
			// short sleep gives those requests time to finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Starts the app's launcher activity from the manifest, as the system launcher does. */
	protected static Activity launch() throws ClassNotFoundException {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.braritro.thirdeye");
		// The activity class comes from the launch intent's component, so the test follows
		// whatever the manifest names as launcher.
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
	}

	/** Stores a session as a login would, with a token that the server issued. */
	protected UserPrefs signIn(int userId) {
		UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
		prefs.setUserId(userId);
		// The token comes from the running server, so the app's first request is accepted until
		// another token is issued for the same user.
		prefs.setSessionToken(server.issueToken(userId));
		return prefs;
	}
}
