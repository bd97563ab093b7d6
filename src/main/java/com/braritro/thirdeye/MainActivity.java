/*
 * Dashboard that shows whether the user and a connected glass are online, polling the server for
 * status every five seconds while the screen is visible. onResume starts location tracking and a
 * timer whose task calls fetchEmsData on the UI thread; onPause cancels both. Replies to the
 * status fetch (id 2) and the online toggle (id 4) are saved through responseParser into the
 * session, and refreshStatus redraws the views from those session values. Tapping the user icon
 * flips the online flag, the QR icon shows the user id as a QR code, and logout clears the
 * session.
 */
package com.braritro.thirdeye;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.braritro.thirdeye.location.LocationTracker;
import com.braritro.thirdeye.net.MultipartRequest;
import com.braritro.thirdeye.net.ResponseListener;
import com.braritro.thirdeye.util.Logger;
import com.braritro.thirdeye.util.ProgressUtil;
import com.braritro.thirdeye.util.WifiHotspotUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements ResponseListener,
		LocationTracker.LocationCallback {

	private ImageView hotspotIcon;
	private ImageView userIcon;
	private ImageView pinIcon;
	private ImageView glassIcon;
	private ImageView qrIcon;
	private ImageView logoutIcon;

	private TextView lastOnlineText;
	private TextView userStatusText;
	private TextView onlineDurationText;
	private TextView glassStatusText;
	private TextView lastConnectedText;
	private TextView ambulanceIdText;
	private TextView requestIdText;
	private TextView voipNumberText;

	private LinearLayout userLayout;
	private LinearLayout glassLayout;

	private LocationTracker locationTracker;
	private Bitmap qrBitmap;

	private Location lastLocation;

	/**
	 * Both formats are created in onCreate. parseFormat reads server timestamps in "yyyy-MM-dd
	 * HH:mm:ss" form, and displayFormat renders them as weekday, day-month-year and hours:minutes.
	 */
	private SimpleDateFormat displayFormat;
	private SimpleDateFormat parseFormat;

	/**
	 * Both are null whenever polling is stopped; startTimer creates them only when timer is null,
	 * so a second onResume does not schedule a second task.
	 */
	private Timer timer;
	private TimerTask timerTask;

	private void setStatusColor(TextView textField, int colorResId) {
		textField.setTextColor(ContextCompat.getColor(
				this, colorResId));
	}

	/**
	 * Gives hours:minutes elapsed since the timestamp, with minutes not zero-padded. For example,
	 * a difference of 125 minutes gives diffHours 2 and 125 - 2*60 = 5, so the result is "2:5".
	 * Null or empty input and an unparseable string return "00:00", because ParseException leaves
	 * the default in place; any other exception returns "".
	 */
	private String formatElapsedTime(String inputDateString) {
		String elapsedTime = "00:00";
		try {
			if (TextUtils.isEmpty(inputDateString)) {
				return elapsedTime;
			}
			Date thatDay = parseFormat.parse(inputDateString);
			Date today = Calendar.getInstance().getTime();
			long diff = today.getTime() - thatDay.getTime();
			long diffHours = TimeUnit.HOURS.convert(diff,
					TimeUnit.MILLISECONDS);
			long diffMinutes = TimeUnit.MINUTES.convert(
					diff, TimeUnit.MILLISECONDS)
					- diffHours
					* 60;
			elapsedTime = diffHours + ":" + diffMinutes;
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			elapsedTime = "";
		}
		return elapsedTime;
	}

	/**
	 * The timer passes false so that a progress dialog does not pop up every five seconds. The
	 * reply is handled in onResponse under id 2.
	 */
	private void fetchEmsData(boolean showDialog) {
		if (showDialog) {
			ProgressUtil.showProgress(this, false);
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("url", "https://server.example/api/public/thirdeye/get_ems_data");
		params.put("id", String.valueOf(session.getUserId()));
		params.put("token", String.valueOf(session.getSessionToken()));
		params.put("app_version", session.getAppVersion());
		new MultipartRequest(this, params,
				2, false, this);
	}

	/**
	 * Any exception while parsing or formatting, including a null input, leaves the result as an
	 * empty string.
	 */
	private String formatLastOnline(String inputString) {
		String lastOnline = "";
		try {
			Date dateObj = parseFormat.parse(inputString);
			lastOnline = displayFormat.format(dateObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastOnline;
	}

	/**
	 * Sends 1 or 0 as is_online under request id 4. A successful reply is stored the same way as a
	 * status fetch and then redraws the screen.
	 */
	private void updateUserStatus(int isOnline) {
		ProgressUtil.showProgress(this, false);
		HashMap<String, String> params = new HashMap<>();
		params.put("url", "https://server.example/api/public/thirdeye/update_third_eye_status");
		params.put("id", String.valueOf(session.getUserId()));
		params.put("token", String.valueOf(session.getSessionToken()));
		params.put("app_version", session.getAppVersion());
		params.put("is_online", String.valueOf(isOnline));

		new MultipartRequest(this, params,
				4, false, this);
	}

	private void bindViews() {
		hotspotIcon = findViewById(R.id.ivHotspot);
		userIcon = findViewById(R.id.ivUser);
		pinIcon = findViewById(R.id.ivPin);
		glassIcon = findViewById(R.id.ivGlass);
		qrIcon = findViewById(R.id.ivQR);
		logoutIcon = findViewById(R.id.ivLogout);

		lastOnlineText = findViewById(R.id.tvLastOnline);
		userStatusText = findViewById(R.id.tvUserStatus);
		onlineDurationText = findViewById(R.id.tvOnlineDuration);
		glassStatusText = findViewById(R.id.tvGlassStatus);
		lastConnectedText = findViewById(R.id.tvLastConnected);
		ambulanceIdText = findViewById(R.id.tvAmbulanceId);
		requestIdText = findViewById(R.id.tvRequestId);
		voipNumberText = findViewById(R.id.tvVOIPNumber);

		userLayout = findViewById(R.id.llUser);
		glassLayout = findViewById(R.id.llGlass);

		hotspotIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		pinIcon.setOnClickListener(this);
		glassIcon.setOnClickListener(this);
		qrIcon.setOnClickListener(this);
		logoutIcon.setOnClickListener(this);

		// The "--" placeholder stands in when the session has no VOIP number.
		if (TextUtils.isEmpty(session.getVoipNo())) {
			voipNumberText
					.setText(getString(R.string.text_voip) + " --");
		} else {
			voipNumberText.setText(getString(R.string.text_voip)
					+ " " + session.getVoipNo());
		}
	}

	/**
	 * Encodes the user id and shows it full-size in an untitled dialog with a transparent
	 * background. The progress indicator is shown and dismissed within this call.
	 */
	private void showQrCode() {
		ProgressUtil.showProgress(this, true);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		try {
			ImageView img = new ImageView(this);
			img.setImageBitmap(generateQrBitmap("" + session.getUserId()));
			dialog.addContentView(img, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			dialog.show();
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// Runs whether or not encoding threw, so the indicator never stays up.
		ProgressUtil.dismissProgress();
	}

	/**
	 * Called from onCreate so that the screen starts in the offline look before the first status
	 * reply arrives.
	 */
	private void showOfflineState() {
		userIcon.setImageResource(R.mipmap.offline);
		userStatusText.setText(getString(R.string.text_offline));
		setStatusColor(userStatusText,
				R.color.color_high_bp);
		onlineDurationText.setVisibility(View.GONE);
		pinIcon.setVisibility(View.INVISIBLE);
		glassLayout.setVisibility(View.INVISIBLE);
	}

	private void refreshStatus() {
		this.lastOnlineText
				.setText(getString(R.string.text_last_online)
						+ " "
						+ formatLastOnline(session.getLastThirdeyOnlineTime()));

		// The screen shows the offline state only when both flags are 0. Otherwise the glass
		// section and the user section are set independently, so a connected glass with an offline
		// user shows the glass details next to an offline user status.
		if (session.getThirdeyeOnline() == 0 && session.getGlassOnline() == 0) {
			// user is offline
			showOfflineState();
		} else {
			// A connected glass shows the duration, ambulance id and request id and turns glass
			// mode on. Any value other than 1 takes the disconnected branch, which turns glass
			// mode off and clears those texts.
			if (session.getGlassOnline() == 1) {
				// glass is online
				onlineDurationText.setVisibility(View.VISIBLE);
				pinIcon.setVisibility(View.INVISIBLE);
				glassLayout.setVisibility(View.VISIBLE);
				lastConnectedText.setVisibility(View.VISIBLE);
				ambulanceIdText.setVisibility(View.VISIBLE);
				requestIdText.setVisibility(View.VISIBLE);
				ambulanceIdText
						.setText(getString(R.string.text_on_ambulance_id)
								+ " " + session.getAmbulanceId());
				requestIdText.setText("" + session.getRequestIdForMetad());
				glassStatusText.setText(getString(R.string.text_glass_id)
						+ " " + session.getGlassId() + " "
						+ getString(R.string.text_has_connected));
				glassIcon.setImageResource(R.mipmap.glasses_connected);
				setStatusColor(glassStatusText,
						R.color.color_normal_bp);
				enableGlassMode();
			} else {
				disableGlassMode();
				onlineDurationText.setVisibility(View.GONE);
				pinIcon.setVisibility(View.VISIBLE);
				glassLayout.setVisibility(View.VISIBLE);
				lastConnectedText.setVisibility(View.GONE);
				ambulanceIdText.setVisibility(View.GONE);
				requestIdText.setVisibility(View.GONE);
				ambulanceIdText.setText("");
				requestIdText.setText("");
				glassStatusText
						.setText(getString(R.string.text_no_glass_connected));
				glassIcon.setImageResource(R.mipmap.gasses_disconnect);
				setStatusColor(glassStatusText,
						R.color.color_high_bp);
			}

			if (session.getThirdeyeOnline() == 1) {
				// user is online
				userIcon.setImageResource(R.mipmap.online);
				userStatusText.setText(getString(R.string.text_online));
				setStatusColor(userStatusText,
						R.color.color_normal_bp);
			} else {
				// user is offline
				userIcon.setImageResource(R.mipmap.offline);
				userStatusText.setText(getString(R.string.text_offline));
				setStatusColor(userStatusText,
						R.color.color_high_bp);
			}
		}
	}

	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			timerTask = new RefreshTask();
			// A delay of 0 runs the first fetch at once, followed by one every 5000 ms.
			timer.scheduleAtFixedRate(timerTask, 0, 5000);
		}
	}

	/**
	 * Both fields are nulled so that startTimer can build a new Timer on the next resume, because
	 * a cancelled Timer cannot be scheduled again. Glass mode is also switched off whenever
	 * polling stops.
	 */
	private void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		disableGlassMode();
	}

	/**
	 * After the first successful call the cached bitmap is returned whatever text is passed.
	 * Encoding asks for a 500x500 QR matrix; if the encoder rejects the input with
	 * IllegalArgumentException, the method returns null and nothing is cached.
	 */
	Bitmap generateQrBitmap(String qrInputText) throws WriterException {
		if (qrBitmap != null) {
			return qrBitmap;
		}
		BitMatrix byteMatrix;
		try {
			byteMatrix = new MultiFormatWriter().encode(qrInputText,
					BarcodeFormat.QR_CODE, 500, 500, null);
		} catch (IllegalArgumentException e) {
			return null;
		}

		// Render the result on an image
		int[] pixels;
		int bitMatrixWidth = byteMatrix.getWidth();
		int bitMatrixHeight = byteMatrix.getHeight();
		// Pixels are stored row by row at index y * width + x; a 500x500 matrix needs 250000
		// entries.
		pixels = new int[bitMatrixWidth * bitMatrixHeight];

		for (int y = 0; y < bitMatrixHeight; y++) {
			final int offset = y * bitMatrixWidth;
			for (int x = 0; x < bitMatrixWidth; x++) {
				pixels[offset + x] = byteMatrix.get(x, y) ? getResources()
						.getColor(R.color.black) : getResources()
						.getColor(R.color.white);
			}
		}
		qrBitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight,
				Bitmap.Config.ARGB_4444);
		qrBitmap.setPixels(pixels, 0, bitMatrixWidth, 0, 0, bitMatrixWidth,
				bitMatrixHeight);
		return qrBitmap;
	}

	@Override
	public void onFirstLocation(Location location) {

	}

	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onLatLngChanged(LatLng latLng) {

	}

	/**
	 * A failed status fetch (id 2) is silent apart from dismissing the progress indicator, while a
	 * failed toggle (id 4) shows a generic toast.
	 */
	@Override
	public void onResponse(String jsonResponse, int requestId) {
		switch (requestId) {
		case 2: // EMS data request
			ProgressUtil.dismissProgress();
			Logger.info("GET_EMS_DATA", "Response-->>>" + jsonResponse);
			if (responseParser.isSuccess(jsonResponse)) {
				responseParser.saveEmsData(jsonResponse);
				refreshStatus();
			}
			break;
		case 4: // status update request
			ProgressUtil.dismissProgress();
			Logger.info("UPDATE_STATUS", "Response-->>>" + jsonResponse);
			if (responseParser.isSuccess(jsonResponse)) {
				responseParser.saveEmsData(jsonResponse);
				refreshStatus();
			} else {
				ProgressUtil.showToast("error", MainActivity.this);
			}
			break;
		}
	}

	/**
	 * A null location is passed on to onLocationUnavailable, and the last known location is left
	 * as it was.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			this.lastLocation = location;
		} else {
			onLocationUnavailable();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivQR:
			showQrCode();
			break;
		case R.id.ivHotspot:
			openHotspotSettings();
			break;
		case R.id.ivUser: {
			// Any stored value other than 1 counts as offline here, so the request asks for the
			// opposite state.
			int isOnline = session.getThirdeyeOnline() == 1 ? 0 : 1;
			updateUserStatus(isOnline);
		}
			break;
		case R.id.ivLogout:
			// The session is cleared before leaving the screen, so the login screen starts with no
			// stored user.
			session.clearAll();
			goToLogin();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		displayFormat = new SimpleDateFormat("EEE dd-MM-yyyy HH:mm",
				Locale.ENGLISH);
		parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.ENGLISH);
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		locationTracker = new LocationTracker(this);
		locationTracker.setCallback(this);
		// Requests code 2, which onRequestPermissionsResult handles by opening the hotspot
		// settings when the permission is granted.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_SETTINGS)) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_SETTINGS},
					2);
		}
		bindViews();
		showOfflineState();
	}

	@Override
	protected void onPause() {
		// Stopping here ends polling and location updates while the screen is hidden. stopTimer
		// also turns off glass mode.
		stopTimer();
		locationTracker.disconnect();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		boolean permissionGranted;
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
		switch (requestCode) {
		// A result for code 1 is checked but has no effect.
		case 1: {
			permissionGranted = grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
			}
		}
		break;
		case 2:
			permissionGranted = grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (permissionGranted) {
				openHotspotSettings();
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		locationTracker.startTracking();
		// An alpha of 200 marks the hotspot as on and 128 dims the icon when it is off.
		hotspotIcon
				.setImageAlpha(WifiHotspotUtil
						.isWifiApEnabled(this) ? 200 : 128);
		startTimer();
	}

	public void openHotspotSettings() {
		// On M and later this opens the system tethering settings screen through an explicit
		// component. Earlier versions toggle the hotspot through WifiHotspotUtil and refresh the
		// icon only when that call returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// SHOW TETHERED SETTINGS
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(new ComponentName("com.android.settings",
					"com.android.settings.TetherSettings"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			if (WifiHotspotUtil
					.setWifiApEnabled(this)) {
				hotspotIcon
						.setImageAlpha(WifiHotspotUtil
								.isWifiApEnabled(this) ? 200 : 128);
			}
		}
	}

	/**
	 * run() is called on the Timer's background thread, so it posts the work to the UI thread,
	 * where it touches views. The duration shown uses the last connected time already in the
	 * session, not the reply to the fetch just started, because that request completes later.
	 */
	private class RefreshTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fetchEmsData(false);
					if (session.getGlassOnline() == 1) {
						onlineDurationText.setText(formatElapsedTime(session
								.getLastConnectedTime()));
					}
				}
			});
		}
	}
}
