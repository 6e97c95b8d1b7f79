// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.manager.BeaconManager), written from its callers.
package com.kontakt.sdk.android.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.kontakt.sdk.android.configuration.BeaconActivityCheckConfiguration;
import com.kontakt.sdk.android.configuration.ConfigurationValidator;
import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.connection.AbstractServiceConnector;
import com.kontakt.sdk.android.connection.OnServiceBoundListener;
import com.kontakt.sdk.android.data.RssiCalculator;
import com.kontakt.sdk.android.data.RssiCalculators;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.factory.AdvertisingDataController;
import com.kontakt.sdk.android.factory.AdvertisingPackage;
import com.kontakt.sdk.android.factory.Filter;
import com.kontakt.sdk.android.factory.MonitorCallback;
import com.kontakt.sdk.android.factory.MonitorCallbackL;
import com.kontakt.sdk.android.factory.Runners;
import com.kontakt.sdk.android.factory.RunnersL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Scans in this process on the main looper, through the Bluetooth LE API. Monitoring repeats the
 * monitor period (scan for the active part, then report); ranging scans on from the start, restarted
 * by a force scan thread as its configuration says, and reports every check period. Both watch
 * Region.EVERYWHERE.
 */
public final class BeaconManager extends AbstractServiceConnector {

    public static final UUID DEFAULT_KONTAKT_BEACON_PROXIMITY_UUID = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    public interface MonitoringListener {
        void onMonitorStart();

        void onMonitorStop();

        void onRegionEntered(Region region);

        void onRegionAbandoned(Region region);

        void onBeaconAppeared(Region region, BeaconDevice beaconDevice);

        void onBeaconsUpdated(Region region, List<BeaconDevice> beacons);
    }

    public interface RangingListener {
        void onBeaconsDiscovered(Region region, List<BeaconDevice> beacons);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private List<Filter<AdvertisingPackage>> filters = new ArrayList<>();
    private int scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
    private BeaconActivityCheckConfiguration activityCheckConfiguration = BeaconActivityCheckConfiguration.DEFAULT;
    private ForceScanConfiguration forceScanConfiguration = ForceScanConfiguration.DEFAULT;
    private MonitorPeriod monitorPeriod = MonitorPeriod.MINIMAL;
    private RssiCalculator rssiCalculator = RssiCalculators.newLimitedMeanRssiCalculator(1);
    private BeaconDevice.DistanceSort distanceSort = BeaconDevice.DistanceSort.DISABLED;
    private MonitoringListener monitoringListener;
    private RangingListener rangingListener;
    private boolean connected;

    private MonitorCallback callback;
    private MonitorCallbackL callbackL;
    private BluetoothLeScanner scanner;
    private Runnable activeRunner;
    private Runnable passiveRunner;
    private Thread forceScanThread;

    private final Runnable activePeriod = new Runnable() {
        @Override
        public void run() {
            activeRunner.run();
            handler.postDelayed(passivePeriod, monitorPeriod.getActivePeriod());
        }
    };

    private final Runnable passivePeriod = new Runnable() {
        @Override
        public void run() {
            // posted first: a listener that disconnects removes it again
            handler.postDelayed(activePeriod, monitorPeriod.getPassivePeriod());
            passiveRunner.run();
        }
    };

