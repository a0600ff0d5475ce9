/*
 * Acts as a gate before the camera screen. Once the stored watch-has-run flag is true, it forwards
 * straight to SnappieMainActivity and finishes. Otherwise it shows a full-screen tutorial, starts
 * the watch connector and listens for a local dismiss broadcast. TutorialDismissReceiver then
 * reveals dismissButton, and TutorialDoneListener uses startTime to report how long the tutorial
 * was open before it opens the camera screen.
 */
package com.welteria.snappie;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.mixpanel.android.mpmetrics.ad;

import java.util.Date;

import org.json.JSONObject;

public class TutorialActivity extends Activity {
    ad analytics;
    Date startTime;
    Button dismissButton;
    private WatchConnectionHandler watchConnector;
    private BroadcastReceiver commandReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, MODE_PRIVATE);
        boolean watchHasRun = prefs.getBoolean("com.welteria.snappie.WATCH_HAS_RUN", false);

        analytics = ad.a(this, "YOUR_MIXPANEL_TOKEN");

        if (watchHasRun) {
            // Started without the watch extra, so the camera screen treats this start as coming
            // from the phone.
            startActivity(new Intent(this, SnappieMainActivity.class));
            finish();
        } else {
            // Window features must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.tutorial_layout);
            ImageView tutorialImage = findViewById(R.id.tutorialImageView);
            // FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
            tutorialImage.setScaleType(ImageView.ScaleType.FIT_XY);
            dismissButton = findViewById(R.id.dismissTutorialBtn);
            dismissButton.setOnClickListener(new TutorialDoneListener(this));

            // Built with false for startedByWatch, unlike the camera screen, which passes its
            // launch extra.
            watchConnector = new WatchConnectionHandler(this, false);
            watchConnector.startSensors();
            analytics.a("Tutorial-Started", new JSONObject());

            startTime = new Date();

            commandReceiver = new TutorialDismissReceiver(this);
            // Create filter for the broadcast intent
            IntentFilter intentFilter = new IntentFilter();
            // Only broadcasts with this exact action reach TutorialDismissReceiver.
            intentFilter.addAction("com.welteria.snappie.DISMISS_TUTORIAL");
            LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, intentFilter);
        }
    }

    @Override
    protected void onDestroy(){
        analytics.a();
        // Null when the tutorial was skipped, since the connector and the receiver are only
        // created in the else branch.
        if (watchConnector != null) {
            // Passes false where SnappieMainActivity.onStop passes true.
            watchConnector.stopSensors(false);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        }
        super.onDestroy();
    }

}
