package com.welteria.snappie;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.TimerTask;

/**
 * One-shot check run 3000 ms after the start message from NodesFoundCallback. startSensors
 * schedules no such check, so its start has no timeout.
 */
class StartAckTimeoutTask extends TimerTask {
    final NodesFoundCallback callback;

    StartAckTimeoutTask(final NodesFoundCallback callback){
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        // a start_ack from the watch sets startPending to false,
        // so this only broadcasts if no ack arrived in time
        if( callback.handler.startPending ) {
            Intent localIntent = new Intent("com.welteria.snappie.FROM_WATCH_CONNECTOR");
            localIntent.putExtra("com.welteria.snappie.WATCH_COMMAND", "com.welteria.snappie.NO_START_ACK_MSG");
            LocalBroadcastManager.getInstance(callback.handler.context).sendBroadcast(localIntent);

        }
    }
}