    private final Runnable rangingCheck = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(rangingCheck, activityCheckConfiguration.getCheckPeriod());
            callback.updateState();
            callback.onMonitorStopped();
        }
    };

    private BeaconManager(Context context) {
        super(context, new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN});
    }

    public static BeaconManager newInstance(Context context) {
        return new BeaconManager(context);
    }

    public boolean isBluetoothLeSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /** One of the ScanSettings scan modes; others give low power. */
    public void setScanMode(int scanMode) {
        this.scanMode = ConfigurationValidator.returnSameOrDefaultScanMode(scanMode);
    }

    public void addFilter(Filter<AdvertisingPackage> filter) {
        List<Filter<AdvertisingPackage>> next = new ArrayList<>(filters);
        next.add(filter);
        ConfigurationValidator.validateFilters(next);
        filters = next;
    }

    public void setBeaconActivityCheckConfiguration(BeaconActivityCheckConfiguration configuration) {
        ConfigurationValidator.validate(configuration);
        this.activityCheckConfiguration = configuration;
    }

    public void setForceScanConfiguration(ForceScanConfiguration configuration) {
        ConfigurationValidator.validate(configuration);
        this.forceScanConfiguration = configuration;
    }

    public void setMonitorPeriod(MonitorPeriod monitorPeriod) {
        ConfigurationValidator.validate(monitorPeriod);
        this.monitorPeriod = monitorPeriod;
    }

    public void setRssiCalculator(RssiCalculator rssiCalculator) {
        this.rssiCalculator = rssiCalculator;
    }

    public void setDistanceSort(BeaconDevice.DistanceSort distanceSort) {
        this.distanceSort = distanceSort;
    }

    public void registerMonitoringListener(MonitoringListener listener) {
        this.monitoringListener = listener;
    }

    public void registerRangingListener(RangingListener listener) {
        this.rangingListener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Checks the Bluetooth permissions, then reports bound from the main looper. */
    public void connect(final OnServiceBoundListener listener) {
        checkPermissions();
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onServiceBound();
            }
        });
    }

    public void startMonitoring() {
        start(new MonitorCallback(monitoringListener, null, activityCheckConfiguration, distanceSort));
        activeRunner = newRunner(Runners.RunnerType.MONITOR_ACTIVE_RUNNER);
        passiveRunner = newRunner(Runners.RunnerType.MONITOR_PASSIVE_RUNNER);
        activePeriod.run();
    }

    public void startRanging() {
        start(new MonitorCallback(null, rangingListener, activityCheckConfiguration, distanceSort));
        newRunner(Runners.RunnerType.MONITOR_ACTIVE_RUNNER).run();
        forceScanThread = new Thread(newRunner(Runners.RunnerType.FORCE_SCAN_RUNNER), "ForceScan");
        forceScanThread.start();
        handler.postDelayed(rangingCheck, activityCheckConfiguration.getCheckPeriod());
    }

    @Override
    public void disconnect() {
        stopScanning();
        connected = false;
        super.disconnect();
    }

    private void start(MonitorCallback monitorCallback) {
        stopScanning();
        AdvertisingDataController.init(rssiCalculator, filters);
        callback = monitorCallback;
        if (Build.VERSION.SDK_INT >= 21) {
            callbackL = new MonitorCallbackL(monitorCallback);
            scanner = adapter.getBluetoothLeScanner();
        }
    }

    private Runnable newRunner(Runners.RunnerType type) {
        if (callbackL != null) {
            return RunnersL.newRunner(type, RunnersL.Configuration.builder()
                    .setBluetoothLeScanner(scanner)
                    // iBeacon frames only (Apple's company id, type 0x02, length 0x15); with no
                    // filter Android delivers nothing while the screen is off
                    .addScanFilters(Collections.singletonList(new ScanFilter.Builder()
                            .setManufacturerData(0x004C, new byte[]{0x02, 0x15}, new byte[]{(byte) 0xFF, (byte) 0xFF})
                            .build()))
                    .setScanCallback(callbackL)
                    .setScanSettings(new ScanSettings.Builder().setScanMode(scanMode).build())
                    .setMonitorPeriod(monitorPeriod)
                    .setForceScanConfiguration(forceScanConfiguration)
                    .build());
        }
        return Runners.newRunner(type, Runners.Configuration.builder()
                .setBluetoothAdapter(adapter)
                .setScanCallback(callback)
                .addFilters(filters)
                .setMonitorPeriod(monitorPeriod)
                .setForceScanConfiguration(forceScanConfiguration)
                .build());
    }

    private void stopScanning() {
        handler.removeCallbacksAndMessages(null);
        if (forceScanThread != null) {
            forceScanThread.interrupt();
            try {
                forceScanThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            forceScanThread = null;
        }
        if (callback != null) {
            if (callbackL != null) {
                scanner.stopScan(callbackL);
            } else {
                adapter.stopLeScan(callback);
            }
            callback.close();
            callback = null;
            callbackL = null;
        }
    }
}
