/*
 * Exposes a PrivateMicrophoneInputStream as a plain InputStream, passing reads through unchanged
 * and converting its byte offsets to milliseconds. All constructors chain to the six-argument one,
 * which fixes the wrapped stream at 16000 Hz and rejects any other sample value.
 */
package com.baidu.speech.audio;

import android.media.AudioRecord;

import com.baidu.speech.audio.MicrophoneServer.MicAudioListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public final class MicrophoneDouble extends InputStream {

  private final static String TAG = "MicrophoneDouble";
  private final static Logger logger = Logger.getLogger(TAG);
  private final InputStream in;
  private final PrivateMicrophoneInputStream micIn;
  private final int sample;
  private byte[] tmp = new byte[2048];


  public MicrophoneDouble(int sample, MicAudioListener lis) throws IOException {
    this(1, sample, lis);
  }

  public MicrophoneDouble(AudioRecord record, MicAudioListener lis) throws IOException {
    // The AudioRecord form fixes audio source 1 and 16000 Hz, with no InputStream.
    this(1, 16000, null, record, lis);
  }

  public MicrophoneDouble(int audioSrc, int sample, MicAudioListener lis)
          throws IOException {
    this(audioSrc, sample, null, lis);
  }

  public MicrophoneDouble(int sample, InputStream inp, MicAudioListener lis) throws IOException {
    this(1, sample, inp, lis);
  }

  public MicrophoneDouble(int audioSrc, int sample, InputStream inp, MicAudioListener lis)
          throws IOException {
    this(audioSrc, sample, inp, null, lis);
  }

  public MicrophoneDouble(int audioSrc, int sample, InputStream inp, AudioRecord audioRecord,
                    MicAudioListener lis) throws IOException {
    this(audioSrc, sample, inp, audioRecord, 0, lis);
  }

  public MicrophoneDouble(int audioSrc, int sample, InputStream inp, AudioRecord audioRecord,
                    long limit, MicAudioListener lis) throws IOException {
    this.sample = sample;
    // The wrapped stream is built before the sample check, always at 16000. sample only decides
    // whether construction succeeds and scales the offset conversions.
    micIn = new PrivateMicrophoneInputStream(audioSrc, 16000, inp,
            audioRecord, 0, limit, 0, lis);
    if (sample == 16000) {
      in = micIn;
    } else {
      throw new UnsupportedOperationException("bad sample, " + sample);
    }
  }

  @Override
  public int read() throws IOException {
    // Single-byte reads are not supported; callers must use a buffer read.
    throw new UnsupportedOperationException();
  }

  @Override
  public int read(byte[] buf) throws IOException {
    // Reads straight into buf with no byte rearranging, unlike the frame-splitting reads in
    // MicrophoneRight.
    return in.read(buf, 0, buf.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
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
    // Delegates with 0 for both extra arguments of PrivateMicrophoneInputStream.position.
    micIn.position(pos, 0, 0);
  }

  /**
   * Returns an offset in audio stream in milliseconds.
   */
  public long mills() {
    // At 16000 Hz the divisor is 16000 * 2 / 1000 = 32 bytes per ms, so offset 3200 gives 100 ms.
    return position() / (sample * 2 / 1000);
  }

  public void mills(long millis) {
    // Inverse of mills(): 250 ms becomes byte offset 8000.
    long pos = millis * (sample * 2 / 1000);
    position(pos);
  }

  /**
   * Returns an offset in audio stream in milliseconds.
   */
  public long globalMills() {
    long globalPosition = micIn.globalPosition();
    // Uses a fixed 32 bytes per ms rather than one derived from sample.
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
    // InputStream.close does nothing, so closing in is the step that has effect.
    in.close();
  }

}
