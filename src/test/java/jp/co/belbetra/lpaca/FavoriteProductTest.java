/*
 * Robolectric tests of the favourite-product list. FavProduct rows with a SKU and a registration
 * date are saved, and FavoriteProductListActivity asks /appapi/getFavoriteItemInfo for them in
 * pages of 20, sending the SKUs comma-joined along with the siteId value stored in HMVAppConfig.
 * The main test follows paging, stock icons, edit-mode delete with confirmation, the list
 * restarting itself, and the product page a row opens. Other tests cover an empty list, a SKU with
 * no stock icon, an image-less row, and eviction from ImageCache by bytes. sentSkus and shownSkus
 * read back what was requested and what the adapter holds.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.belbetra.lpaca.hmv_api.product.HMVProductAdapter;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductItem;
import jp.co.belbetra.lpaca.imagecache.ImageCache;
import jp.co.belbetra.lpaca.model.FavProduct;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.util.DateFormatUtil;
import standin.StandIns;

import static jp.co.belbetra.lpaca.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: favourite products from the shop API in pages of 20, stock icons in store, delete, product page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = TestSupport.FreshApp.class)
public class FavoriteProductTest {

    @Test
    public void pagedListWithStockThenDeleteAndDetail() throws Exception {
        // The site id stored here becomes siteid in the requests and in the product page URL.
        HMVAppConfig site = HMVAppConfig.findOrCreateByKey("siteId");
        site.value = "001";
        site.save();
        // 22 favourites, the newest first: in stock, reserve, back order, then 600001..600019
        List<String> skus = new ArrayList<>(Arrays.asList("1000001", "1000002", "1000004"));
        // "6000%02d" yields 600001 to 600019, making 22 SKUs with the first three.
        for (int i = 1; i <= 19; i++) skus.add(String.format("6000%02d", i));
        long now = System.currentTimeMillis();
        for (int i = 0; i < skus.size(); i++) {
            FavProduct p = new FavProduct();
            p.sku = skus.get(i);
            // Each SKU is one minute (60000 ms) older than the one before, so newest-first order
            // equals the order of skus.
            p.registDate = DateFormatUtil.format(new Date(now - i * 60000L));
            p.save();
        }

        FavoriteProductListActivity list = Robolectric.buildActivity(FavoriteProductListActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.listView);
        // The first page holds 20 of the 22.
        assertTrue(idleUntil(() -> view.getAdapter().getCount() == 20));
        assertEquals(skus.subList(0, 20), shownSkus(view));
        // Page 1 sends SKUs 0 to 19 joined with commas, followed by "|001".
        assertTrue(sentSkus().contains(String.join(",", skus.subList(0, 20)) + "|001"));
        shadowOf(Looper.getMainLooper()).idle();
        // getCreatedFromResId gives the drawable resource each of the first three rows was
        // inflated from.
        assertEquals(R.drawable.stock_beacon, stockIcon(view, 0));
        assertEquals(R.drawable.reserve_beacon, stockIcon(view, 1));
        assertEquals(R.drawable.order_beacon, stockIcon(view, 2));
        TestSupport.screenshot(list, "fav_products");

        // scrolled to the end: page 2
        view.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(idleUntil(() -> view.getAdapter().getCount() == 22));
        assertEquals(skus, shownSkus(view));
        assertTrue(sentSkus().contains("600018,600019|001"));

        // edit: tick the first two rows, done, confirm
        view.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(R.id.edit_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view.getChildAt(0).performClick();
        view.getChildAt(1).performClick();
        // Ends the check-mark animations before the screenshot.
        list.getWindow().getDecorView().jumpDrawablesToCurrentState();
        TestSupport.screenshot(list, "fav_products_edit");
        list.findViewById(R.id.edit_del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.favItemRemoveAlertTitle), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FavProduct.existsBySku("1000001"));
        assertFalse(FavProduct.existsBySku("1000002"));
        // 22 minus the two deleted leaves 20.
        assertEquals(20, FavProduct.count());
        assertTrue(list.isFinishing());

        Intent again = shadowOf(list).getNextStartedActivity();
        FavoriteProductListActivity after = Robolectric.buildActivity(FavoriteProductListActivity.class, again).setup().get();
        ListView afterView = (ListView) after.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> afterView.getAdapter().getCount() == 20));
        // SKUs 2 to 21 fill exactly one page.
        assertEquals(skus.subList(2, 22), shownSkus(afterView));

        // a row opens the product page for its sku
        shadowOf(Looper.getMainLooper()).idle();
        afterView.getChildAt(0).performClick();
        Intent toDetail = shadowOf(after).getNextStartedActivity();
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, toDetail).setup().get();
        WebView web = (WebView) detail.findViewById(R.id.webview);
        // The first row is now 1000004, and the URL carries its SKU and the site id 001.
        assertEquals("https://www.shop.example/app/product/?sku=1000004&siteid=001", shadowOf(web).getLastLoadedUrl());
    }

    /** No favourites: only the message; out of the store: rows without stock icons. */
    @Test
    public void emptyAndOutOfStore() {
        FavoriteProductListActivity empty = Robolectric.buildActivity(FavoriteProductListActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.favItemNothingMessage).getVisibility());

        FavProduct p = new FavProduct();
        p.sku = "1000003";
        p.registDate = DateFormatUtil.format(new Date());
        p.save();
        FavoriteProductListActivity list = Robolectric.buildActivity(FavoriteProductListActivity.class).setup().get();
        ListView view = (ListView) list.findViewById(R.id.listView);
        assertTrue(idleUntil(() -> view.getAdapter().getCount() == 1));
        shadowOf(Looper.getMainLooper()).idle();
        // This SKU gets no stock icon, so stockType has no drawable.
        assertEquals(null, ((ImageView) view.getChildAt(0).findViewById(R.id.stockType)).getDrawable());
    }

    /** A favourite item without an image path shows its row with no picture. */
    @Test
    public void anItemWithoutAnImageIsShown() {
        FavoriteProductListActivity list = Robolectric.buildActivity(FavoriteProductListActivity.class).setup().get();
        HMVProductAdapter adapter = new HMVProductAdapter(list);
        HMVProductItem item = new HMVProductItem();
        item.sku = "1000001";
        item.title1 = item.title2 = "Blue Hour";
        item.formatdesc2 = "CD";
        item.releasedate = "2016-03-02";
        adapter.addProductList(Collections.singletonList(item));
        View row = adapter.getView(0, null, new FrameLayout(list));
        assertEquals(null, ((ImageView) row.findViewById(R.id.itemImage)).getDrawable());
    }

    /** The list images' cache holds about a megabyte of bitmaps, so scrolling on drops the oldest. */
    @Test
    public void imageCacheIsBoundedByBytes() {
        ImageCache cache = new ImageCache();
        // Each bitmap takes 256 × 256 × 4 = 262,144 bytes, so eight take 2 MiB. A cache of about a
        // megabyte must drop img0 and keep the most recent, img7.
        for (int i = 0; i < 8; i++) cache.putBitmap("img" + i, Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        assertEquals(null, cache.getBitmap("img0"));
        assertTrue(cache.getBitmap("img7") != null);
    }

    private static List<String> shownSkus(ListView view) {
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) skus.add(((HMVProductItem) view.getAdapter().getItem(i)).sku);
        return skus;
    }

    /** "sku|siteid" of each favourite-item request the shop got. */
    private static List<String> sentSkus() {
        List<String> sent = new ArrayList<>();
        for (JsonNode body : StandIns.requests("/appapi/getFavoriteItemInfo")) sent.add(body.path("sku").asText() + "|" + body.path("siteid").asText());
        return sent;
    }

    /**
     * Returns the resource id behind the stock icon of the visible child at row.
     */
    private static int stockIcon(ListView view, int row) {
        return shadowOf(((ImageView) view.getChildAt(row).findViewById(R.id.stockType)).getDrawable()).getCreatedFromResId();
    }
}
