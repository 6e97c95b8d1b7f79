/*
 * Drives each REST job of EBPSdkIF under Robolectric and checks both what the listener hears and
 * the state left behind: fields of the EBPSdkIFCommon singleton, the EBP_SDK shared preferences,
 * the beacon table, posted notifications and the bodies recorded by StandIns. The static ready
 * helper resets process-wide SDK state and installs a recording listener; setUp runs it before
 * every test, and the log and MQTT tests reuse it. The SDK answers asynchronously, so each test
 * starts a job, blocks in Rec.await until the matching callback name shows up, and only then reads
 * results.
 */
package jp.welnovio.ebp;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.belbetra.lpaca.TestSupport;
import jp.welnovio.ebp.EBPSdkIFCommon.EBPSdkIFMethod;
import jp.welnovio.ebp.appsdk.model.EBPAttribute;
import jp.welnovio.ebp.appsdk.model.EBPCampaign;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.appsdk.model.EBPLocale;
import jp.welnovio.ebp.appsdk.model.EBPPushArea;
import jp.welnovio.ebp.appsdk.model.EBPQuestion;
import jp.welnovio.ebp.db.EbpBeaconDbHelper;
import jp.welnovio.ebp.db.TEbpBeacon;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's REST jobs through its public API EBPSdkIF and its listener, answered by the beacon server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    /** Records what EBPSdkIF tells its listener: "name" (and the last object handed with it). */
    static final class Rec implements EBPSdkIF.EBPSdkIFListener {
        /**
         * Thread-safe lists and maps let the listener append from whatever thread the SDK calls
         * back on while the test thread polls contains().
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Holds only the latest object per callback name, so a second call with the same name
         * overwrites the first.
         */
        final Map<String, Object> objects = new ConcurrentHashMap<>();

        /**
         * ConcurrentHashMap rejects null values, so argument-less callbacks record only their
         * name.
         */
        private void on(String name, Object o) {
            // The object is stored before the name is added, so once await sees the name its
            // object is already readable.
            if (o != null) objects.put(name, o);
            calls.add(name);
        }

        /**
         * The cast is unchecked: a wrong T only fails as a ClassCastException where the caller
         * assigns the result.
         */
        @SuppressWarnings("unchecked")
        <T> T await(String name) {
            // Fails with every call name seen so far when the awaited name never arrives; returns
            // null for callbacks that carried no object.
            assertTrue(name + " never came; got " + calls, TestSupport.idleUntil(() -> calls.contains(name)));
            return (T) objects.get(name);
        }

        @Override public void initError() { on("initError", null); }
        @Override public void confirmSettingGPS() { on("confirmSettingGPS", null); }
        /**
         * The int is boxed to an Integer so it can be stored in the map.
         */
        @Override public void confirmUserRecoverGPS(int requestCode) { on("confirmUserRecoverGPS", requestCode); }
        @Override public void didNotBLE() { on("didNotBLE", null); }
        @Override public void didNotEnabled() { on("didNotEnabled", null); }
        /**
         * Only the first message is kept; msg2 is dropped.
         */
        @Override public void didMessage(String msg1, String msg2) { on("didMessage", msg1); }
        /**
         * The key joins "finish:" with the enum's string form, so tests await "finish:" +
         * EBPSdkIFMethod.x with the same concatenation.
         */
        @Override public void didFinish(EBPSdkIFMethod option) { on("finish:" + option, null); }
        /**
         * The error message becomes the stored object, readable through await("fail:" + option).
         */
        @Override public void didFailWithError(EBPSdkIFMethod option, String message) { on("fail:" + option, message); }
        @Override public void didDeviceInfo(List<EBPAttribute> list) { on("deviceInfo", list); }
        @Override public void didLocaleList(List<EBPLocale> list) { on("locales", list); }
        @Override public void didCampaignList(List<EBPCampaign> list) { on("campaigns", list); }
        @Override public void didContentList(List<EBPContent> list) { on("contents", list); }
        @Override public void didPushArea(List<EBPPushArea> list) { on("pushArea", list); }
        /**
         * Kept apart from "pushArea" above, so the single-area and list callbacks can be awaited
         * separately.
         */
        @Override public void didPushAreaList(List<EBPPushArea> list) { on("pushAreas", list); }
        @Override public void didAttributeList(List<EBPQuestion> list) { on("attributes", list); }
        /**
         * The beacon argument is not recorded; only the content list is.
         */
        @Override public void hitContents(List<EBPContent> list, TEbpBeacon beacon) { on("hit", list); }
    }

    /**
     * The app's own authorizeAppKey (HMVApplication) answered: the SDK is ready, with this test's listener. The SDK's
     * statics outlive the test's Application here (a process has one): UtilLocation's client would keep the last one.
     */
    static Rec ready(Application app) {
        // Runs first, before any SDK setting changes, so the location client bound to an earlier
        // test's Application is released.
        jp.welnovio.ebp.util.UtilLocation.getInstance().Dispose();
        EBPSdkIFCommon common = EBPSdkIFCommon.getInstance();
        // These flags live on a process-wide singleton, so each test resets them rather than
        // inheriting whatever an earlier test left.
        common.isAutoInit = false;
        common.isBeaconLog = false;
        common.isGPS = false;
        Rec rec = new Rec();
        // The listener is attached before readiness so any callback fired while becoming ready
        // reaches this Rec rather than an old one.
        EBPSdkIF.getInstance(app).setListener(rec);
        TestSupport.sdkReady(app);
        // Clears what readiness produced so each test sees only the calls its own jobs cause.
        rec.calls.clear();
        return rec;
    }

    private Application app;
    private EBPSdkIF sdk;
    private Rec rec;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        rec = ready(app);
        // Fetched after ready so the test uses the same instance that got the listener.
        sdk = EBPSdkIF.getInstance(app);
    }

    @Test
    public void authorizeAppKeyTakesTheServersSettings() {
        EBPSdkIFCommon common = EBPSdkIFCommon.getInstance();
        // Both values are cleared first, so the assertions prove authorizeAppKey wrote them rather
        // than an earlier run.
        common.UUIDs = null;
        common.contentImageURL = "";
        sdk.authorizeAppKey();
        // Reads the settings only after the finish callback, since they are filled in
        // asynchronously.
        rec.await("finish:" + EBPSdkIFMethod.authorizedAppKey);
        assertEquals(Arrays.asList("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41", "c0ffee00-4b1d-4a7e-9c3b-5e0d1f2a3b4c"), common.UUIDs);
        assertEquals("http://api.beacon.example/contents/image/", common.contentImageURL);
        assertEquals("http://api.beacon.example/contents/text/", common.contentTextURL);
        assertEquals("api.beacon.example", common.cmsHostName);
    }

    /** The device's Locale picks the locale whose strings name it; with none, the server's default one. */
    @Test
    public void localeListPicksTheDevicesLocaleElseTheDefault() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.UK);
            // Zeroed so the later 2 can only come from the locale pick.
            EBPSdkIFCommon.getInstance().LocaleID = 0;
            sdk.getLocaleList();
            List<EBPLocale> locales = rec.await("locales");
            assertEquals(2, locales.size());
            assertEquals(2, EBPSdkIFCommon.getInstance().LocaleID);
            // The pick is also persisted under PREF_LOCALE_ID; the 0 default would show if it were
            // not written.
            assertEquals(2, app.getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE).getInt("PREF_LOCALE_ID", 0));

            // Cleared so the second await waits for a new "locales" call instead of matching the
            // first one.
            rec.calls.clear();
            // No locale's strings name France, so the pick falls back to the server's default,
            // which is ID 1 here.
            Locale.setDefault(Locale.FRANCE);
            sdk.getLocaleList();
            rec.await("locales");
            assertEquals(1, EBPSdkIFCommon.getInstance().LocaleID);
        } finally {
            // Locale.setDefault is JVM-wide, so the previous default is restored even when an
            // assertion fails.
            Locale.setDefault(before);
        }
    }

    /** Registration with answers, then the server's device info gives them back. */
    @Test
    public void updateDeviceInfoRegistersAndDeviceInfoReadsBack() {
        // An empty DeviceID makes updateDeviceInfo register the device anew and obtain an id.
        EBPSdkIFCommon.getInstance().DeviceID = "";
        EBPAttribute attr = new EBPAttribute();
        attr.setAttrId(4);
        attr.setAnswerId(new ArrayList<>(Collections.singletonList(24)));
        sdk.updateDeviceInfo(new ArrayList<>(Collections.singletonList(attr)));
        rec.await("finish:" + EBPSdkIFMethod.updateDeviceInfo);
        // The id assigned during registration must be non-empty and match the PREF_DEVICE_ID
        // preference.
        String id = EBPSdkIFCommon.getInstance().DeviceID;
        assertFalse(id.isEmpty());
        assertEquals(id, app.getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE).getString("PREF_DEVICE_ID", ""));
        JsonNode device = null;
        // Scans every device the server recorded and keeps the last one whose deviceId matches.
        for (JsonNode d : StandIns.record().path("devices")) if (d.path("deviceId").asText().equals(id)) device = d;
        assertNotNull("server holds " + id, device);
        // Compared as JSON text, so field order and the list shape of answerId both matter.
        assertEquals("[{\"attrId\":4,\"answerId\":[24]}]", device.path("attributes").toString());

        // getDeviceInfo uses the id just stored, so the answers read back are the ones registered
        // above.
        sdk.getDeviceInfo();
        List<EBPAttribute> back = rec.await("deviceInfo");
        assertEquals(1, back.size());
        assertEquals(Integer.valueOf(4), back.get(0).getAttrId());
        assertEquals(Collections.singletonList(24), back.get(0).getAnswerId());
    }

    @Test
    public void attributeListGivesTheQuestionsInTheDevicesLanguage() {
        // Setting LocaleID directly picks the language of the question and answer bodies.
        EBPSdkIFCommon.getInstance().LocaleID = 2;
        sdk.getAttributeList();
        List<EBPQuestion> questions = rec.await("attributes");
        assertEquals(4, questions.size());
        assertEquals(Integer.valueOf(2), questions.get(0).getAttrId());
        // Index 1 is the second answer of the first question.
        assertEquals("Female", questions.get(0).getAnswers().get(1).getAnswerBody());
        assertEquals(Integer.valueOf(2), questions.get(0).getAnswers().get(1).getAnswerId());
    }

    @Test
    public void campaignListGivesTheRunningCampaigns() {
        EBPSdkIFCommon.getInstance().LocaleID = 2;
        sdk.getCampaignList();
        List<EBPCampaign> campaigns = rec.await("campaigns");
        assertEquals(1, campaigns.size());
        assertEquals(Integer.valueOf(1), campaigns.get(0).getCampaignId());
        assertEquals("App member campaign", campaigns.get(0).getCampaignName());
    }

    /** The contents with the image URL of a coupon (type 1) prefixed by the server's contentImageURL. */
    @Test
    public void contentListGivesContentsWithFullImageUrls() {
        // LocaleID 1 selects the language of the coupon name asserted below.
        EBPSdkIFCommon.getInstance().LocaleID = 1;
        sdk.getContentList();
        List<EBPContent> contents = rec.await("contents");
        // Content 1 is the type-1 coupon whose URL1 gets the image prefix; content 11's URL1 comes
        // through unprefixed.
        EBPContent coupon = find(contents, 1), page = find(contents, 11);
        assertEquals("全品10%OFFクーポン", coupon.getContentName());
        assertEquals("http://api.beacon.example/contents/image/coupon-10off.png", coupon.getContentURL1());
        assertEquals("https://www.shop.example/store/welcome", page.getContentURL1());
        assertNotNull(coupon.getContentEndAt());
    }

    /**
     * Returns the first content with the id, or fails the test listing every content received.
     */
    static EBPContent find(List<EBPContent> contents, int id) {
        for (EBPContent c : contents) if (c.getContentId() == id) return c;
        throw new AssertionError("no content " + id + " in " + contents);
    }

    /** The server's beacons land in the SDK's beacon table, found by uuid/major/minor. */
    @Test
    public void beaconListFillsTheBeaconTable() {
        // Emptied first so the count of 6 reflects only this fetch.
        EbpBeaconDbHelper.getInstance(app).removeAll();
        sdk.getBeaconList();
        rec.await("finish:" + EBPSdkIFMethod.getBeaconList);
        // The lookup takes uuid, major and minor as strings.
        TEbpBeacon b = EbpBeaconDbHelper.getInstance(app).findByBeacon("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41", "1", "2");
        assertNotNull(b);
        assertEquals(102, b.beaconId);
        assertEquals("001-coupon", b.beaconName);
        assertEquals(4, b.proximity);
        assertEquals("sb02", b.moduleId);
        assertEquals(6, EbpBeaconDbHelper.getInstance(app).getAll().size());
    }

    @Test
    public void pushAreaListGivesTheAreas() {
        sdk.getPushAreaList();
        List<EBPPushArea> areas = rec.await("pushAreas");
        assertEquals(2, areas.size());
        // Index 1 is the second of the two areas.
        assertEquals("umeda", areas.get(1).getAreaName());
        assertEquals("梅田店へようこそ", areas.get(1).getMessageTitle());
    }

    /** The area at the device's position is notified, only while the app is not in the foreground. */
    @Test
    public void doPushAreaNotifiesTheAreaAtThePositionInTheBackground() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The position is read from these string fields on the common singleton, not from a
        // location provider.
        EBPSdkIFCommon.getInstance().latitude = "35.6607";
        EBPSdkIFCommon.getInstance().longitude = "139.7011";
        sdk.doPushArea();
        // Waits until a getPushArea request carrying this longitude reaches the server, proving
        // the call went out.
        assertTrue(TestSupport.idleUntil(() -> StandIns.requests("/v1/ebp/getPushArea").stream()
                .anyMatch(b -> b.path("lon").asText().equals("139.7011"))));
        // Then idles for about one second, ignoring the result, to give the SDK time to post a
        // notification if it were going to; none may appear while the app still counts as
        // foreground.
        long until = System.currentTimeMillis() + 1000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > until);
        assertEquals("foreground: no notification", 0, shadowOf(nm).getAllNotifications().size());

        // A process list naming this package as IMPORTANCE_CACHED makes the app look backgrounded
        // to the SDK.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
        p.processName = app.getPackageName();
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
        // 0.0001 degree east, about 9 m at this latitude: still the same area, but a request
        // distinct from the first.
        EBPSdkIFCommon.getInstance().longitude = "139.7012";
        sdk.doPushArea();
        // Exactly one notification must appear, for the area at the position.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("渋谷店が近くにあります", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本日のクーポンをチェック！", n.extras.getString(Notification.EXTRA_TEXT));
    }

    /** The SDK's REST calls reach its server over https. */
    @Test
    public void restCallsGoOverHttps() {
        sdk.getLocaleList();
        rec.await("locales");
        String via = null;
        // Keeps the "via" of the last recorded getLocales request.
        for (JsonNode n : StandIns.record().path("requests")) if (n.path("path").asText().equals("/v1/ebp/getLocales")) via = n.path("via").asText();
        assertEquals("https", via);
    }
}
