/*
 * Two callbacks for a message of a numeric type: text alone, or text with raw bytes.
 */
package com.baidu.speech.client;

/**
 * Receives the messages that the ROM signal channel reads.
 */
public interface MessageListener {

    void message(int type, String msg);

    void message(int type, String msg, byte[] data);
}
