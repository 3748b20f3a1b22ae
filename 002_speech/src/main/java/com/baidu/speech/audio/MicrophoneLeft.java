package com.baidu.speech.audio;

import android.media.AudioRecord;

import com.baidu.speech.audio.MicrophoneServer.MicAudioListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Returns the first 16-bit sample of each 4-byte frame from the interleaved stream, so a read
 * yields half the bytes it consumed.
 */
public final class MicrophoneLeft extends InputStream {

  private final static String TAG = "MicrophoneLeft";
  private final static Logger logger = Logger.getLogger(TAG);
  private final InputStream in;
  private final PrivateMicrophoneInputStream micIn;
  private final int sample;
  private byte[] tmp = new byte[2048];


  public MicrophoneLeft(int sample, long limit, int backOneShotTime, MicAudioListener lis) throws IOException {
    this(1, sample, limit, backOneShotTime, lis);
  }

  public MicrophoneLeft(AudioRecord record, MicAudioListener lis) throws IOException {
    this(1, 16000, null, record, lis);
  }

  public MicrophoneLeft(int audioSrc, int sample, long limit, int backOneShotTime, MicAudioListener lis)
          throws IOException {
    this(audioSrc, sample, null, limit, backOneShotTime, lis);
  }

  public MicrophoneLeft(int sample, InputStream inp, long limit,
                    MicAudioListener lis) throws IOException {
    // sample is passed on with audio source 1, so it must be 16000 or the constructor throws.
    this(1, sample, inp, limit, 0, lis);
  }

  public MicrophoneLeft(int audioSrc, int sample, InputStream inp, long limit, int backOneShotTime,
                    MicAudioListener lis) throws IOException {
    this(audioSrc, sample, inp, null, limit, backOneShotTime, lis);
  }

  public MicrophoneLeft(int audioSrc, int sample, InputStream inp, AudioRecord audioRecord,
                    MicAudioListener lis) throws IOException {
    this(audioSrc, sample, inp, audioRecord, 0, 0, lis);
  }

  public MicrophoneLeft(int audioSrc, int sample, InputStream inp, AudioRecord audioRecord,
                    long limit, int backOneShotTime, MicAudioListener lis) throws IOException {
    this.sample = sample;
    // Unlike MicrophoneDouble, this passes 1 plus the caller's limit and backOneShotTime values.
    micIn = new PrivateMicrophoneInputStream(audioSrc, 16000, inp,
            audioRecord, 1, limit, backOneShotTime, lis);
    if (sample == 16000) {
      in = micIn;
    } else {
      throw new UnsupportedOperationException("bad sample, " + sample);
    }
  }

  @Override
  public int read() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // Up to 2 * len (at most 2048) bytes go into tmp and output starts at b[off]. Example:
    // num 8 copies tmp[0,1] and tmp[4,5] into b[off..off+3] and returns 4. An end-of-stream -1
    // comes back as 0.
    int num = in.read(tmp, 0, Math.min(tmp.length, len * 2));
    int j = 0;
    for (int i = 0; i <= num; i = i + 2) {
      if (j < num) {
        b[off + i] = tmp[j];
        b[off + i + 1] = tmp[j + 1];
        j = j + 4;
      }
    }
    return num / 2;
  }

  /**
   * Returns an offset in audio stream in byte.
   */
  public long position() {
    long inputPosition = micIn.position();
    if (8000 == sample) {
      inputPosition = inputPosition / 2;
    }
    return inputPosition;
  }

  /**
   * Move to specified position in byte.
   */
  public void position(long pos) {
    micIn.position(pos, 0, 0);
  }

  /**
   * Returns an offset in audio stream in milliseconds.
   */
  public long mills() {
    // Divides by 32 bytes per ms, as mills(long) below multiplies.
    return position() / (sample * 2 / 1000);
  }

  public void mills(long millis) {
    // Inverse of mills(): 16000 * 2 / 1000 = 32 bytes per ms, so 100 ms gives offset 3200.
    long pos = millis * (sample * 2 / 1000);
    position(pos);
  }

  /**
   * Returns an offset in audio stream in milliseconds.
   */
  public long globalMills() {
    long globalPosition = micIn.globalPosition();
    // 32 is the 16 kHz, 16-bit byte-per-ms rate.
    return globalPosition / 32;
  }

  /**
   * Returns an offset of the recording since the start.
   * Does not depend on current position in the audio stream.
   */
  private long globalPosition() {
    long globalPosition = micIn.globalPosition();
    return globalPosition / (16000 / sample);
  }


  @Override
  public void close() throws IOException {
    super.close();
    in.close();
  }

}
