package com.evribex.bhapticsmanger;

import android.util.Log;

import com.evribex.commons.utils.LogUtils;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Self-rescheduling poller on a single thread. Each run schedules the next, so checks never
 * overlap.
 */
public class HapticTimer implements Runnable {
    /**
     * Integer division: 1000 / 25 = 40 ms, about 25 checks per second.
     */
    private static final int INTERVAL = 1000 / 25;
    private ScheduledThreadPoolExecutor exec;
    private Callback callback;
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * True while a run is already scheduled. This keeps a restart from queueing a second chain of
     * runs.
     */
    private AtomicBoolean waitingForNext = new AtomicBoolean(false);

    public static final String TAG = LogUtils.makeLogTag(HapticTimer.class);

    public HapticTimer(Callback cb) {
        this.callback = cb;
        this.exec = new ScheduledThreadPoolExecutor(1);
    }

    @Override
    public void run() {
        // After stop, the pending run ends the chain here instead of rescheduling, unless a
        // start() came in after the check and left the scheduling to this run.
        if (!this.isRunning.get()) {
            this.waitingForNext.set(false);
            if (!this.isRunning.get() || !this.waitingForNext.compareAndSet(false, true)) {
                return;
            }
        }

        this.callback.onCheck();
        this.waitingForNext.set(true);
        this.exec.schedule(this, INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void start() {
        // Two concurrent starts can both pass this check; only one of them schedules below.
        if (this.isRunning.get()) {
            return;
        }

        this.isRunning.set(true);
        Log.d(TAG, "HapticTimer start: " );
        // If stop() and start() both happen before the pending run fires, that run sees isRunning
        // true and carries on, so no new schedule is needed.
        if (!this.waitingForNext.compareAndSet(false, true)) {
            return;
        }

        this.exec.schedule(this, INTERVAL, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        Log.d(TAG, "HapticTimer stop: " );
        this.isRunning.set(false);
    }

    public interface Callback {
        void onCheck();
    }
}
