/*
 * Wraps the caller's Context so the speech modules share one object for network, file and JSON
 * helpers. httpRequest and loadBytesFromUri both end in readAll, which drains a stream into
 * memory. loadJsonFromUri builds on loadBytesFromUri. No helper keeps state of its own.
 */
package com.baidu.speech;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The engine's context: the caller's Context plus the I/O helpers the modules share.
 */
public class EventContext extends ContextWrapper {

    /**
     * This value is used for both the connect and the read timeout, each in milliseconds and
     * counted separately, so one request can take longer than 8 s in total.
     */
    private static final int NETWORK_TIMEOUT = 8000;

    public EventContext(Context base) {
        super(base);
    }

    /**
     * Sends one HTTP request, a POST of body when post is true and a GET otherwise, and returns
     * the answer as UTF-8 text. An HTTP status of 400 or more is thrown as an IOException.
     */
    public String httpRequest(String url, Map<String, String> headers, byte[] body, boolean post)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(NETWORK_TIMEOUT);
            conn.setReadTimeout(NETWORK_TIMEOUT);
            if (null != headers) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            // When post is false the request stays a GET and body is never sent.
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                // A null body is sent as an empty POST rather than failing.
                out.write(null == body ? new byte[0] : body);
                out.close();
            }
            // getResponseCode sends the request and reads the status. An error answer's body is
            // never read; only its status is reported.
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new IOException("http status " + code + ", " + url);
            }
            // The whole answer is buffered and decoded as UTF-8, whatever charset the server
            // declares.
            return new String(readAll(conn.getInputStream()), "utf-8");
        } finally {
            // This runs on every path, including the status exception, so the connection is always
            // released.
            conn.disconnect();
        }
    }

    public String join(List<String> parts, String separator) {
        return TextUtils.join(separator, parts);
    }

    /**
     * Root mean square of the 16-bit little-endian samples in the first length bytes.
     */
    public float computePower(byte[] pcm, int length) {
        // An odd length drops its last byte. A null array or fewer than two bytes gives 0.
        int n = length / 2;
        if (null == pcm || n <= 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            // The low byte is masked to 0..255 while the high byte keeps its sign. So bytes 0x00,
            // 0x80 give -32768, and 0xFF, 0x7F give 32767.
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            // Each square is at most 2^30 and fits an int. The sum is a double so long buffers
            // cannot overflow it.
            sum += s * s;
        }
        // For samples 3 and -4 this returns sqrt((9 + 16) / 2), about 3.54.
        return (float) Math.sqrt(sum / n);
    }

    /**
     * Depth-first search through nested objects and arrays for the first value stored under key;
     * null when there is none.
     */
    public Object searchItemFromJson(JSONObject root, String key) {
        // A match at this level wins over any nested one. A key that holds JSON null returns
        // JSONObject.NULL, which is not null and ends the search.
        if (root.has(key)) {
            return root.opt(key);
        }
        for (Iterator<String> it = root.keys(); it.hasNext(); ) {
            // Each value is handed to searchItem, which descends into objects and arrays. The
            // first hit in key iteration order is returned.
            Object found = searchItem(root.opt(it.next()), key);
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    /**
     * Strings, numbers and other leaves cannot hold keys, so they end the branch with null.
     */
    private Object searchItem(Object value, String key) {
        if (value instanceof JSONObject) {
            return searchItemFromJson((JSONObject) value, key);
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            for (int i = 0; i < arr.length(); i++) {
                Object found = searchItem(arr.opt(i), key);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Loads uri as a JSON object, first base64-decoding it when base64 is true. Returns null when
     * the content is not such JSON; a uri that can't be read is thrown.
     */
    public JSONObject loadJsonFromUri(String uri, boolean ignored, boolean base64) throws Exception {
        // Read errors happen outside the try and are thrown. Only decoding and parsing failures
        // become null.
        byte[] bytes = loadBytesFromUri(uri);
        try {
            if (base64) {
                // Text that is not valid base64 throws IllegalArgumentException, which the catch
                // turns into null.
                bytes = Base64.decode(bytes, Base64.DEFAULT);
            }
            // JSON text that is an array or a bare value also throws here, so the result is always
            // an object or null.
            return new JSONObject(new String(bytes, "utf-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a plain path, file://, res:// (class path), asset:// (class path under /assets) or
     * http(s):// uri.
     */
    public byte[] loadBytesFromUri(String uri) throws IOException {
        InputStream in;
        if (TextUtils.isEmpty(uri)) {
            throw new FileNotFoundException("empty uri");
        } else if (uri.startsWith("file://")) {
            in = new FileInputStream(uri.substring("file://".length()));
        } else if (uri.startsWith("res://")) {
            in = getClass().getResourceAsStream("/" + uri.substring("res://".length()).replaceFirst("^/", ""));
        } else if (uri.startsWith("asset://")) {
            in = getClass().getResourceAsStream("/assets/" + uri.substring("asset://".length()).replaceFirst("^/", ""));
        } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            in = new URL(uri).openStream();
        } else {
            in = new FileInputStream(uri);
        }
        // Only the class-path branches can give null, when the resource does not exist.
        if (null == in) {
            throw new FileNotFoundException(uri);
        }
        // The stream is closed here on both success and failure, because readAll leaves it open.
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    public static short[] byteToShortArray(byte[] data, int offset, int length) {
        return EventManagerMfe.byteToShortArray(data, offset, length);
    }

    /**
     * Reads 4 KB chunks until read returns -1 at the end of the stream, and returns everything
     * read.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
