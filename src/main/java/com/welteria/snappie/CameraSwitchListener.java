/*
 * Swaps to the camera on the other side when the switch button is clicked: it empties the preview
 * layout, stops and releases the current camera, opens the opposite facing through openCamera and
 * adds a new CameraPreview built with the id openCamera recorded.
 */
package com.welteria.snappie;

import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;

class CameraSwitchListener implements View.OnClickListener {
    final SnappieMainActivity activity;

    CameraSwitchListener(SnappieMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        FrameLayout previewLayout = activity.findViewById(R.id.camera_preview);
        previewLayout.removeAllViews();

        activity.camera.stopPreview();
        activity.camera.release();

        // BACK becomes FRONT and any other facing becomes BACK; openCamera may still fall back to
        // another camera.
        int preferred = activity.cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ?
                Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;

        activity.camera = activity.openCamera(preferred);
        activity.preview = new CameraPreview(activity, activity.camera, activity.cameraId);
        previewLayout.addView(activity.preview);
    }
}
