/*
 * Repeats a task on the main looper every 500 ms. start posts the first run at once, each run
 * posts the next one, and stop removes the pending run.
 */
package com.elvenix.GeorgesWassouf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens use it
 * to blink the elapsed time while playback is paused.
 */
public class Blinker {
    private static final int BLINK_EVERY_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next run is scheduled only after the task returns, so the period is 500 ms plus
            // the task's own time.
            handler.postDelayed(this, BLINK_EVERY_MILLISECS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a second start does not blink twice as fast. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
