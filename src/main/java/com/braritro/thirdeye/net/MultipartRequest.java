package com.braritro.thirdeye.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.braritro.thirdeye.BaseActivity;
import com.braritro.thirdeye.LoginActivity;
import com.braritro.thirdeye.location.LocationUpdateService;
import com.braritro.thirdeye.util.Logger;
import com.braritro.thirdeye.util.ProgressUtil;
import com.braritro.thirdeye.util.UserPrefs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/**
 * Performs an async request (multipart POST, or plain GET) and receives the response from server
 */
public class MultipartRequest {

    /** Logging tag */
    private static final String TAG = MultipartRequest.class.getSimpleName();
    /**
     * Multipart body state. The boundary is fixed once per instance, so a clock reading of 1234
     * gives "*****1234*****" for every part of this request.
     */
    File file;
    private HttpURLConnection connection;
    DataOutputStream outputStream = null;
    FileInputStream fileInputStream;
    String lineEnd = "\r\n";
    String twoHyphens = "--";
    String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
    int bytesRead, bytesAvailable, bufferSize;
    byte[] buffer;
    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes, the largest chunk read from the file at a time.
     */
    int maxBufferSize = 1 * 1024 * 1024;
    /** Holds the parameters to be sent */
    private Map<String, String> params;
    /** User preferences for accessing shared preferences */
    private UserPrefs prefs;
    /** Listener which listens for the response received */
    private ResponseListener listener;
    /** Request code for which the request was made */
    private int requestCode;
    /** Background task for making request */
    private UploadTask task;
    /** Response received from server */
    private String response = "";
    /** Flag to send a plain GET request instead of a multipart POST request **/
    private boolean isGetRequest;

    private Context context;

