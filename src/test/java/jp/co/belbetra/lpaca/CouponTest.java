/*
 * Builds the coupon list and detail screens and checks which coupons appear, in what order, how a
 * used coupon is grayed out, and what happens outside a store or when the list's listener name is
 * taken. The siteId saved in HMVAppConfig sets the place: empty means out of store, 001 a store,
 * and setSite writes it before each screen is built. Used coupons are seeded as UsedCoupon rows
 * dated through DateFormatUtil. titles waits until the adapter holds items, and rowOf idles the
 * main looper before searching the laid-out rows, so both run after the activity is set up.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.belbetra.lpaca.bean.Coupon;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.model.UsedCoupon;
import jp.co.belbetra.lpaca.util.DateFormatUtil;

import static jp.co.belbetra.lpaca.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the coupon list from the SDK's contents, the coupon detail, using a coupon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestSupport.FreshApp.class)
public class CouponTest {
    /**
     * The coupon titles as the list shows them, used both to check order and to find rows by their
     * title text.
     */
    private static final String TEN_OFF = "全品10%OFFクーポン", LADIES = "レディースデー クーポン", POINTS = "ポイント2倍クーポン";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void listInStoreThenUseCouponShowsItUsed() throws Exception {
        setSite("001");
        // attribute 2 (gender) answered 2: content 5 is meant for this device only
        TestSupport.registerDevice(app, new int[]{2, 2});

        // setup() runs the list activity through resume, which starts its coupon load.
        CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.couponList);
        // 3 is past its end, 4 not yet started; 1 and 5 start first, 2 later
        assertEquals(Arrays.asList(TEN_OFF, LADIES, POINTS), titles(view));
        // the image comes from the SDK's contentImageURL + contentURL1 (Volley's ImageLoader hands it on 100 ms later)
        ImageView image = (ImageView) rowOf(view, TEN_OFF).findViewById(R.id.itemImage);
        // Each poll moves the fake clock on 100 ms with idleFor; a plain idle would only run work
        // already due and never reach a post delayed that long.
        assertTrue("coupon image", idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.getDrawable() != null;
        }));
        TestSupport.screenshot(list, "coupon_list_before");

        // Tapping the POINTS row starts the detail activity, whose intent is replayed to build
        // CouponDetailActivity.
        rowOf(view, POINTS).performClick();
        Intent toDetail = shadowOf(list).getNextStartedActivity();
        CouponDetailActivity detail = Robolectric.buildActivity(CouponDetailActivity.class, toDetail).setup().get();
        assertEquals(POINTS, ((TextView) detail.findViewById(R.id.couponTitle)).getText().toString());
        assertEquals("本日のお買い物のポイントが2倍。", ((TextView) detail.findViewById(R.id.bodyContent)).getText().toString());
        TestSupport.screenshot(detail, "coupon_detail");

        // Using the coupon starts CouponListActivity again. The list rebuilt from that intent
        // keeps all three coupons in the same order and grays out POINTS alone, so use marks a
        // coupon without removing it.
        detail.findViewById(R.id.useCoupon).performClick();
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(CouponListActivity.class.getName(), back.getComponent().getClassName());
        CouponListActivity after = Robolectric.buildActivity(CouponListActivity.class, back).setup().get();
        ListView afterView = (ListView) after.findViewById(R.id.couponList);
        assertEquals(Arrays.asList(TEN_OFF, LADIES, POINTS), titles(afterView));
        assertEquals(View.VISIBLE, rowOf(afterView, POINTS).findViewById(R.id.grayout).getVisibility());
        assertEquals(View.GONE, rowOf(afterView, TEN_OFF).findViewById(R.id.grayout).getVisibility());
        TestSupport.screenshot(after, "coupon_list_after");
    }

    /** Out of the store only a dialog that leads back to MY PAGE; a use of yesterday is forgotten, the coupon usable again. */
    @Test
    public void notInStoreDialogAndYesterdaysUseForgotten() {
        // An empty siteId counts as out of store, so the list shows the not-in-store dialog in
        // place of coupons.
        setSite("");
        CouponListActivity outside = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.couponNotInStoreTitle), shadowOf(dialog).getTitle().toString());
        // The positive button starts MainActivity with GO_MYPAGE and finishes the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toMyPage = shadowOf(outside).getNextStartedActivity();
        assertEquals(MainActivity.IntentAction.GO_MYPAGE, toMyPage.getSerializableExtra(MainActivity.ExtraKey.ACTION.toString()));
        assertTrue(outside.isFinishing());

        setSite("001");
        UsedCoupon used = new UsedCoupon();
        used.id = 2;
        // A use dated 24 hours before now is yesterday. Loading the list deletes that row and
        // leaves the POINTS row, id 2, ungrayed.
        used.useDate = DateFormatUtil.formatDateTime(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
        used.save();
        assertTrue(UsedCoupon.existsById(2));
        CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.couponList);
        // titles is called only for its wait until the adapter fills; its result is unused.
        titles(view);
        assertEquals(View.GONE, rowOf(view, POINTS).findViewById(R.id.grayout).getVisibility());
        assertFalse(UsedCoupon.existsById(2));
    }

    /** The list's order: start date, then end date. */
    @Test
    public void couponsSortByStartThenEnd() throws Exception {
        SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd");
        List<Coupon> coupons = new ArrayList<>();
        // ids 1 and 2 share the start date 2016-01-01, so their end dates decide: 2098 puts 2
        // before 1. Id 3 starts earliest, on 2015-12-31, and id 0 latest, on 2016-04-01, giving 3,
        // 2, 1, 0.
        String[][] dates = {{"2016-04-01", "2099-01-01"}, {"2016-01-01", "2099-06-01"}, {"2016-01-01", "2098-01-01"}, {"2015-12-31", "2099-12-31"}};
        for (int i = 0; i < dates.length; i++) {
            Coupon c = new Coupon();
            c.id = i;
            c.startDate = d.parse(dates[i][0]);
            c.endDate = d.parse(dates[i][1]);
            coupons.add(c);
        }
        Collections.sort(coupons);
        List<Long> ids = new ArrayList<>();
        for (Coupon c : coupons) ids.add(c.id);
        assertEquals(Arrays.asList(3L, 2L, 1L, 0L), ids);
    }

    private static void setSite(String siteId) {
        // Writes the value into the siteId config row and saves it, so screens built afterwards
        // see it.
        HMVAppConfig site = HMVAppConfig.findOrCreateByKey("siteId");
        site.value = siteId;
        site.save();
    }

    private static List<String> titles(ListView view) {
        // Waits until the adapter holds any item, then reads every item's title in adapter order,
        // including rows that are not on screen.
        assertTrue("coupons shown", idleUntil(() -> view.getAdapter().getCount() > 0));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) titles.add(((Coupon) view.getAdapter().getItem(i)).title);
        return titles;
    }

    private static View rowOf(ListView view, String title) {
        // Idles first so the ListView lays out its rows. Only children currently on screen are
        // searched, so a title off screen raises the AssertionError with the child count.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + title + " among " + view.getChildCount());
    }

    /** Two coupons used within one second are both kept as used. */
    @Test
    public void twoCouponsUsedInOneSecondBothShowUsed() {
        setSite("001");
        // Both rows get the same time string from one call, so they differ only by id, and each
        // must still gray out its own coupon.
        String now = DateFormatUtil.formatDateTime(new Date());
        for (long id = 1; id <= 2; id++) {
            UsedCoupon used = new UsedCoupon();
            used.id = id;
            used.useDate = now;
            used.save();
        }
        ListView view = (ListView) Robolectric.buildActivity(CouponListActivity.class).setup().get().findViewById(R.id.couponList);
        titles(view);
        assertEquals(View.VISIBLE, rowOf(view, TEN_OFF).findViewById(R.id.grayout).getVisibility());
        assertEquals(View.VISIBLE, rowOf(view, POINTS).findViewById(R.id.grayout).getVisibility());
    }

    /** A row of an unused coupon that the list reuses for a used one opens nothing when tapped. */
    @Test
    public void reusedRowOfAUsedCouponOpensNothing() {
        setSite("001");
        UsedCoupon used = new UsedCoupon();
        used.id = 2;
        used.useDate = DateFormatUtil.formatDateTime(new Date());
        used.save();
        CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.couponList);
        // indexOf gives POINTS' adapter position. getView is handed the TEN_OFF row to reuse, so
        // the adapter must switch that row to the used state: grayout visible and a tap starting
        // no activity.
        int points = titles(view).indexOf(POINTS);
        View row = view.getAdapter().getView(points, rowOf(view, TEN_OFF), view);
        assertEquals(View.VISIBLE, row.findViewById(R.id.grayout).getVisibility());
        row.performClick();
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    /** While an earlier load still holds the list's listener name, a new list ends its load with the no-coupons dialog. */
    @Test
    public void listWhoseListenerNameIsTakenEndsItsLoad() throws Exception {
        setSite("001");
        // Registering a listener under the list's simple class name first takes that name, so the
        // new list's load ends with the not-available dialog. The listener is removed at the end
        // so the name is free again.
        CouponRepository.getInstance(app).addCouponListener(CouponListActivity.class.getSimpleName(), coupons -> { });
        Robolectric.buildActivity(CouponListActivity.class).setup();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals(app.getString(R.string.couponNotAvailableTitle), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        CouponRepository.getInstance(app).removeCouponListener(CouponListActivity.class.getSimpleName());
    }
}
