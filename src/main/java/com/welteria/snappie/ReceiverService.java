/*
 * Reacts to wearable messages. A message on the start path carrying START_APP disables the
 * keyguard, acquires a full wake lock that also turns the screen on, and opens the camera screen
 * marked as watch-started. The keyguard lock and wake lock are static so that
 * SnappieMainActivity.onDestroy can give them back, and each later start reuses the ones made
 * before. Messages on other paths are logged and ignored.
 */
package com.welteria.snappie;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class ReceiverService extends WearableListenerService{
    private final String tag = "ReceiverService";
    /**
     * Made on the first watch start, taken on each and given back when the camera screen closes
     * (SnappieMainActivity.onDestroy).
     */
    static KeyguardManager.KeyguardLock lock;
    static PowerManager.WakeLock wakeLock;

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // The payload bytes are decoded with the platform default charset before being compared
        // with START_APP.
        String message = new String(messageEvent.getData());
        Log.println(Log.DEBUG, tag, "Mobile  " + tag + " got message with path:" + path + " with value :" + message);
        if (SnappieMainActivity.SNAPPIE_TO_PHONE_MSG_PATH_START_APP.equals(path)) {
            if (SnappieMainActivity.START_APP.equals(message)) {
                KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (lock == null) {
                    // Created only once, so repeated starts disable the same lock that onDestroy
                    // reenables.
                    lock = manager.newKeyguardLock("SnapSnap");
                }
                lock.disableKeyguard();
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "SnapSnap");
                    // One release gives it back, however many starts took it.
                    wakeLock.setReferenceCounted(false);
                }
                wakeLock.acquire();

                Intent startIntent = new Intent(this, SnappieMainActivity.class);
                int intentFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED  |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD  |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON  |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                startIntent.addFlags(intentFlags);
                // Starting an activity from a service context needs a new task.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // SnappieMainActivity.onCreate reads this extra as startedByWatch.
                startIntent.putExtra(SnappieMainActivity.SNAPPIE_STARTED_BY_WATCH_KEY, true);
                startActivity(startIntent);
            } else {
                // Only the start path is checked; any other payload on it throws rather than being
                // ignored.
                throw new IllegalStateException("Unknown message received by " + tag + " for path:" + path + " message:"  + message);
            }

        }
    }
}
