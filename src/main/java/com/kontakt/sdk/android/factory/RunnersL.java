/*
 * Lollipop counterpart of Runners. It builds the same three kinds of Runnable around
 * BluetoothLeScanner, which takes scan filters and settings each time a scan starts. The
 * Configuration carries the scanner, filters, settings, an API 21 ScanCallback and the force-scan
 * periods. Each factory captures these values when it creates its Runnable. The two monitor
 * runners expect the callback to be a MonitorCallbackL: one starts a scan with it and the other
 * stops the scan registered under it. The force-scan runner cycles the scan with any ScanCallback
 * until its thread is interrupted.
 */
package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class RunnersL {

  private static final String TAG = RunnersL.class.getSimpleName();

  private RunnersL() {
  }

  /**
   * Neither argument is checked. A null runnerType throws NullPointerException from the switch.
   */
  public static Runnable newRunner(final Runners.RunnerType runnerType, final Configuration configuration) {
    switch (runnerType) {
      case MONITOR_ACTIVE_RUNNER: {
        return newMonitorActiveRunnerL(configuration);
      }
      case MONITOR_PASSIVE_RUNNER: {
        return newMonitorPassiveRunnerL(configuration);
      }
      case FORCE_SCAN_RUNNER: {
        return newForceScanRunnerL(configuration);
      }
      default:
        // Reached only by a RunnerType constant that has no case above.
        throw new RuntimeException();
    }
  }

  private static Runnable newMonitorPassiveRunnerL(final Configuration configuration) {
    final BluetoothLeScanner scanner = configuration.bluetoothLeScanner;
    // The cast happens when the runner is created. A scan callback that is not a MonitorCallbackL
    // fails here rather than in run.
    final MonitorCallbackL monitorCallback = (MonitorCallbackL) configuration.scanCallback;

    return new Runnable() {
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void run() {
        Logger.d(TAG, ": notify scan stopped");
        monitorCallback.notifyScanStopped();

        Logger.d(TAG, ": stopping scan");
        // stopScan identifies the scan by its callback object. For this to stop the scan the
        // active runner started, both configurations must hold the same callback.
        scanner.stopScan(monitorCallback);

        Logger.d(TAG, ": update state");
        monitorCallback.updateState();

        Logger.d(TAG, ": on monitor stopped");
        monitorCallback.onMonitorStopped();
      }
    };
  }

  private static Runnable newMonitorActiveRunnerL(final Configuration configuration) {
    final BluetoothLeScanner scanner = configuration.bluetoothLeScanner;
    final MonitorCallbackL monitorCallback = (MonitorCallbackL) configuration.scanCallback;
    // Filters and settings take effect only when startScan is called. Changing them does not alter
    // a scan that is already running.
    final ScanSettings scanSettings = configuration.scanSettings;
    final List<ScanFilter> scanFilters = configuration.scanFilterList;

    return new Runnable() {
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void run() {
        Logger.d(TAG, ": start Scan");
        // An empty filter list means no filtering by the scanner. Settings are passed to the
        // scanner as they were set, including null if setScanSettings was never called.
        scanner.startScan(scanFilters, scanSettings, monitorCallback);

        Logger.d(TAG, ": on Monitor started");
        monitorCallback.onMonitorStarted();

        Logger.d(TAG, ": notify scan started");
        monitorCallback.notifyScanStarted();
      }
    };
  }

  private static Runnable newForceScanRunnerL(final Configuration configuration) {
    final BluetoothLeScanner scanner = configuration.bluetoothLeScanner;
    // Unlike the monitor runners, this one accepts any ScanCallback.
    final ScanCallback scanCallback = configuration.scanCallback;
    final ScanSettings scanSettings = configuration.scanSettings;
    final List<ScanFilter> scanFilters = configuration.scanFilterList;
    // Both periods are read once, here. The runner keeps these values, and forceScanConfiguration
    // must be set before build or this line throws NullPointerException.
    final long forceScanActivePeriod = configuration.forceScanConfiguration.getForceScanActivePeriod();
    final long forceScanPassivePeriod = configuration.forceScanConfiguration.getForceScanPassivePeriod();

    return new Runnable() {
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void run() {
        try {
          if (scanner == null) {
            Logger.e(TAG, ": unexpected error occured - Bluetooth Scanner is null");
          } else {
            // One cycle is stop, wait the passive period, start with the captured filters and
            // settings, wait the active period. For example, with a passive period of 1000 ms and
            // an active period of 5000 ms, the scanner is off about 1000 ms in every 6000.
            while (!Thread.currentThread().isInterrupted()) {
              Logger.d(TAG, ": stopping Scan (force)");
              scanner.stopScan(scanCallback);

              Logger.d(TAG, ": Sleep during passive period: ", String.valueOf(forceScanPassivePeriod));
              TimeUnit.MILLISECONDS.sleep(forceScanPassivePeriod);

              Logger.d(TAG, ": Starting scan (force)");
              scanner.startScan(scanFilters, scanSettings, scanCallback);

              Logger.d(TAG, ": Sleep during active period: ", String.valueOf(forceScanActivePeriod));
              TimeUnit.MILLISECONDS.sleep(forceScanActivePeriod);
            }

            // Stops the scan left running by the last cycle when the loop ends on the interrupt
            // check rather than inside a sleep.
            scanner.stopScan(scanCallback);
            Logger.d(TAG, ": force scan finished");
          }
        } catch (InterruptedException e) {
          // Stops the scan on the interrupt path as well, and keeps the thread's interrupt status.
          scanner.stopScan(scanCallback);
          Thread.currentThread().interrupt();
          Logger.d(TAG, ": force scan interrupted");
        }
      }
    };
  }

  public static final class Configuration {

    public final BluetoothLeScanner bluetoothLeScanner;

    /**
     * Passed to startScan by both the active and the force-scan runner.
     */
    public final List<ScanFilter> scanFilterList;

    public final ScanSettings scanSettings;

    public final ScanCallback scanCallback;

    public final MonitorPeriod monitorPeriod;

    public final ForceScanConfiguration forceScanConfiguration;

    private Configuration(Builder builder) {
      this.monitorPeriod = builder.monitorPeriod;
      this.bluetoothLeScanner = builder.bluetoothLeScanner;
      this.scanCallback = builder.scanCallback;
      this.forceScanConfiguration = builder.forceScanConfiguration;
      // This is a read-only view of the builder's list, not a copy. Filters added to the same
      // builder after build also show here.
      this.scanFilterList = Collections.unmodifiableList(builder.scanFilters);
      this.scanSettings = builder.scanSettings;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {

      private BluetoothLeScanner bluetoothLeScanner;

      private List<ScanFilter> scanFilters;

      private ScanCallback scanCallback;

      private MonitorPeriod monitorPeriod;

      private ForceScanConfiguration forceScanConfiguration;

      private ScanSettings scanSettings;

      private Builder() {
        // The list starts empty, so build always has a list to wrap even when addScanFilters is
        // never called.
        this.scanFilters = new ArrayList<>();
      }

      public Builder setMonitorPeriod(MonitorPeriod monitorPeriod) {
        this.monitorPeriod = monitorPeriod;
        return this;
      }

      public Builder setBluetoothLeScanner(BluetoothLeScanner bluetoothLeScanner) {
        this.bluetoothLeScanner = bluetoothLeScanner;
        return this;
      }

      public Builder setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        return this;
      }

      /**
       * Adds to the filters from earlier calls instead of replacing them; duplicates are kept.
       */
      public Builder addScanFilters(Collection<ScanFilter> scanFilters) {
        this.scanFilters.addAll(scanFilters);
        return this;
      }

      public Builder setForceScanConfiguration(ForceScanConfiguration forceScanConfiguration) {
        this.forceScanConfiguration = forceScanConfiguration;
        return this;
      }

      public Builder setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
        return this;
      }

      /**
       * No field is validated. Any setter that was not called leaves its field null.
       */
      public Configuration build() {
        return new Configuration(this);
      }
    }
  }
}
