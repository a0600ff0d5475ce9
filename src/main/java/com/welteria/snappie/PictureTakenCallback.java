/*
 * Receives the JPEG bytes from takePicture and hands them to a new SaveImageTask, which writes
 * them off the main thread.
 */
package com.welteria.snappie;

import android.hardware.Camera;

class PictureTakenCallback implements Camera.PictureCallback {
    final SnappieMainActivity activity;

    PictureTakenCallback(SnappieMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        SaveImageTask save = new SaveImageTask(activity);
        save.execute(bytes);
    }
}
