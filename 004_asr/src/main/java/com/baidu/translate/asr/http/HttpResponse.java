/*
 * Carries one HTTP result; isSuccess() needs a 2xx status, no exception, and either a body string
 * or a saved file.
 */
package com.baidu.translate.asr.http;

import java.io.File;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    public int statusCode;
    public String body;
    public File file;
    public Map<String, List<String>> headers;
    public Throwable exception;

    public boolean isSuccess() {
        return isSuccessCode(statusCode) && exception == null && (body != null || file != null);
    }

    static boolean isSuccessCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
