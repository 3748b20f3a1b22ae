/*
 * Streams microphone audio to any number of readers through one shared ring buffer, sData. The
 * first instance to open creates the shared source under the class lock and runs the recorder loop
 * on its executor. That source is a given InputStream, a given AudioRecord or a newly started
 * AudioRecord. The loop keeps appending reads to sData and advancing sLimit, the total count of
 * bytes written. Later instances only join: they count themselves in sUsingCount and start at the
 * current sLimit, while each reader keeps its own position, so readers share data without
 * consuming it and the last one to close shuts the source and resets the shared state.
 */
package com.baidu.speech.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;
import android.util.Log;

import com.baidu.speech.asr.WakeUpControl;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 使用单例的方式封装系统麦克风类
 * 
 */
public class PrivateMicrophoneInputStream extends InputStream implements Runnable {

	private final static String TAG = "PrivateInputStream";

	private final static Logger logger = Logger.getLogger(TAG);

	/**
	 * total data length
	 */
	public final static int S_DATA_LENGTH = 1024 * 3840;

	/**
	 * buffer to save local data
	 */
	public final static byte[] sData = new byte[S_DATA_LENGTH];
	
	private final static int DEFAULT_BUFFER_SIZE = 1024 * 160;
	/**
	 * local buffer size
	 */
	public final static int S_BUFFER_SIZE = 1024 * 2;

	/**
	 * local buffer for AudioRecorder.read()
	 */
	private static byte[] buffer = new byte[S_BUFFER_SIZE];

	/**
	 * Last read failure from the recorder loop; every instance's read rethrows it until the last
	 * close or the next constructor clears it.
	 */
	private static IOException throwedException;
	/**
	 * total length for data read from AudioRecorder,
	 */
	public static long sLimit = 0;
	
	private int sample;
	private int bufferSize = 0;
	private int streamType = 0;
	/**
	 * Number of open instances sharing the source; it is changed only under the class lock, and
	 * the recorder loop runs while it is above zero.
	 */
	private static int sUsingCount = 0;
	/**
	 * Absolute byte offset of this reader in the stream, compared against sLimit; read turns it
	 * into a ring index with position % sData.length.
	 */
	private long position;
	private volatile boolean closed;
	
	private static InnerSourceInputStream sInnerSourceInputStream;
	/** The source this instance's recorder loop was started for; the loop ends once it is gone. */
	private InnerSourceInputStream mSource;
	/**
	 * Set only when this class creates and starts its own AudioRecord.
	 */
	protected static boolean mIsRecordRun = false;
 	public static int NO_DATD_CALLBACK = 1;
 	// 收到无数据的回调 只执行一次
 	public static MicrophoneServer.MicAudioListener mPriMicAudioListener;
 	/**
 	 * Runs this instance as the recorder loop, but only for the instance that created the shared
 	 * source.
 	 */
 	private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();

 	public static boolean isRecordRun() {
 	  return mIsRecordRun;
 	}

 	public PrivateMicrophoneInputStream(int audioSrc, int sample, long limit, int backOneShotTime,
 	    MicrophoneServer.MicAudioListener listener) throws IOException {
 	  this(audioSrc, sample, null, null, 0, limit, backOneShotTime, listener);
 	}

