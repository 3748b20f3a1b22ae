/*
 * Keeps the wake-up model's hotfix version state and turns each state change or push into a
 * statistic event sent through StatisticManager. Callers record the current and update versions
 * through the setters, call statPush when a push arrives, and later call setWakeupState with the
 * outcome. Every event carries common attributes built from the fields at send time.
 * statPush(true, ...) must run before a RESET outcome for that event to include the pre-reset
 * version.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class WakeupHotfixStateManager {
    private Context context;
    private static final String TAG = "Update-WakeupHotfix";
    private volatile String sdkVersion;
    private volatile String wakeupCurVersion;
    private volatile String wakeupUpdateVersion;
    private volatile String beforeResetVersion;
    private volatile int wakeupState = 0;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile WakeupHotfixStateManager instance;

    private static final String STATREPORT_KEY = "stat_report";
    private ReentrantLock lock = new ReentrantLock();
    private StatisticManager statisticManager = StatisticManager.getInstance();
    private String recVersion;

    private WakeupHotfixStateManager() {
        // The SDK version is read once here; setSdkVersion can replace it later.
        sdkVersion = SpeechEventManager.getSdkVersion();
    }

    public static WakeupHotfixStateManager getInstance() {
        if (instance == null) {
            synchronized (WakeupHotfixStateManager.class) {
                if (instance == null) {
                    instance = new WakeupHotfixStateManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getWakeupCurVersion() {
        return wakeupCurVersion;
    }

    public void setWakeupCurVersion(String wakeupCurVersion) {
        this.wakeupCurVersion = wakeupCurVersion;
    }

    public String getWakeupUpdateVersion() {
        return wakeupUpdateVersion;
    }

    public void setWakeupUpdateVersion(String wakeupUpdateVersion) {
        this.wakeupUpdateVersion = wakeupUpdateVersion;
    }

    public int getWakeupState() {
        return wakeupState;
    }

    public boolean isEnableHotfix() {
        // Reported as "1" or "0" in every event's is_support_update attribute.
        return ConfigUtil.enableHotfixWakeup;
    }

    /**
     * The state is stored before the event is sent. SUCCESS and RESET each have their own event,
     * and any other value counts as a failure.
     */
    public void setWakeupState(int state) {
        LogUtil.d(TAG, "setWakeupState wakeupState = "+state);
        wakeupState = state;
            switch (state) {
                case WakeUpUpdateState.SUCCESS:
                    sendUpdateSuccessEvent();
                    break;
                case WakeUpUpdateState.RESET:
                    sendResetSuccessEvent();
                    break;
                default:
                    // The raw state number becomes event_page, so each failure code stays distinct
                    // in the statistics.
                    sendUpdateFailedEvent(state);
                    break;
            }
    }

    public void statPush(boolean reset, String version) {
        LogUtil.d(TAG, "statPush reset = "+reset+", version = "+version+", msgId = ");
        if (reset) {
            // Saves the version being replaced so a later RESET outcome can report it as
            // before_reset_ver.
            beforeResetVersion = wakeupCurVersion;
            recVersion = "reset";
        } else {
            // sendUpdateFailedEvent reuses recVersion. A null version stays null here and is sent
            // there as an empty string.
            recVersion = version;
        }

        LogUtil.d(TAG, "statPush not sinkRom");
        sendReceivePushEvent(reset, version);
    }

    public void sendCopyFailedEvent(String msg){
        Map<String, String> mapAttribute = getBasicAttributes();
        mapAttribute.put("copy_failed_msg", msg);
        statisticManager.sendStatisticEvent(StatisticConstant.EVENT_ID_COPY_FAILED, mapAttribute);
    }

    private void sendUpdateSuccessEvent(){
        Map<String, String> mapAttribute = getBasicAttributes();
        statisticManager.sendStatisticEvent(StatisticConstant.EVENT_ID_UPDATE_SUCCESS, mapAttribute);
    }

    private void sendResetSuccessEvent(){
        Map<String, String> mapAttribute = getBasicAttributes();
        // If no statPush(true, ...) saved a non-empty current version, the event goes out without
        // before_reset_ver.
        if(!TextUtils.isEmpty(beforeResetVersion)){
            mapAttribute.put("before_reset_ver", beforeResetVersion);
        }else{
            LogUtil.e(TAG, "beforeResetVersion is empty");
        }
        statisticManager.sendStatisticEvent(StatisticConstant.EVENT_ID_RESET_SUCCESS, mapAttribute);
    }

    private void sendUpdateFailedEvent(int state){
        Map<String, String> mapAttribute = getBasicAttributes();
        mapAttribute.put("event_page", String.valueOf(state));
        mapAttribute.put("rec_wak_ver", recVersion == null ? "" : recVersion);
        statisticManager.sendStatisticEvent(StatisticConstant.EVENT_ID_UPDATE_FAILED, mapAttribute);
    }

    private void sendReceivePushEvent(boolean reset, String version){
        Map<String, String> mapAttribute = getBasicAttributes();
        if (reset) {
            mapAttribute.put("rec_wak_ver", "reset");
        } else {
            // A null or empty version leaves rec_wak_ver out of the push event instead of sending
            // an empty value.
            if (!TextUtils.isEmpty(version)) {
                mapAttribute.put("rec_wak_ver", version);
            }
        }
        statisticManager.sendStatisticEvent(StatisticConstant.EVENT_ID_RECEIVE_PUSH, mapAttribute);
    }


    /**
     * Builds a fresh map for each event, so callers can add keys without affecting other events.
     * Null version fields become empty strings, while sdkVersion is put as is.
     */
    private Map<String, String> getBasicAttributes(){
        Map<String, String> mapAttribute = new HashMap<String, String>();
        mapAttribute.put("business_from", sdkVersion);
        mapAttribute.put("event_value", wakeupCurVersion == null ? "" : wakeupCurVersion);
        mapAttribute.put("event_flag", wakeupUpdateVersion == null ? "" : wakeupUpdateVersion);
        mapAttribute.put("is_support_update", isEnableHotfix() ? "1" : "0");
        return mapAttribute;
    }

}
