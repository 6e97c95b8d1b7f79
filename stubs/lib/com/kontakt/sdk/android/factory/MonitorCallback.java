// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.factory.MonitorCallback), written from its callers.
package com.kontakt.sdk.android.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.kontakt.sdk.android.configuration.BeaconActivityCheckConfiguration;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.manager.BeaconManager;
import com.kontakt.sdk.android.util.Logger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Turns scanned iBeacon advertisements into the beacons of Region.EVERYWHERE and reports them to the
 * listener of the running mode (a null listener is not told).
 */
public final class MonitorCallback implements BluetoothAdapter.LeScanCallback, Closeable {

    private static final String TAG = MonitorCallback.class.getSimpleName();

    private final Region region = Region.EVERYWHERE;
    private final Map<Integer, Seen> beacons = new LinkedHashMap<>();
    private final BeaconManager.MonitoringListener monitoringListener;
    private final BeaconManager.RangingListener rangingListener;
    private final long inactivityTimeout;
    private final BeaconDevice.DistanceSort distanceSort;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean closed;

    public MonitorCallback(BeaconManager.MonitoringListener monitoringListener,
                           BeaconManager.RangingListener rangingListener,
                           BeaconActivityCheckConfiguration activityCheckConfiguration,
                           BeaconDevice.DistanceSort distanceSort) {
        this.monitoringListener = monitoringListener;
        this.rangingListener = rangingListener;
        this.inactivityTimeout = activityCheckConfiguration.getBeaconInactivityTimeout();
        this.distanceSort = distanceSort;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // results from other threads (binder, force scan) are handled on the main looper
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onLeScan(device, rssi, scanRecord);
                }
            });
            return;
        }
        if (closed || !AdvertisingDataController.isDeviceBeacon(scanRecord)) {
            return;
        }
        AdvertisingDataController controller = AdvertisingDataController.getInstance();
        AdvertisingPackage advertisingPackage = controller.createAdvertisingPackage(device, rssi, scanRecord);
        try {
            if (!controller.filter(advertisingPackage)) {
                return;
            }
        } catch (JSONException e) {
            Logger.e(TAG, "filter failed: " + e);
            return;
        }
        BeaconDevice beacon = new BeaconDevice(advertisingPackage);
        // the key of the device's RSSI readings: the package's device hash, as AdvertisingDataController makes it
        int rssiKey = advertisingPackage.getDeviceHashCode();
        boolean entered = beacons.isEmpty();
        boolean appeared = beacons.put(beacon.hashCode(), new Seen(beacon, rssiKey)) == null;
        if (monitoringListener != null) {
            if (entered) monitoringListener.onRegionEntered(region);
            if (appeared) monitoringListener.onBeaconAppeared(region, beacon);
        }
    }

    void onMonitorStarted() {
        Logger.d(TAG, ": active period of ", region.toString());
    }

    void notifyScanStarted() {
        if (monitoringListener != null) monitoringListener.onMonitorStart();
    }

    void notifyScanStopped() {
        if (monitoringListener != null) monitoringListener.onMonitorStop();
    }

    /** Drops the beacons unseen for the inactivity timeout; the region is abandoned when none is left. */
    public void updateState() {
        boolean hadBeacons = !beacons.isEmpty();
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Seen> it = beacons.values().iterator(); it.hasNext(); ) {
            Seen seen = it.next();
            if (now - seen.time > inactivityTimeout) {
                it.remove();
                AdvertisingDataController.clearCalculatorResource(seen.rssiKey);
            }
        }
        if (hadBeacons && beacons.isEmpty() && monitoringListener != null) {
            monitoringListener.onRegionAbandoned(region);
        }
    }

    /** Reports the region's present beacons (possibly none), in the chosen distance order. */
    public void onMonitorStopped() {
        List<BeaconDevice> list = new ArrayList<>();
        for (Seen seen : beacons.values()) {
            list.add(seen.device);
        }
        if (distanceSort != BeaconDevice.DistanceSort.DISABLED) {
            Collections.sort(list, new Comparator<BeaconDevice>() {
                @Override
                public int compare(BeaconDevice a, BeaconDevice b) {
                    int order = Double.compare(a.getAccuracy(), b.getAccuracy());
                    return distanceSort == BeaconDevice.DistanceSort.DESC ? -order : order;
                }
            });
        }
        list = Collections.unmodifiableList(list);
        if (monitoringListener != null) monitoringListener.onBeaconsUpdated(region, list);
        if (rangingListener != null) rangingListener.onBeaconsDiscovered(region, list);
    }

    /** Forgets the beacons and the RSSI readings. */
    @Override
    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        beacons.clear();
        AdvertisingDataController.clear();
    }

    private static final class Seen {
        final BeaconDevice device;
        final int rssiKey;
        final long time = SystemClock.elapsedRealtime();

        Seen(BeaconDevice device, int rssiKey) {
            this.device = device;
            this.rssiKey = rssiKey;
        }
    }
}
