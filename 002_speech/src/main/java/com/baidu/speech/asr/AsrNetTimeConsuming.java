/*
 * Measures, per sn, how many milliseconds pass between sending the package that marks the end of
 * the audio and receiving the final_result. addPackage stamps the send time of each package and
 * notes when a last package was sent. addFinalResult then picks the matching send time, stores the
 * elapsed time under the sn and empties the package list, and getDeltaTime hands that value out
 * once. Recording only happens when ConfigUtil.enableAsrNetworkConsuming is true and
 * UploadSingleton.isUpLog is nonzero. All state is static, so every instance shares it.
 */
package com.baidu.speech.asr;

import android.text.TextUtils;

import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.upload.UploadSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AsrNetTimeConsuming {
    private static final String TAG = "AsrNetTimeConsuming";
    private static volatile AsrNetTimeConsuming instance = null;

    // 每一个package的发送时间
    private static List<Long> packagesTime = new ArrayList<Long>();
    // 按sn保存每个final_result的耗时
    private static Map<String, Long> deltaTimes = new ConcurrentHashMap<String, Long>();
    // 该标记是否添加end
    private static volatile int endMode = 0;

    /**
     * Once the list holds more than this many times, it is cleared before the next one is added,
     * so it never exceeds 301 entries.
     */
    private static final int MAX_COUNT = 300;

    private AsrNetTimeConsuming() {

    }

    /**
     * 单例获取
     */
    public static AsrNetTimeConsuming getInstance() {
        // Creates the instance lazily. Because the fields are static, which instance is returned
        // does not affect the shared state.
        if (instance == null) {
            synchronized (AsrNetTimeConsuming.class) {
                instance = new AsrNetTimeConsuming();
            }
        }
        return instance;
    }

    /**
     * 清空发送包之间的时间计算
     */
    public synchronized void clearPackagesTime() {
        if ((!ConfigUtil.enableAsrNetworkConsuming) || UploadSingleton.isUpLog == 0) {
            return;
        }

        LogUtil.d(TAG, "clearPackagesTime");
        packagesTime.clear();
        endMode = 0;
    }

    /**
     * 该方法一般在底层send包的地方进行 发送一个包调用一次,记录发送时间
     *
     * @param isLastPkg 是否last包
     */
    public synchronized void addPackage(boolean isLastPkg) {
        if ((!ConfigUtil.enableAsrNetworkConsuming) || UploadSingleton.isUpLog == 0) {
            return;
        }


        long curTime = System.currentTimeMillis();

        if (packagesTime.size() > MAX_COUNT) {
            // 个数超过MAX_COUNT后 清除所有计时时间
            packagesTime.clear();
        }
        packagesTime.add(curTime);
        // Only the first last package of a round sets the flag. Later ones leave it at 1.
        if (endMode == 0 && isLastPkg) {
            // 只设置一次标记
            endMode = 1;
        }

    }

    /**
     * 在final_result获取后进行结果处理,计算结束包处理到结果回到的耗时
     *
     * @param rawJsonString final_result的json字符
     */
    public synchronized void addFinalResult(String rawJsonString) {
        if ((!ConfigUtil.enableAsrNetworkConsuming) || UploadSingleton.isUpLog == 0) {
            return;
        }

        String sn;
        int raf;
        try {
            JSONObject result = new JSONObject(rawJsonString);
            // Both sn and raf are required. If either is missing or the JSON does not parse, the
            // method returns without resetting endMode or the package list.
            sn = result.getString("sn");
            raf = result.getInt("raf");
        } catch (Exception e) {
            LogUtil.i(TAG, "Exception:" + e.getMessage());
            return;
        }

        LogUtil.d(TAG, "addFinalResult sn = " + sn + ", frame = " + raf);
        if (TextUtils.isEmpty(sn)) {
            LogUtil.e(TAG, "sn is empty");
        } else {


            if (endMode == 0) {
                // vad上传手机端端点
                endMode = 2;

                // 由raf换算出最后一包的序号（向上取整）
                int lastpacket = raf * 10 / 160 + (raf * 10 % 160 == 0 ? 0 : 1);
                // Turns the 1-based package count into a list index. For raf 33: 330/160 is 2 with
                // remainder 10, so lastpacket is 3 and the index is 2. For raf 32, lastpacket is 2
                // and the index is 1.
                int packageNum = lastpacket - 1;
                if (packagesTime.size() == 0) {
                    LogUtil.e(TAG, "packageTimes.size = 0");
                    endMode = 0;
                    return;
                }
                // raf 0 gives index -1 and is rejected, as is an index past the recorded packages.
                // Both paths reset endMode but keep the package list.
                if (packageNum < 0 || packageNum >= packagesTime.size()) {
                    LogUtil.e(TAG, "error : packageNum = " + packageNum + ", packagesTime.size = " + packagesTime.size());
                    endMode = 0;
                    return;
                }

                long deltaTime = System.currentTimeMillis() - packagesTime.get(packageNum);
                LogUtil.d(TAG, "deltaTime = " + deltaTime + ", endMode = 2, packageNum = " + packageNum + ", packagesTime.size = " + packagesTime.size() + ", sn = " + sn);
                deltaTimes.put(sn, deltaTime);

            } else if (endMode == 1) {
                if (packagesTime.size() == 0) {
                    LogUtil.e(TAG, "packageTimes.size = 0");
                    endMode = 0;
                    return;
                }
                // With an explicit last package, the newest send time is taken as the end.
                long deltaTime = System.currentTimeMillis() - packagesTime.get(packagesTime.size() - 1);
                LogUtil.d(TAG, "deltaTime = " + deltaTime + ", endMode = 1, sn = " + sn);
                deltaTimes.put(sn, deltaTime);

            } else {
                LogUtil.e(TAG, "endMode = 2 and add final time");
            }


        }

        // 点了final出来，重置标记和信息
        endMode = 0;
        // Runs after every parsed final_result, so the next round's packages start from an empty
        // list.
        clearPackagesTime();
    }

    /**
     * 获取识别结束包到final_result耗时
     *
     * @param sn 识别的sn
     * @return ms
     */
    public long getDeltaTime(String sn) {

        if (TextUtils.isEmpty(sn)) {
            return -1;
        }
        LogUtil.d(TAG, "sn = " + sn);
        // Reading removes the value, so a second call for the same sn returns -1.
        Long ret = deltaTimes.get(sn);
        deltaTimes.remove(sn);
        return ret == null ? -1 : ret;
    }

}
