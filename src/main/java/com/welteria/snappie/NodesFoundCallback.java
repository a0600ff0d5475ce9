package com.welteria.snappie;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles the node list from the lookup in a(Bundle). An empty list broadcasts NO_PEERS_FOUND.
 * Otherwise the first node is stored and, unless autostart is suppressed, either the first-run
 * loop or a start message follows.
 */
class NodesFoundCallback implements com.google.android.gms.common.api.n {

    final WatchConnectionHandler handler;

    NodesFoundCallback(final WatchConnectionHandler handler){
        super();
        this.handler = handler;
    }

    @Override
    public void a(com.google.android.gms.common.api.m result) {
        onNodesFound((com.google.android.gms.wearable.m) result);
    }

        public void onNodesFound(com.google.android.gms.wearable.m stat){

            List nodes = stat.b();

            if (nodes.size() < 1) {
                // no connected peers
                // open up the pane to say that we can't find a watch
                Intent localIntent = new Intent("com.welteria.snappie.FROM_WATCH_CONNECTOR");
                localIntent.putExtra("com.welteria.snappie.WATCH_COMMAND", "com.welteria.snappie.NO_PEERS_FOUND");
                LocalBroadcastManager.getInstance(handler.context).sendBroadcast(localIntent);

            }
            else {
                // store the first connected node we see
                handler.watchNode = (com.google.android.gms.wearable.k) nodes.get(0);
                Log.println(Log.DEBUG, "WatchConnectionHandler", "Callback: found connected node:" + handler.watchNode.a());

                // get shared preferences to see if they've run before
                boolean hasRun = handler.context.getSharedPreferences("com.welteria.snappie.SHARED_PREFS_PHONE",
                        Context.MODE_PRIVATE).
                        getBoolean("com.welteria.snappie.WATCH_HAS_RUN", false);

                if (!handler.suppressAutoStart) {
                    // no point sending any messages if we suppress autostart
                    if (!hasRun) {
                        // they haven't run before
                        // keep sending the first-run message every second until the watch acknowledges it;
                        // the ack dismisses the tutorial with a local broadcast.
                        handler.firstRunTask = new FirstRunTask(this);
                        handler.firstRunTimer = new Timer();
                        // First send after 1 ms, then every 1000 ms. Fixed-rate keeps sends on a
                        // one-second grid from the start even if one runs late.
                        handler.firstRunTimer.scheduleAtFixedRate(handler.firstRunTask, 1, 1000);
                    }
                    else {
                        // they have run before, start the sensors
                        // set the pending flag and schedule a task to
                        // fire off a broadcast if we don't get the ack in 3 seconds
                        handler.startPending = true;
                        Log.println(Log.DEBUG, "WatchConnectionHandler", "Start Sent message to peer after connecting");
                        Log.d("WatchConnectionHandler", "Sending start message to watch");
                        com.google.android.gms.wearable.o.b.a(handler.apiClient, handler.watchNode.a(),
                                "com.welteria.snappie.SNAPPIE/TO_WATCH", "START_SENSORS".getBytes());

                        TimerTask timeout = new StartAckTimeoutTask(this);
                        Timer timer = new Timer();
                        timer.schedule(timeout, 3000);
                    }
                }
            }
        }
    }
