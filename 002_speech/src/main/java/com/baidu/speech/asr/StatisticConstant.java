package com.baidu.speech.asr;

/**
 * 统计用常量
 * 
 */
public class StatisticConstant {

    // 唤醒成功
    public static final String EVENT_ID_WAKEUP_SUCCESS = "5071";

    // 接受到push
    public static final String EVENT_ID_RECEIVE_PUSH = "5072";

    // 更新成功
    public static final String EVENT_ID_UPDATE_SUCCESS = "5073";

    // 重置成功
    public static final String EVENT_ID_RESET_SUCCESS = "5074";

    // 更新失败
    public static final String EVENT_ID_UPDATE_FAILED = "5075";

    // 唤醒引擎启动失败
    public static final String EVENT_ID_WAKEUP_FAILED = "5087";

    // 词条复制失败
    public static final String EVENT_ID_COPY_FAILED = "5088";

    // 调用sdk的类名
    public static final String KEY_SDK_VERSION = "business_from";

    // event事件, push接到的版本号(5072) 或 资源成功(5073) 资源重置成功(5074)
    public static final String KEY_CURRENT_WAKEUP_VERSION = "event_value";

    // event事件，上一次成功版本号
    public static final String KEY_LAST_WAKEUP_VERSION = "event_flag";

    // event事件，是否支持更新
    public static final String KEY_SUPPORT_UPDATE = "is_support_update";

    // event事件，重置之前的版本号
    public static final String KEY_BEFORE_RESET_VERSION = "before_reset_ver";

    // event事件, push接到的版本号
    public static final String KEY_RECEIVE_WAKEUP_VERSION = "rec_wak_ver";

    // event事件, 页面
    public static final String KEY_EVENT_PAYGE = "event_page";

    // event事件 复制失败信息
    public static final String KEY_EVENT_COPY_FAILED = "copy_failed_msg";

}
