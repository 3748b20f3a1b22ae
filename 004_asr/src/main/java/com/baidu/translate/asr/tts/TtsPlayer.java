/*
 * Downloads and plays TTS audio, keeping each downloaded file in a cache directory so that repeat
 * requests play from disk. speak() moves itself off the main thread and derives the cache file
 * from the request. It then either plays the cached file, or downloads it with HttpClient, checks
 * the reply's Content-Type and plays it with MediaPlayer. currentFileName marks what should play
 * now and pendingFileName marks what is downloading. reset() and error reports clear
 * currentFileName, and results reach the TtsListener through onComplete and onError.
 */
package com.baidu.translate.asr.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.translate.asr.http.HttpClient;
import com.baidu.translate.asr.http.HttpRequest;
import com.baidu.translate.asr.http.HttpResponse;
import com.baidu.translate.asr.util.DebugLog;
import com.baidu.translate.asr.util.FileCache;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * TTS音频播放器
 * <p>可支持缓存TTS音频文件</p>
 */
class TtsPlayer {
    /**
     * pendingFileName and currentFileName hold the cache file name, which leaves out salt and sign,
     * so the same text and settings match however often they are signed.
     */
    private String cacheDir;
    /**
     * One shared player. getInstance() creates it on first use with the context passed then, and
     * release() clears it so that the next call builds a new one.
     */
    private static TtsPlayer instance;
    private String pendingFileName; // 正在下载的TTS内容
    private String currentFileName; // 当前要播放的TTS内容
    private MediaPlayer mediaPlayer;
    private TtsEngine.TtsListener listener;

    private TtsPlayer(Context context) {
        cacheDir = FileCache.getTtsDirectory(context);
    }

    static TtsPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new TtsPlayer(context);
        }
        return instance;
    }

    void setListener(TtsEngine.TtsListener listener) {
        this.listener = listener;
    }

    void speak(final String endpoint, final Map<String, String> params) {
        // On the main thread, the same call is rerun on a new play-tts thread and this call
        // returns, so network and file work stay off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    speak(endpoint, params);
                }
            });
            thread.setName("play-tts");
            thread.start();
            return;
        }

        if (TextUtils.isEmpty(endpoint)) {
            reportError(1040);
            return;
        }

        final HttpRequest request = new HttpRequest(params);
        // endpoint is the base URL, and the request params are appended to it as the query.
        final String url = HttpClient.buildUrl(endpoint, request);

        final File ttsFile = new File(cacheDir, cacheFileName(endpoint, request));
        // Setting currentFileName before the cache check marks this text as the one that should
        // play.
        currentFileName = ttsFile.getName();
        if (!ttsFile.exists()) { // 如果文件没下载
            DebugLog.logInfo("TTSPlayer", "音频文件未下载：" + ttsFile.getName());
            // Skips a second download of the same file while one is running; that one plays it.
            if (ttsFile.getName().equals(pendingFileName)) // 判断当前是否正在下载
                return;

            // Missing cache directories are created; if creating them fails or throws, error 1060
            // is reported.
            if (!ttsFile.getParentFile().exists()) {
                try {
                    if (!ttsFile.getParentFile().mkdirs()) {
                        reportError(1060);
                        return;
                    }
                } catch (Exception e) {
                    reportError(1060);
                    return;
                }
            }

            // Set for the whole download and cleared right after it whatever the outcome, so a
            // later speak() of the same text can start a fresh download.
            pendingFileName = ttsFile.getName();

            // With a null context HttpClient skips its connectivity check, so having no network
            // shows up here as a failed response and error 1030.
            HttpClient httpClient = new HttpClient();
            request.setUrl(ttsFile.getAbsolutePath());
            HttpResponse response = httpClient.get(null, endpoint, request); // get() appends the query
            pendingFileName = null;
            if (response.isSuccess()) {
                // 判断请求到的文件是否是音频
                String contentType = null;
                Map<String, List<String>> headers = response.headers;
                if (headers != null) {
                    List<String> list = headers.get("Content-Type");
                    if (list != null && list.size() > 0) {
                        contentType = list.get(0);
                    }
                }

                // 日志打印文件类型
                DebugLog.logInfo("TTSPlayer", "TTS Content-Type: " + contentType);

                // Example: an empty type, audio/mpeg or application/octet-stream counts as audio,
                // while application/json is reported as 1050 instead of being played.
                boolean isAudio = (TextUtils.isEmpty(contentType)
                        || contentType.startsWith("audio/")
                        || (contentType.startsWith("application/") && !contentType.equals("application/json")));

                // Plays only if no newer speak() or reset() changed currentFileName during the
                // download. Otherwise the file just stays cached.
                if (ttsFile.getName().equals(currentFileName)) {
                    if (isAudio) { // 防止将json错误内容当作音频播放
                        playFile(ttsFile.getAbsolutePath());
                    } else {
                        reportErrorStatus(1050, response.statusCode);
                        DebugLog.logDebug("TTSPlayer", "TTS文件不是音频：" + contentType + "  " + url);
                    }
                }
            } else {// 文件下载失败
                // Anything at the cache path is deleted so that a later speak() does not play it
                // from cache.
                if (ttsFile.exists()) {
                    ttsFile.delete();//删除错误文件
                }
                // The error is reported only if this text is still the current one.
                if (ttsFile.getName().equals(currentFileName))
                    reportErrorStatus(1030, response.statusCode);
                DebugLog.logDebug("TTSPlayer", "TTS文件下载失败：" + url);
            }
        } else {
            DebugLog.logInfo("TTSPlayer", "直接从缓存播放TTS：" + ttsFile.getPath());
            playFile(ttsFile.getPath());
        }
    }

    /**
     * Synchronized with reset(), so releasing and replacing mediaPlayer do not interleave. Any
     * previous player is released first, and prepare() runs synchronously on the calling thread
     * before start().
     */
    private synchronized void playFile(String path) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        try {

            DebugLog.logInfo("TTSPlayer", "正在播放TTS MP3："+path);

            mediaPlayer = new MediaPlayer();
            // On completion the player is released through reset() before the listener receives
            // onComplete.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    reset();
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A file that cannot be prepared or played is deleted so that it is not served again
            // from cache, and then 1050 is reported.
            new File(path).delete();//文件校验失败则将文件删除
            reportError(1050);

            DebugLog.logDebug("TTSPlayer", "TTS文件播放失败："+path);
        }
    }

    /**
     * With no player present, this only clears currentFileName.
     */
    synchronized void reset() {
        currentFileName = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void reportError(int errorCode) {
        reportErrorStatus(errorCode, 0);
    }

    /**
     * statusCode 0 means there is no HTTP status to append. reset() always runs and clears the
     * current file name.
     */
    private void reportErrorStatus(int errorCode, int statusCode) {
        String msg = ErrorMessages.getErrorMessage(errorCode);
        if (statusCode != 0)
            msg += "(status: " + statusCode + ")";
        if (listener != null)
            listener.onError(errorCode, msg);
        reset();
    }

    /**
     * Also drops the singleton, so the next getInstance() creates a fresh player with a newly read
     * cache directory.
     */
    public void release() {
        reset();
        instance = null;
    }

    /**
     * The name is buildSignedUrl's result with .tts.mp3 appended, so it depends only on the
     * endpoint and the params that buildSignedUrl keeps.
     */
    private static String cacheFileName(String url, HttpRequest request) {
        String signed = HttpClient.buildSignedUrl(url, request);
        return signed + ".tts.mp3";
    }

}
