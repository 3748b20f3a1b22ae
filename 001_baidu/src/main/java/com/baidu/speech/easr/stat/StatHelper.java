/*
 * Builds the query-style text describing the app and device from the package name, its version
 * name, Utility.getCUID and the Android release.
 */
package com.baidu.speech.easr.stat;

import android.content.Context;
import android.os.Build;

import com.baidu.speech.easr.Utility;

/**
 * Describes the app and device for the licence request.
 */
public class StatHelper {

    /**
     * Returns "pkg=..&ver=..&cuid=..&os=Android ..", followed by "&" and extra when it is not
     * null.
     */
    public static String getStatHeader(Context context, String extra) {
        String pkg = context.getPackageName();
        String version = "";
        try {
            // A package that cannot be looked up leaves the version empty instead of failing the
            // whole header.
            version = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (Exception e) {
            // unknown version stays empty
        }
        StringBuilder sb = new StringBuilder();
        sb.append("pkg=").append(pkg);
        // versionName is null for a package that declares none, so it is written as "".
        sb.append("&ver=").append(null == version ? "" : version);
        sb.append("&cuid=").append(Utility.getCUID(context));
        sb.append("&os=Android ").append(Build.VERSION.RELEASE);
        if (null != extra) {
            // An extra of "a=1" ends the text with "&a=1", and an empty extra still adds a
            // trailing "&".
            sb.append("&").append(extra);
        }
        return sb.toString();
    }
}
