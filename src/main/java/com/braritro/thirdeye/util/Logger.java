package com.braritro.thirdeye.util;

import android.util.Log;

/**
 * Class for handling Logs
 */
public class Logger {

    /**
     * Log the information
     *
     * @param tag     tag to be logged
     * @param message information or log description
     */
    public static final void info(String tag, String message) {
        // Prefixing "" turns a null message into "null" so Log.i receives text.
        Log.i(tag, "" + message);
    }
}
