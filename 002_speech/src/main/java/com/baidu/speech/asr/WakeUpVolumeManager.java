/*
 * Polls the device's audio streams every three seconds on a background thread and passes a coarse
 * volume level from 0 to 3 to SpeechEventManager.setWakeupVolumeInternal, but only when the level
 * changes. startVolume replaces any running schedule with a fresh task, and closeVolume stops it.
 * Each MyTask caches the stream maxima and reads the volume of one active stream, chosen in the
 * order system, alarm, music. It then maps that volume to a quarter of the stream's maximum.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.media.AudioManager;

import com.baidu.speech.utils.AudSoundUtil;
import com.baidu.speech.utils.LogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class WakeUpVolumeManager {
    private static final String TAG = WakeUpVolumeManager.class.getSimpleName();
    private Context mContext = null;
    private ScheduledExecutorService mExecutorService = null;

    public void startVolume(Context context) {
        this.mContext = context.getApplicationContext();
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            // Restarting cancels the old schedule first, so this manager has at most one polling
            // thread running at a time.
            mExecutorService.shutdownNow();
        }
        mExecutorService = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0 runs the first check at once. Each start builds a new MyTask, so its
        // cached maxima and last level begin unset again.
        mExecutorService.scheduleAtFixedRate(new MyTask(mContext), 0, 3000, TimeUnit.MILLISECONDS);
    }

    public void closeVolume() {
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdownNow();
            // Nulling the field lets a later startVolume create a new executor, and a second
            // closeVolume call does nothing.
            mExecutorService = null;
        }
    }

    private static class MyTask implements Runnable {
        private final Context mContext;
        private int mLastVolumeLevel;
        private int mMaxVolumeMusic;
        private int mMaxVolumeSystem;
        private int mMaxVolumeAlarm;

        public MyTask(Context context) {
            this.mContext = context;
            // -1 means not yet known. The last level then differs from every real level 0 to 3, so
            // the first run always reports, and the maxima are fetched on first use.
            mLastVolumeLevel = -1;
            mMaxVolumeMusic = -1;
            mMaxVolumeSystem = -1;
            mMaxVolumeAlarm = -1;
        }

        @Override
        public void run() {
            int volumeLevel = getCurrentVolumeLevel();
            LogUtil.i(TAG, "lastVolumeLevel=" + mLastVolumeLevel + ",curVolumeLevel=" + volumeLevel);
            if (mLastVolumeLevel != volumeLevel) {
                SpeechEventManager.setWakeupVolumeInternal(volumeLevel);
                mLastVolumeLevel = volumeLevel;
            }
        }

        private int getCurrentVolumeLevel() {
            boolean isMusicActive = AudSoundUtil.isMusicStreamActive(mContext);
            boolean isSystemActive = AudSoundUtil.isSystemStreamActive(mContext);
            boolean isAlarmActive = AudSoundUtil.isAlarmStreamActive(mContext);
            LogUtil.i(TAG,"isMusicActive=" + isMusicActive + ",isSystemActive=" + isSystemActive + ",isAlarmActive=" + isAlarmActive);
            // A maximum is fetched only while its cached value is negative, so a negative result
            // is fetched again on the next tick.
            if (mMaxVolumeMusic < 0) {
                mMaxVolumeMusic = AudSoundUtil.getStreamMaxVolume(mContext,AudioManager.STREAM_MUSIC);
            }
            if (mMaxVolumeSystem < 0) {
                mMaxVolumeSystem = AudSoundUtil.getStreamMaxVolume(mContext,AudioManager.STREAM_SYSTEM);
            }
            if (mMaxVolumeAlarm < 0) {
                mMaxVolumeAlarm = AudSoundUtil.getStreamMaxVolume(mContext,AudioManager.STREAM_ALARM);
            }
            LogUtil.i(TAG,"mMaxVolumeMusic=" + mMaxVolumeMusic + ",mMaxVolumeSystem=" + mMaxVolumeSystem + ",mMaxVolumeAlarm=" + mMaxVolumeAlarm);
            int curVolumeMusic = 0;
            int curVolumeSystem = 0;
            int curVolumeAlarm = 0;
            // Only one stream is read. The others stay 0 and map to level 0 for a non-negative
            // maximum, so the max below is the chosen stream's level, or 0 when no stream is
            // active.
            if (isSystemActive) {
                curVolumeSystem = AudSoundUtil.getStreamVolume(mContext,AudioManager.STREAM_SYSTEM);
            } else if (isAlarmActive) {
                curVolumeAlarm = AudSoundUtil.getStreamVolume(mContext,AudioManager.STREAM_ALARM);
            } else if (isMusicActive) {
                curVolumeMusic = AudSoundUtil.getStreamVolume(mContext,AudioManager.STREAM_MUSIC);
            }
            LogUtil.i(TAG,"curVolumeMusic=" + curVolumeMusic + ",curVolumeSystem=" + curVolumeSystem + ",curVolumeAlarm=" + curVolumeAlarm);
            int curVolumeLevelMusic = getVolumeLevel(curVolumeMusic, mMaxVolumeMusic);
            int curVolumeLevelSystem = getVolumeLevel(curVolumeSystem, mMaxVolumeSystem);
            int curVolumeLevelAlarm = getVolumeLevel(curVolumeAlarm, mMaxVolumeAlarm);
            LogUtil.i(TAG,"curVolumeLevelMusic=" + curVolumeLevelMusic + ",curVolumeLevelSystem=" + curVolumeLevelSystem + ",curVolumeLevelAlarm=" + curVolumeLevelAlarm);
            return Math.max(curVolumeLevelMusic, Math.max(curVolumeLevelSystem, curVolumeLevelAlarm));
        }

        /**
         * Splits 0..maxVolume into quarters with integer division. Example: maxVolume 15 gives
         * thresholds 3, 6 and 9, so value 3 is level 0, 5 is 1, 9 is 2 and 10 is 3. With maxVolume
         * below 4 every threshold is 0, so 0 is level 0 and any positive value is level 3.
         */
        private int getVolumeLevel(int value, int maxVolume) {
            int level0 = maxVolume / 4;
            int level1 = level0 * 2;
            int level2 = level0 * 3;
            if (value <= level0) {
                return 0;
            } else if (value <= level1) {
                return 1;
            } else if (value <= level2) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    private static class WakeUpVolumeManagerHolder {
        private static final WakeUpVolumeManager INSTANCE = new WakeUpVolumeManager();
    }

    public static WakeUpVolumeManager getInstance() {
        return WakeUpVolumeManagerHolder.INSTANCE;
    }

    private WakeUpVolumeManager() {
    }
}
