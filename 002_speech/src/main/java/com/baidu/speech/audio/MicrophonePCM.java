/*
 * Passes reads and close straight through to a PrivateMicrophoneInputStream built over a PCM
 * InputStream.
 */
package com.baidu.speech.audio;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a PCM InputStream with audio source 0, no AudioRecord and no listener; only 16000 Hz is
 * accepted.
 */
public final class MicrophonePCM extends InputStream {

  private final InputStream in;
  final private PrivateMicrophoneInputStream micIn;
  private final int sample;


  public MicrophonePCM(InputStream fileInputStream, long limit) throws IOException {
    // Defaults sample to 16000, the only value the other constructor accepts.
    this(16000, fileInputStream, limit);
  }

  public MicrophonePCM(int sample, InputStream fileInputStream, long limit) throws IOException {
    this.sample = sample;
    // The wrapped stream is created before sample is checked, always at 16000, and limit is
    // forwarded unchanged.
    micIn = new PrivateMicrophoneInputStream(0, 16000, fileInputStream,
            null, 1, limit, 0, null);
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
    return in.read(b, 0, b.length);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return in.read(b, off, len);
  }

  @Override
  public void close() throws IOException {
    // InputStream.close does nothing, so closing in is the only step with effect.
    super.close();
    in.close();
  }

}
