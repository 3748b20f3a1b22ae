/*
 * Shared static state and helpers for the speech pipeline. The fetch methods cut spans of recorded
 * audio out of the ring buffer PrivateMicrophoneInputStream.sData, use SigCommManager to turn a
 * 2048-byte package count into a frame sequence number, and return every other 16-bit value of the
 * span. Frame sequence numbers wrap at 65536, and the arithmetic counts 512 bytes per frame and 4
 * frames per package. getCUID builds the device id string, and uploadAudSendSigMsg turns upload
 * control signals into calls on AudUploadClientManager. Every field is public and static, so all
 * callers share it and may overwrite it without any locking.
 */
package com.baidu.speech.utils;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.common.util.DeviceId;

import com.baidu.speech.audio.MicrophoneServer;
import com.baidu.speech.audio.PrivateMicrophoneInputStream;
import com.baidu.speech.sigproc.audupload.AudUploadClient;
import com.baidu.speech.sigproc.audupload.AudUploadClientManager;
import com.baidu.speech.sigproc.audupload.AudioUpload;
import com.baidu.speech.sigproc.audupload.BDSAudioUploadV2;
import com.baidu.speech.utils.audioproc.SigCommManager;

/**
* 功能：用到的一些接口、方法
*/
public class CommonParam {

	private static final boolean DEBUG = false;
	private static final String TAG = CommonParam.class.getSimpleName();

    public static String REQUEST_URL = "";
    // 用于字段拼接的url
    public static String AGENT_URL = "";
	public static long Audio_MILS = 0;

	//---------------回溯音频相关信息------------------//
    public static int BackOneshotTime = 0;
	/**
	 * Size of the look-back buffer: 16 * 2 * 2 * 640 = 40960 bytes.
	 */
	public static final int S_BACK_LENGTH = 16 * 2 * 2 * 640;
	public static byte[] sBackAudioData = new byte[S_BACK_LENGTH];
	/**
	 * Count of valid bytes in sBackAudioData that getBackAudio reads; it must not exceed
	 * S_BACK_LENGTH and should be a multiple of 4 so every 4-byte group is whole.
	 */
	public static int backOneshotBytes = 0;
	//---------------回溯音频相关信息------------------//

    // device id
    public static String CUID = "";

    public static int NET_TYPE = -1;

    public static String TAG_TIME_WP = "[JAVA_LOG_TIME_WP]";
    public static String TAG_TIME_ASR = "[JAVA_LOG_TIME_ASR]";

    public static int TAG_TIME_TYPE_WP = 0;
    public static int TAG_TIME_TYPE_ASR = 1;




    /**
     * 获取回溯的音频
     * @return 回溯音频的数据
     */
	public static byte[] getBackAudio(){
		// Snapshot of the shared count, used for both the output size and the loop bound.
		int backBytes = backOneshotBytes;
		byte[] reducedSampleRate = new byte[backBytes / 2];
		// Keeps bytes 0-1 of every 4-byte group and drops bytes 2-3, so i is always j / 2 and the
		// output is half the input; 8 input bytes give src[0], src[1], src[4], src[5].
		for(int i = 0, j = 0; i <= backBytes; i += 2){
			if(j < backBytes){
				reducedSampleRate[i] = sBackAudioData[j];
				reducedSampleRate[i + 1] = sBackAudioData[j + 1];
				j = j + 4;
			}
		}
		return reducedSampleRate;
	}

    /**
     * get cuid for ask
     * @param context c.
     * @return devid + "|" + reversed id
     */
    public static String getCUID(Context context){
        String devid = getDevId(context);
        String imei = DeviceId.getIntlMobEqId(context);
        if (TextUtils.isEmpty(imei)) {
            imei = "0";
        }
        // The id is reversed before joining, so an id of "123" gives devid + "|321", and an empty
        // id becomes "0", giving devid + "|0".
        StringBuffer sb = new StringBuffer(imei);
        imei = sb.reverse().toString();
        return devid + "|" + imei;
    }
    
    private static String getDevId(Context context) {
        return DeviceId.getDevID(context);
    }

