/*
 * Keeps a single self-reposting tick on a main-thread Handler, gated by the running flag.
 */
package com.dorvavia.Disco.Radio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop. The stations use it
 * to make the elapsed time blink while playback is paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the task calls stop, this tick still reposts once, and the next tick ends the
            // chain here.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starts ticking, the first tick after one interval. Starting a running timer restarts it.
     */
    public void start() {
        // Removing the pending tick first keeps a restart from running two chains.
        handler.removeCallbacks(tick);
        running = true;
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
