/*
 * Holds one lazily created Turbonet network engine and drives it entirely through reflection. The
 * constructor loads the engine class. init then configures a builder with the app name, cuid, DNS
 * and QUIC switches, preconnect prefixes, an optional HTTP proxy, a JSON configuration and backup
 * host addresses, and stores the built engine. Static settings such as preConnectUrl, the VIP
 * strings and useTestUrl, as well as setCuid, are read only inside init, so they must be set
 * before it. shutdownEngine releases the engine, getDnsResult resolves hosts through it, and
 * getTurbonetUrl rewrites URLs for QUIC.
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
 * QUIC 引擎
 */
public final class QuicEngine {
    private static final String TAG = QuicEngine.class.getSimpleName();
    /** 开关，默认使用线上环境 */
    public static boolean useTestUrl = false;
    /** 是否使用外部传递的引擎 */
    public static boolean USE_EXTERNAL_ENGINE = false;
    /** 引擎类 */
    private Class TurbonetEngineCls = null;
    /** 引擎的实例 */
    private Object TurbonetEngineObj = null;
    /** 是否初始化 */
    private boolean hasInit = false;
    /** 上下文 */
    private Context mContext;
    /** 设备码 */
    private String mCuid = "";
    
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile QuicEngine mInstance;
    
    /** 支持预连接的host列表 */
    private static String preConnectUrl = "https://vse.service.example|2,https://qvse.service.example|1,";
    /**
     * Only stored and returned. setPreConnectHost also rebuilds preConnectUrl from it, and that
     * string holds comma-terminated url|n entries.
     */
    private static String preConnectHost = null;
    
