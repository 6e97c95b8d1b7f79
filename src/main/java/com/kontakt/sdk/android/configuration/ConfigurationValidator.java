/*
 * Checks configuration objects against the smallest allowed values, taken from each type's DEFAULT
 * or MINIMAL instance, and throws when a period is too short or there are too many filters. The
 * validate overloads keep no state and can be called in any order. The scan mode helper does not
 * throw; it maps unknown values to a fallback.
 */
package com.kontakt.sdk.android.configuration;

import android.bluetooth.le.ScanSettings;

import com.kontakt.sdk.android.factory.AdvertisingPackage;
import com.kontakt.sdk.android.factory.Filter;
import com.kontakt.sdk.core.common.Preconditions;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * A utility class responsible for configurations instances validation.
 */
public final class ConfigurationValidator {

    /**
     * Upper bound used by validateFilters: ten filters pass and eleven fail.
     */
    private static final int MAX_FILTERS_SIZE = 10;

    private ConfigurationValidator() {
        // Prevents from instantiation
    }

    /**
     * Validates if the {@code activityCheckConfiguration} contains proper values.<br>
     * If validation fails, the exception is thrown.<br>
     * <br>
     * Default values of {@link BeaconActivityCheckConfiguration} are the minimal allowed values.
     *
     * @param activityCheckConfiguration
     *         The configuration to validate
     */
    public static void validate(BeaconActivityCheckConfiguration activityCheckConfiguration) {
        // This is a reference comparison, so only the DEFAULT instance itself skips the checks.
        // Any other instance, even one with equal values, is checked and passes only if each value
        // is at least the default.
        if (activityCheckConfiguration != BeaconActivityCheckConfiguration.DEFAULT) {
            BeaconActivityCheckConfiguration minimalConfiguration = BeaconActivityCheckConfiguration.DEFAULT;

            final long timeout = activityCheckConfiguration.getBeaconInactivityTimeout();
            final long minimalTimeout = minimalConfiguration.getBeaconInactivityTimeout();

            // Values are in milliseconds but the message shows seconds; toSeconds truncates, so a
            // 5999 ms minimum would read as 5 seconds.
            Preconditions.checkArgument(
                timeout >= minimalTimeout,
                String.format("The inactivity timeout must be no shorter than %d seconds",
                    TimeUnit.MILLISECONDS.toSeconds(minimalTimeout)));

            final long checkPeriod = activityCheckConfiguration.getCheckPeriod();
            final long minimalCheckPeriod = minimalConfiguration.getCheckPeriod();

            Preconditions.checkArgument(
                checkPeriod >= minimalCheckPeriod,
                String.format("The check period must be no shorter than %d seconds",
                    TimeUnit.MILLISECONDS.toSeconds(minimalCheckPeriod)));
        }
    }

    public static void validate(ForceScanConfiguration configuration) {
        final ForceScanConfiguration minConfig = ForceScanConfiguration.DEFAULT;
        // Here the minimum is compared and printed in raw milliseconds, with no conversion.
        if (configuration.getForceScanActivePeriod() < minConfig.getForceScanActivePeriod()) {
            throw new IllegalArgumentException(
                String.format("The Force Scan Active period must not be shorter than %d milliseconds",
                    minConfig.getForceScanActivePeriod()));
        }

        // The passive floor comes from the same DEFAULT instance as the active one.
        if (configuration.getForceScanPassivePeriod() < minConfig.getForceScanPassivePeriod()) {
            throw new IllegalArgumentException(
                String.format("The Force Scan Passive period must not be shorter than %d",
                    minConfig.getForceScanPassivePeriod()));
        }
    }

    public static void validate(MonitorPeriod monitorPeriod) {
        // MonitorPeriod.MINIMAL sets the floor; a period exactly equal to it passes because the
        // check uses >=.
        long minActivePeriod = MonitorPeriod.MINIMAL.getActivePeriod();
        Preconditions.checkArgument(
            monitorPeriod.getActivePeriod() >= minActivePeriod,
            String.format("Active subperiod should last no shorter than %d seconds",
                TimeUnit.MILLISECONDS.toSeconds(minActivePeriod)));

        long minPassivePeriod = MonitorPeriod.MINIMAL.getPassivePeriod();
        Preconditions.checkArgument(
            monitorPeriod.getPassivePeriod() >= minPassivePeriod,
            String.format("Passive subperiod should last no shorter than %d seconds",
                TimeUnit.MILLISECONDS.toSeconds(minPassivePeriod)));
    }

    public static int returnSameOrDefaultScanMode(int mode) {
        // Only the three listed Android scan modes pass through unchanged; any other int, such as
        // SCAN_MODE_OPPORTUNISTIC or 5, becomes SCAN_MODE_LOW_POWER.
        return mode == ScanSettings.SCAN_MODE_BALANCED
                || mode == ScanSettings.SCAN_MODE_LOW_LATENCY
                || mode == ScanSettings.SCAN_MODE_LOW_POWER ? mode : ScanSettings.SCAN_MODE_LOW_POWER;
    }

    /**
     * Validates if proper number of filters were specified.
     *
     * @param filters the filters to validate
     */
    public static void validateFilters(Collection<Filter<AdvertisingPackage>> filters) {
        // An empty collection passes, and a null one fails on size() before the check runs.
        Preconditions.checkState(filters.size() <= ConfigurationValidator.MAX_FILTERS_SIZE,
                "Too many filters specified. The limit is 10");
    }
}
