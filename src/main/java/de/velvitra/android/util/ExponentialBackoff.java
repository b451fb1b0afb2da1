package de.velvitra.android.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Delay after consecutive errors, in seconds: 0 without errors, then 1, 2, 4, … up to MAX_DELAY.
 * With an action, each error schedules the action on the main thread after the delay; success and
 * cancel drop a pending run.
 */
public class ExponentialBackoff {
    private static final int MAX_DELAY = 60;
    private static final int MAX_SHIFT = 6;

    private final Runnable action;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scheduled = this::run;
    private int errors = 0;

    public ExponentialBackoff() {
        this(null);
    }

    public ExponentialBackoff(Runnable action) {
        this.action = action;
    }

    public void success() {
        errors = 0;
        cancel();
    }

    public void error() {
        errors++;
        if(action != null) {
            handler.removeCallbacks(scheduled);
            handler.postDelayed(scheduled, getDelay() * 1000L);
        }
    }

    public void cancel() {
        handler.removeCallbacks(scheduled);
    }

    public int getDelay() {
        if(errors == 0) return 0;
        return Math.min(MAX_DELAY, 1 << Math.min(errors - 1, MAX_SHIFT));
    }

    private void run() {
        action.run();
    }
}
