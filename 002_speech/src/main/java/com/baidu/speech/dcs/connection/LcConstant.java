/*
 * Shared constants for a long-lived socket connection: message type codes, server hosts and ports,
 * timing values, intent action and key names, and status codes. None of them is used within this
 * class. Util reads SERVER_PORT as its fallback port.
 */
package com.baidu.speech.dcs.connection;

public class LcConstant {

    /**
     * Request codes are 0x10 to 0x12 and response codes are 0xa0 to 0xa3, so the high digit tells
     * direction. Each response shares its low digit with a request (0x11 pairs with 0xa1), except
     * push data at 0xa3, which has no request.
     */
    public static final int MESSAGE_REQUEST_ACTIVE = 0x10;// 心跳维持链接
    public static final int MESSAGE_REQUEST_CONTROL = 0x11;// 控制命令
    public static final int MESSAGE_REQUEST_DATA = 0x12;// 数据
    public static final int MESSAGE_RESPONSE_ACTIVE = 0xa0;// 心跳维持链接
    public static final int MESSAGE_RESPONSE_CONTROL = 0xa1;// 控制命令
    public static final int MESSAGE_RESPONSE_DATA = 0xa2;// 数据
    public static final int MESSAGE_RESPONSE_PUSH_DATA = 0xa3;// 推送数据


    public static final String NAME_SERVER = "服务器";
    public static final String NAME_CLIENT = "客户端";
    public static final String SERVER_HOST_QA = "203.0.113.10";// QA服务器
    public static final String SERVER_HOST = "audiolc.example";
    public static final int SERVER_PORT_QA = 80; // 长连qa服务器端口
    /**
     * Util.getDcsLCPort returns this port when its reflective lookup fails.
     */
    public static final int SERVER_PORT = 443;

    public static final int LC_PID = 771;
    public static final String LC_KEY = "YOUR_LC_KEY";
    /**
     * Units are mixed: these three values are in seconds but SOCKET_DIED_TIME is in milliseconds.
     * 38000 ms is the 30 s read interval plus the 8 s read timeout.
     */
    public static final int SOCKET_READ_TIMEOUT = 8; // 秒
    public static final int SOCKET_ACTIVE_TIME = 30; // 秒
    public static final int SOCKET_READ_INTERNAL_TIME = 30;// 秒,超过30秒，相当于没有收到心跳
    public static final int SOCKET_DIED_TIME = 38000; // 毫秒
    public static final int DISCONN_NOTIFY_INTERNAL_TIME = 1;

    // intent action
    public static final String ACTION_SOCKET_MESSSAGE = "com.baidu.speech.dcs.connection.socketmessage";
    // just for dsp cuold duumi
    public static final String ACTION_SOCKET_STATUS = "action_socket_status";
    // kv
    public static final String LC_DATA = "lc.data";
    public static final String LC_WK_UPDATE = "lc.wk.update";
    public static final String LC_CONTROL_STATUS = "lc.connect.status";
    public static final String LC_CONTROL_ERROR = "lc.error";

    // lc status
    // lc socket connect status
    public static final int STATUS_SOCKET_CONNECT = -1;
    public static final int STATUS_SOCKET_DISCONNECT = -2;
    // lc buccessed status
    public static final int STATUS_BUSSINESS_CONNECT = 1;
    public static final int STATUS_BUSSINESS_DISCONNECT = 0;

    public static final int STATUS_CONNECTTING = 2;
    public static final int STATUS_DISCONNECTTING = 3;


    public static final int STATUS_ERROR = -3;


}
