/*
 * Drives the app under Robolectric as a device host would. run and step move what the app queued
 * with the shadow application into controllers. Started activities become new instances unless a
 * single-task one is already running, started services are created once per class and given each
 * start, stopped services are destroyed and finishing activities are closed. idle runs only the
 * main looper, so nothing queued is created. As a listener on the device link it records every
 * message for tests to count, and tearDown closes whatever is still open.
 */
package com.welteria.snappie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.o;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, as Android would do it: creates the activities and services
 * that the app starts (one instance of a single-task activity or of a service), ends the finished
 * activities and the stopped services, and records every message on the device link.
 */
class Host implements com.google.android.gms.wearable.h, com.google.android.gms.common.api.h {
    /**
     * Node id used by the tests and by send.
     */
    static final String WATCH = "watch-node";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in creation order; find scans from the end to get the newest.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Keyed by class name, so each service class has at most one instance, as on Android.
     */
    final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    /** "path text" of each message sent on the link. */
    final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /** When false, started activities stay queued for the caller to read. */
    boolean createActivities = true;
    private final com.google.android.gms.common.api.f client;

    Host() {
        // These outlive an Application under Robolectric, so each host starts them fresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReceiverService.lock = null;
        ReceiverService.wakeLock = null;
        o.unpairAll();
        o.b.a(null, this);
        client = new com.google.android.gms.common.api.g(app).a(o.f).a(this).b();
        client.a();
    }

    /** Sends a message to the paired node, as the other device would. */
    void send(String path, String text) {
        o.b.a(client, WATCH, path, text.getBytes());
    }

    /** Runs the main thread alone for a while. */
    void idle(long millis) throws InterruptedException {
        // Sleeps 10 ms between rounds so that timers and other threads run in real time;
        // idle(2300) runs about 230 rounds. The final idle after the deadline runs what was posted
        // during the last sleep.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the app for a while: the main thread and what the app starts, stops and finishes. */
    void run(long millis) throws Exception {
        // Same rhythm as idle, with a full step each round instead of the looper alone.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        step();
    }

    void step() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // Repeats until a whole pass finds nothing, since each kind of work can queue another. A
        // new activity may start a service, a service may start an activity, and a finishing
        // activity may stop a service.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while (createActivities && (intent = shadowApp.getNextStartedActivity()) != null) {
                busy = true;
                startActivity(intent);
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                // A start of a service that is already running reuses it and delivers a new start
                // command, as Android does. startCommand passes flags 0 and start id 1 every time.
                ServiceController<?> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    service = Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class),
                            intent).create();
                    services.put(intent.getComponent().getClassName(), service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                busy = true;
                // A stop for a service the host never created is ignored.
                ServiceController<?> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            // Iterates a copy, since finished activities are removed from the list inside the
            // loop.
            for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
                if (activity.get().isFinishing()) {
                    busy = true;
                    activities.remove(activity);
                    activity.close();
                }
            }
        }
    }

    private void startActivity(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            // Another app's screen, such as the gallery: not this host's to run.
            return;
        }
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        Activity running = find(type);
        // A running single-task activity takes the intent as a new intent. Any other launch mode
        // gets a new instance, so repeated starts stack up.
        if (running != null && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (ActivityController<? extends Activity> activity : activities) {
                if (activity.get() == running) {
                    activity.newIntent(intent);
                }
            }
            return;
        }
        // setup creates, starts and resumes the activity, so its start-up code has run before step
        // goes on.
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Creates, starts and resumes an activity. */
    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        activities.add(activity);
        return activity;
    }

    /** The newest running activity of a type, or null. */
    <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) {
                return type.cast(activities.get(i).get());
            }
        }
        return null;
    }

    /** Whether the analytics stand-in logged an event whose line holds this text. */
    static boolean tracked(String text) {
        // Matches by substring, so a caller can check an event name alone or the name with its
        // properties, such as App-Start with its JSON.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    void tearDown() {
        // Every activity and service of this test ends here, before the next test's Host resets
        // the shared static state.
        for (ActivityController<? extends Activity> activity : activities) {
            activity.close();
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        // Lets the stops that the closing sent reach their callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        o.b.b(null, this);
        client.b();
    }

    @Override
    public void a(MessageEvent event) {
        // Stored as the path, one space, then the text, which is the form PhoneAppTest's count
        // compares against. The bytes are read in the default charset.
        messages.add(event.getPath() + " " + new String(event.getData()));
    }

    @Override
    public void a(Bundle bundle) {
    }

    @Override
    public void a(int cause) {
    }
}
