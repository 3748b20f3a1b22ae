/*
 * Declares only native methods, implemented outside Java, with the same send, fetch, detect and
 * parameter calls as LJNI. It adds parameter reads, noise and log switches, and an encoder group
 * of bvEncoderInit, pcm2bv and bvEncoderExit.
 */
package com.baidu.voicerecognition.android;

public class MJNI {
	public native int mfeInit();
	
	public native int mfeExit();
	
	public native int mfeSendData(short iDataBuf[], int iLen);
	
	public native int mfeGetCallbackData(byte oDataBuf[], int iLen);
	
	public native int mfeDetect();
             
	public native int mfeSetParam(int iParamID, int iValue);
	
	public native int mfeGetParam(int iParamID);
	
	public native int mfeEnableNoiseDetection(boolean bEnable);
        	
	public native void mfeSetLogLevel(int iLevel);
	
	public native int bvEncoderInit();
	
	public native int pcm2bv(byte[] pInBuf, int iLen, byte[] pOutBuf, int iOffset, int eSrcFmt, boolean bEnd);
	
	public native void bvEncoderExit();
}
