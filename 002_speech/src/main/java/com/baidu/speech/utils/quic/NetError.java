/*
 * Translates network error codes into ASR error codes and reads the internal error code of a
 * Turbonet UrlRequestException through reflection, so that library is needed only at run time.
 * instanceOf and getInternalErrorCode share the lazily loaded exception class in
 * sUrlRequestErrorClazz.
 */
package com.baidu.speech.utils.quic;

import java.lang.reflect.Method;

public final class NetError {
    public static final int ERR_CONNECTION_CLOSED = -100;
    public static final int ERR_CONNECTION_RESET = -101;
    public static final int ERR_NAME_NOT_RESOLVED = -105;
    public static final int ERR_INTERNET_DISCONNECTED = -106;
    public static final int ERR_ADDRESS_UNREACHABLE = -109;
    public static final int ERR_TIMED_OUT = -7;
    public static final int ERR_CONNECTION_TIMED_OUT = -118;
    private static Class sUrlRequestErrorClazz = null;
    /**
     * Once a nonzero code has been read, getInternalErrorCode returns it for every later call,
     * whatever object is passed, until this public field is set back to 0.
     */
    public static int ErrorCode = 0;

    /**
     * Only -118 and -105 get their own codes: -118 gives 1003 when step is 1 and 1005 for any
     * other step, and -105 gives 5004. Every other value, including the other constants here,
     * gives 2100.
     */
    public static int netErrorToAsrError(int netError, int step) {
        /* 目前只实现了ERR_NAME_NOT_RESOLVED和ERR_CONNECTION_TIMED_OUT */
        switch (netError) {
        case ERR_CONNECTION_TIMED_OUT:
            /* 连接超时，step为1时返回1003，否则返回1005 */
            return (step == 1) ? 1003
                : 1005;

        case ERR_NAME_NOT_RESOLVED:
            return 5004;

        default:
            return 2100;
        }
    }
    
    /* 获取Turbonet库中定义的内部错误码 */
    public static int getInternalErrorCode(Object cronetException) {
        if (ErrorCode != 0) {
            return ErrorCode;
        }
        // Returns 0 when the Turbonet class is absent or the object is not such an exception.
        // Reflection failures below also give 0 and leave ErrorCode unchanged.
        if(!instanceOf(cronetException)) {
            return 0;
        }
        try {
            if (sUrlRequestErrorClazz == null) {
                sUrlRequestErrorClazz = Class.forName("com.baidu.turbonet.net.UrlRequestException");
                Method method = sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode");
                ErrorCode = (Integer) method.invoke(cronetException);
                return ErrorCode;
            } else {
                ErrorCode = (Integer)sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode").invoke(cronetException);
                return ErrorCode;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean instanceOf(Object cronetException) {
        if (sUrlRequestErrorClazz == null) {
            try {
                sUrlRequestErrorClazz = Class.forName("com.baidu.turbonet.net.UrlRequestException");
            } catch (ClassNotFoundException e) {
                return false;
            }
            return sUrlRequestErrorClazz.isInstance(cronetException);
        } else {
            return sUrlRequestErrorClazz.isInstance(cronetException);
        }
    }

    private NetError() {
    }
}
