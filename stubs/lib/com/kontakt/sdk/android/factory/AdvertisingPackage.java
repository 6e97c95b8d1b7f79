// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.factory.AdvertisingPackage), written from its callers.
package com.kontakt.sdk.android.factory;

import android.bluetooth.BluetoothDevice;

import com.kontakt.sdk.core.Proximity;

import java.util.UUID;

/** The readings of one iBeacon advertisement. */
public interface AdvertisingPackage {
    byte[] getManufacturerData();

    byte[] getServiceData();

    double getRssi();

    UUID getProximityUUID();

    int getMajor();

    int getMinor();

    String getBeaconUniqueId();

    int getFirmwareVersion();

    int getBatteryPercentagePower();

    BluetoothDevice getBluetoothDevice();

    int getTxPower();

    double getAccuracy();

    Proximity getProximity();

    long getTimestamp();

    int getDeviceHashCode();
}
