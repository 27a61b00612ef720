package com.obratix.pikatansikatanlondo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle runnable every 500 ms on the main thread until stopped, e.g. to
 * blink the time label of a paused track.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts blinking; does nothing if already started.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /**
     * Stops blinking.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
