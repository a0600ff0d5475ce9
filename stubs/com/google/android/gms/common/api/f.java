/*
 * Stand-in for the Play services API client (shrunk name f), part of the in-process device link
 * in stubs/: a() connects and then calls the connection callbacks on the main thread, b()
 * disconnects, c() tells whether it is connected. A disconnected client sends nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f {
    final Context context;
    final h callbacks;
    private volatile boolean connected = false;

    f(Context context, h callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void a() {
        // c() turns true here before the callback runs; the real client reports connected only
        // after connecting.
        connected = true;
        post(new Runnable() {
            @Override
            public void run() {
                callbacks.a(null);
            }
        });
    }

    public void b() {
        connected = false;
    }

    public boolean c() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    /** Callbacks and results arrive on the main thread, as from the real service. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
