/*
 * Stand-in for the analytics client (its shrunk name is ad). It sends nothing: each call is logged
 * with android.util.Log under the tag "Analytics", so that a run can read what the app tracked.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ad {
    static final String TAG = "Analytics";
    private final People people = new People();

    /** Gives the client for a project token. */
    public static ad a(Context context, String token) {
        // Makes a new client on every call and ignores the token; the real getInstance keeps one
        // client per token.
        return new ad();
    }

    /** Tracks an event with its properties. */
    public void a(String event, JSONObject properties) {
        Log.i(TAG, "track " + event + " " + properties);
    }

    /** Flushes what is queued; nothing is queued here. */
    public void a() {
        Log.i(TAG, "flush");
    }

    /** Gives the people part. */
    public People c() {
        return people;
    }

    public static class People {
        /** Increments a numeric property of the current user. */
        public void a(String property, double by) {
            Log.i(TAG, "increment " + property + " by " + by);
        }
    }
}
