/*
 * Repeats an action on the main thread through a Handler, rescheduling itself after each run.
 */
package com.valleno.ftr;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again, every interval, while running is set. The owner posts runnable
 * and sets running to start, and removes it and clears running to stop.
 */
public final class TitleBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long interval = 500;
    boolean running;

    public TitleBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // running is checked after the action, so clearing it, even inside the action,
                // stops the next repeat; interval is read anew each time.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
