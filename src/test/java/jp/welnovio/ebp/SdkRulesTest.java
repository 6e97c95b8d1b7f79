package jp.welnovio.ebp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.appsdk.request.BaseRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the SDK jobs rest on: the request digest, content URL prefixes, push-area polygon to geofence circle. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    /** digest = hex SHA-256 of appKey + t + skey, t the Unix time in seconds (what the server checks). */
    @Test
    public void digestIsSha256OfAppKeyTimeAndSecretKey() throws Exception {
        for (String[] keys : new String[][]{{"YOUR_APP_ID", "YOUR_SKEY"}, {"app-7", "s3cr3t"}, {"k", "x"}}) {
            // Seconds read before and after bracket t, so a second boundary crossed during the
            // call is allowed.
            long before = System.currentTimeMillis() / 1000;
            BaseRequest r = new BaseRequest(keys[0]);
            r.makeDigest(keys[1]);
            assertTrue(r.getT() >= before && r.getT() <= System.currentTimeMillis() / 1000);
            // Recomputed independently: appKey, then t in decimal, then skey, as UTF-8. E.g. "k" +
            // t + "x".
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((keys[0] + r.getT() + keys[1]).getBytes(StandardCharsets.UTF_8));
            // BigInteger with signum 1 stays positive. %064x pads with zeros to 64 hex digits, so
            // hashes starting with zero bytes still compare.
            assertEquals(String.format("%064x", new BigInteger(1, hash)), r.getDigest());
        }
    }

    /** Type 1 takes contentImageURL before URL1, type 3 contentTextURL, other types none; URL2 always contentSoundURL. */
    @Test
    public void contentUrlsGetTheServersPrefixesByType() throws Exception {
        EBPSdkIFCommon common = EBPSdkIFCommon.getInstance();
        common.contentImageURL = "http://img/";
        common.contentTextURL = "http://txt/";
        common.contentSoundURL = "http://snd/";
        List<EBPContent> list = new ArrayList<>();
        // Types 1 to 3, with URL1 "u1" to "u3" and URL2 "s1" to "s3".
        for (int type = 1; type <= 3; type++) {
            EBPContent c = new EBPContent();
            c.setContentType(type);
            c.setContentURL1("u" + type);
            c.setContentURL2("s" + type);
            list.add(c);
        }
        // convertContentURL is private and called by reflection, so a rename breaks this test only
        // at run time.
        Method convert = EBPSdkIF.class.getDeclaredMethod("convertContentURL", List.class);
        convert.setAccessible(true);
        convert.invoke(EBPSdkIF.getInstance(RuntimeEnvironment.getApplication()), list);
        assertEquals("http://img/u1", list.get(0).getContentURL1());
        assertEquals("u2", list.get(1).getContentURL1());
        assertEquals("http://txt/u3", list.get(2).getContentURL1());
        for (int i = 0; i < 3; i++) assertEquals("http://snd/s" + (i + 1), list.get(i).getContentURL2());
    }

    /**
     * getPushAreaList turns each polygon into a circle round the middle of its bounds, radius the farthest corner and
     * at least 200 m, and a two-part area into one geofence per part ("umeda(a1)", "umeda(a2)"). Seen through the
     * geofences firing: 150 m north of Shibuya's middle is outside its polygon (~85 m) but inside 200 m.
     */
    @Test
    public void pushAreaPolygonsBecomeGeofenceCircles() {
        Application app = RuntimeEnvironment.getApplication();
        SdkCallsTest.Rec rec = SdkCallsTest.ready(app);
        EBPSdkIF.getInstance(app).getPushAreaList();
        rec.await("pushAreas");
        // Idling lets the geofences from the answer be registered. Clearing started services
        // leaves fire() only the events its own locations cause.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();

        // 150 m north is 150/111000 ≈ 0.00135° of latitude (about 111 km per degree). 1 is
        // Geofence enter and 2 is exit, so 260 m is past the 200 m radius.
        assertEquals(Arrays.asList("1:shibuya"), fire(app, 35.66075 + 150 / 111000.0, 139.7010));
        assertEquals(Arrays.asList("2:shibuya"), fire(app, 35.66075 + 260 / 111000.0, 139.7010));
        // A point in umeda's second part only, so just "umeda(a2)" fires.
        assertEquals(Arrays.asList("1:umeda(a2)"), fire(app, 34.70575, 135.5010));
    }

    /** The device is at lat/lon: the geofence events sent to EBPGeofenceService, as "transition:ids". */
    private static List<String> fire(Application app, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        // Drains every started service intent; each one must target EBPGeofenceService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(EBPGeofenceService.class.getName(), i.getComponent().getClassName());
            GeofencingEvent e = GeofencingEvent.fromIntent(i);
            List<String> ids = new ArrayList<>();
            for (Geofence g : e.getTriggeringGeofences()) ids.add(g.getRequestId());
            events.add(e.getGeofenceTransition() + ":" + String.join(",", ids));
        }
        return events;
    }

    /** Freshly made attributes and responses print themselves, their lists never set (or set to null) included. */
    @Test
    public void freshAttributesAndResponsesPrintWithoutTheirLists() {
        jp.welnovio.ebp.appsdk.model.Attribute a = new jp.welnovio.ebp.appsdk.model.Attribute();
        a.setAttrId(7);
        assertEquals("attrId:7", a.toString());
        jp.welnovio.ebp.appsdk.model.EBPAttribute e = new jp.welnovio.ebp.appsdk.model.EBPAttribute();
        e.setAttrId(8);
        assertEquals("attrId:8", e.toString());
        assertTrue(new jp.welnovio.ebp.appsdk.response.BeaconInfoResponse().toString().endsWith(" beacons:[]"));
        jp.welnovio.ebp.appsdk.response.CampaignInfoResponse c = new jp.welnovio.ebp.appsdk.response.CampaignInfoResponse();
        c.setCampaigns(null);
        assertTrue(c.toString().endsWith(" Campaigns:[]"));
    }
}
