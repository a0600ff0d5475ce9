/*
 * Sets the watch activity's running flag when its layout finishes inflating; until then
 * GestureReceiver drops every snap.
 */
package com.welteria.snappie;

import android.support.wearable.view.WatchViewStub;

/**
 * Marks the watch screen as running once its layout is in place, so that gestures go to the phone.
 */
class WatchLayoutListener implements WatchViewStub.OnLayoutInflatedListener {
    final SnappieWatchActivity activity;

    WatchLayoutListener(SnappieWatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutInflated(WatchViewStub stub) {
        activity.running = true;
    }
}