	public static byte[] fetchAsrAudio(int beginSeq, long packageNum) {
		// Frame sequence number for the newest package; a negative value means no mapping and the
		// method returns null.
		int audioRightTag = SigCommManager.getInstance().getFrameNum(packageNum);
		LogUtil.i(TAG, "beginSeq=" + beginSeq + ",packageNum=" + packageNum + ",frameNum=" + audioRightTag);
		if (audioRightTag < 0) {
			return null;
		}

		final int MAX_ASR_LEN = 3000;

		int asrLen = 0;
		// Frames between beginSeq and the newest frame, allowing for the 16-bit wrap: beginSeq
		// 65530 with audioRightTag 10 gives 10 + 65535 - 65530 = 15. Equal values leave 0, which
		// ends as null.
		if (beginSeq < audioRightTag) {
			asrLen = audioRightTag - beginSeq;
		} else if (beginSeq > audioRightTag) {
			asrLen = audioRightTag + 0xffff - beginSeq;
		}

		final int CHUNK_LEN = 2048;

		// size
		int size = 0;
		// Only spans under 375 frames (asrLen * 8 < 3000) are fetched. Each 4 frames become one
		// 2048-byte package, so 40 frames give 10 * 2048 = 20480 bytes, while 1 to 3 frames round
		// down to 0 and return null.
		if (asrLen * 8 < MAX_ASR_LEN) {
			size = asrLen / 4 * CHUNK_LEN;
		}
		if (size <= 0) {
			return null;
		}

		// 起始偏移
		long limit = (packageNum - 1) * CHUNK_LEN - size;
		// The span ends (packageNum - 1) * 2048 bytes into the stream. If it would start before
		// byte 0, it is shortened by the overshoot and starts at 0: size 20480 with packageNum 6
		// gives limit 10240 - 20480 = -10240, so size becomes 10240.
		if (limit < 0) {
			LogUtil.i(TAG, "size=" + size + ",startOffset=" + limit);
			size = size + (int)limit;
			limit = 0;
		}

		// seq is only used in the log line below.
		int seq = SigCommManager.getInstance().getFrameNum(limit / CHUNK_LEN + 1);
		LogUtil.i(TAG, "size=" + size + ",startOffset=" + limit, ",startOffsetFrameNum=" + seq);

		byte[] leftBuffer = new byte[size];
		// If the span crosses position S_DATA_LENGTH in sData, the tail part is copied first and then
		// the rest from index 0.
		int index = (int)(limit % PrivateMicrophoneInputStream.S_DATA_LENGTH);
		// fragLength is how far the span runs past the buffer end; with index 1000 bytes before
		// the end and size 20480, 1000 tail bytes are copied, then 19480 from index 0.
		int fragLength = index + size - PrivateMicrophoneInputStream.S_DATA_LENGTH; 
		if(fragLength > 0){
			System.arraycopy(PrivateMicrophoneInputStream.sData, index, leftBuffer, 0, size - fragLength);
			System.arraycopy(PrivateMicrophoneInputStream.sData, 0, leftBuffer, size - fragLength, fragLength);
		}else{
			System.arraycopy(PrivateMicrophoneInputStream.sData, index, leftBuffer, 0,  size);
		}

		// Same halving as getBackAudio, keeping bytes 0-1 of every 4, so a leftBuffer whose length
		// is a multiple of 2048 yields exactly half.
		byte[] reducedSampleRate = new byte[leftBuffer.length / 2];
		for(int i = 0, j = 0; i <= leftBuffer.length; i += 2){
			if(j < leftBuffer.length){
				reducedSampleRate[i] = leftBuffer[j];
				reducedSampleRate[i + 1] = leftBuffer[j + 1];
				j = j + 4;
			}
		}

		LogUtil.i(TAG, "leftBuffer, ret=" + reducedSampleRate.length / 1024);
		return reducedSampleRate;
	}


	/**
	 * Same SigCommManager lookup as getSeqNum, logging the input and the result.
	 */
	public static int getFrameNum(long wpBaseSeq){
		LogUtil.i(TAG, "getFrameNum:" + wpBaseSeq);
		int audioRightTag = SigCommManager.getInstance().getFrameNum(wpBaseSeq);
        LogUtil.i(TAG, "packageNum=" + wpBaseSeq + ",frameNum=" + audioRightTag);
        return audioRightTag;
	}

