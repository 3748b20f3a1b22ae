/*
 * Common contract of every engine endpoint: input arrives through send, and output leaves through
 * the registered listeners.
 */
package com.baidu.speech;

/**
 * An event bus endpoint. Commands and results travel as a name, JSON text params (or null) and an
 * optional slice of bytes.
 */
public interface EventManager {

    void send(String name, String params, byte[] data, int offset, int length);

    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);
}
