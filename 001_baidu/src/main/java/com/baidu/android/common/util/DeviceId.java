/*
 * Builds the ids sent with requests from two sources: the hashed id of Device.getDeviceID and the
 * telephony IMEI that getIMEI reads. The other methods combine these or pass them through
 * unchanged. getIMEI turns a missing service, a null id or any failure into "", so no method here
 * returns null.
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.baidu.voicerecognition.android.Device;

/**
 * Ids of this device sent with requests and signed with them; never null.
 */
public class DeviceId {

    /**
     * The device id, "|", then the IMEI reversed ("0" when there is none).
     */
    public static String getCUID(Context context) {
        String imei = getIMEI(context);
        // The IMEI is reversed and placed after the separator. For example, IMEI "123456" gives
        // "<device id>|654321", and an empty IMEI gives "<device id>|0".
        return Device.getDeviceID(context) + "|" + new StringBuilder(TextUtils.isEmpty(imei) ? "0" : imei).reverse();
    }

    /**
     * The IMEI from TelephonyManager; "" when there is none or it may not be read.
     */
    public static String getIMEI(Context context) {
        // Every exception is caught, not only the permission error, so a failing telephony service
        // never reaches callers.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = null == tm ? null : tm.getDeviceId();
            return null == imei ? "" : imei;
        } catch (Exception e) {
            return ""; // no READ_PHONE_STATE
        }
    }

    /**
     * The stable device id (see Device.getDeviceID).
     */
    public static String getDevID(Context context) {
        return Device.getDeviceID(context);
    }

    /**
     * The international mobile equipment id: the IMEI.
     */
    public static String getIntlMobEqId(Context context) {
        return getIMEI(context);
    }
}
