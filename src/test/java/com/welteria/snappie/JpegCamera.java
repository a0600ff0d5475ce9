/*
 * A Robolectric shadow for Camera, installed by PhoneAppTest's Config, whose takePicture completes
 * at once on the calling thread.
 */
package com.welteria.snappie;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** A camera that hands over JPEG bytes when it takes a picture, and stops its preview as it does. */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    /**
     * The exact bytes a saved picture must hold; PhoneAppTest compares the file against them.
     */
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Shutter, then preview stop, then data, in that order. A test can then see the preview
        // stopped right after a snap and turned back on later by the app.
        shutter.onShutter();
        stopPreview();
        // A copy goes out, so code that changes the array it is given cannot alter the constant
        // the test compares with.
        jpeg.onPictureTaken(JPEG.clone(), null);
    }
}
