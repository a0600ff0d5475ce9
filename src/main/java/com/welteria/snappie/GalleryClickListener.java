/*
 * Opens the system picker over the external image collection when the gallery button is clicked,
 * so the user can browse saved pictures; SnappieMainActivity.onStart installs it.
 */
package com.welteria.snappie;

import android.content.Intent;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

class GalleryClickListener implements View.OnClickListener {
    final SnappieMainActivity activity;

    GalleryClickListener(SnappieMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Log.println(Log.DEBUG, "SnapSnapMainActivity", "Loading Gallery");
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivity(galleryIntent);
    }
}
