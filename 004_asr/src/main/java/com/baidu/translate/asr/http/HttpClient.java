/*
 * Sends HTTP requests with HttpURLConnection and turns each reply into an HttpResponse holding the
 * status, the headers, and either a saved file or the body text. get() fills in a default save
 * path and hands over to execute(), which checks connectivity and calls doRequest() until an
 * attempt succeeds or the retry count runs out. doRequest() builds the URL and writes a multipart
 * body for POST. It then streams the reply into a temporary file that is renamed at the end, or
 * into a string when no save path is set. The static buildUrl and buildSignedUrl derive a request
 * URL and a signed key from the same HttpRequest params, and callers also use them for cache file
 * names.
 */
package com.baidu.translate.asr.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.translate.asr.sign.SignUtil;
import com.baidu.translate.asr.util.DebugLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

public class HttpClient {
    private final static byte[] CRLF = "\r\n".getBytes();
    /**
     * Multipart delimiter lines. The token after the leading dashes must equal the boundary named
     * in the Content-Type header set in doRequest, and boundaryEndLine adds the closing dashes
     * that end the body.
     */
    private final static byte[] boundaryLine = "--cuoccWSm4QGJ5zqhaidSyV44Fhhn15ar\r\n".getBytes();
    private final static byte[] boundaryEndLine = "--cuoccWSm4QGJ5zqhaidSyV44Fhhn15ar--\r\n".getBytes();
    private final static byte[] binaryHeaderLine = "Content-Transfer-Encoding: binary\r\n".getBytes();
    /**
     * Checked after every chunk of a file download. When it is true the download stops, the
     * response gets status 410 and the flag is cleared so the client can be reused.
     */
    private boolean cancelled;

    public HttpClient() {

    }

    /**
     * GET方法
     */
    public HttpResponse get(Context ctx, String uri, HttpRequest request) {
        // A null request is replaced so that a save path can be attached to it. An empty save path
        // is filled from the cache directory plus the buildSignedUrl key, so doRequest always
        // writes a GET made through here to a file instead of returning body text.
        if (request == null)
            request = new HttpRequest();
        if (TextUtils.isEmpty(request.savePath))
            request.savePath = getCachePath(ctx) + "/" + buildSignedUrl(uri, request);
        return execute(ctx, uri, request, "GET");
    }

    private HttpResponse execute(Context ctx, String uri, HttpRequest request, String httpMethod) {
        // A null context skips the check. Without a network no request is made, and the result
        // carries 408 with no body, so isSuccess() is false.
        if (ctx != null && !isNetworkAvailable(ctx)) {//无网络错误
            HttpResponse result = new HttpResponse();
            result.statusCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            return result;
        }
        // getRetryCount() never returns less than 1, so at least one attempt runs. Example with a
        // count of 3: attempts run for i=0,1,2; the first success returns at once, and if all
        // three fail the result of attempt 2 is returned.
        int retryCount = request == null ? 1 : request.getRetryCount();
        HttpResponse result;
        int i = 0;
        while (i < retryCount) {
            result = doRequest(uri, request, httpMethod); // 返回response
            if (result.isSuccess()) {
                return result;
            }
            if (i == retryCount - 1) {
                return result;
            }
            ++i;
        }
        return null;
    }

