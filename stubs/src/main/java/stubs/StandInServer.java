// Stand-in for the speech recognition, event-post, token, slot-upload and TTS servers the SDK talks to; it recognises,
// translates and synthesises nothing: it speaks each protocol as the SDK builds and parses it, and computes every
// answer from the request (the text from the audio's length and peak, the token from the client id and secret).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One handler for every path, on 127.0.0.1 over HTTP (and, for {@link #standard()}, HTTPS too):
 * GET {@value #TOKEN_PATH} is the OAuth token service, POST {@value #SLOT_PATH} the slot upload, GET
 * {@value #TTS_PATH} the translation TTS, a POST on any other path the recognition server (EventManagerDec's
 * multipart packets) or, for a packet whose params hold "messageId", the event-post server (EventManagerDcs);
 * anything else gets 404. JSON answers are UTF-8 with Content-Type exactly
 * "application/json" (TtsPlayer compares it with equals).
 */
public final class StandInServer implements HttpHandler {

    public static final String TOKEN_PATH = "/oauth/2.0/token";
    public static final String SLOT_PATH = "/words/add";
    public static final String TTS_PATH = "/api/trans/sdk/tts";
    /** EventManagerDec's boundary; a packet is "\r\n--B\r\n" gzip-json "\r\n--B\r\n" audio "\r\n--B--\r\n". */
    public static final String BOUNDARY = "--BD**VR++LIB";
    /** How long a final packet (idx < 0) waits for the earlier packets of its sentence. */
    static final long FINAL_WAIT_MS = 3000;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String[] TTS_SIGNED = {"appid", "q", "salt", "cuid", "imei", "mac", "type", "sign"};
    /** Name of the daemon thread that holds the standard server and stops it when interrupted. */
    private static final String KEEPER = "stand-in-server-standard";
    private static StandInServer standard;

    /** 0: normal recognition answers; otherwise every recognition answer carries this err_no and no result. */
    public volatile int recognitionErrNo;
    /** 0: the slot upload is judged from the request; otherwise this err_no is answered. */
    public volatile int slotErrNo;
    /** null: the final answer translates; otherwise its third_result carries this error_code. */
    public volatile String transErrorCode;
    /** One line per request: method, raw path[?query], then the packet JSON (recognition) or decoded form, " -> " and the result (slot). */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The request headers of each request, in log order; names are looked up case-insensitively. */
    public final List<Map<String, List<String>>> headers =
            Collections.synchronizedList(new ArrayList<Map<String, List<String>>>());

    private final Map<String, Sentence> sentences = new HashMap<String, Sentence>();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private int port;
    private String host = "127.0.0.1";
    private Thread keeper;
    private boolean stopped;

    private StandInServer() {
    }

    /** Plain HTTP on 127.0.0.1:port (0 = any free port). */
    public static StandInServer start(int port) {
        StandInServer s = new StandInServer();
        s.port = s.listen(port, null).getAddress().getPort();
        return s;
    }

    /**
     * The JVM's one server for the SDK's fixed hosts: HTTP on port 80 and HTTPS on 443, with the key of the
     * keystore named by javax.net.ssl.trustStore. A standard server left by another class loader (another
     * Robolectric sandbox) is stopped first, through its keeper thread, so the ports pass to the newest one.
     */
    public static synchronized StandInServer standard() {
        if (standard == null) {
            for (Thread old : Thread.getAllStackTraces().keySet()) {
                if (KEEPER.equals(old.getName())) {
                    old.interrupt();
                    try {
                        old.join(5000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            StandInServer s = new StandInServer();
            try {
                // listens where the hosts setting points the SDK's host names
                s.host = java.net.InetAddress.getByName("vse.baidu.com").getHostAddress();
                s.port = s.listen(80, null).getAddress().getPort();
                s.listen(443, sslContext());
            } catch (java.net.UnknownHostException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                s.stop();
                throw e;
            }
            s.keeper = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    s.stop();
                }
            }, KEEPER);
            s.keeper.setDaemon(true);
            s.keeper.start();
            standard = s;
        }
        return standard;
    }

    public int port() {
        return port;
    }

    public String url(String path) {
        return "http://" + host + ":" + port + path;
    }

    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        synchronized (StandInServer.class) {
            if (standard == this) {
                standard = null;
            }
        }
        if (keeper != null) {
            keeper.interrupt(); // a keeper that is still sleeping ends; its stop() call finds it done
        }
        for (HttpServer server : servers) {
            server.stop(0);
        }
        executor.shutdownNow();
    }

    /** Binds and starts one server from a daemon thread, so its dispatcher thread never keeps the JVM alive. */
    private HttpServer listen(int port, SSLContext ssl) {
        HttpServer[] made = new HttpServer[1];
        Exception[] failed = new Exception[1];
        Thread t = new Thread(() -> {
            try {
                InetSocketAddress address = new InetSocketAddress(host, port);
                HttpServer server = ssl == null ? HttpServer.create(address, 50) : HttpsServer.create(address, 50);
                if (ssl != null) {
                    ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(ssl));
                }
                server.createContext("/", this);
                server.setExecutor(executor);
                server.start();
                made[0] = server;
            } catch (Exception e) {
                failed[0] = e;
            }
        }, "stand-in-server-start");
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (made[0] == null) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, failed[0]);
        }
        servers.add(made[0]);
        return made[0];
    }

    private static SSLContext sslContext() {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(String.valueOf(path))) {
            KeyStore ks = KeyStore.getInstance("JKS"); // also reads the PKCS12 that keytool writes
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the key of javax.net.ssl.trustStore=" + path, e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String line = method + " " + path + (query == null ? "" : "?" + query);
            Map<String, List<String>> copy = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
            copy.putAll(ex.getRequestHeaders());
            headers.add(copy);
            byte[] body = readAll(ex.getRequestBody());
            boolean get = "GET".equals(method);
            if (TOKEN_PATH.equals(path) && get) {
                log.add(line);
                token(ex, form(query));
            } else if (SLOT_PATH.equals(path) && !get) {
                slot(ex, line, body);
            } else if (TTS_PATH.equals(path) && get) {
                log.add(line);
                tts(ex, form(query));
            } else if ("POST".equals(method) && !TOKEN_PATH.equals(path) && !TTS_PATH.equals(path)) {
                recognition(ex, line, body);
            } else {
                log.add(line);
                send(ex, 404, "text/plain", "no such service".getBytes(UTF8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
        } finally {
            ex.close();
        }
    }

    /**
     * Token: {"access_token","expires_in"}, or the OAuth error JSON for an empty or "null" id or secret. Both
     * come with 200: EventManagerDec.requestHttpGet reads getInputStream, which throws on a 4xx, so a 401 would
     * reach the SDK as a network error (#2) instead of its "#5 ... 0x20001" token error.
     */
    private void token(HttpExchange ex, Map<String, String> q) throws Exception {
        String id = q.get("client_id");
        String secret = q.get("client_secret");
        if (isEmpty(id) || isEmpty(secret) || "null".equals(id) || "null".equals(secret)) {
            sendJson(ex, new JSONObject().put("error", "invalid_client")
                    .put("error_description", "unknown client id"));
        } else {
            sendJson(ex, new JSONObject().put("access_token", "tok-" + md5(id + ":" + secret))
                    .put("expires_in", 2592000));
        }
    }

    /** Slot upload: {"result":{"err_no":0}}, or {"result":{"err_no":n,"err_msg":..}}. */
    private void slot(HttpExchange ex, String line, byte[] body) throws Exception {
        Map<String, String> f = form(new String(body, UTF8));
        StringBuilder decoded = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            decoded.append(decoded.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        Object[] verdict = slotErrNo != 0 ? new Object[] {slotErrNo, "stand-in error"} : judgeSlot(f);
        JSONObject result = new JSONObject().put("err_no", verdict == null ? 0 : verdict[0]);
        if (verdict != null) {
            result.put("err_msg", verdict[1]);
        }
        log.add(line + " " + decoded + " -> " + result);
        sendJson(ex, new JSONObject().put("result", result));
    }

    /** null when well formed, else {err_no, err_msg}. */
    private static Object[] judgeSlot(Map<String, String> f) {
        if (isEmpty(f.get("uid"))) {
            return new Object[] {3002, "missing uid"};
        }
        JSONObject content;
        try {
            content = new JSONObject(String.valueOf(f.get("content")));
        } catch (Exception e) {
            return new Object[] {3003, "content is not JSON"};
        }
        if (isEmpty(content.optString("slot_name"))) {
            return new Object[] {3004, "empty slot_name"};
        }
        JSONArray values = content.optJSONArray("slot_value");
        if (values == null || values.length() == 0) {
            return new Object[] {3005, "empty slot_value"};
        }
        for (int i = 0; i < values.length(); i++) {
            JSONObject v = values.optJSONObject(i);
            if (v == null || isEmpty(v.optString("name"))) {
                return new Object[] {3006, "slot_value " + i + " has no name"};
            }
        }
        return null;
    }

    /**
     * TTS: audio/mpeg of 1000 + 100 * q.length() bytes (an MPEG frame header, then q's UTF-8 bytes repeated),
     * or {"error_code":"54000","error_msg":"missing <field>"} when a signed field is absent. The sign itself
     * cannot be checked: the server does not know the secret.
     */
    private void tts(HttpExchange ex, Map<String, String> q) throws Exception {
        for (String field : TTS_SIGNED) {
            if (!q.containsKey(field)) {
                sendJson(ex, new JSONObject().put("error_code", "54000").put("error_msg", "missing " + field));
                return;
            }
        }
        String text = q.get("q");
        byte[] t = text.getBytes(UTF8);
        byte[] audio = new byte[1000 + 100 * text.length()];
        byte[] head = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64}; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz
        System.arraycopy(head, 0, audio, 0, head.length);
        for (int i = head.length; t.length > 0 && i < audio.length; i++) {
            audio[i] = t[(i - head.length) % t.length];
        }
        send(ex, 200, "audio/mpeg", audio);
    }

    /** The packets of one glb: audio by |idx| (rate head stripped), the rate, and from/to of the first's pam. */
    private static final class Sentence {
        final TreeMap<Integer, byte[]> audio = new TreeMap<Integer, byte[]>();
        int rate = 16000;
        String from;
        String to;
    }

    private void recognition(HttpExchange ex, String line, byte[] body) throws Exception {
        JSONObject params;
        byte[] audio;
        String json = null;
        try {
            byte[][] parts = split(body, boundary(ex.getRequestHeaders().getFirst("Content-Type")));
            json = gunzipJson(parts[0]);
            params = new JSONObject(json);
            audio = parts[1];
            log.add(line + " " + json);
        } catch (Exception e) {
            log.add(line + " (unparsable: " + (json == null ? e.getMessage() : json) + ")");
            send(ex, 400, "text/plain", ("bad packet: " + e.getMessage()).getBytes(UTF8));
            return;
        }
        if (params.has("messageId")) {
            eventPost(ex, params, audio);
            return;
        }
        int idx = params.optInt("idx", 0);
        int k = Math.abs(idx);
        String glb = params.optString("glb", "");
        boolean head16 = audio.length >= 4 && audio[0] == 4 && audio[1] == 0 && audio[2] == 0 && audio[3] == 0;
        boolean head8 = audio.length >= 4 && audio[0] == 0 && audio[1] == 0 && audio[2] == 0 && audio[3] == 0;
        if (idx == 0 || glb.isEmpty() || (k == 1 && !head16 && !head8)) {
            send(ex, 400, "text/plain", "no idx, no glb, or no rate head on packet 1".getBytes(UTF8));
            return;
        }
        Sentence s;
        synchronized (sentences) {
            s = sentences.get(glb);
            if (s == null) {
                sentences.put(glb, s = new Sentence());
            }
        }
        String text;
        String from;
        String to;
        synchronized (s) {
            if (k == 1) {
                s.rate = head16 ? 16000 : 8000;
                audio = Arrays.copyOfRange(audio, 4, audio.length);
                try {
                    JSONObject pam = new JSONObject(params.optString("pam", "{}"));
                    s.from = pam.optString("from", "");
                    s.to = pam.optString("to", "");
                } catch (Exception e) {
                    s.from = s.to = ""; // a pam that is no JSON carries no languages
                }
            }
            s.audio.put(k, audio);
            s.notifyAll();
            long deadline = System.currentTimeMillis() + FINAL_WAIT_MS;
            while (idx < 0 && s.audio.headMap(k).size() < k - 1 && System.currentTimeMillis() < deadline) {
                s.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            text = text(s);
            from = s.from;
            to = s.to;
        }
        JSONObject answer = new JSONObject();
        int errNo = recognitionErrNo;
        if (errNo != 0) {
            answer.put("err_no", errNo).put("err_msg", "stand-in error").put("sn", glb).put("idx", idx);
        } else {
            answer.put("err_no", 0).put("err_msg", "success.").put("sn", glb).put("idx", idx)
                    .put("corpus_no", glb.hashCode() & 0x7fffffff).put("res_type", idx < 0 ? "final" : "partial")
                    .put("content", new JSONObject().put("item", new JSONArray().put(text)));
            if (idx < 0 && !isEmpty(from) && !isEmpty(to)) {
                JSONObject third = new JSONObject().put("from", from).put("to", to);
                String code = transErrorCode;
                if (code != null) {
                    third.put("error_code", code).put("error_msg", "stand-in translation error");
                } else {
                    third.put("trans_result", new JSONArray().put(
                            new JSONObject().put("src", text).put("dst", "[" + to + "] " + text)));
                }
                answer.put("third_result", third);
            }
        }
        sendJson(ex, answer);
    }

    /**
     * Event post: {"err_no":0,"err_msg":"success.","messageId","bytes","md5"} over the event's data, or err_no
     * 4001 / 4002 with no pid / key.
     */
    private void eventPost(HttpExchange ex, JSONObject params, byte[] data) throws Exception {
        JSONObject answer = new JSONObject().put("messageId", params.optString("messageId"));
        if (isEmpty(params.optString("pid")) || isEmpty(params.optString("key"))) {
            boolean pid = isEmpty(params.optString("pid"));
            answer.put("err_no", pid ? 4001 : 4002).put("err_msg", "missing " + (pid ? "pid" : "key"));
        } else {
            answer.put("err_no", 0).put("err_msg", "success.").put("bytes", data.length).put("md5", md5(data));
        }
        sendJson(ex, answer);
    }

    /** "speech <ms> ms peak <peak>" over the sentence's 16-bit LE mono PCM so far, in idx order. */
    private static String text(Sentence s) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : s.audio.values()) {
            all.write(chunk, 0, chunk.length);
        }
        byte[] pcm = all.toByteArray();
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        long ms = (pcm.length / 2) * 1000L / s.rate;
        return String.format(Locale.ROOT, "speech %d ms peak %d", ms, peak);
    }

    private static String boundary(String contentType) {
        int i = contentType == null ? -1 : contentType.indexOf("boundary=");
        return i < 0 ? BOUNDARY : contentType.substring(i + "boundary=".length()).trim();
    }

    /** {gzip-json part, audio part}; the audio is taken whole between the second delimiter and the close. */
    private static byte[][] split(byte[] body, String boundary) throws IOException {
        String text = new String(body, "ISO-8859-1"); // one char per byte, so indexes are byte offsets
        String open = "\r\n--" + boundary + "\r\n";
        String close = "\r\n--" + boundary + "--\r\n";
        int second = text.indexOf(open, open.length());
        if (!text.startsWith(open) || !text.endsWith(close) || second < 0
                || second + open.length() > body.length - close.length()) {
            throw new IOException("not a " + boundary + " multipart body of two parts");
        }
        return new byte[][] {Arrays.copyOfRange(body, open.length(), second),
                Arrays.copyOfRange(body, second + open.length(), body.length - close.length())};
    }

    /** The params part is gzip with its magic 1f 8b overwritten by "u{". */
    private static String gunzipJson(byte[] part) throws IOException {
        if (part.length < 2 || part[0] != 0x75 || part[1] != 0x7B) {
            throw new IOException("params part does not start with u{");
        }
        byte[] gz = part.clone();
        gz[0] = 0x1f;
        gz[1] = (byte) 0x8b;
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(gz))), UTF8);
    }

    /** key=value pairs joined by '&', URL-decoded; a repeated key keeps its first value. */
    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!key.isEmpty() && !map.containsKey(key)) {
                map.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // a stray '%' stays as sent
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String s) throws Exception {
        return md5(s.getBytes(UTF8));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, JSONObject answer) throws IOException {
        send(ex, 200, "application/json", answer.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
