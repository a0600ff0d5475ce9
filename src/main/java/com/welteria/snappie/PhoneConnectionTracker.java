/*
 * Holds the watch's connection to the phone. start and stop bracket the session, the connected
 * callback starts a node lookup, and the result callback stores the node and sends the one message
 * that answers how the watch screen was started. After that, sendSnap forwards each detected snap
 * to the stored node. A suspension clears the node, so snaps are dropped until a later connected
 * callback finds one again.
 */
package com.welteria.snappie;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import watch.nudge.gesturelibrary.SensorService;

/**
 * The watch's side of the link. Once connected it keeps the first node it finds and answers the
 * phone for the way the watch screen was started: 1 acks START_SENSORS, 2 acks FIRST_RUN and 0, a
 * start by the user on the watch, asks the phone to start its app. Snaps go to the phone on the
 * TO_PHONE path.
 */
class PhoneConnectionTracker implements com.google.android.gms.common.api.h,
        com.google.android.gms.common.api.n {

    final SnappieWatchActivity activity;
    /**
     * Takes the values 1, 2 or anything else, and chooses the message sent once a node is found.
     */
    final int startMessageType;
    /** Null until the node lookup finds one; nothing is sent before that. */
    com.google.android.gms.wearable.k phoneNode = null;
    com.google.android.gms.common.api.f apiClient;

    PhoneConnectionTracker(SnappieWatchActivity activity, int startMessageType) {
        this.activity = activity;
        this.startMessageType = startMessageType;
        apiClient = new com.google.android.gms.common.api.g(activity)
                .a(com.google.android.gms.wearable.o.f)
                .a(this)
                .b();
    }

    void start() {
        apiClient.a();
    }

    /** SensorService runs until this stops it. */
    void stop() {
        activity.stopService(new Intent(activity, SensorService.class));
        apiClient.b();
    }

    void sendSnap() {
        // Before a node is found, or after a suspension cleared it, the snap is dropped rather
        // than queued.
        if (phoneNode != null) {
            send("com.welteria.snappie.SNAPPIE/TO_PHONE", "SNAP_DETECTED");
        }
    }

    @Override
    public void a(Bundle bundle) {
        Log.d("PhoneConnectionTracker", "Connected...finding the phone");
        // This tracker is passed as the handler for the lookup's result, which arrives at the
        // result callback below.
        com.google.android.gms.wearable.o.c.a(apiClient).a(this);
    }

    @Override
    public void a(int i) {
        Log.d("PhoneConnectionTracker", "Connection suspended because of : " + i);
        // Clearing the node makes sendSnap drop snaps until a connected callback runs a new
        // lookup.
        phoneNode = null;
    }

    @Override
    public void a(com.google.android.gms.common.api.m result) {
        List nodes = ((com.google.android.gms.wearable.m) result).b();
        // With no node, nothing is sent, not even the start answer, and phoneNode keeps its value.
        if (nodes.size() < 1) {
            Log.d("PhoneConnectionTracker", "No phone connected");
            return;
        }
        // Only the first node is kept; with several nodes the rest are never messaged.
        phoneNode = (com.google.android.gms.wearable.k) nodes.get(0);
        if (startMessageType == 1) {
            send("com.welteria.snappie.SNAPPIE/TO_PHONE", "START_SENSORS_ACK");
        } else if (startMessageType == 2) {
            send("com.welteria.snappie.SNAPPIE/TO_PHONE", "com.welteria.snappie.FIRST_RUN_ACK");
        } else {
            // Every other value, 0 included, asks the phone to start its app, on the main
            // activity's start-app path rather than TO_PHONE.
            send(SnappieMainActivity.SNAPPIE_TO_PHONE_MSG_PATH_START_APP, SnappieMainActivity.START_APP);
        }
    }

    private void send(String path, String text) {
        Log.d("PhoneConnectionTracker", "Sending " + text + " to phone");
        // phoneNode must be set here, and both callers ensure it. The text goes as its bytes in
        // the platform's default charset.
        com.google.android.gms.wearable.o.b.a(apiClient, phoneNode.a(), path, text.getBytes());
    }
}
