/*
 * Collects speech-recognition settings into an Android Intent, whose extras plus one "args"
 * command-line string carry the configuration. Setters either put an extra straight onto the held
 * Intent or append a " --name value" fragment to argsBuilder. getIntent then derives the "vad"
 * extra from the VAD switches and any stored "prop" extra, and attaches the accumulated args.
 * getProtocol and getPid resolve resource type, protocol number and product ID from speechMode,
 * mLanguage, needNLU and mText, so setSpeechMode, enableNLU and setText must come before
 * setResourceType, which computes the protocol at the moment it is called. clear replaces only the
 * Intent; argsBuilder and every field keep their values.
 */
package com.baidu.voicerecognition.android;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * NOTICE：配置项设置。
 * 
 * 1. 除了VAD的设置之外，所有其他参数的设置请使用setParam接口进行设置，详情请参看setParam的说明。
 * 
 * 2. 除了VAD之外，其他参数的设计都是键值对的格式，针对VAD，我们做了单独的处理，我们没有沿用键值对的格式，请查看setEnableVAD的接口
 * 
 */
public class VoiceRecognitionConfig {

    /**
     * Extra keys written to the Intent by the setters below; getIntent also reads EXTRA_PROP back
     * to choose the VAD mode.
     */
    private static final String EXTRA_SAMPLE = "sample";
    private static final String EXTRA_SOUND_START = "sound_start";
    private static final String EXTRA_SOUND_END = "sound_end";
    private static final String EXTRA_SOUND_SUCCESS = "sound_success";
    private static final String EXTRA_SOUND_ERROR = "sound_error";
    private static final String EXTRA_SOUND_CANCEL = "sound_cancel";

    private static final String EXTRA_INFILE = "infile";
    private static final String EXTRA_OUTFILE = "outfile";
    private static final String EXTRA_CONTACT = "contact";

    private static final String EXTRA_LANGUAGE = "language";
    private static final String EXTRA_NLU = "nlu";
    private static final String EXTRA_VAD = "vad";
    private static final String EXTRA_PROP = "prop";
    private static final String EXTRA_OFFLINE_ASR_BASE_FILE_PATH = "asr-base-file-path";
    private static final String EXTRA_LICENSE_FILE_PATH = "license-file-path";
    private static final String EXTRA_OFFLINE_LM_RES_FILE_PATH = "lm-res-file-path";
    private static final String EXTRA_OFFLINE_SLOT_DATA = "slot-data";
    private static final String EXTRA_OFFLINE_SLOT_NAME = "name";
    private static final String EXTRA_OFFLINE_SLOT_SONG = "song";
    private static final String EXTRA_OFFLINE_SLOT_ARTIST = "artist";
    private static final String EXTRA_OFFLINE_SLOT_APP = "app";
    private static final String EXTRA_OFFLINE_SLOT_USERCOMMAND = "usercommand";
    private static final String EXTRA_CITY_ID = "city_id";
    private static final String EXTRA_PUNCTUATION = "disable-punctuation";

