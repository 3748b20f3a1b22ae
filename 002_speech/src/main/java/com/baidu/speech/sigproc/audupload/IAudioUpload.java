/*
 * Contract for the upload backends used by AudioUpload: queue frames, apply wake markers, and
 * release.
 */
package com.baidu.speech.sigproc.audupload;

public interface IAudioUpload {
    void uploadData(int type, byte[] data);

    void reset(int type, long index);

    void clear();
}
