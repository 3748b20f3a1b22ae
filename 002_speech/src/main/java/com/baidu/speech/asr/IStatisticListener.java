package com.baidu.speech.asr;

/**
 * Receives the statistic events of the SDK (see StatisticConstant).
 */
public interface IStatisticListener {

    /**
     * @param eventId the event id, such as "5088"
     * @param content the event's JSON content
     */
    void onSendEvent(String eventId, String content);
}
