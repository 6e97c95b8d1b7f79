/*
 * Drives the beacon flow end to end. A registered install opens MainActivity, the EBPService it
 * asks for is run, and fake iBeacon advertisements are fed to the Bluetooth LE scanner. The tests
 * then check which beacon's content is requested, which site is set, and whether the hit ends in a
 * dialog, in notifications or in a sent beacon log. advertise must queue results before
 * startMainAndService, and runUntil then advances the main looper's fake clock while real time
 * passes for HTTP answers. A last test checks that the boot broadcast starts the service only once
 * a device ID is stored.
 */
package jp.co.belbetra.lpaca;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.co.belbetra.lpaca.dialog.DialogActivity;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.welnovio.ebp.EBPService;
import jp.welnovio.ebp.EBPSdkIFCommon;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.db.TEbpBeacon;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: MainActivity.onStart → EBPService → auth, locales, device, beacons → BLE scan → nearest beacon → content → dialog or notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.FreshApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeaconHitTest {
    /**
     * The UUID shared by the shop's beacons; AlarmsTest reuses it. The first test checks that an
     * advertisement with any other UUID is left out even when it is the strongest.
     */
    static final String SHOP_UUID = "6a1f3c2e-9b7d-4e21-8c55-0f3d2a9b7e41";

    private Application app;

    @Before
    public void bluetoothOn() {
        // Grants both Bluetooth permissions, reports BLE support and enables the adapter before
        // any test asks advertise for the adapter's LE scanner. first_boot is written as false in
        // the shared preferences before MainActivity is built.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.getSharedPreferences("shared", Context.MODE_PRIVATE).edit().putBoolean("first_boot", false).commit();
    }

    /** An iBeacon advertisement (flags, then Apple's manufacturer data) heard with the given RSSI. */
    static void advertise(String mac, String uuid, int major, int minor, int rssi) {
        // The record is 30 bytes: a nine-byte fixed prefix, the UUID's 16 bytes as two longs,
        // major and minor as two-byte shorts, and one last byte. That is 9 + 16 + 2 + 2 + 1, which
        // fills the buffer exactly, so array() holds only the record. The short casts keep the low
        // 16 bits, so values up to 65535 encode in two bytes.
        UUID u = UUID.fromString(uuid);
        ByteBuffer b = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) 0xC5);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The result carries the given RSSI, which is how the tests set nearness: in the first
        // test -45 is strongest, -62 next and -75 weakest. It is stamped with the current elapsed
        // realtime.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(mac),
                ScanRecord.parseFromBytes(b.array()), rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** Runs the main looper on the fake clock (scan cycles) and in real time (HTTP answers) until the condition holds. */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass moves the main looper 250 ms forward on the fake clock, checks the condition,
        // then sleeps 20 ms of real time so HTTP replies handled on other threads can land. It
        // gives up after 20 s of wall time and returns false, which callers assert on.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** With this install registered (job 1), starts the main screen and the EBPService it asks for, as the system would. */
    private ActivityController<MainActivity> startMainAndService() {
        // Registers this install with attribute answers {2, 1} through TestSupport, then runs
        // MainActivity through create, start and resume with setup().
        TestSupport.registerDevice(app, new int[]{2, 1});
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = null;
        // Drains every started-service request and keeps the last one naming EBPService; other
        // service intents are consumed and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (EBPService.class.getName().equals(i.getComponent().getClassName())) service = i;
        }
        assertNotNull("MainActivity.onStart starts EBPService", service);
        // Under Robolectric the activity's request only records the intent and starts nothing, so
        // the service is built and handed that intent here.
        Robolectric.buildService(EBPService.class, service).create().startCommand(0, 1);
        return main;
    }

    private Intent nextStarted(Class<?> activity) {
        // Pulls started-activity intents until one names the class. Intents without a component
        // and non-matching ones are consumed, so a later call cannot see them. Returns null once
        // the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void nearestShopBeaconInForegroundShowsCouponDialogSetsSiteAndSendsBeaconLog() throws Exception {
        // coupon counter 102 (1/2) near; entrance 101 (1/1) farther; a beacon of another UUID nearest of all
        advertise("00:11:22:33:44:55", SHOP_UUID, 1, 2, -62);
        advertise("00:11:22:33:44:A1", SHOP_UUID, 1, 1, -75);
        advertise("00:11:22:33:44:B2", "f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2, -45);
        // The three advertisements are queued before startMainAndService runs the service.
        startMainAndService();

        Intent[] dialog = new Intent[1];
        // The lambda writes the found intent into a one-element array, because a lambda cannot
        // assign a local variable. Each poll may consume other activity intents.
        assertTrue("dialog started", runUntil(() -> (dialog[0] = nextStarted(DialogActivity.class)) != null));
        // The install's device ID filters the recorded requests below, and must be non-empty for
        // that filter to mean anything.
        String deviceId = EBPSdkIFCommon.getInstance().DeviceID;
        assertFalse(deviceId.isEmpty());
        // the content asked for is that of the nearest shop beacon only
        List<Integer> asked = new ArrayList<>();
        for (JsonNode r : StandIns.requests("/v1/ebp/getContent")) {
            if (deviceId.equals(r.path("deviceId").asText())) asked.add(r.path("beaconId").asInt());
        }
        assertEquals("[102]", asked.toString());
        // Beacon 102's site is stored, and no notification is posted because MainActivity is still
        // in the foreground.
        assertEquals("001", HMVAppConfig.findOrCreateByKey("siteId").value);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // the coupon dialog (content 1, the first the beacon gives), and its positive button opens the coupon list
        assertEquals(1, dialog[0].getIntExtra(DialogActivity.ExtraKey.CONTENTS_ID.toString(), -1));
        // Building DialogActivity from the captured intent shows its AlertDialog, which is then
        // read back as the latest dialog.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog[0]).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        List<String> texts = TestSupport.texts(alert.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.couponNotifyMessage)));
        // The snapshot is written to target/test-screens before the positive click dismisses the
        // dialog.
        snap(alert.getWindow().getDecorView(), "beacon-coupon-dialog");
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the click's posted work run, which starts MainActivity with GO_COUPON_LIST.
        shadowOf(Looper.getMainLooper()).idle();
        Intent list = nextStarted(MainActivity.class);
        assertEquals(MainActivity.IntentAction.GO_COUPON_LIST, list.getSerializableExtra(MainActivity.ExtraKey.ACTION.toString()));

        // the beacon log goes to the server with the next 10-minute send
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // idleUntil polls the recorded trackBeaconLogs requests and keeps the last one from this
        // device in log[0].
        JsonNode[] log = new JsonNode[1];
        assertTrue("beacon log sent", TestSupport.idleUntil(() -> {
            for (JsonNode r : StandIns.requests("/v1/ebp/trackBeaconLogs")) {
                if (deviceId.equals(r.path("deviceId").asText())) log[0] = r;
            }
            return log[0] != null;
        }));
        // The first entry in the log's beacons array must describe beacon 102, with the name
        // seeded by TestSupport's data and the MAC that advertised it.
        JsonNode beacon = log[0].path("beacons").get(0);
        assertEquals(102, beacon.path("beaconId").asInt());
        assertEquals("001-coupon", beacon.path("beaconName").asText());
        assertEquals("00:11:22:33:44:55", beacon.path("macAddress").asText());
    }

    @Test
    public void hitInBackgroundNotifiesAndTheNotificationOpensTheContent() throws Exception {
        // Umeda event hall 105 (2/2): special content 14 and plain content 15
        advertise("00:11:22:33:44:C3", SHOP_UUID, 2, 2, -60);
        // Pausing and stopping the main activity leaves no activity in front, and this hit then
        // posts notifications instead of a dialog.
        ActivityController<MainActivity> main = startMainAndService();
        main.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for both notifications, one per content of beacon 105, then checks that siteId 002
        // was stored.
        assertTrue("notified", runUntil(() -> shadowOf(nm).size() == 2));
        assertEquals("002", HMVAppConfig.findOrCreateByKey("siteId").value);

        // Each notification's ID is its ContentType ordinal, so SPECIAL and BEACON are fetched
        // separately and a second one of the same type replaces the first.
        Notification special = shadowOf(nm).getNotification(HMVApplication.ContentType.SPECIAL.ordinal());
        assertEquals(app.getString(R.string.specialTitle), shadowOf(special).getContentTitle().toString());
        Intent open = shadowOf(special.contentIntent).getSavedIntent();
        // The special notification's intent targets BeaconContentsActivity, whose WebView then
        // loads the special content's URL.
        assertEquals(new ComponentName(app, BeaconContentsActivity.class), open.getComponent());
        Notification plain = shadowOf(nm).getNotification(HMVApplication.ContentType.BEACON.ordinal());
        assertEquals("Today's event", shadowOf(plain).getContentTitle().toString());

        ActivityController<BeaconContentsActivity> shown = Robolectric.buildActivity(BeaconContentsActivity.class, open).setup();
        BeaconContentsActivity contents = shown.get();
        WebView web = findWebView(contents.getWindow().getDecorView());
        assertEquals("https://www.shop.example/special/movie", shadowOf(web).getLastLoadedUrl());
        TestSupport.screenshot(contents, "beacon-contents");

        // back in the background, a second special hit opens its own page, not the first one's
        shown.pause().stop();
        // Content 16 with type 2 and description special is handed straight to
        // CouponRepository.hitContents for beacon 105, with no scan involved.
        EBPContent encore = new EBPContent();
        encore.setContentId(16);
        encore.setContentType(2);
        encore.setContentDescription("special");
        encore.setContentName("Encore");
        encore.setContentURL1("https://www.shop.example/special/encore");
        TEbpBeacon hall = new TEbpBeacon();
        hall.beaconId = 105;
        CouponRepository.getInstance(app).hitContents(Collections.singletonList(encore), hall);
        // The SPECIAL notification is read again under the same ordinal ID; its intent must now
        // carry the encore URL, not the movie URL posted first.
        special = shadowOf(nm).getNotification(HMVApplication.ContentType.SPECIAL.ordinal());
        assertEquals("https://www.shop.example/special/encore",
                shadowOf(special.contentIntent).getSavedIntent().getStringExtra(BeaconContentsActivity.BeaconExtra.URL.toString()));
    }

    @Test
    public void bootStartsTheServiceOnlyForARegisteredDevice() {
        // With no device ID stored, the boot broadcast starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        // Writing PREF_DEVICE_ID into the EBP_SDK preferences registers the device, so the second
        // boot broadcast must start EBPService.
        app.getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE).edit().putString("PREF_DEVICE_ID", "dev-boot").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EBPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    static void snap(View root, String name) throws Exception {
        // Width and height are raised to at least 1 because Bitmap.createBitmap throws on zero,
        // which a view that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/test-screens/" + name + ".png");
        // mkdirs creates target/test-screens on the first snapshot; PNG is lossless, so the
        // quality argument of 100 has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
