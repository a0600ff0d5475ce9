/*
 * Scheduled by NodesFoundCallback every 1000 ms; each run passes the handler's apiClient,
 * watchNode.a(), the TO_WATCH path and the FIRST_RUN bytes to o.b.a, until a FIRST_RUN_ACK message
 * cancels the timer.
 */
package com.welteria.snappie;

import android.util.Log;

import java.util.TimerTask;

class FirstRunTask extends TimerTask {

    final NodesFoundCallback callback;

    FirstRunTask(final NodesFoundCallback callback){
        super();
        this.callback = callback;
    }

    @Override
    public void run() {
        Log.d("WatchConnectionHandler", "Sending first_run message to watch");
        com.google.android.gms.wearable.o.b.a(callback.handler.apiClient, callback.handler.watchNode.a(),
                "com.welteria.snappie.SNAPPIE/TO_WATCH", "com.welteria.snappie.FIRST_RUN".getBytes());

    }
}