    // VAD 类型
    public static final String VAD_SEARCH = "search";
    /**
     * getIntent chooses VAD_INPUT or VAD_SEARCH from the prop extra, and VAD_TOUCH when VAD is off
     * or vad_version is NO_VAD_LIB.
     */
    public static final String VAD_INPUT = "input";
    public static final String VAD_TOUCH = "touch";
    /**
     * 采样率，取值可为 {@link #SAMPLE_RATE_8K} 或 {@link #SAMPLE_RATE_16K}
     * 
     * @see #setSampleRate(int)
     * @see #getSampleRate()
     */
    int sampleRate = SAMPLE_RATE_8K;
    /**
     * 采样率 8000
     */
    public static final int SAMPLE_RATE_8K = 8000;
    /**
     * 采样率 16000
     */
    public static final int SAMPLE_RATE_16K = 16000;
    /**
     * 单句识别
     */
    public static final int SPEECHMODE_SINGLE_SENTENCE = 0;
    /**
     * 多轮识别
     */
    public static final int SPEECHMODE_MULTIPLE_SENTENCE = 1;
    /**
     * 中文
     */
    public static final String LANGUAGE_CHINESE = "cmn-Hans-CN";
    /**
     * 粤语
     */
    public static final String LANGUAGE_CANTONESE = "yue-Hans-CN";
    /**
     * 四川话
     */
    public static final String LANGUAGE_SICHUAN = "sichuan-Hans-CN";
    /**
     * 英语
     */
    public static final String LANGUAGE_ENGLISH = "en-GB";
    /**
     * 开启NLU的字符串
     */
    public static final String NLU_ENABLE = "enable";
    /**
     * 关闭NLU的字符串
     */
    public static final String NLU_DISABLE = "disable";
    /**
     * 单句识别和多轮识别模式，默认是多轮识别
     * 
     * @see #SPEECHMODE_SINGLE_SENTENCE
     * @see #SPEECHMODE_MULTIPLE_SENTENCE
     * @see #setSpeechMode(int)
     */
    int speechMode = SPEECHMODE_MULTIPLE_SENTENCE;
    /**
     * VAD 库(新)
     */
    public static final int MFE_VAD_LIB = 1;
    /**
     * VAD 库(旧)，新版本不再支持
     */
    public static final int LW_VAD_LIB = 2;
    /**
     * 不启用VAD
     */
    public static final int NO_VAD_LIB = 3;
    /**
     * 使用VAD
     */
    public static final int MFE_IS_VAD = 1;
    /**
     * 不使用VAD
     */
    public static final int MFE_NO_VAD = 0;
    /**
     * 使用压缩算法
     */
    public static final int MFE_IS_COMPRESS = 1;
    /**
     * 不使用压缩算法
     */
    public static final int MFE_NO_COMPRESS = 0;
    /**
     * 语音端点检测算法的版本。
     * 
     * @see #MFE_VAD_LIB
     * @see #LW_VAD_LIB
     * @see #NO_VAD_LIB
     * @see #setVad_version(int)
     * @see #setEnableVAD(String)
     */
    int vad_version = MFE_VAD_LIB;

    String mEnableVAD = VAD_ENABLE;
    /**
     * VAD 是否启用
     * 
     * @see #setmEnableVAD(boolean)
     */
    boolean vadEnabled = true;
    /**
     * 语音压缩
     */
    int mEnableCompress = MFE_IS_COMPRESS;
    /**
     * 识别场景
     */
    public static final int PROP_MUSIC = 10001;
    /**
     * Scene codes passed to setProp; getIntent treats only PROP_INPUT specially, giving input VAD,
     * while any other code gives search VAD.
     */
    public static final int PROP_VIDEO = 10002;
    public static final int PROP_APP = 10003;
    public static final int PROP_WEB = 10004;
    public static final int PROP_SEARCH = 10005;
    public static final int PROP_SHOPPING = 10006;
    public static final int PROP_HEALTH = 10007;
    public static final int PROP_PHONE = 10008;
    public static final int PROP_SONG = 10009;
    public static final int PROP_MEDICAL = 10052;
    public static final int PROP_CAR = 10053;
    public static final int PROP_CATERING = 10054;
    public static final int PROP_FINANCE = 10055;
    public static final int PROP_GAME = 10056;
    public static final int PROP_RECIPES = 10057;
    public static final int PROP_ASSISTANT = 10058;
    public static final int PROP_MAP = 10060;
    public static final int PROP_INPUT = 20000;
    /**
     * 城市最大id
     */
    public static final int CITYID_MAX = 10000;
    /**
     * 城市最小id
     */
    public static final int CITYID_MIN = 1;
    /**
     * 0，识别后无语义解析
     */
    public static final int RESOURCE_TYPE_NONE = 0;
    /**
     * 1，识别后经nlu解析的语义结果
     */
    public static final int RESOURCE_TYPE_NLU = 1;
    /**
     * 2，wise输出
     */
    public static final int RESOURCE_TYPE_WISE = 2;
    /**
     * 3，识别后经nlu解析、wise输出的语义结果
     */
    public static final int RESOURCE_TYPE_WISE_NLU = 3;
    /**
     * 4，上传原始结果
     */
    public static final int RESOURCE_TYPE_POST = 4;
    /**
     * 8，原始结果拟人化
     */
    public static final int RESOURCE_TYPE_AUDIO_DA = 8;
    /**
     * 9，聊天机器人的应答
     */
    public static final int RESOURCE_TYPE_TALK = 9;
    /**
     * 请求类型未设置时的标记值，后续会设置为对应的默认值
     */
    int RESOURCE_TYPE_INIT = 10000;

