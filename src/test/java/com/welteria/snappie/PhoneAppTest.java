/*
 * Runs the whole phone app and the watch screen against a fresh Host per test, which resets shared
 * state. Tests seed a watch node, preferences and cameras. They then start screens either through
 * the app, so that run creates them as Android would, or directly with launch. Assertions read
 * link messages via count, analytics log lines via Host.tracked, toasts, shadows and preferences.
 * idle is used where nothing started should be created, which keeps the watch side from answering,
 * and run where a test needs the watch's answer.
 */
package com.welteria.snappie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.wearable.o;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/**
 * JpegCamera replaces the camera, so takePicture returns known bytes synchronously.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class PhoneAppTest {
    /**
     * Ends with a space because Host records each message as path, space, text.
     */
    static final String TO_WATCH = "com.welteria.snappie.SNAPPIE/TO_WATCH ";
    static final String FIRST_RUN = TO_WATCH + "com.welteria.snappie.FIRST_RUN";
    Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    /**
     * Registers a camera with Robolectric; back cameras get sensor orientation 90 and front ones
     * 270.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A paired watch whose app has run once, and a back and a front camera. */
    void pairedPhone() {
        o.pair(Host.WATCH);
        host.app.getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, 0).edit()
                .putBoolean("com.welteria.snappie.WATCH_HAS_RUN", true).commit();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * As the watch starts the camera screen: it sends no START_SENSORS, so no ack timeout outlives
     * the test.
     */
    Intent byWatch() {
        return new Intent(host.app, SnappieMainActivity.class)
                .putExtra(SnappieMainActivity.SNAPPIE_STARTED_BY_WATCH_KEY, true);
    }

    /**
     * Counts the recorded "path text" lines that equal the message exactly.
     */
    int count(String message) {
        int n = 0;
        // Iterating a synchronized list needs its lock held, since messages can be added while a
        // test reads them.
        synchronized (host.messages) {
            for (String m : host.messages) {
                n += m.equals(message) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * With a watch node but no WATCH_HAS_RUN, the tutorial waits for the watch. idle creates none
     * of the activities or services the app queues, so no FIRST_RUN_ACK can come back and
     * FIRST_RUN goes out at least twice within 2300 ms.
     */
    @Test
    public void firstRunShowsTutorialAndRepeatsFirstRunUntilTheWatchAnswers() throws Exception {
        o.pair(Host.WATCH);
        TutorialActivity tutorial = host.launch(TutorialActivity.class, null).get();
        assertEquals(View.INVISIBLE, tutorial.dismissButton.getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.loading_indicator).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.loading_text).getVisibility());
        assertTrue(Host.tracked("Tutorial-Started"));
        host.idle(2300);
        assertTrue(count(FIRST_RUN) >= 2);
    }

    /**
     * run lets Host create what the FIRST_RUN message starts in this same app, so the watch side
     * answers with FIRST_RUN_ACK within 1500 ms. The tutorial then shows its button, records
     * WATCH_HAS_RUN and stops sending, so the count stays the same over another 1500 ms.
     */
    @Test
    public void theWatchAnswerEndsTheTutorial() throws Exception {
        o.pair(Host.WATCH);
        host.app.startActivity(new Intent(host.app, TutorialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1500);
        TutorialActivity tutorial = host.find(TutorialActivity.class);
        assertEquals(View.VISIBLE, tutorial.dismissButton.getVisibility());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.loading_indicator).getVisibility());
        assertTrue(host.app.getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, 0)
                .getBoolean("com.welteria.snappie.WATCH_HAS_RUN", false));
        int sent = count(FIRST_RUN);
        host.idle(1500);
        assertEquals(sent, count(FIRST_RUN));

        // Dismissing starts the camera screen as if the watch had started it, and finishes the
        // tutorial.
        tutorial.dismissButton.performClick();
        assertTrue(Host.tracked("Tutorial-Finished"));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(SnappieMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(SnappieMainActivity.SNAPPIE_STARTED_BY_WATCH_KEY, false));
        assertTrue(tutorial.isFinishing());
    }

    /**
     * With WATCH_HAS_RUN set by pairedPhone, the tutorial finishes at once and starts the camera
     * screen.
     */
    @Test
    public void laterRunsGoStraightToTheCamera() {
        pairedPhone();
        TutorialActivity tutorial = host.launch(TutorialActivity.class, null).get();
        assertTrue(tutorial.isFinishing());
        assertEquals(SnappieMainActivity.class.getName(),
                shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With both cameras present, the front one, id 1, opens first.
     */
    @Test
    public void cameraScreenOpensTheFrontCameraFullScreen() {
        pairedPhone();
        SnappieMainActivity main = host.launch(SnappieMainActivity.class, byWatch()).get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        FrameLayout preview = main.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        assertEquals(main.getString(R.string.top_hint), ((TextView) main.findViewById(R.id.tipTextTop)).getText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.OtherCamera).getVisibility());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(Host.tracked("App-Start {\"Started-By\":\"Watch\"}"));
    }

    /**
     * Only the back camera, id 0, exists, so it opens and the switch button is hidden. A stored
     * snap count of 5 gives the post-snaps hint and leaves countSnaps false.
     */
    @Test
    public void hintAndSwitchButtonFollowTheSnapCountAndTheCameras() {
        o.pair(Host.WATCH);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        host.app.getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, 0).edit()
                .putBoolean("com.welteria.snappie.WATCH_HAS_RUN", true)
                .putInt(SnappieMainActivity.SNAP_COUNT_KEY, 5).commit();
        SnappieMainActivity main = host.launch(SnappieMainActivity.class, byWatch()).get();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, main.cameraFacing);
        assertEquals(main.getString(R.string.bottom_hint_post_snaps),
                ((TextView) main.findViewById(R.id.tipTextTop)).getText());
        assertEquals(View.GONE, main.findViewById(R.id.OtherCamera).getVisibility());
        assertFalse(main.countSnaps);
    }

    /**
     * There is a watch node but no camera, so opening fails: the screen toasts cam_err_msg and
     * finishes.
     */
    @Test
    public void withoutACameraTheScreenSaysSoAndCloses() {
        o.pair(Host.WATCH);
        SnappieMainActivity main = host.launch(SnappieMainActivity.class, byWatch()).get();
        assertTrue(ShadowToast.showedToast(main.getString(R.string.cam_err_msg)));
        assertTrue(main.isFinishing());
    }

    /**
     * Started without the by-watch extra, as a user on the phone would start it, the screen sends
     * START_SENSORS exactly once. run creates the watch screen that this message starts, and its
     * ack is then logged as Received-Watch-Ack.
     */
    @Test
    public void startSendsStartSensorsAndTheWatchAckIsLogged() throws Exception {
        pairedPhone();
        host.app.startActivity(new Intent(host.app, SnappieMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(1000);
        assertEquals(1, count(TO_WATCH + "START_SENSORS"));
        assertNotNull(host.find(SnappieWatchActivity.class));
        assertTrue(Host.tracked("Received-Watch-Ack"));
        assertTrue(Host.tracked("App-Start {\"Started-By\":\"Phone\"}"));
    }

    /**
     * A camera but no watch node: the screen toasts that no wearable is connected and finishes
     * within 100 ms.
     */
    @Test
    public void withoutAPairedWatchTheScreenSaysSoAndCloses() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        SnappieMainActivity main = host.launch(SnappieMainActivity.class, null).get();
        host.idle(100);
        assertTrue(ShadowToast.showedToast("Not connected to a wearable. Please connect and retry"));
        assertTrue(main.isFinishing());
    }

    /**
     * idle never creates the watch screen, so no ack arrives. There is no toast at 2500 ms, and
     * the prompt shows by 3500 ms.
     */
    @Test
    public void withoutAnAckInThreeSecondsThePromptShows() throws Exception {
        pairedPhone();
        host.launch(SnappieMainActivity.class, null);
        host.idle(2500);
        assertNull(ShadowToast.getLatestToast());
        host.idle(1000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please start Snappie app on watch"));
    }

    /**
     * Storage must report mounted for the save to happen. The snap goes in on TO_PHONE as the
     * watch would send it, and 100 ms later JpegCamera has stopped the preview. After 2600 ms
     * more, the file is in Pictures, named with an 8-digit date and a 6-digit time, and holds
     * JpegCamera.JPEG. It has been handed to the media scanner, the preview is back on and the
     * count is 1.
     */
    @Test
    public void aSnapFromTheWatchSavesTheJpegAndCountsIt() throws Exception {
        pairedPhone();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SnappieMainActivity main = host.launch(SnappieMainActivity.class, byWatch()).get();
        host.idle(100);
        host.send("com.welteria.snappie.SNAPPIE/TO_PHONE", "SNAP_DETECTED");
        host.idle(100);
        assertFalse(shadowOf(main.camera).isPreviewing());
        host.idle(2600);

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("SnapSnap_IMG_\\d{8}_\\d{6}\\.jpg"));
        assertArrayEquals(JpegCamera.JPEG, Files.readAllBytes(saved[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].toString()));
        assertTrue(shadowOf(main.camera).isPreviewing());
        assertEquals(1, main.getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, 0)
                .getInt(SnappieMainActivity.SNAP_COUNT_KEY, 0));
        assertTrue(Host.tracked("increment Snaps by 1.0"));
    }

    /**
     * The snap command goes straight to the screen's local broadcast, skipping the link. After
     * stop it must neither be tracked nor counted.
     */
    @Test
    public void aSnapAfterStopIsDropped() throws Exception {
        pairedPhone();
        ActivityController<SnappieMainActivity> controller = host.launch(SnappieMainActivity.class, byWatch());
        controller.pause().stop();
        Intent snap = new Intent(SnappieMainActivity.SNAPPIE_FROM_WATCH_CONNECTOR_ACTION)
                .putExtra(SnappieMainActivity.WATCH_COMMAND_KEY, SnappieMainActivity.GOT_SNAP_MESSAGE_CMD);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(snap);
        host.idle(100);
        assertFalse(Host.tracked("Snap-Detected"));
        assertEquals(0, host.app.getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, 0)
                .getInt(SnappieMainActivity.SNAP_COUNT_KEY, 0));
    }

    /**
     * The switch releases the front camera and opens the back one, id 0. The preview is replaced,
     * so the frame keeps one child.
     */
    @Test
    public void switchButtonOpensTheOtherCamera() {
        pairedPhone();
        SnappieMainActivity main = host.launch(SnappieMainActivity.class, byWatch()).get();
        Camera front = main.camera;
        main.findViewById(R.id.OtherCamera).performClick();
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, main.cameraFacing);
        FrameLayout preview = main.findViewById(R.id.camera_preview);
        assertEquals(1, preview.getChildCount());
        assertTrue(preview.getChildAt(0) == main.preview);
    }

    @Test
    public void galleryButtonOpensThePicker() {
        pairedPhone();
        SnappieMainActivity main = host.launch(SnappieMainActivity.class, byWatch()).get();
        main.findViewById(R.id.Gallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
    }

    /**
     * Stopping releases the camera, sends STOP_SENSORS exactly once and logs App-Stop.
     * watchConnector is private, so reflection reads it to check its client.
     */
    @Test
    public void stopReleasesTheCameraStopsTheWatchAndDisconnects() throws Exception {
        pairedPhone();
        ActivityController<SnappieMainActivity> controller = host.launch(SnappieMainActivity.class, byWatch());
        host.idle(100);
        Camera camera = controller.get().camera;
        controller.pause().stop();
        host.idle(100);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, count(TO_WATCH + "STOP_SENSORS"));
        WatchConnectionHandler connector = ReflectionHelpers.getField(controller.get(), "watchConnector");
        assertFalse(connector.apiClient.c());
        assertTrue(Host.tracked("App-Stop"));

        // Back from the gallery: one preview again, on the camera just opened.
        controller.restart();
        FrameLayout preview = controller.get().findViewById(R.id.camera_preview);
        assertEquals(1, preview.getChildCount());
    }

    /**
     * After a switch to the back camera, recreate must keep that facing and open id 0 again.
     */
    @Test
    public void rotationKeepsTheFacingAndThePreviewFollowsTheDisplay() throws Exception {
        pairedPhone();
        ActivityController<SnappieMainActivity> controller = host.launch(SnappieMainActivity.class, byWatch());
        controller.get().findViewById(R.id.OtherCamera).performClick();
        controller.recreate();
        SnappieMainActivity main = controller.get();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, main.cameraFacing);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // Only the new screen takes the commands.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(SnappieMainActivity.SNAPPIE_FROM_WATCH_CONNECTOR_ACTION)
                .putExtra(SnappieMainActivity.WATCH_COMMAND_KEY, SnappieMainActivity.NO_START_ACK_MSG_CMD));
        host.idle(50);
        assertEquals(1, ShadowToast.shownToastCount());

        // Robolectric's holder has no surface; a device's has one.
        ReflectionHelpers.setField(main.preview, "holder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        });
        WindowManager wm = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Calls surfaceChanged directly, as the system would after the display turns.
        main.preview.surfaceChanged(main.preview.getHolder(), 0, 640, 480);
        ShadowCamera.ShadowParameters parameters = Shadow.extract(main.camera.getParameters());
        assertEquals(0, parameters.getRotation());
        assertEquals(0, shadowOf(main.camera).getDisplayOrientation());
        assertEquals(640, parameters.getPreviewWidth());

        // Robolectric's setDisplayOrientation overwrites the sensor's orientation; a device's stays.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        main.preview.surfaceChanged(main.preview.getHolder(), 0, 1080, 1920);
        parameters = Shadow.extract(main.camera.getParameters());
        assertEquals(90, parameters.getRotation());
        assertEquals(90, shadowOf(main.camera).getDisplayOrientation());
        // A phone's surface is no preview size that the camera has; the nearest one is asked for.
        assertEquals(640, parameters.getPreviewWidth());
        assertEquals(480, parameters.getPreviewHeight());
    }

    /**
     * Starting the watch screen in this same app with no start type sends START_APP on the
     * start-app path. run lets the receiving side open the camera screen with the by-watch extra
     * and a held wake lock. Because the watch started it, no START_SENSORS is sent.
     */
    @Test
    public void startAppFromTheWatchWakesThePhoneAndOpensTheCamera() throws Exception {
        pairedPhone();
        host.app.startActivity(new Intent(host.app, SnappieWatchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(500);
        assertEquals(1, count(SnappieMainActivity.SNAPPIE_TO_PHONE_MSG_PATH_START_APP + " START_APP"));
        SnappieMainActivity main = host.find(SnappieMainActivity.class);
        assertTrue(main.getIntent().getBooleanExtra(SnappieMainActivity.SNAPPIE_STARTED_BY_WATCH_KEY, false));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Host.tracked("App-Start {\"Started-By\":\"Watch\"}"));
        assertEquals(0, count(TO_WATCH + "START_SENSORS"));

        // Closing the camera gives back the screen lock and lets the screen sleep.
        main.finish();
        // run lets Host close the finished screen, so its stop code runs.
        host.run(50);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        KeyguardManager keyguard = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(Shadow.<ShadowKeyguardManager.ShadowKeyguardLock>extract(keyguard.newKeyguardLock("test")).isEnabled());
    }

    /**
     * START_APP on the TO_PHONE path is ignored and no screen opens. STOP_APP on the start-app
     * path is rejected with IllegalStateException, which shows up during the run that follows.
     */
    @Test
    public void receiverServiceRejectsOtherPayloadsAndIgnoresOtherPaths() throws Exception {
        o.pair(Host.WATCH);
        host.send("com.welteria.snappie.SNAPPIE/TO_PHONE", "START_APP");
        host.run(50);
        assertNull(host.find(SnappieMainActivity.class));
        host.send(SnappieMainActivity.SNAPPIE_TO_PHONE_MSG_PATH_START_APP, "STOP_APP");
        assertThrows(IllegalStateException.class, () -> host.run(50));
    }
}
