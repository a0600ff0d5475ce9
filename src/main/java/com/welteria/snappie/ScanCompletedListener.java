/*
 * Logs the path the media scanner reports after it has indexed a file that SaveImageTask passed to
 * scanFile.
 */
package com.welteria.snappie;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {
    final SaveImageTask saveTask;

    ScanCompletedListener(SaveImageTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void onScanCompleted(String s, Uri uri) {
        Log.println(Log.DEBUG, "SnapSnapMainActivity", "Scanned " + s);
    }
}