    private static String fileName = "";

    /**
     * Starts from Constants.sInputUrl and is what getServerUrl returns until setInputUrl or
     * setSearchUrl replaces it.
     */
    private String inputUrl = Constants.sInputUrl;

    private int mCustomizeID = -1;

    /**
     * 产品ID
     */
    int productId;
    /**
     * 识别属性(场景)
     */
    ArrayList<Integer> mProp = new ArrayList<Integer>();
    /**
     * HTTP POST 内容
     */
    String mText = "";
    /**
     * 令牌
     */
    String mToken;
    /**
     * 参数
     */
    String mParam;
    /**
     * 是否播放正式识别的开始音效的标志
     */
    boolean isBegineSoundEnabled = false;
    /**
     * 开始音效的id
     */
    int beginSoundResource;

    /**
     * 是否播放正式识别的结束音效的标志
     */
    boolean isEndSoundEnabled = false;
    /**
     * 结束音效的id
     */
    int endSoundResource;
    /**
     * 非实时统计信息
     */
    String statisticInfo;
    /**
     * 是否计算语音输入的音量变化
     */
    boolean isToComputeVoicePower = true;
    /**
     * 用于调试的模拟录音源
     */
    AudioRecord mMockRecord;
    /**
     * 外部Audio source
     */
    @Deprecated
    public Integer mAudioSource;
    /**
     * 调试时导出录音文件的目录
     */
    String mDebugExportDirectory;
    /**
     * 是否使用系统默认AudioSource，默认使用。
     */
    boolean useDefaultAudioSource = true;
    /**
     * 是否启用 NLU 功能
     */
    boolean needNLU = false;
    /**
     * 语言种类 默认中文语言。
     */
    String mLanguage = LANGUAGE_CHINESE;
    /**
     * 客户端埋点参数。
     */
    String mStatistics;
    /**
     * 语义功能使用该参数。
     */
    String mLightAppParam;
    /**
     * 只有搜索功能的Asr类型配置开关。
     */
    boolean mIsSQ = false;
    /**
     * 是否仅仅使用单句识别 默认使用。
     */
    boolean mEnableSingleSN = true;
    /**
     * 是否启用上传列表识别。
     */
    boolean mUsePtcList = false;
    /**
     * 协议类型。
     */
    int mProtocol = Constants.PROTOCOL_VERSION_INPUT;

    /**
     * 识别外网资源类型
     */
    int mResourceType = RESOURCE_TYPE_INIT;
    /**
     * 其他模式的缺省类型
     */
    int resourceTypeDefault = RESOURCE_TYPE_INIT;

    /**
     * Accumulates space-prefixed " --name value" fragments and nothing here removes them, so two
     * setInputUrl calls leave two --decoder-server.url entries in args.
     */
    StringBuilder argsBuilder;

    /**
     * 鉴权码。
     * 
     * @see #setAccessToken
     */
    String token;

    /**
     * 特殊外部参数，自定义词库的传递
     */
    HashMap<String, String> mParamMap = new HashMap<String, String>();

    /**
     * 外部传入参数allow 列表。
     */
    ArrayList<String> mAllowParamList = new ArrayList<String>();
    /**
     * 是否使用外部录音
     */
    boolean mUseExternalRecord = false;
    /**
     * 文件名
     */
    String filename;
    /**
     * 修正APP名称
     */
    String fixAppName;

    /**
     * The one Intent that every setter mutates and getIntent returns; the same object comes back
     * on each call until clear swaps it out.
     */
    private Intent intent;

    /**
     * TAG
     */
    private static final String TAG = "VoiceRecognitionConfig";
    /**
     * 自动VAD开启识别
     */
    public static final String VAD_ENABLE = "enable";
    /**
     * 自动VAD端点检测关闭识别
     */
    public static final String VAD_DISABLE = "disable";

    /**
     * setEnableVAD treats this value like any other string that is not VAD_ENABLE, so passing it
     * disables VAD.
     */
    public static final String VAD_DISABLE_ONLY_LOCAL = "disable_only_local";

    /**
     * -1 marks that no product ID was given, which makes getPid pick one from the speech mode and
     * language.
     */
    public VoiceRecognitionConfig() {
        this(-1);
    }

