/*
 * Runs the beacon and beacon-action SQLite helpers under Robolectric against the test application,
 * adding rows, reading them back by each lookup key, updating them and removing them. Each test
 * first empties the tables it uses, so its counts, its newest-first order and its lookups depend
 * only on its own rows. The beacon test covers keys, update and removal. The action test shows
 * that status changes, used-time updates and the status reset through the beacon helper stay
 * within the action table. The last test checks null name columns and that vacuum logs nothing at
 * error level.
 */
package jp.welnovio.ebp.db;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SDK's two SQLite tables: beacons (found by uuid/major/minor, id, module, name) and their actions (used time, status). */
@RunWith(RobolectricTestRunner.class)
public class DbHelpersTest {

    /**
     * Name, local name and module id are derived from the id (9002 gives 900-b9002, local 9002 and
     * mod9002), so each lookup key can be checked against the id. Proximity 4, actions 3, place
     * type 2 and facility 9 are fixed values the tests read back.
     */
    private static TEbpBeacon beacon(int id, String uuid, String major, String minor) {
        TEbpBeacon b = new TEbpBeacon();
        b.beaconId = id;
        b.beaconName = "900-b" + id;
        b.uuid = uuid;
        b.major = major;
        b.minor = minor;
        b.proximity = 4;
        b.actions = 3;
        b.placeType = 2;
        b.facilityId = 9;
        b.localName = "local " + id;
        b.moduleId = "mod" + id;
        return b;
    }

    @Test
    public void beaconsAreStoredAndFoundByTheirKeys() {
        Application app = RuntimeEnvironment.getApplication();
        EbpBeaconDbHelper db = EbpBeaconDbHelper.getInstance(app);
        // Emptying first means the later count of three and the newest-first order depend only on
        // the rows added here.
        assertTrue(db.removeAll());
        String uuid = "aa000000-0000-4000-8000-00000000beef";
        assertTrue(db.add(beacon(9001, uuid, "7", "1")));
        assertTrue(db.add(beacon(9002, uuid, "7", "2")));
        assertTrue(db.add(beacon(9003, uuid, "8", "1")));

        // Only the triple 7/2 matches. 9001 shares uuid and major, and 9003 shares uuid and minor,
        // so a lookup that ignored one key would return the wrong row.
        TEbpBeacon found = db.findByBeacon(uuid, "7", "2");
        assertEquals(9002, found.beaconId);
        assertEquals("900-b9002", found.beaconName);
        assertEquals(4, found.proximity);
        assertEquals(3, found.actions);
        assertEquals(2, found.placeType);
        assertEquals(9, found.facilityId);
        // The builder never sets rssi, and it reads back as -1 after add.
        assertEquals(-1, found.rssi);
        assertNull(db.findByBeacon(uuid, "7", "3"));
        // Major 1 with minor 7 finds nothing, although 9001 is stored as major 7 and minor 1, so
        // each key is matched in its own column.
        assertNull(db.findByBeacon(uuid, "1", "7"));
        assertEquals(9003, db.findByModuleID("mod9003").beaconId);
        assertEquals(9001, db.findByLocalName("local 9001").beaconId);

        // update writes these scan fields back under the beacon's id. Row 9001 still reads rssi -1
        // afterwards, so only the updated row changes.
        found.rssi = -63;
        found.macaddress = "00:11:22:33:44:55";
        found.latitude = "35.66";
        found.batteryLevel = 80;
        assertTrue(db.update(found));
        TEbpBeacon again = db.findByBeaconID(9002);
        assertEquals(-63, again.rssi);
        assertEquals("00:11:22:33:44:55", again.macaddress);
        assertEquals("35.66", again.latitude);
        assertEquals(80, again.batteryLevel);
        assertEquals(-1, db.findByBeaconID(9001).rssi);

        List<TEbpBeacon> all = db.getAll();
        assertEquals(3, all.size());
        // 9003 was added last and comes first.
        assertEquals("newest first", 9003, all.get(0).beaconId);
        assertTrue(db.remove(9001));
        assertNull(db.findByBeaconID(9001));
        assertNotNull(db.findByBeaconID(9003));
        db.removeAll();
        // With no rows left, getAll returns null rather than an empty list.
        assertNull(db.getAll());
    }

