package com.britero.HolaComoEstas;

import android.os.Handler;

/**
 * Runs a runnable again every interval while running is set; the owner posts task to start it.
 */
class Blinker {
    boolean running;
    final Handler handler = new Handler();
    long interval = 500;
    final Runnable task;

    Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    // Reschedules itself only while running is set. Clearing it lets the current
                    // run finish and posts nothing more.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