    public static byte[] fetchWpAudioTmp(int wpBaseSeq){

        // Returns a fixed-length window starting 250 frames before wpBaseSeq, taken backwards from
        // the write position of sData; null when wpBaseSeq is negative or the start lies ahead of
        // the newest frame.
        LogUtil.d(TAG, "[fetchWpAudio]baseSeq:" + wpBaseSeq);

        if (wpBaseSeq < 0) {
            return null;
        }

        // 获取终端音频缓存最新的帧序号
        int CHUNK_LEN = 2048;
        // sLimit / 2048 is the package count used to find the newest frame number.
        long limit = PrivateMicrophoneInputStream.sLimit;
        int audioRightTag = SigCommManager.getInstance().getFrameNum(limit / CHUNK_LEN);
        LogUtil.d(TAG, "[fetchWpAudio]wpBaseSeq:" + wpBaseSeq
            + "audioRightTag:" + audioRightTag);

        // 上传音频的固定长度
        int wpUploadWordsLength = 256 * 4 * 78 * 2;
        if (wpUploadWordsLength < 0) {
            return null;
        }
        // The window is 256 * 4 * 78 * 2 = 159744 bytes, which is 312 frames of 512 bytes.
        LogUtil.d(TAG, "wpUploadWordsLength:" + wpUploadWordsLength);

        // 分配空间
        byte[] wpWords = new byte[wpUploadWordsLength];
        // Bytes back from the write position to the window start: (audioRightTag - (wpBaseSeq -
        // 250) + 1) frames of 512 bytes, so audioRightTag 1000 and wpBaseSeq 900 give 351 * 512 =
        // 179712.
        final int byteOffsetInAudio = (audioRightTag - (wpBaseSeq - 250) + 1) * 2 * 256;
        
        if (byteOffsetInAudio < 0) {
            LogUtil.i(TAG, "error, backPcmAudio < 0");
            return null;
        }

        // 获取唤醒词flash地址偏移量
        LogUtil.d(TAG, "slimit :" + limit);
        LogUtil.d(TAG, "PrivateMicrophoneInputStream :" + PrivateMicrophoneInputStream.sData.length);
        // lmt is the write position inside the ring buffer.
        int lmt = (int) (limit % PrivateMicrophoneInputStream.sData.length);
        LogUtil.d(TAG, "lmt :" + lmt);
        // The start lies behind lmt without wrapping, so the copy begins at lmt -
        // byteOffsetInAudio and is split in two when the window runs past the buffer end.
        if (lmt >= byteOffsetInAudio) {
            int wpWordsBegin = lmt - byteOffsetInAudio;
            LogUtil.d(TAG, "wpWordsGetBegin:" + wpWordsBegin);
            if (wpWordsBegin + wpUploadWordsLength  <= PrivateMicrophoneInputStream.sData.length) {
                System.arraycopy(PrivateMicrophoneInputStream.sData, wpWordsBegin, wpWords, 0, wpUploadWordsLength);
            } else {
                LogUtil.i(TAG, "wpWordsBegin + wpUploadWordsLength bigger than buffer_length, backPcmAudio = %d", byteOffsetInAudio);
                int end2bufferEnd = PrivateMicrophoneInputStream.sData.length - wpWordsBegin;
                int remain = wpUploadWordsLength - end2bufferEnd;
                System.arraycopy(PrivateMicrophoneInputStream.sData, wpWordsBegin, wpWords, 0, end2bufferEnd);
                System.arraycopy(PrivateMicrophoneInputStream.sData, 0, wpWords, end2bufferEnd, remain);
            } 
        } else {
            // The start wraps backwards into the buffer tail, with end2bufferEnd bytes from there
            // to the end and the rest taken from index 0. This branch uses S_DATA_LENGTH as the
            // ring size while the other uses sData.length, so the two must stay equal.
            int wpWordsBegin = lmt + PrivateMicrophoneInputStream.S_DATA_LENGTH - byteOffsetInAudio;
            int end2bufferEnd = byteOffsetInAudio - lmt;
            if (wpUploadWordsLength <= end2bufferEnd) {
                System.arraycopy(PrivateMicrophoneInputStream.sData, wpWordsBegin, wpWords, 0, wpUploadWordsLength);
            } else {

                System.arraycopy(PrivateMicrophoneInputStream.sData,
                        wpWordsBegin, wpWords, 0, end2bufferEnd);
                wpWordsBegin = 0;
                int remain = wpUploadWordsLength - end2bufferEnd;
                System.arraycopy(PrivateMicrophoneInputStream.sData,
                        wpWordsBegin, wpWords, end2bufferEnd, remain);
            }
        }

        if (wpWords == null) {
            return null;
        }
        // discard micphone left and right
        byte[] newwpwords = new byte[wpWords.length / 2];
        // Unlike fetchAsrAudio, this keeps bytes 2-3 of every 4-byte group, the second 16-bit
        // value of each pair, halving 159744 bytes to 79872.
        for(int i = 0, j = 0; i <= wpWords.length; i += 2){
            if(j < wpWords.length){
                newwpwords[i] = wpWords[j + 2];
                newwpwords[i + 1] = wpWords[j + 1 + 2];
                j = j + 4;
            }
        }
        return newwpwords;

    }