    public VoiceRecognitionConfig(int productid) {
        productId = productid;
        // The builder and the Intent are created once here and are the only containers getIntent
        // reads, apart from the VAD fields.
        argsBuilder = new StringBuilder();
        intent = new Intent();
    }

    /**
     * 获取Intent
     * 
     * @return
     * @exception IllegalArgumentException
     */
    public Intent getIntent() {
        // The "vad" extra is recomputed and overwritten on every getIntent call: with VAD enabled
        // and the MFE library the prop extra decides, while NO_VAD_LIB or disabled VAD gives touch
        // mode.
        if (vadEnabled) {
            if (vad_version == MFE_VAD_LIB) {
                Bundle extras = intent.getExtras();
                // The prop extra is a String when set by setProp(int[]) and an Integer when set by
                // setProp(int), so both types are checked; with no extras or no prop at all, input
                // VAD is used.
                Object obj = extras != null ? extras.get(EXTRA_PROP) : null;
                if (obj instanceof String) {
                    String props = (String) obj;
                    // A substring test, e.g. setProp(new int[]{PROP_MUSIC, PROP_INPUT}) stores
                    // "10001,20000", which contains "20000" and gives VAD_INPUT, while
                    // "10001,10005" gives VAD_SEARCH.
                    if (props.contains(Integer.valueOf(PROP_INPUT).toString())) {
                        intent.putExtra(EXTRA_VAD, VAD_INPUT);
                    } else {
                        intent.putExtra(EXTRA_VAD, VAD_SEARCH);
                    }
                } else if (obj instanceof Integer) {
                    Integer prop = (Integer) obj;
                    if (prop.intValue() == PROP_INPUT) {
                        intent.putExtra(EXTRA_VAD, VAD_INPUT);
                    } else {
                        intent.putExtra(EXTRA_VAD, VAD_SEARCH);
                    }
                } else {
                    intent.putExtra(EXTRA_VAD, VAD_INPUT);
                }
            } else if (vad_version == LW_VAD_LIB) {
                // LW_VAD_LIB is rejected here rather than in setVad_version, so the
                // IllegalArgumentException appears only when the Intent is built.
                throw new IllegalArgumentException("The new version sdk does not surpport this argument any more");
            } else if (vad_version == NO_VAD_LIB) {
                intent.putExtra(EXTRA_VAD, VAD_TOUCH);
            } else {
                // A vad_version other than the three constants falls back to input VAD.
                intent.putExtra(EXTRA_VAD, VAD_INPUT);
            }
        } else {
            intent.putExtra(EXTRA_VAD, VAD_TOUCH);

        }

        // The access token is masked in the log.
        Log.d(TAG, "argsBuilder = " + argsBuilder.toString().replaceAll("(--decoder-server\\.tok )\\S+", "$1******"));
        String args = argsBuilder.toString();
        // When no fragment mentions basic.decoder, " --basic.decoder 0 " is added to the local
        // copy only; argsBuilder is untouched, so repeated getIntent calls don't stack it.
        if (!args.contains("basic.decoder")) {
            args = args + " --basic.decoder 0 ";
        }
        // After the previous step args always holds text, so the "args" extra is put on every
        // call.
        if (args != null && !args.equals("")) {
            intent.putExtra("args", args);
        }

        return intent;
    }

    /**
     * 
     * 开启识别开始的音效。
     */
    public void enableBeginSoundEffect(int soundResourceId) {

        // Only the extra is written; isBegineSoundEnabled and beginSoundResource keep their
        // values.
        intent.putExtra(EXTRA_SOUND_START, soundResourceId);

    }

    /**
     * 
     * 开启识别结束的音效。
     */
    public void enableEndSoundEffect(int soundResourceId) {

        intent.putExtra(EXTRA_SOUND_END, soundResourceId);

    }

    /**
     * 设置采样率。 只支持8000和16000两种
     * 
     * @param rate
     */
    public void setSampleRate(int rate) {
        // A rejected rate throws before anything changes, leaving the previous rate; the default
        // 8000 is held in the field but the "sample" extra appears only after a successful call.
        if (rate != SAMPLE_RATE_8K && rate != SAMPLE_RATE_16K) {
            throw new IllegalArgumentException("the sample rate can only be set to 8000 or 16000");
        }

        sampleRate = rate;
        intent.putExtra(EXTRA_SAMPLE, sampleRate);
    }