    /**
     * Builds a fresh map on each call from the current static fields. init reads the switches, the
     * forced QUIC hint and the preconnect prefixes from it. Backup hosts take the form
     * host|ipA;ipB, with one comma-terminated entry per host.
     */
    public static HashMap getTurbonetParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("enableBaiduDns", true);
        params.put("enableQuic", true);
        params.put("enablePreconn", true);
        params.put("addPreconnPrefixes", preConnectUrl);
        params.put("setForcedQuicHints", "qvse.service.example:443");
        params.put("addBdnsBackupHosts",
            new StringBuilder()
                .append("vse.service.example").append("|").append(TcpVipTB).append(";").append(TcpVipTN).append(",")
                .append("qvse.service.example").append("|").append(QuicVipTB).append(";").append(QuicVipTN).append(",")
                .append("audiotest.service.example").append("|").append(TcpVipTB).append(";").append(TcpVipTN).append(",")
                .toString()
        );
        return params;
    }
    /**
     * 获取实例
     * @return 返回唯一实例
     */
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
    
    private QuicEngine() {
        try {
            // If this class is absent, the field stays null; shutdownEngine and getDnsResult then
            // fail inside their catch blocks.
            TurbonetEngineCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 获取引擎实例
     * @return 引擎实例
     */
    public synchronized Object getTurbonetEngine() {
        return TurbonetEngineObj;
    }
    
    /**
     * 进行删除引擎
     */
    public synchronized void shutdownEngine() {
        // The reference is cleared even if the shutdown call throws.
        if (TurbonetEngineObj != null) {
            try {
                Method shutdownMethod = TurbonetEngineCls.getDeclaredMethod("shutdown");
                shutdownMethod.invoke(TurbonetEngineObj);
                hasInit = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            TurbonetEngineObj = null;
        }
    }
    
    /**
     * 初始化quic引擎，此函数是同步函数。
     * @param context  上下文
     */
    public synchronized void init(Context context) {
        // An engine supplied through setTurbonetEngine also makes init return here. If any step
        // below throws, the outer catch leaves the engine null and hasInit false, so a later call
        // tries again.
        if (TurbonetEngineObj != null || context == null) {
            return;
        }
        // hasInit is set after a successful build and cleared after a successful shutdown.
        if (hasInit) {
            return;
        }
        mContext = context.getApplicationContext();
        try {
            Class builderCls = Class.forName("com.baidu.turbonet.net.TurbonetEngine$Builder");
            Constructor cons = builderCls.getDeclaredConstructor(Context.class);
            Object obj = cons.newInstance(mContext);
            HashMap<String, Object> params = getTurbonetParams();
            boolean enableBaiduDns = params.get("enableBaiduDns") == null ? true : (Boolean) params.get("enableBaiduDns");
            boolean enableQuic = params.get("enableQuic") == null ? true : (Boolean) params.get("enableQuic");
            boolean enablePreconn = params.get("enablePreconn") == null ? true : (Boolean) params.get("enablePreconn");
            String setForcedQuicHints = params.get("setForcedQuicHints") == null ? "qvse.service.example:443" : (String) params.get("setForcedQuicHints");
            String addPreconnPrefixes = params.get("addPreconnPrefixes") == null ? preConnectUrl : (String) params.get("addPreconnPrefixes");

            Method method = builderCls.getDeclaredMethod("setAppName", String.class);
            method.invoke(obj, "vse");
            method = builderCls.getDeclaredMethod("setAppVersion", String.class);
            method.invoke(obj, "1.0");
            method = builderCls.getDeclaredMethod("setAppCuid", String.class);
            method.invoke(obj, mCuid);
            method = builderCls.getDeclaredMethod("enableBaiduDns", boolean.class);
            method.invoke(obj, enableBaiduDns);
            method = builderCls.getDeclaredMethod("enableQuic", boolean.class);
            method.invoke(obj, enableQuic);
            method = builderCls.getDeclaredMethod("setForcedQuicHints", String.class);
            method.invoke(obj, setForcedQuicHints);
            method = builderCls.getDeclaredMethod("enablePreconn", boolean.class);
            method.invoke(obj, enablePreconn);

            if (!TextUtils.isEmpty(CommonParam.REQUEST_URL)) {
                StringBuilder builder = new StringBuilder();
                builder.append("https://")
                    .append(CommonParam.REQUEST_URL)
                    .append("|2,")
                    .append("https://qvse.service.example")
                    .append("|1,")
                ;
                LogUtil.d(TAG, "addPreconnPrefixes:" + builder.toString());
                method = builderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                method.invoke(obj, builder.toString());
            } else if (useTestUrl) {
                method = builderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                method.invoke(obj, "https://audiotest.service.example|2,https://qvse.service.example|1,");
            } else {
                method = builderCls.getDeclaredMethod("addPreconnPrefixes", String.class);
                method.invoke(obj, addPreconnPrefixes);
            }

            if (!TextUtils.isEmpty(CommonParam.AGENT_URL)) {
                try {
                    Log.d(TAG, "setHttpProxy begin");
                    // The proxy host is resolved to an IP here with a blocking lookup. A URL
                    // without a port uses the scheme's default, for example 80 for http.
                    // MalformedURLException and UnknownHostException are both IOExceptions, so a
                    // bad agent URL only skips the proxy and the build goes on.
                    URL agentUrl = new URL(CommonParam.AGENT_URL);
                    InetAddress address = InetAddress.getByName(agentUrl.getHost());
                    String ip = address.getHostAddress();
                    Log.d(TAG, "proxy ip: " + ip + " port: " + agentUrl.getPort());
                    method = builderCls.getDeclaredMethod("setProxyForApp", Proxy.Type.class, String.class, int.class);
                    method.invoke(obj, Proxy.Type.HTTP, ip, agentUrl.getPort() != -1 ? agentUrl.getPort() : agentUrl.getDefaultPort());
                    Log.d(TAG, "setHttpProxy end");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "SetAgent fail: agent url not invalid!");
                }
            }

            // Passed to applyBaiduConfiguration as a plain string; nothing here parses it.
            String bdnsJson = "{" +
                "  \"conn\": {" +
                "    \"preconnect_first_start_delay\": 500," +
                "    \"maintain_check_interval\": 7210," +
                "  }," +
                "  \"bdns\": {" +
                "    \"label\": \"vse\"," +
                "    \"force_http_dns_to_v2\": true," +
                "  }," +
                "}";
            method = builderCls.getDeclaredMethod("applyBaiduConfiguration", String.class);
            method.invoke(obj, bdnsJson);

            // Rebuilt from the VIP fields in the same format as getTurbonetParams; this string,
            // not the map entry, is what the builder receives.
            StringBuilder addBdnsBackupHosts = new StringBuilder();
            addBdnsBackupHosts.append("vse.service.example|").append(TcpVipTB).append(";").append(TcpVipTN).append(",")
                .append("qvse.service.example|").append(QuicVipTB).append(";").append(QuicVipTN).append(",")
                .append("audiotest.service.example|").append(TcpVipTB).append(";").append(TcpVipTN).append(",")
            ;
            method = builderCls.getDeclaredMethod("addBdnsBackupHosts", String.class);
            method.invoke(obj, addBdnsBackupHosts.toString() );

            // build turns the configured builder into the engine, and hasInit is set only after it
            // returns.
            method = builderCls.getDeclaredMethod("build");
            TurbonetEngineObj = method.invoke(obj);
            LogUtil.d(TAG, "turbonet init successfully");
            hasInit = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "turbonet lib init failed ");
        }
    }
    
    /**
     * 获取转换后的URL
     * @param url 需要转换的URL
     * @param isTurbonet 是否开启QUIC
     * @return 转换后的URL
     * @throws MalformedURLException 抛出异常
     */
    public URL getTurbonetUrl(String url, boolean isTurbonet) throws MalformedURLException {
        URL encodedUrl = null;
        if (isTurbonet) {
            URL originalUrl = new URL(url);
            String host = originalUrl.getHost();
            url = url.replace(host, "q" + host) + "_qc";
            encodedUrl = new URL(url);
        } else {
            encodedUrl = new URL(url);
        }
        LogUtil.i(TAG, "getTurbonetUrl url=" + url + " ,isQuic=" + isTurbonet);
        return encodedUrl;
    }

    /**
     * 设置外部的引擎实例
     * @param engine 引擎实例
     */
    public void setTurbonetEngine(Object engine) {
        // Replaces the engine without touching hasInit; while it is set, init returns without
        // building another one.
        TurbonetEngineObj = engine;
    }

    /**
     * 设置设备码
     * @param mCuid 设备码
     */
    public void setCuid(String mCuid) {
        // The cuid reaches the builder only inside init, so it must be set before init.
        LogUtil.i(TAG, "cuid = " + mCuid);
        this.mCuid = mCuid;
    }

    public static String getPreConnectHost() {
        return preConnectHost;
    }

    /**
     * Rebuilds preConnectUrl with this host first and the QUIC host second; a null host is
     * appended as the text null. Only engines built by a later init see the change.
     */
    public static void setPreConnectHost(String preConnectHost) {
        Log.i(TAG, "setPreConnectHost : " + preConnectHost);
        QuicEngine.preConnectHost = preConnectHost;
        StringBuilder builder = new StringBuilder();
        builder.append("https://")
            .append(preConnectHost)
            .append("|2,")
            .append("https://qvse.service.example")
            .append("|1,")
        ;

        preConnectUrl = builder.toString();
    }

    /**
     * Backup addresses read by getTurbonetParams and init, joined as TB;TN for each host.
     */
    public static String TcpVipTB = "203.0.113.10 ";
    public static String TcpVipTN = "203.0.113.11";
    public static String QuicVipTB ="203.0.113.10";
    public static String QuicVipTN = "203.0.113.11";


    /** 最新的IP地址 */
    public static String ipAddress = "";
    /**
     * 获取DNS解析的结果
     * @param host 主机名
     * @return IP地址
     */
    public String getDnsResult(String host) {
        // resolveHost is called without forcing the system resolver and with a 500 ms timeout
        // argument. The result goes into the shared static ipAddress; with no engine or a failed
        // call, the previous value, initially empty, is returned.
        if (getInstance().getTurbonetEngine() != null) {
            try {
                LogUtil.d(TAG, "getDnsResult start:" + System.currentTimeMillis());
                boolean forceSystemResolverOnly = false;
                int timeoutMs = 500;

                ipAddress = (String) TurbonetEngineCls
                    .getDeclaredMethod("resolveHost", String.class, boolean.class, int.class)
                    .invoke(TurbonetEngineObj, host, forceSystemResolverOnly, timeoutMs);
                LogUtil.d(TAG, "getDnsResult end:" + System.currentTimeMillis());
                LogUtil.d(TAG, "getDnsResult ipAddress:" + ipAddress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ipAddress;
    }

}