	/**
	 * 功能：组合唤醒词前后音频
	 * 
	 */
	public static byte[] fetchWpAudio(int wpBeginSeq, int wpEndSeq){
		// Rejects negative or equal sequence numbers; the copied span covers frames wpBeginSeq
		// through wpEndSeq inclusive.
		if(wpBeginSeq < 0 || wpEndSeq < 0 || wpBeginSeq== wpEndSeq){
			return null;
		}

        // 获取终端音频缓存最新的帧序号
        final int CHUNK_LEN = 2048;
        long limit = PrivateMicrophoneInputStream.sLimit;
        int audioRightTag = SigCommManager.getInstance().getFrameNum(limit / CHUNK_LEN);
        LogUtil.d(TAG, "[fetchWpAudio]wpBeginSeq:" + wpBeginSeq +
            "  wpEndSeq:" + wpEndSeq + "  audioRightTag:" + audioRightTag);

        // 获取唤醒成功点与结束点间的偏移量
        int wpWordsLength = ((65536 + wpEndSeq - wpBeginSeq) % 65536 + 1) * 2 * 256;
        if (wpWordsLength <= 0) {
            return null;
        }
        LogUtil.d(TAG, "wpWordsLength:" + wpWordsLength);

        // 分配空间
        byte[] wpWords = new byte[wpWordsLength];
        // Window start counted back from the newest frame at 512 bytes per frame; audioRightTag
        // 1000 and wpBeginSeq 990 put it 11 * 512 = 5632 bytes behind lmt.
        final int byteOffsetInAudio = (audioRightTag - wpBeginSeq + 1) * 2 * 256;
        if (byteOffsetInAudio < 0) {
            LogUtil.i(TAG, "error, backPcmAudio < 0");
            return null;
        }

        // 获取唤醒词flash地址偏移量
        int lmt = (int) (limit % PrivateMicrophoneInputStream.sData.length);
        if (lmt >= byteOffsetInAudio) {
            int wpWordsBegin = lmt - byteOffsetInAudio;
            // Unlike fetchWpAudioTmp, a span that would run past the buffer end here returns null
            // instead of wrapping.
            if (wpWordsBegin + wpWordsLength  <= PrivateMicrophoneInputStream.sData.length) {
                System.arraycopy(PrivateMicrophoneInputStream.sData, wpWordsBegin, wpWords, 0, wpWordsLength);
            } else {
                LogUtil.i(TAG, "wpWordsBegin + wpWordsLength bigger than buffer_lenth, audioRightTag - wpEndSeq = %d", audioRightTag - wpEndSeq);
                return null;
            } 
        } else {
            // Start wraps into the buffer tail; as in fetchWpAudioTmp, S_DATA_LENGTH must equal
            // sData.length.
            int wpWordsBegin = lmt + PrivateMicrophoneInputStream.S_DATA_LENGTH - byteOffsetInAudio;
            final int end2bufferEnd = byteOffsetInAudio - lmt;
            if (wpWordsLength <= end2bufferEnd) {
                System.arraycopy(PrivateMicrophoneInputStream.sData, wpWordsBegin, wpWords, 0, wpWordsLength);
            } else {

                System.arraycopy(PrivateMicrophoneInputStream.sData,
                        wpWordsBegin, wpWords, 0, end2bufferEnd);
                wpWordsBegin = 0;
                int remain = wpWordsLength - end2bufferEnd;
                System.arraycopy(PrivateMicrophoneInputStream.sData,
                        wpWordsBegin, wpWords, end2bufferEnd, remain);
            }
        }

        if (wpWords == null) {
            return null;
        }
        // discard micphone left and right
        byte[] newwpwords = new byte[wpWords.length / 2];
        // Keeps bytes 2-3 of each 4-byte group, so 5632 bytes become 2816.
        for(int i = 0, j = 0; i <= wpWords.length; i += 2){
            if(j < wpWords.length){
                newwpwords[i] = wpWords[j + 2];
                newwpwords[i + 1] = wpWords[j + 1 + 2];
                j = j + 4;
            }
        }
        return newwpwords;
	}

