/*
 * Exercises MainActivity's tab host under Robolectric with native graphics. Each test builds the
 * activity, switches tabs by clicking tab views, and reads each tab's WebView through its shadow's
 * recorded URLs and history. The before-method marks the app as past first boot and stores site id
 * "0042"; the tests expect that id as a siteid query parameter on the pages loaded. The WATCH
 * tests steer the activity through the "beacon_hit_millis" and "watch_url" preferences and control
 * timing by advancing the main looper. Static helpers find a tab's WebView, click a tab, and pick
 * out the newest dialog still showing.
 */
package jp.co.belbetra.lpaca;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.co.belbetra.lpaca.MainActivity.MainTab;
import jp.co.belbetra.lpaca.model.HMVAppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 5: the HOME, EVENT and WATCH tabs load their pages; header back walks the web history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTabsTest {
    /**
     * The app's "shared" preferences, reset for each test by the before-method and edited later to
     * steer the WATCH tab.
     */
    private SharedPreferences prefs;

    @Before
    public void notFirstBoot() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("shared", Context.MODE_PRIVATE);
        // commit writes synchronously, so the activity built right after reads first_boot as
        // false.
        prefs.edit().putBoolean("first_boot", false).commit();
        // The site id is kept in the HMVAppConfig table under "siteId"; expected URLs end in
        // "?siteid=0042" or "&siteid=0042".
        HMVAppConfig site = HMVAppConfig.findOrCreateByKey("siteId");
        site.value = "0042";
        site.save();
    }

    static WebView web(MainActivity main, int tabId) {
        // Each tab's container has its own webview child, so the tab id passed in decides which
        // WebView is returned.
        return (WebView) ((ViewGroup) main.findViewById(tabId)).findViewById(R.id.webview);
    }

    static int clickTab(MainActivity main, MainTab tab) {
        TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
        // Tab views are ordered like the MainTab constants, so ordinal is the tab index. Idling
        // runs the posted tab-change work, and the current tab is returned so callers can check
        // the switch actually took place.
        tabHost.getTabWidget().getChildTabViewAt(tab.ordinal()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return tabHost.getCurrentTab();
    }

    /** The dialog shown since {@code before}, or null. */
    static Dialog newDialog(Dialog before) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The check is by identity against the dialog seen before the action, so a dialog that
        // already existed, or one already dismissed, gives null.
        return latest != before && latest != null && latest.isShowing() ? latest : null;
    }

    static String dialogTexts(Dialog dialog) {
        // Joins every text in the dialog's view tree into one string, so titles and messages can
        // be searched with contains.
        return TestSupport.texts(dialog.getWindow().getDecorView()).toString();
    }

    @Test
    public void homeAndEventTabsLoadTheirPagesAndHeaderBackWalksTheHistory() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home page is urlHome with "?siteid=0042" appended.
        String home = main.getString(R.string.urlHome) + "?siteid=0042";
        assertEquals(home, shadowOf(web(main, R.id.tab_home)).getLastLoadedUrl());
        TestSupport.screenshot(main, "main-home");

        assertEquals(MainTab.EVENT.ordinal(), clickTab(main, MainTab.EVENT));
        WebView event = web(main, R.id.tab_event);
        String list = main.getString(R.string.urlEventList);
        assertEquals(list, shadowOf(event).getLastLoadedUrl());

        // the page goes on to an event; the WebView tells its client, which shows the header's back button
        String detail = main.getString(R.string.urlEventDetail) + "?seq=7";
        // With list and then detail in the shadow history, a single goBack lands on the list page.
        shadowOf(event).pushEntryToHistory(list);
        shadowOf(event).pushEntryToHistory(detail);
        WebViewClient client = shadowOf(event).getWebViewClient();
        // The shadow WebView loads nothing, so the test calls the client's callbacks itself to
        // report navigation to the detail page.
        client.doUpdateVisitedHistory(event, detail, false);
        client.onLoadResource(event, detail);
        View back = ((ViewGroup) main.findViewById(R.id.tab_event)).findViewById(R.id.backButton);
        assertEquals(View.VISIBLE, back.getVisibility());
        // With history present, a back press goes back one page in the tab's WebView rather than
        // leaving the activity.
        main.onBackPressed();
        assertEquals(1, shadowOf(event).getGoBackInvocations());
        assertEquals(list, event.getUrl());

        // Switching back to HOME leaves its page at the same URL.
        assertEquals(MainTab.HOME.ordinal(), clickTab(main, MainTab.HOME));
        assertEquals(home, shadowOf(web(main, R.id.tab_home)).getLastLoadedUrl());
    }

    @Test
    public void watchTabPlaysWhileTheBeaconHitIsRecentElseTellsItCannot() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String cannot = main.getString(R.string.cannotWatchTitle);

        // never a beacon hit, then one 6 minutes ago: the cannot-watch dialog, whose OK goes home
        for (long hit : new long[]{0L, System.currentTimeMillis() - 6 * 60 * 1000}) {
            // 0 stands for no hit at all, and the second pass uses a hit 6 minutes old; together
            // with the 4-minute case below, the cut-off lies between 4 and 6 minutes.
            prefs.edit().putLong("beacon_hit_millis", hit).commit();
            // A snapshot taken before the click, so newDialog reports only a dialog that the click
            // opened.
            Dialog before = ShadowDialog.getLatestDialog();
            assertEquals(MainTab.WATCH.ordinal(), clickTab(main, MainTab.WATCH));
            Dialog dialog = newDialog(before);
            assertTrue("dialog for hit " + hit, dialog != null && dialogTexts(dialog).contains(cannot));
            ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After OK on the dialog, the tab host is back on HOME.
            assertEquals(MainTab.HOME.ordinal(), ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
        }

        // a hit 4 minutes ago: the trial page
        prefs.edit().putLong("beacon_hit_millis", System.currentTimeMillis() - 4 * 60 * 1000).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        clickTab(main, MainTab.WATCH);
        assertEquals(null, newDialog(before));
        assertEquals(main.getString(R.string.urlTrial) + "?siteid=0042", shadowOf(web(main, R.id.tab_watch)).getLastLoadedUrl());

        // the beacon's content URL wins, whatever the time; it is used once
        String content = "https://www.shop.example/trial/listening?shop=001";
        // The hit time is reset to 0, which on its own would bring the cannot-watch dialog, so
        // loading the stored URL shows that it takes precedence.
        prefs.edit().putString("watch_url", content).putLong("beacon_hit_millis", 0L).commit();
        clickTab(main, MainTab.WATCH);
        assertEquals(null, newDialog(before));
        // The stored URL already has a query, so the site id is joined with "&".
        assertEquals(content + "&siteid=0042", shadowOf(web(main, R.id.tab_watch)).getLastLoadedUrl());
        // After use the key holds an empty string; it is not removed, because removal would make
        // this read return null.
        assertEquals("", prefs.getString("watch_url", null));

        // the page is missing (HTTP 404): the watch tab's 404 dialog, whose OK goes home
        WebView watch = web(main, R.id.tab_watch);
        // A minimal main-frame GET request for the content URL, needed as an argument to
        // onReceivedHttpError.
        android.webkit.WebResourceRequest page = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(content); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
        // Calls the client directly with a 404 response for the main frame, as the WebView would
        // on a missing page.
        shadowOf(watch).getWebViewClient().onReceivedHttpError(watch, page,
                new android.webkit.WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        Dialog missing = newDialog(before);
        assertTrue(missing != null && dialogTexts(missing).contains(main.getString(R.string.watch_404_title)));
        ((android.support.v7.app.AlertDialog) missing).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainTab.HOME.ordinal(), ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
    }

    @Test
    public void trialPageLeavesWhenTheBeaconHitGetsOld() {
        // A hit stamped now, so the trial page is allowed when GO_AUDITION arrives.
        prefs.edit().putLong("beacon_hit_millis", System.currentTimeMillis()).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // A GO_AUDITION intent delivered through newIntent must switch to the WATCH tab and load
        // the trial page.
        Intent audition = new Intent(main, MainActivity.class)
                .putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_AUDITION);
        controller.pause().newIntent(audition).resume();
        assertEquals(MainTab.WATCH.ordinal(), ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab());
        WebView watch = web(main, R.id.tab_watch);
        String trial = main.getString(R.string.urlTrial) + "?siteid=0042";
        assertEquals(trial, shadowOf(watch).getLastLoadedUrl());
        // History of home then trial, so going back one step leaves the trial page.
        shadowOf(watch).pushEntryToHistory(main.getString(R.string.urlHome));
        shadowOf(watch).pushEntryToHistory(trial);

        // checked every 5 s: still recent, nothing happens
        Dialog before = ShadowDialog.getLatestDialog();
        // idleFor advances the looper clock by 5 seconds, running any check that was scheduled
        // with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, newDialog(before));
        assertEquals(0, shadowOf(watch).getGoBackInvocations());

        // the hit gets old: the page is left and the dialog tells why
        prefs.edit().putLong("beacon_hit_millis", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        // Aging the hit to 6 minutes makes the next periodic check fail, which sends the WebView
        // back and shows the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog dialog = newDialog(before);
        assertTrue(dialog != null && dialogTexts(dialog).contains(main.getString(R.string.cannotWatchTitle)));
        assertEquals(1, shadowOf(watch).getGoBackInvocations());
        assertFalse(watch.getUrl().contains("/trial/"));
        // Leaving the page reuses the same WebView instance in the tab.
        assertSame(watch, web(main, R.id.tab_watch));
    }
}
