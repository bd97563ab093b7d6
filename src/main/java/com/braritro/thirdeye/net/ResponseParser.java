/*
 * Turns server JSON replies into answers for an activity and copies login and status fields into
 * UserPrefs. Each method treats a null or empty string as failure and prints, then swallows, any
 * parse or missing-key exception, so callers get false, the generic error text or no further
 * saves.
 */
package com.braritro.thirdeye.net;

import android.text.TextUtils;

import com.braritro.thirdeye.BaseActivity;
import com.braritro.thirdeye.R;
import com.braritro.thirdeye.util.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used to parse the response from server.
 */
public class ResponseParser {
    /** Key for success flag in response */
    private String successKey = "success";
    /** Holds current activity instance */
    private BaseActivity activity;
    /** User preferences for accessing shared preferences */
    private UserPrefs prefs;
    /** Key for error message in response */
    private String errorKey = "error";
    /** Key for id in response */
    private String idKey = "id";

    /**
     * Initialize the current instance of activity
     * and user preferences
     *
     * @param activity instance
     */
    public ResponseParser(BaseActivity activity) {
        this.activity = activity;
        prefs = new UserPrefs(activity);
    }

    /**
     * A missing "success" key, a value that is not a boolean, or text that is not a JSON object
     * all give false.
     */
    public boolean isSuccess(String response) {
        if (TextUtils.isEmpty(response))
            return false;
        try {
            JSONObject resObj = new JSONObject(response);
            return resObj.getBoolean(successKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empty text, unparsable JSON or a reply without an "error" key all fall back to the generic
     * error string from the activity's resources.
     */
    public String getErrorMessage(String response) {
        if (TextUtils.isEmpty(response))
            return activity.getString(R.string.text_error);
        try {
            JSONObject resObj = new JSONObject(response);
            if (resObj.has(errorKey))
                return resObj.getString(errorKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity.getString(R.string.text_error);
    }

    /**
     * id, token and email are required and throw when absent; the other fields use optString and
     * store an empty string when absent. Each setter saves at once, so a reply without "email"
     * keeps the new id, token and names, while picture and voip number stay as before.
     */
    public void saveUserInfo(String response) {
        if (TextUtils.isEmpty(response))
            return;
        try {
            JSONObject userInfoObj = new JSONObject(response);

            prefs.setUserId(userInfoObj.getInt(idKey));
            prefs.setSessionToken(userInfoObj.getString("token"));
            prefs.setFirstName(userInfoObj.optString("first_name"));
            prefs.setLastName(userInfoObj.optString("last_name"));
            prefs.setEmail(userInfoObj.getString("email"));
            prefs.setPicture(userInfoObj.optString("picture"));
            prefs.setVoipNo(userInfoObj.optString("voip_no"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing "ems_data" object saves nothing; a missing "ambulance_array" throws only after the
     * two Thirdeye values are already stored.
     */
    public void saveEmsData(String response) {
        if (TextUtils.isEmpty(response))
            return;
        try {
            JSONObject resObj = new JSONObject(response);
            JSONObject emsData = resObj.getJSONObject("ems_data");
            prefs.setThirdeyeOnline(emsData.getInt("is_thirdeye_online"));
            prefs.setLastThirdeyOnlineTime(emsData.getString("last_thirdeye_online_time"));

            JSONArray ambulanceArray = resObj.getJSONArray("ambulance_array");
            // Only the first ambulance entry is read; an empty array resets glass status, request
            // id, glass id and last connected time to 0 or empty.
            if (ambulanceArray.length() > 0) {
                JSONObject ambulanceObj = ambulanceArray.getJSONObject(0);
                prefs.setGlassOnline(ambulanceObj.getInt("glass_is_online"));
                prefs.setRequestIdForMetad(ambulanceObj.getString("request_id_formetad"));
                prefs.setGlassId(ambulanceObj.getInt("glass_id"));
                prefs.setAmbulanceId(ambulanceObj.getInt("ambulance_id"));
                prefs.setLastConnectedTime(ambulanceObj.getString("last_connected_time"));
            } else {
                prefs.setGlassOnline(0);
                prefs.setRequestIdForMetad("");
                prefs.setGlassId(0);
                prefs.setLastConnectedTime("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
