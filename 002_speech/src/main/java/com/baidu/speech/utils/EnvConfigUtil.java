/*
 * Keeps one shared Properties, loaded from a file path, and answers string lookups from it. Every
 * lookup returns null until loadConfigFile has run once. getDevModeValue builds its key from the
 * channel stored under "bd.speech.channel". Loading again adds to the entries already held, and
 * unload empties them without dropping the object.
 */
package com.baidu.speech.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 读取本地配置
 *
 */
public final class EnvConfigUtil {

	private static final String TAG = EnvConfigUtil.class.getSimpleName();

    private static final String CHANNEL = "bd.speech.channel";

    

    private static final String XIAOYU = "xiaoyu";
    private static final String PUFFER1S = "puffer1s";
    private static final String PUFFER1C = "puffer1c";
    private static final String SKYWORTH_TV = "skyworthTV";

	private static Properties sProperties = null;

	public static String getSpeechChannel() {
		if(sProperties == null) {
			return null;
		}
		String channel = sProperties.getProperty(CHANNEL);
		LogUtil.i(TAG, "[getSpeechChannel]channel = "+channel);
		return channel;
	}
	
	public static String getDevModeValue(String key) {
		if(sProperties == null) {
			return null;
		}
		String value = "";
		String channel = getSpeechChannel();
        // For channel "abc" and key "debug" this looks up "abc.debug"; with no channel set, the
        // prefix becomes the text "null.".
        String _key = channel + "." + key;
		value = sProperties.getProperty(_key);
        LogUtil.i(TAG, "[getDevModeValue]channel = "+channel+", key = "+key+", value = "+value);
		return value;
	}
	
	
	public static void loadConfigFile(String path) {

		// The object is created before the file is opened, so even a failed load moves later
		// lookups past their null guards.
		if (sProperties == null) {
			sProperties = new Properties();
		}

		InputStream stream = null;
		Reader reader = null;
		try {
			stream = new FileInputStream(path);
			reader = new BufferedReader(new InputStreamReader(stream));
			// load merges into the current entries, and a key read again overwrites its earlier
			// value.
			sProperties.load(reader);
			LogUtil.i(TAG, "loadConfigFile success");

		} catch (IOException e) {
			LogUtil.i(TAG, "Exception: " +e.getMessage());
		} finally {
			Util.closeSlient(reader);
		}
	}

	public static void unload() {
		if (sProperties == null) {
			return;
		}
		// Clearing keeps the instance, so later lookups find no value instead of returning early.
		sProperties.clear();
	}

	private EnvConfigUtil() {

	}
}
