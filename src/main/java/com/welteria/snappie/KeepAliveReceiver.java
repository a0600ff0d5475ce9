/*
 * Cancels the delayed finish that StopActivityReceiver scheduled, through the timer and task
 * fields that the receivers share on the activity.
 */
package com.welteria.snappie;

import android.content.BroadcastReceiver;

/**
 * A new start from the phone cancels the pending end of the watch screen, so a phone that stops and
 * starts again keeps one watch session.
 */
class KeepAliveReceiver extends BroadcastReceiver {
    final SnappieWatchActivity activity;

    KeepAliveReceiver(SnappieWatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        // A null timer means no stop is pending, so a keep-alive alone does nothing. Both fields
        // are nulled so that the next stop's null check schedules a fresh timer.
        if (activity.timer != null) {
            activity.timerTask.cancel();
            activity.timer.cancel();
            activity.timer = null;
            activity.timerTask = null;
        }
    }
}
