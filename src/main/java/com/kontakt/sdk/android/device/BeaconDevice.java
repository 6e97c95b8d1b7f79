/*
 * Holds an immutable snapshot of one scanned beacon, copied from an AdvertisingPackage. It can be
 * passed between Android components as a Parcelable by packing every field into a single Bundle.
 * Identity, equality and ordering all rest on one stored int, the device hash carried over from
 * the package. So two snapshots of the same device with the same name, address and advertising
 * payload compare equal even when rssi or timestamp differ. The nested Characteristics type does
 * the same parcelling for values read over GATT, and connect opens that GATT link through the
 * stored BluetoothDevice.
 */
package com.kontakt.sdk.android.device;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.kontakt.sdk.android.data.Converter;
import com.kontakt.sdk.android.data.ServiceStore;
import com.kontakt.sdk.android.factory.AdvertisingPackage;
import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.util.Preconditions;

import java.util.UUID;

/**
 * Class used to represent Beacon device.
 *
 */
public class BeaconDevice implements Parcelable, Comparable<BeaconDevice> {



    /**
     * Rebuilds a device through the private Parcel constructor, which reads back the single Bundle
     * that writeToParcel wrote.
     */
    public final static Parcelable.Creator<BeaconDevice> CREATOR = new Parcelable.Creator<BeaconDevice>() {

        @Override
        public BeaconDevice createFromParcel(Parcel source) {
            return new BeaconDevice(source);
        }

        @Override
        public BeaconDevice[] newArray(int size) {
            return new BeaconDevice[size];
        }
    };

    /**
     * Named Bundle keys; the remaining keys are inline literals, and the Parcel constructor and
     * writeToParcel must spell each key the same way or the value reads back as a default.
     */
    private static final String PARCEL_RSSI = "rssi";
    private static final String PARCEL_TIMESTAMP = "parcel_timestamp";
    private static final String PARCEL_BLUETOOTH_DEVICE = "parcel_bluetooth_device";

    /**
     * Enum containing sort type for Bluetooth Distance.
     *
     */
    public static enum DistanceSort {
        ASC, DESC, DISABLED
    }

    private final String name;
    private final String address;
    private final double rssi;
    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int firmwareVersion;
    private final String beaconUniqueId;
    private final int txPower;
    private final double accuracy;
    private final long timestamp;
    private final Proximity proximity;
    private final int batteryPower;

    /**
     * Device hash taken from the advertising package; it alone decides hashCode, equals and
     * compareTo.
     */
    private final int hashCode;
    /**
     * Kept so that name and address can be re-read after unparcelling and so that connect can open
     * a GATT connection.
     */
    private final BluetoothDevice device;

    /**
     * The only mutable field: it stays null until setPassword is called and is carried through
     * parcelling with the rest.
     */
    private byte[] password;

    /**
     * @param ap raw package
     */
    public BeaconDevice(AdvertisingPackage ap) {
        // Copies each value from the package as-is, with no recalculation of accuracy or proximity
        // here.
        this.proximityUUID = ap.getProximityUUID();
        this.major = ap.getMajor();
        this.minor = ap.getMinor();
        this.txPower = ap.getTxPower();
        this.accuracy = ap.getAccuracy();
        this.timestamp = ap.getTimestamp();
        this.device = ap.getBluetoothDevice();
        this.beaconUniqueId = ap.getBeaconUniqueId();
        this.firmwareVersion = ap.getFirmwareVersion();
        this.batteryPower = ap.getBatteryPercentagePower();
        this.proximity = ap.getProximity();
        this.rssi = ap.getRssi();
        // Name and address are read from the BluetoothDevice at construction time, so later
        // changes to the device name are not reflected.
        this.address = device.getAddress();
        this.name = device.getName();
        this.hashCode = ap.getDeviceHashCode();
    }