    public static long getAudioPos() {
        // Position from MicrophoneServer.getAsrPosition, logged and returned unchanged.
        long pos = MicrophoneServer.getAsrPosition();
        LogUtil.d(TAG, "getAudioPos" + pos);
        return pos;
    }
	
	//计算终端当前limit，按唤醒词的结束点seq修正
	public static long getWakeupTime(int wpEndSeq){		
		long limit = PrivateMicrophoneInputStream.sLimit;
		long baseNum = limit / 2048;
		if(wpEndSeq >0 ){
			int tmpCurSeq = getFrameNum(baseNum);
			// How many frames the newest frame is ahead of wpEndSeq, wrapped at 65536. Only a gap
			// of 0 to 8 frames adjusts the result, removing diff / 4 packages: 105 and 100 give
			// diff 5 and one package less, while diff 3 changes nothing. A wpEndSeq of 0 or less
			// skips the adjustment.
			int diffLength = (65536 + tmpCurSeq - wpEndSeq) % 65536;
			if(diffLength >= 0 && diffLength <=8){
			
				LogUtil.d(TAG, "curSeq:"+tmpCurSeq+" wpSeq:"+wpEndSeq + " diff:"+diffLength);
				baseNum = baseNum - diffLength/4;
			}
		}
		return baseNum;
	}
	
	/**
	 * 功能：设置音频上传
	 *
	 * @param mark 音频上传控制信号
	 */
	public static void uploadAudSendSigMsg(int mark, long pkgBase) {

        // Maps each control signal to one AudUploadClientManager call; pkgBase reaches only the
        // audUploadReset cases, and unknown marks do nothing.
        LogUtil.i(TAG, "[uploadAudSendSigMsg]msg:" + mark);
        switch (mark) {
            case AudUploadClient.SDK_REQ_MSG_ENABLE_UPLOAD:
                AudUploadClientManager.getInstance().uploadAud(true);
                break;
            case AudUploadClient.SDK_REQ_MSG_DISABLE_UPLOAD:
                // Disabling is ignored while BDSAudioUploadV2.openOriAudUploadV2 is set, so upload
                // stays on.
                if(!BDSAudioUploadV2.openOriAudUploadV2){
                    AudUploadClientManager.getInstance().uploadAud(false);
                }
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_TYPE_1:
                AudUploadClientManager.getInstance().audUploadReset(AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START_1, pkgBase);
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_TYPE_2:
                AudUploadClientManager.getInstance().audUploadReset(AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START_2, pkgBase);
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_RESET:
                AudUploadClientManager.getInstance().audUploadReset(AudioUpload.DATA_TYPE_SDK_ORI_TYPE_END, pkgBase);
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_CONTINUE:
                // continueRec takes no arguments, so pkgBase is not used for this signal.
                AudUploadClientManager.getInstance().continueRec();
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_WAKEUP:
                AudUploadClientManager.getInstance().audUploadReset(AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START, pkgBase);
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_VAD_END:
                AudUploadClientManager.getInstance().audUploadReset(AudioUpload.DATA_TYPE_SDK_ORI_TYPE_VAD_END, pkgBase);
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_ASR_START:
                AudUploadClientManager.getInstance().audUploadReset(AudioUpload.DATA_TYPE_SDK_ORI_TYPE_ASR_START, pkgBase);
                break;
            case AudUploadClient.MSG_ORI_AUD_UPLOAD_ASR_EXIT:
                AudUploadClientManager.getInstance().audUploadReset(AudioUpload.DATA_TYPE_SDK_ORI_TYPE_ASR_EXIT, pkgBase);
                break;
            default:
                break;
        }
	}

    /**
     *获取包对应的序列号
     * 
     */
	public static int getSeqNum(long pkgNum) {
	    // Same lookup as getFrameNum; a negative result is passed back as is.
	    int seq = SigCommManager.getInstance().getFrameNum(pkgNum);
	    LogUtil.i(TAG, "[getSeqNum]pkgNum:" + pkgNum + ",ret:" + seq);
        return seq;
    }
	
	
}
