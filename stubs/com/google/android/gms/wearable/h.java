/*
 * Stand-in for the wearable message listener (shrunk name h), part of the in-process device link
 * in stubs/.
 */
package com.google.android.gms.wearable;

public interface h {
    void a(MessageEvent event);
}