    /**
     * Makes one attempt and never throws. Any exception is caught and stored in
     * response.exception, which makes isSuccess() false.
     */
    private HttpResponse doRequest(String uri, HttpRequest request, String httpMethod) {
        HttpResponse response = new HttpResponse();
        FileOutputStream fos = null;
        try {
            String requestAddress;
            // POST sends the params in the body, so only the other methods get them appended to
            // the URL as a query.
            if("POST".equals(httpMethod)){
                requestAddress = uri;
            }else{
                requestAddress = buildUrl(uri, request);
            }
            DebugLog.logInfo("HttpClient", "URL: " + requestAddress);
            HttpURLConnection conn = (HttpURLConnection) new URL(requestAddress).openConnection();
            conn.setConnectTimeout(5000);
            DataOutputStream ds = null;
            // Only a POST with a request gets a body. A POST with a null request falls through to
            // the else branch and is sent as POST with no body.
            if (request != null && "POST".equals(httpMethod)) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=cuoccWSm4QGJ5zqhaidSyV44Fhhn15ar");

                ds = new DataOutputStream(conn.getOutputStream());

                // Parts go out in this order: text params, then files, then streams, each group in
                // its map's iteration order.
                Set<String> keySet = request.params.keySet();
                for (String name : keySet) {
                    String value = request.params.get(name);
                    writeTextPart(ds, name, value);
                }

                keySet = request.files.keySet();
                for (String name : keySet) {
                    HttpRequest.FilePart part = request.files.get(name);
                    writeFilePart(ds, name, part);
                }

                keySet = request.streams.keySet();
                for (String name : keySet) {
                    HttpRequest.StreamPart part = request.streams.get(name);
                    writeStreamPart(ds, name, part);
                }

                ds.write(boundaryEndLine);

                // The body is flushed and closed before getResponseCode(), so the whole request
                // has been sent by the time the reply is read.
                flush(ds);
                closeQuietly(ds);
            } else {
                if (TextUtils.isEmpty(httpMethod))
                    conn.setRequestMethod("GET");
                else
                    conn.setRequestMethod(httpMethod);
            }
            int statusCode = conn.getResponseCode();
            response.statusCode = statusCode; //把状态码放到response
            response.headers = conn.getHeaderFields();//放置返回头

            // getContentLength() gives -1 when the server sends no length, so the size is logged
            // only when it is known.
            long len = conn.getContentLength();
            // 日志打印文件大小
            if(len>0) {
                DebugLog.logInfo("HttpClient", "下载文件大小:" + len);
            }

            // A non-2xx reply returns with its status and headers but with no body or file, which
            // isSuccess() treats as a failure.
            if (!HttpResponse.isSuccessCode(statusCode)) {
                DebugLog.logInfo("HttpClient", "网络异常 statusCode:" + statusCode);
                conn.disconnect();
                return response;
            }
            InputStream is = conn.getInputStream();

            String filePath = (request == null) ? null : request.savePath;
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                // The download goes to a sibling .tmp file, and the target path is written only by
                // the final rename. Any old target and any leftover .tmp are removed first, and
                // missing parent directories are created.
                File tmpFile = new File(file.getParent(), file.getName() + ".tmp");
                if (file.exists()) {
                    file.delete();
                } else if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (tmpFile.exists())
                    tmpFile.delete();

                fos = new FileOutputStream(tmpFile);
                final byte[] buf = new byte[4096];
                long count = 0;
                int bytesRead;
                while ((bytesRead = is.read(buf)) != -1 && !cancelled) {
                    fos.write(buf, 0, bytesRead);
                    count += bytesRead;

                    // Percent done, used only for the log. Example: len 8192 and count 4096 give
                    // 4096*100/8192 = 50.
                    long prog = count * 100 / (len == 0 ? -1 : len);

                    // 日志打印下载进度
                    DebugLog.logInfo("HttpClient", "正在下载："+prog);
                }

                flush(fos);
                closeQuietly(fos);

                // On cancel the partial .tmp file is deleted and the status becomes 410, which
                // isSuccess() rejects.
                if (cancelled) {
                    cancelled = false;
                    response.statusCode = 410; // 下载已取消
                    tmpFile.delete();
                }

                tmpFile.renameTo(file);
                response.file = file;
            } else {
                // Without a save path the body is read as text. readLine() strips line terminators
                // and they are not added back, so a multi-line body comes back as one joined line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String inputLine;
                while ((inputLine = reader.readLine()) != null) {
                    sb.append(inputLine);
                }

                response.body = sb.toString();

                closeQuietly(reader);
            }
            closeQuietly(is);
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(fos);
            response.exception = e;
            return response;
        }

        return response;
    }


    private static void flush(final OutputStream os) {
        if (os != null) {
            try {
                os.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the stream, skipping null and logging an IOException instead of throwing it; flush()
     * above works the same way.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends request.buildQuery() to baseUrl, using & when baseUrl already has a query. Example:
     * base /tts with query a=1 gives /tts?a=1, and /tts?x=2 gives /tts?x=2&a=1. A null request or
     * an empty query returns baseUrl unchanged.
     */
    public static String buildUrl(final String baseUrl, final HttpRequest request) {
        if (request == null)
            return baseUrl;

        final String query = request.buildQuery();
        if (TextUtils.isEmpty(query))
            return baseUrl;

        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + query;
    }

    /**
     * Builds a key from url plus the params and runs it through SignUtil.sign. Params with null
     * values are left out, as are the keys timestamp, sign, netmean and salt, so two requests that
     * differ only in those give the same result. A null request signs url alone.
     */
    public static String buildSignedUrl(final String url, final HttpRequest request) {
        if (request == null) {
            return SignUtil.sign(url);
        }
        final StringBuilder sb = new StringBuilder();
        int count = 0;
        Set<String> keySet = request.params.keySet();
        for (String key : keySet) {
            String value = request.params.get(key);
            if (value == null)
                continue;
            if ("timestamp".equals(key) || "sign".equals(key) || "netmean".equals(key) || "salt".equals(key))
                continue;

            if (count != 0) {
                sb.append('&');
            }
            sb.append(key)
                    .append('=')
                    .append(HttpRequest.urlEncode(value));
            ++count;
        }

        final String query = sb.toString();

        // The separator is added even when no param is kept, so url /tts with none kept is signed
        // as /tts?.
        final String finalUrl = url + (url.contains("?") ? "&" : "?") + query;

        return SignUtil.sign(finalUrl);
    }

    /**
     * Writes one form field: the boundary, Content-Disposition, Content-Type text/plain, the
     * binary transfer header, a blank line, the value as UTF-8 and a closing CRLF. A null value
     * gives an empty field. Write errors are logged and not passed on, so doRequest goes on with
     * the next part.
     */
    private static void writeTextPart(OutputStream ds, String name, String value) {
        try {
            ds.write(boundaryLine);
            ds.write(formFieldHeader(name));
            ds.write(contentTypeHeader("text/plain"));
            ds.write(binaryHeaderLine);
            ds.write(CRLF); // 末尾换行
            if (value != null)
                try {
                    ds.write(value.getBytes("utf-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            ds.write(CRLF); // 末尾换行
        } catch (IOException e) {
            Log.e("HttpClient", "addPart ByteArrayOutputStream exception", e);
        }
    }

    /**
     * 把File写入输出流
     */
    private static void writeFilePart(OutputStream ds, String name, HttpRequest.FilePart part) {
        // A file part is skipped entirely when the file is null or missing. Its headers use
        // part.fileName as the filename and part.name as the Content-Type, which becomes
        // application/octet-stream when null. The content is copied in 4 KiB chunks, and
        // IOExceptions are logged, not rethrown.
        File file = part.file;
        if (file == null || !file.exists())
            return;
        try {
            ds.write(boundaryLine);
            ds.write(fileFieldHeader(name, part.fileName));
            ds.write(contentTypeHeader(part.name));
            ds.write(binaryHeaderLine);
            ds.write(CRLF); // 末尾换行
            FileInputStream fis = new FileInputStream(file);
            byte[] data = new byte[1024 * 4];//这个是读内容
            int count;
            while ((count = fis.read(data)) != -1) {
                ds.write(data, 0, count);
            }
            ds.write(CRLF); // 末尾换行
            closeQuietly(fis);
        } catch (IOException e) {
            Log.e("HttpClient", "addPart ByteArrayOutputStream exception", e);
        }
    }

    /**
     * 把InputStream写入输出流
     *
     */
    private static void writeStreamPart(OutputStream ds, String name, HttpRequest.StreamPart part) {
        // A null stream writes no part. When part.name is not empty it becomes the filename;
        // otherwise the part is a plain form field. part.fileName is used as the Content-Type. The
        // stream is read to its end and is closed only when part.closeStream is set.
        InputStream sis = part.stream;
        if (sis == null)
            return;
        try {
            ds.write(boundaryLine);
            if(TextUtils.isEmpty(part.name))
                ds.write(formFieldHeader(name));
            else
                ds.write(fileFieldHeader(name, part.name));
            ds.write(contentTypeHeader(part.fileName));
            ds.write(binaryHeaderLine);

            ds.write(CRLF); // 末尾换行
            byte[] data = new byte[1024 * 4];//这个是读内容
            int count;
            while ((count = sis.read(data)) != -1) {
                ds.write(data, 0, count);//写入数据
            }
            ds.write(CRLF); // 末尾换行
            if (part.closeStream)
                closeQuietly(sis);
        } catch (IOException e) {
            Log.e("HttpClient", "addPart ByteArrayOutputStream exception", e);
        }
    }

    private static byte[] formFieldHeader(String name) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Content-Disposition: form-data; name=\"")
                .append(name)
                .append("\"")
                .append("\r\n");
        return sb.toString().getBytes();
    }

    private static byte[] fileFieldHeader(String name, String fileName) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Content-Disposition: form-data; name=\"")
                .append(name)
                .append("\"; filename=\"")
                .append(fileName)
                .append("\"")
                .append("\r\n");
        return sb.toString().getBytes();
    }

    /**
     * Builds the Content-Type header line; a null type becomes application/octet-stream through
     * orDefaultContentType.
     */
    private static byte[] contentTypeHeader(String contentType) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Content-Type: ")
                .append(orDefaultContentType(contentType))
                .append("\r\n");
        return sb.toString().getBytes();
    }

    private static String orDefaultContentType(String contentType) {
        return contentType == null ? "application/octet-stream" : contentType;
    }

    /**
     * Gives the default save directory for get(). Without a context it is a fixed folder under
     * external storage. With a context it is the app's folder under external storage when that
     * storage is mounted, and otherwise the app's internal cache directory.
     */
    private static String getCachePath(Context ctx) {
        if (ctx == null)
            return Environment.getExternalStorageDirectory().getPath()
                    + "/baidu/translate/cache";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/"
                    + ctx.getPackageName() + "/";
        } else {
            return ctx.getCacheDir().getAbsolutePath() + "/"; // 取内部的cache目录
        }
    }

    /**
     * A null context counts as connected. A failure while looking up the connectivity service is
     * logged and treated as no network.
     */
    private static boolean isNetworkAvailable(Context ctx) {
        if (ctx == null)
            return true;

        NetworkInfo info = null;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                info = connectivityManager.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info != null && info.isConnected();
    }

}