	public PrivateMicrophoneInputStream(int audioSrc, int sample,
								 InputStream sourceInputStream,
								 AudioRecord audioRecord,
								 int streamType,
								 long limit, int backOneshotTime, MicrophoneServer.MicAudioListener listener) throws IOException {
		super();
		long tmpLimit = 0;
		
		this.sample = sample;
		this.streamType = streamType;
		// The create-or-join decision and the count update happen under the same class lock that
		// close uses, so opening and closing streams do not interleave.
		synchronized (PrivateMicrophoneInputStream.class) {
			if (null == sInnerSourceInputStream) {
				if (null == sourceInputStream) {
					AudioRecord ar = audioRecord;
					if (null == ar) {
						try {
							bufferSize = AudioRecord.getMinBufferSize(16000,
									 AudioFormat.CHANNEL_IN_STEREO ,
									AudioFormat.ENCODING_PCM_16BIT);
							Log.d(TAG, "AudioRecord create, audioSource = " + audioSrc);
							ar = new AudioRecord(audioSrc,
									sample,
									AudioFormat.CHANNEL_IN_STEREO ,
									AudioFormat.ENCODING_PCM_16BIT,
									DEFAULT_BUFFER_SIZE);
							Log.d(TAG, "AudioRecord status = " + ar.getState());
							if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
							    throw new IOException("bad recorder, Recorder init failed...");
							}
							ar.startRecording();
							mIsRecordRun = true;
						} catch (Exception e) {
							throw new IOException("bad recorder,start Recorder failed...");
						}
					}
					// A caller-supplied AudioRecord is checked too and must already be recording;
					// otherwise it is released and the constructor fails.
					if (ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
						Log.d(TAG,"recorder start failed and release");
						ar.release();
            throw new IOException("recorder start failed, RecordingState="
								+ ar.getRecordingState());
					}
					sInnerSourceInputStream = new InnerSourceInputStream(ar);
					// The listener is kept in a static field only when it is a WakeUpControl, and
					// it is cleared after one no-data callback.
					if (listener instanceof WakeUpControl) {
					  mPriMicAudioListener = listener;
					}
					// In this mode the first packet is read here, before the loop starts, so a
					// silent microphone fails the constructor itself and the source is dropped for
					// the next stream to recreate.
					if (ConfigUtil.enableIPC && ConfigUtil.sinkRom) {
					  LogUtil.i(TAG, "sink read first pck begin");
					  int readLen;
          try {
            readLen = sInnerSourceInputStream.read(buffer);
          } catch (IOException e) {
            readLen = -1000;
            e.printStackTrace();
          }
					  if (readLen <= 0) {
					    if (mPriMicAudioListener != null) {
					      mPriMicAudioListener.onReceiveData(NO_DATD_CALLBACK);
					      mPriMicAudioListener = null;
					    }
					    Log.e(TAG, "AudioRecorder read buffer error  x: " + readLen);
					    sInnerSourceInputStream.close(); // the next stream opens its own
					    sInnerSourceInputStream = null;
					    throw new IOException("AudioRecorder No Data Error");
					  }
					  // 将第一个包拷贝到共享内存
					  System.arraycopy(buffer, 0, sData, 0, buffer.length);
					  // The first packet fills sData from index 0 and sLimit becomes its length,
					  // while tmpLimit stays 0 so this reader starts on that packet.
					  sLimit = readLen;
					  tmpLimit = 0;
					  LogUtil.i(TAG, "sink read first pck end");
					} else {
					  // Otherwise the reader starts at whatever sLimit already holds.
					  tmpLimit = sLimit;
					}
				} else {
					sInnerSourceInputStream = new InnerSourceInputStream(sourceInputStream);
					if (listener instanceof WakeUpControl) {
					  mPriMicAudioListener = listener;
					}
					tmpLimit = sLimit;
				}

				// Only the creating instance starts the loop, and mSource records the source it
				// serves so the loop ends if that source is replaced.
				sUsingCount++;
				mSource = sInnerSourceInputStream;
				mThreadExecutor.execute(this);
			} else {
				sUsingCount++;
				tmpLimit = sLimit;
				if (listener instanceof WakeUpControl) {
				  mPriMicAudioListener = listener;
				}
			}
			
			// Opening a stream clears any failure the loop stored earlier, so readers only see
			// errors raised after this point.
			throwedException = null;
		}
		Log.d(TAG, "audio mills: sLimit: " + sLimit + ", tmpLimit: " + tmpLimit);
		position(tmpLimit, limit, backOneshotTime);
		logger.info("new instance(), sUsingCount=" + sUsingCount + ", sInnerSourceInputStream=" + sInnerSourceInputStream);
	}

	public long position() {
		long x = position;
		// Rounds down to a multiple of 4, because read advances position by caller byte counts and
		// it need not stay aligned; for example, 4102 gives 4100.
		while (x % 4 != 0) {
			x--;
		}
		return x; //必须是4的倍数,且必须大于等于0
	}
	
	private int backPosition;
	
	/**
	 * Sets where this reader starts: negative input becomes 0, a positive limit caps the offset at
	 * limit * 2048 bytes, and the result is rounded down to a multiple of 1024; for example, raw
	 * 5000 with limit 0 gives 4096, and with limit 2 the cap of 4096 applies.
	 */
	public PrivateMicrophoneInputStream position(long rawPostion, long limit, int backOneshotTime) {
		long x = rawPostion;
		if (x < 0) {
			x = 0;
			logger.warning("error position: " + rawPostion);
		}
		long outPosition = limit * 1024 * 2;

		if (outPosition > 0 && outPosition < x) {
			x = outPosition;
		}
		while (x % 1024 != 0) {
			x--;
		}
		position = x < 0 ? 0 : x;

		if (backOneshotTime > 0) {
			// Always 2048 bytes; the S_BACK_LENGTH cap cannot trigger with this value.
			CommonParam.backOneshotBytes = 2048;
			if (CommonParam.backOneshotBytes > CommonParam.S_BACK_LENGTH) {
			  CommonParam.backOneshotBytes = CommonParam.S_BACK_LENGTH;
			}
			
			// For example, position 4096 gives a backPosition of 2048, while position 0 or 1024
			// gives a negative value that is clamped to 0, so nothing is replayed.
			backPosition = (int) (position - CommonParam.backOneshotBytes);
			while (backPosition % 1024 != 0) {
				backPosition--;
			}
			if (backPosition < 0) {
				backPosition = 0;
			}
		}else {
			backPosition = 0;
		}
		Log.d(TAG, "backOneshotTime=" + backOneshotTime);
		Log.d(TAG, "audio mills: position" + x);
		logger.info("position to: " + x + ", by raw postion: " + rawPostion);
		if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
			logger.info("position to: " + x + ", by raw postion: " + rawPostion);
		}
		return this;
	}

	@Override
	public int read() throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {

		// Larger counts are refused because a read may only wrap around the ring once.
		if(byteCount > sData.length){
			throw new IOException("buffer too long");
		}

		// A failure stored by the recorder loop fails every reader, not only the one that hit it
		// first.
		if(null != throwedException){
			throw throwedException;
		}

		if (closed) {
			throw new IOException("mic stream closed");
		}
		

		int waitCount = 0;
		// Polls up to 30 times with 1 ms sleeps for enough data; if it is still short, the method
		// returns 0 and leaves position unchanged, so 0 means no data yet.
		while (waitCount < 30 && sLimit - this.position < byteCount) {
			try {
				// TODO change to other way
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("" + e);
			}
			waitCount++;
		}
		
		int result = 0;
		// must less than S_DATA_LENGTH;
		if (sLimit - this.position >= byteCount) {
			//TODO length-limit > S_DATA_LENGTH
			int relativePosition = (int) (this.position % sData.length);

			// On the first full read after a replay was set up, copies the backOneshotBytes just
			// before this reader's start into CommonParam.sBackAudioData and splits the copy when
			// that range wraps; for example, relative position 1024 with 2048 bytes takes the last
			// 1024 bytes of sData, then its first 1024.
			if(backPosition > 0){
				if(CommonParam.backOneshotBytes <= relativePosition){
					System.arraycopy(sData, relativePosition-CommonParam.backOneshotBytes, CommonParam.sBackAudioData, 0, CommonParam.backOneshotBytes);
				}else{
					System.arraycopy(sData, sData.length-CommonParam.backOneshotBytes+relativePosition, CommonParam.sBackAudioData, 0, CommonParam.backOneshotBytes - relativePosition);
					System.arraycopy(sData, 0, CommonParam.sBackAudioData, CommonParam.backOneshotBytes - relativePosition, relativePosition);
				}
				// Cleared so the replay copy happens once per stream.
				backPosition = 0; 
			}
			// length1 runs to the end of the ring and length2 continues from index 0; for example,
			// 1024 bytes left before the end with a byteCount of 2048 gives 1024 and 1024.
			int length1 = Math.min(byteCount, sData.length - relativePosition);
			int length2 = byteCount - length1;
			System.arraycopy(sData, relativePosition,
					buffer, byteOffset, length1);
			if(length2 > 0){
				System.arraycopy(sData, 0,
						buffer, byteOffset + length1, length2);
			}
			result = length1 + length2;
			this.position += result;
		}
		return result;
	}
	
	public int getBackAudio(byte[] buffer){
		return 0;
	}
	
	@Override
	public void close() throws IOException {
		super.close();

		// The closed flag turns a second close into a no-op for the shared count, so each instance
		// decrements sUsingCount at most once.
		synchronized (this) {
			if (!closed) {

				synchronized (PrivateMicrophoneInputStream.class) {
					sUsingCount--;
					// Only the last open instance closes the shared source and resets sLimit and
					// the stored error, so the next stream starts on a fresh ring.
					if (0 == sUsingCount && sInnerSourceInputStream != null) {
						logger.info("synchronized close(), " +
								"sUsingCount=" + sUsingCount + ", " +
								"sInnerSourceInputStream=" + sInnerSourceInputStream);
						sInnerSourceInputStream.close();
						sInnerSourceInputStream = null;
						sLimit = 0;
						throwedException = null;
					}
				}
				
				logger.info("close(), sUsingCount=" + sUsingCount + ", sInnerSourceInputStream=" + sInnerSourceInputStream);
			}
			closed = true;
		}
	}

	@Override
	public void run() {
		LogUtil.v(CommonParam.TAG_TIME_TYPE_ASR, "ASR TimeCostPeriod(Recorder run)");
		Thread.currentThread().setName("mic-server-read");
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		LogUtil.d(TAG, "record run");
		// Read failures do not end the loop. Each one is stored for readers and reading is retried
		// until no stream is open, or until the source it was started for is replaced.
		while(sUsingCount > 0 && sInnerSourceInputStream == mSource) {
		  LogUtil.d(TAG, "record ready, sUsingCount= " + sUsingCount);
		  try {
        ready();
      } catch (IOException e) {
        throwedException = e;
        e.printStackTrace();
      }
		}
	}

	private void ready() throws IOException {
      // Works on a snapshot of the shared source, so the identity check below can tell whether the
      // source was replaced during the blocking read.
      InnerSourceInputStream source = sInnerSourceInputStream;
      if (source == null) {
        return;
      }
      int readLen = 0;
      try {
        readLen = source.read(buffer);
        LogUtil.v(CommonParam.TAG_TIME_TYPE_ASR, "ASR TimeCostPeriod(Recorder Readdata)，read len ="+readLen);
      }catch (IOException e){
        readLen = -1000;
        e.printStackTrace();
      }
      // Zero, negative and failed reads all count as no data: the stored listener hears
      // NO_DATD_CALLBACK once and is cleared, and run stores the exception for readers.
      if(readLen <= 0){
        LogUtil.e(TAG, "mPriMicAudioListener " + mPriMicAudioListener +" " + this);
        if(mPriMicAudioListener != null) {
          mPriMicAudioListener.onReceiveData(NO_DATD_CALLBACK);
          mPriMicAudioListener = null;
        }
        Log.e(TAG, "AudioRecorder read buffer error  x: "+readLen);
        throw new IOException("AudioRecorder No Data Error");
      }
      // A read that ends after the last stream closed belongs to no session.
      if (source != sInnerSourceInputStream) {
        return;
      }
      // Writes the buffer at sLimit modulo the ring size and wraps the tail to index 0; for
      // example, offset 3931136 in the 3932160-byte ring puts 1024 bytes at the end and 1024 at
      // the start.
      int offset = (int) (sLimit % sData.length);
      int firstSpan = Math.min(sData.length - offset, buffer.length);

      int secondSpan = buffer.length - firstSpan;
      if (firstSpan > 0 && offset >= 0) { //TODO 这一行支持用户直接修改sLimit,所以有可能是0,此处需优化
        System.arraycopy(buffer, 0, sData, offset, firstSpan);
      }
      if (secondSpan > 0) {
        System.arraycopy(buffer, firstSpan, sData, 0, secondSpan);
      }
      // sLimit only grows here, by the bytes actually read, and serves every reader as the
      // absolute end of the available data.
      sLimit += readLen;
	}

  /**
   * Total bytes written so far, in the same units as each reader's position.
   */
  public long globalPosition() {
    return sLimit;
  }

  //TODO, 使用同步方式,避免线程阻塞
  public static int stopRecorder() {
    // Closes the shared source but leaves the field and the using count as they are; returns 0 on
    // success and -1 when there is no source or the close fails.
    InnerSourceInputStream source = sInnerSourceInputStream;
    if(source == null){
      return -1;
    }
    try {
      source.close();
    } catch (IOException e) {
      e.printStackTrace();
      return -1;
    }
    return 0;
  }
}
