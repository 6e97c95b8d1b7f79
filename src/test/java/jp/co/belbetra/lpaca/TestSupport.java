package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: waiting on the main looper for answers from the stand-ins, and looking at a screen. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * HMVApplication as a new process starts it: Robolectric keeps static fields between tests, so the
     * SDK's and the app's singletons (which hold the last test's context, queue and flags) are dropped
     * before HMVApplication.onCreate. Use with @Config(application = TestSupport.FreshApp.class).
     */
    public static class FreshApp extends HMVApplication {
        @Override
        public void onCreate() {
            // Each entry is {class, static field name}. Every field is set to null so that
            // HMVApplication.onCreate builds the singletons anew.
            Object[][] statics = {{jp.welnovio.ebp.EBPSdkIF.class, "instance"}, {jp.welnovio.ebp.EBPSdkIFCommon.class, "instance"},
                    {jp.welnovio.ebp.scan.EBPBeaconScan.class, "instance"}, {jp.welnovio.ebp.util.UtilLocation.class, "instance"},
                    {jp.welnovio.ebp.appsdk.EBPManager.class, "instance"}, {jp.welnovio.ebp.appsdk.EBPDeviceManager.class, "instance"},
                    {jp.welnovio.ebp.db.EbpBeaconDbHelper.class, "instance"}, {jp.welnovio.ebp.db.EbpBeaconActionDbHelper.class, "instance"},
                    {CouponRepository.class, "instance"}, {jp.co.belbetra.lpaca.dialog.DialogQueue.class, "instance"},
                    {jp.welnovio.ebp.appsdk.util.Utility.class, "queue"}};
            try {
                for (Object[] s : statics) {
                    java.lang.reflect.Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
                    f.setAccessible(true);
                    f.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                // A renamed or missing field stops the application start rather than leaving an
                // old singleton in place.
                throw new IllegalStateException(e);
            }
            // Runs last, so the app's start sees none of the previous test's singletons.
            super.onCreate();
        }
    }

    /** Runs the main looper in real time until the condition holds; false when 15 s pass first. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // Wall-clock deadline: the answers arrive from outside the looper, and idle() does not
        // make them come sooner.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                // 20 ms between polls, so 15 s gives at most about 750 checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /**
     * Waits until this start's authorisation (HMVApplication's authorizeAppKey) has answered the EBPSdkIF of this
     * Application: its device manager is set. Answers to the SDK objects of earlier tests in this JVM may still
     * arrive on the shared main looper and fill the shared EBPSdkIFCommon, so that is not the sign.
     */
    public static void sdkReady(android.content.Context context) {
        // Taken once, so the wait watches this Application's instance and not one created later.
        jp.welnovio.ebp.EBPSdkIF sdk = jp.welnovio.ebp.EBPSdkIF.getInstance(context);
        if (!idleUntil(() -> {
            try {
                java.lang.reflect.Field f = jp.welnovio.ebp.EBPSdkIF.class.getDeclaredField("deviceManager");
                f.setAccessible(true);
                return f.get(sdk) != null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        })) throw new AssertionError("no SDK auth");
    }

    /**
     * Registers this install as a device with the given answers the way FirstProfileActivity does
     * (EBPSdkIF.updateDeviceInfo once the SDK's authorisation, started by HMVApplication, is through);
     * answers are {attrId, answerId, answerId...}. Returns the device id the server gave.
     */
    public static String registerDevice(android.content.Context context, int[]... answers) {
        sdkReady(context);
        List<jp.welnovio.ebp.appsdk.model.EBPAttribute> attributes = new ArrayList<>();
        for (int[] a : answers) {
            jp.welnovio.ebp.appsdk.model.EBPAttribute attribute = new jp.welnovio.ebp.appsdk.model.EBPAttribute();
            attribute.setAttrId(a[0]);
            List<Integer> ids = new ArrayList<>();
            // Entries from index 1 on are the answers; an array holding only the attrId gives an
            // empty answer list.
            for (int i = 1; i < a.length; i++) ids.add(a[i]);
            attribute.setAnswerId(ids);
            attributes.add(attribute);
        }
        // Cleared first, so the wait below sees only the id from this registration, not one left
        // from an earlier test.
        jp.welnovio.ebp.EBPSdkIFCommon.getInstance().DeviceID = "";
        jp.welnovio.ebp.EBPSdkIF.getInstance(context).updateDeviceInfo(attributes);
        if (!idleUntil(() -> !jp.welnovio.ebp.EBPSdkIFCommon.getInstance().DeviceID.isEmpty())) throw new AssertionError("no device");
        return jp.welnovio.ebp.EBPSdkIFCommon.getInstance().DeviceID;
    }

    /** Writes the activity's window to target/test-screens/NAME.png (under @GraphicsMode(NATIVE) it shows real pixels). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: createBitmap throws when the width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/test-screens/" + name + ".png");
        // The result of mkdirs is not checked; if the directory cannot be made, the
        // FileOutputStream throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out. Buttons and EditTexts count too, since they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
