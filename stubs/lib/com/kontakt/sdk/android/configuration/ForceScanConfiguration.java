// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.configuration.ForceScanConfiguration), written from its callers.
package com.kontakt.sdk.android.configuration;

/** How a continuous scan is restarted: scanning for the active period, stopped for the passive one (ms). */
public final class ForceScanConfiguration {
    public static final ForceScanConfiguration DEFAULT = new ForceScanConfiguration(1000, 500);

    private final long forceScanActivePeriod;
    private final long forceScanPassivePeriod;

    private ForceScanConfiguration(long forceScanActivePeriod, long forceScanPassivePeriod) {
        this.forceScanActivePeriod = forceScanActivePeriod;
        this.forceScanPassivePeriod = forceScanPassivePeriod;
    }

    public long getForceScanActivePeriod() {
        return forceScanActivePeriod;
    }

    public long getForceScanPassivePeriod() {
        return forceScanPassivePeriod;
    }
}