    /**
     * 获取采样率
     * 
     * @return
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 设置识别属性（场景）。多个属性以逗号拼接成字符串。
     * 
     * @param ArrayProp 属性的集合，如 {@link #PROP_MUSIC}、{@link #PROP_INPUT}
     */
    public void setProp(int[] ArrayProp) {
        // Joins with commas and no spaces, e.g. {10001, 20000} gives "10001,20000"; an empty array
        // stores "", which getIntent maps to search VAD, and a null array throws
        // NullPointerException on length.
        String props = "";
        for (int i = 0; i < ArrayProp.length; i++) {
            if (i == 0) {
                props = props + ArrayProp[i];
            } else {
                props = props + "," + ArrayProp[i];
            }

        }
        intent.putExtra(EXTRA_PROP, props);
    }

    /**
     * 设置识别属性（场景）。
     * 
     * @param prop 如 {@link #PROP_MUSIC}、{@link #PROP_INPUT}
     */
    public void setProp(int prop) {
        // Stores an Integer under the same key as the array form, so whichever setProp ran last
        // wins.
        intent.putExtra(EXTRA_PROP, prop);
    }

    /**
     * 开启NLU功能。
     */
    public void enableNLU() {

        // needNLU also feeds getProtocol, but only while mResourceType still holds the
        // RESOURCE_TYPE_INIT marker.
        intent.putExtra(EXTRA_NLU, NLU_ENABLE);
        needNLU = true;
    }

    /**
     * 关闭NLU功能。
     */
    public void disableNLU() {

        intent.putExtra(EXTRA_NLU, NLU_DISABLE);
        needNLU = false;
    }

    /**
     * 设置识别语言。
     * 
     * @param language 如 {@link #LANGUAGE_CHINESE}、{@link #LANGUAGE_CANTONESE}
     */
    public void setLanguage(String language) {
        // mLanguage also drives getPid; a language outside the four constants maps to the default
        // product IDs there, and null makes getPid's equals calls throw.
        intent.putExtra(EXTRA_LANGUAGE, language);
        mLanguage = language;
    }

    /**
     * 设置VAD算法
     * 
     * @param vad_version VAD算法。 可选取值：{@link #MFE_VAD_LIB}, {@link #LW_VAD_LIB},
     *            {@link #NO_VAD_LIB}
     */
    public void setVad_version(int vad_version) {
        // Not validated here; getIntent acts on the value and throws for LW_VAD_LIB.
        this.vad_version = vad_version;
    }

    /**
     * 设置是否使用VAD
     * 
     * @param vadEnabled
     * 
     * @see #setEnableVAD(String)
     */
    public void setmEnableVAD(boolean vadEnabled) {
        this.vadEnabled = vadEnabled;
    }

    /**
     * 是否使用VAD
     * 
     * @param vad 可选取值：{@link #VAD_ENABLE}, {@link #VAD_DISABLE}
     * 
     * @see #setmEnableVAD(boolean)
     */
    public void setEnableVAD(String vad) {
        // Only an exact VAD_ENABLE match enables VAD; null, VAD_DISABLE, VAD_DISABLE_ONLY_LOCAL or
        // any other string disables it.
        if (VAD_ENABLE.equals(vad)) {
            setmEnableVAD(true);
        } else {
            setmEnableVAD(false);
        }
    }

    /**
     * 设置是否压缩语音，当前不产生任何效果。
     * 
     * @param compress
     */
    public void setmEnableCompress(boolean compress) throws Exception {
    }

    /**
     * 返回的结果中不带标点符号
     * 
     * @see #enablePunctuation()
     */
    public void disablePunctuation() {
        // The key names the disabling, so true means no punctuation; enablePunctuation writes
        // false to the same key.
        intent.putExtra(EXTRA_PUNCTUATION, true);
    }

    /**
     * 返回的结果中带标点符号
     * 
     * @see #disablePunctuation()
     * 
     */
    public void enablePunctuation() {
        intent.putExtra(EXTRA_PUNCTUATION, false);
    }

