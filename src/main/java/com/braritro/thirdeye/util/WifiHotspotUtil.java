/*
 * Reads and toggles the Wi-Fi hotspot through WifiManager methods looked up by reflection at
 * runtime; any failure to find or call them comes back as false instead of an exception.
 */
package com.braritro.thirdeye.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiHotspotUtil {

    /**
     * check whether wifi hotspot on or off
     */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // getDeclaredMethod sees only methods declared on the manager's own runtime class; a
            // missing method or a null result that cannot unbox ends in the catch, giving false.
            final Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(manager);
        } catch (final Throwable ignored) {
        }
        return false;
    }

    /**
     * start and stop wifi hotspot
     */
    public static boolean setWifiApEnabled(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            // if the hotspot is on, turn WiFi off
            if (isWifiApEnabled(context)) {
                manager.setWifiEnabled(false);
            }
            WifiConfiguration wifiConfig = null;

            final Method method = manager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            // Passes a null configuration and the inverse of the current state, so each call flips
            // the hotspot; true means only that the call did not throw, not that the state
            // changed.
            method.invoke(manager, wifiConfig,
                    !isWifiApEnabled(context));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
