package com.privirix.android.channel.util;

import android.os.Handler;
import android.util.Log;

import java.util.Hashtable;

public class QCTimer {
  private static final String TAG = "QCTimer";
  /**
   * Keyed by timer name; at most one TimerObj per name, and registerTimer replaces any earlier
   * entry for that name.
   */
  private static Hashtable<String, TimerObj> timerMap = new Hashtable<>();
  private static class TimerObj {
    Runnable cb = null;
    Runnable resume = null;

    Handler timer = null;
    long timeUsed = 0;
    long loopBegin = 0;
    long interval = 0;
  }

  private QCTimer() {}

  /**
   * Repeating timer based on android Handler; each run invokes cb and schedules the next one.
   * @param name name
   * @param interval timer interval in milliseconds
   * @param runAtOnce start the timer now; otherwise it waits for resumeTimer
   * @param cb runnable
   */
  public static synchronized void registerTimer(final String name,
                                                final long interval,
                                                final boolean runAtOnce,
                                                final Runnable cb) {
    TimerObj timerObj = timerMap.get(name);
    // Cancels the pending run of an earlier timer with the same name before it is replaced, so two
    // loops never run under one name.
    if (timerObj != null && timerObj.timer != null && timerObj.resume != null) {
      if (timerObj.timer.hasCallbacks(timerObj.resume)) {
        Log.w(TAG, "Timer " + name + "had been registered, invalid and restart");
        timerObj.timer.removeCallbacks(timerObj.resume);
      }
    }

    /**
     * handler must invoked in UIThread
     */
    CtxUtil.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        TimerObj timerObj = new TimerObj();
        timerObj.interval = interval;
        timerObj.timeUsed = 0;
        timerObj.resume = new Runnable() {
          @Override
          public void run() {
            TimerObj timerObj = timerMap.get(name);
            if (timerObj == null) {
              return;
            }
            timerObj.cb.run();
            timerObj.loopBegin = System.currentTimeMillis();
            timerObj.timer.postDelayed(timerObj.resume, timerObj.interval);
          }
        };
        timerObj.cb = cb;
        timerObj.timer = new Handler();

        timerMap.put(name, timerObj);
        timerObj.loopBegin = System.currentTimeMillis();
        // Without runAtOnce nothing is posted, and loopBegin stays 0 until resumeTimer starts the
        // timer.
        if (runAtOnce) {
          timerObj.timer.postDelayed(timerObj.resume, interval);
        } else {
          timerObj.loopBegin = 0;
        }
      }
    });
  }

  /**
   * Pauses the timer and records the time already elapsed.
   * @param name
   */
  public static synchronized void pauseTimer(String name) {
    TimerObj timerObj = timerMap.get(name);
    if (timerObj == null) {
      return;
    }

    // Only a timer with a pending run is paused, so pausing twice does not add elapsed time twice.
    if (timerObj.resume != null && timerObj.timer.hasCallbacks(timerObj.resume)) {
      long current = System.currentTimeMillis();
      long timeUsed = current - timerObj.loopBegin;
      // An elapsed time of a full interval or more is replaced by 100 ms. Example: interval 1000
      // ms, paused 300 ms after loopBegin, gives timeUsed 300.
      if (timeUsed >= timerObj.interval) {
        timeUsed = 100;
      }
      // Time accumulates across several pause/resume cycles and resets only after a callback run
      // from the resumed loop.
      timerObj.timeUsed += timeUsed;
      timerObj.timer.removeCallbacks(timerObj.resume);
    }
  }

  /**
   * Resumes the timer, waiting only for the remaining part of the interval.
   * @param name
   */
  public static synchronized void resumeTimer(final String name) {
    TimerObj timerObj = timerMap.get(name);
    if (timerObj == null) {
      return;
    }

    if (timerObj.timer == null) {
      return;
    }

    timerObj.loopBegin = System.currentTimeMillis();

    // Drops any pending run so a resume never leaves two runs queued.
    if (timerObj.timer.hasCallbacks(timerObj.resume)) {
      timerObj.timer.removeCallbacks(timerObj.resume);
    }
    // The replacement runnable also clears timeUsed on each run, so a later pause counts only from
    // the last callback.
    timerObj.resume = new Runnable() {
      @Override
      public void run() {
        TimerObj timerObj = timerMap.get(name);
        if (timerObj == null) {
          return;
        }

        timerObj.cb.run();
        timerObj.loopBegin = System.currentTimeMillis();
        timerObj.timeUsed = 0;
        timerObj.timer.postDelayed(this, timerObj.interval);
      }
    };

    /**
     * remaining time = interval minus the time already used before the pause
     */
    long timeLeft = timerObj.interval - timerObj.timeUsed;
    // If the accumulated time has used up the interval, a whole interval is waited instead.
    // Example: interval 1000 ms, timeUsed 300 ms gives 700 ms.
    if (timeLeft <= 0) {
      timeLeft = timerObj.interval;
    }
    timerObj.timer.postDelayed(timerObj.resume, timeLeft);
  }

  /**
   * Cancels the timer.
   * @param name
   */
  public static synchronized void cancelTimer(String name) {
    TimerObj timerObj = timerMap.get(name);
    if (timerObj == null) {
      return;
    }

    // Removing the map entry also stops a run already queued: it finds no entry and returns
    // without rescheduling.
    if (timerObj.resume != null) {
      timerObj.timer.removeCallbacks(timerObj.resume);
    }

    timerMap.remove(name);
  }
}
