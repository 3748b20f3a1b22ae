package com.baidu.speech.easr;

import com.baidu.speech.sigproc.dci.DciFeatureCompress;
import com.baidu.speech.sigproc.dci.DciVersionAndState;

/**
 * Every native entry point is static synchronized, so calls from all threads are serialized on
 * this class.
 */
public class DCIProcessJni {

    static {
        try {
            System.loadLibrary("dci_judge");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            System.loadLibrary("bdDciProc");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Only static methods are offered, so instances are never created.
     */
    private DCIProcessJni() {
    }

    /**
     * 初始化DCI
     *
     * @param fileFullPath DCI文件路径
     */
    public static synchronized native int dciInit(String fileFullPath);

    /**
     * 反初始化DCI模块
     */
    public static synchronized native int dciUninit();

    /**
     * 读取DCI配置文件
     *
     * @param fileFullPath DCI文件路径
     */
    public static synchronized native int dciReadConfigFile(String fileFullPath);

    /**
     * 获取DCI的版本号和状态
     */
    public static synchronized native DciVersionAndState dciGetConfigVersionAndState();

    /**
     * 更新DCI配置
     */
    public static synchronized native int dciUpdateConfig();

    /**
     * @param features 采样的features数据
     * @param rows     行
     * @param cols     列
     */
    public static synchronized native int dciSelect(float[][] features, int rows, int cols);

    /**
     * @param features     采样的features数据
     * @param featureNames 使用的features的名字
     * @param rows         行
     * @param cols         列
     */
    public static synchronized native int dciSelectNew(float[][] features, String[] featureNames, int rows, int cols);

    /**
     * @param features 采样的features数据
     * @param rows     行
     * @param cols     列
     * @return 压缩日志
     */
    public static synchronized native DciFeatureCompress dciGetLog(float[][] features, int rows, int cols);
}
