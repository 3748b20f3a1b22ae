/*
 * Declares only native methods, implemented outside Java, which take 16-bit samples in and fill
 * caller-supplied byte buffers when data is fetched.
 */
package com.baidu.voicerecognition.android;

public class LJNI {
	public native int lwInit();
	
	public native int lwExit();
	
	public native int lwSendData(short iDataBuf[], int iLen);
	
	public native int lwGetCallbackData(byte oDataBuf[], int iLen);
	
	public native int lwDetect();
             
	public native int lwSetParam(int iParamID, int iValue);
	
	public native int lwGetVADVersion();
}
