/*
 * Fills parameters a caller leaves out. sample and ver ignore the Context and return fixed values,
 * while app, pfm and uid read the package name, Util.pfm and the hashed Device id.
 */
package com.baidu.speech;

import android.content.Context;

import com.baidu.voicerecognition.android.Device;
import com.baidu.voicerecognition.android.Util;

/**
 * Default values of the session parameters a caller leaves out.
 */
class Policy {

    static final String VERSION = "2.1.20.2016623";

    static int sample(Context context) {
        return 16000;
    }

    static String app(Context context) {
        return context.getPackageName();
    }

    static String pfm(Context context) {
        return Util.pfm(context);
    }

    static String uid(Context context) {
        return Device.getDeviceID(context);
    }

    static String ver(Context context) {
        return VERSION;
    }
}
