/*
 * Feeds a batch of beacon contents to CouponRepository.hitContents and checks which DialogActivity
 * starts the Robolectric application shadow records, then drives the dialogs' buttons to see what
 * each one leads to. The content helper builds EBPContent values. startedDialogs drains the
 * shadow's queue of started activities and keeps only DialogActivity intents, so each call sees
 * only the starts made since the previous call. Expected outcomes depend on state the repository
 * reads and writes: the "shared" preferences, the UsedCoupon table and the beacon action database.
 */
package jp.co.belbetra.lpaca;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.belbetra.lpaca.dialog.DialogActivity;
import jp.co.belbetra.lpaca.model.UsedCoupon;
import jp.welnovio.ebp.EBPSdkIFCommon;
import jp.welnovio.ebp.appsdk.model.EBPContent;
import jp.welnovio.ebp.db.EbpBeaconActionDbHelper;
import jp.welnovio.ebp.db.TEbpBeacon;
import jp.welnovio.ebp.db.TEbpBeaconAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under job 16: which hit contents become dialogs (CouponRepository.hitContents) and how DialogQueue shows them one by one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.FreshApp.class)
public class HitContentsTest {
    /**
     * The Robolectric application; its shadow records started activities, and the code under test
     * uses its preferences and databases.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The name is built from the id, so content(12, ...) is named "content 12"; only the first URL
     * is set.
     */
    private static EBPContent content(int id, int type, String description, String url) {
        EBPContent c = new EBPContent();
        c.setContentId(id);
        c.setContentType(type);
        c.setContentDescription(description);
        c.setContentName("content " + id);
        c.setContentURL1(url);
        return c;
    }

    private List<Intent> startedDialogs() {
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so the loop ends once the queue
        // is empty; intents for other activity classes are consumed and dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (DialogActivity.class.getName().equals(i.getComponent().getClassName())) started.add(i);
        }
        return started;
    }

    @Test
    public void usedCouponsAndAuditionGiveNoDialogDuplicatesQueueOnceAndDialogsComeOneByOne() {
        // The SDK's device id is set before any content is handled.
        EBPSdkIFCommon.getInstance().DeviceID = "dev-rules";
        // Coupon id 2 is saved as already used, so content 2 in the batch is the one expected
        // never to become a dialog.
        UsedCoupon used = new UsedCoupon();
        used.id = 2;
        used.useDate = "2016/01/01 10:00:00";
        used.save();
        TEbpBeacon beacon = new TEbpBeacon();
        beacon.beaconId = 101;
        // An action row for beacon 101; the status assertion after the hit reads this beacon's
        // actions back from the same database.
        TEbpBeaconAction action = new TEbpBeaconAction();
        action.beaconId = 101;
        action.used = "2016-01-01 00:00:00";
        EbpBeaconActionDbHelper.getInstance(app).add(action);

        // The batch holds content 1 twice, used coupon 2, an audition (type 2, description
        // "audition") and a store-in content 11, so the expected dialogs are 1 and then 11, each
        // once.
        CouponRepository.getInstance(app).hitContents(Arrays.asList(content(1, 1, "", "c1.png"), content(1, 1, "", "c1.png"),
                content(2, 1, "", "c2.png"), content(12, 2, "audition", "https://www.shop.example/trial/x"),
                content(11, 2, "storein", "https://www.shop.example/store/welcome")), beacon);
        // only the head of the queue is started, however often it is asked for; the used coupon and the audition never are
        List<Intent> started = startedDialogs();
        assertTrue(!started.isEmpty());
        // Every recorded DialogActivity start carries content 1, so repeated requests to show the
        // head of the queue never skip ahead.
        for (Intent i : started) assertEquals(1, i.getIntExtra(DialogActivity.ExtraKey.CONTENTS_ID.toString(), -1));
        // The audition produces no dialog; its URL is kept under "watch_url" instead.
        assertEquals("https://www.shop.example/trial/x", app.getSharedPreferences("shared", Context.MODE_PRIVATE).getString("watch_url", ""));
        // After the hit, the status computed for beacon 101 from its action rows is expected to be
        // 1.
        assertEquals(1, EbpBeaconActionDbHelper.getInstance(app).actionStatusForBeacon(beacon));

        // the coupon dialog; "later" shows the next queued one (the store-in dialog) in the same activity
        ActivityController<DialogActivity> dialogs = Robolectric.buildActivity(DialogActivity.class, started.get(0)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the main-looper work posted by the click, so the start of the next queued dialog is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(11, next.getIntExtra(DialogActivity.ExtraKey.CONTENTS_ID.toString(), -1));
        // The activity stays open while another dialog is still queued.
        assertTrue(!dialogs.get().isFinishing());

        dialogs.pause().newIntent(next).resume();  // as the system hands the singleTask activity its new intent
        // After the new intent is handled, the latest dialog is the one for content 11.
        AlertDialog storeIn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(storeIn.getWindow().getDecorView()).contains(app.getString(R.string.storeinMsg)));
        // The positive button of the store-in dialog must start MainActivity with the
        // GO_FAV_PRODUCT_LIST action.
        storeIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.IntentAction.GO_FAV_PRODUCT_LIST,
                shadowOf(app).getNextStartedActivity().getSerializableExtra(MainActivity.ExtraKey.ACTION.toString()));
        assertTrue("the queue is empty, so the dialog activity ends", dialogs.get().isFinishing());
    }

    /** The first of two queued dialogs is answered with its positive button: the second one follows. */
    @Test
    public void thePositiveButtonAlsoShowsTheNextQueuedDialog() {
        EBPSdkIFCommon.getInstance().DeviceID = "dev-rules";
        TEbpBeacon beacon = new TEbpBeacon();
        beacon.beaconId = 101;
        // There is no used coupon and no audition here, so both contents are expected to be
        // queued.
        CouponRepository.getInstance(app).hitContents(Arrays.asList(content(1, 1, "", "c1.png"),
                content(11, 2, "storein", "https://www.shop.example/store/welcome")), beacon);
        List<Intent> started = startedDialogs();
        assertEquals(1, started.get(0).getIntExtra(DialogActivity.ExtraKey.CONTENTS_ID.toString(), -1));

        ActivityController<DialogActivity> dialogs = Robolectric.buildActivity(DialogActivity.class, started.get(0)).setup();
        // Discards any starts recorded while the activity was set up, so the next drain holds only
        // what the click causes.
        startedDialogs();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> next = startedDialogs();
        // Exactly one new start, and it is for content 11.
        assertEquals(1, next.size());
        assertEquals(11, next.get(0).getIntExtra(DialogActivity.ExtraKey.CONTENTS_ID.toString(), -1));
        assertTrue(!dialogs.get().isFinishing());
    }
}
