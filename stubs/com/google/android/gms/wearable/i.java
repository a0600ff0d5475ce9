/*
 * Stand-in for the wearable send-message result (shrunk name i), part of the in-process device
 * link in stubs/.
 */
package com.google.android.gms.wearable;

public class i implements com.google.android.gms.common.api.m {
}
