/*
 * Writes byte arrays to files and checks or creates directories through java.io.File. Failures are
 * printed or logged, not thrown. Only the two directory methods report the outcome, through their
 * boolean results.
 */
package com.baidu.speech.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";

	/**
	 * 写文件
	 */
	public static void write(byte[] data, String path) {
        LogUtil.d(TAG, "write path = "+path);
        File file = new File(path);
        File parent = file.getParentFile();
        // Missing parent directories are made first so that FileOutputStream can open the file.
        // The result of mkdirs is not checked, so a failure shows up as a printed
        // FileNotFoundException.
        if(parent != null && !parent.exists()) {
            parent.mkdirs();
        }

		OutputStream outputStream = null;
		try {
			// This replaces the contents of an existing file rather than appending to them.
			outputStream = new FileOutputStream(file);
			outputStream.write(data);
            outputStream.flush();
            outputStream.close();

        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The close in finally also runs when write or flush throws before the explicit close.
			Util.closeSlient(outputStream);
		}

	}


    /**
     * 检测目录是否存在
     * @param path
     * @return 是否存在，true 存在；false 不存在
     */
    public static boolean checkDirExists(String path) {
        File file = new File(path);
        // A plain file at the path also counts as existing here.
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 创建目录
     * @param path
     * @return 是否创建成功，true 成功；false 失败
     */
    public static boolean createDir(String path) {
        File dirFile = new File(path);
        // false is returned both when creation fails and when the path already exists, so it does
        // not mean the directory is absent.
        if (dirFile.exists()) {
            LogUtil.i(TAG, "创建目录失败，目标目录已存在！");
            return false;
        }
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        // 创建目标目录
        if (dirFile.mkdirs()) {
            LogUtil.i(TAG, "创建成功！");
            return true;
        } else {
            LogUtil.e(TAG, "创建目录失败！");
            return false;
        }
    }
}
