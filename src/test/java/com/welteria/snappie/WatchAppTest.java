/*
 * Checks the watch side of the app over the in-process wearable link, with a paired watch node and
 * a receiver that records local broadcasts. Messages go out through host.send or through a
 * phone-side WatchConnectionHandler. The link delivers them only when the main looper runs, so
 * each test lets host.run pass time before it asserts.
 */
package com.welteria.snappie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.o;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import watch.nudge.gesturelibrary.SensorService;

@RunWith(RobolectricTestRunner.class)
public class WatchAppTest {
    /**
     * The same text sent on the phone path is ignored, as the second test shows.
     */
    static final String TO_WATCH = "com.welteria.snappie.SNAPPIE/TO_WATCH";
    static final String GESTURE = "watch.nudge.gesturelibrary.GESTURE_DETECTED";
    Host host;
    /** Local broadcasts seen: their action, or the watch command they carry. */
    final List<String> local = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        o.pair(Host.WATCH);
        IntentFilter filter = new IntentFilter("com.welteria.snappie.KEEP_ACTIVITY_ALIVE_MSG");
        filter.addAction("com.welteria.snappie.STOP_ACTIVITY_MSG");
        filter.addAction(SnappieMainActivity.SNAPPIE_FROM_WATCH_CONNECTOR_ACTION);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String command = intent.getStringExtra(SnappieMainActivity.WATCH_COMMAND_KEY);
                // A command under WATCH_COMMAND_KEY is stored instead of the action, so commands
                // such as the start acknowledgement appear by name.
                local.add(command != null ? command : intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.tearDown();
    }

    void gesture(String type) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(GESTURE).putExtra("watch.nudge.gesturelibrary.GESTURE_TYPE", type));
    }

    @Test
    public void startMessagesOpenTheWatchScreenWithTheirType() throws Exception {
        // The test reads the started activity intents from the shadow application instead of from
        // a running watch screen.
        host.createActivities = false;
        host.send(TO_WATCH, "START_SENSORS");
        // Sending alone does nothing, because the link posts its delivery to the main looper.
        host.run(50);
        Intent start = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SnappieWatchActivity.class.getName(), start.getComponent().getClassName());
        // START_SENSORS marks the start with 1 and FIRST_RUN marks it with 2; a missing extra
        // reads as 0 and fails.
        assertEquals(1, start.getIntExtra("com.welteria.snappie.PHONE_TRIGGERED", 0));
        host.send(TO_WATCH, "com.welteria.snappie.FIRST_RUN");
        host.run(50);
        assertEquals(2, shadowOf(host.app).getNextStartedActivity().getIntExtra("com.welteria.snappie.PHONE_TRIGGERED", 0));
        // Each start message gave one local broadcast; only the second one is checked.
        assertEquals(2, local.size());
        assertEquals("com.welteria.snappie.KEEP_ACTIVITY_ALIVE_MSG", local.get(1));
    }

    @Test
    public void stopSensorsSendsStopAndOtherValuesThrow() throws Exception {
        host.createActivities = false;
        host.send(TO_WATCH, "STOP_SENSORS");
        host.send("com.welteria.snappie.SNAPPIE/TO_PHONE", "START_SENSORS");
        host.run(50);
        // Only the stop broadcast came. The phone-path message neither sent a broadcast nor, as
        // the null below shows, started a screen.
        assertEquals(1, local.size());
        assertEquals("com.welteria.snappie.STOP_ACTIVITY_MSG", local.get(0));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        host.send(TO_WATCH, "START_APP");
        // The unknown command fails inside run, not inside send, since delivery happens only as
        // the looper runs.
        assertThrows(IllegalStateException.class, () -> host.run(50));
    }

    @Test
    public void watchScreenAcksTheStartRelaysSnapsAndEndsOnStop() throws Exception {
        // commit writes at once, so the flag is stored before the handler below is built.
        host.app.getSharedPreferences(SnappieMainActivity.SNAPPIE_SHARED_PREFS_PHONE, 0).edit()
                .putBoolean("com.welteria.snappie.WATCH_HAS_RUN", true).commit();
        WatchConnectionHandler phone = new WatchConnectionHandler(host.app, false);
        phone.startSensors();
        host.run(500);
        assertTrue(local.contains(SnappieMainActivity.GOT_START_ACK_MSG_CMD));
        SnappieWatchActivity watch = host.find(SnappieWatchActivity.class);
        assertTrue(host.services.containsKey(SensorService.class.getName()));

        gesture("watch.nudge.gesturelibrary.UNKNOWN");
        gesture("watch.nudge.gesturelibrary.SNAP");
        host.run(100);
        // There is exactly one snap message, so the UNKNOWN gesture before it was not relayed.
        assertEquals(1, local.stream().filter(SnappieMainActivity.GOT_SNAP_MESSAGE_CMD::equals).count());

        phone.stopSensors(true);
        // The stop acts only after StopActivityReceiver's delay, so the test waits that long plus
        // 300 ms.
        host.run(StopActivityReceiver.STOP_DELAY_MS + 300);
        assertTrue(watch.isDestroyed());
        assertFalse(host.services.containsKey(SensorService.class.getName()));
    }

    @Test
    public void aNewStartKeepsTheWatchScreenThroughAPhoneRestart() throws Exception {
        host.send(TO_WATCH, "START_SENSORS");
        host.run(200);
        SnappieWatchActivity watch = host.find(SnappieWatchActivity.class);
        host.send(TO_WATCH, "STOP_SENSORS");
        // The new start follows the stop by 500 ms, and the wait after it outlasts the stop delay.
        // assertSame then shows that the pending stop neither finished this screen nor let another
        // screen replace it.
        host.run(500);
        host.send(TO_WATCH, "START_SENSORS");
        host.run(StopActivityReceiver.STOP_DELAY_MS + 300);
        assertSame(watch, host.find(SnappieWatchActivity.class));
        assertFalse(watch.isFinishing());
        assertTrue(host.services.containsKey(SensorService.class.getName()));
    }
}
