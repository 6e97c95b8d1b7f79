/*
 * Lists the user's favorite products, newest registration first, and fetches their display data
 * from the product API twenty at a time. For each page, loadPage joins the sku values into one
 * condition and starts the loader, onCreateLoader builds the API loader from that condition, and
 * onLoadFinished hands the reply to handleResult, which keeps only the items matching that page's
 * favorites and appends them to the adapter. The scroll listener and handleResult share the
 * loading and page fields, and handleResult relies on page still naming the page that was
 * requested. The header's edit toggle deletes checked products and restarts the activity, and
 * DialogQueue.showNext is called when leaving through the header's back button or by a user action
 * such as Home.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

import jp.co.belbetra.lpaca.codes.ResultCode;
import jp.co.belbetra.lpaca.dialog.DialogQueue;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductAPILoader;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductAdapter;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductCondition;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductItem;
import jp.co.belbetra.lpaca.hmv_api.product.HMVProductResult;
import jp.co.belbetra.lpaca.model.FavProduct;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.collections4.CollectionUtils;

public class FavoriteProductListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    /**
     * お気に入り商品の一覧を表示するアダプタ
     */
    private HMVProductAdapter adapter;

    private HeaderBar header;

    private ListView listView;
    private ProgressBar progressBar;
    /**
     * True from the moment a page request is sent until handleResult runs; the scroll listener
     * starts no new page while it is set, and handleResult drops any result that arrives while it
     * is false.
     */
    private boolean loading;
    /**
     * 1-based once loading starts: the number of the last page requested, where page N covers rows
     * (N-1)*20 up to N*20 of products. A failed request does not lower it.
     */
    private int page = 0;

    /**
     * Null when no favorites exist, because onCreate returns before reading it.
     */
    private List<FavProduct> products;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature hands over an Object, which is cast to the result type
        // that HMVProductAPILoader produces.
        handleResult(loader, (HMVProductResult) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_product);

        // お気に入り商品を表示するListView
        listView = (ListView)findViewById(R.id.listView);

        // ヘッダーのセット
        header = new HeaderBar(this, R.id.header);
        header.setHeaderImage(R.drawable.okini_header);
        // 上にスクロール
        header.setHeaderClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });

        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonVisibility(View.VISIBLE);
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog queue is told to show its next entry before going to MainActivity
                // with the GO_MYPAGE action; this activity then finishes so it does not stay on
                // the back stack.
                DialogQueue.getInstance(FavoriteProductListActivity.this).showNext();
                Intent intent = new Intent(FavoriteProductListActivity.this, MainActivity.class);
                intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
                startActivity(intent);
                finish();
            }
        });

        // レコードがない場合
        if (FavProduct.count() == 0) {
            header.applyHeader();
            findViewById(R.id.favItemNothingMessage).setVisibility(View.VISIBLE);
            return;
        }

        // 編集ボタンの処理
        header.setEditCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning edit on shows a checkbox on each row; turning it off hides them when
                // nothing is checked, or otherwise asks for confirmation before deleting the
                // checked products by sku.
                if (isChecked) { // 編集ボタンが押された時
                    adapter.showCheckBox(true);
                } else { // 完了ボタンが押された時
                    if (adapter.getCheckedSKUSet().size() == 0) {
                        adapter.showCheckBox(false);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteProductListActivity.this);
                        builder.setTitle(R.string.favItemRemoveAlertTitle);
                        builder.setMessage(R.string.favItemRemoveMsg);
                        builder.setPositiveButton(R.string.alertRemoveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (String sku : adapter.getCheckedSKUSet()) {
                                    FavProduct.deleteBySku(sku);
                                }
                                // 更新
                                final Intent intent = getIntent();
                                overridePendingTransition(0, 0);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                finish();
                                overridePendingTransition(0, 0);
                                startActivity(intent);

                            }
                        });
                        builder.setNegativeButton(R.string.alertDialogButtonCaptionCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On cancel the header goes back into its DELETE edit mode, and
                                // the checked rows are left as they were.
                                header.setEditMode(HeaderBar.EditMode.DELETE);
                            }
                        });
                        builder.show();
                    }
                }
            }
        });

        header.applyHeader();

        // ListView
        adapter = new HMVProductAdapter(this);

        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 最後までスクロールされたかどうかの判定
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // 最後までスクロールされた場合の処理を記述
                    if (!loading && !CollectionUtils.isEmpty(products)) {
                        // Asks for another page only if rows remain past those already requested:
                        // with 45 products, page 2 passes (45 > 40), then the test fails (45 >
                        // 60), so no empty page is requested.
                        if (products.size() > page * 20) {
                            page++;
                            loadPage(page);
                            loading = true;
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // プログレスバーをセット
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // お気に入り商品を登録日の新しい順にDBから取得
        products = SugarRecord.listAll(FavProduct.class, "registDate desc ");

        // 商品を１件目から表示
        page = 1;
        // loading is set right after the first request so page 2 cannot start before page 1 comes
        // back, and so handleResult accepts page 1's reply.
        loadPage(page);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Joins the sku values of the given page's favorites with commas into one API condition, adds
     * the configured site id, and starts the loader with it.
     */
    private void loadPage(int page) {

        List<FavProduct> pageProducts = getPageItems(page);

        List<String> skuList = new ArrayList<>();
        for (FavProduct item : pageProducts) {
            skuList.add(item.sku);
        }

        // 表示データの取得
        String skus = StringUtils.join(skuList, ",");
        HMVProductCondition condition = new HMVProductCondition();
        condition.setSKU(skus);
        // SiteId をコンフィグから設定
        HMVAppConfig config = HMVAppConfig.findOrCreateByKey("siteId");
        condition.setSiteId(config.value);

        Bundle bundle = new Bundle();
        bundle.putSerializable("condition", condition);
        // restartLoader drops any earlier loader with this id and creates a new one through
        // onCreateLoader with this bundle, so each page is a fresh request.
        getLoaderManager().restartLoader(SearchOrProduct.PRODUCT.ordinal(), bundle, this);
    }

    /**
     * Returns a view of rows (page-1)*20 up to page*20, clamped at the list end, so with 45
     * products page 3 gives rows 40 to 45. loadPage uses it to build the request and handleResult
     * uses it again to filter the reply, so both see the same slice as long as products and page
     * are unchanged in between.
     */
    private List<FavProduct> getPageItems(int page) {
        int startRow = (page-1) * 20;
        int lastRow = page * 20;
        if (lastRow > products.size()) lastRow = products.size();
        return products.subList(startRow, lastRow);
    }

    @Override
    public Loader<HMVProductResult> onCreateLoader(int id, Bundle args) {
        Loader<HMVProductResult> loader = null;

        if (args != null) {
            HMVProductCondition condition = (HMVProductCondition) args.getSerializable("condition");
            loader = new HMVProductAPILoader(this, condition);
            loader.forceLoad();
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // nothing
    }

    /**
     * Clears the pending state and hides the progress bar, then branches on the result code:
     * SUCCESS appends the matching items, NOT_SELECTED changes nothing, and any other code shows
     * an error dialog.
     */
    public void handleResult(final Loader<HMVProductResult> loader, HMVProductResult result) {
        if (!loading) return;
        // ステートクリア
        loading = false;

        // 消す
        progressBar.setVisibility(View.GONE);

        // A null result is turned into OTHER_ERROR so it takes the error branch below.
        if (result == null) {
            result = new HMVProductResult();
            result.errorCode = ResultCode.OTHER_ERROR.getCode();
        }
        switch (ResultCode.fromCode(result.errorCode)) {
            case SUCCESS:
                // The scroll listener does not advance page while loading is true, so this slice
                // is the one whose skus were sent.
                List<FavProduct> pageProducts = getPageItems(page);
                // 現在のページのお気に入り商品に一致する商品だけを残す
                List<HMVProductItem> productList = new ArrayList<>(20);
                for (HMVProductItem item : result.resultList) {
                    for (FavProduct favProduct : pageProducts) {
                        if (StringUtils.equals(item.sku, favProduct.sku)) {
                            productList.add(item);
                            break;
                        }
                    }
                }

                adapter.addProductList(productList);
                break;
            case NOT_SELECTED:
                break;
            default:
                // page keeps its advanced value here, so the next scroll to the bottom asks for
                // the page after the one that failed.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.apiErrorTitle);
                builder.setMessage(getString(R.string.apiErrorMsg));
                String posCaption = getString(R.string.alertDialogPositiveButtonCaption);
                builder.setPositiveButton(posCaption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
        }

    }

    // バック操作時
    @Override
    public void onBackPressed() {

        // The system back key is routed through the header's back button instead of the default
        // finish.
        if(header != null) {
            // ヘッダーの戻るが押された時
            header.clickBackButton();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Runs when the user leaves this activity by their own action, such as pressing Home, so
        // the dialog queue is told to show its next entry then as well.
        DialogQueue.getInstance(this).showNext();
    }

}
