package com.baidu.voicerecognition.android;

/**
 * Marks a type whose name an obfuscator must keep.
 */
public interface NoProGuard {
}