    private BeaconDevice(Parcel in) {
        // Reads the single Bundle written by writeToParcel; each key below must match the key used
        // there.
        Bundle data = in.readBundle(getClass().getClassLoader());
        this.rssi = data.getDouble(PARCEL_RSSI);
        // The device must be restored before name and address, because both are read from it.
        this.device = data.getParcelable(PARCEL_BLUETOOTH_DEVICE);
        this.name = device.getName();
        this.address = device.getAddress();
        this.proximityUUID = (UUID) data.getSerializable("proximity");
        this.major = data.getInt("major");
        this.minor = data.getInt("minor");
        this.txPower = data.getInt("txPower");
        this.accuracy = data.getDouble("accuracy");
        this.password = data.getByteArray("password");
        this.timestamp = data.getLong(PARCEL_TIMESTAMP);
        // Proximity is not parcelled; it is recomputed from the restored accuracy, so the copy
        // holds whatever Proximity.fromDistance gives for that distance.
        this.proximity = Proximity.fromDistance(accuracy);
        this.firmwareVersion = data.getInt("firmware");
        this.beaconUniqueId = data.getString("uniqueId");
        this.batteryPower = data.getInt("batteryPower");
        // Restoring the stored hash, rather than recomputing it, keeps the unparcelled copy equal
        // to the original.
        this.hashCode = data.getInt("hashCode");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Everything goes into one Bundle, so the reader fetches values by key and does not depend
        // on write order.
        Bundle data = new Bundle(getClass().getClassLoader());
        data.putDouble(PARCEL_RSSI, this.rssi);
        data.putParcelable(PARCEL_BLUETOOTH_DEVICE, this.device);
        data.putSerializable("proximity", this.proximityUUID);
        data.putInt("major", this.major);
        data.putInt("minor", this.minor);
        data.putInt("txPower", this.txPower);
        data.putDouble("accuracy", this.accuracy);
        // The password goes into the parcel along with the other values, so any receiver of the
        // parcel also gets it.
        data.putByteArray("password", this.password);
        data.putLong(PARCEL_TIMESTAMP, this.timestamp);
        data.putInt("firmware", this.firmwareVersion);
        data.putString("uniqueId", this.beaconUniqueId);
        data.putInt("batteryPower", this.batteryPower);
        data.putInt("hashCode", this.hashCode);
        dest.writeBundle(data);
    }


    @Override
    public int compareTo(BeaconDevice beaconDevice) {
        Preconditions.checkNotNull(beaconDevice, "Comparing to null beacon device!");
        // A null argument fails the Preconditions check before any comparison. Ordering is by the
        // stored hash as signed ints, e.g. hashes -3 and 7 give a negative result, so the order
        // says nothing about distance or signal.
        return Integer.valueOf(this.hashCode).compareTo(beaconDevice.hashCode);
    }

    @Override
    public boolean equals(Object o) {
        // Devices are equal exactly when their stored hashes match; rssi, accuracy, timestamp and
        // password are not compared.
        return (this == o || (o != null && o instanceof BeaconDevice && ((o == this || this.hashCode == ((BeaconDevice) o).hashCode))));
    }

    @Override
    public int hashCode() {
        return hashCode;
    }


    /**
     * Timestamp fetched from the local system when beacon was recognized.
     *
     * @return timestamp expressed in {@link System#currentTimeMillis()}
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * @return proximity UUID raw value
     * @see {@link com.kontakt.sdk.android.device.Region#getProximity()}
     */
    public UUID getProximityUUID() {
        return proximityUUID;
    }

    /**
     * @see {@link com.kontakt.sdk.core.Proximity}
     */
    public Proximity getProximity() {
        return proximity;
    }

    /**
     * @return battery power as percentage
     */
    public int getBatteryPower() {
        return batteryPower;
    }


    /**
     * @return major raw value
     * @see {@link com.kontakt.sdk.android.device.Region#getMajor()}
     */
    public int getMajor() {
        return major;
    }

    public String getBeaconUniqueId() {
        return beaconUniqueId;
    }

    /**
     * @return minor raw value
     * @see {@link com.kontakt.sdk.android.device.Region#getMinor()}
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return power level of Beacon used by txPower algorithm
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * Returns approximate distance in meters to this beacon device.
     * This value is determined by parameters like:
     * - Measured RSSI for Beacon
     * - TxPower
     *
     * @return distance to beacon in meters
     */
    public double getAccuracy() {
        return accuracy;
    }

    /**
     * @return bluetooth address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param password byte array
     */
    public void setPassword(byte[] password) {
        // Stores the given array reference itself, so later changes to that array are seen through
        // getPassword and by writeToParcel.
        this.password = password;
    }

    /**
     * @return byte array password
     */
    public byte[] getPassword() {
        return password;
    }

    /**
     * @return Received Signal Strength indicator
     */
    public double getRssi() {
        return rssi;
    }

    /**
     * @return name of Beacon device
     */
    public String getName() {
        return name;
    }

    /**
     * @return firmware version as integer value
     */
    public int getFirmwareVersion() {
        return firmwareVersion;
    }


    /**
     * Class holding all Beacon device characteristics.
     *
     */
    public static final class Characteristics implements Parcelable {

