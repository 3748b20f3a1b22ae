/*
 * Maps the TTS error codes 1010 to 1060, in steps of ten, to user-facing Chinese messages.
 */
package com.baidu.translate.asr.tts;

class ErrorMessages {

    static String getErrorMessage(int code) {
        // Any other code yields an empty string, not null.
        String message = "";
        switch (code) {
            case 1010://无网络
                message = "无网络";
                break;

            case 1020: //网络超时
                message = "网络连接超时";
                break;

            case 1030:
                message = "服务器端出错";
                break;

            case 1040:
                message = "不合法网络地址或本地文件不存在";
                break;

            case 1050:
                message = "音频文件不正确，不能播放";
                break;

            case 1060:
                message = "没有存储卡读写权限";
                break;

        }
        return message;
    }

}
