/*
 * Stand-in for a wearable node (shrunk name k), part of the in-process device link in stubs/.
 */
package com.google.android.gms.wearable;

public class k {
    private final String id;

    k(String id) {
        this.id = id;
    }

    /** The node's id. */
    public String a() {
        return id;
    }
}
