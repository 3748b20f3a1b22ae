/*
 * Reads PCM bytes either from a supplied InputStream or from one AudioRecord held in a static
 * field, and closes whichever one it was built with.
 */
package com.baidu.speech.audio;

import android.media.AudioRecord;
import android.util.Log;

import com.baidu.speech.client.ClientManager;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

class InnerSourceInputStream {

    private InputStream source;
    private static AudioRecord audioRecorder;//唤醒词识别和语音识别共用audioRecorder

    InnerSourceInputStream(InputStream source) {
        this.source = source;
    }

    InnerSourceInputStream(AudioRecord record) {
        // The recorder is static, so this replaces it for every instance that reads from it, not
        // just this one.
        audioRecorder = record;
    }

    public int read(final byte[] pcm) throws IOException {
        int tmp = 0;
        if (null == source) {
            int tmpNumber;
            try {
                tmpNumber = audioRecorder.read(pcm, 0, pcm.length);
            } catch (Exception e) {
                // Any exception other than IOException, such as one from an unset recorder, is
                // reported as 0 bytes read.
                tmpNumber = 0;
                if (e instanceof IOException) {
                    throw new IOException("recorder error #" + e.getMessage());
                }
            }

            // AudioRecord.read returns negative error codes, and these surface as IOException with
            // the code in the message.
            if (tmpNumber < 0) {
                throw new IOException("recorder error #" + tmpNumber);
            }

            tmp = tmpNumber;
        } else {
            tmp = source.read(pcm);
        }
        return tmp;
    }

    public void close() throws IOException {
        if (null != source) {
            source.close();
        } else if (audioRecorder != null) {
            //先结束进程，才调用release
            if (ConfigUtil.enableIPC && !ConfigUtil.sinkRom) {
                ClientManager.getInstance(null, 0).closeClient();
            }
            Log.d("InnerSourceInputStream", "AudioRecord closing");
            try {
                LogUtil.d("InnerSourceInputStream", "AudioRecord closing");
                audioRecorder.stop();
                audioRecorder.release();
                // After release the static field and mIsRecordRun are cleared, so a new recorder
                // must be passed in before reading again. Failures while stopping are logged, not
                // thrown.
                audioRecorder = null;
                PrivateMicrophoneInputStream.mIsRecordRun = false;
                LogUtil.d("InnerSourceInputStream", "AudioRecord closed");
            } catch (Exception e) {
                LogUtil.d("InnerSourceInputStream", "AudioRecord closing Exception");
                e.printStackTrace();
            }
            Log.d("InnerSourceInputStream", "AudioRecord closed");
        }
    }

}
