/*
 * Robolectric tests of the favourite-event list. Each test saves FavEvent rows (a seq and a
 * yyyyMMddHHmm date), builds FavoriteEventListActivity, and checks three things: which rows are
 * shown, which comma-joined seq lists StandIns recorded for /appapi/getFavoriteEventInfo, and
 * which favourites remain in storage. Deleting ends with the list starting a fresh copy of itself;
 * the test builds that intent as a second activity, and a row click there yields the intent for
 * EventDetailActivity. One test holds AsyncTask work in a PausedExecutorService so that a failed
 * first page and the retry on scroll can be stepped through. Two other tests build an adapter row
 * and the event page directly.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.belbetra.lpaca.hmv_api.event.HMVEventAdapter;
import jp.co.belbetra.lpaca.hmv_api.event.HMVEventItem;
import jp.co.belbetra.lpaca.model.FavEvent;
import standin.StandIns;

import static jp.co.belbetra.lpaca.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: favourite events, past ones dropped, from the store API; delete; the event page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestSupport.FreshApp.class)
public class FavoriteEventTest {

    @Test
    public void pastDroppedListDeleteAndDetail() throws Exception {
        // as HmvWebViewClient stores them from hmv:addfavevent:<seq>:<yyyyMMddHHmm>
        save("1003", "203007202000");
        // This date is long past, so opening the list must delete this favourite, as existsBySeq
        // checks below.
        save("1004", "201503011400");
        save("1001", "203005011900");
        save("1002", "203006121830");
        save("1099", "203008011000");  // a saved event that the store no longer holds

        FavoriteEventListActivity list = Robolectric.buildActivity(FavoriteEventListActivity.class).setup().get();
        assertFalse(FavEvent.existsBySeq("1004"));
        ListView view = (ListView) list.findViewById(R.id.listView);
        // Only three rows appear: 1004 is dropped before the request, and 1099 is asked for but
        // nothing comes back for it.
        assertTrue(idleUntil(() -> view.getAdapter().getCount() == 3));
        // The order differs from the save order. Here seq order and date order agree, so the
        // assertion holds under either.
        assertEquals(Arrays.asList("1001", "1002", "1003"), shown(view));
        List<String> sent = new ArrayList<>();
        for (JsonNode body : StandIns.requests("/appapi/getFavoriteEventInfo")) sent.add(body.path("seq").asText());
        // The request lists every remaining saved seq, 1099 included, in ascending order. The
        // message prints what was actually sent.
        assertTrue(sent.toString(), sent.contains("1001,1002,1003,1099"));
        // Idling lets the rows bind their text before texts() reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.texts(view).containsAll(Arrays.asList("2030/05/01 19:00", "トーク＆握手会", "渋谷店 1F")));
        TestSupport.screenshot(list, "fav_events");

        // The first press enters edit mode. Clicking child 1 (seq 1002) ticks it, and the second
        // press asks for confirmation.
        list.findViewById(R.id.edit_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view.getChildAt(1).performClick();
        list.findViewById(R.id.edit_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.favEventRemoveAlertTitle), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FavEvent.existsBySeq("1002"));

        // After a delete, the list restarts itself; the new instance must show only 1001 and 1003.
        Intent again = shadowOf(list).getNextStartedActivity();
        FavoriteEventListActivity after = Robolectric.buildActivity(FavoriteEventListActivity.class, again).setup().get();
        ListView afterView = (ListView) after.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> afterView.getAdapter().getCount() == 2));
        assertEquals(Arrays.asList("1001", "1003"), shown(afterView));

        shadowOf(Looper.getMainLooper()).idle();
        // Child 1 is now 1003, so the event page's URL carries eventno=1003.
        afterView.getChildAt(1).performClick();
        Intent toDetail = shadowOf(after).getNextStartedActivity();
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, toDetail).setup().get();
        WebView web = (WebView) detail.findViewById(R.id.webview);
        assertEquals("https://www.store.example/app/event/detail/?eventno=1003", shadowOf(web).getLastLoadedUrl());
    }

    /** Only past favourites: all dropped, the message instead of a list. */
    @Test
    public void onlyPastEventsLeaveTheMessage() {
        save("1004", "201503011400");
        FavoriteEventListActivity list = Robolectric.buildActivity(FavoriteEventListActivity.class).setup().get();
        // No favourites remain in storage once the past one is dropped, and the empty message
        // takes the list's place.
        assertEquals(0, FavEvent.count());
        assertEquals(View.VISIBLE, list.findViewById(R.id.favEventNothingMessage).getVisibility());
    }

    /** A page that fails to load is asked for again at the next scroll to the bottom, not skipped. */
    @Test
    public void aFailedPageIsAskedForAgain() {
        save("1001", "203005011900");
        save("1002", "203006121830");
        save("1003", "203007202000");
        // i runs from 10 to 31, adding 22 seqs (9010 to 9031) on 1 Jan 2031 with minute i, all in
        // the future.
        for (int i = 10; i < 32; i++) save("90" + i, "2031010100" + i);  // 25 in all: two pages
        // Background work stays queued until runAll, so the test controls when the loader's work
        // runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        FavoriteEventListActivity list = Robolectric.buildActivity(FavoriteEventListActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.listView);
        list.onLoadFinished(null, null);   // page 1 fails, as the loader answers when the network does
        // Closes the dialog that the failure left open, so that scrolling can go on.
        ShadowDialog.getLatestDialog().dismiss();
        settle(background);
        // ListView has no getter for its scroll listener, so the test reads the private field.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(view, "mOnScrollListener");
        scroll.onScroll(view, 0, 0, 0);    // the bottom again
        settle(background);
        assertEquals(Arrays.asList("1001", "1002", "1003"), shown(view));
        int asked = 0;
        // Counts the requests whose seq list starts with page 1. Two means page 1 was sent again
        // rather than page 2 being asked for.
        for (JsonNode body : StandIns.requests("/appapi/getFavoriteEventInfo")) if (body.path("seq").asText().startsWith("1001,1002,1003,9010,")) asked++;
        assertEquals(2, asked);
    }

    /** Runs the loaders' background work and the main looper until neither has more to do. */
    private static void settle(PausedExecutorService background) {
        // Runs at least once, and repeats while main-looper callbacks have queued more background
        // tasks.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    /** An event without an image shows its row with no picture. */
    @Test
    public void anEventWithoutAnImageIsShown() {
        FavoriteEventListActivity list = Robolectric.buildActivity(FavoriteEventListActivity.class).setup().get();
        HMVEventAdapter adapter = new HMVEventAdapter(list);
        HMVEventItem item = new HMVEventItem();
        item.seq = "1001";
        item.eventdate = "2030/05/01 19:00";
        item.artistdesc1 = item.artistdesc2 = "Minato Band";
        item.contents1 = item.contents2 = "Release mini live";
        item.shopdesc1 = item.shopdesc2 = "Shibuya";
        adapter.addEventList(Collections.singletonList(item));
        View row = adapter.getView(0, null, new FrameLayout(list));
        // No image is set on the item, so itemImage stays empty while the date still binds.
        assertNull(((ImageView) row.findViewById(R.id.itemImage)).getDrawable());
        assertEquals("2030/05/01 19:00", ((TextView) row.findViewById(R.id.eventDate)).getText().toString());
    }

    /** Back on an event page without history goes back to the list, which replaces the one below; the page closes. */
    @Test
    public void backFromAnEventPageClosesIt() {
        // The extras come from buildArguments; a fresh WebView has no history, so back leaves the
        // page.
        Intent open = new Intent().putExtras(EventDetailActivity.buildArguments("1001"));
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class, open).setup().get();
        detail.onBackPressed();
        Intent back = shadowOf(detail).getNextStartedActivity();
        assertEquals(FavoriteEventListActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP is set, so the list already below is reused rather than stacked on.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(detail.isFinishing());
    }

    private static void save(String seq, String date) {
        FavEvent e = new FavEvent();
        e.seq = seq;
        e.eventDate = date;
        e.save();
    }

    /**
     * Reads every adapter item, not just the visible children, and returns their seqs in adapter
     * order.
     */
    private static List<String> shown(ListView view) {
        List<String> seqs = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) seqs.add(((HMVEventItem) view.getAdapter().getItem(i)).seq);
        return seqs;
    }
}
