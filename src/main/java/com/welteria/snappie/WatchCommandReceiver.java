/*
 * Acts on commands that reach the camera screen by local broadcast, read from the
 * WATCH_COMMAND_KEY extra. No peers closes the screen with a toast, a missing start ack shows a
 * prompt, a start ack is only reported, and a snap takes a picture and counts it in shared
 * preferences. Null, empty and unknown commands do nothing.
 */
package com.welteria.snappie;

import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

class WatchCommandReceiver extends BroadcastReceiver {
    final SnappieMainActivity activity;

    WatchCommandReceiver(SnappieMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        // Get extra data included in the Intent
        String command = intent.getStringExtra(SnappieMainActivity.WATCH_COMMAND_KEY);
        if ((command != null) && !command.equals("")) {
            if (command.equals(SnappieMainActivity.NO_PEERS_FOUND_CMD)) {
                Toast.makeText(activity, "Not connected to a wearable. Please connect and retry", Toast.LENGTH_LONG).show();
                activity.finish();
            } else if (command.equals(SnappieMainActivity.NO_START_ACK_MSG_CMD)) {
                activity.runOnUiThread(new StartPromptRunnable(this));
            } else if (command.equals(SnappieMainActivity.GOT_START_ACK_MSG_CMD)) {
                activity.analytics.a("Received-Watch-Ack", new JSONObject());
                return;
            } else if (command.equals(SnappieMainActivity.GOT_SNAP_MESSAGE_CMD)) {
                // stopped is set in onStop just before the camera is released and nulled, so snaps
                // arriving while the screen is stopped are dropped.
                if (!activity.stopped) {
                    activity.analytics.a("Snap-Detected", new JSONObject());
                    activity.analytics.c().a("Snaps", 1.0);
                    Log.d("SnapSnapMainActivity", "Sending snap log to mixpanel 2.");
                    // No raw callback is given; the JPEG goes to PictureTakenCallback, which saves
                    // it.
                    activity.camera.takePicture(activity.shutterCallback, null, activity.pictureCallback);

                    // countSnaps is fixed in onCreate, so counting runs for the whole session: a
                    // session starting at 4 may reach 6, and the next onCreate, seeing more than
                    // 4, stops counting.
                    if (activity.countSnaps) {
                        SharedPreferences prefs = activity.getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, android.content.Context.MODE_PRIVATE);
                        int snapCount = prefs.getInt(SnappieMainActivity.SNAP_COUNT_KEY, 0);
                        snapCount++;
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt(SnappieMainActivity.SNAP_COUNT_KEY, snapCount);
                        edit.commit();
                    }
                }
            }
        }
    }
}
