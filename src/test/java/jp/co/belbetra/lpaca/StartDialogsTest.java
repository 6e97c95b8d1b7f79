/*
 * Checks MainActivity's start-up prompts under Robolectric. device() sets the network, Bluetooth
 * and GPS shadows. start() sets the activity up, gives it window focus and drains the splash
 * start; the test then reads the permission request and the dialogs shown. With everything off,
 * three dialogs must appear, each positive button must open its settings screen, and a return to
 * the app must not show them again. With everything on and the permission granted, nothing is
 * asked.
 */
package jp.co.belbetra.lpaca;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: MainActivity's start checks: offline, Bluetooth off, GPS off dialogs with their settings, and the location permission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDialogsTest {
    /**
     * The Robolectric application, whose shared preferences and granted permissions the tests set.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void notFirstBoot() {
        // Stores first_boot as false before each test, with commit() so it is written
        // synchronously before the activity starts.
        app.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putBoolean("first_boot", false).commit();
    }

    private static void device(boolean online, boolean bluetooth, boolean gps) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device offline; when online, the shadow's default
        // network is left in place.
        if (!online) shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
    }

    private static MainActivity start(ActivityController<MainActivity> controller) {
        // Window focus is given after setup, as it is on a device once the window shows.
        controller.setup().windowFocusChanged(true);
        MainActivity main = controller.get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the splash that onCreate always starts
        return main;
    }

    @Test
    public void offlineBluetoothOffAndGpsOffAskOnceAndOpenTheirSettings() {
        device(false, false, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = start(controller);

        // Coarse location was not granted, so exactly that one permission is requested.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull(asked);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);

        String[][] prompts = {
                {main.getString(R.string.alertDialogTitleDisableBluetooth), Settings.ACTION_BLUETOOTH_SETTINGS},
                {main.getString(R.string.alertDialogTitleDisableGPS), Settings.ACTION_LOCATION_SOURCE_SETTINGS},
                {main.getString(R.string.errMsgCannotConnectNetwork), Settings.ACTION_WIRELESS_SETTINGS},
        };
        // One dialog for each of the three checks, and no others.
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals(3, shown);
        for (String[] prompt : prompts) {
            Dialog dialog = null;
            // The dialog whose texts contain the title is chosen; if more than one matches, the
            // last shown wins.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (MainTabsTest.dialogTexts(d).contains(prompt[0])) dialog = d;
            assertNotNull(prompt[0], dialog);
            ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The click must start the matching settings action and close the dialog.
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals(prompt[1], settings.getAction());
            assertTrue(!dialog.isShowing());
        }

        // coming back to the app does not ask again
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void nothingAsksWhenOnlineWithBluetoothGpsAndThePermission() {
        device(true, true, true);
        // Granting coarse location before start means MainActivity requests no permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = start(Robolectric.buildActivity(MainActivity.class));
        assertNull(shadowOf(main).getLastRequestedPermission());
        // With the device online and Bluetooth and GPS on, no dialog is shown at all.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }
}
