package com.kontakt.sdk.android.factory;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.kontakt.sdk.android.data.Converter;
import com.kontakt.sdk.android.data.RssiCalculator;
import com.kontakt.sdk.core.Proximity;
import com.kontakt.sdk.core.util.HashBuilder;
import com.kontakt.sdk.core.util.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import org.json.JSONException;

/**
 * Class acts as factory of {@link AdvertisingPackage}. It is in charge on creating packages of data
 * from raw advertising data of scanned devices.
 *
 */
public final class AdvertisingDataController {

    /**
     * Data about the manufacturer of the device
     */
    public static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * Used to provide service data as key value pairs for a specific service
     */
    public static final int TYPE_SERVICE_DATA = 0x16;

    /**
     * First four bytes of the manufacturer data in an iBeacon frame: company id bytes followed by
     * the type and length bytes shown in the extractMetaData layout.
     */
    private static final byte[] MANUFACTURER_DATA_IBEACON_PREFIX = new byte[]{(byte) 0x4c, (byte) 0x00, (byte) 0x02, (byte) 0x15};
    /**
     * Process-wide instance that init replaces and clear resets. getInstance fails until init has
     * run.
     */
    private static AdvertisingDataController singleton;

    private final RssiCalculator rssiCalculator;
    private final Collection<Filter<AdvertisingPackage>> filters;


    public static void init(final RssiCalculator rssiCalculator, final Collection<Filter<AdvertisingPackage>> filters) {
        singleton = new AdvertisingDataController(rssiCalculator, filters);
    }

    public static AdvertisingDataController getInstance() {
        Preconditions.checkNotNull(singleton, "Advertising data controller not initilalized");
        return singleton;
    }

    /**
     * Drops the smoothed RSSI state of a single device, keyed by the same hash used in
     * createAdvertisingPackage.
     */
    static void clearCalculatorResource(int hashCode) {
        if (singleton != null) {
            singleton.rssiCalculator.clear(hashCode);
        }
    }

    /**
     * Clears all RSSI state and forgets the instance, so getInstance fails again until init is
     * called.
     */
    static void clear() {
        if (singleton != null) {
            singleton.rssiCalculator.clear();
            singleton = null;
        }
    }


    AdvertisingDataController(RssiCalculator rssiCalculator, Collection<Filter<AdvertisingPackage>> filters) {
        this.rssiCalculator = rssiCalculator;
        this.filters = filters;
    }


    /**
     * Method analyzes parameter scanRecord and converting byte array to internal {@link AdvertisingPackage}.
     * This operation also calculates more useful parameters like accuracy and proximity.
     *
     * @param device     {@link BluetoothDevice}
     * @param rssi       received signal strength
     * @param scanRecord some raw data
     * @return instance of {@link AdvertisingPackage}
     */
    public AdvertisingPackage createAdvertisingPackage(final BluetoothDevice device,
                                                       final int rssi,
                                                       final byte[] scanRecord) {
        final SparseArray<byte[]> advertisingData = extractMetaData(scanRecord);

        final byte[] manufacturerData = advertisingData.get(TYPE_MANUFACTURER_SPECIFIC_DATA);
        final byte[] serviceData = advertisingData.get(TYPE_SERVICE_DATA);
        // Service data carries the unique id in bytes 2 to 5, the firmware in bytes 6 and 7, and
        // the battery in byte 8. Shorter or missing data yields a null id, and -1 for both
        // firmware and battery.
        final boolean hasServiceData = serviceData != null && serviceData.length >= 9;

        // Measured power is a signed byte; 0xc5 reads as -59.
        final byte txPower = manufacturerData[24];
        // Per-device key for the RSSI calculator, the same as the package's device hash. A change in
        // name or payload gives a new key and so restarts the smoothing.
        final int hashCode = HashBuilder.create()
                .append(device.getName())
                .append(device.getAddress())
                .append(manufacturerData)
                .append(serviceData)
                .build();

        // Distance uses the calculator's smoothed RSSI, while the package keeps the raw RSSI
        // reading.
        final double internalRssi = rssiCalculator.calculateRssi(hashCode, rssi);
        final double accuracy = calculateAccuracy(txPower, internalRssi);

        return new AdvertisingPackageImpl.Builder()
                .setAdvertisingData(advertisingData)
                .setRssi(rssi)
                .setProximityUUID(Converter.toUUID(Arrays.copyOfRange(manufacturerData, 4, 20)))
                .setMajor(Converter.asInt(Arrays.copyOfRange(manufacturerData, 20, 22)))
                .setMinor(Converter.asInt(Arrays.copyOfRange(manufacturerData, 22, 24)))
                .setBeaconUniqueId(hasServiceData ? new String(Arrays.copyOfRange(serviceData, 2, 6)) : null)
                .setFirmwareVersion(hasServiceData ? Converter.asInt(Arrays.copyOfRange(serviceData, 6, 8)) : -1)
                .setBatteryPercentagePower(hasServiceData ? (int) serviceData[8] : -1)
                .setBluetoothDevice(device)
                .setTxPower(txPower)
                        // calculate RSSI Accuracy
                .setAccuracy(calculateAccuracy(txPower, internalRssi))
                .setProximity(Proximity.fromDistance(accuracy))
                .setTimestamp(System.currentTimeMillis())
                .build();
    }