    @Test
    public void actionsKeepUsedTimeAndStatusPerBeacon() {
        Application app = RuntimeEnvironment.getApplication();
        EbpBeaconDbHelper beacons = EbpBeaconDbHelper.getInstance(app);
        EbpBeaconActionDbHelper actions = EbpBeaconActionDbHelper.getInstance(app);
        beacons.removeAll();
        actions.removeAll();
        TEbpBeacon b1 = beacon(9101, "aa000000-0000-4000-8000-00000000cafe", "1", "1");
        TEbpBeacon b2 = beacon(9102, "aa000000-0000-4000-8000-00000000cafe", "1", "2");
        beacons.add(b1);
        beacons.add(b2);
        for (TEbpBeacon b : new TEbpBeacon[]{b1, b2}) {
            TEbpBeaconAction a = new TEbpBeaconAction();
            a.beaconId = b.beaconId;
            // The seconds digit is the beacon id minus 9100: 9101 gives 10:00:01 and 9102 gives
            // 10:00:02, so each row's time shows which beacon it belongs to.
            a.used = "2024-05-01 10:00:0" + (b.beaconId - 9100);
            assertTrue(actions.add(a));
        }
        assertEquals("2024-05-01 10:00:02", actions.findByBeaconID(9102).used);
        assertNull(actions.findByBeaconID(9103));
        // A newly added action starts at status NONE.
        assertEquals(TEbpBeaconAction.ACTION_STATUS_NONE, actions.actionStatusForBeacon(b1));

        // Setting the status leaves the stored used time alone, as the check on 9102 below shows.
        // NOTIFIED reads back as 1.
        actions.updateStatusForBeacon(b1, TEbpBeaconAction.ACTION_STATUS_NOTIFIED);
        actions.updateStatusForBeacon(b2, TEbpBeaconAction.ACTION_STATUS_NOTIFIED);
        assertEquals(1, actions.actionStatusForBeacon(b1));
        TEbpBeaconAction a2 = actions.findByBeaconID(9102);
        assertEquals("the used time stays", "2024-05-01 10:00:02", a2.used);
        a2.used = "2024-05-01 11:00:00";
        // update rewrites only the 9102 row, and 9101 keeps 10:00:01.
        assertTrue(actions.update(a2));
        assertEquals("2024-05-01 11:00:00", actions.findByBeaconID(9102).used);
        assertEquals("2024-05-01 10:00:01", actions.findByBeaconID(9101).used);

        // The reset is called on the beacon helper but sets every action's status back to 0, while
        // both action rows stay.
        beacons.resetAllBeaconActionStatus(app);
        assertEquals(0, actions.actionStatusForBeacon(b1));
        assertEquals(0, actions.actionStatusForBeacon(b2));
        assertEquals(2, actions.getAll().size());
        // remove takes a beacon id and deletes only that beacon's action.
        actions.remove(9101);
        assertNull(actions.findByBeaconID(9101));
        assertEquals(1, actions.getAll().size());
    }

    /** A beacon with no name, local name or module id is stored; vacuum runs without an error. */
    @Test
    public void beaconsWithoutNamesAreStoredAndVacuumRuns() {
        EbpBeaconDbHelper db = EbpBeaconDbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.removeAll();
        String uuid = "aa000000-0000-4000-8000-00000000f00d";
        TEbpBeacon b = beacon(9201, uuid, "3", "3");
        b.beaconName = null;
        b.localName = null;
        b.moduleId = null;
        // With these columns null, add still succeeds and the row is found by uuid, major and
        // minor.
        assertTrue(db.add(b));
        assertEquals(9201, db.findByBeacon(uuid, "3", "3").beaconId);
        db.removeAll();

        // Clearing the shadow log first limits the check to doVacuum's own messages. Any entry at
        // ERROR or above under the helper's tag fails the test, with its message as the reason.
        ShadowLog.clear();
        db.doVacuum();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EbpBeaconDbHelper")) assertTrue(item.msg, item.type < Log.ERROR);
    }
}
