package com.braritro.thirdeye.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.braritro.thirdeye.R;

/**
 * Holds the utility methods for widgets like
 * progress dialog, toast and internet availability.
 */
@SuppressLint("NewApi")
public class ProgressUtil {

    /**
     * A single dialog is shared app-wide, so only one progress dialog is tracked at a time.
     */
    private static Dialog progressDialog;

    /**
     * Dismiss the progress dialog if present
     */
    public static void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                // It is nulled so the next showProgress builds a fresh dialog.
                progressDialog = null;
            }
        } catch (IllegalArgumentException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog
     *
     * @param context activity in which the dialog is shown
     * @param showProgress not used
     */
    @SuppressWarnings("ResourceType")
    public static void showProgress(Context context, boolean showProgress) {
        // A dialog that is already showing is kept. One that was created but is not showing is
        // simply replaced.
        if (progressDialog != null && progressDialog.isShowing())
            return;
        progressDialog = new Dialog(context, R.style.MyDialog);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.color_black_transparent)));
        progressDialog.setContentView(R.layout.progressbar);
        WebView browser = progressDialog.findViewById(R.id.webView);
        browser.setBackgroundColor(Color.TRANSPARENT);
        browser.loadUrl("file:///android_asset/html/gif_code.html");

        // The context must be an Activity or this cast throws. The dialog is stored even when it
        // is not shown because the activity is finishing.
        if (!((Activity) context).isFinishing())
            progressDialog.show();
    }

    /**
     * Show a toast message
     *
     * @param message message to display
     * @param context context from which it is calling
     */
    public static void showToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks for internet connectivity
     *
     * @param context context from which the call is made
     * @return true if connected to internet
     * false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            // Any network in the CONNECTED state counts, whether or not it actually reaches the
            // internet.
            final NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int index = 0; index < networkInfo.length; index++) {
                    if (networkInfo[index].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
