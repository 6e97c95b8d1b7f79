/*
 * Exercises the MQTT paths of EBPManager, EBPNavigationManager and EBPTracker against the broker.
 * Every call gets a client id built from the per-test tag; answers arrive as EBPManagerEvents on
 * the events list, and published logs are found through StandIns.requests by topic and deviceId.
 * After each exchange or send, the last test checks that no live thread whose name contains the
 * tag remains.
 */
package jp.welnovio.ebp;

import android.app.Application;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.belbetra.lpaca.TestSupport;
import jp.welnovio.ebp.appsdk.EBPManager;
import jp.welnovio.ebp.appsdk.EBPNavigationManager;
import jp.welnovio.ebp.appsdk.EBPTracker;
import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPActionLog;
import jp.welnovio.ebp.appsdk.model.EBPBeaconLog;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.appsdk.model.EBPNode;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The SDK's MQTT exchange through the broker (TargetTcp tcp://api.beacon.example): contents, beacon node, and logs. */
@RunWith(RobolectricTestRunner.class)
public class SdkMqttTest {

    private Application app;
    /**
     * Eight hex characters of a random UUID after "mq-", so tag.substring(3, 5) is its first two
     * hex characters.
     */
    private final String tag = "mq-" + UUID.randomUUID().toString().substring(0, 8);
    /**
     * Thread-safe since the MQTT callbacks add events off the test thread.
     */
    private final List<EBPManagerEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkCallsTest.ready(app);
    }

    /**
     * Waits for any event of the type, then returns the first one in arrival order; the null
     * return is not reached once the assertion passes.
     */
    private EBPManagerEvent await(EBPManagerEventType type) {
        assertTrue(type + " never came; got " + events, TestSupport.idleUntil(() -> events.stream().anyMatch(e -> e.getType() == type)));
        for (EBPManagerEvent e : events) if (e.getType() == type) return e;
        return null;
    }

    /** The request goes to /q1/ebp/getContent/UUID; the answer on getContentRes/UUID holds the beacon's running contents. */
    @Test
    @SuppressWarnings("unchecked")
    public void mqContentsGivesTheBeaconsContents() throws Exception {
        // Device id, beacon 102 and the client id, which also ends the request topic checked
        // below.
        EBPManager.getInstance(app).getMqContents("dev-" + tag, 102, tag + "-c", events::add);
        List<Integer> ids = new ArrayList<>();
        for (EBPContent c : (List<EBPContent>) await(EBPManagerEventType.CONTENT_RESULT).getObject()) ids.add(c.getContentId());
        // Sorted because the order of the contents in the answer is not fixed.
        Collections.sort(ids);
        assertEquals("running ones of beacon 102, no target", java.util.Arrays.asList(1, 2), ids);
        assertEquals(102, StandIns.requests("/q1/ebp/getContent/" + tag + "-c").get(0).path("beaconId").asInt());
    }

    @Test
    public void mqBeaconNodeGivesTheBeaconsNavigationNode() throws Exception {
        EBPNavigationManager.getInstance(app).getMqBeaconNodes(106, tag + "-n", events::add);
        EBPNode node = (EBPNode) await(EBPManagerEventType.BEACONNODES_RESULT).getObject();
        assertEquals(Integer.valueOf(13), node.getNodeId());
        assertEquals("Navigation point", node.getNodeName());
    }

    /** MqTrackBeaconLogs and MqTrackActionLogs publish the logs with the device id on their topics. */
    @Test
    public void mqTrackPublishesBeaconAndActionLogs() throws Exception {
        EBPTracker tracker = new EBPTracker(app, tag);
        EBPBeaconLog b = new EBPBeaconLog();
        b.setBeaconId(103);
        // The MAC ends in two characters of the tag, so different runs publish different
        // addresses.
        b.setMacAddress("AA:BB:CC:00:01:" + tag.substring(3, 5));
        tracker.MqTrackBeaconLogs(Collections.singletonList(b), tag + "-b", events::add);
        EBPActionLog a = new EBPActionLog();
        a.setKind(2);
        a.setKey("watch");
        a.setValues(Collections.singletonList(tag));
        tracker.MqTrackActionLogs(Collections.singletonList(a), tag + "-a", events::add);
        // Checked right away: a successful send adds no event, so any event here is an error.
        assertTrue("no error: " + events, events.isEmpty());

        // Waits until both published bodies with this tag's deviceId are recorded.
        assertTrue(TestSupport.idleUntil(() -> mine("/q1/ebp/trackBeaconLogs/") != null && mine("/q1/ebp/trackActionLogs/") != null));
        assertEquals(b.getMacAddress(), mine("/q1/ebp/trackBeaconLogs/").path("beacons").get(0).path("macAddress").asText());
        assertEquals(tag, mine("/q1/ebp/trackActionLogs/").path("actions").get(0).path("values").get(0).asText());
    }

    /**
     * Returns the first body on the topic whose deviceId is the tag, or null.
     */
    private JsonNode mine(String topic) {
        for (JsonNode n : StandIns.requests(topic)) if (n.path("deviceId").asText().equals(tag)) return n;
        return null;
    }

    /** Once answered or sent, the content and beacon-node exchanges and the log sends disconnect and close their clients: no thread named with their client id stays. */
    @Test
    public void mqClientsCloseOnceDone() throws Exception {
        EBPManager.getInstance(app).getMqContents("dev-" + tag, 102, tag + "-cc", events::add);
        EBPNavigationManager.getInstance(app).getMqBeaconNodes(106, tag + "-nc", events::add);
        // Both answers must arrive before the logs are sent, then the events are cleared for the
        // no-error check.
        await(EBPManagerEventType.CONTENT_RESULT);
        await(EBPManagerEventType.BEACONNODES_RESULT);
        events.clear();
        EBPTracker tracker = new EBPTracker(app, tag);
        EBPBeaconLog b = new EBPBeaconLog();
        b.setBeaconId(103);
        // Fresh client ids, all containing the tag, so the thread check below covers every client
        // this test opened.
        tracker.MqTrackBeaconLogs(Collections.singletonList(b), tag + "-end-b", events::add);
        EBPActionLog a = new EBPActionLog();
        a.setValues(Collections.singletonList(tag));
        tracker.MqTrackActionLogs(Collections.singletonList(a), tag + "-end-a", events::add);
        assertTrue("no error: " + events, events.isEmpty());
        assertTrue(TestSupport.idleUntil(() -> mine("/q1/ebp/trackBeaconLogs/") != null && mine("/q1/ebp/trackActionLogs/") != null));
        // Scans all JVM threads until none alive has the tag in its name, or fails when they stay.
        assertTrue("MQTT client threads stay open", TestSupport.idleUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().contains(tag))));
    }
}
