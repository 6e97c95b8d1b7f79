/*
 * Drives MainActivity through a launch and a second resume, and checks that the version screen
 * opens only when the server reports a version newer than the installed one. It then checks that
 * the screen's update button opens the app's store page and finishes the screen. StandIns logs
 * each request it receives, which tells the test when the version request has gone out. The
 * activity shadow records every activity start, so the test can drain those starts or inspect
 * them.
 */
package jp.co.belbetra.lpaca;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: MainActivity.onResume asks the server for the app version; VersionCheckActivity opens only for a newer one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VersionCheckTest {

    @Test
    public void versionCheckOpensOnlyWhenTheServerHasANewerVersion() throws Exception {
        // Written with commit() before the activity is built, so onCreate already reads the flag
        // as false.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared", Context.MODE_PRIVATE)
                .edit().putBoolean("first_boot", false).commit();
        // The count before launch, so a later count above it proves that this launch asked for the
        // version, whatever earlier tests requested.
        int asked = StandIns.requests("/appapi/getAppVersion").size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the splash that onCreate always starts

        // the server has the installed version (2.0.6): nothing opens
        assertTrue(TestSupport.idleUntil(() -> StandIns.requests("/appapi/getAppVersion").size() > asked));
        // Keeps idling the main looper for 1.5 s of wall time, so a late asynchronous answer has
        // time to start an activity before the null check runs.
        for (long end = System.nanoTime() + 1_500_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // a newer one (2.0.10, a longer last segment): the next resume opens the version screen
        StandIns.setAppVersion("2.0.10");
        try {
            // Pausing and resuming runs onResume again, which asks for the version again and now
            // gets 2.0.10.
            controller.pause().resume();
            assertTrue(TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        } finally {
            // Restored in finally so a failed wait does not leave StandIns reporting 2.0.10 to
            // later tests.
            StandIns.setAppVersion("2.0.6");
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VersionCheckActivity.class.getName(), started.getComponent().getClassName());

        // Built from the started intent, so the screen gets whatever extras MainActivity put in
        // it.
        VersionCheckActivity check = Robolectric.buildActivity(VersionCheckActivity.class, started).setup().get();
        TestSupport.screenshot(check, "version-check");
        check.findViewById(R.id.updateButton).performClick();
        Intent store = shadowOf(check).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URL is the urlAppStore string followed directly by the package name.
        assertEquals(check.getString(R.string.urlAppStore) + "jp.co.belbetra.lpaca", store.getDataString());
        assertTrue(check.isFinishing());
    }
}
