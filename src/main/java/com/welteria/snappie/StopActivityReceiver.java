/*
 * Schedules the watch screen's finish on a new Timer when the phone stops. The task and timer are
 * left on the activity, where KeepAliveReceiver can cancel them.
 */
package com.welteria.snappie;

import android.content.BroadcastReceiver;

import java.util.Timer;

/**
 * Ends the watch screen STOP_DELAY_MS after the phone stops, unless a keep-alive comes first.
 */
class StopActivityReceiver extends BroadcastReceiver {
    static final long STOP_DELAY_MS = 2000;
    final SnappieWatchActivity activity;

    StopActivityReceiver(SnappieWatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        // Only one finish is pending at a time: a second stop within the delay neither adds a
        // timer nor restarts the 2000 ms.
        if (activity.timer == null) {
            activity.timerTask = new FinishWatchTask(activity);
            // A new Timer is made each time, as a cancelled java.util.Timer takes no more tasks.
            activity.timer = new Timer();
            activity.timer.schedule(activity.timerTask, STOP_DELAY_MS);
        }
    }
}
