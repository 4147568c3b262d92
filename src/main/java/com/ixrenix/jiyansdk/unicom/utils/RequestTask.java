/*
 * Runs a Task on a new thread and calls its timeout() if go() has not returned within ten seconds.
 * A Wrapper for each call holds the task and its timer, and whichever of the worker thread or the
 * timer first clears wrapper.task under the class lock owns the outcome. The Completion passed to
 * go() lets the task report its result once. When the timer wins it marks the Completion used so a
 * late report is dropped, and if the task already reported, timeout() is skipped.
 */
package com.ixrenix.jiyansdk.unicom.utils;

import java.util.Timer;
import java.util.TimerTask;

public class RequestTask {

    public interface Task {
        void go(Completion completion);

        void timeout();
    }

    public static class Completion {

        /**
         * Static, so this single lock serializes completionIfAvailable and markUnavailable across
         * every Completion.
         */
        private static final Object lockTag = new Object();

        public interface Available {
            void go();
        }

        private boolean isAvailable = true;

        public void completionIfAvailable(Available available) {
            synchronized (lockTag) {
                if (!isAvailable) {
                    return;
                }
                // The callback runs under the lock before the flag flips, so a timer firing
                // meanwhile waits and then finds the Completion used.
                available.go();
                isAvailable = false;
            }
        }

        boolean markUnavailable() {
            synchronized (lockTag) {
                if (!isAvailable) {
                    return false;
                }
                isAvailable = false;
                return true;
            }
        }
    }

    private static class Wrapper {
        Task task = null;
        Timer timer = null;

        Wrapper(Task task) {
            this.task = task;
        }
    }

    private static final Object lockTag = new Object();

    public static void start(Task task) {
        final Wrapper wrapper = new Wrapper(task);
        final Completion completion = new Completion();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Task currentTask;
                synchronized (lockTag) {
                    if (wrapper.task == null) {
                        return;
                    }
                    currentTask = wrapper.task;
                }
                currentTask.go(completion);
                // Once go returns, the task is cleared and the timer cancelled, so timeout can
                // only fire while go is still running.
                synchronized (lockTag) {
                    wrapper.task = null;
                    if (wrapper.timer != null) {
                        wrapper.timer.cancel();
                        wrapper.timer = null;
                    }
                }
            }
        }).start();

        // Each start() has its own timer, so one run cannot cancel another's.
        wrapper.timer = new Timer();
        wrapper.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Task currentTask = null;
                synchronized (lockTag) {
                    // Null if the worker already finished, in which case this tick only cancels
                    // the timer.
                    if (wrapper.task != null) {
                        currentTask = wrapper.task;
                        wrapper.task = null;
                        if (!completion.markUnavailable()) {
                            currentTask = null;
                        }
                    }
                    if (wrapper.timer != null) {
                        wrapper.timer.cancel();
                        wrapper.timer = null;
                    }
                }
                if (currentTask != null) {
                    currentTask.timeout();
                }
            }
        }, 10 * 1000);
    }
}
