/*
 * Exercises EBPScannerManager against the setup from SdkCallsTest.ready, and the UtilLocation
 * singleton against Robolectric's shadow LocationManager. findBeacon gets ranged beacons and must
 * deliver one SCAN_RESULT for each beacon the server knows, carrying that beacon's own contents.
 * regionOut waits for a position and reports it with the uuid and device id of the earlier scan.
 * The UtilLocation tests call Dispose at the start and at the end, record callbacks by name in
 * calls, and advance the main looper clock to reach the timeouts.
 */
package jp.welnovio.ebp;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.belbetra.lpaca.TestSupport;
import jp.welnovio.ebp.appsdk.EBPScannerManager;
import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPBeacon;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.appsdk.model.EBPRegionOut;
import jp.welnovio.ebp.util.UtilLocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Altbeacon-side calls (EBPScannerManager: findBeacon, regionOut) and the GPS position (UtilLocation). */
@RunWith(RobolectricTestRunner.class)
public class ScannerLocationTest {

    private Application app;
    private ShadowLocationManager locations;
    /**
     * Thread-safe, because scanner results may be added from another thread while the test polls.
     */
    private final List<EBPManagerEvent> events = new CopyOnWriteArrayList<>();
    /**
     * The names of the UtilLocation callbacks, in the order they happen.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkCallsTest.ready(app);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Accuracy 12 is what UtilLocation later reports as "12.0"; the time is set to now.
     */
    private static Location at(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(12);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static EBPBeacon ranged(String uuid, String major, String minor) {
        EBPBeacon b = new EBPBeacon();
        b.setUuid(uuid);
        b.setMajor(major);
        b.setMinor(minor);
        return b;
    }

    /** Each ranged beacon known to the server (uuid in any case) gives SCAN_RESULT with it and its own contents; then regionOut gives the position. */
    @Test
    @SuppressWarnings("unchecked")
    public void findBeaconThenRegionOut() throws Exception {
        EBPScannerManager scanner = new EBPScannerManager(app);
        // The first uuid is upper-case and the other two lower-case; of the three, major/minor 1/1
        // and 1/3 give results and 5/5 gives none, so exactly two events are expected.
        List<EBPBeacon> ranging = Arrays.asList(ranged("6A1F3C2E-9B7D-4E21-8C55-0F3D2A9B7E41", "1", "1"),
                ranged("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41", "5", "5"), ranged("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41", "1", "3"));
        scanner.findBeacon(ranging, "dev-scan", events::add);
        // Waits for two events, then idles once more and checks that there are still two, so a
        // third late result would fail the test.
        assertTrue(TestSupport.idleUntil(() -> events.size() == 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, events.size());
        // Each event must hold its own result object, not one shared by both beacons.
        assertNotSame("one result per beacon", events.get(0).getObject(), events.get(1).getObject());
        for (EBPManagerEvent event : events) {
            assertEquals(EBPManagerEventType.SCAN_RESULT, event.getType());
            Map<String, Object> found = (Map<String, Object>) event.getObject();
            List<EBPContent> contents = (List<EBPContent>) found.get("EBPContent");
            assertEquals(1, contents.size());
            // beacon 101 holds content 11, beacon 103 content 12
            assertEquals(((EBPBeacon) found.get("EBPBeacon")).getBeaconId() == 101 ? 11 : 12, (int) contents.get(0).getContentId());
        }

        events.clear();
        scanner.regionOut(events::add);
        // Waits until regionOut has registered a location listener; a location simulated earlier
        // would reach no one.
        assertTrue(TestSupport.idleUntil(() -> !locations.getLocationUpdateListeners().isEmpty()));
        // The same position is sent on both providers, so it arrives whichever one the scanner
        // listens to.
        for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) locations.simulateLocation(at(p, 34.7025, 135.4960));
        assertTrue(TestSupport.idleUntil(() -> !events.isEmpty()));
        EBPRegionOut out = (EBPRegionOut) events.get(0).getObject();
        assertEquals(EBPManagerEventType.REGIONOUT_RESULT, events.get(0).getType());
        assertEquals("34.7025", out.getLat());
        // 135.4960 comes back as "135.496", the double's text with the trailing zero dropped.
        assertEquals("135.496", out.getLng());
        // regionOut takes no uuid or device id, so both come from the earlier findBeacon call,
        // with the uuid in lower case.
        assertEquals("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41", out.getUUID());
        assertEquals("dev-scan", out.getDeviceId());

        events.clear();
        scanner.findBeacon(new ArrayList<>(), "dev-scan", events::add);
        // An empty list gives SCAN_ERROR at once, with no idling before the read.
        assertEquals(EBPManagerEventType.SCAN_ERROR, events.get(0).getType());
        events.clear();
        locations.setLocationEnabled(false);
        scanner.regionOut(events::add);
        // With location disabled, regionOut reports at once, with a null latitude.
        assertNull("no provider: no position", ((EBPRegionOut) events.get(0).getObject()).getLat());
    }

    private UtilLocation.UtilLocationListener recorder() {
        return new UtilLocation.UtilLocationListener() {
            @Override public void didSuccessLocationUpdate() { calls.add("fix"); }
            @Override public void confirmSettingGPS() { calls.add("confirm"); }
            @Override public void confirmUserRecoverGPS(int code) { calls.add("recover"); }
            @Override public void didFailCheck() { calls.add("fail"); }
        };
    }

    @Test
    public void utilLocationTakesTheDevicesPosition() {
        // Disposing first keeps listener or state left from another test out of this one.
        UtilLocation.getInstance().Dispose();
        UtilLocation loc = UtilLocation.getInstance();
        loc.setListener(recorder());
        loc.checkLocationSetting(app, true);
        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 35.6581, 139.7017));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("fix"), calls);
        assertTrue(loc.hasLocation());
        assertEquals("35.6581", loc.latitude);
        assertEquals("139.7017", loc.longitude);
        // Accuracy 12 from at() is reported as the text "12.0".
        assertEquals("12.0", loc.accuracy);
        UtilLocation.getInstance().Dispose();
    }

    /** No fix in 15 s: once more on the network alone, then didFailCheck; no provider: the settings prompt once, then didFailCheck. */
    @Test
    public void utilLocationRetriesOnceThenFailsAndAsksForSettingsOnce() {
        UtilLocation.getInstance().Dispose();
        UtilLocation loc = UtilLocation.getInstance();
        loc.setListener(recorder());
        loc.checkLocationSetting(app, true);
        // The check starts with a single GPS listener.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // Sixteen seconds passes the 15 s wait with no callback; the GPS listener is gone and one
        // network listener has replaced it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(calls.isEmpty());
        assertEquals("retry on the network only", 0, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // A second 16 s lets the network retry time out too, giving a single didFailCheck and
        // removing its listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(Arrays.asList("fail"), calls);
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        calls.clear();
        locations.setLocationEnabled(false);
        loc.checkLocationSetting(app, true);
        // Two checks with location off give confirm for the first and fail for the second, so the
        // settings prompt is asked for only once.
        loc.checkLocationSetting(app, true);
        assertEquals(Arrays.asList("confirm", "fail"), calls);
        UtilLocation.getInstance().Dispose();
    }

    /** Push-area geofences starting on the connected client keep the running location updates. */
    @Test
    public void utilLocationKeepsTrackingWhenGeofencesStart() {
        UtilLocation.getInstance().Dispose();
        UtilLocation loc = UtilLocation.getInstance();
        loc.setListener(recorder());
        loc.checkLocationSetting(app, true);
        // A second check with false while the first is running must not stop its updates; the fix
        // still gives exactly one success.
        loc.checkLocationSetting(app, false);
        locations.simulateLocation(at(LocationManager.GPS_PROVIDER, 35.6581, 139.7017));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("fix"), calls);
        UtilLocation.getInstance().Dispose();
    }

    /** The location services client failing to connect after a check started ends the check with didFailCheck. */
    @Test
    public void utilLocationConnectionFailureFailsTheCheck() {
        UtilLocation.getInstance().Dispose();
        UtilLocation loc = UtilLocation.getInstance();
        loc.setListener(recorder());
        loc.checkLocationSetting(app, true);
        // A connection failure fed straight in after the check started.
        loc.onConnectionFailed(new ConnectionResult(8));
        // Thirty-two seconds spans both 15 s waits, yet calls holds one fail, so the failure ends
        // the check with no later timeout adding another.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertEquals(Arrays.asList("fail"), calls);
        UtilLocation.getInstance().Dispose();
    }
}
