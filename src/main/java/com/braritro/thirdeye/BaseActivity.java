/*
 * Shared base for the app's screens. onCreate builds the stored session and a response parser for
 * every subclass. The helper methods move between the login and main screens, end a session, and
 * switch glass mode on or off. Glass mode rests on one alarm-driven PendingIntent for
 * LocationUpdateService and a session flag that records whether that alarm is set, and
 * enableGlassMode and disableGlassMode keep the flag and the alarm in step.
 */
package com.braritro.thirdeye;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.braritro.thirdeye.location.LocationUpdateService;
import com.braritro.thirdeye.net.ResponseParser;
import com.braritro.thirdeye.util.UserPrefs;

/**
 * The app's screens: the session, the response parser, the moves between screens and glass mode.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Built in onCreate, so session and responseParser stay null until a subclass has called
	 * super.onCreate.
	 */
	protected UserPrefs session;
	protected ResponseParser responseParser;
	/**
	 * Not assigned in this class, so a subclass must set it before onLocationUnavailable runs,
	 * which dereferences it.
	 */
	protected LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new UserPrefs(this);
		responseParser = new ResponseParser(this);
	}

	public void goToMain() {
		startActivity(new Intent(this, MainActivity.class));
		// finish() closes this screen, so Back does not return to it after the move.
		finish();
	}

	public void goToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	public void forceLogout() {
		// The session is cleared first, so the login screen opens with no stored user or token.
		session.clearAll();
		goToLogin();
	}

	/**
	 * The PendingIntent matches the one that MultipartRequest.logoutFromService cancels.
	 */
	private PendingIntent locationServiceIntent() {
		Intent intent = new Intent(this, LocationUpdateService.class);
		// Request code 0 and FLAG_UPDATE_CURRENT give an equal PendingIntent on every call, so the
		// one disableGlassMode cancels matches the one enableGlassMode set.
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Starts LocationUpdateService through an alarm that fires at once, set only once while the
	 * session says that no alarm is set.
	 */
	public void enableGlassMode() {
		if (!session.getAlarmSet()) {
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), locationServiceIntent());
			session.setAlarmSet(true);
		}
	}

	public void disableGlassMode() {
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(locationServiceIntent());
		// Cancelling the alarm only stops a start that has not fired yet, so stopService also ends
		// a service the alarm has already started.
		stopService(new Intent(this, LocationUpdateService.class));
		// Clearing the flag lets the next enableGlassMode set the alarm again.
		session.setAlarmSet(false);
	}

	/**
	 * With GPS off, the user is sent to the system location settings to turn it on.
	 */
	public void onLocationUnavailable() {
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
	}
}
