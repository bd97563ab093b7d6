/*
 * Stores the signed-in user's profile, session token and device status values in the private
 * shared-preferences file "AOC_USER". Each setter opens its own editor and calls apply(), so a
 * later getter sees the value at once while the disk write happens in the background. Multi-field
 * updates such as clearAll are therefore a series of separate writes, not one atomic one. Getters
 * return a fixed default when a key was never written.
 */
package com.braritro.thirdeye.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Class for handling user preferences
 */
public class UserPrefs {

    /**
     * Keys shared by getters and setters; the other entries repeat the same literal string in both
     * their getter and setter, so renaming only one side hides stored data from the other.
     */
    private final String userIdKey = "user_id";
    private final String sessionTokenKey = "session_token";
    private final String deviceTokenKey = "device_token";
    private final String appVersionKey = "app_version";
    private final String isAlarmSetKey = "isAlarmSet";
    private final String lastConnectedKey = "last_connected";
    private SharedPreferences prefs;

    public UserPrefs(Context context) {
        prefs = context.getSharedPreferences("AOC_USER", Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when no user id was stored, the same value clearAll writes.
     */
    public int getUserId() {
        return prefs.getInt(userIdKey, 0);
    }

    public void setUserId(int userId) {
        Editor editor = prefs.edit();
        editor.putInt(userIdKey, userId);
        editor.apply();
    }

    /**
     * isAlarmSet is unboxed for putBoolean, so passing null throws a NullPointerException.
     */
    public void setAlarmSet(Boolean isAlarmSet) {
        Editor editor = prefs.edit();
        editor.putBoolean(isAlarmSetKey, isAlarmSet);
        editor.apply();
    }

    public void setSessionToken(String token) {
        Editor editor = prefs.edit();
        editor.putString(sessionTokenKey, token);
        editor.apply();
    }

    /**
     * Returns null when no token is stored; clearAll stores null, which SharedPreferences treats
     * as removing the key, so this then returns null again.
     */
    public String getSessionToken() {
        return prefs.getString(sessionTokenKey, null);
    }

    /**
     * Resets only the user id, token, names, email, picture, Thirdeye online flag and alarm flag;
     * voip number, app version, glass, ambulance and time values keep what they held.
     */
    public void clearAll() {
        setUserId(0);
        setSessionToken(null);
        setLastName("");
        setFirstName("");
        setEmail("");
        setPicture("");
        setThirdeyeOnline(0);
        setAlarmSet(false);
    }

    public void setAppVersion(String appVersion) {
        Editor editor = prefs.edit();
        editor.putString(appVersionKey, appVersion);
        editor.apply();
    }

    /**
     * Defaults to "0.0" before any version is saved.
     */
    public String getAppVersion() {
        return prefs.getString(appVersionKey, "0.0");
    }

    public String getVoipNo() {
        return prefs.getString("voip_no", "");
    }

    public void setVoipNo(String voipNo) {
        Editor editor = prefs.edit();
        editor.putString("voip_no", voipNo);
        editor.apply();
    }

    public int getThirdeyeOnline() {
        return prefs.getInt("is_thirdeye_online", 0);
    }

    public void setThirdeyeOnline(int isThirdeyeOnline) {
        Editor editor = prefs.edit();
        editor.putInt("is_thirdeye_online", isThirdeyeOnline);
        editor.apply();
    }

    public int getGlassOnline() {
        return prefs.getInt("glass_is_online", 0);
    }

    public void setGlassOnline(int isGlassOnline) {
        Editor editor = prefs.edit();
        editor.putInt("glass_is_online", isGlassOnline);
        editor.apply();
    }

    /**
     * This key and the glass, ambulance and time keys below use the same names as the JSON fields
     * that ResponseParser.saveEmsData copies into them.
     */
    public String getRequestIdForMetad() {
        return prefs.getString("request_id_formetad", "");
    }

    public void setRequestIdForMetad(String requestIdForMetad) {
        Editor editor = prefs.edit();
        editor.putString("request_id_formetad", requestIdForMetad);
        editor.apply();
    }

    public int getGlassId() {
        return prefs.getInt("glass_id", 0);
    }

    public void setGlassId(int glassId) {
        Editor editor = prefs.edit();
        editor.putInt("glass_id", glassId);
        editor.apply();
    }

    public int getAmbulanceId() {
        return prefs.getInt("ambulance_id", 0);
    }

    public void setAmbulanceId(int ambulanceId) {
        Editor editor = prefs.edit();
        editor.putInt("ambulance_id", ambulanceId);
        editor.apply();
    }

    public String getLastThirdeyOnlineTime() {
        return prefs.getString("last_thirdeye_online_time", "");
    }

    public void setLastThirdeyOnlineTime(String lastThirdeyOnlineTime) {
        Editor editor = prefs.edit();
        editor.putString("last_thirdeye_online_time", lastThirdeyOnlineTime);
        editor.apply();
    }

    public String getLastConnectedTime() {
        return prefs.getString("last_connected_time", "");
    }

    public void setLastConnectedTime(String lastConnectedTime) {
        Editor editor = prefs.edit();
        editor.putString("last_connected_time", lastConnectedTime);
        editor.apply();
    }

    public void setFirstName(String firstName) {
        Editor editor = prefs.edit();
        editor.putString("first_name", firstName);
        editor.apply();
    }

    public void setLastName(String lastName) {
        Editor editor = prefs.edit();
        editor.putString("last_name", lastName);
        editor.apply();
    }

    public void setEmail(String email) {
        Editor editor = prefs.edit();
        editor.putString("email", email);
        editor.apply();
    }

    public void setPicture(String picture) {
        Editor editor = prefs.edit();
        editor.putString("picture", picture);
        editor.apply();
    }

    /**
     * Returns false when the alarm flag was never saved.
     */
    public Boolean getAlarmSet() {
        return prefs.getBoolean(isAlarmSetKey, false);
    }
}
