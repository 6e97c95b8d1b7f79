// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.configuration.MonitorPeriod), written from its callers.
package com.kontakt.sdk.android.configuration;

/** One monitoring cycle: scanning for the active period, then idle for the passive period (ms). */
public final class MonitorPeriod {
    public static final MonitorPeriod MINIMAL = new MonitorPeriod(3000, 2000);

    private final long activePeriod;
    private final long passivePeriod;

    private MonitorPeriod(long activePeriod, long passivePeriod) {
        this.activePeriod = activePeriod;
        this.passivePeriod = passivePeriod;
    }

    public long getActivePeriod() {
        return activePeriod;
    }

    public long getPassivePeriod() {
        return passivePeriod;
    }
}
