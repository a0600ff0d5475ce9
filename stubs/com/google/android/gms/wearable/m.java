/*
 * Stand-in for the wearable connected-nodes result (shrunk name m), part of the in-process device
 * link in stubs/.
 */
package com.google.android.gms.wearable;

import java.util.List;

public class m implements com.google.android.gms.common.api.m {
    private final List<k> nodes;

    m(List<k> nodes) {
        this.nodes = nodes;
    }

    /** The connected nodes. */
    public List<k> b() {
        return nodes;
    }
}
