/*
 * Plays the key-click sound effect when the camera fires its shutter; WatchCommandReceiver passes
 * it as the shutter callback of takePicture.
 */
package com.welteria.snappie;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

class ShutterSoundCallback implements Camera.ShutterCallback {
    final SnappieMainActivity activity;

    ShutterSoundCallback(SnappieMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onShutter() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }
}
