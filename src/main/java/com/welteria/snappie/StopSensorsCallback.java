/*
 * Receives the result of the STOP_SENSORS send made in stopSensors and only then calls
 * apiClient.b() on the handler, whatever the result holds, so that call follows the send.
 */
package com.welteria.snappie;

class StopSensorsCallback implements com.google.android.gms.common.api.n {

    final WatchConnectionHandler handler;

    StopSensorsCallback(final WatchConnectionHandler handler){
        super();
        this.handler = handler;
    }

    @Override
    public void a(com.google.android.gms.common.api.m result) {
        onStopSent((com.google.android.gms.wearable.i) result);
    }

    public void onStopSent(com.google.android.gms.wearable.i stat){
        handler.apiClient.b();
    }
}
