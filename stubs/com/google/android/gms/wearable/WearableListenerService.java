/*
 * Stand-in for the wearable listener service, part of the in-process device link in stubs/. The
 * link starts each such service of the app with a message in its intent; this turns the intent
 * back into a MessageEvent for onMessageReceived.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(o.EXTRA_PATH)) {
            onMessageReceived(new MessageEvent(intent.getStringExtra(o.EXTRA_PATH),
                    intent.getByteArrayExtra(o.EXTRA_DATA)));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, unlike the real service, which Play services binds to.
        return null;
    }
}
