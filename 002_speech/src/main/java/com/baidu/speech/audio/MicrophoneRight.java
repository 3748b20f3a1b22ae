/*
 * Wraps a 16000 Hz PrivateMicrophoneInputStream and returns only the 2-byte sample at offset 2 of
 * every 4-byte frame it reads, which halves the byte count. Constructors chain to the
 * five-argument form, which passes no listener and accepts only sample 16000. The millisecond
 * helpers convert the wrapped stream's byte offsets at 32 bytes per ms.
 */
package com.baidu.speech.audio;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public final class MicrophoneRight extends InputStream {

  private final static String TAG = "MicrophoneRight";
  private final static Logger logger = Logger.getLogger(TAG);
  private final InputStream in;
  private final PrivateMicrophoneInputStream micIn;
  private final int sample;
  /**
   * Per-instance scratch buffer for raw frames. Its 2048 bytes cap each read at 1024 output bytes.
   */
  private byte[] tmp = new byte[2048];


  public MicrophoneRight(int sample) throws IOException {
    this(1, sample);
  }

  public MicrophoneRight(AudioRecord record) throws IOException {
    this(1, 16000, null, record);
  }

  public MicrophoneRight(int audioSrc, int sample)
          throws IOException {
    this(audioSrc, sample, null);
  }

  public MicrophoneRight(int sample, InputStream inp) throws IOException {
    this(1, sample, inp);
  }

  public MicrophoneRight(int audioSrc, int sample, InputStream inp) throws IOException {
    this(audioSrc, sample, inp, null);
  }

  public MicrophoneRight(int audioSrc, int sample, InputStream inp, AudioRecord audioRecord) throws IOException {
    this(audioSrc, sample, inp, audioRecord, 0);
  }

  public MicrophoneRight(int audioSrc, int sample, InputStream inp, AudioRecord audioRecord, long limit) throws IOException {
    this.sample = sample;
    // Passes 0 for the same argument MicrophoneLeft sets to 1, and always passes backOneShotTime 0.
    micIn = new PrivateMicrophoneInputStream(audioSrc, 16000, inp,
            audioRecord, 0, limit, 0, null);
    // sample only decides whether construction succeeds and scales the offset helpers. The wrapped
    // stream is created at 16000 either way.
    if (sample == 16000) {
      in = micIn;
    } else {
      throw new UnsupportedOperationException("bad sample, " + sample);
    }
  }

  @Override
  public int read() throws IOException {
    // Single-byte reads are not supported; use a buffer read.
    throw new UnsupportedOperationException();
  }

  @Override
  public int read(byte[] b) throws IOException {
    // Goes through the frame-splitting read below rather than a plain copy.
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int num = in.read(tmp, 0, Math.min(tmp.length, len * 2));
    // Starting at 2 skips the first sample of each frame. Example: num 8 copies tmp[2,3] and
    // tmp[6,7] into b[off..off+3] and returns 4. At most 2 * len bytes are read, and an
    // end-of-stream -1 comes back as 0.
    int j = 2;
    for (int i = 0; i <= num; i = i + 2) {
      if (j <= num) {
        b[off + i] = tmp[j];
        b[off + i + 1] = tmp[j + 1];
        j = j + 4;
      }
    }
    return num / 2;
  }

  private long position() {
    long inputPosition = micIn.position();
    if (8000 == sample) {
      inputPosition = inputPosition / 2;
    }
    return inputPosition;
  }

  public void position(long pos) {
    // Moves the wrapped stream, so pos is counted in its raw frame bytes, not in the halved
    // output.
    micIn.position(pos, 0, 0);
  }

  public long mills() {
    // At 16000 Hz the divisor is 32 bytes per ms, so offset 6400 gives 200 ms.
    return position() / (sample * 2 / 1000);
  }

  public void mills(long millis) {
    // Inverse of mills(): 50 ms becomes offset 1600.
    long pos = millis * (sample * 2 / 1000);
    position(pos);
  }

  public long globalMills() {
    long globalPosition = micIn.globalPosition();
    // Divides by a fixed 32 whatever sample is.
    return globalPosition / 32;
  }

  private long globalPosition() {
    long globalPosition = micIn.globalPosition();
    return globalPosition / (16000 / sample);
  }


  @Override
  public void close() throws IOException {
    super.close();
    // InputStream.close does nothing, so closing in is the step that stops the wrapped stream.
    in.close();
  }

}
