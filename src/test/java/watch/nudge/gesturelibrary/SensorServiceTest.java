/*
 * Drives SensorService by hand. Samples go straight into onSensorChanged 20 ms apart,
 * detectGesture is called directly, and a receiver records the gesture type of each local
 * broadcast. The cases fix the expected results for a short spike, quiet or slow motion, fast
 * shaking, the window's limits and repeats; one case lets a started service report by itself.
 */
package watch.nudge.gesturelibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    static final String SNAP = "watch.nudge.gesturelibrary.SNAP";
    static final String UNKNOWN = "watch.nudge.gesturelibrary.UNKNOWN";
    final List<String> gestures = new ArrayList<>();
    final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
    SensorService service;
    long ts = 0;

    @Before
    public void setUp() {
        // Robolectric makes a new application for each test, but the static LocalBroadcastManager
        // would keep the old one and its receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                gestures.add(intent.getStringExtra("watch.nudge.gesturelibrary.GESTURE_TYPE"));
            }
        }, new IntentFilter("watch.nudge.gesturelibrary.GESTURE_DETECTED"));
        service = Robolectric.buildService(SensorService.class).create().get();
    }

    /** Feeds samples 20 ms apart, as SENSOR_DELAY_GAME does, with x in m/s². */
    void feed(int samples, float x) {
        // Timestamps are in nanoseconds: three samples from ts 0 are stamped 0, 20 and 40 ms and
        // leave ts at 60.
        for (int i = 0; i < samples; i++, ts += 20) {
            service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] {x, 0.2f, 0.1f}).setTimestamp(ts * 1000000L).build());
        }
    }

    /** Feeds a wave of this amplitude and frequency for a while. */
    void wave(int samples, float amplitude, double hertz) {
        for (int i = 0; i < samples; i++) {
            // Each value is computed at the ts it is then stamped with. At 2.5 Hz one cycle spans
            // 20 samples; at 0.5 Hz it spans 100.
            feed(1, (float) (amplitude * Math.sin(2 * Math.PI * hertz * ts / 1000.0)));
        }
    }

    void detect() {
        service.detectGesture();
        // LocalBroadcastManager delivers through a main-looper handler, so the receivers run only
        // when that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePollThreadBroadcastsASnapOnce() throws Exception {
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create().startCommand(0, 1);
        service = controller.get();
        synchronized (service) {
            feed(50, 0.3f);
            feed(2, 20f);
            feed(50, 0.3f);
        }
        // Nothing here calls detectGesture. The loop waits up to 100 × 10 ms for the started
        // service to report, idling the looper each time.
        for (int i = 0; i < 100 && gestures.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        assertEquals(Arrays.asList(SNAP), gestures);
    }

    @Test
    public void quietAndSlowMovementGiveNoGesture() {
        feed(100, 0.3f);
        detect();
        wave(150, 5f, 0.5);
        detect();
        assertEquals(0, gestures.size());
    }

    @Test
    public void aWaxOnMovementIsNoSnap() {
        // Five full cycles over 2 s, with peaks of ±15; the second detect on the same data adds
        // nothing.
        wave(100, 15f, 2.5);
        detect();
        detect();
        assertEquals(Arrays.asList(UNKNOWN), gestures);
    }

    @Test
    public void theWindowNeedsFortySamplesAndKeepsThreeSeconds() {
        // A spike at 0 ms plus 38 quiet samples make 39 samples, one short of 40; the 40th sample
        // gives the SNAP.
        feed(1, 20f);
        feed(38, 0.3f);
        detect();
        assertEquals(0, gestures.size());
        feed(1, 0.3f);
        detect();
        assertEquals(Arrays.asList(SNAP), gestures);

        // This spike at 800 ms is 3020 ms older than the last sample at 3820 ms, so the test
        // expects it to be outside the three-second window and the result to be UNKNOWN.
        feed(1, 20f);
        feed(151, 0.3f);
        detect();
        assertEquals(Arrays.asList(SNAP, UNKNOWN), gestures);
    }

    @Test
    public void afterASnapTheNextChangeIsUnknownAndRepeatsAreSkipped() {
        // The spikes are at 800 and 820 ms, and the three detects see samples up to 1620, 2420 and
        // 3220 ms. The third result equals the second, so it is not sent.
        feed(40, 0.3f);
        feed(2, 20f);
        feed(40, 0.3f);
        detect();
        feed(40, 0.3f);
        detect();
        feed(40, 0.3f);
        detect();
        assertEquals(Arrays.asList(SNAP, UNKNOWN), gestures);
    }
}
