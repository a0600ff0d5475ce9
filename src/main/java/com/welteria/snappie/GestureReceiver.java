/*
 * Forwards gesture broadcasts to the phone link, but only the SNAP type and only while running is
 * true. WatchLayoutListener sets that flag once the layout is in place, and FinishWatchTask clears
 * it.
 */
package com.welteria.snappie;

import android.content.BroadcastReceiver;

/**
 * Sends a snap that SensorService detected to the phone, while the watch screen runs. Other
 * gesture types are not sent.
 */
class GestureReceiver extends BroadcastReceiver {
    final SnappieWatchActivity activity;

    GestureReceiver(SnappieWatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        String type = intent.getStringExtra("watch.nudge.gesturelibrary.GESTURE_TYPE");
        // The constant comes first, so a broadcast without the type extra, where getStringExtra
        // gives null, is simply ignored.
        if (activity.running && "watch.nudge.gesturelibrary.SNAP".equals(type)) {
            activity.tracker.sendSnap();
        }
    }
}
