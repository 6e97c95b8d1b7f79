/*
 * Lists the user's favorite events: on creation it deletes stored favorites whose event time has
 * passed, reads the rest in event-date order, and fetches their display data from the event API
 * twenty at a time. For each page, loadPage joins the seq values into one condition and starts the
 * loader, onCreateLoader builds the API loader from that condition, and onLoadFinished passes the
 * reply to handleResult, which appends it to the adapter. The scroll listener and handleResult
 * share the loading and page fields: loading blocks a second request while one is pending, and
 * page records the last page asked for. The header's edit toggle lets rows be checked and deleted,
 * after which the activity restarts itself to rebuild the list.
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
import java.util.Date;
import java.util.List;

import jp.co.belbetra.lpaca.codes.ResultCode;
import jp.co.belbetra.lpaca.hmv_api.event.HMVEventAPILoader;
import jp.co.belbetra.lpaca.hmv_api.event.HMVEventAdapter;
import jp.co.belbetra.lpaca.hmv_api.event.HMVEventCondition;
import jp.co.belbetra.lpaca.hmv_api.event.HMVEventResult;
import jp.co.belbetra.lpaca.model.FavEvent;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class FavoriteEventListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    /**
     * イベントリストを表示するアダプタ
     */
    private HMVEventAdapter adapter;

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
     * 1-based once a load starts, and one less while the last page asked for has failed; page N
     * covers rows (N-1)*20 up to N*20 of events.
     */
    private int page = 0;

    /**
     * Stays null when no favorites exist, because onCreate returns before reading it; each page is
     * a slice of this list.
     */
    private List<FavEvent> events;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks signature hands over an Object, which is cast to the result type
        // that HMVEventAPILoader produces.
        handleResult(loader,(HMVEventResult) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_event);

        // 開催日時を過ぎたお気に入りイベントを削除
        List<FavEvent> expiredEvents = SugarRecord.find(FavEvent.class, "eventDate <= ? ", DateFormatUtils.format(new Date(), "yyyyMMddHHmm"));
        // eventDate is compared as text against the current time in yyyyMMddHHmm form, where
        // fixed-width digit strings sort in the same order as the times. The deletion runs before
        // the count check below, so a user whose favorites have all passed sees the empty message.
        if (!CollectionUtils.isEmpty(expiredEvents)) {
            for (FavEvent event : expiredEvents) {
                event.delete();
            }
        }

        // イベントリストを表示するListView
        listView = (ListView)findViewById(R.id.listView);

        // ヘッダーのセット
        header = new HeaderBar(this, R.id.header);
        header.setHeaderImage(R.drawable.event_list);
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
                // Goes to MainActivity with the GO_MYPAGE action instead of only finishing, then
                // finishes this activity so it does not stay on the back stack.
                Intent intent = new Intent(FavoriteEventListActivity.this, MainActivity.class);
                intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
                startActivity(intent);
                finish();
            }
        });

        // レコードがない場合
        if (FavEvent.count() == 0) {
            header.applyHeader();
            findViewById(R.id.favEventNothingMessage).setVisibility(View.VISIBLE);
            return;
        }

        // 編集ボタンの処理
        header.setEditCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning edit on shows a checkbox on each row; turning it off hides them when
                // nothing is checked, or otherwise asks for confirmation before deleting the
                // checked events.
                if (isChecked) { // 編集ボタンが押された時
                    adapter.showCheckBox(true);
                } else { // 保存ボタンが押された時
                    if (adapter.getCheckedSeqSet().size() == 0) {
                        adapter.showCheckBox(false);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteEventListActivity.this);
                        builder.setTitle(R.string.favEventRemoveAlertTitle);
                        builder.setMessage(R.string.favEventRemoveMsg);
                        builder.setPositiveButton(R.string.alertRemoveButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (String seq : adapter.getCheckedSeqSet()) {
                                    FavEvent.deleteBySeq(seq);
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
        adapter = new HMVEventAdapter(this);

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
                    if (!loading && !CollectionUtils.isEmpty(events)) {
                        // Asks for another page only if rows remain past those already requested:
                        // with 45 events, page 2 passes (45 > 40) and loads rows 40 to 45, then
                        // the test fails (45 > 60), so no empty page is ever requested.
                        if (events.size() > page * 20) {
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

        // お気に入りイベントを開催日時順にDBから取得
        events = SugarRecord.listAll(FavEvent.class, "eventDate asc ");

        // イベントを１件目から表示
        page = 1;
        // loading is set right after the first request so the scroll listener cannot start page 2
        // before page 1 comes back, and so handleResult accepts page 1's reply.
        loadPage(page);
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Turns a 1-based page number into a slice of events, joins that slice's seq values with
     * commas into one API condition, and starts the loader with it; three values x, y and z become
     * the single string x,y,z.
     */
    private void loadPage(int page) {
        int startRow = (page-1) * 20;
        int lastRow = page * 20;
        // Clamps the end to the list size so the last, shorter page works: with 45 events, page 3
        // covers rows 40 to 45.
        if (lastRow > events.size()) lastRow = events.size();
        List<FavEvent> pageEvents = events.subList(startRow, lastRow);

        List<String> seqList = new ArrayList<>();
        for (FavEvent event : pageEvents) {
            seqList.add(event.seq);
        }
        String seqs = StringUtils.join(seqList, ",");

        // 表示データの取得
        HMVEventCondition condition = new HMVEventCondition();
        condition.setSEQ(seqs);
        // SiteId をコンフィグから設定
        HMVAppConfig config = HMVAppConfig.findOrCreateByKey("siteId");
        condition.setSiteId(config.value);

        Bundle bundle = new Bundle();
        bundle.putSerializable("condition", condition);
        // restartLoader drops any earlier loader with this id and creates a new one through
        // onCreateLoader with this bundle, so each page is a fresh request.
        getLoaderManager().restartLoader(SearchOrProduct.PRODUCT.ordinal(), bundle, this);
    }

    @Override
    public Loader<HMVEventResult> onCreateLoader(int id, Bundle args) {
        Loader<HMVEventResult> loader = null;

        if (args != null) {
            HMVEventCondition condition = (HMVEventCondition) args.getSerializable("condition");
            loader = new HMVEventAPILoader(this, condition);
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
     * SUCCESS appends the reply to the adapter, NOT_SELECTED changes nothing, and any other code
     * shows an error dialog.
     */
    public void handleResult(final Loader<HMVEventResult> loader, HMVEventResult result) {
        if (!loading) return;
        // ステートクリア
        loading = false;

        // 消す
        progressBar.setVisibility(View.GONE);

        // A null result is turned into OTHER_ERROR so it takes the error branch below.
        if (result == null) {
            result = new HMVEventResult();
            result.errorCode = ResultCode.OTHER_ERROR.getCode();
        }
        switch (ResultCode.fromCode(result.errorCode)) {
            case SUCCESS:
                // The result list is added as returned, without matching it against this page's
                // seq values.
                adapter.addEventList(result.resultList);
                break;
            case NOT_SELECTED:
                break;
            default:
                // The failed page is asked for again at the next scroll to the bottom.
                page--;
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

}
