/*
 * Robolectric tests of the first-start path: splash, terms, profile, device registration, tutorial
 * and main screen. next takes each started intent from the application's queue, skipping surplus
 * splash intents, and each activity is then built from the intent its predecessor started. The
 * first test also checks the three alarms the application schedules, waits for the SDK to fill the
 * profile's spinners after TestSupport.sdkReady, and reads the registered device's attributes from
 * StandIns.record(). The second test skips the profile and checks that a device with no attributes
 * is registered and that a later splash goes straight to MainActivity. The third, under
 * TestSupport.FreshApp, checks that confirming the profile before its choices arrive keeps the
 * screen open.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: launcher → Splash → FirstHelp → agree → FirstProfile → updateDeviceInfo → Tutorial → Main. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

    /**
     * Discards started intents while they are SplashActivity and not the expected class. Any other
     * class stops the loop and fails the final assertEquals. For example, expecting
     * FirstHelpActivity with [Splash, FirstHelp] queued drops the Splash intent. An empty queue
     * fails with the expected name.
     */
    private static Intent next(Class<?> expected) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("nothing started; expected " + expected.getSimpleName(), intent);
        } while (!expected.getName().equals(intent.getComponent().getClassName())
                && SplashActivity.class.getName().equals(intent.getComponent().getClassName()));
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstRunGoesFromLauncherThroughTermsProfileAndTutorialToMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the application set its three alarms
        java.util.Set<String> alarmed = new java.util.TreeSet<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The alarm's PendingIntent keeps the service intent it was made from.
            alarmed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        assertEquals("[.BeaconContentService, .ContentsClearService, .EventTimerNotificationService]", alarmed.toString());
        // the launcher activity shows the splash; the splash goes on to the terms after 1 s on first boot
        Robolectric.buildActivity(MainActivity.class).setup();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next(SplashActivity.class)).setup().get();
        // Advancing the clock by 1000 ms runs the splash's delayed step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(splash.isFinishing());

        FirstHelpActivity help = Robolectric.buildActivity(FirstHelpActivity.class, next(FirstHelpActivity.class)).setup().get();
        WebView terms = (WebView) help.findViewById(R.id.webview);
        // The terms page loads urlTerms with a siteid parameter.
        assertEquals(help.getString(R.string.urlTerms) + "?siteid=", shadowOf(terms).getLastLoadedUrl());
        TestSupport.screenshot(help, "first-help");
        help.findViewById(R.id.buttonAgree).performClick();
        Intent profileIntent = next(FirstProfileActivity.class);

        // the SDK's choices need the app key authorized (started by HMVApplication)
        TestSupport.sdkReady(RuntimeEnvironment.getApplication());
        FirstProfileActivity profile = Robolectric.buildActivity(FirstProfileActivity.class, profileIntent).setup().get();
        Spinner age = (Spinner) profile.findViewById(R.id.ageSpinner);
        Spinner place = (Spinner) profile.findViewById(R.id.placeSpinner);
        // Both counts include the "--" placeholder at position 0. The failure message shows the
        // counts and the latest dialog so that a load error can be told apart from a slow load.
        boolean got = TestSupport.idleUntil(() -> age.getCount() == 7 && place.getCount() == 5);
        assertTrue("age " + age.getCount() + " place " + place.getCount() + " dlg " + ShadowDialog.getLatestDialog(), got);
        assertEquals("--", age.getItemAtPosition(0));
        assertEquals("60代以上", age.getItemAtPosition(6));
        ((android.widget.RadioButton) profile.findViewById(R.id.women)).setChecked(true);
        // Position 6 is the last age choice.
        age.setSelection(6);
        place.setSelection(3);
        // Idling lets the genre grid lay out its six cells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.widget.GridView genres = (android.widget.GridView) profile.findViewById(R.id.genreCheckBoxArea);
        assertEquals(6, genres.getChildCount());
        // Ticks the sixth genre through its label.
        genres.getChildAt(5).findViewById(R.id.checkboxLabel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        profile.getWindow().getDecorView().jumpDrawablesToCurrentState(); // end the check-mark animations
        TestSupport.screenshot(profile, "first-profile");

        profile.findViewById(R.id.submitButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming submits the answers for registration.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the device is registered on the server with the answers: women (2), 60+ (16), Osaka (23), books (36)
        assertTrue(TestSupport.idleUntil(() -> !app.getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE).getString("PREF_DEVICE_ID", "").isEmpty()));
        String deviceId = app.getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE).getString("PREF_DEVICE_ID", "");
        JsonNode device = null;
        // Finds the recorded device with this id; if there are several, the last match wins.
        for (JsonNode d : StandIns.record().path("devices")) if (deviceId.equals(d.path("deviceId").asText())) device = d;
        assertNotNull(device);
        assertEquals("[{\"attrId\":2,\"answerId\":[2]},{\"attrId\":3,\"answerId\":[16]},{\"attrId\":4,\"answerId\":[23]},{\"attrId\":5,\"answerId\":[36]}]",
                device.path("attributes").toString());
        // The default is true, so this passes only if false was actually stored.
        assertFalse(app.getSharedPreferences("shared", Context.MODE_PRIVATE).getBoolean("first_boot", true));

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next(TutorialActivity.class)).setup().get();
        TestSupport.screenshot(tutorial, "tutorial");
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        // Jumps to the last of the five pages without animation.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        // a leftward fling on the last page opens the main screen
        long t = SystemClock.uptimeMillis();
        // One touch moves from x 600 to x 150 in 30 ms at a fixed y, which is a leftward fling.
        tutorial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
        tutorial.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 450, 400, 0));
        tutorial.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 400, 0));
        tutorial.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, 400, 0));
        assertTrue(tutorial.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(MainActivity.class)).setup().get();
        assertEquals(MainActivity.MainTab.HOME.ordinal(), ((android.widget.TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void skippingTheProfileRegistersTheDeviceAndLaterStartsGoStraightToMain() {
        Context app = RuntimeEnvironment.getApplication();
        // The SDK must be ready before the profile screen is built.
        TestSupport.sdkReady(RuntimeEnvironment.getApplication());
        FirstProfileActivity profile = Robolectric.buildActivity(FirstProfileActivity.class).setup().get();
        profile.findViewById(R.id.skipButton).performClick();
        // Skipping registers asynchronously; the test waits until something has been started.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        next(TutorialActivity.class);
        String deviceId = app.getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE).getString("PREF_DEVICE_ID", "");
        JsonNode device = null;
        for (JsonNode d : StandIns.record().path("devices")) if (deviceId.equals(d.path("deviceId").asText())) device = d;
        assertNotNull(device);
        // Skipping registers the device with an empty attribute list.
        assertEquals(0, device.path("attributes").size());

        // first_boot is now false: the splash goes to the main screen
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        next(MainActivity.class);
    }

    /** Confirming the profile before its choices have come (the SDK's authorisation still running) neither crashes nor leaves. */
    @Test
    @Config(application = TestSupport.FreshApp.class)
    public void confirmingTheProfileBeforeItsChoicesKeepsTheScreen() {
        FirstProfileActivity profile = Robolectric.buildActivity(FirstProfileActivity.class).setup().get();
        // A count of 0 shows that the choices have not arrived yet.
        assertEquals(0, ((Spinner) profile.findViewById(R.id.ageSpinner)).getCount());
        profile.findViewById(R.id.submitButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The profile stays open after confirming, rather than moving on.
        assertFalse(profile.isFinishing());
    }
}
