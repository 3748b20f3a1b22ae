/*
 * Static helpers for a speech module: building a platform string from the network type and a
 * telephony device id, spotting punctuation in text, copying a source file to a target only when
 * an MD5 check shows the target is missing or different, unzipping archives, deleting file trees,
 * comparing dotted version strings by their fourth field, masking tokens in text and joining byte
 * arrays. The methods share no state and can be called in any order. Most catch their own
 * exceptions and signal failure through a false, empty or null result. checkMD5AndCopyFile can
 * also report each failure to an optional ICopyErrorListener.
 */
package com.baidu.speech.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.voicerecognition.android.MD5Util;
import com.baidu.voicerecognition.android.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Util {

    private static final String TAG = "Util";

    /**
     * Passes the buffer and the modelFile flag straight to MD5Util, so the digest format is
     * whatever that class produces.
     */
    public static String toMd5(byte[] buffer, boolean modelFile) {
        return MD5Util.toMd5(buffer, modelFile);
    }

    /**
     * Builds the platform string, then appends "&1" when on Wi-Fi or "&3" otherwise, then "&" and
     * the device id if one is found; for example a platform string P on Wi-Fi with id 123 gives
     * "P&1&123".
     */
    public static String pfm(Context context) throws SecurityException {
        String pfm = "";
        boolean isUsingWifi = Utility.isUsingWifi(context);
        pfm = Utility.generatePlatformString();
        String separator = "&";
        if (isUsingWifi) {
            pfm += separator + "1";
        } else {
            pfm += separator + "3";
        }
        // Any failure while getting the telephony service or the id is swallowed, so the string is
        // still returned without the id part.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String devId;
            if (telephonyManager != null) {
                devId = Util.getDevId(telephonyManager);
                if (!TextUtils.isEmpty(devId)) {
                    pfm += separator;

                    pfm += devId;
                }
            }
        } catch (Exception e) {
        }
        return pfm;
    }

    /**
     * Supplies the middle word of the getter name that getDevId looks up, so the lookup resolves
     * to getDeviceId.
     */
    private static String getDevName() {
        return "Device";
    }

    /**
     * Returns "" for a null manager, a failed lookup or invocation, or a non-String result, so
     * callers only need an emptiness check.
     */
    public static String getDevId(TelephonyManager tm) {
        if (tm == null) {
            return "";
        }
        try {
            // looked up reflectively so the getter name is built at runtime
            Method method = tm.getClass()
                    .getMethod("get" + getDevName() + "Id");
            Object result = method.invoke(tm);
            if (!(result instanceof String)) {
                return "";
            }
            return (String) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true as soon as one character from the class appears anywhere in the text, whether
     * ASCII or full-width punctuation, or a space; a null text is not guarded here.
     */
    public static boolean containsInvalidChar(String text) {
        String regEx = "[`~!@#$%^&*()+=|{}':;',//[//].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    public static boolean checkMD5AndCopyFile(String sourceFilePath, String targetFilePath) {
        return checkMD5AndCopyFile(sourceFilePath, targetFilePath, null);
    }

    /**
     * Returns true without copying when the target already exists with a matching MD5; otherwise
     * it deletes a mismatched target, or creates the missing parent directories, and then copies.
     * On an exception during the copy the listener receives the exception message and then
     * "unknown error".
     */
    public static boolean checkMD5AndCopyFile(String sourceFilePath, String targetFilePath, ICopyErrorListener listener) {
        boolean copyResult = true;
        if (TextUtils.isEmpty(sourceFilePath) || TextUtils.isEmpty(targetFilePath)) {
            Log.e(TAG, "souceFilePath or targetFilePath is null");
            if (listener != null) {
                listener.onError("souceFilePath or targetFilePath is null");
            }
            return false;
        }

        File tagetFile = new File(targetFilePath);
        if (tagetFile.exists()) {
            try {
                // The source digest is taken from its path with the model-file helper; an empty
                // digest is treated as an unusable source, and the existing target is left as it
                // is.
                String sourceMd5 = MD5Util.getModleFileMD5String(sourceFilePath);
                if (TextUtils.isEmpty(sourceMd5)) {
                    Log.e(TAG, "targetFile exists and souceFilePath invalid : " + sourceFilePath);
                    if (listener != null) {
                        listener.onError("targetFile exists and souceFilePath invalid : ");
                    }
                    return false;
                }

                String tagetFileMd5 = MD5Util.getFileMD5String(tagetFile);
                if (sourceMd5.equals(tagetFileMd5)) {
                    return true;
                } else {
                    // Deleting the stale target means the RandomAccessFile below starts from an
                    // empty file instead of overwriting only the leading bytes of older, longer
                    // content.
                    tagetFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onError(e.getMessage());
                }
                return false;
            }
        } else {
            String parent = tagetFile.getParent();
            if (parent != null) {
                File parentfile = new File(parent);
                if (!parentfile.exists()) {
                    parentfile.mkdirs();
                }
            }
        }

        InputStream inputStream = null;
        RandomAccessFile outputStream = null;

        try {
            if (new File(sourceFilePath).exists()) {
                inputStream = new FileInputStream(sourceFilePath);
            } else {
                Pattern pattern = Pattern.compile("(.*?)://(.*)");
                Matcher matcher = pattern.matcher(sourceFilePath);
                if (matcher.find()) {
                    String protocol = matcher.group(1);
                    String path = matcher.group(2);
                    if (protocol.equalsIgnoreCase("file")) {
                        inputStream = new FileInputStream(path);
                    } else if (protocol.equalsIgnoreCase("asset") || protocol.equalsIgnoreCase("assets")) {
                        if (path.startsWith("/")) {
                            inputStream = Util.class.getResourceAsStream("/assets" + path);
                        } else {
                            inputStream = Util.class.getResourceAsStream("/assets/" + path);
                        }
                    } else if (protocol.equalsIgnoreCase("res")) {
                        // The res scheme passes the rest of the path to getResourceAsStream
                        // unchanged, so a path without a leading slash is resolved relative to
                        // this class's package.
                        inputStream = Util.class.getResourceAsStream(path);
                    }
                }
            }

            // Reached for an unknown scheme, a path with no "://", or a missing resource.
            if (null == inputStream) {
                Log.e(TAG, "sourceFilePath invalid : " + sourceFilePath);
                if (listener != null) {
                    listener.onError("sourceFilePath invalid");
                }
                return false;
            }

            byte[] buffer = new byte[1024];
            int length;
            File file = new File(targetFilePath);
            // "rw" mode creates the file if needed; writing starts at offset 0 and goes on in
            // 1024-byte chunks until read returns no more bytes.
            outputStream = new RandomAccessFile(file, "rw");
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            copyResult = true;
        } catch (Exception e) {
            copyResult = false;
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        } finally {
            // Both streams are closed in finally so that early returns and exceptions alike
            // release them; close failures are only printed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                inputStream = null;
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
        }
        if (copyResult) {
        } else {
            if (listener != null) {
                listener.onError("unknown error");
            }
        }

        return copyResult;
    }

    /**
     * Extracts every file entry of the archive under path and returns true only if all entries
     * were written; directory entries are skipped, since parent folders are made on demand.
     */
    public static boolean unzip(String file, String path) {
        LogUtil.d(TAG, "unzip file = " + file + ", path = " + path);
        boolean result = false;
        long time0 = System.currentTimeMillis();
        try {
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
            BufferedInputStream in = new BufferedInputStream(zipInputStream);

            ZipEntry zipEntry = null;
            FileOutputStream fos = null;
            try {
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        File targetFile = new File(path, zipEntry.getName());
                        // Entry names such as "../x" resolve outside path; this check makes the
                        // whole unzip fail with false instead of writing there.
                        if (!isInsideDir(new File(path, ""), targetFile)) {
                            throw new IOException("zip entry outside target dir: " + zipEntry.getName());
                        }
                        if (!targetFile.exists()) {
                            new File(targetFile.getParent()).mkdirs();
                        }
                        fos = new FileOutputStream(targetFile);
                        BufferedOutputStream dest = new BufferedOutputStream(fos);
                        int oneByte = 0;
                        // Reads through the buffered wrapper until -1, which marks the end of the
                        // current entry, not of the archive.
                        while ((oneByte = in.read()) != -1) {
                            dest.write(oneByte);
                        }
                        dest.close();
                        fos.close();
                        LogUtil.d(TAG, targetFile + " unzip success");
                    }
                }
                in.close();
                zipInputStream.close();
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
                closeSlient(fos);
                closeSlient(in);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        long time1 = System.currentTimeMillis();
        LogUtil.d(TAG, "unzip cost " + (time1 - time0) + " ms");
        return result;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The trailing
     * separator stops a sibling such as "/data/outside" from matching base "/data/out".
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    public static void deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Recursively deletes every regular file under path, and path itself if it is a file;
     * directories are descended into but not themselves removed.
     */
    public static void deleteAllFiles(String path) {
        LogUtil.d(TAG, "deleteAllFiles");
        if (TextUtils.isEmpty(path)) {
            return;
        }

        try {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.exists() && f.isDirectory()) {
                            deleteAllFiles(f.getAbsolutePath());
                        } else if (f.exists()) {
                            LogUtil.d(TAG, "delete file = " + f.getAbsolutePath());
                            deleteFile(f.getAbsolutePath());
                        }
                    }
                }
            } else if (file.exists() && !file.isDirectory()) {
                deleteFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-safe close that prints and swallows any exception, for use in cleanup paths.
     */
    public static void closeSlient(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNeedUpdate(String curVersion, String updateVersion, String curUpdateResult, String updateResult) {
        LogUtil.d(TAG, "isNeedUpdate");
        if (TextUtils.isEmpty(updateVersion)) {
            LogUtil.e(TAG, "updateVersion is empty");
            return false;
        }
        if (TextUtils.isEmpty(curVersion)) {
            LogUtil.e(TAG, "curVersion is empty");
            return false;
        }

        try {
            int curV = Integer.parseInt(curVersion.split("\\.")[3]);
            int updateV = Integer.parseInt(updateVersion.split("\\.")[3]);
            // With equal versions an update is needed only when the current result is non-empty
            // and differs from updateResult.
            if (curV == updateV) {
                if (TextUtils.isEmpty(curUpdateResult)) {
                    return false;
                }
                return !curUpdateResult.equals(updateResult);
            } else {
                if (curV < updateV) {
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isVersionMatch(String curVersion, String updateVersion) {
        LogUtil.d(TAG, "isVersionMatch");
        if (TextUtils.isEmpty(updateVersion)) {
            LogUtil.e(TAG, "updateVersion is empty");
            return false;
        }
        if (TextUtils.isEmpty(curVersion)) {
            LogUtil.e(TAG, "curVersion is empty");
            return false;
        }

        boolean result = false;
        try {
            int curVPart = Integer.parseInt(curVersion.split("\\.")[3]);
            int updateVPart = Integer.parseInt(updateVersion.split("\\.")[3]);
            result = curVPart == updateVPart;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean isCurVersionLess(String curVersion, String updateVersion) {
        LogUtil.d(TAG, "isCurVersionLess");
        if (TextUtils.isEmpty(updateVersion)) {
            LogUtil.e(TAG, "updateVersion is empty");
            return false;
        }

        if (TextUtils.isEmpty(curVersion)) {
            LogUtil.e(TAG, "curVersion is empty");
            return false;
        }

        try {
            int curV = Integer.parseInt(curVersion.split("\\.")[3]);
            int updateV = Integer.parseInt(updateVersion.split("\\.")[3]);
            LogUtil.d(TAG, "curVersion = " + curV + ", updateV = " + updateV);
            return curV < updateV;
        } catch (Exception e) {
            LogUtil.d(TAG, "parse error");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces each marker and up to the following 70 or 180 characters with "***", so the text
     * after a token survives only beyond that window.
     */
    public static String hideToken(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return text.replaceAll("(Bearer.{0,70})|(BDUSS.{0,180})", "***");
    }

    public static byte[] concat(byte[] origin, byte[] nextPiece) {
        return concat(origin, nextPiece, nextPiece == null ? 0 : nextPiece.length);
    }

    /**
     * When either array is null the other is returned itself and whole, ignoring the count;
     * otherwise a new array holds origin followed by the first byesToAppend bytes of nextPiece,
     * e.g. lengths 3 and 5 with a count of 2 give length 5.
     */
    public static byte[] concat(byte[] origin, byte[] nextPiece, int byesToAppend) {
        if (origin == null && nextPiece == null) {
            return null;
        } else if (origin == null) {
            return nextPiece;
        } else if (nextPiece == null) {
            return origin;
        } else {
            byte[] newResult = Arrays.copyOf(origin, origin.length + byesToAppend);
            System.arraycopy(nextPiece, 0, newResult, origin.length, byesToAppend);
            return newResult;
        }
    }

    /**
     * Folds the pieces left to right with the two-argument concat, skipping nulls; no pieces or
     * all-null pieces give null.
     */
    public static byte[] concat(byte[]... pieces) {
        byte[] result = null;
        for (int i = 0; i < pieces.length; i++) {
            result = concat(result, pieces[i]);
        }
        return result;
    }

    /**
     * Callback that checkMD5AndCopyFile uses to report failure messages; it is never called on
     * success.
     */
    public interface ICopyErrorListener {
        void onError(String message);
    }
}
