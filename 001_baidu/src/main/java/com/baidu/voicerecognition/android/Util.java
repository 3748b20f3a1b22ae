/*
 * Builds the platform descriptor string and offers an MD5 helper. pfm starts from Utility's
 * platform string, appends a connection marker, then the telephony device ID if one can be read;
 * toMd5 only delegates to MD5Util.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class Util
{

    public static String pfm(Context context) throws SecurityException {
        boolean isUsingWifi = Utility.isUsingWifi(context);
        String pfm = Utility.generatePlatformString();

        // "&1" marks Wi-Fi and "&3" any other connection. For example, platform "P" on Wi-Fi with
        // device ID "123" gives "P&1&123".
        if (isUsingWifi) {
            pfm += "&1"; // wifi
        } else {
            pfm += "&3";
        }

        String deviceId = "";
        // Any failure while reading the device ID is swallowed, so the string then ends with the
        // connection marker alone.
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (null != mTelephonyMgr) {
                deviceId = mTelephonyMgr.getDeviceId();
            }
            if (!TextUtils.isEmpty(deviceId)) {
                pfm += "&" + deviceId;
            }
        } catch (Exception ex) {
        }
        return pfm;
    }

    public static String toMd5(byte[] data, boolean toUpperCase) {
        return MD5Util.toMd5(data, toUpperCase);
    }
}
