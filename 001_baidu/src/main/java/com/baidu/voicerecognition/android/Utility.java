package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Network state and platform description.
 */
public class Utility {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return null != info && info.isConnected();
    }

    public static boolean isUsingWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return null != info && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "Android&model&release&sdk level", the platform part of the pfm field. */
    public static String generatePlatformString() {
        return "Android&" + Build.MODEL + "&" + Build.VERSION.RELEASE + "&" + Build.VERSION.SDK_INT;
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return null == cm ? null : cm.getActiveNetworkInfo();
    }
}
