// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.configuration.BeaconActivityCheckConfiguration), written from its callers.
package com.kontakt.sdk.android.configuration;

/** A beacon unseen for the inactivity timeout is dropped; activity is checked every check period (ms). */
public final class BeaconActivityCheckConfiguration {
    public static final BeaconActivityCheckConfiguration DEFAULT = new BeaconActivityCheckConfiguration(3000, 1000);

    private final long beaconInactivityTimeout;
    private final long checkPeriod;

    private BeaconActivityCheckConfiguration(long beaconInactivityTimeout, long checkPeriod) {
        this.beaconInactivityTimeout = beaconInactivityTimeout;
        this.checkPeriod = checkPeriod;
    }

    public long getBeaconInactivityTimeout() {
        return beaconInactivityTimeout;
    }

    public long getCheckPeriod() {
        return checkPeriod;
    }
}
