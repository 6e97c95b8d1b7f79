/*
 * Fires the repeating alarms the application registers with AlarmManager and checks what each
 * service does when it runs. The beacon content service clears the site and the beacon actions
 * once the last beacon hit is over ten minutes old. The event timer service posts a reminder only
 * for favourite events dated tomorrow. The contents clear service deletes used coupons and
 * notified push areas. Each test seeds records or shared preferences first, then calls fire, which
 * returns the matched alarm so its trigger time and interval can be checked.
 */
package jp.co.belbetra.lpaca;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.orm.SugarRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.belbetra.lpaca.model.FavEvent;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.model.NotifiedPushArea;
import jp.co.belbetra.lpaca.model.UsedCoupon;
import jp.welnovio.ebp.db.EbpBeaconActionDbHelper;
import jp.welnovio.ebp.db.EbpBeaconDbHelper;
import jp.welnovio.ebp.db.TEbpBeacon;
import jp.welnovio.ebp.db.TEbpBeaconAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the alarms HMVApplication schedules, each fired as AlarmManager would: store exit, 20:00 event reminder, 00:00 reset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.FreshApp.class)
public class AlarmsTest {
    /**
     * Robolectric builds a new application for each test, so this is the instance whose
     * AlarmManager holds the alarms that fire finds below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The alarm scheduled for the service; its intent is run as the system would when the alarm goes off. */
    private ShadowAlarmManager.ScheduledAlarm fire(Class<? extends IntentService> service) {
        // Walks every scheduled alarm, not just the next one, and matches by the class named in
        // each alarm's saved intent, so the order the alarms were set in does not matter.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms for other services are skipped; each scheduled alarm's intent must name an
            // explicit component, since getComponent is read without a null check.
            if (!service.getName().equals(intent.getComponent().getClassName())) continue;
            // startCommand(0, 1) delivers the alarm's own intent with start id 1, as the system
            // would when the alarm goes off; an IntentService hands that intent to its worker
            // thread.
            IntentService running = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            // The wait is needed because the work runs on the IntentService worker thread; the
            // service stops itself once its queue is empty, so isStoppedBySelf marks the end of
            // the work. If idleUntil gives up first, the assertion fails.
            assertTrue(TestSupport.idleUntil(() -> shadowOf(running).isStoppedBySelf()));
            return alarm;
        }
        // Reached only when no scheduled alarm names the service, so a missing registration fails
        // with the service's simple name.
        throw new AssertionError("no alarm for " + service.getSimpleName());
    }

    @Test
    public void storeExitTenMinutesAfterTheLastBeaconDropsSiteAndBeaconActions() {
        // Seeds beacon 102 with an action in ACTION_STATUS_NOTIFIED state and the siteId config
        // 001; these are the values the exit run must keep at nine minutes and clear at eleven.
        TEbpBeacon beacon = new TEbpBeacon();
        beacon.beaconId = 102;
        beacon.beaconName = "001-coupon";
        beacon.uuid = BeaconHitTest.SHOP_UUID;
        beacon.major = "1";
        beacon.minor = "2";
        EbpBeaconDbHelper.getInstance(app).add(beacon);
        TEbpBeaconAction action = new TEbpBeaconAction();
        action.beaconId = 102;
        action.status = TEbpBeaconAction.ACTION_STATUS_NOTIFIED;
        action.used = "2016-01-01 00:00:00";
        EbpBeaconActionDbHelper.getInstance(app).add(action);
        HMVAppConfig site = HMVAppConfig.findOrCreateByKey("siteId");
        site.value = "001";
        site.save();

        // last beacon 9 minutes ago: still in the store
        app.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putLong("beacon_hit_millis", System.currentTimeMillis() - 9 * 60000).commit();
        // Nine minutes is still within the ten minutes the test name gives, so siteId stays 001
        // and the action status still reads 1. The alarm repeats every 60000 ms, which is once a
        // minute.
        ShadowAlarmManager.ScheduledAlarm alarm = fire(BeaconContentService.class);
        assertEquals(60000, alarm.interval);
        assertEquals("001", HMVAppConfig.findOrCreateByKey("siteId").value);
        assertEquals(1, EbpBeaconActionDbHelper.getInstance(app).actionStatusForBeacon(beacon));

        // 11 minutes: left the store
        app.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putLong("beacon_hit_millis", System.currentTimeMillis() - 11 * 60000).commit();
        // The same repeating alarm is fired again; with the hit now eleven minutes old, the run
        // nulls siteId and the beacon's action status reads 0.
        fire(BeaconContentService.class);
        assertNull(HMVAppConfig.findOrCreateByKey("siteId").value);
        assertEquals(0, EbpBeaconActionDbHelper.getInstance(app).actionStatusForBeacon(beacon));
    }

    @Test
    public void eightPmReminderTellsOnlyOfTomorrowsFavouriteEvents() {
        // FavEvent.eventDate is written in this yyyyMMddHHmm form; Locale.JAPAN fixes the digits
        // and calendar used for the format.
        SimpleDateFormat stored = new SimpleDateFormat("yyyyMMddHHmm", Locale.JAPAN);
        Calendar day = Calendar.getInstance();
        // Seeds events today and the day after tomorrow, both at 19:xx, which bracket tomorrow
        // without being on it. Run on 10 May at 14:25, they store 201605101925 and 201605121925,
        // and neither may trigger a reminder.
        for (int offset : new int[]{0, 2}) {
            // The calendar is cloned for each offset so both dates count from the same day; adding
            // to one shared calendar would push the second event to day 2 after day 0's change, or
            // further on later passes.
            Calendar d = (Calendar) day.clone();
            d.add(Calendar.DATE, offset);
            d.set(Calendar.HOUR_OF_DAY, 19);
            FavEvent event = new FavEvent();
            event.seq = "seq-" + offset;
            event.eventDate = stored.format(d.getTime());
            event.save();
        }
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Firing returns the alarm, which must trigger at 20:00 sharp and repeat once a day.
        ShadowAlarmManager.ScheduledAlarm alarm = fire(EventTimerNotificationService.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals("no event tomorrow", 0, notifications.size());

        FavEvent tomorrow = new FavEvent();
        tomorrow.seq = "seq-1";
        // Tomorrow is taken as now plus 86400000 ms. Its first eight characters keep yyyyMMdd, and
        // 1830 sets 18:30, so 20160511 plus 1830 gives 201605111830.
        tomorrow.eventDate = stored.format(new Date(day.getTimeInMillis() + 86400000L)).substring(0, 8) + "1830";
        tomorrow.save();
        // The second run sees the event dated tomorrow and posts the reminder, read back as the
        // first notification.
        fire(EventTimerNotificationService.class);
        Notification reminder = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.eventTimerMsg), shadowOf(reminder).getContentText().toString());
        // The saved intent behind the notification's content intent carries GO_FAV_EVENT_LIST
        // under MainActivity's ACTION key.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.IntentAction.GO_FAV_EVENT_LIST, open.getSerializableExtra(MainActivity.ExtraKey.ACTION.toString()));
    }

    @Test
    public void midnightResetForgetsUsedCouponsAndNotifiedAreas() {
        // Seeds one row in each table with an old date. UsedCoupon stores a slash-separated
        // date-time and NotifiedPushArea a run of digits, each in its own model's form.
        UsedCoupon used = new UsedCoupon();
        used.id = 1;
        used.useDate = "2016/01/01 10:00:00";
        used.save();
        NotifiedPushArea area = new NotifiedPushArea();
        area.id = 1;
        area.useDate = "20160101100000000";
        area.save();
        // Confirms both rows were saved, so the zero count below shows they were deleted and not
        // just missing.
        assertTrue(UsedCoupon.existsById(1) && NotifiedPushArea.existsById(1));

        // The reset alarm must be set for 00:00 and lie strictly after now. A start just after
        // midnight therefore schedules the next day's midnight rather than one already past.
        ShadowAlarmManager.ScheduledAlarm alarm = fire(ContentsClearService.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The sum of the two counts is 0 only if both tables were emptied.
        assertEquals(0, SugarRecord.count(UsedCoupon.class) + SugarRecord.count(NotifiedPushArea.class));
    }
}
