/*
 * Robolectric tests that start MainActivity, send it new intents carrying an IntentAction extra,
 * and check the result: the selected tab, whether fragment_area is shown, the URL a tab's web view
 * last loaded, and the activity started next. Setup commits first_boot as false before building
 * the activity, then empties the queue of started activities so later reads see only what the test
 * causes. Every intent goes through deliver, which pauses, hands over the intent, resumes and
 * idles the main looper before anything is asserted. The second test clicks the MY PAGE menu rows
 * in order and routes the rows that carry an action back through MainActivity; for the rows that
 * open a web page, it builds that page and checks what back does.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import jp.co.belbetra.lpaca.MainActivity.IntentAction;
import jp.co.belbetra.lpaca.MainActivity.MainTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 10 and 15: every IntentAction that MainActivity gets; the MY PAGE menu; the shop list, help, terms and licence pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest {
    /**
     * Kept so that deliver can cycle the same activity instance that main points to.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startMain() {
        // commit() writes synchronously, so the flag is already stored when setup() creates
        // MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("shared", Context.MODE_PRIVATE)
                .edit().putBoolean("first_boot", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the splash that onCreate always starts
    }

    /**
     * Mirrors the framework, which calls onNewIntent on a paused activity and resumes it
     * afterwards. Idling then runs posted work, such as tab switches and page loads, before the
     * caller asserts.
     */
    private void deliver(Intent intent) {
        controller.pause().newIntent(intent).resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The ACTION extra holds the enum itself as a Serializable. A null extraKey adds no second
     * extra; for example, GO_SEARCH adds SEARCH_TEXT = "deeplinkword".
     */
    private void deliver(IntentAction action, String extraKey, String extra) {
        Intent intent = new Intent(main, MainActivity.class).putExtra(MainActivity.ExtraKey.ACTION.toString(), action);
        if (extraKey != null) intent.putExtra(extraKey, extra);
        deliver(intent);
    }

    /**
     * Compared with MainTab ordinals, so these checks rely on the tabs being added in enum order.
     */
    private int tab() {
        return ((TabHost) main.findViewById(R.id.tabhost)).getCurrentTab();
    }

    /**
     * Returns a View visibility constant: VISIBLE while the MY PAGE fragment covers the tabs, GONE
     * once a tab's own content shows.
     */
    private int area() {
        return main.findViewById(R.id.fragment_area).getVisibility();
    }

    private String url(int tabId) {
        return shadowOf(MainTabsTest.web(main, tabId)).getLastLoadedUrl();
    }

    @Test
    public void eachIntentActionOpensItsScreenInMain() {
        // a tab's deep link hides what fragment_area shows (here MY PAGE)
        deliver(IntentAction.GO_MYPAGE, null, null);
        deliver(IntentAction.GO_EVENT_LIST, null, null);
        assertEquals(MainTab.EVENT.ordinal(), tab());
        assertEquals(View.GONE, area());
        // The event tab loads the urlEventList string as it is, with no query added.
        assertEquals(main.getString(R.string.urlEventList), url(R.id.tab_event));

        deliver(IntentAction.GO_HOME, null, null);
        assertEquals(MainTab.HOME.ordinal(), tab());
        assertEquals(View.GONE, area());

        deliver(IntentAction.GO_MYPAGE, null, null);
        assertEquals(MainTab.MYPAGE.ordinal(), tab());
        assertEquals(View.VISIBLE, area());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_area) instanceof MyPageFragment);

        // GO_AUDITION lands on the WATCH tab, not a tab of its own.
        deliver(IntentAction.GO_AUDITION, null, null);
        assertEquals(MainTab.WATCH.ordinal(), tab());
        assertEquals(View.GONE, area());

        deliver(IntentAction.GO_SEARCH_INPUT, null, null);
        assertEquals(MainTab.SEARCH.ordinal(), tab());
        assertEquals(View.GONE, area());

        deliver(IntentAction.GO_SEARCH, MainActivity.ExtraKey.SEARCH_TEXT.toString(), "deeplinkword");
        assertEquals(MainTab.SEARCH.ordinal(), tab());
        assertEquals("deeplinkword", ((EditText) main.findViewById(R.id.searchText)).getText().toString());

        // Opening MY PAGE first makes the next check also prove that GO_PRODUCT_INFO hides
        // fragment_area.
        deliver(IntentAction.GO_MYPAGE, null, null);
        deliver(IntentAction.GO_PRODUCT_INFO, MainActivity.ExtraKey.SKU.toString(), "SKU-DL-1");
        assertEquals(MainTab.SEARCH.ordinal(), tab());
        assertEquals(View.GONE, area());
        // The product page opens in the SEARCH tab's web view, with the SKU extra placed in the
        // query.
        assertEquals(main.getString(R.string.urlProductDetail) + "?sku=SKU-DL-1&siteid=", url(R.id.tab_search));

        // the coupon detail opens once the SDK's contents hold the coupon
        deliver(IntentAction.GO_COUPON_DETAIL, MainActivity.ExtraKey.COUPON.toString(), "2");
        // The detail screen starts asynchronously. peek leaves the intent queued so that the next
        // line can take it.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(CouponDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The COUPON extra arrives as the string "2" and is passed on as the long id 2; the title
        // comes from the matching content.
        assertEquals(2L, detail.getLongExtra("id", 0));
        assertEquals("ポイント2倍クーポン", detail.getStringExtra("title"));
    }

    @Test
    public void myPageEntriesOpenTheirScreensAndThePagesTheirUrls() throws Exception {
        // clickTab returns the index of the tab now selected.
        assertEquals(MainTab.MYPAGE.ordinal(), MainTabsTest.clickTab(main, MainTab.MYPAGE));
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.fragment_area);
        assertTrue(fragment instanceof MyPageFragment);
        assertEquals(View.VISIBLE, area());
        TestSupport.screenshot(main, "my-page");

        // Each row holds the action expected in the intent back to MainActivity (null when the row
        // starts its screen directly), the screen's class, and the URL it must load (null for
        // native screens). The array order must match the menu positions clicked below.
        Object[][] entries = {
                {IntentAction.GO_COUPON_LIST, CouponListActivity.class, null},
                {IntentAction.GO_FAV_PRODUCT_LIST, FavoriteProductListActivity.class, null},
                {IntentAction.GO_FAV_EVENT_LIST, FavoriteEventListActivity.class, null},
                {IntentAction.GO_PROFILE, ProfileActivity.class, null},
                {IntentAction.GO_SHOP_LIST, ShopListActivity.class, main.getString(R.string.urlStoreList) + "?siteid="},
                {IntentAction.GO_HELP, HelpActivity.class, main.getString(R.string.urlHelp) + "?siteid="},
                {IntentAction.GO_POLICY, PolicyActivity.class, main.getString(R.string.urlTerms) + "?siteid="},
                {null, LicenseActivity.class, "file:///android_asset/license.html"},
        };
        for (int i = 0; i < entries.length; i++) {
            // MY PAGE is clicked again on each pass because delivering an action leaves
            // fragment_area GONE; the menu is then looked up again from the current fragment.
            MainTabsTest.clickTab(main, MainTab.MYPAGE);
            ListView menu = (ListView) main.getFragmentManager().findFragmentById(R.id.fragment_area).getView().findViewById(R.id.myPageMenu);
            shadowOf(menu).performItemClick(i);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (entries[i][0] != null) {
                // the entry asks MainActivity, which opens the screen above the MY PAGE tab
                assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(entries[i][0], started.getSerializableExtra(MainActivity.ExtraKey.ACTION.toString()));
                // MainActivity receives its own intent as a new intent and then starts the target
                // screen, which replaces started.
                deliver(started);
                started = shadowOf(main).getNextStartedActivity();
                assertEquals(MainTab.MYPAGE.ordinal(), tab());
                assertEquals(View.GONE, area());
            }
            assertNotNull("entry " + i, started);
            assertEquals(((Class<?>) entries[i][1]).getName(), started.getComponent().getClassName());
            // Native screens end their row here.
            if (entries[i][2] == null) continue;

            // the page loads its URL; header back goes through the web history, then back to MY PAGE
            Activity page = Robolectric.buildActivity(((Class<? extends Activity>) entries[i][1]), started).setup().get();
            WebView web = (WebView) page.findViewById(R.id.webview);
            assertEquals(entries[i][2], shadowOf(web).getLastLoadedUrl());
            // Index 4 is the GO_SHOP_LIST row.
            if (i == 4) TestSupport.screenshot(page, "shop-list");
            // While history exists, back calls goBack once, except on LicenseActivity, which never
            // does. Without history, back starts MainActivity with GO_MYPAGE and finishes the
            // page.
            shadowOf(web).setCanGoBack(true);
            page.onBackPressed();
            assertEquals(page instanceof LicenseActivity ? 0 : 1, shadowOf(web).getGoBackInvocations());
            shadowOf(web).setCanGoBack(false);
            page.onBackPressed();
            Intent back = shadowOf(page).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(IntentAction.GO_MYPAGE, back.getSerializableExtra(MainActivity.ExtraKey.ACTION.toString()));
            assertTrue(page.isFinishing());
        }
    }
}
