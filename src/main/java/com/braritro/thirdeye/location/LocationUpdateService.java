/*
 * A background service that runs a LocationTracker and posts each new fix, with the stored user,
 * session and glass values, to the server as the glass location. onStartCommand replaces any
 * earlier tracker, registers this service as its callback and loads the preferences that
 * onLocationChanged reads; onDestroy disconnects the tracker. Because onStartCommand is overridden
 * without calling super, IntentService never queues intents, so onHandleIntent stays empty. Server
 * replies with request code 3 are only logged.
 */
package com.braritro.thirdeye.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.braritro.thirdeye.net.MultipartRequest;
import com.braritro.thirdeye.net.ResponseListener;
import com.braritro.thirdeye.util.Logger;
import com.braritro.thirdeye.util.ProgressUtil;
import com.braritro.thirdeye.util.UserPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that tracks the device location and sends it to the server as the
 * current glass location.
 */
public class LocationUpdateService extends IntentService implements ResponseListener, LocationTracker.LocationCallback {

  private LocationTracker locationTracker;

  private LatLng initialLatLng, latLng;

  private UserPrefs preferences;

  /**
   * latitude
   */
  private String latitude;

  /**
   * longitude
   */
  private String longitude;

  /**
   * bearing
   */
  private float bearing;

  public LocationUpdateService() {
    this("MySendLocationService");
  }

  public LocationUpdateService(String name) {
    super("MySendLocationService");
  }

  //----------------
  // ResponseListener
  //----------------
  @Override
  public void onResponse(String response, int requestCode) {
    // Code 3 is the code sendLocationUpdate gives its request.
    switch (requestCode) {
      case 3:
        Logger.info("UPDATE_GLASS_LOCATION", "-->" + response);
        break;

      default:
        break;

    } // switch
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    if (null != locationTracker) {
      locationTracker.disconnect();
      locationTracker = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Nothing to do here as we will not use this intent service.
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A restart replaces the tracker, so the previous one stops first.
    if (null != locationTracker) {
      locationTracker.disconnect();
    }
    // The new tracker starts connecting at once. preferences is assigned afterwards, so location
    // callbacks that read it rely on arriving after this method returns.
    locationTracker = new LocationTracker(this);
    locationTracker.setCallback(this);
    locationTracker.startTracking();

    preferences = new UserPrefs(getApplicationContext());

    // START_STICKY asks the system to restart the service after killing it, and the restart runs
    // this method again with a new tracker.
    return START_STICKY;
  }

  //----------
  // Send service
  //----------

  private void sendLocationUpdate() {
    // Every value goes as a string form field. latitude and longitude hold the fix that
    // onLocationChanged stored just before calling this method.
    Map<String, String> params = new HashMap<>();

    params.put("url", "https://api.example/public/thirdeye/update_glass_location");
    params.put("id", String.valueOf(preferences.getUserId()));
    params.put("token", String.valueOf(preferences.getSessionToken()));
    params.put("app_version", preferences.getAppVersion());
    params.put("glass_id", preferences.getGlassId() + "");
    params.put("latitude", String.valueOf(latitude));
    params.put("longitude", String.valueOf(longitude));

    // Request code 3 routes the reply to the matching case in onResponse, with this service as
    // listener.
    new MultipartRequest(this, params, 3, false, this);
  }

  //-------------------
  // LocationCallback
  //-------------------
  @Override
  public void onLocationChanged(Location location) {

    LatLng newLatLng = locationTracker.toLatLng(location);
    Logger.info("TAG", "onLocationReceived Lat : " + newLatLng.latitude + " , long : " + newLatLng.longitude);

    if (newLatLng != null) {
      // latLng always holds the newest fix, while initialLatLng keeps the first fix seen since the
      // service was created.
      latLng = new LatLng(newLatLng.latitude, newLatLng.longitude);
      if (initialLatLng == null) {
        initialLatLng = new LatLng(newLatLng.latitude, newLatLng.longitude);
      }
    }

    // A fix is sent only when both user id and glass id are nonzero and the network is up.
    // Otherwise it is kept in latLng but never posted.
    if (preferences.getUserId() != 0 && preferences.getGlassId() != 0) {
      latitude = String.valueOf(newLatLng.latitude);
      longitude = String.valueOf(newLatLng.longitude);

      bearing = location.getBearing();
      if (ProgressUtil.isNetworkAvailable(getApplicationContext())) {
        sendLocationUpdate();
      }
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
  }

  @Override
  public void onLatLngChanged(LatLng newLatLng) {
  }

  @Override
  public void onFirstLocation(Location location) {
  }
}
