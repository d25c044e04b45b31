/*
 * Repeats a task by reposting one Runnable to a Handler. The running flag stops start from posting
 * twice, and it makes a tick already taken from the queue do nothing after stop.
 */
package com.dj.hotdisco;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start() and stop(); the screens use
 * it to blink the current time while paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    /**
     * Bound to the Looper of the thread that constructs the timer, so it must be built on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
