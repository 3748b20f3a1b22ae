/*
 * Decides whether the speech engine has a valid license and obtains one if it does not. The public
 * smartAuth gathers a license location and app id from params or manifest metadata. It turns a
 * remote license URI into a local file and hands off to auth. auth downloads a missing license,
 * verifies it through the native interface and interprets the result codes. It records trial state
 * in shared static fields; every entry point is synchronized on the class, except a background
 * re-download thread started for expired licenses.
 */
package com.baidu.speech;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.speech.easr.EasrFactory;
import com.baidu.speech.easr.EasrJniInterface;
import com.baidu.speech.easr.EasrNativeJniInterface;
import com.baidu.speech.easr.Utility;
import com.baidu.speech.easr.stat.StatHelper;
import com.baidu.speech.easr.stat.StatThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 识别引擎鉴权
 * 判断license信息是否存在，如果不存在，则进行授权
 */
public class AuthEasrHelper {
	private static final String TAG = "AuthEasrHelper";
	private static final Logger logger = Logger.getLogger(AuthEasrHelper.class.getSimpleName());
	private static final EasrNativeJniInterface easrNativeJni = EasrFactory.makeJni();
	private static final EasrJniInterface easrJni = EasrFactory.makeEasrJni();


	public static final int AUTH_PASSED = 0;

	public static final int AUTH_FAILED_UNKNOWN = 8000;
	public static final int AUTH_FAILED_1 = 8001;
	public static final int AUTH_FAILED_PACKAGE_NAME = 8002; 
	public static final int AUTH_FAILED_SIGNATURE = 8003; 
	public static final int AUTH_FAILED_CUID = 8004; 
	public static final int AUTH_FAILED_LICENSE_EXPIRED = 8005; 
	public static final int AUTH_FAILED_7 = 8007;

	public static final int AUTH_SERVER_ERR_CODE_BASE = 9000;

	/**
	 * Recomputed on every auth call as the app-private default license file; the background
	 * re-download thread also reads it.
	 */
	private static String DEFAULT_LICENCE_FILE_PATH = null;
	private static boolean mIsTrialLicense = true;
	private static String mTrialPrefix = "";
	/**
	 * Set only by the background re-download thread once a download returns a positive code; while
	 * false, every expired-license verification starts another download thread.
	 */
	private static boolean mIsLicenseDownloaded = false;

	/**
	 * Filled with the remaining trial days, which auth computes as the verify code minus 1000.
	 */
	private static final String TRIAL_PREFIX = "[百度语音试用服务%d天后到期]";
	private static final String EXPIRED_PREFIX = "[百度语音试用服务已经到期，请及时更新授权]";

	private static final String SDK_USE_LICENSE_NAME = "bds-easr-license.lic";

