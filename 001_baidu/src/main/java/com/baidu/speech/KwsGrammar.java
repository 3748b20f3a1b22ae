/*
 * Turns stored grammar bytes into the text the recognizer reads, passing them through unchanged.
 */
package com.baidu.speech;

/**
 * Grammar files that are not JSON.
 */
class KwsGrammar {

    /**
     * Turns a stored grammar into its UTF-8 text. Grammars are stored as plain UTF-8 text, so
     * the bytes are returned as they are.
     */
    static byte[] swap(byte[] raw) {
        return raw;
    }
}
