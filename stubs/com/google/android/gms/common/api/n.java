/*
 * Stand-in for a Play services result callback (shrunk name n), part of the in-process device link
 * in stubs/.
 */
package com.google.android.gms.common.api;

public interface n {
    void a(m result);
}
