/*
 * Calls EBPNavigationManager's lookups against the setup that SdkCallsTest.ready makes and checks
 * the event each one delivers to its listener. The lookups are the facility list, a floor's nodes
 * and goal nodes, a route, and a beacon's node. The listener appends to a thread-safe list. await
 * idles until an event arrives, checks the first event's type and returns its object under the
 * caller's type. It then clears the list, so the next call starts empty.
 */
package jp.welnovio.ebp;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.belbetra.lpaca.TestSupport;
import jp.welnovio.ebp.appsdk.EBPNavigationManager;
import jp.welnovio.ebp.appsdk.event.EBPManagerEvent;
import jp.welnovio.ebp.appsdk.event.EBPManagerEventType;
import jp.welnovio.ebp.appsdk.model.EBPNode;
import jp.welnovio.ebp.appsdk.model.EBPRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** In-store navigation (EBPNavigationManager over HTTP): facilities, a floor's nodes and goals, a route, a beacon's node. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private EBPNavigationManager nav;
    /**
     * Copy-on-write, because the listener may be called on another thread while the test polls the
     * list.
     */
    private final List<EBPManagerEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same preparation that SdkCallsTest uses is run before the manager instance is
        // fetched.
        SdkCallsTest.ready(app);
        nav = EBPNavigationManager.getInstance(app);
    }

    @SuppressWarnings("unchecked")
    private <T> T await(EBPManagerEventType type) {
        // On failure, the message lists whatever events did arrive.
        assertTrue(type + " never came; got " + events, TestSupport.idleUntil(() -> !events.isEmpty()));
        // Only the first event is checked, and a wrong type fails with that event's object as the
        // message.
        assertEquals(String.valueOf(events.get(0).getObject()), type, events.get(0).getType());
        // Unchecked cast: the caller's declared type is assumed, and a mismatch surfaces only
        // where the caller uses the value.
        T result = (T) events.get(0).getObject();
        events.clear();
        return result;
    }

    /**
     * Node ids in list order, so both membership and order are asserted.
     */
    private static List<Integer> ids(List<EBPNode> nodes) {
        List<Integer> ids = new ArrayList<>();
        for (EBPNode n : nodes) ids.add(n.getNodeId());
        return ids;
    }

    @Test
    public void facilitiesListTheStores() {
        nav.getFacilities("1", events::add);
        List<Object> facilities = await(EBPManagerEventType.FACILITIES_RESULT);
        assertEquals(2, facilities.size());
        assertEquals("Umeda store", ((Map<?, ?>) facilities.get(1)).get("facilityName"));
    }

    @Test
    public void nodesAndGoalsOfAFloor() {
        nav.getNodes(1, 1, events::add);
        // The floor's nodes come back as 1, 2, 3, 4, 7, and the goals as their subset 3, 4, 7.
        assertEquals(Arrays.asList(1, 2, 3, 4, 7), ids(await(EBPManagerEventType.NODES_RESULT)));
        nav.getGoals(1, 1, events::add);
        List<EBPNode> goals = await(EBPManagerEventType.GOALS_RESULT);
        assertEquals(Arrays.asList(3, 4, 7), ids(goals));
        assertEquals("Coupon counter", goals.get(0).getNodeName());
        // The first goal carries its beacon id 102 along with its name.
        assertEquals(Integer.valueOf(102), goals.get(0).getBeaconId());
    }

    @Test
    public void routeAndBeaconNode() {
        nav.getRoutes(1, 3, events::add);
        List<EBPRoute> route = await(EBPManagerEventType.ROUTES_RESULT);
        List<Integer> way = new ArrayList<>();
        for (EBPRoute r : route) way.add(r.getNode().getNodeId());
        // The route lists its steps as nodes 1, 2, 3 in order.
        assertEquals(Arrays.asList(1, 2, 3), way);
        // The third step has routeNo 3, so route numbers count from 1.
        assertEquals(Integer.valueOf(3), route.get(2).getRouteNo());

        // Asks for the node of beacon 105, which comes back as node 12.
        nav.getBeaconNodes(105, events::add);
        EBPNode node = await(EBPManagerEventType.BEACONNODES_RESULT);
        assertEquals(Integer.valueOf(12), node.getNodeId());
        assertEquals("Event hall", node.getNodeName());
    }
}