    /**
     * Basic method to analyze scanRecord and determine if device that has been scanned is basic iBeacon
     * implementation.
     *
     * @param scanRecord list of the advertising data of scanned BluetoothDevice
     * @return {@code true} if device is compatible iBeacon
     */
    static boolean isDeviceBeacon(final byte[] scanRecord) {
        final SparseArray<byte[]> advertisingData = AdvertisingDataController.extractMetaData(scanRecord);
        final byte[] manufacturerData = advertisingData.get(AdvertisingDataController.TYPE_MANUFACTURER_SPECIFIC_DATA);

        return manufacturerData != null && manufacturerData.length >= 25 &&
                Converter.doesArrayBeginWith(manufacturerData, MANUFACTURER_DATA_IBEACON_PREFIX);
    }

    /**
     * @param txPower raw power measured in Beacon Packet
     * @param rssi    rssi value returned by the RSSI calculator
     * @return distance to beacon device in meters
     */
    double calculateAccuracy(int txPower, double rssi) {

        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // Both values are normally negative, so the ratio is positive. A weaker signal gives a
        // ratio above 1.
        double ratio = rssi * 1.0 / txPower;
        // Below 1 m the value is ratio^10; for example, a ratio of 0.5 gives about 0.001.
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        } else {
            // At or above 1 m: a ratio of 1, such as -59 over -59, gives 0.89976 + 0.111 = 1.011
            // m. A ratio of 2 gives about 188 m.
            double accuracy =
                    (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return accuracy;
        }

    }