    /**
     * 设置城市的Id。
     * 
     * @param cityId 取值范围 [1,10000]，超出范围时使用1。
     */
    public void setmCityid(int cityId) {
        // 有效城市
        if (cityId >= CITYID_MIN && cityId <= CITYID_MAX) {
            // e.g. 500 is stored as 500, while 0 or 10001 are replaced by 1.
            intent.putExtra(EXTRA_CITY_ID, cityId);
        } else {
            intent.putExtra(EXTRA_CITY_ID, CITYID_MIN);
        }

    }

    /**
     * 设置是否使用默认的录音数据输入源，默认使用。
     * 
     * @param yes
     * 
     * @see android.media.AudioRecord
     */
    public void setUseDefaultAudioSource(boolean yes) {
        useDefaultAudioSource = yes;
        if (!yes) {
            // With the default source off, the "infile" extra names the client's getExtSource
            // method behind a "#", e.g.
            // "#com.baidu.voicerecognition.android.VoiceRecognitionClient.getExtSource()"; turning
            // it back on writes "".
            String infile = "#" + VoiceRecognitionClient.class.getName() + ".getExtSource()";
            intent.putExtra(EXTRA_INFILE, infile);
        } else {
            intent.putExtra(EXTRA_INFILE, "");
        }

    }

    /**
     * 设置输入Url。
     * 
     * @param url
     */
    public void setInputUrl(String url) {
        // Each call appends another url fragment, and earlier ones stay in args.
        inputUrl = url;
        // cmd line
        argsBuilder.append(" --decoder-server.url " + inputUrl);
    }

    /**
     * 获取云端服务地址url
     * 
     * @return
     */
    String getServerUrl() {
        return inputUrl;
    }

    /**
     * 设置检索Url。
     * 
     * @param url
     */
    public void setSearchUrl(String url) {
        // Has exactly the same effect as setInputUrl: same field, same fragment.
        inputUrl = url;
        argsBuilder.append(" --decoder-server.url " + inputUrl);
    }

    /**
     * 关闭单句识别功能。
     */
    void closeSingleSN() {
        mEnableSingleSN = false;
    }

    /**
     * 设置识别模式（单句识别或多轮识别）。
     * 
     * @param mode
     * @see #SPEECHMODE_MULTIPLE_SENTENCE
     * @see #SPEECHMODE_SINGLE_SENTENCE
     */
    public void setSpeechMode(int mode) {
        speechMode = mode;

        // Besides picking the default resource type that getProtocol uses while mResourceType is
        // still the marker, it appends a params-10 fragment of 0 or 1; any other mode value is
        // stored but adds nothing, and getPid then returns -1 unless a product ID was given.
        if (speechMode == SPEECHMODE_SINGLE_SENTENCE) {
            resourceTypeDefault = RESOURCE_TYPE_NONE;
            argsBuilder.append(" --vad-mfe.params-10 0");
        } else if (speechMode == SPEECHMODE_MULTIPLE_SENTENCE) {
            resourceTypeDefault = RESOURCE_TYPE_POST;
            argsBuilder.append(" --vad-mfe.params-10 1");
        }
    }

    /**
     * 设置识别主资源类型。
     * <p/>
     * 识别主资源类型如下：
     * <ul>
     * <li/>{@link #RESOURCE_TYPE_NONE} 无语义解析
     * <li/>{@link #RESOURCE_TYPE_NLU} nlu 解析
     * <li/>{@link #RESOURCE_TYPE_WISE} wise
     * <li/>{@link #RESOURCE_TYPE_WISE_NLU} wise+nlu
     * <li/>{@link #RESOURCE_TYPE_POST} 原始识别结果
     * <li/>{@link #RESOURCE_TYPE_AUDIO_DA} 拟人化
     * <li/>{@link #RESOURCE_TYPE_TALK} 聊天机器人
     * </ul>
     * 
     * 
     * @param resType 资源类型
     */
    public void setResourceType(int resType) {
        // The protocol is computed at this moment from mText and needNLU, so a later setText does
        // not change the appended fragment; e.g. RESOURCE_TYPE_NLU with empty text appends "
        // --decoder-server.ptc 303".
        mResourceType = resType;
        argsBuilder.append(" --decoder-server.ptc " + getProtocol());
    }

