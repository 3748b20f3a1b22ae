package com.baidu.speech.asr;

import com.baidu.speech.audio.MicrophoneServer;

/**
 * A wake-up controller: the only microphone listener that the shared recorder keeps and tells
 * when it gives no data.
 */
public interface WakeUpControl extends MicrophoneServer.MicAudioListener {
}
