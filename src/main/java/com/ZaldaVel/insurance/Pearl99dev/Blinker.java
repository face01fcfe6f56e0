package com.ZaldaVel.insurance.Pearl99dev;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start() and stop().
 */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {

            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    /**
     * A second start() while running changes nothing.
     */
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