    /**
     * 内部接口，根据默认值以及nlu配置设置主资源类型，并返回对应的协议号
     * 
     * @return
     */
    int getProtocol() {
        // Once the resolved type is no longer the marker value (setSpeechMode gave a default, or
        // NLU is on), it is kept, so later changes to needNLU or the speech mode have no effect.
        if (mResourceType == RESOURCE_TYPE_INIT) {
            // With no setSpeechMode and NLU off, resourceTypeDefault is itself the marker, so
            // mResourceType stays 10000, the switch takes its default branch, and a later
            // setSpeechMode can still supply a default.
            mResourceType = resourceTypeDefault;
            mResourceType = (needNLU) ? RESOURCE_TYPE_WISE_NLU : mResourceType;
        }
        switch (mResourceType) {
            case RESOURCE_TYPE_NONE:
                mProtocol = 1;
                break;
            case RESOURCE_TYPE_NLU:
                // The NLU and WISE_NLU types change their number depending on whether setText gave
                // non-empty text; e.g. WISE_NLU gives 304 with text "abc" and 305 without, and a
                // null mText counts as empty.
                mProtocol = ((mText != null && mText.length() > 0)) ? 304
                        : 303;
                break;
            case RESOURCE_TYPE_WISE:
                mProtocol = ((mText != null && mText.length() > 0)) ? 301
                        : 300;
                break;
            case RESOURCE_TYPE_WISE_NLU:
                mProtocol = ((mText != null && mText.length() > 0)) ? 304
                        : 305;
                break;
            case RESOURCE_TYPE_POST:
                mProtocol = Constants.PROTOCOL_VERSION_INPUT;
                break;
            case RESOURCE_TYPE_AUDIO_DA:
                mProtocol = 302;
                break;
            case RESOURCE_TYPE_TALK:
                mProtocol = 306;
                break;
            default:
                mProtocol = Constants.PROTOCOL_VERSION_INPUT;
                break;
        }
        return mProtocol;
    }

    /**
     * 未指定产品ID时，根据识别模式（单句、多轮）和语言类型选择产品ID。
     * 
     * @return 产品ID
     */
    int getPid() {
        // Stays -1 when no product ID was given and speechMode is neither of the two constants.
        int pid = -1;
        // An explicit product ID from the constructor wins over mode and language.
        if (productId == -1) {
            if (speechMode == SPEECHMODE_SINGLE_SENTENCE) {
                // mLanguage keeps its Chinese default until setLanguage assigns it.
                if (mLanguage.equals(LANGUAGE_CHINESE)) {
                    // In single-sentence mode, Chinese uses Constants.productID and any unlisted
                    // language uses PRODUCT_ID_OPEN_SDK_SEARCH.
                    pid = Constants.productID;
                } else if (mLanguage.equals(LANGUAGE_SICHUAN)) {
                    pid = 1836;
                } else if (mLanguage.equals(LANGUAGE_CANTONESE)) {
                    pid = 1636;
                } else if (mLanguage.equals(LANGUAGE_ENGLISH)) {
                    pid = 1736;
                } else {
                    pid = Constants.PRODUCT_ID_OPEN_SDK_SEARCH;
                }
            } else if (speechMode == SPEECHMODE_MULTIPLE_SENTENCE) {
                // In multi-sentence mode, Chinese and any unlisted language both map to
                // PRODUCT_ID_OPEN_SDK_INPUT.
                if (mLanguage.equals(LANGUAGE_CHINESE)) {
                    pid = Constants.PRODUCT_ID_OPEN_SDK_INPUT;
                } else if (mLanguage.equals(LANGUAGE_SICHUAN)) {
                    pid = 1837;
                } else if (mLanguage.equals(LANGUAGE_CANTONESE)) {
                    pid = 1637;
                } else if (mLanguage.equals(LANGUAGE_ENGLISH)) {
                    pid = 1737;
                } else {
                    pid = Constants.PRODUCT_ID_OPEN_SDK_INPUT;
                }
            }
        } else {
            pid = productId;
        }
        return pid;
    }

    /**
     * 开启联系人匹配功能（使用通讯录的联系人列表）。
     */
    public void enableContacts() {
        intent.putExtra(EXTRA_CONTACT, true);
    }

    /**
     * 设置是否计算语音输入的音量变化
     * 
     * @param yes
     */
    public void enableVoicePower(boolean yes) {
        // Only the flag changes; no extra or args fragment is written.
        isToComputeVoicePower = yes;
    }

