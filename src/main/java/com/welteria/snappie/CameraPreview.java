package com.welteria.snappie;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final String tag = "CameraPreview";
    private SurfaceHolder holder;
    private Camera camera;
    private Context context;
    private int cameraId;

    /** A view to contain the preview from a given camera, must be put into a frame layout */
    public CameraPreview(Context context, Camera camera, int cameraId) {
        super(context);
        this.context = context;
        this.camera = camera;
        this.cameraId = cameraId;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        // deprecated setting
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);


    }

    /**
     * Recomputes the saved-photo rotation and the preview orientation for the current display
     * rotation, then restarts the preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int w, int h) {
        // start preview with new settings
        if (holder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e){
          // ignore: tried to stop a non-existent preview
        }


        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // The device's clockwise orientation in degrees, which the JPEG rotation below expects.
        int degrees = (360 - rotation * 90) % 360;
        int result = info.orientation;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation - degrees + 360) % 360;
        } else {
            result = (degrees + info.orientation) % 360;
        }

        //Set orientation of the actual photos saved
        Camera.Parameters parameters = camera.getParameters();
        // This affects only the rotation written into saved JPEGs, not the on-screen preview.
        parameters.setRotation(result);

        //Display rotation in degrees, used for the preview orientation
        int displayDegrees = 0;

        // In the 0 and 180 rotations the surface height is passed as the preview width.
        if (display.getRotation() == Surface.ROTATION_0) {
            parameters.setPreviewSize(h, w);
        }

        if (display.getRotation() == Surface.ROTATION_90) {
          displayDegrees = 90;
          parameters.setPreviewSize(w, h);
        }

        if (display.getRotation() == Surface.ROTATION_180) {
            displayDegrees = 180;
            parameters.setPreviewSize(h, w);
        }

        if (display.getRotation() == Surface.ROTATION_270) {
            displayDegrees = 270;
            parameters.setPreviewSize(w, h);
        }

        // An unsupported size would make setParameters throw and drop every change above, so the
        // supported size nearest to the surface is used.
        Camera.Size wanted = parameters.getPreviewSize();
        Camera.Size nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            int distance = Math.abs(size.width - wanted.width) + Math.abs(size.height - wanted.height);
            if (distance < nearestDistance) {
                nearest = size;
                nearestDistance = distance;
            }
        }
        parameters.setPreviewSize(nearest.width, nearest.height);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera is mirrored, so its compensation is reversed. For example,
            // orientation 270 with display 90 gives (360 - 0) % 360 = 0. A back camera with
            // orientation 90 at display 0 gives 90.
            result = (360 - (displayDegrees + info.orientation) % 360) % 360;
        } else {
            result = (info.orientation - displayDegrees + 360) % 360;
        }

        // This affects the preview only, never the saved image.
        camera.setDisplayOrientation(result);

        // start preview with new settings
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            Log.d(tag, "Error setting camera parameters: " + e.getMessage());
            e.printStackTrace();
        }

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e){
            Log.d(tag, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // surfaceChanged runs after this and restarts the preview with the rotation settings.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.println(Log.DEBUG, tag, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }
}
