/*
 * Small static helpers: connectivity checks that share activeNetwork, the platform text, and
 * conversions between PCM bytes and 16-bit samples. The bytes-to-samples direction is left to
 * EventManagerMfe.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.baidu.speech.EventManagerMfe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Network state, platform description and 16-bit sample conversion.
 */
public class Utility {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return null != info && info.isConnected();
    }

    public static boolean isUsingWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Only the network type is checked here, not whether the network is connected; no active
        // network gives false.
        return null != info && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "Android&model&release&sdk level", the platform part of the pfm field. */
    public static String generatePlatformString() {
        return "Android&" + Build.MODEL + "&" + Build.VERSION.RELEASE + "&" + Build.VERSION.SDK_INT;
    }

    /** length bytes from offset as 16-bit samples, in the order EventManagerMfe uses. */
    public static short[] byteToShortArray(byte[] data, int offset, int length) {
        return EventManagerMfe.byteToShortArray(data, offset, length);
    }

    /** The inverse of byteToShortArray: 2 bytes a sample. */
    public static byte[] shortToByteArray(short[] data) {
        // The array takes two bytes a sample in the device's native byte order, so 3 samples give
        // 6 bytes and an empty array gives an empty one.
        ByteBuffer buffer = ByteBuffer.allocate(data.length * 2).order(ByteOrder.nativeOrder());
        buffer.asShortBuffer().put(data);
        return buffer.array();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network, so both checks answer false instead
        // of throwing.
        return null == cm ? null : cm.getActiveNetworkInfo();
    }
}