    /**
     * Test advertisingPackage against collection of {@link com.kontakt.sdk.android.factory.Filter}.
     *
     * @param advertisingPackage desired package to test against set of filters.
     * @return true if {@link com.kontakt.sdk.android.factory.Filter} collection is empty
     * or when object pass through every entry
     */
    boolean filter(final AdvertisingPackage advertisingPackage) throws JSONException {
        // An empty collection accepts every package. Otherwise the first filter that rejects stops
        // the check.
        if (!filters.isEmpty()) {
            for (Filter<AdvertisingPackage> filter : filters) {
                if (!filter.apply(advertisingPackage)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * This method splits raw data sent via Bluetooth LE into its advertising data structures,
     * keyed by their type.
     * <p>
     * This is how iBeacon manufacturer data looks like:
     * <p>
     * 0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15                                 - header
     * 0xf7, 0x82, 0x6d, 0xa6, 0x4f, 0xa2, 0x4e, 0x98,
     * 0x80, 0x24, 0xbc, 0x5b, 0x71, 0xe0, 0x89, 0x3e     - proximityUUID
     * 0x00, 0x13                                                         - major
     * 0x00, 0x35                                                         - minor
     * 0xc5                                                               - measured power
     *
     * @param scanRecord raw advertising data
     * @return advertising data structures keyed by type
     */
    static SparseArray<byte[]> extractMetaData(byte[] scanRecord) {
        // Each block is one length byte, then a type byte, then (length - 1) payload bytes. A
        // length of 0x1a skips 27 bytes and stores a 25-byte payload. A later block with the same
        // type replaces the earlier one.
        final SparseArray<byte[]> advertisingData = new SparseArray<>();
        int skippedBytes = 0;
        for (int i = 0, length = scanRecord.length; i < length; i += skippedBytes) {

            final int blockLength = scanRecord[i] & 0xFF;
            skippedBytes = blockLength + 1;
            // A zero length marks the padding after the last block.
            if (blockLength == 0) {
                break;
            }

            // A block that runs past the end of the record is dropped, together with everything
            // after it.
            if (i + skippedBytes > length) {
                break;
            }

            int currentBlockType = Converter.asInt(scanRecord[i + 1]);
            // Type 0 also ends parsing, so padding that starts with a non-zero length byte is not
            // stored.
            if (currentBlockType == 0) {
                break;
            }

            advertisingData.put(currentBlockType, Arrays.copyOfRange(scanRecord, i + 2, i + skippedBytes));
        }

        return advertisingData;
    }

    /**
     * Immutable snapshot of one advertisement, built only through the Builder.
     */
    private static class AdvertisingPackageImpl implements AdvertisingPackage {

        private final SparseArray<byte[]> advertisingData;
        private final double rssi;
        private final UUID proximityUUID;
        private final int major;
        private final int minor;
        private final String beaconUniqueId;
        private final int firmwareVersion;
        private final int batteryPercentagePower;
        private final BluetoothDevice bluetoothDevice;
        private final int txPower;
        private final double accuracy;
        private final Proximity proximity;
        private final long timestamp;
        private final int deviceHashCode;

        private AdvertisingPackageImpl(Builder builder) {
            this.advertisingData = builder.advertisingData;
            this.rssi = builder.rssi;
            this.proximityUUID = builder.proximityUUID;
            this.major = builder.major;
            this.minor = builder.minor;
            this.beaconUniqueId = builder.beaconUniqueId;
            this.firmwareVersion = builder.firmwareVersion;
            this.batteryPercentagePower = builder.batteryPercentagePower;
            this.bluetoothDevice = builder.bluetoothDevice;
            this.txPower = builder.txPower;
            this.accuracy = builder.accuracy;
            this.proximity = builder.proximity;
            this.timestamp = builder.timestamp;

            // The device hash is built from the name, then the address, then both payloads. This
            // is the value BeaconDevice uses for equality and ordering.
            this.deviceHashCode = HashBuilder.create()
                    .append(bluetoothDevice.getName())
                    .append(bluetoothDevice.getAddress())
                    .append(advertisingData.get(TYPE_MANUFACTURER_SPECIFIC_DATA))
                    .append(advertisingData.get(TYPE_SERVICE_DATA))
                    .build();
        }

        @Override
        public byte[] getManufacturerData() {
            return advertisingData.get(TYPE_MANUFACTURER_SPECIFIC_DATA);
        }

        @Override
        public byte[] getServiceData() {
            return advertisingData.get(TYPE_SERVICE_DATA);
        }

        @Override
        public double getRssi() {
            return rssi;
        }

        @Override
        public UUID getProximityUUID() {
            return proximityUUID;
        }

        @Override
        public int getMajor() {
            return major;
        }

        @Override
        public int getMinor() {
            return minor;
        }

        @Override
        public String getBeaconUniqueId() {
            return beaconUniqueId;
        }

        @Override
        public int getFirmwareVersion() {
            return firmwareVersion;
        }

        @Override
        public int getBatteryPercentagePower() {
            return batteryPercentagePower;
        }

        @Override
        public BluetoothDevice getBluetoothDevice() {
            return bluetoothDevice;
        }

        @Override
        public int getTxPower() {
            return txPower;
        }

        @Override
        public double getAccuracy() {
            return accuracy;
        }

        @Override
        public Proximity getProximity() {
            return proximity;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getDeviceHashCode() {
            return deviceHashCode;
        }


        /**
         * Fields not set keep Java defaults; the advertising data and the Bluetooth device must be
         * set before build, because the constructor reads both.
         */
        static class Builder {
            private SparseArray<byte[]> advertisingData;
            private double rssi;
            private UUID proximityUUID;
            private int major;
            private int minor;
            private String beaconUniqueId;
            private int firmwareVersion;
            private int batteryPercentagePower;
            private BluetoothDevice bluetoothDevice;
            private int txPower;
            private double accuracy;
            private Proximity proximity;
            private long timestamp;

            public Builder setRssi(double rssi) {
                this.rssi = rssi;
                return this;
            }

            public Builder setProximityUUID(UUID proximityUUID) {
                this.proximityUUID = proximityUUID;
                return this;
            }

            public Builder setMajor(int major) {
                this.major = major;
                return this;
            }

            public Builder setMinor(int minor) {
                this.minor = minor;
                return this;
            }

            public Builder setBeaconUniqueId(String beaconUniqueId) {
                this.beaconUniqueId = beaconUniqueId;
                return this;
            }

            public Builder setFirmwareVersion(int firmwareVersion) {
                this.firmwareVersion = firmwareVersion;
                return this;
            }

            public Builder setBatteryPercentagePower(int batteryPercentagePower) {
                this.batteryPercentagePower = batteryPercentagePower;
                return this;
            }

            public Builder setBluetoothDevice(BluetoothDevice bluetoothDevice) {
                this.bluetoothDevice = bluetoothDevice;
                return this;
            }

            public Builder setTxPower(int txPower) {
                this.txPower = txPower;
                return this;
            }

            public Builder setAccuracy(double accuracy) {
                this.accuracy = accuracy;
                return this;
            }

            public Builder setProximity(Proximity proximity) {
                this.proximity = proximity;
                return this;
            }

            public Builder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            public Builder setAdvertisingData(SparseArray<byte[]> advertisingData) {
                this.advertisingData = advertisingData;
                return this;
            }

            public AdvertisingPackage build() {
                return new AdvertisingPackageImpl(this);
            }

        }

    }

}
