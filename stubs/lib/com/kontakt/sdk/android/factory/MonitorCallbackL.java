// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.factory.MonitorCallbackL), written from its callers.
package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;

/** The BluetoothLeScanner form of a MonitorCallback, as RunnersL uses it. */
@TargetApi(21)
public final class MonitorCallbackL extends RangeCallbackL<MonitorCallback> {

    public MonitorCallbackL(MonitorCallback monitorCallback) {
        super(monitorCallback);
    }

    void onMonitorStarted() {
        wrappedScanCallback.onMonitorStarted();
    }

    void notifyScanStarted() {
        wrappedScanCallback.notifyScanStarted();
    }

    void notifyScanStopped() {
        wrappedScanCallback.notifyScanStopped();
    }

    void updateState() {
        wrappedScanCallback.updateState();
    }

    void onMonitorStopped() {
        wrappedScanCallback.onMonitorStopped();
    }
}
