/*
 * Moves the tutorial from waiting to ready: when the dismiss broadcast carries a true flag, it
 * hides the loading spinner and text and shows the button wired to TutorialDoneListener.
 */
package com.welteria.snappie;

import android.content.BroadcastReceiver;
import android.view.View;

/**
 * On receipt hides the loading indicator and shows the button to dismiss the tutorial
 */
class TutorialDismissReceiver extends BroadcastReceiver {
    final TutorialActivity activity;

    TutorialDismissReceiver(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent) {
        // A missing extra reads as false, and a false flag leaves the screen unchanged.
        boolean dismissed = intent.getBooleanExtra("com.welteria.snappie.DISMISS_TUTORIAL_KEY", false);

        if (dismissed) {
            View spinner = activity.findViewById(R.id.loading_indicator);
            spinner.setVisibility(View.INVISIBLE);
            View loadingText = activity.findViewById(R.id.loading_text);
            loadingText.setVisibility(View.INVISIBLE);
            activity.dismissButton.setVisibility(View.VISIBLE);
        }
    }
}
