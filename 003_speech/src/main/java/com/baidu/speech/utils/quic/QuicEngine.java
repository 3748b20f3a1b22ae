/*
 * Builds and holds one network engine, loaded by reflection, that carries requests over QUIC, and
 * rewrites request URLs with protocol-preference suffixes. getInstance hands out a singleton whose
 * constructor looks up the engine class. When useTurbonet is true and no engine exists yet, init
 * configures a builder from getTurbonetParams, CommonParam.REQUEST_URL and CommonParam.AGENT_URL,
 * then builds the engine. setTurbonetEngine lets outside code install an engine instead, and
 * shutdownEngine releases it so a later init can build again. setPreConnectHost rewrites the
 * static preconnect list, but getTurbonetParams overwrites that list whenever REQUEST_URL is
 * non-empty.
 */
package com.baidu.speech.utils.quic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

/**
 * QUIC引擎
 */
public final class QuicEngine {
    private static final String TAG = QuicEngine.class.getSimpleName();
    /**
     * volatile is required by the double-checked locking in getInstance, so no thread can see a
     * reference to a half-constructed instance.
     */
    private static volatile QuicEngine mInstance;

    /**
     * Stays null when the engine class is not on the classpath; every reflective call in init then
     * throws and is caught by init's catch-all.
     */
    private Class TurbonetEngineCls = null;
    /**
     * The built or externally installed engine; while it is non-null, init returns at once.
     */
    private Object TurbonetEngineObj = null;
    private Context mContext;
    /**
     * Only init reads this flag; while it is false, init builds nothing.
     */
    public static boolean useTurbonet = false;//是否启用Turbonet
    public static boolean useQuick = false;
    public static boolean useTestUrl = false;
    public static boolean USE_EXTERNAL_ENGINE = false;//组件外部QUIC引擎

    /**
     * Comma-separated entries, each written as a URL followed by "|1,"; setPreConnectHost and
     * getTurbonetParams rebuild it in this same shape.
     */
    private static String preConnectUrl = "https://vse.baidu.com|1,https://qvse.baidu.com|1,";//默认的预链接域名地址
    private static String preConnectHost = null;//设置的用于预链接的域名

    /**
     * These four codes pick the suffix and host rewrite that getTurbonetUrl applies.
     */
    private static final int TYPE_UDPTCP = 0;
    private static final int TYPE_TCPUDP = 1;
    private static final int TYPE_TCPTCP = 2;
    private static final int TYPE_DEFAULT = 3;
    /**
     * Only getTurbonetUrl reads it, and this class never assigns it after this line, so it stays
     * TYPE_DEFAULT.
     */
    private int typeTurbonetProtocol = TYPE_DEFAULT;

    private QuicEngine() {
        //初始化Turbonet，用于QUIC传输协议
        try {
            TurbonetEngineCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
        } catch (ClassNotFoundException e) {
            // The failure is only printed, so construction still succeeds with a null class.
            e.printStackTrace();
        }
    }

    public static QuicEngine getInstance() {
        if (null == mInstance) {
            synchronized (QuicEngine.class) {
                if (null == mInstance) {
                    mInstance = new QuicEngine();
                }
            }
        }
        return mInstance;
    }

    /**
     * Synchronized like init and shutdownEngine, so a caller sees the engine only after those
     * methods finish.
     */
    public synchronized Object getTurbonetEngine() {
        return TurbonetEngineObj;
    }

