/*
 * Wraps the native speech bindings in dynamic proxies that log and serialize each call.
 * makeEasrJni and makeJni each build a handler that sums up the arguments as a short string and
 * finds the public method with the same name and parameter types on easrJni or easrNativeJni. It
 * logs before and after, and invokes that method with no receiver while holding the
 * EasrFactory.class lock, so calls through either proxy never overlap. With DEBUG_SAVE_PCM on,
 * both handlers share debugOut: WakeUpInitial opens the dump file, WakeUpDecode appends samples,
 * and any method whose name contains Free closes it.
 */
package com.baidu.speech.easr;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EasrFactory {

    /**
     * Returns a proxy for EasrJniInterface whose calls go to the same-named static methods of
     * easrJni, logged under the logger "jni_easr".
     */
    public static EasrJniInterface makeEasrJni() {
        InvocationHandler handler = new InvocationHandler() {
            // Log level per target method name; methods listed here log at WARNING and all others
            // fall back to INFO.
            HashMap<String, Level> levels = new HashMap<String, Level>();
            Logger logger = Logger.getLogger("jni_easr");

            {
                levels.put("bdeasrSetParam", Level.WARNING);
                levels.put("bdeasrSetSlot", Level.WARNING);
                levels.put("bdeasrInitial", Level.WARNING);
                levels.put("bdeasrBuildSlot", Level.WARNING);
                levels.put("bdeasrStartRecognition", Level.WARNING);
                levels.put("bdeasrStopRecognition", Level.WARNING);
                levels.put("bdeasrExit", Level.WARNING);
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // toString, hashCode and equals are the handler's own.
                if (Object.class == method.getDeclaringClass()) {
                    return method.invoke(this, args);
                }
                // The summary is built before the native call, so both log lines show the
                // arguments as they were on entry, not what the call wrote into output arrays.
                StringBuilder sb = new StringBuilder();
                if (null != args) {
                    for (Object arg : args) {
                        if (arg instanceof byte[]) {
                            byte[] bytes = (byte[]) arg;
                            sb.append("bytes-" + bytes.length);
                        } else if (arg instanceof short[]) {
                            short[] shorts = (short[]) arg;
                            sb.append("short-" + shorts.length);
                        } else if (arg instanceof int[]) {
                            // Only the first 20 values are printed; for example an int[25] appears
                            // as "int-25-[" followed by its first 20 values and "]".
                            int[] ints = (int[]) arg;
                            sb.append("int-" + ints.length);
                            sb.append("-");
                            sb.append(Arrays.toString(Arrays.copyOf(ints, Math.min(ints.length, 20))));
                        } else if (arg instanceof byte[][]) {
                            // Each row prints as UTF-8 text, or as "-" when its first ten bytes
                            // (or all of them, if fewer) are zero; a zero-length row also counts
                            // as "-".
                            byte[][] datas = (byte[][]) arg;
                            sb.append("[");
                            for (byte[] d : datas) {
                                boolean empty = true;
                                for (int i = 0; i < Math.min(10, d.length); i++) {
                                    if (d[i] != 0) {
                                        empty = false;
                                        break;
                                    }
                                }
                                if (empty) {
                                    sb.append("-,");
                                } else {
                                    // The whole row is decoded, so any zero padding after the text
                                    // is included in the log.
                                    String str = new String(d, "UTF-8");
                                    sb.append(str + ",");
                                }
                            }
                            sb.append("]");
                        } else if (arg instanceof String) {
                            sb.append("\"" + arg + "\"");
                        } else {
                            // Concatenating with "" turns a null argument into the text "null"
                            // instead of throwing.
                            sb.append(arg + "");
                        }
                        sb.append(", ");
                    }
                }
                // Removes the ", " left after the last argument; with no arguments nothing was
                // appended, so nothing is removed. For example, args (3, "a") give 3, "a".
                if (sb.length() > 2) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                // Throws NoSuchMethodException unless the target class declares a public method
                // with exactly this name and these parameter types; invoking it with a null
                // receiver further requires it to be static.
                Method target = easrJni.class.getMethod(method.getName(), method.getParameterTypes());
                Level level = levels.get(target.getName());
                if (null == level) {
                    level = Level.INFO;
                }
                // ret is still the empty string here, so the "calling" line ends with a bare
                // colon.
                Object ret = "";
                logger.log(level, "#" + Thread.currentThread().getId() + " easrJni calling " + target.getName() + "(" + sb + "):" + ret);
                synchronized (EasrFactory.class) {
                    // If the native method throws, the exception comes back wrapped in
                    // InvocationTargetException, the "called" line is skipped, and the proxy
                    // rethrows it as UndeclaredThrowableException because the interface methods
                    // declare no checked exceptions.
                    ret = target.invoke(null, args);
                }
                logger.log(level, "#" + Thread.currentThread().getId() + " easrJni called  " + target.getName() + "(" + sb + "):" + ret);

                if (DEBUG_SAVE_PCM && target.getName().contains("WakeUpInitial")) {
                    // Opens a new stream each time WakeUpInitial runs, replacing debugOut without
                    // closing the previous one.
                    debugOut = new DataOutputStream(new FileOutputStream("sdcard/wp.pcm"));
                }
                if (DEBUG_SAVE_PCM && target.getName().contains("WakeUpDecode")) {
                    // args[0] is the sample buffer and args[1] the count; the loop writes the
                    // first len samples, each as two bytes with the high byte first.
                    short[] data = (short[]) args[0];
                    Integer len = (Integer) args[1];
                    for (int i = 0; i < len; i++) {
                        debugOut.writeShort(data[i]);
                    }
                }
                if (DEBUG_SAVE_PCM && target.getName().contains("Free")) {
                    // debugOut stays non-null after closing, so a later WakeUpDecode with no new
                    // WakeUpInitial writes to a closed stream.
                    debugOut.close();
                }
                return ret;
            }
        };
        return (EasrJniInterface) Proxy.newProxyInstance(EasrNativeJniInterface.class.getClassLoader(),
                new Class[] { EasrJniInterface.class }, handler);
    }

    /**
     * Returns a proxy for EasrNativeJniInterface bound to the static methods of easrNativeJni;
     * only WakeUpDecode logs at WARNING.
     */
    public static EasrNativeJniInterface makeJni() {
        InvocationHandler handler = new InvocationHandler() {
            HashMap<String, Level> levels = new HashMap<String, Level>();
            Logger logger = Logger.getLogger("jni_easr");

            {
                levels.put("WakeUpDecode", Level.WARNING);
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (Object.class == method.getDeclaringClass()) {
                    return method.invoke(this, args);
                }
                StringBuilder sb = new StringBuilder();
                if (null != args) {
                    for (Object arg : args) {
                        if (arg instanceof byte[]) {
                            byte[] bytes = (byte[]) arg;
                            sb.append("bytes-" + bytes.length);
                        } else if (arg instanceof short[]) {
                            short[] shorts = (short[]) arg;
                            sb.append("short-" + shorts.length);
                        } else if (arg instanceof int[]) {
                            int[] ints = (int[]) arg;
                            sb.append("int-" + ints.length);
                            sb.append("-");
                            sb.append(Arrays.toString(Arrays.copyOf(ints, Math.min(ints.length, 20))));
                        } else if (arg instanceof byte[][]) {
                            byte[][] datas = (byte[][]) arg;
                            sb.append("[");
                            for (byte[] d : datas) {
                                boolean empty = true;
                                for (int i = 0; i < Math.min(10, d.length); i++) {
                                    if (d[i] != 0) {
                                        empty = false;
                                        break;
                                    }
                                }
                                if (empty) {
                                    sb.append("-,");
                                } else {
                                    String str = new String(d, "UTF-8");
                                    sb.append(str + ",");
                                }
                            }
                            sb.append("]");
                        } else if (arg instanceof String) {
                            sb.append("\"" + arg + "\"");
                        } else {
                            sb.append(arg + "");
                        }
                        sb.append(", ");
                    }
                }
                if (sb.length() > 2) {
                    sb.delete(sb.length() - 2, sb.length());
                }
                Method target = easrNativeJni.class.getMethod(method.getName(), method.getParameterTypes());
                Level level = levels.get(target.getName());
                if (null == level) {
                    level = Level.INFO;
                }

                Object ret = "";
                // Takes the easrNativeJni.class lock first and EasrFactory.class inside it, so
                // both log lines and the call run as one unit relative to other callers that lock
                // easrNativeJni.class.
                synchronized (easrNativeJni.class) {
                    logger.log(level, "#" + Thread.currentThread().getId() + " easrNativeJni calling " + target.getName() + "(" + sb + "):"
                            + ret);

                    synchronized (EasrFactory.class) {
                        ret = target.invoke(null, args);
                    }// end synchronized global lock

                    logger.log(level, "#" + Thread.currentThread().getId() + " easrNativeJni called  " + target.getName() + "(" + sb + "):"
                            + ret);
                }// end synchronized native lock

                if (DEBUG_SAVE_PCM && target.getName().contains("WakeUpInitial")) {
                    debugOut = new DataOutputStream(new FileOutputStream("sdcard/wp.pcm"));
                }
                if (DEBUG_SAVE_PCM && target.getName().contains("WakeUpDecode")) {
                    short[] data = (short[]) args[0];
                    Integer len = (Integer) args[1];
                    for (int i = 0; i < len; i++) {
                        debugOut.writeShort(data[i]);
                    }
                }
                if (DEBUG_SAVE_PCM && target.getName().contains("Free")) {
                    debugOut.close();
                }
                return ret;
            }
        };
        return (EasrNativeJniInterface) Proxy.newProxyInstance(EasrNativeJniInterface.class.getClassLoader(),
                new Class[] { EasrNativeJniInterface.class }, handler);

    }

    /**
     * Static and not final, so a single switch enables PCM dumping for both proxies at once.
     */
    static boolean DEBUG_SAVE_PCM = false;
    /**
     * Single stream shared by every handler instance; it stays null until a WakeUpInitial call is
     * made with DEBUG_SAVE_PCM on.
     */
    static DataOutputStream debugOut = null;
}
