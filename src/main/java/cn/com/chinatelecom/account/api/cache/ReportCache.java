/*
 * Keeps report entries in memory, one per authMark, fills them with results and log text, and
 * uploads them in batches through LogUploader. getEntry creates entries on demand, and
 * recordResult and updateEntry fill them. finishEntry or queueEntry then ends an entry: the first
 * keeps it as currentEntry, while the second moves it into flushQueue and schedules one flush 8
 * seconds later. All static state is guarded by the ReportCache class lock, and the upload itself
 * runs outside that lock on a Timer thread.
 */
package cn.com.chinatelecom.account.api.cache;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.ApiContext;
import cn.com.chinatelecom.account.report.LogUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ReportCache {
    /**
     * Open entries keyed by authMark; an entry is removed from here once it is finished or queued.
     */
    private static Map<String, CacheEntry> entryMap = new HashMap<String, CacheEntry>();
    /**
     * Ended entries waiting for the delayed flush; updateEntry can still append to them until
     * flush clears the list.
     */
    private static List<CacheEntry> flushQueue = new ArrayList<CacheEntry>();
    /**
     * 1 while a flush timer is pending and 0 otherwise, so a burst of queueEntry calls starts only
     * one timer.
     */
    private static int flushScheduled = 0;

    /**
     * Last entry ended by finishEntry; it joins the next flush, and a later finishEntry before
     * that flush replaces it.
     */
    private static CacheEntry currentEntry = null;

    /**
     * Repeated calls with the same mark share one stored entry. If anything throws, a fresh entry
     * that is not stored is returned, so whatever is written to it never reaches an upload.
     */
    public static synchronized CacheEntry getEntry(String authMark) {
        try {
            CacheEntry entry = null;
            if (entryMap.containsKey(authMark)) {
                entry = entryMap.get(authMark);
            }

            if (entry == null) {
                entry = new CacheEntry(authMark);
                entryMap.put(authMark, entry);
            }

            return entry;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new CacheEntry(authMark);
    }

    /**
     * Schedules nothing itself; the entry waits as currentEntry until a flush started by
     * queueEntry picks it up.
     */
    public static synchronized void finishEntry(String authMark) {
        try {
            if (entryMap.containsKey(authMark)) {
                currentEntry = entryMap.get(authMark);
                currentEntry.markEnd();
                entryMap.remove(authMark);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * An open entry gets only opResp. A queued entry first gets sdkResp with its "data" field
     * removed, then opResp. Marks found in neither place are ignored, and an sdkResp that is not
     * JSON ends the loop through the catch.
     */
    public static synchronized void updateEntry(String authMark, String sdkResp, String opResp) {
        try {
            if (entryMap.containsKey(authMark)) {
                CacheEntry entry = entryMap.get(authMark);
                entry.appendLog(opResp);
            } else if (flushQueue.size() > 0) {
                //在发送队列里查找
                for (CacheEntry entry : flushQueue) {
                    if (entry.getAuthMark() != null && entry.getAuthMark().equals(authMark)) {
                        JSONObject resObj = new JSONObject(sdkResp);
                        resObj.remove("data");
                        entry.appendLog(resObj.toString());
                        entry.appendLog(opResp);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void queueEntry(String authMark) {
        try {
            synchronized (ReportCache.class) {
                if (entryMap.containsKey(authMark)) {
                    CacheEntry entry = entryMap.get(authMark);
                    entry.markEnd();
                    flushQueue.add(entry);
                    entryMap.remove(authMark);
                }


                // A timer is already pending; the entry just queued goes out with that flush.
                if (flushScheduled == 1) {
                    return;
                }
                if (flushQueue.isEmpty()) {
                    return;
                }
                // Set under the lock before the timer exists, so a concurrent caller returns early
                // instead of scheduling a second flush.
                flushScheduled = 1;
            }

            // Queued entries are sent together after a delay
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    flush(ApiContext.appContext);
                }
            };

            Timer t = new Timer();
            // Fires once, 8000 ms from now, on the Timer's own thread.
            t.schedule(task, 8000L);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Reports are copied and the state is reset under the lock, and the upload happens after it is
     * released, so the other methods are not held up by the network call.
     */
    private static void flush(Context ctx) {
        if (ctx == null) return;
        try {
            ArrayList<String> reports = new ArrayList<String>();
            synchronized (ReportCache.class) {
                if (currentEntry != null) {
                    reports.add(currentEntry.toString());
                    currentEntry = null;
                }
                for (CacheEntry item : flushQueue) {
                    reports.add(item.toString());
                }
                // Reset here so the next queueEntry schedules a new timer.
                flushScheduled = 0;
                flushQueue.clear();
            }
            if (reports.isEmpty()) {
                return;
            }
            LogUploader.uploadList(ctx, reports);
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * resultCall is read as JSON with an int "result" and an optional "msg". An empty string,
     * invalid JSON or a missing "result" leaves result at -1, which counts as failure. Example:
     * {"result":0,"msg":"ok"} stores 0 and "ok" only, while {"result":80000} also stores sdkResp
     * as the error detail.
     */
    public static void recordResult(String authMark, String resultCall, String sdkResp) {
        int result = -1;
        String msg = "";

        try {
            if (!TextUtils.isEmpty(resultCall)) {
                JSONObject resObj = new JSONObject(resultCall);
                result = resObj.getInt("result");
                msg = resObj.optString("msg");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (result == 0) { //成功的
            getEntry(authMark).setResult(result).setMessage(msg);
        } else {
            getEntry(authMark).setResult(result).setMessage(msg).setErrorDetail(sdkResp);
        }
    }


    /**
     * Sends one text at once, bypassing the cache and its delay.
     */
    public static void upload(Context ctx, String result) {
        LogUploader.uploadText(ctx, result);
    }

}
