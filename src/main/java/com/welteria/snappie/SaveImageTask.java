/*
 * Writes a captured JPEG to a new picture file on a background thread, asks the media scanner to
 * index it and waits two seconds. It then restarts the camera preview on the main thread, because
 * taking a picture stops the preview. doInBackground and onPostExecute only delegate to saveImage
 * and restartPreview.
 */
package com.welteria.snappie;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class SaveImageTask  extends AsyncTask<byte[], String, Void> {
    final SnappieMainActivity activity;

    SaveImageTask(SnappieMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Only the first array is written; PictureTakenCallback passes a single array to execute.
     */
    protected Void saveImage(byte[]... data) {
        File dest = activity.newPictureFile();

        // Null when external storage is not mounted or the pictures folder cannot be made; then
        // nothing is written, there is no wait, and the preview restarts at once.
        if (dest == null){
            Log.println(Log.DEBUG, "SnapSnapMainActivity", "Error creating media file, check storage permissions");
        } else {
            // The stream is closed even when the write fails.
            try (FileOutputStream fos = new FileOutputStream(dest)) {
                fos.write(data[0]);
                // Tell the media scanner about the new file so that it is immediately available to the user.
                MediaScannerConnection.scanFile(activity, new String[]{dest.toString()}, null, new ScanCompletedListener(this));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.println(Log.DEBUG, "SnapSnapMainActivity", "File not found: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.println(Log.DEBUG, "SnapSnapMainActivity", "Error accessing file: " + e.getMessage());
            }

            //Wait to help scanner complete
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                //ignore
            }
        }
        return null;
    }

    protected void restartPreview(Void param) {
        // Null once onStop has released the camera, so a save that ends after the screen stopped
        // leaves the preview alone.
        if (activity.camera != null) {
            activity.camera.startPreview();
        }
    }

    @Override
    protected Void doInBackground(byte[]... datas) {
        return saveImage(datas);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        restartPreview(aVoid);
    }
}