    /**
     * Initialize the parameters and executes the background task
     *
     * @param context context from which call is made
     * @param params  parameter which are to be sent
     * @param listener listener to listen response
     */
    public MultipartRequest(Context context, Map<String, String> params, int requestCode, boolean isGetRequest,
                            ResponseListener listener) {
        this.context = context;
        this.params = params;
        this.requestCode = requestCode;
        this.isGetRequest = isGetRequest;
        prefs = new UserPrefs(context);
        // Without a network no task starts and the listener stays null, so the caller gets no
        // callback at all.
        if (ProgressUtil.isNetworkAvailable(context)) {
            this.listener = listener;
            // Requests run on the shared AsyncTask pool, so requests from different instances do
            // not wait on one another. The url argument is passed, but upload reads it from params.
            task = (UploadTask) new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    params.get("url"));
        }
    }

    /**
     * Handles logout feature
     *
     * @param context context from which call is made
     */
    public void logout(Context context) {
        // Stored session data is cleared before the login screen opens.
        prefs.clearAll();

        Intent intent = new Intent(context, LoginActivity.class);
        // These three flags together start login in a new task and clear the back stack. NEW_TASK
        // is required when the context is a Service.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Handles stopping the service and logout from app
     *
     * @param service service from which logout is called
     */
    public void logoutFromService(LocationUpdateService service) {
        //cancel the alarm that triggers the location update service
        Intent intent = new Intent(service, LocationUpdateService.class);
        // Cancel only removes alarms whose PendingIntent matches this one's service intent and
        // request code 0.
        PendingIntent pintent = PendingIntent.getService(service, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pintent);
        logout(service);
    }

    /**
     * Checks the response for success/failure and session expiration
     *
     * @param response response received
     * @return true  if response is not empty, session not expired and no forced logout
     * false otherwise
     */
    public boolean checkResponse(String response) {
        if (TextUtils.isEmpty(response))
            return false;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // handling logout condition
            int errorCode = !jsonObject.has("error_code") ? 0 : jsonObject.getInt("error_code");
            if (errorCode == 1) {
                logout(context);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !handleForceLogout(response);
    }

    /**
     * Handles forced logout request from server
     *
     * @param response response received from server
     * @return true  if forced logout is required
     * false otherwise
     */
    public boolean handleForceLogout(String response) {
        if (TextUtils.isEmpty(response))
            return false;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // The mere presence of "is_force" forces logout, whatever its value.
            if (jsonObject.has("is_force")) {
                //handle forced logout based on caller type
                if (context instanceof LocationUpdateService)
                    logoutFromService((LocationUpdateService) context);
                else
                    ((BaseActivity) context).forceLogout();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Defines the background Task for perform request, can also
     * handle progress when needed
     */
    private class UploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return upload(params);
        }

        @Override
        protected void onPostExecute(String response) {
            handleResponse(response);
        }

        /**
         * Performs request to the server
         *
         * @param url url on which request to be sent
         * @return response received, the previously stored (initially empty) response otherwise
         */
        protected String upload(String... url) {
            try {
                // The URL is read from params, not from the url argument.
                URL uri = new URL(params.get("url"));
                Logger.info("url", params.get("url"));
                connection = (HttpURLConnection) uri.openConnection();

                if (!isGetRequest) {
                    // "url" is removed so it is not sent as a form field. This changes the
                    // caller's map, and a GET request leaves it in place.
                    params.remove("url");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                            + boundary);

                    outputStream = new DataOutputStream(
                            connection.getOutputStream());
                    // write data
                    for (String key : params.keySet()) {
                        // "picture" is matched case-insensitively. An empty picture value is sent
                        // as a plain text part instead.
                        if (key.equalsIgnoreCase("picture") && !TextUtils.isEmpty(params.get(key))) {
                            Logger.info(key, params.get(key));
                            file = new File(params.get(key));
                            fileInputStream = new FileInputStream(file);
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            outputStream
                                    .writeBytes("Content-Disposition: form-data; name=\"" + key
                                            + "\"; filename=\"" + file.getName() + "\"" + lineEnd);
                            outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
                            outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);

                            outputStream.writeBytes(lineEnd);

                            // available() is used as the remaining size. A 2,500,000-byte file
                            // goes out as 1,048,576 + 1,048,576 + 402,848 bytes, and the loop
                            // stops when a read of size 0 returns 0.
                            bytesAvailable = fileInputStream.available();
                            bufferSize = Math.min(bytesAvailable, maxBufferSize);

                            buffer = new byte[bufferSize];

                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            while (bytesRead > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                                bytesAvailable = fileInputStream.available();
                                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                            }
                            fileInputStream.close();

                            outputStream.writeBytes(lineEnd);

                        } else {
                            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                            outputStream.writeBytes("Content-Disposition: form-data; name=\""
                                    + key + "\"" + lineEnd);
                            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
                            if (params.get(key) != null) {
                                Log.i(key, params.get(key));
                            }
                            outputStream.writeBytes(lineEnd);
                            outputStream.write(params.get(key).getBytes("UTF-8"));
                            outputStream.writeBytes(lineEnd);
                        }

                    }
                    // The closing delimiter adds a trailing "--" after the boundary.
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens
                            + lineEnd);

                    // clean up
                    outputStream.flush();
                    outputStream.close();
                }

                // On a non-200 status the previously stored response is returned. It starts as "",
                // which checkResponse rejects.
                if (connection.getResponseCode() != 200)
                    return response;
                BufferedReader reader = new BufferedReader(new InputStreamReader((connection.getInputStream())));
                StringBuilder responseStringBuilder = new StringBuilder();
                String outputString;
                // readLine strips line breaks, so a multi-line body is joined without newlines.
                while ((outputString = reader.readLine()) != null) {
                    responseStringBuilder.append(outputString);
                }
                response = responseStringBuilder.toString();
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            connection.disconnect();
            return response;
        }

        /**
         * Gets the response and pass it to the  {@link ResponseListener}
         * if the response check passes or
         * hides the dialog if failed
         *
         * @param result response received
         */
        protected void handleResponse(String result) {
            Logger.info(TAG, "Response ->" + result);
            // This runs on the main thread. The listener is called only when the checks pass;
            // otherwise the progress dialog is dismissed.
            if (checkResponse(result)) {
                //on response received calls the listener for the result
                if (listener != null)
                    listener.onResponse(result, requestCode);
            }
            //hide the dialog if response fails
            else
                ProgressUtil.dismissProgress();
        }
    }
}
