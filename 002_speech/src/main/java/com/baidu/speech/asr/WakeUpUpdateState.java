package com.baidu.speech.asr;

/**
 * 唤醒更新返回的code。
 * 
 */
public class WakeUpUpdateState {

    // 资源，唤醒引擎状态 无
    public static final int NONE = 0;

    // 资源，唤醒引擎状态 download成功
    public static final int SUCCESS = 1;

    // 资源，唤醒引擎状态 reset成功
    public static final int RESET = 2;

    // 资源，唤醒引擎状态，下载失败
    public static final int DOWNLOAD_FAILED = 2001;

    // 资源，唤醒引擎状态，校验MD5错误
    public static final int MD5_CHECK_ERROR = 2002;

    // 资源，唤醒引擎状态，解压错误
    public static final int UNZIP_ERROR = 2003;

    // 资源，唤醒引擎状态，json配置错误
    public static final int JSON_ERROR = 2004;

    // 资源，唤醒引擎状态，重置唤醒引擎错误
    public static final int RESET_FAILED = 2005;

    // 资源，唤醒引擎状态，未安装好唤醒引擎 (未安装wp资源)
    public static final int WP_FILE_ERROR = 2006;

    // 资源,下载被取消
    public static final int DOWNLOAD_CANCELLED = 2007;

    // 打开麦克风错误
    public static final int RECORDER_OPEN_FAILED = 3001;

    // 唤醒引擎释放失败
    public static final int ERROR_WAKEUP_ENGINE_FREE_FAIL = 11009;

}
