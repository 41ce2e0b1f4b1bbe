package com.lorvedex.bestlagureligiopick;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between {@link #start()} and {@link #stop()}. */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Read after the task so that a stop() called from inside the task ends the ticks;
            // removeCallbacks there would find no tick queued yet to remove.
            if (running) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; does nothing if they already run. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
