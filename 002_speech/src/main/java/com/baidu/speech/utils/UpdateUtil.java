/*
 * Installs hot updates for the wake-up engine. update parses a pushed JSON message and then either
 * rolls back to the non-updated state or downloads a zip through DownloadManager. The zip's engine
 * and data entries are unpacked into files/wp_update, renamed to their runtime names, and their
 * MD5s and the version are recorded. State is shared through preferences keyed by the file names
 * (the engine, data and zip MD5s) and through the wakeup_update.info version file, which
 * isUpdateIntegrity and needUpdate later read back. Outcomes go to the caller as IUpdateListener
 * codes and to WakeupHotfixStateManager as states.
 */
package com.baidu.speech.utils;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.asr.WakeUpControl;
import com.baidu.speech.asr.WakeUpUpdateState;
import com.baidu.speech.asr.WakeupHotfixStateManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtil {

    private static final String TAG = "Update-UpdateUtil";

    /**
     * Codes passed as the first argument of IUpdateListener.onUpdate; MSG_UPDATE_SUCCESS is also
     * sent when a rollback is reported.
     */
    public static final int MSG_NO_NEED_UPDATE = -1;
    public static final int MSG_UPDATE_SUCCESS = 0;
    public static final int MSG_DOWNLOAD_MD5_ERROR = 1;
    public static final int MSG_UNZIP_ERROR = 2;
    public static final int MSG_DOWNLOAD_CANCELLED = 3;
    public static final int MSG_UNKNOWN_ERROR = 1000;


    /**
     * Preference flag set to true once a rollback has been reported and reset to false after a
     * successful install, so repeated reset pushes notify the listener only once per installed
     * update.
     */
    public static final String RESET_KEY = "reset_wakeup_update";

    /**
     * Also used as the preference key holding the MD5 of the last installed zip.
     */
    private static final String WP_UPDATE_FILENAME = "wp_update.zip";
    private static final String WP_UPDATE_FOLDER = "wp_update";

    /**
     * Runtime names of the installed files; they double as preference keys for their MD5s and are
     * the only names deleteUnnecessaryFiles keeps.
     */
    private static final String WP_ENGINE_FILE_NAME = "libesis-wp.so";
    private static final String WP_DAT_FILE_NAME = "lib_esis_wp.pkg.so";
    private static final String WP_DAT_XY_FILE_NAME = "lib_esis_wp_xy.pkg.so";

    /**
     * Entry names expected inside the downloaded zip; unzip extracts only these and rename maps
     * them onto the runtime names above.
     */
    private static final String WP_ZIP_ENGINE_FILE_NAME = "libesis-wkp.so";
    private static final String WP_ZIP_DATA_FILE_NAME = "esis_wkp.pkg";
    private static final String WP_ZIP_DAT_XY_FILE_NAME = "esis_wkp_xy.pkg";

    private static final String OLD_UPDATE_VERSION = "old_update_version";

    public interface IUpdateListener {
        void onUpdate(int code, String result);
    }

    /**
     * Returns at once, without calling the listener, when result is empty or the version is
     * invalid; otherwise the install finishes asynchronously in the download callback.
     */
    public static void update(final Context context, String result, final IUpdateListener listener) {

        if(TextUtils.isEmpty(result)) {
            LogUtil.e(TAG, "updateInfo is empty");
            return;
        }

        LogUtil.d(TAG, "update " + result);

        try {
            JSONObject json = new JSONObject(result);
            // A missing "wak_update_info" object throws JSONException, which is only reported as
            // JSON_ERROR with no listener call; the other fields use opt and fall back to "" or 0.
            JSONObject wakJson = json.getJSONObject("wak_update_info");
            final String wakVer = wakJson.optString("wak_ver");
            final String wakMd5 = wakJson.optString("wak_md5");
            final String wakUrl = wakJson.optString("wak_url");
            String needUpdateVer = wakJson.optString("need_update_ver");

            int isReset = wakJson.optInt("reset");

            // Recorded before any check, so every parsed push is counted, whether or not it leads
            // to a download.
            WakeupHotfixStateManager.getInstance().statPush(isReset == 1, wakVer);

            if (isReset == 1) {
                // The pending download is cancelled first so it cannot write into the files that
                // resetUpdate is about to delete.
                DownloadManager.getInstance().cancel();
                resetUpdate(context);
                // 回退热更新
                if(!PreferenceSetting.getBoolean(context, RESET_KEY, false)
                        && WakeUpControl.isUseUpdateWakeup) {
                    // The listener is told only if the flag was not already set and
                    // WakeUpControl.isUseUpdateWakeup is true; a second reset push finds the flag
                    // true and returns silently.
                    PreferenceSetting.setBoolean(context, RESET_KEY, true);
                    if(null != listener) {
                        listener.onUpdate(MSG_UPDATE_SUCCESS, wakJson.toString());
                    }
                }
                return;
            }

            // Requires at least four dot-separated parts whose fourth part is an integer; see
            // isWakVerValid.
            if(!isWakVerValid(wakVer)) {
                LogUtil.e(TAG, "wakVer is not invalid, do not update");
                return;
            }

            // Skipped when needUpdate finds the pushed version and MD5 need no install; the
            // listener hears MSG_NO_NEED_UPDATE.
            if(!needUpdate(context, wakVer, wakMd5)) {
                if(null != listener) {
                    listener.onUpdate(MSG_NO_NEED_UPDATE, "version no need update");
                }
                return;
            }
            LogUtil.d(TAG, "pass need update");

            // The zip is stored directly in the app files directory, while its contents go into
            // the files/wp_update folder.
            String basePath = getBasePath(context) + File.separator;
            final String unzipPath = getWpFolderPath(context);
            final String zipPath = basePath + WP_UPDATE_FILENAME;

            // Invoked by DownloadManager with its own status codes, which are translated here into
            // UpdateUtil codes and WakeupHotfixStateManager states.
            DownloadManager.IDownloadListener downloadListener = new DownloadManager.IDownloadListener() {
                @Override
                public void onResult(int status, String msg) {
                    LogUtil.e(TAG, "download error code = " + status + ", msg = " + msg);

                    // 0: download ok, -2: md5 mismatch, -3: cancelled
                    if(status == DownloadManager.MSG_DOWNLOAD_SUCCESS) {
                        try {
                            LogUtil.d(TAG, "unzipPath = " + unzipPath + ", zipPath = " + zipPath);
                            boolean unzipValid = UpdateUtil.unzip(zipPath, unzipPath);
                            if(unzipValid) {
                                LogUtil.d(TAG, "unzip success");
                                // Only the two required zip entry names are checked, before
                                // renaming; the xy data entry is optional.
                                boolean fileIntegrity = checkFileIntegrity(context);
                                if(fileIntegrity) {
                                    // rename must precede saveMd5, which hashes the files under
                                    // their runtime names. Clearing RESET_KEY lets a later
                                    // rollback be reported again, and the version is written last
                                    // so needUpdate compares against it.
                                    rename(unzipPath);
                                    saveMd5(context, wakMd5);
                                    PreferenceSetting.setBoolean(context, RESET_KEY, false);
                                    saveWakeupUpdateVersion(context, wakVer);
                                    if (null != listener) {
                                        listener.onUpdate(MSG_UPDATE_SUCCESS, wakJson.toString());
                                    }
                                } else {
                                    // The integrity and unzip failures below update
                                    // WakeupHotfixStateManager only; the listener is not called
                                    // for them.
                                    LogUtil.e(TAG, "wakeup unzip file name error");
                                    WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.WP_FILE_ERROR);
                                }
                            } else {
                                WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.UNZIP_ERROR);
                            }
                        } catch (InterruptedException e) {
                            // Raised by unzip when the thread is interrupted during extraction.
                            e.printStackTrace();
                            WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.DOWNLOAD_CANCELLED);
                            if (null != listener) {
                                listener.onUpdate(MSG_DOWNLOAD_CANCELLED, e.getMessage());
                            }
                        } catch (Exception e) {
                            WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.DOWNLOAD_FAILED);
                            if (null != listener) {
                                listener.onUpdate(MSG_UNKNOWN_ERROR, e.getMessage());
                            }
                            e.printStackTrace();
                            LogUtil.e(TAG, e.getMessage());
                        } finally {
                            // 删除下载的文件
                            Util.deleteFile(zipPath);
                            // Runs for every outcome and removes everything in the update folder
                            // except the three runtime names, so unrenamed zip entries left by a
                            // failed step are discarded.
                            deleteUnnecessaryFiles(context);
                        }
                    } else if(status == DownloadManager.MSG_DOWNLOAD_MD5_FAILED) {
                        // DownloadManager found that the downloaded file did not match wakMd5.
                        WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.MD5_CHECK_ERROR);
                        if(null != listener) {
                            listener.onUpdate(MSG_DOWNLOAD_MD5_ERROR, msg);
                        }
                    } else if(status == DownloadManager.MSG_DOWNLOAD_CANCELLED) {
                        WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.DOWNLOAD_CANCELLED);
                        if(null != listener) {
                            listener.onUpdate(MSG_DOWNLOAD_CANCELLED, msg);
                        }
                    } else {
                        // 未知异常
                        WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.DOWNLOAD_FAILED);
                        if(null != listener) {
                            listener.onUpdate(MSG_UNKNOWN_ERROR, msg);
                        }
                    }
                }
            };

            // Passes wakMd5 so DownloadManager can verify the zip before reporting success.
            DownloadManager.getInstance().download(wakUrl, zipPath, wakMd5, downloadListener);

        } catch (JSONException e) {
            e.printStackTrace();
            // A failed parse is still recorded as a non-reset push with an empty version.
            WakeupHotfixStateManager.getInstance().statPush(false, "");
            WakeupHotfixStateManager.getInstance().setWakeupState(WakeUpUpdateState.JSON_ERROR);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage());
            if(null != listener) {
                listener.onUpdate(MSG_UNKNOWN_ERROR, e.getMessage());
            }
        }
    }

    private static String getBasePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /* 检查新更新的文件完整性 */
    public static boolean isUpdateIntegrity(Context context, String enginePath, String dataPath) {
        // Returns true only when both files exist and each stored MD5 is non-empty and equal to
        // the file's current hash. After softReset or resetUpdate the stored values are "", so
        // this returns false even if the files are intact.
        LogUtil.d(TAG, "isUpdateIntegrity enginePath = " + enginePath + ", datPath = " + dataPath);
        boolean isFileIntegrity = true;
        if(!(new File(enginePath).exists() && (new File(dataPath)).exists())) {
            isFileIntegrity = false;
        }
        if(!isFileIntegrity) {
            LogUtil.e(TAG, "engine or dat not exist");
            return false;
        }

        try {
            String wakEngineMd5 = PreferenceSetting.getString(context, WP_ENGINE_FILE_NAME, "");
            String wakEngineFileMd5 = MD5Util.getFileMD5String(new File(enginePath));

            String wakDatMd5 = PreferenceSetting.getString(context, WP_DAT_FILE_NAME, "");
            // The data file is hashed with a different MD5Util helper than the engine, matching
            // the helper saveMd5 used to store its value.
            String wakDatFileMd5 = MD5Util.getModleFileMD5String(dataPath);

            LogUtil.d(TAG, "isUpdateIntegrity wakEngineMd5 = " + wakEngineMd5 + ", wakEngineFileMd5 = " + wakEngineFileMd5);
            LogUtil.d(TAG, "isUpdateIntegrity wakDatMd5 = " + wakDatMd5 + ", wakDatFileMd5 = " + wakDatFileMd5);

            isFileIntegrity = !TextUtils.isEmpty(wakEngineMd5) && wakEngineMd5.equals(wakEngineFileMd5)
                    && !TextUtils.isEmpty(wakDatMd5) && wakDatMd5.equals(wakDatFileMd5);
        } catch (IOException e) {
            e.printStackTrace();
            isFileIntegrity = false;
            LogUtil.d(TAG, "not integrity");
        }

        return isFileIntegrity;
    }

    private static boolean isWakVerValid(String wakVer) {
        boolean isValid = true;
        try {
            String[] vers = wakVer.split("\\.");
            int thirdVer = Integer.parseInt(vers[3]);
            LogUtil.d(TAG, "thirdVer " + thirdVer);
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * Resolves to files/wp_update/libesis-wp.so under the app files directory.
     */
    public static String getWpEngineFilePath(Context context) {
        String path = getWpEnginePath(context);
        String enginePath = path + WP_ENGINE_FILE_NAME;
        return enginePath;
    }

    public static String getWpEnginePath(Context context) {
        String basePath = getBasePath(context);
        // Ends with a separator so callers can append a file name directly.
        String path = basePath + File.separator + getWpFolder() + File.separator;
        return path;
    }

    public static String getWpDatFilePath(Context context) {
        String basePath = getBasePath(context);
        String path = basePath + File.separator + getWpFolder() + File.separator;
        String datPath = path + WP_DAT_FILE_NAME;
        return datPath;
    }

    public static String getUpdateZipMd5(Context context) {
        // When no value is stored, the default is a fresh random UUID, which will not match a real
        // MD5.
        return PreferenceSetting.getString(context, WP_UPDATE_FILENAME, UUID.randomUUID().toString());
    }

    /**
     * Clears only the stored MD5s and leaves the files and the version file in place, which makes
     * isUpdateIntegrity fail until a new install saves MD5s again.
     */
    public static void softReset(Context context) {
        LogUtil.d(TAG, "softReset");
        PreferenceSetting.setString(context, WP_ENGINE_FILE_NAME, "");
        PreferenceSetting.setString(context, WP_DAT_FILE_NAME, "");
        PreferenceSetting.setString(context, WP_UPDATE_FILENAME, "");
    }

    /**
     * Unlike softReset, this also deletes the unpacked folder and the zip and empties the version
     * file, so needUpdate treats the next push as a first install.
     */
    public static void resetUpdate(Context context) {
        LogUtil.d(TAG, "resetUpdate");
        PreferenceSetting.setString(context, WP_ENGINE_FILE_NAME, "");
        PreferenceSetting.setString(context, WP_DAT_FILE_NAME, "");
        PreferenceSetting.setString(context, WP_UPDATE_FILENAME, "");

        String basePath = getBasePath(context) + File.separator;
        String updateFolderPath = basePath + getWpFolder();
        File updateFolder = new File(updateFolderPath);

        if(updateFolder.exists()) {
            LogUtil.d(TAG, "delete unzip update file");
            Util.deleteAllFiles(updateFolderPath);
        }

        String updateFilePath = basePath + WP_UPDATE_FILENAME;
        Util.deleteFile(updateFilePath);

        saveWakeupUpdateVersion(context, "");
    }

    /**
     * Truncates crash.info to zero length when it exists; it never creates the file.
     */
    public static void clearCrashInfo(Context context) {
        String basePath = context.getFilesDir().getAbsolutePath() + File.separator;
        String filePath = basePath + "crash.info";
        FileOutputStream fos = null;
        File file = new File(filePath);
        try {
            if (!file.exists()) {
                return;
            }
            fos = new FileOutputStream(file);
            String code = "";
            byte[] bts = code.getBytes();
            fos.write(bts);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeSlient(fos);
        }
    }

    /**
     * Takes at most 1024 characters from a single read; a missing or empty file yields "".
     */
    public static String readOldWakeupUpdateVersion(Context context) {
        String updateFileVerPath = context.getFilesDir().getAbsolutePath() + "/wakeup_update.info";
        FileReader reader = null;
        BufferedReader bufferedReader = null;
        String wakeupUpdateVersion = "";

        try {
            reader = new FileReader(updateFileVerPath);
            bufferedReader = new BufferedReader(reader);
            char[] buffer = new char[1024];
            int count = bufferedReader.read(buffer);
            LogUtil.d(TAG, "readOldWakeupUpdateVersion read count = " + count);
            if(count > 0) {
                wakeupUpdateVersion = new String(buffer, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeSlient(reader);
            Util.closeSlient(bufferedReader);
        }

        LogUtil.d(TAG, "old update version = " + wakeupUpdateVersion);
        return wakeupUpdateVersion;
    }

    /**
     * FileWriter truncates, so the file then holds exactly wakVer; an empty string leaves an empty
     * file, which readOldWakeupUpdateVersion returns as "".
     */
    private static void saveWakeupUpdateVersion(Context context, String wakVer) {
        LogUtil.d(TAG, "saveWakeupUpdateVersion");
        String updateFileVerPath = context.getFilesDir().getAbsolutePath() + "/wakeup_update.info";
        File updateFileVerFile = new File(updateFileVerPath);
        FileWriter writer = null;
        try {
            if(!updateFileVerFile.exists()) {
                updateFileVerFile.createNewFile();
            }
            writer = new FileWriter(updateFileVerPath);
            writer.write(wakVer);
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeSlient(writer);
        }

        // Every version change, including the reset to "", also truncates crash.info.
        clearCrashInfo(context);
    }

    private static String getWpFolder() {
        return WP_UPDATE_FOLDER;
    }

    private static String getWpFolderPath(Context context) {
        String basePath = getBasePath(context);
        String unzipPath = basePath + File.separator + getWpFolder();
        return unzipPath;
    }

    private static boolean isFileAlreadyDownload(Context context, String wakMd5) {
        boolean already = false;
        LogUtil.d(TAG, "isFileAlreadyDownload md5 = " + wakMd5);
        if(!TextUtils.isEmpty(wakMd5)) {
            String needDownloadFileMd5 = PreferenceSetting.getString(context, WP_UPDATE_FILENAME, "");
            if(wakMd5.equals(needDownloadFileMd5)) {
                LogUtil.d(TAG, "zip already use");
                already = true;
            }
        }
        LogUtil.e(TAG, "isFileAlreadyDownload result = " + already);
        return already;
    }

    /**
     * An empty stored version always means an update is needed. Otherwise Util.isNeedUpdate
     * decides from the old and new versions, the new MD5 and the stored zip MD5.
     */
    private static boolean needUpdate(Context context, String wakVer, String wakMd5) {
        String oldUpdateVersion = readOldWakeupUpdateVersion(context);
        boolean isNeedUpdate = true;
        if(TextUtils.isEmpty(oldUpdateVersion)) {
            isNeedUpdate = true;
        } else {
            isNeedUpdate = Util.isNeedUpdate(oldUpdateVersion, wakVer, wakMd5, PreferenceSetting.getString(context, WP_UPDATE_FILENAME, ""));
            LogUtil.d(TAG, "isNeedUpdate = " + isNeedUpdate);
        }
        return isNeedUpdate;
    }

    /**
     * Looks for the names used inside the zip, so it is only meaningful between unzip and rename.
     */
    private static boolean checkFileIntegrity(Context context) {
        String basePath = getBasePath(context);
        String zipDatPath = basePath + File.separator + getWpFolder() + File.separator + WP_ZIP_DATA_FILE_NAME;
        String zipEnginePath = basePath + File.separator + getWpFolder() + File.separator + WP_ZIP_ENGINE_FILE_NAME;
        boolean isIntegrity = new File(zipDatPath).exists() && new File(zipEnginePath).exists();
        return isIntegrity;
    }

    /**
     * Always returns true; a missing folder makes listFiles return null, and the loop is skipped.
     */
    private static boolean deleteUnnecessaryFiles(Context context) {
        LogUtil.d(TAG, "deleteUnnecessaryFiles");
        String basePath = getWpFolderPath(context);
        File dir = new File(basePath);
        File[] files = dir.listFiles();
        if(null != files && files.length > 0) {
            for(File file : files) {
                LogUtil.d(TAG, "file name = " + file.getName());
                if(!file.getName().equals(WP_DAT_FILE_NAME) && !file.getName().equals(WP_ENGINE_FILE_NAME)
                        && !file.getName().equals(WP_DAT_XY_FILE_NAME)) {
                    LogUtil.d(TAG, "delete file " + file.getName());
                    file.delete();
                }
            }
        }
        return true;
    }

    /**
     * An IOException from hashing reaches the callback's generic catch, so the update is reported
     * as MSG_UNKNOWN_ERROR and neither RESET_KEY nor the version is written.
     */
    private static void saveMd5(Context context, String updateZipMd5) throws IOException {
        // md5
        String wakEngineMd5 = MD5Util.getFileMD5String(new File(getWpEngineFilePath(context)));
        String wakDatMd5 = MD5Util.getModleFileMD5String(getWpDatFilePath(context));

        LogUtil.d(TAG, " save md5, wakEngineMd5 = " + wakEngineMd5, ", wakDatMd5 = " + wakDatMd5, ", updateZipMd5 = " + updateZipMd5);

        PreferenceSetting.setString(context, WP_ENGINE_FILE_NAME, wakEngineMd5);
        PreferenceSetting.setString(context, WP_DAT_FILE_NAME, wakDatMd5);
        PreferenceSetting.setString(context, WP_UPDATE_FILENAME, updateZipMd5);
    }

    /**
     * Extracts only entries whose full name equals one of the three zip names, so entries inside
     * subfolders are skipped and directories are just logged. Returns false on I/O errors and
     * throws InterruptedException when the thread was interrupted. isInterrupted does not clear
     * the flag, so the interrupt stays visible to the caller.
     */
    private static boolean unzip(String file, String path) throws InterruptedException {
        LogUtil.d(TAG, "unzip file = " + file + ", path = " + path);
        long start = System.currentTimeMillis();
        ZipInputStream zis = null;
        BufferedInputStream bs = null;
        boolean result = true;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            zis = new ZipInputStream(new FileInputStream(file));
            // Entry data is read through bs; the underlying ZipInputStream reports end-of-stream
            // at the end of each entry, which ends the copy loop below.
            bs = new BufferedInputStream(zis);

            try {
                ZipEntry zipEntry;
                while (!Thread.currentThread().isInterrupted() && (zipEntry = zis.getNextEntry()) != null) {
                    if (zipEntry.isDirectory()) {
                        LogUtil.e(TAG, "zip has directory : " + zipEntry.getName());
                    } else if(WP_ZIP_ENGINE_FILE_NAME.equals(zipEntry.getName()) || WP_ZIP_DATA_FILE_NAME.equals(zipEntry.getName())
                            || WP_ZIP_DAT_XY_FILE_NAME.equals(zipEntry.getName())) {
                        File targetFile = new File(path, zipEntry.getName());
                        LogUtil.d(TAG, "file name = " + zipEntry.getName());
                        if(!targetFile.exists()) {
                            // Creates files/wp_update on the first extracted entry.
                            new File(targetFile.getParent()).mkdirs();
                        }
                        fos = new FileOutputStream(targetFile);
                        bos = new BufferedOutputStream(fos);
                        byte[] buffer = new byte[1024];
                        int byteRead;
                        // The interrupt check runs after each chunk is read, so the last chunk
                        // read before an interrupt is dropped and the file is left partial.
                        while ((byteRead = bs.read(buffer, 0, buffer.length)) != -1 && !Thread.currentThread().isInterrupted()) {
                            bos.write(buffer, 0, byteRead);
                        }
                        // On interrupt, the partial file is left unflushed and the exception
                        // thrown after the loop aborts the install; the caller's cleanup then
                        // deletes the file because it still has its zip name.
                        if (!Thread.currentThread().isInterrupted()) {
                            bos.flush();
                        }
                        bos.close(); // before the next entry's stream takes its place
                        LogUtil.d(TAG, targetFile + " unzip finish");
                    }
                }

                if(Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("thread interrupted");
                }

                long end = System.currentTimeMillis();
                LogUtil.d(TAG, "unzip cost " + (end - start) + " ms");
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Rethrown so the callback can report MSG_DOWNLOAD_CANCELLED instead of an unzip
            // failure.
            throw new InterruptedException(e.getMessage());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            Util.closeSlient(zis);
            Util.closeSlient(bs);
            Util.closeSlient(fos);
            Util.closeSlient(bos);
        }
        // The success path has already logged its timing inside the try.
        if(!result) {
            long end = System.currentTimeMillis();
            LogUtil.d(TAG, "unzip cost " + (end - start) + " ms");
        }
        return result;
    }

    /**
     * The renameTo results are ignored, so a missing xy entry, or any failed move, passes
     * silently; checkFileIntegrity has already confirmed that the two required entries exist.
     */
    private static void rename(String unzipPath) {
        LogUtil.d(TAG, "rename");
        long start = System.currentTimeMillis();
        try {
            File datFile = new File(unzipPath, WP_ZIP_DATA_FILE_NAME);
            File engineFile = new File(unzipPath, WP_ZIP_ENGINE_FILE_NAME);
            File datXyFile = new File(unzipPath, WP_ZIP_DAT_XY_FILE_NAME);
            datFile.renameTo(new File(unzipPath, WP_DAT_FILE_NAME));
            engineFile.renameTo(new File(unzipPath, WP_ENGINE_FILE_NAME));
            datXyFile.renameTo(new File(unzipPath, WP_DAT_XY_FILE_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            long end = System.currentTimeMillis();
            LogUtil.d(TAG, "rename cost = " + (end - start));
        }
    }
}
