package com.baidu.speech.spil.sdk.aec;

import com.baidu.speech.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * aec jni wapper with immediate return.
 *
 * <p>
 * Typical usage:
 * <pre>
 *      AECJni.init(), 获取资源
 *      AECJni.process(micData, playData); 处理数据
 *      AECJni.reset(); 重置
 *      AECJni.free(); 释放资源
 *
 * </pre>
 *
 **/

public class AECJni {

    static {
        try {
            synchronized (AECJni.class) {
                try {
                    // The NativeRuntime loader is tried first. Any Exception from the reflective
                    // lookup or call, including a missing class, falls back to System.loadLibrary
                    // with the same library name.
                    loadFromNativeRuntime();//优先通过 NativeRuntime 加载so
                    LogUtil.i("AECJni", "load so for hox fix");
                } catch (Exception e) {
                    LogUtil.i("AECJni", "load so through system");
                    System.loadLibrary("bdspilaec");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Not instantiable; every entry point is static.
     */
    private AECJni() {

    }

    /**
     * Initialize aec engine.
     *
     * @params int frequency 声音采样率
     */
    public static native synchronized int init(int frequency);

    /**
     * reset aec status
     */
    public static native synchronized int reset();


    /**
     * 声音数据处理
     *
     * @short [] speechBuffer  录音数据
     * @int speechBufferLength 录音数据有效length
     * @short  [] speakBuffer  播放数据
     * @int speakBufferLength  播放数据有效length
     * @short []returnBuffer   处理后数据
     * @int returnBufferLength  处理后数据有效length
     */

    public static synchronized native int process(short[] speechBuffer, int speechBufferLength, short[] speakBuffer, int speakBufferLength, short[] returnBuffer, int returnBufferLength);

    /**
     * 根据key 获取 APM 参数
     *
     * @int key
     * @int []values
     */

    public static synchronized native int getApmParam(int key, int[] values);


    /**
     * free   释放对应资源
     */
    public static native synchronized int free();

    /**
     * 通过 com.baidu.platform.base.NativeRuntime 加载so
     *
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws ClassNotFoundException
     */
    private static void loadFromNativeRuntime() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // The class is looked up by name, so this file does not depend on NativeRuntime at compile
        // time. If the class is absent, this throws ClassNotFoundException and the caller falls
        // back.
        Class<?> nativeRunTimeClz = Class.forName("com.baidu.platform.base.NativeRuntime");
        Method createMthod = nativeRunTimeClz.getDeclaredMethod("create");
        // create is invoked as a static method, so the null receiver is intended. Its result is
        // the receiver for loadLibrary.
        Object runtime = createMthod.invoke(null);
        Method loadLibrary = nativeRunTimeClz.getDeclaredMethod("loadLibrary", String.class);
        loadLibrary.invoke(runtime, "bdspilaec");
    }


}
