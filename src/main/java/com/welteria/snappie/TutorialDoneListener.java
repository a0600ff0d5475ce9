/*
 * Ends the tutorial on click: it reports the milliseconds since TutorialActivity.onCreate, opens
 * the camera screen marked as watch-started, and finishes the tutorial so Back does not return to
 * it.
 */
package com.welteria.snappie;

import android.content.Intent;
import android.view.View;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TutorialDoneListener implements View.OnClickListener {
    final TutorialActivity activity;

    TutorialDoneListener(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        JSONObject appStartProps = new JSONObject();
        Date now = new Date();
        try {
            // startTime is set in the same onCreate branch that installs this listener.
            appStartProps.put("Tutorial-Time", now.getTime() - activity.startTime.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.analytics.a("Tutorial-Finished", appStartProps);
        Intent intent = new Intent(activity, SnappieMainActivity.class);
        intent.putExtra(SnappieMainActivity.SNAPPIE_STARTED_BY_WATCH_KEY, true);
        activity.startActivity(intent);
        activity.finish();
    }
}
