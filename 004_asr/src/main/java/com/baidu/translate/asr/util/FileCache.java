/*
 * Finds a writable app-specific directory, preferring external storage when it is mounted and
 * available, and builds the text-to-speech subfolder under it.
 */
package com.baidu.translate.asr.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Falls back to internal files storage when external storage is not mounted or
     * getExternalFilesDir returns null. The trailing "/" lets callers append a subfolder name
     * directly. A failed mkdirs does not stop it; the path is returned anyway.
     */
    private static String ensureCacheDir(Context context) {
        String directory = null;

        if (isExternalStorageMounted()) {
            File fExternalStorage = context.getExternalFilesDir("");
            if (fExternalStorage != null) {
                directory = fExternalStorage.getAbsolutePath() + "/";
            }
        }

        if (directory == null) {
            directory = context.getFilesDir().getAbsolutePath() + "/";
        }

        File dirCache = new File(directory);
        if (!dirCache.exists()) {
            if (!dirCache.mkdirs()) {
                DebugLog.logInfo("FileCache", "文件夹创建失败: " + directory);
            }
        }
        return directory;
    }

    /**
     * The result has no trailing slash because getAbsolutePath drops it, so ".../files/" plus
     * "tts/" becomes ".../files/tts". The path is returned even if mkdirs fails.
     */
    public static String getTtsDirectory(Context context) {
        String cacheDir = ensureCacheDir(context);
        File ttsDir = new File(cacheDir + "tts/");
        if (!ttsDir.exists()) {
            if (!ttsDir.mkdirs()) {
                DebugLog.logInfo("FileCache", "tts 文件夹创建失败");
            }
        }
        return ttsDir.getAbsolutePath();
    }
}
