/*
 * Holds the inputs for an HttpClient call: text params used either as the URL query or as
 * multipart fields, file and stream parts for multipart bodies, a retry count and an optional save
 * path. HttpClient reads the package-private maps and fields directly, and buildQuery and
 * urlEncode produce the query string it appends.
 */
package com.baidu.translate.asr.http;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpRequest {
    final Map<String, String> params = new HashMap<String, String>();
    final Map<String, StreamPart> streams = new HashMap<String, StreamPart>();
    final Map<String, FilePart> files = new HashMap<String, FilePart>();
    private int retryCount;
    String savePath;

    public HttpRequest() {
    }

    /**
     * Copies entries through putParam, so null values are dropped; a null map gives an empty
     * request.
     */
    public HttpRequest(Map<String, String> params) {
        if (params == null)
            return;
        Set<String> keys = params.keySet();
        for (String key : keys)
            putParam(key, params.get(key));
    }

    /**
     * A null value removes the key rather than storing null.
     */
    public void putParam(String key, String value) {
        if (value == null)
            params.remove(key);
        else
            params.put(key, value);
    }

    static class StreamPart {
        String fileName;
        String name;
        InputStream stream;
        boolean closeStream;
    }

    public static class FilePart {
        String fileName;
        String name;
        public File file;
    }

    /**
     * url参数拼接
     */
    String buildQuery() {
        // Joins key=value pairs with &, URL-encoding values but not keys. Example: key q with
        // value "a b" gives q=a+b.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        Set<String> keySet = params.keySet();
        for (String key : keySet) {
            String value = params.get(key);
            if (value == null)
                continue;
            if (count != 0)
                sb.append('&');
            sb.append(key)
                    .append('=')
                    .append(urlEncode(value));
            count++;
        }
        return sb.toString();
    }

    /**
     * Uses form encoding, so a space becomes + and & becomes %26. A null value gives an empty
     * string.
     */
    static String urlEncode(String value) {
        if (value == null)
            return "";
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            //不可能
        }
        return "";
    }

    /**
     * 设置下载文件的保存路径
     */
    public void setUrl(String savePath) {
        // Sets the file path that HttpClient saves the reply to; if it is left empty, get() picks
        // one.
        this.savePath = savePath;
    }

    /**
     * 重试次数
     */
    int getRetryCount() {
        // Values below 1, including the default 0, count as 1, so every request gets at least one
        // attempt.
        return retryCount < 1 ? 1 : retryCount;
    }

}
