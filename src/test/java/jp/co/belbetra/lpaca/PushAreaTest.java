/*
 * Starts EBPService so that geofences are set, then moves the shadow LocationManager's fix between
 * points and checks the notifications that follow and the PushAreaActivity their content intents
 * open. goTo delivers a fix and, when a service start was recorded, creates that
 * EBPGeofenceService and waits until it stops itself, so each call returns with notifications
 * settled. Notifications are counted through the NotificationManager shadow. The second test saves
 * NotifiedPushArea rows directly.
 */
package jp.co.belbetra.lpaca;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import jp.co.belbetra.lpaca.model.NotifiedPushArea;
import jp.welnovio.ebp.EBPGeofenceService;
import jp.welnovio.ebp.EBPService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: EBPService → getPushAreas → geofences → entering an area → EBPGeofenceService → notification → PushAreaActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.FreshApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushAreaTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the system location and notification managers; they let the test push fixes and
     * read notifications.
     */
    private final ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** A fix at the point, then the geofence service the fix starts (if any) run as the system would. */
    private Intent goTo(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        // Current wall-clock and elapsed times, so the fix is as fresh as a real one.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the next started service consumes it; null means the move crossed no geofence.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(EBPGeofenceService.class.getName(), started.getComponent().getClassName());
            // Runs the service's create and start command as the system would, then waits for it
            // to stop itself.
            EBPGeofenceService service = Robolectric.buildService(EBPGeofenceService.class, started).create().startCommand(0, 1).get();
            assertTrue(TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        }
        return started;
    }

    @Test
    public void enteringAPushAreaNotifiesOnceADayAndOpensItsMessage() throws Exception {
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both providers are enabled before EBPService starts.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildService(EBPService.class).create().startCommand(0, 1);
        // The geofences are in place once EBPService has registered a passive-provider listener.
        assertTrue("geofences set", TestSupport.idleUntil(() -> !location.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isEmpty()));

        // A point inside no area starts no service and posts nothing.
        assertNull("outside every area", goTo(35.6812, 139.7671));
        assertEquals(0, notifications.size());
        // into Shibuya (one polygon)
        assertTrue(goTo(35.6605, 139.7010) != null);
        List<Notification> all = notifications.getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("渋谷店が近くにあります", shadowOf(all.get(0)).getContentTitle().toString());
        assertEquals("本日のクーポンをチェック！", shadowOf(all.get(0)).getContentText().toString());

        // the notification opens the push-area screen with its title and body
        Intent[] stack = shadowOf(all.get(0).contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        PushAreaActivity screen = Robolectric.buildActivity(PushAreaActivity.class, open).setup().get();
        assertEquals("渋谷店が近くにあります", ((TextView) screen.findViewById(R.id.areaTitle)).getText().toString());
        assertEquals("本日のクーポンをチェック！", ((TextView) screen.findViewById(R.id.areaBody)).getText().toString());
        TestSupport.screenshot(screen, "push-area");

        // leaving tells nothing; coming back the same day tells nothing again
        app.getSystemService(NotificationManager.class).cancelAll();
        goTo(35.6812, 139.7671);
        goTo(35.6605, 139.7010);
        // Neither leaving nor re-entering on the same day posts a notification.
        assertEquals(0, notifications.size());

        // Umeda is two polygons, each its own geofence; entering the second one tells Umeda's message,
        // and its notification opens Umeda's text though Shibuya's was never tapped
        goTo(34.7057, 135.5010);
        // Exactly one notification again, for Umeda only.
        assertEquals(1, notifications.size());
        Notification umeda = notifications.getAllNotifications().get(0);
        assertEquals("梅田店へようこそ", shadowOf(umeda).getContentTitle().toString());
        stack = shadowOf(umeda.contentIntent).getSavedIntents();
        assertEquals("梅田店へようこそ", stack[stack.length - 1].getStringExtra(PushAreaActivity.ExtraKey.TITLE.toString()));
    }

    /** Two areas notified at the same moment (two geofences entered at once) are both remembered. */
    @Test
    public void twoAreasNotifiedAtOnceAreBothRemembered() {
        for (long id = 1; id <= 2; id++) {
            NotifiedPushArea area = new NotifiedPushArea();
            area.id = id;
            // Both rows share the same useDate and differ only in id.
            area.useDate = "20300101120000000";
            area.save();
        }
        assertTrue(NotifiedPushArea.existsById(1));
        assertTrue(NotifiedPushArea.existsById(2));
    }
}
