/*
 * Builds Runnables that drive pre-Lollipop BLE scanning through BluetoothAdapter startLeScan and
 * stopLeScan. The runner is chosen by RunnerType and reads its values from a Configuration made
 * with its Builder. The monitor-active runner starts a scan and signals the MonitorCallback. The
 * monitor-passive runner stops that scan and signals the stop. The force-scan runner repeats stop,
 * sleep, start, sleep until its thread is interrupted. Each factory reads what it needs from the
 * configuration once, when the Runnable is created.
 */
package com.kontakt.sdk.android.factory;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.util.Logger;
import com.kontakt.sdk.core.util.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Runners {

  public static final String TAG = Runners.class.getSimpleName();

  private Runners() {
  }

  /**
   * Only the two arguments are checked here. Fields inside the configuration are read by the
   * factory for each type.
   */
  public static Runnable newRunner(final RunnerType runnerType, final Configuration configuration) {
    Preconditions.checkNotNull(runnerType, "Runner type cannot be null");
    Preconditions.checkNotNull(configuration, "Configuration cannot be null");

    switch (runnerType) {
      case MONITOR_ACTIVE_RUNNER: {
        return newMonitorActiveRunner(configuration);
      }
      case MONITOR_PASSIVE_RUNNER: {
        return newMonitorPassiveRunner(configuration);
      }
      case FORCE_SCAN_RUNNER: {
        return newForceScanRunner(configuration);
      }
      default:
        // Reached only by a RunnerType constant that has no case above.
        throw new RuntimeException();
    }
  }

  /**
   * Both periods are read here, at creation. A null forceScanConfiguration therefore throws
   * NullPointerException now, not when the runner executes.
   */
  private static Runnable newForceScanRunner(final Configuration configuration) {
    final BluetoothAdapter adapter = configuration.bluetoothAdapter;
    final BluetoothAdapter.LeScanCallback scanCallback = configuration.scanCallback;
    final long forceScanActivePeriod = configuration.forceScanConfiguration.getForceScanActivePeriod();
    final long forceScanPassivePeriod = configuration.forceScanConfiguration.getForceScanPassivePeriod();

    return new Runnable() {
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
      @Override
      public void run() {
        try {
          if (adapter == null) {
            Logger.e(TAG, "unexpected error occured - BluetoothAdapter is null.");
          } else {
            // Each cycle stops the scan, waits the passive period, restarts the scan and waits the
            // active period. For example, with a passive period of 1000 ms and an active period of
            // 5000 ms, a cycle takes about 6000 ms, of which about 5000 are spent scanning.
            while (!Thread.currentThread().isInterrupted()) {
              Logger.d(TAG, ": stopping Scan (force)");
              adapter.stopLeScan(scanCallback);

              Logger.d(TAG, ": Sleep during passive period: ", String.valueOf(forceScanPassivePeriod));
              TimeUnit.MILLISECONDS.sleep(forceScanPassivePeriod);

              Logger.d(TAG, ": Starting scan (force)");
              adapter.startLeScan(scanCallback);

              Logger.d(TAG, ": Sleep during active period: " + String.valueOf(forceScanActivePeriod));
              TimeUnit.MILLISECONDS.sleep(forceScanActivePeriod);
            }

            // Stops the scan left running by the last cycle when the loop ends on the interrupt
            // check rather than inside a sleep.
            adapter.stopLeScan(scanCallback);
            Logger.d(TAG, ": force scan finished");
          }
        } catch (InterruptedException e) {
          // An interrupt can arrive during the active sleep while the scan is still running, so
          // the scan is stopped here too. sleep cleared the interrupt flag when it threw; setting
          // it again lets the code running this Runnable see the interrupt.
          adapter.stopLeScan(scanCallback);
          Thread.currentThread().interrupt();
          Logger.d(TAG, ": force scan interrupted");
        }
      }
    };
  }

  private static Runnable newMonitorPassiveRunner(final Configuration configuration) {
    final BluetoothAdapter bluetoothAdapter = configuration.bluetoothAdapter;
    // The cast runs when the runner is built. A scan callback that is not a MonitorCallback
    // therefore fails here, before run is ever called.
    final MonitorCallback monitorCallback = (MonitorCallback) configuration.scanCallback;

    return new Runnable() {
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
      @Override
      public void run() {
        // With no adapter the runner does nothing, like the active runner.
        if (bluetoothAdapter == null) return;
        monitorCallback.notifyScanStopped();
        bluetoothAdapter.stopLeScan(monitorCallback);
        monitorCallback.updateState();
        monitorCallback.onMonitorStopped();
      }
    };
  }

  private static Runnable newMonitorActiveRunner(final Configuration configuration) {
    final BluetoothAdapter bluetoothAdapter = configuration.bluetoothAdapter;
    final MonitorCallback monitorCallback = (MonitorCallback) configuration.scanCallback;

    return new Runnable() {
      @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
      @Override
      public void run() {
        // onMonitorStarted and notifyScanStarted are reached only after startLeScan has been
        // called on a real adapter.
        if (bluetoothAdapter != null) {
          bluetoothAdapter.startLeScan(monitorCallback);
          monitorCallback.onMonitorStarted();
          monitorCallback.notifyScanStarted();
        }
      }
    };
  }

  public enum RunnerType {
    MONITOR_ACTIVE_RUNNER,
    MONITOR_PASSIVE_RUNNER,
    FORCE_SCAN_RUNNER
  }

  public static final class Configuration {

    public final BluetoothAdapter bluetoothAdapter;

    public final List<Filter<AdvertisingPackage>> filtersList;

    public final BluetoothAdapter.LeScanCallback scanCallback;

    public final MonitorPeriod monitorPeriod;

    public final ForceScanConfiguration forceScanConfiguration;

    private Configuration(Builder builder) {
      this.monitorPeriod = builder.monitorPeriod;
      this.bluetoothAdapter = builder.bluetoothAdapter;
      this.scanCallback = builder.scanCallback;
      this.forceScanConfiguration = builder.forceScanConfiguration;
      // This is a read-only view of the builder's list, not a copy. Filters added to the same
      // builder after build also appear in this configuration.
      this.filtersList = Collections.unmodifiableList(builder.filtersList);
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {

      private BluetoothAdapter bluetoothAdapter;

      private List<Filter<AdvertisingPackage>> filtersList;

      private BluetoothAdapter.LeScanCallback scanCallback;

      private MonitorPeriod monitorPeriod;

      private ForceScanConfiguration forceScanConfiguration;

      private Builder() {
        // The list starts empty, so build always has a list to wrap even when addFilters is never
        // called.
        this.filtersList = new LinkedList<>();
      }

      public Builder setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
        return this;
      }

      public Builder setForceScanConfiguration(ForceScanConfiguration forceScanConfiguration) {
        this.forceScanConfiguration = forceScanConfiguration;
        return this;
      }

      public Builder setMonitorPeriod(MonitorPeriod monitorPeriod) {
        this.monitorPeriod = monitorPeriod;
        return this;
      }

      public Builder setScanCallback(BluetoothAdapter.LeScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        return this;
      }

      /**
       * Adds to the filters from earlier calls instead of replacing them; duplicates are kept.
       */
      public Builder addFilters(Collection<Filter<AdvertisingPackage>> filtersList) {
        this.filtersList.addAll(filtersList);
        return this;
      }

      /**
       * No field is validated. Any setter that was not called leaves its field null in the built
       * configuration.
       */
      public Configuration build() {
        return new Configuration(this);
      }
    }

  }
}
