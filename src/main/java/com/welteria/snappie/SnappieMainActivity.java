/*
 * Runs the camera screen that takes a picture on each snap command from the watch. onCreate
 * restores the preferred facing, builds the watch connector, sets up the window and hint text, and
 * registers WatchCommandReceiver until onDestroy. onStart opens a camera and its preview and wires
 * the buttons; onStop releases the camera and sets stopped. The package-private fields camera,
 * cameraId, cameraFacing, preview, pictureCallback, countSnaps and stopped are shared with the
 * listener, task and receiver classes, which read them and in some cases replace them.
 */
package com.welteria.snappie;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.ad;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SnappieMainActivity extends Activity {
    private final String tag = "SnapSnapMainActivity";

    //For talking between the ReceiverService and here
    public static final String SNAPPIE_STARTED_BY_WATCH_KEY = "com.welteria.snappie.WATCH_TRIGGERED";
    /**
     * ReceiverService compares incoming message paths with this value, and compares the payload
     * with START_APP.
     */
    public static final String SNAPPIE_TO_PHONE_MSG_PATH_START_APP = "com.welteria.snappie.SNAPPIE/TO_PHONE_START";
    public static final String START_APP = "START_APP";
    /**
     * The only action the command receiver is registered for; the command itself travels in the
     * WATCH_COMMAND_KEY extra.
     */
    public static final String SNAPPIE_FROM_WATCH_CONNECTOR_ACTION = "com.welteria.snappie.FROM_WATCH_CONNECTOR";
    public static final String WATCH_COMMAND_KEY = "com.welteria.snappie.WATCH_COMMAND";
    public static final String NO_PEERS_FOUND_CMD = "com.welteria.snappie.NO_PEERS_FOUND";
    public static final String GOT_SNAP_MESSAGE_CMD = "com.welteria.snappie.GOT_SNAP_MESSAGE";
    public static final String GOT_START_ACK_MSG_CMD = "com.welteria.snappie.GOT_START_ACK_MSG";
    public static final String NO_START_ACK_MSG_CMD = "com.welteria.snappie.NO_START_ACK_MSG";

    /**
     * One preferences file shared with TutorialActivity and WatchCommandReceiver.
     */
    public static final String SNAPPIE_SHARED_PREFS_PHONE = "com.welteria.snappie.SHARED_PREFS_PHONE";
    static final String SNAP_COUNT_KEY = "com.welteria.snappie.SNAP_COUNT";

    private WatchConnectionHandler watchConnector;
    private BroadcastReceiver commandReceiver;

    /**
     * Null after onStop releases it or when no camera opened; the switch listener and the save
     * task use it directly.
     */
    Camera camera;

    ad analytics;
    private Date sessionStart;

    /**
     * Stays at MIN_VALUE until openCamera succeeds; CameraPreview uses it to look up the camera's
     * mounting orientation and facing.
     */
    int cameraId = Integer.MIN_VALUE;

    //Intermediate state for re-creating the main activity after equipment rotation etc.
    private static final String CAMERA_FACING_KEY = "com.welteria.CAMERA_ID";
    /**
     * Replaced in onCreate before use and updated by openCamera to the facing of the camera
     * actually opened.
     */
    int cameraFacing = Integer.MIN_VALUE;

    CameraPreview preview;
    Camera.PictureCallback pictureCallback;
    boolean countSnaps = true; //Set to true if we've not reached 5 snaps yet
    /**
     * Set in onStop and cleared in onStart; WatchCommandReceiver ignores snaps while it is true.
     */
    boolean stopped = false;

    final Camera.ShutterCallback shutterCallback = new ShutterSoundCallback(this);

    //Opens the preferred camera, falling back to any other camera that opens
    final Camera openCamera(int preferredCameraFacing) {
        final int numberOfCameras = Camera.getNumberOfCameras();

        Camera cam = null;
        // Iterate over all cameras and stop on first one that opens successfully
        Camera.CameraInfo info = new Camera.CameraInfo();
        ArrayList<Integer> secondChoice = new ArrayList<>();
        // First pass: opens the first camera with the preferred facing and keeps every other id in
        // secondChoice in index order; a preferred camera that fails to open is not tried again.
        // Example: back camera 0, front camera 1, FRONT preferred: 0 is kept for later and 1
        // opens, so cameraId becomes 1.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, info);

            if (info.facing == preferredCameraFacing) {
                try {
                    cam = Camera.open(i);
                    this.cameraId = i;
                    this.cameraFacing = preferredCameraFacing;
                    break;
                } catch (Exception e) {
                    Log.println(Log.ERROR, tag, "FF Camera failed to open: " + e.getLocalizedMessage());
                }
            } else {
                secondChoice.add(i);
            }
        }

        // Second pass: the first fallback that opens wins and cameraFacing takes its real facing,
        // so a FRONT request that ends on camera 0 records BACK. If nothing opens, null is
        // returned and cameraId and cameraFacing keep their earlier values.
        if (cam == null){
            //Second pass to find any camera that opens
            for (Integer backup : secondChoice) {
                try {
                    cam = Camera.open(backup);
                    this.cameraId = backup;
                    Camera.getCameraInfo(backup, info);
                    this.cameraFacing = info.facing;
                    break;
                } catch (Exception e) {
                    Log.println(Log.ERROR, tag, "FF Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        return cam;
    }

    /**
     * Builds a .jpg path in the public Pictures folder named from the current time to the second
     * (yyyyMMdd_HHmmss), creating the folder when missing. Returns null if storage is not mounted
     * or the folder cannot be made. Only the path is made here; SaveImageTask creates the file
     * when it writes.
     */
    final File newPictureFile() {
        File dest = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File storageLocation = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);

            if (!storageLocation.exists() && !storageLocation.mkdirs()) {
                Log.println(Log.DEBUG, tag, "failed to create directory");
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

                String imgTimeStamp = sdf.format(new Date());

                dest = new File(
                        storageLocation.getPath() + File.separator + "SnapSnap_IMG_" + imgTimeStamp + ".jpg");
            }
        }
        return dest;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Read from the saved state
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (savedInstanceState != null) {
            // A facing saved before a rotation wins over the FRONT default; it may be BACK if
            // openCamera fell back.
            cameraFacing = savedInstanceState.getInt(CAMERA_FACING_KEY, Camera.CameraInfo.CAMERA_FACING_FRONT);
            Log.println(Log.DEBUG, tag, "Setting camera facing to: " + cameraFacing + " from saved state.");
        } else {
            Log.println(Log.DEBUG, tag, "No savedInstanceState stored.");
        }

        analytics = ad.a(this, "YOUR_MIXPANEL_TOKEN");

        Intent startedIntent = getIntent();
        // True when ReceiverService or TutorialDoneListener started this screen; a plain launch
        // has no extra and reads false.
        boolean startedByWatch = startedIntent.getBooleanExtra(SNAPPIE_STARTED_BY_WATCH_KEY, false);

        watchConnector = new WatchConnectionHandler(this, startedByWatch);

        JSONObject appStartProps = new JSONObject();
        String startedByWhat = startedByWatch ? "Watch" : "Phone";
        try {
            appStartProps.put("Started-By", startedByWhat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        analytics.a("App-Start", appStartProps);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags let the window appear over the lock screen, turn the display on and dismiss
        // a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_empathy_main);

        // WatchCommandReceiver increments this counter.
        SharedPreferences prefs = getSharedPreferences(SNAPPIE_SHARED_PREFS_PHONE, MODE_PRIVATE);
        int snapCount = prefs.getInt(SNAP_COUNT_KEY, 0);
        // More than 4 stored snaps, that is 5 or more, turns counting off and shows the post-snaps
        // hint; 0 to 4 keep counting with the top hint.
        if (snapCount > 4) {
            countSnaps = false;
            TextView tipText = findViewById(R.id.tipTextTop);
            tipText.setText(R.string.bottom_hint_post_snaps);

        } else {
            TextView tipText = findViewById(R.id.tipTextTop);
            tipText.setText(R.string.top_hint);
        }

        commandReceiver = new WatchCommandReceiver(this);
        // Create filter for the broadcast intent
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SNAPPIE_FROM_WATCH_CONNECTOR_ACTION);
        // Registered here and unregistered in onDestroy, so commands also arrive while the screen
        // is stopped; the stopped flag guards the snap command.
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, intentFilter);
    }

    @Override
    protected void onDestroy(){
        analytics.a();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        // A closing screen gives back what a watch start took to show it; a rotation keeps it.
        if (isFinishing() && ReceiverService.lock != null) {
            ReceiverService.lock.reenableKeyguard();
            ReceiverService.wakeLock.release();
        }
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // cameraFacing holds the side openCamera really opened, so a rotation reopens that same
        // side.
        savedInstanceState.putInt(CAMERA_FACING_KEY, cameraFacing);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start of the session whose length onStop reports in milliseconds.
        sessionStart = new Date();
        watchConnector.startSensors();

        camera = openCamera(cameraFacing);
        if (camera == null){
            Toast.makeText(this, getString(R.string.cam_err_msg), Toast.LENGTH_SHORT).show();
            // With no camera the screen closes instead of showing an empty preview; onStop then
            // skips the release because camera is null.
            finish();
        } else {
            //Force the shutter clicking sound to be enabled
            camera.enableShutterSound(true);
            preview = new CameraPreview(this, camera, cameraId);
            FrameLayout previewLayout = findViewById(R.id.camera_preview);
            // A restart replaces the preview of the camera released in onStop.
            previewLayout.removeAllViews();
            previewLayout.addView(preview);

            pictureCallback = new PictureTakenCallback(this);

            stopped = false;
            ImageButton switchCameraBtn = findViewById(R.id.OtherCamera);
            // With fewer than two cameras there is nothing to switch to, so the button is hidden.
            if (Camera.getNumberOfCameras() < 2) {
                switchCameraBtn.setVisibility(View.GONE);
            } else {
                switchCameraBtn.setOnClickListener(new CameraSwitchListener(this));
            }

            ImageButton galleryBtn = findViewById(R.id.Gallery);
            galleryBtn.setOnClickListener(new GalleryClickListener(this));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the screen as stopped so that later snap commands are ignored once the camera
        // below is gone.
        stopped = true;
        if (camera != null){
            camera.stopPreview();
            camera.setPreviewCallback(null);
            // Detaches the preview from its surface so later surface callbacks don't reach the
            // released camera.
            preview.getHolder().removeCallback(preview);
            camera.release();
            camera = null;
        }
        watchConnector.stopSensors(true);
        JSONObject sessionTimeProperty = new JSONObject();
        Date now = new Date();
        try {
            sessionTimeProperty.put("Session-Time", now.getTime() - sessionStart.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        analytics.a("App-Stop", sessionTimeProperty);
    }
}
