/*
 * Robolectric tests, run with TestSupport.FreshApp as the application, of the beacon scanning
 * layer. They cover turning raw scan records into AdvertisingPackage values, resetting per-device
 * RSSI smoothing, how scan runners end, and the equality and parcelling of Beacon and
 * BeaconCredentials. AdvertisingDataController is used as a shared instance, and each test calls
 * init with a five-reading limited-mean RSSI calculator and no filters before calling getInstance.
 * The Bluetooth adapter, remote devices and LE scanner are Robolectric shadows.
 */
package com.kontakt.sdk.android.factory;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.os.Parcel;

import com.kontakt.sdk.android.configuration.BeaconActivityCheckConfiguration;
import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.data.RssiCalculators;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.model.Beacon;
import com.kontakt.sdk.android.model.BeaconCredentials;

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
import static org.robolectric.Shadows.shadowOf;

/** The iBeacon reading that beacon hits (job 16) rest on: raw scan record → advertising package. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.FreshApp.class)
public class AdvertisingDataTest {

    @Test
    public void iBeaconRecordGivesUuidUnsignedMajorMinorSignedPowerAndDistance() {
        UUID uuid = UUID.fromString("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41");
        // Size breakdown: 9 header bytes, 16 UUID bytes, 2 + 2 + 1 for major, minor and power,
        // then 11 service data bytes, 41 in all.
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
        // 0xFFFE read as an unsigned 16-bit value is 65534 (it would be -2 if signed), 0x8001
        // gives 32769, and the power byte 0xC5 read as signed gives -59.
        assertEquals(65534, p.getMajor());
        assertEquals(32769, p.getMinor());
        assertEquals(-59, p.getTxPower());
        assertEquals("ab12", p.getBeaconUniqueId());
        // The firmware bytes 1 and 2 combine with the high byte first: 1 × 256 + 2 = 258.
        assertEquals(258, p.getFirmwareVersion());
        assertEquals(87, p.getBatteryPercentagePower());
        // RSSI equal to the measured power is about 1 m; stronger is nearer than 1 m, weaker farther
        assertEquals(1.011, p.getAccuracy(), 0.001);
        // A second device address keeps the -40 reading separate from the -59 one, so it is not
        // averaged with it.
        AdvertisingPackage near = AdvertisingDataController.getInstance()
                .createAdvertisingPackage(adapter.getRemoteDevice("00:11:22:33:44:66"), -40, record);
        // At -40 against a power of -59 the ratio is 40/59, about 0.678, and the expected accuracy
        // is that ratio to the tenth power, about 0.02.
        assertEquals(Math.pow(40 / 59.0, 10), near.getAccuracy(), 1e-9);

        // not an iBeacon: another company's data, or a block cut short by the end of the record
        byte[] other = record.clone();
        // Changing one byte of the manufacturer header is enough to reject the record.
        other[5] = 0x06;
        assertFalse(AdvertisingDataController.isDeviceBeacon(other));
        // Twenty-eight bytes end just after the first byte of the minor field, so the block is
        // incomplete.
        byte[] cut = new byte[28];
        System.arraycopy(record, 0, cut, 0, cut.length);
        assertFalse(AdvertisingDataController.isDeviceBeacon(cut));
    }

    @Test
    public void clearedDeviceRestartsItsSmoothingAndRunnersEndWithTheScanStopped() throws Exception {
        UUID uuid = UUID.fromString("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41");
        // This record has only the 30-byte manufacturer block (6 header bytes, 16 UUID bytes, 2 +
        // 2 + 1), with nothing in front of it.
        byte[] record = ByteBuffer.allocate(30).put(new byte[]{0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 1).putShort((short) 2).put((byte) 0xC5).array();
        AdvertisingDataController.init(RssiCalculators.newLimitedMeanRssiCalculator(5), Collections.<Filter<AdvertisingPackage>>emptyList());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        AdvertisingPackage far = AdvertisingDataController.getInstance()
                .createAdvertisingPackage(adapter.getRemoteDevice("00:11:22:33:44:77"), -80, record);
        // the caller clears a gone device by its package's device hash: the next reading starts afresh
        AdvertisingDataController.clearCalculatorResource(far.getDeviceHashCode());
        // Same address at -59: 1.011 matches a single -59 reading, as in the first test, which
        // shows the -80 reading no longer counts.
        assertEquals(1.011, AdvertisingDataController.getInstance()
                .createAdvertisingPackage(adapter.getRemoteDevice("00:11:22:33:44:77"), -59, record).getAccuracy(), 0.001);

        // no Bluetooth adapter: the passive period passes quietly, as the active one does
        MonitorCallback monitorCallback = new MonitorCallback(null, null, BeaconActivityCheckConfiguration.DEFAULT, BeaconDevice.DistanceSort.DISABLED);
        // Built with null arguments, MonitorCallback passes this check only if run returns without
        // throwing.
        Runners.newRunner(Runners.RunnerType.MONITOR_PASSIVE_RUNNER,
                Runners.Configuration.builder().setScanCallback(monitorCallback).build()).run();

        // a force scan ended by an interrupt stops the scan and leaves the thread interrupted
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Runnable forceScan = RunnersL.newRunner(Runners.RunnerType.FORCE_SCAN_RUNNER, RunnersL.Configuration.builder()
                .setBluetoothLeScanner(scanner).setScanCallback(new ScanCallback() { })
                .setScanSettings(new ScanSettings.Builder().build())
                .setForceScanConfiguration(ForceScanConfiguration.DEFAULT).build());
        // A one-element array, because the lambda can only capture effectively final locals yet
        // has to report the flag back.
        boolean[] leftInterrupted = new boolean[1];
        Thread thread = new Thread(() -> {
            forceScan.run();
            leftInterrupted[0] = Thread.currentThread().isInterrupted();
        });
        thread.start();
        // Polls every 10 ms for up to 5 s until the shadow scanner holds a callback, which means
        // scanning has started; an interrupt sent earlier would test nothing.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(scanner).getScanCallbacks().isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertFalse("scanning", shadowOf(scanner).getScanCallbacks().isEmpty());
        thread.interrupt();
        // The timed join turns a runner that ignores the interrupt into failed assertions instead
        // of a hung test.
        thread.join(5000);
        assertTrue("scan stopped", shadowOf(scanner).getScanCallbacks().isEmpty());
        assertTrue("interrupt kept", leftInterrupted[0]);
    }

    @Test
    public void equalBeaconsAndCredentialsHashAlikeAndAPublicBeaconStaysPublicWhenParcelled() {
        UUID uuid = UUID.fromString("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41");
        Beacon entrance = new Beacon.Builder().setProximityUUID(uuid).setMajor(1).setMinor(2).setUniqueId("ab12")
                .setName("Entrance").setPublic(true).build();
        Beacon renamed = new Beacon.Builder().setProximityUUID(uuid).setMajor(1).setMinor(2).setUniqueId("ab12")
                .setName("Door").build();
        // Name and the public flag play no part in equality, and equal beacons must give equal
        // hash codes.
        assertEquals(entrance, renamed);
        assertEquals(entrance.hashCode(), renamed.hashCode());
        Parcel parcel = Parcel.obtain();
        entrance.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets createFromParcel read from the start of what was written.
        parcel.setDataPosition(0);
        assertTrue(Beacon.CREATOR.createFromParcel(parcel).isPublic());
        parcel.recycle();

        BeaconCredentials first = new BeaconCredentials.Builder().setBeaconUniqueId("ab12").setPassword("p").setMasterPassword("m").build();
        BeaconCredentials second = new BeaconCredentials.Builder().setBeaconUniqueId("cd34").setPassword("p").setMasterPassword("m").build();
        // Passes when the credentials are unequal, or equal with matching hashes; it fails only
        // when equals holds while the hashes differ.
        assertFalse("equal yet hashed apart", first.equals(second) && first.hashCode() != second.hashCode());
        // credentials without passwords compare without throwing
        BeaconCredentials bare = new BeaconCredentials.Builder().setBeaconUniqueId("ab12").build();
        // A missing password on one side gives false rather than an exception, while two bare
        // credentials with the same id compare equal.
        assertFalse(bare.equals(first));
        assertEquals(bare, new BeaconCredentials.Builder().setBeaconUniqueId("ab12").build());
    }
}
