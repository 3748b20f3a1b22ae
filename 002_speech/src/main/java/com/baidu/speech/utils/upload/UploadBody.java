/*
 * Holds the client identity fields (cuid, pid, ver, pfm) and a list of per-request timing records,
 * and turns them into the JSON text that is uploaded. build only serializes pid, cuid, ver and the
 * JSON array passed in by the caller; the records added through addRequest are kept separately in
 * memory.
 */
package com.baidu.speech.utils.upload;

import com.baidu.speech.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadBody {
    private static final String TAG = "UploadBody";

    private String cuid;        // 客户标识
    private int pid;
    private String ver;
    private String pfm;         // 客户端平台
    /**
     * Starts empty. addRequest appends to it and clearRequest empties it.
     */
    private List<Request> requests = new ArrayList<Request>();


    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getPfm() {
        return pfm;
    }

    public void setPfm(String pfm) {
        this.pfm = pfm;
    }


    /**
     * Each call adds a new entry, even for an sn that is already in the list. errNo stays at its
     * default of 0.
     */
    public void addRequest(String sn, String time, long endFinalTime) {
        Request request = new Request();
        request.setSn(sn);
        request.setTime(time);
        request.setEndFinalTime(endFinalTime);
        requests.add(request);
    }

    public void clearRequest() {
        requests.clear();
    }

    /**
     *
     * 标示每一个请求，自己用来检查request的字段
     */
    public static class Request {
        private String time;
        private String sn;
        private int errNo;
        private long endFinalTime;

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public int getErrNo() {
            return errNo;
        }

        public void setErrNo(int errNo) {
            this.errNo = errNo;
        }

        public long getEndFinalTime() {
            return endFinalTime;
        }

        public void setEndFinalTime(long endFinalTime) {
            this.endFinalTime = endFinalTime;
        }
    }

    /**
     * The caller's array goes under the key "request". Any exception is logged and null is
     * returned, and the uploader treats null as an empty body and skips sending.
     */
    public String build(JSONArray jaRequest) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("pid", pid);
            jo.put("cuid", cuid);
            jo.put("ver", ver);

            jo.put("request", jaRequest);
            return jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage());
        }
        return null;
    }
}
