/*
 * Reads the Wi-Fi MAC address for signed requests and falls back to an empty string on any
 * failure.
 */
package com.baidu.translate.asr.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Device details sent with signed requests.
 */
public class DeviceInfo {

    /**
     * The Wi-Fi MAC address; "" when it cannot be read, never null (it goes into signs).
     */
    public static String getMac(Context context) {
        try {
            // The application context is used, so the service lookup does not depend on the
            // caller's context.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            // Any exception, including a missing service or missing permission, gives an empty
            // string, so the sign input is never null.
            return ""; // no ACCESS_WIFI_STATE or no Wi-Fi
        }
    }
}
