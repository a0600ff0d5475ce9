/*
 * Receives Wear messages from the phone on one fixed path and turns them into local actions on the
 * watch. A start or first-run value launches SnappieWatchActivity with a numeric start type and
 * then sends a keep-alive local broadcast. A stop value sends a stop local broadcast instead, and
 * any other value on that path throws.
 */
package com.welteria.snappie;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class MessageReceiverService extends WearableListenerService {

    private final String logTag = "MessageReceiverService";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        final String path = messageEvent.getPath();
        // The payload bytes are decoded with the platform default charset before being compared
        // against the command strings.
        String value = new String(messageEvent.getData());
        Log.println(Log.DEBUG, this.logTag, "WLS: got message with path:" + path + " with value :" + value);

        // Messages on any other path are only logged by the line above and are otherwise ignored.
        if ("com.welteria.snappie.SNAPPIE/TO_WATCH".equals(path)) {
            if ("START_SENSORS".equals(value) || "com.welteria.snappie.FIRST_RUN".equals(value)) {
                Log.d(this.logTag, "MessageReceiverService: got start message:" + value);
                Intent intent = new Intent(this, SnappieWatchActivity.class);
                // This flag is required because the activity is started from a service context
                // rather than from another activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Start type 1 marks a sensor start and 2 a first run; SnappieWatchActivity reads
                // 0 when this extra is absent.
                int startMessageType = 0;
                if ("START_SENSORS".equals(value))
                {
                    startMessageType = 1;
                }
                else
                {
                    startMessageType = 2;
                }
                intent.putExtra("com.welteria.snappie.PHONE_TRIGGERED", startMessageType);
                Log.d(this.logTag, "About to start activity with startMessageType:" + startMessageType);
                startActivity(intent);
                Intent localIntent = new Intent("com.welteria.snappie.KEEP_ACTIVITY_ALIVE_MSG");
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            } else if ("STOP_SENSORS".equals(value)) {
                Log.d(this.logTag, "MessageReceiverService: got stop message");
                Intent localIntent = new Intent("com.welteria.snappie.STOP_ACTIVITY_MSG");
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            } else {
                throw new IllegalStateException("Unknown message sent from SnapSnap phone app");
            }

        }
    }
}
