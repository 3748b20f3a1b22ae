/*
 * Declares the native recognition, wake-up, audio-segmentation, echo-cancellation, keyword and
 * license entry points that EasrFactory.makeJni exposes through a logging proxy. Each call is
 * routed to the public method of easrNativeJni with the same name and parameter types, run with no
 * receiver under a global lock. The int constants at the end name status values for the license
 * checks.
 */
package com.baidu.speech.easr;

import android.content.Context;

public interface EasrNativeJniInterface {

    int GetVersion();
    int SetLogLevel(int level);
    int SetTimeLogFile(String logPath);

    boolean ExistFile(String filePath);
    int GetDate(String filePath);
    boolean CheckMD5(String filePath);
    int SetSampleRateMode(int resMode);
    /**
     * Through makeJni, a call whose name contains Free, as here or in WakeUpFree, AudioSegFree,
     * APMFree or KWSFree, also closes the debug dump stream when DEBUG_SAVE_PCM is set.
     */
    int Free();
    int Initial(String verifyPath, String verifyDir, String appId, String key, boolean useTestLicense);

    int ReadCmdFile(String cmdFile);
    int ReadLM(String lmPaths, String dictionaryPaths, boolean ignoreCase);
    int ReadSlot(String slotPaths);
    int ReadSlotLink(String slotLinkPaths);

    int LoadRes(String extLMPaths, String extPattern, String extCmd, String prefix);
    int BuildSlot(String slotName, int num);
    int BuildNet(int slotId, String prefix);
    int InitialDecoder(int decodeType, int K, int NBest, double vadCutDis);
    int SetVADEndCut(int k, boolean enable);
    int ResetDecoder(int slotId);
    int SetCurrNetTreeID(int slotId, int cmdTreeId, int slotTreeId);
    String GetImmeSentence(int slotId);
    int Fep(int slotId, short[] pcm, int pcmLen, boolean lastFrame);
    /**
     * The proxy logs each row of ret as its text before the call, so the log shows the buffer
     * contents on entry.
     */
    int Rec(int slotId, byte[][] ret, int slotIndex);
    int Decode(int slotId, short[] pcm, int pcmLen, byte[][] ret, int slotIndex, boolean lastFrame);
    String DecodeAlways(int slotId, short[] pcm, int pcmLen, boolean lastFrame);

    int InitialMem();

    int InitialVAD(int startEnergy, float startTime, float endTime);
    int ResetVAD(int k);
    int VADDetect(int slotId, short[] pcm, int pcmLen, boolean lastFrame);
    int GetVadSt(int slotId);
    int GetVadEd(int slotId);

    // wakeup
    int WakeUpInitial(String resource, String params, int mode);
    int WakeUpReset();
    /**
     * Logged at WARNING by makeJni's proxy; with PCM dumping on, the first bufferLen samples of
     * buffer are written out, so bufferLen must not exceed buffer.length.
     */
    int WakeUpDecode(short[] buffer, int bufferLen, byte[][] keywordNodes, int words, boolean lastFrame);
	int WakeUpDecodeByte( byte[] buffer, int bufferLen, byte[][] keywordNodes, int words, boolean lastFrame );
    int WakeUpFree();

    int AudioSegInitial(String params, int mode);
    String AudioSegDetect(short[] buffer, int bufferLen, boolean lastFrame);
    int AudioSegReset();

    int AudioSegFree();
    int APMInitial(String params);
    int APMReset();
    int APMProcess(short[] raw, short[] proc, int size, boolean sound, short[] mix);
    int APMFree();

    int TDEProcess(short[] sig_a, short[] sig_b, int len, String config);

    int KWSSetParam(int paramId, float value);
    int KWSInitial(String outCmd, String inCmd1, String inCmd2, int mode);
    int KWSReset(int[] words, int len);
    int KWSDecode(short[] buffer, int bufferLen, byte[] command, boolean lastFrame);
    int KWSFree();
    String ExtProcess(String extType, String extParam);

    // AddFunc
    int GetPyED(String py1, String py2);
    int GetStateED(String py1, String py2, int threshold);
	int GetImmeSentenceCmdWord(String sentence, byte[][] command, int size);
	String ChangeWordToNumber(String command);

    // license
    int GetLicense(Context ctx, String path, String appKey, String packageName, String signature);
    boolean GetLicenseFlag();
    int SetLicenseFlag(boolean flag);
    int VerifyLicense(Context ctx, String path, String appKey, byte[] key, int len, byte[] signature, String packageName);
    int GetTestAuthorize();

    // AEC
    int AECInit();
    int AECReset();
    int AECProcess(short[] raw, short[] ref, short[] proc, int size);
    int AECExit();


    /**
     * Status codes named for license checks: 0 is success, the named failures are negative (-1 to
     * -7 and -10), and 1000 is kept apart as the test-license prefix.
     */
    public static final int
            VERIFY_OK = 0,
            VERIFY_TEST_LICENSE_OK_PREFIX = 1000,
            VERIFY_LICENSE_FAIL_1 = -1,
            VERIFY_LICENSE_FAIL_PACKAGE_NAME = -2,
            VERIFY_LICENSE_FAIL_SIGNATURE = -3,
            VERIFY_LICENSE_FAIL_CUID = -4,
            VERIFY_LICENSE_EXPIRED = -5,
            VERIFY_LICENSE_WILL_EXPIRED = -6,
            VERIFY_LICENSE_FAIL_7 = -7,

            VERIFY_TEST_LICENSE_EXPIRED = -10;

}
