/*
 * Robolectric tests of MainActivity's SEARCH tab against the search endpoint served by StandIns. A
 * search started from SearchFragment, from a GO_SEARCH intent or from the tab's own box fills a
 * list in 20-row pages; the tests also cover scroll paging, the panel view, the category filter,
 * the nothing-found message and the word-limit dialog. Other tests open the product page from a
 * row or from GO_PRODUCT_INFO and check that Back restores the search screen. setUp builds the
 * activity and saves siteId 001, which searches() requires of every request it counts. Tests
 * compare counts before and after an action rather than absolute totals.
 */
package jp.co.belbetra.lpaca;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.co.belbetra.lpaca.model.HMVAppConfig;
import standin.StandIns;

import static jp.co.belbetra.lpaca.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: product search in the SEARCH tab (from the tab / SearchFragment / GO_SEARCH to the rows of the shop's search) and the product page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
    /**
     * Rebuilt in setUp for each test; deliverToMain needs the controller to hand intents to this
     * same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The siteId config row is created if it is missing and saved as 001, the value searches()
        // filters on and the product page URLs carry.
        HMVAppConfig site = HMVAppConfig.findOrCreateByKey("siteId");
        site.value = "001";
        site.save();
    }

    /** The intent that the app sent to MainActivity last (skipping others), handed to it as the system would (singleTask). */
    static void deliverToMain(ActivityController<MainActivity> controller) {
        Intent intent;
        // Skips started intents for other activities until one targets MainActivity. If the queue
        // runs out first, assertNotNull fails before a null could be dereferenced.
        do {
            intent = shadowOf(controller.get()).getNextStartedActivity();
            assertNotNull("no intent for MainActivity", intent);
        } while (!MainActivity.class.getName().equals(intent.getComponent().getClassName()));
        // newIntent calls onNewIntent on the live activity, as a singleTask launch would, and the
        // idle then runs whatever that posts.
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return main.findViewById(R.id.searchResultListView);
    }

    private String resultCount() {
        return ((TextView) main.findViewById(R.id.searchResultCount)).getText().toString();
    }

    /**
     * Counts recorded search requests whose keyword, category and page match as strings and whose
     * siteid is 001. For example, searches("minato", "1", "1") counts page-1 music searches for
     * minato.
     */
    private static int searches(String keyword, String category, String page) {
        int n = 0;
        for (JsonNode b : StandIns.requests("/appapi/getSearchResultList")) {
            if (keyword.equals(b.path("keyword").asText()) && category.equals(b.path("category").asText())
                    && page.equals(b.path("page").asText()) && "001".equals(b.path("siteid").asText())) n++;
        }
        return n;
    }

    private static void frames() {
        // 200 ms of looper time lets layout and posted work run, so list children and scroll
        // callbacks exist before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void clickTab(MainActivity.MainTab tab) {
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(tab.ordinal()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchTabKeywordGivesRowsPagesOnScrollAndSwitchesToPanels() throws Exception {
        // Taken before any action, so the later check only sees page-2 requests this test caused.
        int page2Before = searches("selection", "0", "2");
        // SEARCH tab → keyword screen (SearchFragment) in fragment_area; its IME search sends GO_SEARCH
        clickTab(MainActivity.MainTab.SEARCH);
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.fragment_area);
        assertTrue(fragment instanceof SearchFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_area).getVisibility());
        EditText keyword = fragment.getView().findViewById(R.id.searchKeyword);
        keyword.setText("selection");
        // IME_ACTION_SEARCH on the keyword screen makes it send GO_SEARCH to MainActivity, which
        // deliverToMain then hands over.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        deliverToMain(controller);

        // The keyword screen hides, the first page holds 20 rows, and the count shows the answer's
        // total of 25.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_area).getVisibility());
        assertTrue("first page", idleUntil(() -> list().getAdapter().getCount() == 20));
        assertEquals("25", resultCount());
        assertEquals("selection", ((EditText) main.findViewById(R.id.searchText)).getText().toString());
        frames();
        // frames() runs first so the rows are laid out before their texts are read.
        assertTrue(TestSupport.texts(list()).contains("名曲セレクション Vol.01"));
        TestSupport.screenshot(main, "search-list");

        // scrolling to the last row fetches the next 20 (here the last 5); at 25 of 25 no further page
        list().setSelection(19);
        // Selecting row 19, the last of the first 20, asks for page 2; 25 minus 20 leaves 5 rows
        // for it.
        frames();
        assertTrue("second page", idleUntil(() -> list().getAdapter().getCount() == 25));
        // (the loader may post a page twice: onCreateLoader and onStartLoading both force a load)
        assertTrue(searches("selection", "0", "2") > page2Before);
        list().setSelection(24);
        // With all 25 of 25 rows loaded, no progress view shows and page 3 is never requested.
        frames();
        assertEquals(View.GONE, main.findViewById(R.id.listViewProgress).getVisibility());
        assertEquals(0, searches("selection", "0", "3"));

        // panel view
        RadioButton panelRadio = main.findViewById(R.id.viewHandlePanelView);
        // The panel radio switches the ViewSwitcher to the grid group.
        panelRadio.performClick();
        frames();
        assertTrue(panelRadio.isChecked());
        ViewSwitcher switcher = main.findViewById(R.id.searchResultViewSwitcher);
        assertEquals(R.id.panelViewGroup, switcher.getCurrentView().getId());
        GridView panel = main.findViewById(R.id.searchResultPanelView);
        // The grid shows the rows already loaded, so it holds at least the 25.
        assertTrue(panel.getAdapter().getCount() >= 25);
        // A further second of looper time lets posted work settle before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.screenshot(main, "search-panel");
        // and back to the list view
        main.<RadioButton>findViewById(R.id.viewHandleListView).performClick();
        frames();
        assertEquals(R.id.listViewGroup, switcher.getCurrentView().getId());

        // Back: the tab's header back reopens the keyword screen with the keyword; its Back shows the rows again
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = main.getFragmentManager().findFragmentById(R.id.fragment_area);
        assertEquals("selection", ((EditText) fragment.getView().findViewById(R.id.searchKeyword)).getText().toString());
        // The second Back, from the keyword screen, sends an intent to MainActivity; the rows
        // return with all 25 still loaded rather than a fresh first page of 20.
        main.onBackPressed();
        deliverToMain(controller);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_area).getVisibility());
        assertEquals(25, list().getAdapter().getCount());
    }

    @Test
    public void goSearchIntentFiltersByCategoryAndTellsNothingFoundAndTooManyWords() throws Exception {
        // GO_SEARCH with SEARCH_TEXT starts the search directly, without opening the keyword
        // screen.
        Intent intent = new Intent(main, MainActivity.class)
                .putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_SEARCH)
                .putExtra(MainActivity.ExtraKey.SEARCH_TEXT.toString(), "minato");
        controller.newIntent(intent);
        assertTrue(idleUntil(() -> list().getAdapter().getCount() == 5));
        assertEquals("5", resultCount());

        // category filter: the check box opens the list; MUSIC (category 1) reloads page 1 with it
        int musicBefore = searches("minato", "1", "1");
        CheckBox filter = main.findViewById(R.id.categoryFilter);
        filter.performClick();
        ListView categories = main.findViewById(R.id.categoryFilterItem);
        assertEquals(View.VISIBLE, categories.getVisibility());
        frames();
        // The third row of the category list is the music entry, category 1; clicking it closes
        // the list and reloads page 1.
        assertEquals("音楽", ((TextView) categories.getChildAt(2)).getText().toString());
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        assertEquals(View.GONE, categories.getVisibility());
        // The category-1 answer for minato holds 2 rows.
        assertTrue(idleUntil(() -> list().getAdapter().getCount() == 2));
        assertEquals("2", resultCount());
        assertTrue(searches("minato", "1", "1") > musicBefore);

        // the tab's own keyword box: nothing found
        EditText searchText = main.findViewById(R.id.searchText);
        searchText.setText("zzz");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView nothing = main.findViewById(R.id.resultNothingMessage);
        assertTrue(idleUntil(() -> nothing.getVisibility() == View.VISIBLE));
        assertEquals(0, list().getAdapter().getCount());
        // Kept so the next check proves a new dialog appeared, rather than finding an older one.
        Dialog before = ShadowDialog.getLatestDialog();

        // ten words: the too-many-words dialog
        searchText.setText("a b c d e f g h i　j");
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be new and showing, and its window's visible texts must include
        // the word-count error title.
        assertTrue(dialog != before && dialog.isShowing());
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.alertDialogTitleSearchKeywordCountErr)));
    }

    private static String lastUrl(View root) {
        return shadowOf((WebView) root.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Job 4: a result row opens the product page in fragment_area; its back returns to the rows. */
    @Test
    public void searchRowOpensProductPageInFragmentArea() {
        controller.newIntent(new Intent(main, MainActivity.class)
                .putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_SEARCH)
                .putExtra(MainActivity.ExtraKey.SEARCH_TEXT.toString(), "minato"));
        // GO_SEARCH for minato gives 5 rows, the list this test opens a product page from.
        assertTrue(idleUntil(() -> list().getAdapter().getCount() == 5));
        frames();
        // Child 1 is the second row; frames() ran first so the row views exist.
        list().getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getFragmentManager().findFragmentById(R.id.fragment_area);
        assertTrue(fragment instanceof ProductDetailFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_area).getVisibility());
        // The product page loads a URL built from that row's SKU and the saved site id 001.
        assertEquals("https://www.shop.example/app/product/?sku=1000002&siteid=001", lastUrl(fragment.getView()));

        // Back from the product page sends an intent to MainActivity, and the 5 rows come back as
        // they were.
        main.onBackPressed();
        deliverToMain(controller);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_area).getVisibility());
        assertEquals(5, list().getAdapter().getCount());
    }

    /** Job 4: GO_PRODUCT_INFO with a SKU puts the product page in the search tab; back restores the search screen. */
    @Test
    public void goProductInfoShowsProductPageInSearchTab() {
        // GO_PRODUCT_INFO switches to the SEARCH tab and puts the product page into the tab's own
        // view, so the tab's searchText view is absent.
        controller.newIntent(new Intent(main, MainActivity.class)
                .putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_PRODUCT_INFO)
                .putExtra(MainActivity.ExtraKey.SKU.toString(), "2000001"));
        shadowOf(Looper.getMainLooper()).idle();
        TabHost tabs = main.findViewById(R.id.tabhost);
        assertEquals(MainActivity.MainTab.SEARCH.ordinal(), tabs.getCurrentTab());
        View tab = main.findViewById(R.id.tab_search);
        assertEquals("https://www.shop.example/app/product/?sku=2000001&siteid=001", lastUrl(tab));
        assertEquals(null, tab.findViewById(R.id.searchText));

        // Back swaps the search views back into the tab and removes the web view.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(tab.findViewById(R.id.searchText));
        assertEquals(null, tab.findViewById(R.id.webview));
    }

    /** The keyboard's done action (no key event) and a category picked before any search leave the tab as it is. */
    @Test
    public void doneKeyAndCategoryBeforeAnySearchDoNoHarm() throws Exception {
        // no search yet: the search state lives for the process, so an earlier test's is dropped
        java.lang.reflect.Field state = Class.forName(MainActivity.class.getName() + "$SearchState").getDeclaredField("instance");
        state.setAccessible(true);
        state.set(null, null);
        // The activity is built after the reset, so it starts with no search.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox filter = main.findViewById(R.id.categoryFilter);
        filter.performClick();
        ListView categories = main.findViewById(R.id.categoryFilterItem);
        frames();
        // Picking music before any search must only close the list, since there is no keyword to
        // search with.
        categories.performItemClick(categories.getChildAt(2), 2, 2);
        assertEquals(View.GONE, categories.getVisibility());

        EditText searchText = main.findViewById(R.id.searchText);
        searchText.setText("selection");
        // IME_ACTION_DONE is delivered without a key event; the test passes as long as handling it
        // does not throw.
        searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
