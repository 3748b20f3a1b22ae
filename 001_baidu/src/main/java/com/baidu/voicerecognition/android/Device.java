/*
 * Derives the id from ANDROID_ID, or from a random UUID saved in the "bds_device" preferences when
 * there is none, and hashes it with MD5Util.toMd5.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable id of this device: the MD5 of ANDROID_ID, or of a random id kept in the app's
 * preferences when there is none.
 */
public class Device {

    /**
     * Synchronized so two first calls cannot each create and save a different random id.
     */
    public static synchronized String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("bds_device", Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            if (null == id) {
                id = UUID.randomUUID().toString();
                // commit writes before returning, so later calls read the same id.
                prefs.edit().putString("id", id).commit();
            }
        }
        return MD5Util.toMd5(id.getBytes(), true);
    }
}
