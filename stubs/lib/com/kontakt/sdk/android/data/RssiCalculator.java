// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.data.RssiCalculator), written from its callers.
package com.kontakt.sdk.android.data;

/** Smooths the RSSI readings of each device, keyed by a per-device hash. */
public interface RssiCalculator {
    double calculateRssi(int key, int rssi);

    void clear(int key);

    void clear();
}
