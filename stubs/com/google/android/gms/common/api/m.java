/*
 * Stand-in for a Play services result (shrunk name m), part of the in-process device link in
 * stubs/.
 */
package com.google.android.gms.common.api;

public interface m {
}
