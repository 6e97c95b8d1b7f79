// Stand-in for the Kontakt SDK (com.kontakt.sdk.android.data.ServiceStore), written from its callers.
package com.kontakt.sdk.android.data;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

/** Characteristic values read from a connected beacon, by what they hold. */
public final class ServiceStore {
    public enum Key {
        DEVICE_NAME, MANUFACTURER_NAME, FIRMWARE_REVISION, HARDWARE_REVISION, POWER_LEVEL, BATTERY_LEVEL,
        PROXIMITY, MAJOR, MINOR, ADVERTISING_INTERVAL
    }

    private final Map<Key, byte[]> values;

    public ServiceStore(Map<Key, byte[]> values) {
        this.values = values;
    }

    public Value getPropagatedDeviceNameWrapper() { return new Value(values.get(Key.DEVICE_NAME)); }
    public Value getManufacturerNameWrapper() { return new Value(values.get(Key.MANUFACTURER_NAME)); }
    public Value getFirmwareRevisionWrapper() { return new Value(values.get(Key.FIRMWARE_REVISION)); }
    public Value getHardwareRevisionWrapper() { return new Value(values.get(Key.HARDWARE_REVISION)); }
    public Value getPowerLevelWrapper() { return new Value(values.get(Key.POWER_LEVEL)); }
    public Value getBatteryLevelWrapper() { return new Value(values.get(Key.BATTERY_LEVEL)); }
    public Value getProximityWrapper() { return new Value(values.get(Key.PROXIMITY)); }
    public Value getMajorWrapper() { return new Value(values.get(Key.MAJOR)); }
    public Value getMinorWrapper() { return new Value(values.get(Key.MINOR)); }
    public Value getAdvertisingIntervalWrapper() { return new Value(values.get(Key.ADVERTISING_INTERVAL)); }

    /** One characteristic's raw bytes and their readings. */
    public static final class Value {
        private final byte[] value;

        Value(byte[] value) {
            this.value = value;
        }

        public byte[] getValue() {
            return value;
        }

        public String getStringValue() {
            return new String(value, Charset.forName("UTF-8"));
        }

        public int getIntValue() {
            return Converter.asInt(value);
        }

        public long getLongValue() {
            long result = 0;
            for (byte b : value) {
                result = (result << 8) | (b & 0xFF);
            }
            return result;
        }

        public UUID getUUIDValue() {
            return Converter.toUUID(value);
        }
    }
}
