/*
 * Reads framed packets from a local socket on its own thread and turns them into MessageListener
 * callbacks. Each packet starts with an 8-byte header decoded into two ints, a type and a payload
 * length. Type 2 payloads carry an angle int, optionally followed by DCI floats, and type 300
 * payloads carry a package-index reply. The loop runs until setStart(false), end of stream, or an
 * IO error other than "Try again", and then drops the listener. ClientManager attaches its
 * listener and later reads the last DCI text through getDciResult.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.FileUtil;
import com.baidu.speech.utils.LogUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class InputThread extends Thread {
    private static final String TAG = "InputThread";

    /**
     * Starts true so the loop runs as soon as start() is called; a stop request is noticed after
     * the current blocking read returns.
     */
    private volatile boolean isThreadStart = true;

    private MessageListener messageListener;
    private DataInputStream dis = null;
    private String result;
    private byte[] buffer;

    /**
     * Written by the reading thread and read from others through getDciResult; it changes only
     * while DCI saving is on.
     */
    private String mDciResult = "";
    /**
     * Reused while the DCI length stays the same, so a listener that keeps the array sees it
     * overwritten by the next packet.
     */
    private byte[] dciBuffer = null;

    private static final int MSG_DIR_8MS_TYPE = 1;
    private static final int MSG_WAKEUP_DIR_TYPE = 2;
    private static final int MSG_SCANDATA_STATE_TYPE = 3;
    private static final int MSG_SEND_ONE_ONE_SHOT_TYPE = 4;
    private static final int MSG_SEND_WAKDIR_DIC_TYPE = 5;

    private static final int MSG_PKG_INDEX = 300;

    public void setStart(boolean isThreadStart) {
        this.isThreadStart = isThreadStart;
    }

    /**
     * 构造一个InputThread,输入流来源于LocalSocket
     *
     * @param ls
     */
    public InputThread(LocalSocket ls) {
        // Truncates the DCI log once per thread when saving is on, so each connection starts with
        // an empty file.
        if (ConfigUtil.saveDCIData) {
            clearOutFile();
        }

        this.setName("InputThread");
        try {
            dis = new DataInputStream(ls.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        buffer = new byte[256];
    }

    /**
     * 用于接受消息的回调
     *
     * @param messageListener
     */
    public void setListener(MessageListener messageListener) {
        Log.w(TAG, "setMessageListener" + messageListener);
        this.messageListener = messageListener;
    }

    public void run() {
        // Header: a type int followed by a payload-length int.
        byte[] packetsendLength = new byte[4 + 4];
        byte[] packet = null;

        while (isThreadStart) {
            try {
                Log.w(TAG, "read msg");
                // read may return fewer than 8 bytes; readFully below completes the header.
                int ret = dis.read(packetsendLength);

                // Checked right after the blocking read, so a stop request returns without parsing
                // the packet.
                if (!isThreadStart) {
                    Log.w(TAG, "run return");
                    return;
                }

                // -1 means the peer closed the stream and ends the loop; 0 waits 50 ms and reads
                // again.
                if (ret <= 0) {
                    Log.w(TAG, "read ret <= 0 : ret = " + ret);
                    if (ret < 0)
                        break;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (ret < packetsendLength.length) { // the rest of a header that came in pieces
                    dis.readFully(packetsendLength, ret, packetsendLength.length - ret);
                }
                int[] data = CFun.byteToIntArray(packetsendLength);

                final int packetType = data[0];
                final int packetLength = data[1];

                Log.i(TAG, "firstType=" + packetType + ",secondLen=" + packetLength);
                if (packetLength < 4) {
                    continue;
                }

                if (packetType == MSG_WAKEUP_DIR_TYPE) {
                    // Reallocated only when the payload length changes.
                    if (packet == null || packet.length != packetLength) {
                        packet = new byte[packetLength];
                    }

                    int ret2 = dis.read(packet);
                    if (ret2 > 0 && ret2 < packet.length) { // the rest of a packet that came in pieces
                        dis.readFully(packet, ret2, packet.length - ret2);
                    }
                    Log.w(TAG, "read ret2, ret2 = " + ret2);
                    if (ret2 <= 0)
                        continue;

                    // The first int of the payload is the signed angle.
                    final int[] ids = CFun.byteToIntArray(packet, 0, 4);

                    // Bytes after the first int are DCI floats. Example: a 20-byte payload gives
                    // 16 bytes, four floats; a 4-byte payload has no DCI and reports only the
                    // angle.
                    if (ConfigUtil.supportDCI && packet.length > 4) {
                        final int dciDataLength = packet.length - 4;
                        final float[] dataDCI = CFun.byteToFloatArray(packet, 4, dciDataLength);
                        if (ConfigUtil.saveDCIData) {
                            // 打印到日志文件
                            mDciResult = join(dataDCI, 0, dataDCI.length, ',');
                            if (!TextUtils.isEmpty(mDciResult)) {
                                saveOutFile(mDciResult.getBytes());
                            }
                            LogUtil.i(TAG, "mDciResult=" + mDciResult);
                        }
                        if (dciBuffer == null || dciBuffer.length != dciDataLength) {
                            dciBuffer = new byte[dciDataLength];
                        }
                        System.arraycopy(packet, 4, dciBuffer, 0, dciDataLength);
                        // The text passed along is the previous packet's (or empty) when DCI
                        // saving is off; only the byte copy is always fresh.
                        if (messageListener != null) {
                            messageListener.message(ClientManager.DIR_MSG_DCI, mDciResult, dciBuffer);
                        }
                    }

                    // Negative angles are shifted once by 360. Example: -90 becomes 270, while
                    // -400 (still -40 after shifting) and 500 both fall back to 270.
                    int angle = ids[0];
                    if (angle < 0) {
                        angle += 360;
                    }

                    if (angle < 0 || angle > 360) {
                        angle = 270;
                    }

                    result = String.valueOf(angle);
                    Log.w(TAG, "received msg:" + result + " length:" + ret);

                    // buffer is always 256 bytes, so only the listener null check decides whether
                    // the angle is sent.
                    if (this.buffer.length != 0 && messageListener != null) {
                        messageListener.message(ClientManager.DIR_MSG_ANGLE, result);
                    }
                } else if (packetType == ClientManager.REQ_MSG_GET_PKG_INDEX) {
                    // Unlike the angle packet, a new buffer is allocated for every reply.
                    byte[] pkgBuffer = new byte[packetLength];

                    int ret3 = dis.read(pkgBuffer);
                    if (ret3 > 0 && ret3 < pkgBuffer.length) { // the rest of a packet that came in pieces
                        dis.readFully(pkgBuffer, ret3, pkgBuffer.length - ret3);
                    }
                    Log.w(TAG, "read ret3, ret3 = " + ret3);
                    if (ret3 <= 0)
                        continue;
                    // 前四个字节为type 后面为汇报的数据
                    final byte[] indexByte = new byte[4];
                    System.arraycopy(pkgBuffer, 0, indexByte, 0, indexByte.length);
                    int[] indexAry = CFun.byteToIntArray(indexByte);
                    // The text starts after the index int and leaves out the final byte. Example:
                    // a 12-byte payload yields 7 characters from bytes 4–10, and a 4-byte payload
                    // yields an empty string.
                    String packageAndIndex = new String(pkgBuffer, 4, Math.max(0, pkgBuffer.length - 5));
                    LogUtil.i(TAG, "pkgIndexType=" + indexAry[0] + ", pkgIndexString=" + packageAndIndex);
                    if (messageListener != null) {
                        // Sent as the index type, a space, then the text.
                        messageListener.message(ClientManager.DIR_MSG_PKG, indexAry[0] + " " + packageAndIndex);
                    }
                }
            } catch (SocketTimeoutException e) {
                Log.w(TAG, "read catch SocketTimeoutException : " + e.getMessage());
            } catch (IOException e) {
                String msg = e.getMessage();
                Log.w(TAG, "read catch IOException : " + e.getMessage());
                // A "Try again" message is treated as a passing condition and retried; any other
                // IO error ends the loop.
                if (msg != null && msg.equals("Try again")) {
                    continue;
                }
                break;
            }
        }

        // Cleared so no callback reaches the manager after the loop stops.
        messageListener = null;
    }

    public String getDciResult() {
        return mDciResult;
    }

    /**
     * Joins a[start..end) with the separator; the builder size is only a starting capacity.
     */
    private String join(float[] a, int start, int end, char splitCharacter) {
        if (a == null)
            return "";
        StringBuilder sb = new StringBuilder(a.length * 3);
        for (int i = start; i < end; i++) {
            if (i > start)
                sb.append(splitCharacter);
            sb.append(a[i]);
        }
        return sb.toString();
    }

    /**
     * 保存结果到文本中
     *
     * @param contentToAppend
     */
    private void saveOutFile(byte[] contentToAppend) {
        // Each call opens the file in append mode, writes one CRLF-terminated line and closes it
        // again.
        FileUtil.createDir("/sdcard/baidu/audio-rd/");
        File outFile = new File("/sdcard/baidu/audio-rd/dci.log");
        if (outFile == null || outFile.equals(""))
            return;
        if (contentToAppend == null)
            return;
        OutputStream os = null;
        try {
            os = new FileOutputStream(outFile, true);
            os.write(contentToAppend);
            os.write("\r\n".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                os = null;
            }
        }
    }

    /**
     * 清空日志文件
     */
    private void clearOutFile() {
        // Opening without append truncates the file; the empty write adds nothing.
        File outFile = new File("/sdcard/baidu/audio-rd/dci.log");
        if (outFile == null || outFile.equals(""))
            return;
        OutputStream os = null;
        try {
            os = new FileOutputStream(outFile);
            os.write("".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                os = null;
            }
        }
    }

}
