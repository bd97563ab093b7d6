/*
 * Wraps a Google Play services client and the fused location provider to pass position fixes to a
 * single registered callback. The constructor builds a high-accuracy request and starts
 * connecting. Once connected, onConnected checks permissions, pushes the last known location, then
 * subscribes this object for updates. Each fix passes through onLocationChanged, which calls
 * onFirstLocation once, then onLocationChanged and onLatLngChanged. Fixes that arrive while no
 * callback is set are not forwarded. disconnect removes updates before closing the client.
 */
package com.braritro.thirdeye.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.braritro.thirdeye.BaseActivity;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * location request
     */
    private LocationRequest mLocationRequest;

    /**
     * Provides the entry point to Google Play services.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * location call back
     */
    private LocationCallback mCallback;

    /**
     * last latitude and longitude
     */
    private LatLng mLastLatLng;

    private boolean connected = false;

    private Context mContext;

    /**
     * update interval
     */
    private final int UPDATE_INTERVAL = 5000;

    /**
     * fastest update interval
     */
    private final int FASTEST_INTERVAL = 1000;

    /**
     * whether first fix is received
     */
    private boolean firstFixReceived = false;

    /**
     * Callback when location changes
     */
    public interface LocationCallback {
        void onLocationChanged(Location location);

        void onConnected(Bundle bundle);

        void onLatLngChanged(LatLng latLng);

        void onFirstLocation(Location location);
    }


    /**
     * The request is created before the client connects because onConnected, reached once
     * connecting finishes, passes mLocationRequest to the fused provider.
     */
    public LocationTracker(Context context) {
        this.mContext = context;

        createLocationRequest();
        buildGoogleApiClient();

        if (!connected) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Asks for the location permissions if none is granted, otherwise delivers the
     * last known location and requests location updates.
     */
    private void requestLocationUpdates() {

        // Either fine or coarse permission is enough to request updates. When neither is granted,
        // nothing is requested here, and only a BaseActivity asks the user for them.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED){

            // Request code 1 sends the user's answer to the activity's onRequestPermissionsResult.
            // Nothing here resumes tracking after a grant; a later startTracking on the connected
            // client takes the else branch and subscribes.
            if (mContext instanceof BaseActivity) {
                ActivityCompat.requestPermissions((BaseActivity)mContext,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION}
                        , 1);
            }
        }else {

            // The cached fix, if any, is delivered at once so callers don't wait for the first
            // update; it is null when the device has no stored location.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                onLocationChanged(location);
            }
            // This object is the listener, so updates arrive in onLocationChanged.
            // stopLocationUpdates must pass the same instance to unsubscribe.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * stop location request
     */
    private void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * start tracking location
     */
    public void startTracking() {
        // A disconnected client is connected, and the subscription then happens in onConnected. An
        // already connected client subscribes directly.
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            requestLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // The flag is set only while a callback is present, so a fix that arrives with no callback
        // does not use up the first-location notice.
        if (!firstFixReceived && mCallback != null) {
            mCallback.onFirstLocation(location);
            firstFixReceived = true;
        }

        if (mCallback != null) {
            mCallback.onLocationChanged(location);
        }

        // The last position is kept even with no callback; it is null only when location is null.
        mLastLatLng = toLatLng(location);
        if (mCallback != null && mLastLatLng != null) {
            mCallback.onLatLngChanged(mLastLatLng);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Updates are requested before the callback hears of the connection, so a last known fix
        // may reach the callback first.
        requestLocationUpdates();
        if (mCallback != null) {
            mCallback.onConnected(bundle);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connected) {

        }
    }

    public void setCallback(LocationCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns null for a null location rather than throwing, so callers must check the result.
     */
    public LatLng toLatLng(Location location) {

        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    /**
     * disconnect the client
     */
    public void disconnect() {
        // The fused provider's calls need a connected client, so updates are removed only while
        // connected; the client is disconnected in either case.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        mGoogleApiClient.disconnect();
    }

    /**
     * Builds a GoogleApiClient that requests the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Sets up the location request: update interval, fastest update interval and
     * high accuracy priority.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // The values are milliseconds: updates are wanted about every 5 s but are accepted as
        // often as every 1 s when faster fixes are available.
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}
