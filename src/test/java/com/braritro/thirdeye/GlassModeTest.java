/*
 * Robolectric tests of glass mode against the stub server. Each test starts the main screen for a
 * signed-in user, catches the alarm the screen schedules, and fires it by hand to start
 * LocationUpdateService. It then feeds GPS fixes through the shadow LocationManager and reads the
 * server's request log. The tests check that each fix becomes one update_glass_location post, that
 * pausing the screen cancels the alarm and stops the service, and that a stale token logs the user
 * out. They also check that a restart does not send a fix twice and that threads do not pile up.
 */
package com.braritro.thirdeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.braritro.thirdeye.location.LocationTracker;
import com.braritro.thirdeye.location.LocationUpdateService;
import com.braritro.thirdeye.util.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

public class GlassModeTest extends ServerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private ServiceController<LocationUpdateService> service;

	private List<String> glassUpdates() {
		// The log is a Collections.synchronizedList that server threads append to, so it must be
		// streamed while holding its lock.
		synchronized (server.log) {
			return server.log.stream().filter(line -> line.startsWith("update_glass_location"))
					.collect(Collectors.toList());
		}
	}

	private void sendFix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		// Both the wall-clock and the elapsed-realtime stamps are set, which the platform expects
		// of a complete Location.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	/** Shows the status screen of the user whose glass is online and starts the service as its alarm does. */
	private ActivityController<MainActivity> startGlassMode() throws Exception {
		// Permissions are granted before the screen is built; without them the screen asks for
		// permission instead of tracking, and the service sends nothing.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// User 7 is the one paired with glass 501 in the stub data, as the expected log lines
		// show.
		signIn(7);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
		// The alarm may be set only after background work, so the looper is run until one is
		// scheduled.
		waitFor(() -> shadowOf(alarmManager).peekNextScheduledAlarm() != null);
		PendingIntent operation = shadowOf(alarmManager).peekNextScheduledAlarm().operation;
		assertEquals(LocationUpdateService.class.getName(),
				shadowOf(operation).getSavedIntent().getComponent().getClassName());

		// The alarm is fired by hand: sending the PendingIntent only records the service intent,
		// so the service is then built and started from that recorded intent.
		operation.send();
		Intent started = shadowOf(app).getNextStartedService();
		// startId 1 is the first start; aRestartedServiceSendsEachFixOnce later sends startId 2 to
		// the same service.
		service = Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
		// Runs the main-thread work the service queued while starting, before any fix is sent.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void phoneLocationIsSentAsTheGlassLocationWhileTheGlassIsOnline() throws Exception {
		ActivityController<MainActivity> screen = startGlassMode();

		sendFix(12.9716, 77.5946);
		waitFor(() -> glassUpdates().size() == 1);
		// the next fix comes after the request's 5 s interval
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		sendFix(12.9721, 77.5952);
		waitFor(() -> glassUpdates().size() == 2);
		// The stub server prints fields from a TreeMap in key order, so glass_id, id, latitude and
		// longitude sit together ahead of token.
		assertTrue(glassUpdates().get(0).contains("glass_id=501, id=7, latitude=12.9716, longitude=77.5946"));
		assertTrue(glassUpdates().get(1).contains("glass_id=501, id=7, latitude=12.9721, longitude=77.5952"));

		// Pausing the screen is what turns glass mode off here: afterwards no alarm is left and
		// the service has been stopped.
		screen.pause();
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertEquals(LocationUpdateService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void forcedLogoutInTheServiceCancelsItsAlarmAndOpensLogin() throws Exception {
		ActivityController<MainActivity> screen = startGlassMode();
		// A fresh token makes the signed-in one stale, so the server answers the next location
		// post with is_force.
		server.issueToken(7);

		sendFix(12.9716, 77.5946);

		UserPrefs prefs = new UserPrefs(app);
		// User id 0 means the service cleared the shared session.
		waitFor(() -> prefs.getUserId() == 0);
		assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		screen.pause();
	}

	@Test
	public void aRestartedServiceSendsEachFixOnce() throws Exception {
		ActivityController<MainActivity> screen = startGlassMode();
		// A second start command on the running service, as a restart delivers; each fix must
		// still be posted only once.
		service.startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		sendFix(12.9716, 77.5946);
		waitFor(() -> !glassUpdates().isEmpty());
		// The pause gives a duplicate post time to reach the server log before the count is taken.
		Thread.sleep(500);
		assertEquals(1, glassUpdates().size());
		screen.pause();
	}

	@Test
	public void locationUpdatesLeaveNoIdleThreadsBehind() throws Exception {
		ActivityController<MainActivity> screen = startGlassMode();
		// The baseline is taken after startup, so only threads added while the five updates are
		// sent are measured.
		int threads = Thread.getAllStackTraces().size();
		for (int sent = 1; sent <= 5; sent++) {
			sendFix(12.9716, 77.5946 + sent / 1000.0);
			int expected = sent;
			waitFor(() -> glassUpdates().size() == expected);
			// Advancing past the request interval lets the next fix through.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
		// If each of the five updates left a thread behind, the count would reach the baseline
		// plus 5, so up to 4 extra threads are tolerated.
		assertTrue(Thread.getAllStackTraces().size() < threads + 5);
		screen.pause();
	}

	@Test
	public void theServiceStartsWithoutTheLocationPermissionAndSendsNothing() throws Exception {
		signIn(7);
		// No permission is granted in this test, so the service must start without throwing and
		// post nothing.
		Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(glassUpdates().isEmpty());
	}

	@Test
	public void aTrackerWithoutACallbackTakesAFix() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// There is no assertion: the test passes if building a tracker with no callback and
		// delivering a fix throws nothing.
		new LocationTracker(app);
		shadowOf(Looper.getMainLooper()).idle();
		sendFix(12.9716, 77.5946);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