    public synchronized void shutdownEngine() {
        if(TurbonetEngineObj != null) {
            try {
                Method m = TurbonetEngineCls.getDeclaredMethod("shutdown");
                // Whether shutdown succeeds or throws, the field below is cleared, so the next
                // init builds a fresh engine.
                m.invoke(TurbonetEngineObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            TurbonetEngineObj = null;
        }
    }


    public synchronized void init(Context context) {
        if (!useTurbonet) {
            return;
        }

        if (TurbonetEngineObj != null) {
            return;
        }

        if (context == null) {
            return;
        }
        // The singleton keeps the application context, not the caller's, so a short-lived caller
        // is not retained for the life of the process.
        mContext = context.getApplicationContext();

        try {
            Class<?> TurbonetEngineBuilderCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine$Builder");
            Constructor builderConstructor = TurbonetEngineBuilderCls.getDeclaredConstructor(Context.class);
            Object TurbonetEngineBuilderObj = builderConstructor.newInstance(mContext);
            // getTurbonetParams fills all five keys, so the null fallbacks on the next lines apply
            // only if that method stops supplying a key.
            HashMap map = getTurbonetParams();
            boolean enableBaiduDns = null == map.get("enableBaiduDns")?true:(boolean) map.get("enableBaiduDns");
            boolean enableQuic = null == map.get("enableQuic")?true:(boolean) map.get("enableQuic");
            boolean enablePreconn = null == map.get("enablePreconn")?true:(boolean) map.get("enablePreconn");
            String setForcedQuicHints = null == map.get("setForcedQuicHints")?"qvse.baidu.com:443":(String) map.get("setForcedQuicHints");
            String addPreconnPrefixes = null == map.get("addPreconnPrefixes")?preConnectUrl:(String) map.get("addPreconnPrefixes");

            Method setAppName = TurbonetEngineBuilderCls.getDeclaredMethod("setAppName", String.class);
            setAppName.invoke(TurbonetEngineBuilderObj, "vse");

            Method setAppVersion = TurbonetEngineBuilderCls.getDeclaredMethod("setAppVersion", String.class);
            setAppVersion.invoke(TurbonetEngineBuilderObj, "1.0");

            Method enableBaiduDnsM = TurbonetEngineBuilderCls.getDeclaredMethod("enableBaiduDns", boolean.class);
            enableBaiduDnsM.invoke(TurbonetEngineBuilderObj, enableBaiduDns);

            Method enableQuicM = TurbonetEngineBuilderCls.getDeclaredMethod("enableQuic", boolean.class);
            enableQuicM.invoke(TurbonetEngineBuilderObj, enableQuic);

            Method setForcedQuicHintsM = TurbonetEngineBuilderCls.getDeclaredMethod("setForcedQuicHints", String.class);
            setForcedQuicHintsM.invoke(TurbonetEngineBuilderObj, setForcedQuicHints);

            Method enablePreconnM = TurbonetEngineBuilderCls.getDeclaredMethod("enablePreconn", boolean.class);
            enablePreconnM.invoke(TurbonetEngineBuilderObj, enablePreconn);

            Method addPreconnPrefixesM = TurbonetEngineBuilderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
            // The prefix method is invoked again just below with a list built from REQUEST_URL or
            // the fixed defaults.
            addPreconnPrefixesM.invoke(TurbonetEngineBuilderObj, addPreconnPrefixes);

            if(!TextUtils.isEmpty(CommonParam.REQUEST_URL)){
                StringBuilder sb = new StringBuilder();
                sb.append("https://").append(CommonParam.REQUEST_URL).append("|1,");
                sb.append("https://qvse.baidu.com|1,");
                LogUtil.d(TAG,"addPreconnPrefixes:"+sb.toString());
                Method addPreconnPrefixesM1 = TurbonetEngineBuilderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                addPreconnPrefixesM1.invoke(TurbonetEngineBuilderObj, sb.toString());
            }else{
                Method addPreconnPrefixesM1 = TurbonetEngineBuilderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                addPreconnPrefixesM1.invoke(TurbonetEngineBuilderObj,"https://vse.baidu.com|1,https://qvse.baidu.com|1,");
            }

            if(!TextUtils.isEmpty(CommonParam.AGENT_URL)){
                try {
                    Log.d(TAG, "setHttpProxy begin");
                    URL urlproxy = new URL(CommonParam.AGENT_URL);
                    // The proxy host is resolved synchronously here. An unknown host or malformed
                    // AGENT_URL is an IOException, so the proxy is skipped and the build goes on.
                    // getPort() is -1 when the URL names no port; the scheme's default port is
                    // used then.
                    InetAddress address = InetAddress.getByName(urlproxy.getHost());
                    String ip = address.getHostAddress();
                    Log.d(TAG, "proxy ip: " + ip + " port: " + urlproxy.getPort());
                    Method setProxyForApp = TurbonetEngineBuilderCls.getDeclaredMethod("setProxyForApp", Proxy.Type.class, String.class, int.class);
                    setProxyForApp.invoke(TurbonetEngineBuilderObj, Proxy.Type.HTTP, ip,
                            urlproxy.getPort() > 0 ? urlproxy.getPort() : urlproxy.getDefaultPort());
                    Log.d(TAG, "setHttpProxy end");
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only the proxy is dropped; the engine is still configured and built without
                    // it.
                    Log.e(TAG, "SetAgent fail: agent url not invalid!");
                }
            }

            String config = "{  " +
                    "\"conn\": {    " +
                    "\"preconnect_first_start_delay\": 500,  " +
                    "  \"maintain_check_interval\": 7210,  " +
                    "},  " +
                    "\"bdns\": {    " +
                    "\"label\": \"vse\",  " +
                    "}," +
                    "}";
            // The config string is passed unchanged; its numbers are whatever the builder expects
            // for those keys.
            Method applyBaiduConfiguration = TurbonetEngineBuilderCls.getDeclaredMethod("applyBaiduConfiguration", String.class);
            applyBaiduConfiguration.invoke(TurbonetEngineBuilderObj, config);
            Method build = TurbonetEngineBuilderCls.getDeclaredMethod("build");
            // build runs last, so a failure in any earlier reflective step leaves the engine null
            // and a later init call tries again.
            TurbonetEngineObj = build.invoke(TurbonetEngineBuilderObj);

            LogUtil.d(TAG, "turbonet init successfully");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turbonet lib init failed ");
        }
    }

    public URL getTurbonetUrl(String url,boolean needQuic) throws MalformedURLException {
        URL result = null;
        if(needQuic){
            URL originalUrl = new URL(url);
            if(typeTurbonetProtocol == TYPE_UDPTCP) {
                //_qt_qc 优先使用 UDP <-> TCP 模式
                String host = originalUrl.getHost();
                String newHost = "q"+ host;
                String newUrl = url.replaceFirst(java.util.regex.Pattern.quote(host), newHost);
                url = newUrl+ "_qt_qc";
            }else if(typeTurbonetProtocol == TYPE_TCPUDP){
                //_tq_qc 优先使用 TCP <-> UDP 模式
                String host = originalUrl.getHost();
                String newHost = "q"+ host;
                String newUrl = url.replaceFirst(java.util.regex.Pattern.quote(host), newHost);
                url = newUrl+ "_tq_qc";
            }else if(typeTurbonetProtocol == TYPE_TCPTCP){
                // Unlike the other QUIC branches, this one keeps the original host and only
                // appends a suffix.
                url = url + "_tt_tp1"; //_tt_tp1 优先使用 TCP <-> TCP模式
            }else{
                String host = originalUrl.getHost();
                String newHost = "q"+ host;
                String newUrl = url.replaceFirst(java.util.regex.Pattern.quote(host), newHost);
                url = newUrl+ "_qc";
            }
            result = new URL(url);
        }else{
            if(typeTurbonetProtocol == TYPE_UDPTCP) {
                url = url+ "_qt_tp"; //_qt_tp 优先使用 UDP <-> TCP模式
            }else if(typeTurbonetProtocol == TYPE_TCPUDP){
                url = url+ "_tq_tp";//_tq_tp 优先使用 TCP <-> UDP模式
            }else if(typeTurbonetProtocol == TYPE_TCPTCP){
                url = url + "_tt_tp0";//_tt_tp0 优先使用 TCP <-> TCP模式
            }
            // With TYPE_DEFAULT and needQuic false, the URL is returned unchanged.
            result = new URL(url);
        }
        LogUtil.i(TAG, "getTurbonetUrl url="+url+" ,isQuic="+needQuic+" ,typeTurbonetProtocol="+typeTurbonetProtocol);
        return result;
    }

    /**
     * Builds a new map on each call. When REQUEST_URL is non-empty, it also overwrites the static
     * preConnectUrl, which discards any list set earlier through setPreConnectHost.
     */
    public static HashMap getTurbonetParams(){
        Log.i(TAG, "getTurbonetParams");
        HashMap map = new HashMap();
        map.put("enableBaiduDns",true);
        map.put("enableQuic",true);
        map.put("enablePreconn",true);
        if(!TextUtils.isEmpty(CommonParam.REQUEST_URL)){
            StringBuilder sb = new StringBuilder();
            sb.append("https://").append(CommonParam.REQUEST_URL).append("|1,");
            sb.append("https://qvse.baidu.com|1,");
            LogUtil.d(TAG,"addPreconnPrefixes:"+sb.toString());
            preConnectUrl= sb.toString();
        }
        map.put("addPreconnPrefixes", preConnectUrl);
        map.put("setForcedQuicHints", "qvse.baidu.com:443");
        return map;
    }

    public void setTurbonetEngine(Object obj){
        Log.i(TAG, "setTurbonetEngine");
        // This field write is not synchronized. Setting a non-null engine makes init skip
        // building, and any engine held before is replaced without a shutdown call.
        TurbonetEngineObj = obj;
    }

    public static String getPreConnectHost() {
        return preConnectHost;
    }

    public static void setPreConnectHost(String preConnectHost) {
        Log.i(TAG, "setPreConnectHost : "+preConnectHost);
        QuicEngine.preConnectHost = preConnectHost;
        //在设置的域名尾部添加预链接域名连接
        StringBuilder sb = new StringBuilder();
        sb.append("https://").append(preConnectHost).append("|1,");
        sb.append("https://qvse.baidu.com|1,");
        QuicEngine.preConnectUrl = sb.toString();
    }
}
