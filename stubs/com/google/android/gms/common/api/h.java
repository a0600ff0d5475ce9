/*
 * Stand-in for the Play services connection callbacks (shrunk name h), part of the in-process
 * device link in stubs/.
 */
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface h {
    /** Connected. */
    void a(Bundle bundle);

    /** Connection suspended, with the cause. */
    void a(int cause);
}
