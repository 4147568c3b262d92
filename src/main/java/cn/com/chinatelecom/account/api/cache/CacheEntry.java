/*
 * Collects one gateway request's report (an id, start and end times, a result, a code, several
 * texts and a list of log lines) and renders it as one JSON text. Every mutator and toString are
 * synchronized on the entry, so lines and fields written from request threads are seen whole when
 * the text is built.
 */
package cn.com.chinatelecom.account.api.cache;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What ReportCache keeps of one request id; toString() is the text LogUploader sends.
 */
public class CacheEntry {
    private final String authMark;
    /**
     * Taken when the entry is built, so the span runs from creation to markEnd; endTime stays 0
     * until markEnd is called.
     */
    private final long startTime = System.currentTimeMillis();
    private long endTime;
    private final JSONArray logs = new JSONArray();
    /**
     * Stays -1 until setResult, so an unfinished request reports -1 while code defaults to 0.
     */
    private int result = -1;
    private int code;
    private String message;
    private String errorDetail;
    private String description;
    private String reportInfo;

    public CacheEntry(String authMark) {
        this.authMark = authMark;
    }

    public String getAuthMark() {
        return authMark;
    }

    public synchronized void markEnd() {
        endTime = System.currentTimeMillis();
    }

    public synchronized void appendLog(String log) {
        // Null lines are dropped rather than stored in the array.
        if (log != null) {
            logs.put(log);
        }
    }

    public synchronized CacheEntry setResult(int result) {
        this.result = result;
        return this;
    }

    public synchronized CacheEntry setCode(int code) {
        this.code = code;
        return this;
    }

    public synchronized CacheEntry setMessage(String message) {
        this.message = message;
        return this;
    }

    public synchronized CacheEntry setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
        return this;
    }

    public synchronized CacheEntry setDescription(String description) {
        this.description = description;
        return this;
    }

    public synchronized CacheEntry setReportInfo(String reportInfo) {
        this.reportInfo = reportInfo;
        return this;
    }

    @Override
    public synchronized String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("reqId", authMark);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            json.put("result", result);
            json.put("code", code);
            // putOpt skips null values, so unset texts become absent keys rather than JSON nulls;
            // logs is always present, as an empty array when no line was added.
            json.putOpt("message", message);
            json.putOpt("errorDetail", errorDetail);
            json.putOpt("description", description);
            json.putOpt("reportInfo", reportInfo);
            json.put("logs", logs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
