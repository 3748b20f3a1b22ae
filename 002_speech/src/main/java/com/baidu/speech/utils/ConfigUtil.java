/*
 * Process-wide feature switches held as public static non-final fields with their defaults, so any
 * code can change them at run time without synchronization. The private constructor stops
 * instances from being made.
 */
package com.baidu.speech.utils;

public final class ConfigUtil {
    public static boolean VAD_BEGIN_SEND_TO_SIGNAL = true;

    public static boolean enableIPC = true;
    public static boolean useTurbonet = true;
    public static boolean useQuic = true;
    public static boolean supportDCI = true;
    public static boolean saveDCIData = false;

    public static boolean enableAEC = false; // current no aec

    public static boolean sinkRom = false;
    public static boolean enableRomSocket = false;
    public static boolean enableOriAudUpload = false;
    public static int sdkWakeupVolumeType = 2;
    public static boolean enableAsrNetworkConsuming = true;
    public static boolean saveOriAudUpload = false;
    public static boolean enableHotfixWakeup = false;
    public static boolean enableSigPkgIndex = false;
    public static boolean enableMTJStat = false;

    private ConfigUtil() { }
}
