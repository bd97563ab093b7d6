/*
 * Robolectric tests of the main status screen against the stub server. Each test stores a session
 * for a user, builds the screen, and then awaits the poll reply, clicks icons or feeds permission
 * and location callbacks. In the stub data user 7 has an ambulance with glass 501 and user 8 has
 * none, which splits the display cases. Two session cases cover a token the server never issued
 * and a newer login that supersedes the stored one. The After hook pauses any built screen before
 * the inherited stopServer runs, since JUnit runs a subclass's After methods first.
 */
package com.braritro.thirdeye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.braritro.thirdeye.util.UserPrefs;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends ServerTest {

	private ActivityController<MainActivity> controller;

	@After
	public void pauseScreen() {
		// controller is null when a test failed before calling show.
		if (controller != null) {
			controller.pause();
		}
	}

	private MainActivity show() {
		// setup takes the screen through create, start, resume and visible; the controller is kept
		// so the After hook can pause it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent nextStarted(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pollShowsTheConnectedGlass() throws Exception {
		signIn(7);
		MainActivity activity = show();

		// The glass status text is filled only from the poll reply, so the test waits until glass
		// 501 appears.
		waitFor(() -> text(activity, R.id.tvGlassStatus).contains("501"));
		// The label is the string resource, a space and ambulance id 31.
		assertEquals(activity.getString(R.string.text_on_ambulance_id) + " 31",
				text(activity, R.id.tvAmbulanceId));
		assertEquals("REQ-1001", text(activity, R.id.tvRequestId));
		assertEquals(activity.getString(R.string.text_online), text(activity, R.id.tvUserStatus));
	}

	@Test
	public void pollShowsNoGlassForAUserWithoutOne() throws Exception {
		signIn(8);
		MainActivity activity = show();

		// Any text at all marks the poll as done for a user with no glass.
		waitFor(() -> !text(activity, R.id.tvGlassStatus).isEmpty());
		assertEquals(activity.getString(R.string.text_no_glass_connected),
				text(activity, R.id.tvGlassStatus));
		assertEquals(activity.getString(R.string.text_online), text(activity, R.id.tvUserStatus));
		// With no ambulance, the ambulance id line is hidden entirely.
		assertEquals(View.GONE, activity.findViewById(R.id.tvAmbulanceId).getVisibility());
	}

	@Test
	public void userIconFlipsTheOnlineState() throws Exception {
		signIn(8);
		MainActivity activity = show();
		waitFor(() -> text(activity, R.id.tvUserStatus).equals(activity.getString(R.string.text_online)));

		// The label changes only after the server has answered the status post.
		activity.findViewById(R.id.ivUser).performClick();

		waitFor(() -> text(activity, R.id.tvUserStatus).equals(activity.getString(R.string.text_offline)));
		// The server stores the posted state on the user entry, so the flag reads 0 after the
		// offline post.
		assertEquals(0, server.find("users", "id", 8).getInt("is_thirdeye_online"));
	}

	@Test
	public void logoutIconClearsTheSessionAndOpensLogin() {
		UserPrefs prefs = signIn(8);
		MainActivity activity = show();

		// Logout needs no server round trip: the assertions below run straight after the click,
		// with no waiting.
		activity.findViewById(R.id.ivLogout).performClick();

		assertEquals(0, prefs.getUserId());
		assertNull(prefs.getSessionToken());
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unknownTokenLogsOut() throws Exception {
		UserPrefs prefs = new UserPrefs(RuntimeEnvironment.getApplication());
		prefs.setUserId(7);
		// A token the server never issued has no owner there, so the first poll is answered with
		// error_code 1 and the screen logs out.
		prefs.setSessionToken("never-issued");
		MainActivity activity = show();

		waitFor(() -> prefs.getUserId() == 0);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertEquals(0, prefs.getUserId());
		assertNull(prefs.getSessionToken());
	}

	@Test
	public void newerLoginElsewhereForcesLogout() throws Exception {
		UserPrefs prefs = signIn(7);
		// A second token for user 7 makes the stored one stale, so the server answers with
		// is_force.
		server.issueToken(7);
		MainActivity activity = show();

		waitFor(activity::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertEquals(0, prefs.getUserId());
		assertNull(prefs.getSessionToken());
	}

	@Test
	public void qrIconShowsTheUserIdAsQrCode() throws Exception {
		signIn(7);
		MainActivity activity = show();

		// The QR dialog's image is reached by taking the first ImageView in the dialog's view
		// tree.
		activity.findViewById(R.id.ivQR).performClick();

		View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		Bitmap bitmap = ((BitmapDrawable) findImage(content).getDrawable()).getBitmap();
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// ZXing reads the bitmap's ARGB pixels back into text, which must be the signed-in user
		// id.
		String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)))).getText();
		assertEquals("7", decoded);
	}

	/**
	 * Depth-first search in child order; returns the first ImageView found, or null if the tree
	 * holds none.
	 */
	private static ImageView findImage(View view) {
		if (view instanceof ImageView) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView found = findImage(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void hotspotIconShowsOffAndOpensTetherSettings() {
		// Location permissions are granted up front, so the only request the screen makes is
		// WRITE_SETTINGS, with request code 2.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		signIn(8);
		MainActivity activity = show();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(2, request.requestCode);
		assertArrayEquals(new String[]{Manifest.permission.WRITE_SETTINGS}, request.requestedPermissions);

		ImageView hotspot = activity.findViewById(R.id.ivHotspot);
		// Alpha 128, half of the full 255, is how the icon shows the hotspot as off.
		assertEquals(128, hotspot.getImageAlpha());
		hotspot.performClick();
		assertEquals("com.android.settings.TetherSettings",
				nextStarted(activity).getComponent().getClassName());

		// The grant result is fed back by hand; tether settings must open again afterwards.
		activity.onRequestPermissionsResult(2, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("com.android.settings.TetherSettings",
				nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void missingLocationPermissionIsAskedAndGpsOffOpensSettings() {
		signIn(8);
		MainActivity activity = show();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// With no location permission granted, the screen asks for it first, with request code 1.
		assertEquals(1, request.requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// A null location while GPS is disabled must lead to the system location settings.
		activity.onLocationChanged(null);

		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());
	}
}
