/*
 * Fakes a device under Robolectric, launches the phone's entry and prints the outcome. Every fake
 * is set up before the launch, so the app already finds it while starting. After the host has run,
 * print walks each screen's views, then the running services and the latest toast are listed, and
 * the host is torn down last.
 */
package com.welteria.snappie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wearable.o;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric is the host here. It gives the device a watch, two cameras, storage and
 * a sensor, starts the phone's launcher entry and runs the app for a few seconds, then prints what
 * each screen shows. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host();
        // Without a paired node, the in-process link drops every message sent to the watch.
        o.pair(Host.WATCH);
        // Camera id 0 faces back and id 1 faces front, since CAMERA_FACING_BACK is 0 and
        // CAMERA_FACING_FRONT is 1.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The manifest names two launcher entries, the phone's and the watch's.
        for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The last entry that is not the watch activity wins; if there is none, getComponent()
            // stays null and the print below throws.
            if (!entry.activityInfo.name.equals(SnappieWatchActivity.class.getName())) {
                launcher.setClassName(host.app, entry.activityInfo.name);
            }
        }
        System.out.println("Starting " + launcher.getComponent().getClassName());
        // Starting an activity from the application context rather than from an Activity needs
        // FLAG_ACTIVITY_NEW_TASK on Android.
        host.app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run(3000);

        for (int i = 0; i < host.activities.size(); i++) {
            Activity activity = host.activities.get(i).get();
            System.out.println("== Screen " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        }
        for (Object service : host.services.keySet()) {
            System.out.println("== Service running: " + service);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        host.tearDown();
    }

    /**
     * Walks the tree depth first and prints one line for each visible text, described image or
     * spinner. A view that is not VISIBLE ends its whole subtree, so its children never print.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button extends TextView, so a clickable one with the text "Snap" prints "  [button]
        // Snap".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.isClickable() ? "[button] " : "";
            System.out.println("  " + kind + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            // ImageButton extends ImageView; any other ImageView prints only when it has a content
            // description.
            String kind = view instanceof ImageButton ? "[button] " : "[image] ";
            System.out.println("  " + kind + view.getContentDescription());
        } else if (view instanceof ProgressBar) {
            System.out.println("  [spinner]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