        public static final Parcelable.Creator<Characteristics> CREATOR = new Parcelable.Creator<Characteristics>() {

            @Override
            public Characteristics createFromParcel(Parcel source) {
                return new Characteristics(source);
            }

            @Override
            public Characteristics[] newArray(int size) {
                return new Characteristics[size];
            }
        };
        private final UUID proximityUUID;
        private final int major;
        private final int minor;
        private final int powerLevel;
        private final long advertisingInterval;
        private final String batteryLevel;
        private final String manufacturerName;
        private final String modelName;
        private final String firmwareRevision;
        private final String hardwareRevision;

        /**
         * @param serviceStore parsed GATT services
         */
        public Characteristics(ServiceStore serviceStore) {
            // Each value is read once from its ServiceStore wrapper and kept; the service store is
            // not consulted again after construction.
            this.modelName = serviceStore.getPropagatedDeviceNameWrapper().getStringValue();
            this.manufacturerName = serviceStore.getManufacturerNameWrapper().getStringValue();
            this.firmwareRevision = serviceStore.getFirmwareRevisionWrapper().getStringValue();
            this.hardwareRevision = serviceStore.getHardwareRevisionWrapper().getStringValue();
            this.powerLevel = Converter.toPowerLevel(serviceStore.getPowerLevelWrapper().getValue());
            // Battery is kept as text with a percent sign, e.g. an int value of 87 becomes "87%".
            this.batteryLevel = String.valueOf(serviceStore.getBatteryLevelWrapper().getIntValue()) + "%";
            this.proximityUUID = serviceStore.getProximityWrapper().getUUIDValue();
            this.major = Converter.asInt(serviceStore.getMajorWrapper().getValue());
            this.minor = Converter.asInt(serviceStore.getMinorWrapper().getValue());
            // The raw interval is multiplied by 0.625 and rounded to the nearest long, e.g. 160
            // gives 100, and 161 gives 100.625, which rounds to 101.
            this.advertisingInterval = Math.round(serviceStore.getAdvertisingIntervalWrapper().getLongValue() * 0.625);
        }

        private Characteristics(Parcel in) {
            // Keys read here must match those written in writeToParcel below; "name" holds the
            // model name and "txPower" holds the power level.
            Bundle data = in.readBundle();
            this.proximityUUID = (UUID) data.getSerializable("proximity");
            this.modelName = data.getString("name");
            this.manufacturerName = data.getString("manufacturer");
            this.firmwareRevision = data.getString("firmware");
            this.hardwareRevision = data.getString("hardware");
            this.powerLevel = data.getInt("txPower");
            this.batteryLevel = data.getString("battery");
            this.major = data.getInt("major");
            this.minor = data.getInt("minor");
            this.advertisingInterval = data.getLong("interval");
        }

        public UUID getProximityUUID() {
            return proximityUUID;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        /**
         * @return power level
         */
        public int getPowerLevel() {
            return powerLevel;
        }

        /**
         * @return advertising interval in milliseconds
         */
        public long getAdvertisingInterval() {
            return advertisingInterval;
        }

        /**
         * @return battery level in percentage
         */
        public String getBatteryLevel() {
            return batteryLevel;
        }

        /**
         * @return manufacturer name
         */
        public String getManufacturerName() {
            return manufacturerName;
        }

        /**
         * @return model name
         */
        public String getModelName() {
            return modelName;
        }

        /**
         * @return firmware revision
         */
        public String getFirmwareRevision() {
            return firmwareRevision;
        }

        /**
         * @return hardware revision
         */
        public String getHardwareRevision() {
            return hardwareRevision;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Unlike the outer class, this Bundle is built without a class loader.
            Bundle bundle = new Bundle();
            bundle.putSerializable("proximity", this.proximityUUID);
            bundle.putString("name", this.modelName);
            bundle.putString("manufacturer", this.manufacturerName);
            bundle.putString("firmware", this.firmwareRevision);
            bundle.putString("hardware", this.hardwareRevision);
            bundle.putInt("txPower", this.powerLevel);
            bundle.putString("battery", this.batteryLevel);
            bundle.putInt("major", this.major);
            bundle.putInt("minor", this.minor);
            bundle.putLong("interval", this.advertisingInterval);
            dest.writeBundle(bundle);
        }

    }

    /**
     * Opens GATT through the stored BluetoothDevice with autoConnect false, so Android attempts a
     * direct connection; connection and service events arrive on the given callback.
     */
    @TargetApi(18)
    public BluetoothGatt connect(final Context context, final BluetoothGattCallback callback) {
        return device.connectGatt(context, false, callback);
    }
}