    /**
     * 用于调试使用。传入测试文件的AudioRecord
     * 
     * @param record
     * @deprecated
     */
    @Deprecated
    public void setMockRecord(AudioRecord record) throws Exception {
        // Like the other deprecated methods here, it throws a checked Exception every time, so
        // callers must catch or declare it.
        throw new Exception("The new version sdk does not surpport this method any more");

    }

    /**
     * 导出录音文件存放的路径,用于调试。
     * 
     * @deprecated
     * @return
     */
    @Deprecated
    public String getExportDirectroyName() throws Exception {

        throw new Exception("The new version sdk does not surpport this method any more");

    }

    /**
     * 获取文件名。
     * 
     * @return
     * @deprecated
     */
    @Deprecated
    public static String getFileName() throws Exception {

        throw new Exception("The new version sdk do not surpport this method any more");
    }

    /**
     * 设置文本
     */
    public void setText(String text) {
        // The text only affects getProtocol calls made after it, including the one inside
        // setResourceType.
        mText = text;
    }

    /**
     * 任意key value 设置，以命令行参数 --decoder-server.key value 的形式追加。
     * 
     * @param key
     * @param value
     */
    public void setParam(String key, String value) {
        // Key and value are concatenated as given, e.g. setParam("abc", "1") appends "
        // --decoder-server.abc 1".
        argsBuilder.append(" --decoder-server." + key + " " + value);
    }

    /**
     * mac 地址等参数
     * 
     */
    public void setParam(String param) {
        // Uses the fixed key pam, so repeated calls append more pam fragments instead of replacing
        // the earlier one.
        argsBuilder.append(" --decoder-server.pam " + param);
    }

    /**
     * 设置light app 传过来的参数
     * 
     * @param ltpParam
     * @deprecated
     */
    @Deprecated
    public void setLightAppParam(String ltpParam) throws Exception {

        throw new Exception("The new version sdk does not surpport this method any more");

    }

    /**
     * 设置埋点的统计信息
     * 
     * @param statistics
     * @deprecated
     */
    @Deprecated
    public void setStatistics(String statistics) throws Exception {
        throw new Exception("The new version sdk does not surpport this method any more");
    }

    /**
     * 初始化参数设置。
     * 
     * @deprecated
     */
    @Deprecated
    private void initAllowParamList() throws Exception {
        throw new Exception("The new version sdk does not surpport this method any more");
    }

    /**
     * 启用外部录制模式。即外部传入录制文件信息。
     * 
     * @deprecated
     */
    @Deprecated
    public void enableExtenalRecord() throws Exception {

        throw new Exception("The new version sdk does not surpport this method any more");

    }

    /**
     * 设置鉴权码。
     * 
     * @param token 鉴权码
     */
    public void setAccessToken(String token) {
        // The token goes into the args and the field returned by getAccessToken.
        argsBuilder.append(" --decoder-server.tok " + token);
        // Each call appends another tok fragment, while getAccessToken returns only the latest
        // token.
        this.token = token;

    }

    /**
     * 获取Token
     * 
     * @return
     */
    String getAccessToken() {
        return token;
    }

    /**
     * 设置文件名
     * 
     * @param filename
     * @deprecated
     */
    @Deprecated
    public void setFilename(String filename) throws Exception {
        throw new Exception("The new version sdk does not surpport this method any more");

    }

    /**
     * 修正外部录制音的app名
     * 
     * @param app
     * @deprecated
     */
    @Deprecated
    public void setFixApp(String app) throws Exception {
        throw new Exception("The new version sdk does not surpport this method any more");
    }

    /**
     * 手动设置是否将录音的音频切换输出为蓝牙外接音频。
     * 
     * @param useBlueThooth
     * @deprecated
     */
    @Deprecated
    public void setUseBlueTooth(boolean useBlueThooth) throws Exception {
        throw new Exception("The new version sdk does not surpport this method any more");
    }

    /**
     * 是否将录音的音频切换输出为蓝牙外接音频
     * 
     * @return
     * @deprecated
     */
    @Deprecated
    boolean isUseBlueThooth() throws Exception {
        throw new Exception("The new version sdk does not surpport this method any more");
    }

    /**
     * 清空配置
     */
    public void clear() {
        // Only the Intent is reset; argsBuilder, token, speech mode, VAD and resource fields
        // survive, so fragments appended before clear still appear in the next getIntent.
        intent = new Intent();
    }
}
