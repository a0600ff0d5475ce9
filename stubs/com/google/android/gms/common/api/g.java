/*
 * Stand-in for the Play services API client builder (shrunk name g), part of the in-process device
 * link in stubs/.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class g {
    private final Context context;
    private h callbacks;

    public g(Context context) {
        this.context = context;
    }

    /** Adds an API; the link stand-in has only the wearable one. */
    public g a(Object api) {
        // Ignores the API; the real builder adds it to the client.
        return this;
    }

    public g a(h connectionCallbacks) {
        this.callbacks = connectionCallbacks;
        return this;
    }

    public f b() {
        return new f(context, callbacks);
    }
}