	/**
	 *
	 * 自动判断是否需要鉴权
     * 支持配置license、appid
     *
	 * @throws Exception 如果鉴权失败抛出异常
	 */
	public static synchronized void smartAuth(final EventContext context, JSONObject params) throws Exception {
		// Skips all work once the native layer reports that a license is already in effect.
		if (easrNativeJni.GetLicenseFlag()) {
			return;
		}
		// The "license" key takes precedence, and "license-file-path" is only the fallback, so
		// either key may carry the location.
		String licenseUri = params.optString("license", params.optString("license-file-path"));
		String appid = params.optString("appid"); // 是否通过params传递appid
		if (TextUtils.isEmpty(appid)) {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != applicationInfo && null != applicationInfo.metaData) {
				Object appidObject = applicationInfo.metaData.get("com.baidu.speech.APP_ID");
				if (null != appidObject) {
					appid = appidObject.toString();
				}
			}
		}
		// The parse sits outside the try below, so a non-numeric app id escapes as
		// NumberFormatException instead of the wrapped "bad license" exception.
		Integer appId = TextUtils.isEmpty(appid) ? null : Integer.parseInt(appid);
		try {
			smartAuth(context, licenseUri, appId);
		} catch (Exception e) {
			throw new Exception("bad license! license=" + licenseUri + ", appid=" + appId, e);
		}
	}

	private static synchronized void smartAuth(EventContext context, String licenseUri, Integer appId) throws IOException {
		logger.info("easr auth: licenseUri=" + licenseUri + ", appid=" + appId);
		int ret;
		if (!TextUtils.isEmpty(licenseUri) && licenseUri.matches("^\\w+?://.*") && !licenseUri.startsWith("file://")) {
			logger.info("easr auth: copy to writable path if not exist!, licenseUri=" + licenseUri);
			byte[] licenseBytes = context.loadBytesFromUri(licenseUri);
			// The file name comes from a hash of the license contents, so the same license reuses
			// one copy and a changed license is written to a new file.
			File file = context.getFileStreamPath("easr-" + Integer.toHexString(Arrays.toString(licenseBytes).hashCode()) + ".lic");
			if (!file.exists()) {
				logger.info("easr auth: copy license " + licenseUri + "->" + file);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(licenseBytes);
				fos.close();
			}
			ret = auth(context, appId, file.getAbsolutePath());
		} else {
			ret = auth(context, appId, licenseUri);
		}
		// Any nonzero code from auth, such as 9003 for a server error of -3, surfaces as an
		// IOException carrying that code.
		if (ret != AUTH_PASSED) {
			throw new IOException("auth failed: " + ret);
		}
	}

	private static int GetLicense2Way(Context context, Integer appId, String cuid, String stat, String licensePath) {
		String licenseAppId = null == appId ? "" : appId.toString();
		int getLicenseRet = easrNativeJni.GetLicense(context, licenseAppId, cuid, stat, licensePath);
		logger.info("GetLicense getLicenseRet " + getLicenseRet + ", licensePath: " + licensePath + ", appid: " + appId);
		logger.info("cuid: " + cuid + ", stat: " + stat);
		// A negative code means the download failed; the attempt is repeated with an empty app id,
		// and if that also fails, the first attempt's code is returned.
		if (getLicenseRet < 0) {
			// 使用空appid重试，失败时返回第一次的结果
			licenseAppId = "";
			int retryRet = easrNativeJni.GetLicense(context, licenseAppId, cuid, stat, licensePath);
			logger.info("GetLicense getLicenseRet " + retryRet + ", licensePath: " + licensePath + ", appid: " + licenseAppId);
			logger.info("cuid: " + cuid + ", stat: " + stat);
			if (retryRet >= 0) {
				return retryRet;
			}
		}
		return getLicenseRet;
	}

	// 如果使用传入的的appid无法鉴权，再使用空appid尝试鉴权
	private static int VerifyLicense2Way(Context context, Integer appId, String cuid, byte[] authInfo, int authBufSize, byte[] appKey, String auditLogPath) {
		// Unlike GetLicense2Way, a failed retry here returns the retry's code rather than the
		// first one.
		String licenseAppId = null==appId?"":appId.toString();
		
		String authInfoStr =new String(authInfo);
		// Only for the listed demo package whose license text holds both markers is the app id
		// replaced by "1111" before verification.
		if(context.getPackageName().equals("com.baidu.speech.recognizerdemo")
				&&authInfoStr.contains("acfcb9c8b0260")
				&&authInfoStr.contains("24a04d595472216df3905965643a36bdaffeedcfc0b35")){	
		    licenseAppId ="1111";//转换开发者提供appid为公用ID”1111“
		}
		int ret = easrNativeJni.VerifyLicense(context, licenseAppId, cuid, authInfo, authBufSize, appKey, auditLogPath);
		if (ret < 0) {
			licenseAppId = "";
			ret = easrNativeJni.VerifyLicense(context, licenseAppId, cuid, authInfo, authBufSize, appKey, auditLogPath);
		}
		return ret;
	}

	/**
	 * license鉴权
	 * @param licensePath    license文件路径，为空时使用默认路径
	 */
	private static synchronized int auth(Context context, Integer appId, String licensePath) {
		DEFAULT_LICENCE_FILE_PATH = context.getFileStreamPath(SDK_USE_LICENSE_NAME).getAbsolutePath();
		// An existing default license file always overrides a caller-supplied path, so once a
		// license has been stored there it wins on later calls.
		if (licensePath == null || new File(DEFAULT_LICENCE_FILE_PATH).exists()) { // 传入的路径为空，或者备份路径已存在执行授权
			licensePath = DEFAULT_LICENCE_FILE_PATH;
		}
		logger.info("licensePath: " + licensePath);
		String cuid = Utility.getCUID(context);
		
		// In this branch the file does not exist, so File.canWrite returns false and the download
		// always targets the default path.
		if (!new File(licensePath).exists()) {// 授权文件不存在情况
			if (!new File(licensePath).canWrite()) {
				licensePath = DEFAULT_LICENCE_FILE_PATH;
			}
			String stat = StatHelper.getStatHeader(context, null);
			int getLicenseRet = GetLicense2Way(context, appId, cuid, stat, licensePath);
			logger.info("GetLicense getLicenseRet " + getLicenseRet + ", licensePath: " + licensePath);
			logger.info("cuid: " + cuid + ", stat: " + stat);
			if (getLicenseRet < 0) {
				mTrialPrefix = "";// license下载时不显示试用说明
				// Download failures map to 9000 plus the absolute error, for example -5 becomes
				// 9005.
				return AUTH_SERVER_ERR_CODE_BASE + Math.abs(getLicenseRet);
			}
		}
		// 验证License
		byte[] appKey = new byte[32];// key数组
		int licenseBufferLen = 1024;// license数组大小
		byte[] authInfo = new byte[licenseBufferLen];
		
		int authBufSize = Utility.getLicenseDataFromFile(licensePath, authInfo);//授权文件载入到  字节数组 authInfo
		String auditLogPath = context.getFilesDir().getAbsolutePath();
		logger.info("logDir: " + auditLogPath);
		// 校验license合法性
		int authRet = VerifyLicense2Way(context, appId, cuid, authInfo, authBufSize,appKey, auditLogPath);
		
		// appKey is filled by the native verify call; the text before "end" is taken as the
		// statistics app id. A statistics thread starts on every call that reaches this point,
		// whatever authRet is.
		String appIdStr = new String(appKey);// 对应于开发者在百度语音开放平台 上个注册的app id
		int endIdx = appIdStr.indexOf("end");
		if (endIdx != -1) {
			String statAppId = appIdStr.substring(0, endIdx);
			StatThread   statThread = new StatThread(context, statAppId);//开启使用信息统计线程
			statThread.start();	
		}
		
		
		logger.info("VerifyLicense authRet " + authRet);
		logger.info("appIdStr: " + appIdStr);
		// Codes from 0 to 999 mean a full license; 1000 and above mean a trial, for example 1030
		// gives a prefix showing 30 days.
		if (authRet >= 0) {
			if (authRet < 1000) { // 非临时license
				mIsTrialLicense = false;
				mTrialPrefix = "";
			} else { // 临时license
				mIsTrialLicense = true;
				 mTrialPrefix = String.format(Locale.US, TRIAL_PREFIX, authRet - 1000);
			}

			return AUTH_PASSED;
		}
		// An expired license (-6) still counts as passed, while a replacement is fetched in the
		// background without blocking the caller.
		if (authRet == -6) { // 授权过期
			if(!mIsLicenseDownloaded){
				final  String licensepathCopy = licensePath;
				final  String cuidCopy = cuid;
				final Context contextCopy=context;
				new Thread(new Runnable() {
					@Override
					public void run() {
						String licensePath= licensepathCopy;
						
						if (!new File(licensepathCopy).canWrite()) {
							licensePath=DEFAULT_LICENCE_FILE_PATH;
						}
						
						logger.info("licensePath: " + licensePath);
						String stat = StatHelper.getStatHeader(contextCopy, null);
						int getLicenseRet = GetLicense2Way(contextCopy, appId, cuidCopy, stat, licensePath);
						logger.info("GetLicense getLicenseRet "+getLicenseRet);
						logger.info("cuid: " + cuidCopy + ", stat: " + stat);
						// Success here requires a strictly positive code, so a download returning
						// 0 leaves the flag false and the next expired check downloads again.
						if(getLicenseRet>0){
							mIsLicenseDownloaded=true;
						}
					}
				}).start();
			}


			return AUTH_PASSED;
		}
		
		// auth failed, get license again
		String stat = StatHelper.getStatHeader(context, null);
		
		// Any other negative verify result triggers a synchronous re-download and a second
		// verification.
		if (!new File(licensePath).canWrite()) {
			licensePath = DEFAULT_LICENCE_FILE_PATH;
		}
		
		int ret = GetLicense2Way(context, appId, cuid, stat, licensePath);
		logger.info("GetLicense getLicenseRet " + ret + ", licensePath: " + licensePath);
		logger.info("cuid: " + cuid + ", stat: " + stat);
		if (ret > 0) {
			authBufSize = Utility.getLicenseDataFromFile(licensePath,
					authInfo);// 授权文件载入到 字节数组 authInfo
			authRet = VerifyLicense2Way(context, appId, cuid, authInfo, authBufSize,
					appKey, auditLogPath);
			logger.info("VerifyLicense authRet " + authRet);
			// After a fresh download, -6 is also accepted; since -6 is below 1000 it is recorded
			// as a non-trial license.
			if (authRet < 0 && authRet != -6) {
				mTrialPrefix = EXPIRED_PREFIX;
				return authRet;
			} else {
				if (authRet < 1000) { // 非临时license
					mIsTrialLicense = false;
					mTrialPrefix = "";
				} else { // 临时license
					mIsTrialLicense = true;
					 mTrialPrefix = String.format(Locale.US, TRIAL_PREFIX, authRet - 1000);
				}
				return AUTH_PASSED;
			}
		} else {
			mTrialPrefix = EXPIRED_PREFIX;
			return AUTH_SERVER_ERR_CODE_BASE + Math.abs(ret);
		}
	}


}
