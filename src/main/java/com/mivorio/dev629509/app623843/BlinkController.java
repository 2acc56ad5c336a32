package com.mivorio.dev629509.app623843;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle on the main thread at a fixed interval until stopped; the screens blink their
 * current-time view with it while paused.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            toggle.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable toggle) {
        this.toggle = toggle;
    }

    /** Starts toggling now; a running blink starts over. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
