/*
 * Hosts the watch-side session. On creation it reads the start type passed by
 * MessageReceiverService, starts a PhoneConnectionTracker with it and starts SensorService. It
 * then registers local receivers for the keep-alive, stop and gesture-detected actions, the last
 * of which SensorService sends. In onDestroy the tracker is stopped and the same three receiver
 * instances are unregistered, so the fields holding them must not be reassigned in between.
 */
package com.welteria.snappie;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.WatchViewStub;

import java.util.Timer;
import java.util.TimerTask;

import watch.nudge.gesturelibrary.SensorService;

/**
 * Watch screen that starts PhoneConnectionTracker and SensorService and reacts to three local broadcasts.
 */
public class SnappieWatchActivity extends Activity {
    boolean running = false;

    PhoneConnectionTracker tracker;
    Timer timer = null;
    TimerTask timerTask = null;
    private BroadcastReceiver keepAliveReceiver;
    private BroadcastReceiver stopReceiver;
    private BroadcastReceiver gestureReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent; MessageReceiverService sends 1 for a sensor
        // start and 2 for a first run.
        int startMessageType = intent.getIntExtra("com.welteria.snappie.PHONE_TRIGGERED", 0);
        tracker = new PhoneConnectionTracker(this, startMessageType);
        tracker.start();
        Intent intentService = new Intent(this, SensorService.class);
        // Calling startService on a service that is already running only delivers another
        // onStartCommand, so relaunching this activity does not create a second SensorService.
        startService(intentService);
        setContentView(R.layout.activity_empathy_watch);
        final WatchViewStub stub = findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchLayoutListener(this));
        keepAliveReceiver = new KeepAliveReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welteria.snappie.KEEP_ACTIVITY_ALIVE_MSG");
        LocalBroadcastManager.getInstance(this).registerReceiver(keepAliveReceiver, intentFilter);
        stopReceiver = new StopActivityReceiver(this);
        IntentFilter intentFilterStop = new IntentFilter();
        intentFilterStop.addAction("com.welteria.snappie.STOP_ACTIVITY_MSG");
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, intentFilterStop);

        // LocalBroadcastManager delivers only within this process, which works here because
        // SensorService sends the gesture action through the same manager.
        gestureReceiver = new GestureReceiver(this);
        IntentFilter intentFilterGesture = new IntentFilter();
        intentFilterGesture.addAction("watch.nudge.gesturelibrary.GESTURE_DETECTED");
        LocalBroadcastManager.getInstance(this).registerReceiver(gestureReceiver, intentFilterGesture);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tracker.stop();
        // Each receiver must be removed using the exact instance registered in onCreate; a new
        // instance would not match, and the old one would keep receiving broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(keepAliveReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gestureReceiver);
    }



}
