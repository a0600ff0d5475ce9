/*
 * Links the phone side to a paired watch, turning messages on the TO_PHONE path into local
 * FROM_WATCH_CONNECTOR or DISMISS_TUTORIAL broadcasts. The constructor builds apiClient with this
 * handler passed in. a(Bundle) then passes this to o.b.a and hands node lookup to
 * NodesFoundCallback, which stores watchNode and either starts the repeating first-run task or
 * sets startPending and sends START_SENSORS. Those fields are shared with that callback and its
 * timer tasks, so the message branches clear startPending or stop the timer the callback created.
 * stopSensors passes this to o.b.b before anything else.
 */
package com.welteria.snappie;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;

import java.util.Timer;
import java.util.TimerTask;

public class WatchConnectionHandler implements com.google.android.gms.common.api.h,
        com.google.android.gms.wearable.h {

    /**
     * Null until NodesFoundCallback stores the first listed node, and reset to null by a(int);
     * stopSensors only sends STOP_SENSORS while it is non-null.
     */
    com.google.android.gms.wearable.k watchNode = null;

    /**
     * Created, together with firstRunTask, only by NodesFoundCallback on the first-run path; the
     * FIRST_RUN_ACK branch cancels both.
     */
    Timer firstRunTimer ;
    TimerTask firstRunTask ;

    boolean suppressAutoStart = false;
    /**
     * Set true by NodesFoundCallback just before it sends START_SENSORS; the START_SENSORS_ACK
     * branch clears it, and StartAckTimeoutTask broadcasts NO_START_ACK_MSG after 3000 ms only if
     * it is still true.
     */
    boolean startPending = false;

    Context context;
    com.google.android.gms.common.api.f apiClient;

    public WatchConnectionHandler(Context context,
                                  boolean suppress){
        super();
        this.context = context;
        suppressAutoStart = suppress;
        apiClient = new com.google.android.gms.common.api.g(this.context)
                .a(com.google.android.gms.wearable.o.f)
                .a(this)
                .b();
    }

    public void startSensors(){

        // Only this branch sends START_SENSORS from here, and it does not set startPending, so no
        // ack timeout runs for it.
        if ( apiClient.c() ){

            Log.println(Log.DEBUG, "WatchConnectionHandler", "onStart -- already connected with watch -- sending start");

            com.google.android.gms.wearable.o.b.a(apiClient, watchNode.a(),
                    "com.welteria.snappie.SNAPPIE/TO_WATCH", "START_SENSORS".getBytes());
        }
        else {
            Log.println(Log.DEBUG, "WatchConnectionHandler", "in connect -- NOT connected with watch, connecting");
            apiClient.a();
        }

    }

    @Override
    public void a(int i) {
        Log.println(Log.DEBUG, "WatchConnectionHandler", "Connection suspended because of : "+i);

        watchNode = null;
    }

    @Override
    public void a(Bundle bundle) {
        Log.println(Log.DEBUG,"WatchConnectionHandler", "Connected to Google Api Service...finding connected nodes");
        com.google.android.gms.wearable.o.b.a(apiClient, this);

        com.google.android.gms.wearable.o.c.a(apiClient).a(new NodesFoundCallback(this));
    }

    @Override
    public void a(MessageEvent event) {
        String path = event.getPath();
        // Decoded with the platform default charset; each branch below needs the whole payload to
        // match exactly.
        String text = new String(event.getData());
        Log.println(Log.DEBUG, "WatchConnectionHandler","WLS: got message with path:"+path+" with value :"+text);

        if( "com.welteria.snappie.SNAPPIE/TO_PHONE".equals(path) ){
            if( "SNAP_DETECTED".equals(text)){
                Intent intent = new Intent("com.welteria.snappie.FROM_WATCH_CONNECTOR");
                intent.putExtra("com.welteria.snappie.WATCH_COMMAND", "com.welteria.snappie.GOT_SNAP_MESSAGE");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            else if( "START_SENSORS_ACK".equals(text)){
                Log.d("WatchConnectionHandler", "Received START_MSG_ACK message");
                startPending = false;
                Intent intent = new Intent("com.welteria.snappie.FROM_WATCH_CONNECTOR");
                intent.putExtra("com.welteria.snappie.WATCH_COMMAND", "com.welteria.snappie.GOT_START_ACK_MSG");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            else if( "com.welteria.snappie.FIRST_RUN_ACK".equals(text)){
                Log.d("WatchConnectionHandler", "Received SNAPPIE_FIRST_RUN_ACK message ");

                // They've dismissed the tutorial -- stop the timer
                firstRunTask.cancel();
                firstRunTimer.cancel();
                firstRunTimer.purge();

                // send a local broadcast to dismiss the tutorial
                Intent i = new Intent("com.welteria.snappie.DISMISS_TUTORIAL");
                i.putExtra("com.welteria.snappie.DISMISS_TUTORIAL_KEY", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);

                // set our global variable in shared preferences
                SharedPreferences.Editor editor =
                        context.getSharedPreferences("com.welteria.snappie.SHARED_PREFS_PHONE", Context.MODE_PRIVATE)
                                .edit();

                editor.putBoolean("com.welteria.snappie.WATCH_HAS_RUN", true);

                // commit writes synchronously, so the next NodesFoundCallback run reads
                // WATCH_HAS_RUN as true and sends START_SENSORS instead of starting the first-run
                // task.
                editor.commit();

            }
        }
    }

    public void stopSensors(boolean stopWatch){

        // remove first, so we can't get a start_ack back again
        com.google.android.gms.wearable.o.b.b(apiClient, this);

        // send stop message -- the onStopSent callback will disconnect from the apiClient
        if( watchNode != null ) {
            // With stopWatch, apiClient.b() runs in StopSensorsCallback after the send result
            // arrives; with stopWatch false, or with no node, it is called straight away.
            if ( stopWatch ) {
                Log.d("WatchConnectionHandler", "Sending stop message to watch");
                com.google.android.gms.wearable.o.b.a(apiClient, watchNode.a(),
                        "com.welteria.snappie.SNAPPIE/TO_WATCH", "STOP_SENSORS".getBytes()).a(new StopSensorsCallback(this));
            }
            else
                apiClient.b();
        }
        else
            apiClient.b();
    }

}
