/*
 * Tests EBPTracker.sendParams for each log kind, its offline log files, and
 * EBPSdkIF.sendBeaconLog. Each test instance builds its tracker with a unique tag as device id, so
 * got() can pick this test's request bodies out of everything StandIns recorded at a path. The
 * send helper wraps sendParams with a one-key map, a listener that collects event types, and a
 * wait for the expected type. Offline is simulated by nulling ConnectivityManager's active network
 * through its Robolectric shadow, and the saved NetworkInfo is put back to go online again.
 */
package jp.welnovio.ebp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.belbetra.lpaca.TestSupport;
import jp.welnovio.ebp.appsdk.EBPTracker;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPActionLog;
import jp.welnovio.ebp.appsdk.model.EBPBeaconLog;
import jp.welnovio.ebp.appsdk.model.EBPContentUseLog;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Action, beacon and content-use logs (EBPTracker.sendParams), their offline files, and the SDK's beacon-log send. */
@RunWith(RobolectricTestRunner.class)
public class SdkLogsTest {

    private Application app;
    /**
     * nanoTime makes the tag unique per test instance; it becomes the deviceId in the bodies got()
     * filters on.
     */
    private final String tag = "logs-" + System.nanoTime();
    /**
     * Thread-safe because the tracker's listener may add events from other threads while the test
     * polls.
     */
    private final List<EBPManagerEventType> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only the SDK reset matters here; the returned recorder is unused.
        SdkCallsTest.ready(app);
    }

    private void send(EBPTracker tracker, String key, List<?> logs, int kind, EBPManagerEventType expected) {
        // Cleared so an event from an earlier send cannot satisfy this wait.
        events.clear();
        // The key names the log file used offline (key + "_action.log"); kind selects the
        // endpoint: 1 action, 2 beacon, 3 content-use.
        Map<String, List> params = new HashMap<>();
        params.put(key, new ArrayList<>(logs));
        tracker.sendParams(params, kind, e -> events.add(e.getType()));
        assertTrue(expected + " never came; got " + events, TestSupport.idleUntil(() -> events.contains(expected)));
    }

    /** The bodies the server got at the path for this test's device. */
    private List<JsonNode> got(String path) {
        List<JsonNode> mine = new ArrayList<>();
        // Keeps only bodies whose deviceId equals this test's tag, in the order StandIns returns
        // them.
        for (JsonNode b : StandIns.requests(path)) if (b.path("deviceId").asText().equals(tag)) mine.add(b);
        return mine;
    }

    /**
     * Only the value varies, so tests can tell the logs apart by it.
     */
    private static EBPActionLog action(String value) {
        EBPActionLog a = new EBPActionLog();
        a.setKind(1);
        a.setKey("coupon");
        a.setValues(Collections.singletonList(value));
        a.setTimestamp("2024-05-01 10:00:00");
        return a;
    }

    private static EBPBeaconLog beaconLog(String mac) {
        EBPBeaconLog b = new EBPBeaconLog();
        b.setBeaconId(102);
        b.setUuid("6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41");
        b.setMajor("1");
        b.setMinor("2");
        b.setMacAddress(mac);
        b.setTimestamp("2024-05-01 10:00:00");
        return b;
    }

    @Test
    public void sendParamsSendsEachKindOfLogToItsEndpoint() throws Exception {
        EBPTracker tracker = new EBPTracker(app, tag);
        send(tracker, "k", Collections.singletonList(action("a-" + tag)), 1, EBPManagerEventType.ACTIONLOGS_RESULT);
        assertEquals("a-" + tag, got("/v1/ebp/trackActionLogs").get(0).path("actions").get(0).path("values").get(0).asText());

        send(tracker, "k", Collections.singletonList(beaconLog("AA:BB:CC:00:00:01")), 2, EBPManagerEventType.BEACONLOGS_RESULT);
        JsonNode beacon = got("/v1/ebp/trackBeaconLogs").get(0).path("beacons").get(0);
        assertEquals("AA:BB:CC:00:00:01", beacon.path("macAddress").asText());
        assertEquals(102, beacon.path("beaconId").asInt());

        EBPContentUseLog use = new EBPContentUseLog();
        use.setContentId(1);
        use.setBeaconId(102);
        use.setUseTimestamp("2024-05-01 10:05:00");
        send(tracker, "k", Collections.singletonList(use), 3, EBPManagerEventType.CONTENTUSELOGS_RESULT);
        JsonNode content = got("/v1/ebp/trackContentUseLogs").get(0).path("contents").get(0);
        assertEquals(1, content.path("contentId").asInt());
        assertEquals("2024-05-01 10:05:00", content.path("useTimestamp").asText());

        // Kind 4 has no endpoint of its own and ends in LOG_ERROR.
        send(tracker, "k", Collections.singletonList(use), 4, EBPManagerEventType.LOG_ERROR);
    }

    /** Offline, logs go to KEY_action.log (read back by readLogs, growing); the next online send sends them first, then the file goes. */
    @Test
    public void offlineLogsAreKeptInAFileAndSentLater() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before going offline so the same network can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        EBPTracker tracker = new EBPTracker(app, tag);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Each offline send reports NETWORK_ERROR and appends its logs to off_action.log.
        send(tracker, "off", Collections.singletonList(action("first")), 1, EBPManagerEventType.NETWORK_ERROR);
        send(tracker, "off", Collections.singletonList(action("second")), 1, EBPManagerEventType.NETWORK_ERROR);
        List<Object> kept = tracker.readLogs("off_action.log");
        // The file grows: both offline logs are kept, in sending order.
        assertEquals(2, kept.size());
        assertEquals("first", ((EBPActionLog) kept.get(0)).getValues().get(0));
        assertTrue(got("/v1/ebp/trackActionLogs").isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Back online, one request carries the kept logs first and the new one last, then the file
        // is emptied.
        send(tracker, "off", Collections.singletonList(action("third")), 1, EBPManagerEventType.ACTIONLOGS_RESULT);
        List<String> sent = new ArrayList<>();
        for (JsonNode a : got("/v1/ebp/trackActionLogs").get(0).path("actions")) sent.add(a.path("values").get(0).asText());
        assertEquals(Arrays.asList("first", "second", "third"), sent);
        assertTrue(tracker.readLogs("off_action.log").isEmpty());
    }

    /** EBPSdkIF.sendBeaconLog sends the beacon logs that beacon hits saved (YOUR_APP_ID_beacon_logs) for the device. */
    @Test
    public void sendBeaconLogSendsTheSavedBeaconLogs() throws Exception {
        EBPSdkIF sdk = EBPSdkIF.getInstance(app);
        // The device id is set to the tag so got() can find this send's body.
        EBPSdkIFCommon.getInstance().DeviceID = tag;
        // Written as one serialized ArrayList, the form readLogs reads back as checked just below.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("YOUR_APP_ID_beacon_logs", Context.MODE_PRIVATE))) {
            out.writeObject(new ArrayList<Object>(Arrays.asList(beaconLog("AA:BB:CC:00:00:02"), beaconLog("AA:BB:CC:00:00:03"))));
        }
        assertEquals(2, sdk.readLogs("YOUR_APP_ID_beacon_logs").size());
        sdk.sendBeaconLog();
        assertTrue(TestSupport.idleUntil(() -> !got("/v1/ebp/trackBeaconLogs").isEmpty()));
        JsonNode beacons = got("/v1/ebp/trackBeaconLogs").get(0).path("beacons");
        assertEquals("AA:BB:CC:00:00:03", beacons.get(1).path("macAddress").asText());
        // The file is emptied and then deleted asynchronously after the send, hence the wait
        // before checking existence.
        assertTrue(TestSupport.idleUntil(() -> sdk.readLogs("YOUR_APP_ID_beacon_logs").isEmpty()));
        assertFalse(app.getFileStreamPath("YOUR_APP_ID_beacon_logs").exists());
    }

    /** Offline, every key's logs go to its own file; online, each key's answer deletes that key's file. */
    @Test
    public void logsOfSeveralKeysAreKeptOfflineAndEachFileGoesWithItsAnswer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        EBPTracker tracker = new EBPTracker(app, tag);
        Map<String, List> params = new HashMap<>();
        params.put("one", new ArrayList<>(Collections.singletonList(action("one"))));
        params.put("two", new ArrayList<>(Collections.singletonList(action("two"))));
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the files are asserted right after sendParams returns, without idling.
        tracker.sendParams(params, 1, e -> events.add(e.getType()));
        assertEquals(1, tracker.readLogs("one_action.log").size());
        assertEquals(1, tracker.readLogs("two_action.log").size());

        shadowOf(cm).setActiveNetworkInfo(online);
        events.clear();
        // Empty lists online: nothing new is sent, but each key's kept log goes out, giving one
        // ACTIONLOGS_RESULT per key.
        params.put("one", new ArrayList<>());
        params.put("two", new ArrayList<>());
        tracker.sendParams(params, 1, e -> events.add(e.getType()));
        assertTrue(TestSupport.idleUntil(() -> events.stream().filter(t -> t == EBPManagerEventType.ACTIONLOGS_RESULT).count() == 2));
        assertTrue(tracker.readLogs("one_action.log").isEmpty());
        assertTrue(tracker.readLogs("two_action.log").isEmpty());
    }

    /** A send that the server answers with an error keeps the new logs in the key's file for the next send. */
    @Test
    public void logsOfAFailedSendStayInTheFile() throws Exception {
        // Points EndPointActionLogs in the app's ebp.properties at a path the server does not
        // serve; the tracker is made only after the file is rewritten.
        File file = new File(app.getFilesDir(), "ebp.properties");
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(file)) { settings.load(in); }
        settings.setProperty("EndPointActionLogs", "/v1/ebp/noSuchEndpoint");
        try (FileOutputStream out = new FileOutputStream(file)) { settings.store(out, null); }
        EBPTracker tracker = new EBPTracker(app, tag);
        // The server's error answer arrives as ACTIONLOGS_ERROR, and the log stays in
        // failed_action.log.
        send(tracker, "failed", Collections.singletonList(action("kept")), 1, EBPManagerEventType.ACTIONLOGS_ERROR);
        List<Object> kept = tracker.readLogs("failed_action.log");
        assertEquals(1, kept.size());
        assertEquals("kept", ((EBPActionLog) kept.get(0)).getValues().get(0));
    }
}
