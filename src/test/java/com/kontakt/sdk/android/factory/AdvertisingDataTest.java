package com.kontakt.sdk.android.factory;

import android.bluetooth.BluetoothAdapter;

import com.kontakt.sdk.android.data.RssiCalculators;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

import jp.co.belbetra.lpaca.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The iBeacon reading that beacon hits (job 16) rest on: raw scan record → advertising package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.FreshApp.class)
public class AdvertisingDataTest {

    @Test
    public void iBeaconRecordGivesUuidUnsignedMajorMinorSignedPowerAndDistance() {
        UUID uuid = UUID.fromString("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41");
        byte[] record = ByteBuffer.allocate(41).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 0xFFFE).putShort((short) 0x8001).put((byte) 0xC5)
                // service data: 16-bit service id, unique id "ab12", firmware 0x0102, battery 87 %
                .put(new byte[]{10, 0x16, 0x0D, (byte) 0xD0, 'a', 'b', '1', '2', 1, 2, 87}).array();
        assertTrue(AdvertisingDataController.isDeviceBeacon(record));

        AdvertisingDataController.init(RssiCalculators.newLimitedMeanRssiCalculator(5), Collections.<Filter<AdvertisingPackage>>emptyList());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AdvertisingPackage p = AdvertisingDataController.getInstance()
                .createAdvertisingPackage(adapter.getRemoteDevice("00:11:22:33:44:55"), -59, record);
        assertEquals(uuid, p.getProximityUUID());
        assertEquals(65534, p.getMajor());
        assertEquals(32769, p.getMinor());
        assertEquals(-59, p.getTxPower());
        assertEquals("ab12", p.getBeaconUniqueId());
        assertEquals(258, p.getFirmwareVersion());
        assertEquals(87, p.getBatteryPercentagePower());
        // RSSI equal to the measured power is about 1 m; stronger is nearer than 1 m, weaker farther
        assertEquals(1.011, p.getAccuracy(), 0.001);
        AdvertisingPackage near = AdvertisingDataController.getInstance()
                .createAdvertisingPackage(adapter.getRemoteDevice("00:11:22:33:44:66"), -40, record);
        assertEquals(Math.pow(40 / 59.0, 10), near.getAccuracy(), 1e-9);

        // not an iBeacon: another company's data, or a block cut short by the end of the record
        byte[] other = record.clone();
        other[5] = 0x06;
        assertFalse(AdvertisingDataController.isDeviceBeacon(other));
        byte[] cut = new byte[28];
        System.arraycopy(record, 0, cut, 0, cut.length);
        assertFalse(AdvertisingDataController.isDeviceBeacon(cut));
    }
}
