/*
 * Repeating main-thread ticker built on a Handler that re-posts its wrapper task after each run.
 */
package com.evdenix.mamamooallsong;

import android.os.Handler;

/**
 * Runs a runnable every interval on the main thread while running is set. The caller posts task
 * and sets running; clearing running (or removing task from the handler) stops it.
 */
public class BlinkTimer {
    boolean running;
    /**
     * Created on the constructing thread, which must therefore have a Looper; the ticks run on
     * that thread.
     */
    Handler handler = new Handler();
    long interval = 500;
    Runnable task;

    public BlinkTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // running is checked after the callback, so a runnable can stop the timer from
                // inside its own run.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
