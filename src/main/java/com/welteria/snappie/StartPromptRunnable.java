/*
 * Shows a long toast asking the user to start the watch app; WatchCommandReceiver posts it to the
 * UI thread.
 */
package com.welteria.snappie;

import android.widget.Toast;

class StartPromptRunnable implements Runnable{
    final WatchCommandReceiver receiver;

    StartPromptRunnable(WatchCommandReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        Toast.makeText(receiver.activity, "Please start Snappie app on watch by saying \"OK Google Start SnapSnap\"", Toast.LENGTH_LONG).show();
    }
}
