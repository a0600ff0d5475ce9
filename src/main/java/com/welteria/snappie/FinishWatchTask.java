/*
 * Ends a watch session from the timer's thread. It clears the running flag at once, so
 * GestureReceiver stops sending snaps, and then posts finish to the UI thread, where the activity
 * must be finished.
 */
package com.welteria.snappie;

import java.util.TimerTask;

/**
 * Run once by the watch screen's timer: the screen stops sending gestures and finishes on the UI
 * thread.
 */
class FinishWatchTask extends TimerTask {
    final SnappieWatchActivity activity;

    FinishWatchTask(SnappieWatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.running = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
