/*
 * Finds default file places from the Context, reading nativeLibraryDir afresh on each call.
 */
package com.baidu.speech.utils;

import android.content.Context;

/**
 * Default places of the SDK's files.
 */
public class Policy {

    /**
     * The folder of the bundled model files: the app's native library folder, no trailing "/".
     */
    public static String getDefaultResPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
