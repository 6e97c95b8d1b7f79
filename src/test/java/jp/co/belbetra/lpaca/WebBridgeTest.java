/*
 * Feeds hmv: URLs to the WebViewClient on the home tab's WebView, as the WebView itself would, and
 * checks what each command does. Favourites are saved with a warning dialog and a limit dialog,
 * and stock links give a dialog or a shelf-map load. openbrowser gives a browser prompt, and the
 * view commands give intents that reopen MainActivity with an action or open other screens. Every
 * test uses one MainActivity built in setUp, with siteId saved as "001", which the shelf and
 * product URLs carry. After each call the main looper is idled so posted dialogs and starts happen
 * before the assertions. A new dialog is detected by comparing ShadowDialog's latest dialog with
 * the one that was there before.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.belbetra.lpaca.MainActivity.ExtraKey;
import jp.co.belbetra.lpaca.MainActivity.IntentAction;
import jp.co.belbetra.lpaca.model.FavEvent;
import jp.co.belbetra.lpaca.model.FavProduct;
import jp.co.belbetra.lpaca.model.HMVAppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the page → app bridge (hmv:command:args) of the WebView client that MainActivity's home tab sets up. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    private MainActivity main;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The siteId config row is set so that every store URL the bridge builds ends in
        // siteid=001.
        HMVAppConfig site = HMVAppConfig.findOrCreateByKey("siteId");
        site.value = "001";
        site.save();
        webView = main.findViewById(R.id.tab_home).findViewById(R.id.webview);
        client = shadowOf(webView).getWebViewClient();
        // Drops the starts made during launch, so each test sees only the starts its own URLs
        // cause.
        shadowOf(main).clearNextStartedActivities();
    }

    /** The page follows a link: the client is asked, as the WebView asks it. */
    private boolean follow(String url) {
        // true means the client consumed the URL; false leaves it to the WebView to load.
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        // Runs whatever the handler posted to the main thread, such as showing a dialog or
        // starting an activity, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private static Dialog dialog() {
        // The latest dialog shown; it is null before any has been shown and is still returned
        // after it is dismissed, so tests compare identity to spot a new one.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the button of the app's dialog (android.app.AlertDialog here) as the user would. */
    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(Dialog dialog) {
        return TestSupport.texts(dialog.getWindow().getDecorView());
    }

    /**
     * Saves rows with sku "900"+i for i from `from` up to `to` minus one, so (0, 43) gives 43 rows
     * and (45, 50) adds five more.
     */
    private static void saveFavourites(int from, int to) {
        for (int i = from; i < to; i++) {
            FavProduct p = new FavProduct();
            p.sku = "900" + i;
            p.registDate = "20160101000000" + i;
            p.save();
        }
    }

    @Test
    public void addFavouriteItemWarnsAt45AndRefusesThe51st() {
        // 43 rows, then the bridge's add makes 44 with no warning; the next add makes 45 and
        // warns; once the count reaches 50, an add is refused and the maximum dialog shows.
        saveFavourites(0, 43);
        assertTrue(follow("hmv:addfavitem:1000001"));
        assertTrue(FavProduct.existsBySku("1000001"));
        assertEquals(44, FavProduct.count());
        Dialog quiet = dialog();
        // The dialog may be null here because nothing has been shown yet in this test.
        assertTrue(quiet == null || !texts(quiet).contains(main.getString(R.string.favItemWarningTitle)));

        assertTrue(follow("hmv:addfavitem:1000002"));
        assertEquals(45, FavProduct.count());
        assertTrue(texts(dialog()).contains(main.getString(R.string.favItemWarningTitle)));
        dialog().dismiss();
        Dialog warning = dialog();
        // A sku already saved is still consumed (true) but adds no row and shows no new dialog.
        assertTrue(follow("hmv:addfavitem:1000002"));   // already saved: nothing more
        assertEquals(45, FavProduct.count());
        assertSame(warning, dialog());

        saveFavourites(45, 50);
        assertEquals(50, FavProduct.count());
        assertTrue(follow("hmv:addfavitem:1000003"));
        assertFalse(FavProduct.existsBySku("1000003"));
        assertEquals(50, FavProduct.count());
        assertTrue(texts(dialog()).contains(main.getString(R.string.favItemMaxRegistTitle)));
    }

    @Test
    public void addFavouriteEventKeepsItsDate() {
        // The args after the command are the seq, 1001, and the event date, which is stored
        // exactly as given.
        assertTrue(follow("hmv:addfavevent:1001:203005011900"));
        List<FavEvent> events = FavEvent.find(FavEvent.class, "seq = ?", "1001");
        assertEquals(1, events.size());
        assertEquals("203005011900", events.get(0).eventDate);
    }

    @Test
    public void stockLinkDialogsAndShelfMap() {
        // reserve: a dialog whose button opens the stock page in the browser
        assertTrue(follow("hmv:stocklink:1000002:reserve:0"));
        Dialog reserve = dialog();
        assertTrue(texts(reserve).contains(main.getString(R.string.reserveTitle)));
        // The positive button starts a VIEW intent for the stock page of sku 1000002.
        press(reserve, DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.shop.example/app/stock/?sku=1000002", browser.getDataString());

        // lay-away / back-order, and no status with alignment "0": the stock confirmation
        for (String url : new String[]{"hmv:stocklink:2000002:layaway:0", "hmv:stocklink:1000004:backorder:1", "hmv:stocklink:1000001::0"}) {
            Dialog before = dialog();
            assertTrue(follow(url));
            // The URL is the failure message, so a failing case names itself.
            assertNotSame(url, before, dialog());
            assertTrue(url, texts(dialog()).contains(main.getString(R.string.confirmStockTitle)));
            dialog().dismiss();
        }

        // no status with another alignment: the shelf map page in this WebView
        Dialog before = dialog();
        // Empty status with alignment 1 shows no dialog and loads the shelf page, with sku and
        // siteid, into this WebView.
        assertTrue(follow("hmv:stocklink:1000001::1"));
        assertEquals("https://www.shop.example/app/shelf/?sku=1000001&siteid=001", shadowOf(webView).getLastLoadedUrl());
        assertSame(before, dialog());
    }

    @Test
    public void openBrowserAsksThenOpensTheUrl() {
        assertTrue(follow("hmv:openbrowser:https://www.shop.example/app/news/?id=7"));
        assertTrue(texts(dialog()).contains(main.getString(R.string.openBrowserMsg)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.shop.example/app/news/?id=7", browser.getDataString());
    }

    @Test
    public void viewCommandsOpenTheirScreens() {
        // This local map named main hides the field, which is why the loops below write this.main
        // for the activity.
        Map<String, IntentAction> main = new LinkedHashMap<>();
        main.put("viewhome", IntentAction.GO_HOME);
        main.put("viewsearchitems", IntentAction.GO_SEARCH_INPUT);
        main.put("viewsearchresultlist", IntentAction.GO_SEARCH);
        main.put("viewaudition", IntentAction.GO_AUDITION);
        main.put("vieweventlist", IntentAction.GO_EVENT_LIST);
        main.put("viewmypage", IntentAction.GO_MYPAGE);
        main.put("viewcouponlist", IntentAction.GO_COUPON_LIST);
        main.put("viewfavitem", IntentAction.GO_FAV_PRODUCT_LIST);
        main.put("viewfavevent", IntentAction.GO_FAV_EVENT_LIST);
        main.put("viewsetprofile", IntentAction.GO_PROFILE);
        main.put("viewsitelist", IntentAction.GO_SHOP_LIST);
        main.put("viewhelp", IntentAction.GO_HELP);
        main.put("viewpolicy", IntentAction.GO_POLICY);
        main.put("viewcoupondetail:7", IntentAction.GO_COUPON_DETAIL);
        // Each view command must restart MainActivity with the mapped action extra, and coupon
        // detail also carries its argument "7" as the COUPON extra.
        for (Map.Entry<String, IntentAction> e : main.entrySet()) {
            assertTrue(follow("hmv:" + e.getKey()));
            Intent intent = shadowOf(this.main).getNextStartedActivity();
            assertEquals(e.getKey(), MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(e.getKey(), e.getValue(), intent.getSerializableExtra(ExtraKey.ACTION.toString()));
            if (e.getValue() == IntentAction.GO_COUPON_DETAIL) assertEquals("7", intent.getStringExtra(ExtraKey.COUPON.toString()));
        }

        Map<String, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put("viewbeaconcontent", BeaconContentsActivity.class);
        screens.put("viewareacontent", PushAreaActivity.class);
        screens.put("viewfirsthelp", FirstHelpActivity.class);
        screens.put("viewfirstsetprofile", FirstProfileActivity.class);
        screens.put("viewproductinfo:3000001", ProductDetailActivity.class);
        // Ends up holding the last start, which is viewproductinfo's, because LinkedHashMap keeps
        // insertion order.
        Intent intent = null;
        for (Map.Entry<String, Class<? extends Activity>> e : screens.entrySet()) {
            assertTrue(follow("hmv:" + e.getKey()));
            intent = shadowOf(this.main).getNextStartedActivity();
            assertEquals(e.getKey(), e.getValue().getName(), intent.getComponent().getClassName());
        }
        // the product page that viewproductinfo opens loads the product with the store
        ProductDetailActivity product = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        WebView productView = (WebView) product.findViewById(R.id.webview);
        // The product page loads the store URL with the sku from the command and the saved siteid.
        assertEquals("https://www.shop.example/app/product/?sku=3000001&siteid=001", shadowOf(productView).getLastLoadedUrl());

        // anything else is the WebView's to load
        assertFalse(follow("hmv:nosuchcommand:1"));
        assertFalse(follow("https://www.shop.example/app/top/"));
        assertEquals(null, shadowOf(this.main).getNextStartedActivity());
    }
}
