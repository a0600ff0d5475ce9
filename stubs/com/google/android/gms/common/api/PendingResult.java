/*
 * Stand-in for a Play services pending result, part of the in-process device link in stubs/: a(n)
 * hands the result to the callback on the main thread.
 */
package com.google.android.gms.common.api;

public class PendingResult {
    private final m result;

    public PendingResult(m result) {
        this.result = result;
    }

    public void a(final n callback) {
        f.post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}
