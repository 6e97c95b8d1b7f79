/*
 * Panel adapter that keeps the item count even, padding with a dummy item whose sku is "dummy".
 * Before a batch is appended the trailing dummy is removed, and afterwards one is added back if
 * the total is odd. For example, 3 items become 3 plus a dummy; adding 2 drops the dummy, gives 5
 * and adds a dummy again for 6. Taps on the dummy do nothing.
 */
package jp.co.belbetra.lpaca.hmv_api.search;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.belbetra.lpaca.MainActivity;
import jp.co.belbetra.lpaca.R;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class HMVSearchResultPanelViewAdapter extends HMVSearchResultAdapter<HMVSearchResultAdapter.ViewHolder> {

    public HMVSearchResultPanelViewAdapter(MainActivity activity) {
        super(activity);
        this.itemLayoutId = R.layout.search_result_panelview_item;
    }

    /**
     * 現状処理なし
     *
     * @return ViewHolderオジェクト
     */
    @Override
    protected HMVSearchResultAdapter.ViewHolder createViewHolder(View view) {
        // Only the common views are used, so a plain holder is enough.
        return new ViewHolder();
    }

    /**
     * 現状処理なし
     *
     */
    @Override
    protected void bindViewHolder(HMVSearchResultAdapter.ViewHolder viewHolder, int position) {
        // データバインド無し
    }

    /**
     * 末尾のダミーを取り除く。
     *
     * @param currentList これまで設定された一覧
     * @return ダミーItemを取り除いた一覧
     */
    @Override
    protected List<HMVSearchResultItem> preAddList(List<HMVSearchResultItem> currentList) {
        List<HMVSearchResultItem> result = currentList;
        if (!CollectionUtils.isEmpty(currentList)) { // 前提処理
            // Works on a copy; only the last element is checked, since a dummy is only ever
            // appended at the end.
            List<HMVSearchResultItem> removeDummyList = new ArrayList<HMVSearchResultItem>(currentList);
            if (StringUtils.equals(removeDummyList.get(removeDummyList.size() - 1).sku, "dummy")) {
                removeDummyList.remove(removeDummyList.size() - 1);
            }
            result = removeDummyList;
        }
        return result;
    }

    /**
     * 件数が奇数の場合はダミーを追加
     *
     * @param currentList これまで設定された一覧
     * @return ダミーItemを追加した一覧
     */
    @Override
    protected List<HMVSearchResultItem> postAddList(List<HMVSearchResultItem> currentList) {
        List<HMVSearchResultItem> result = currentList;
        if (!CollectionUtils.isEmpty(currentList)) { // 前提処理
            List<HMVSearchResultItem> addDummyList = new ArrayList<HMVSearchResultItem>(currentList);
            // An odd count such as 5 gets a dummy appended to make 6; an even count is copied
            // unchanged.
            if (currentList.size() % 2 != 0) {
                HMVSearchResultItem dummyItem = new HMVSearchResultItem();
                dummyItem.sku = "dummy";
                addDummyList.add(dummyItem);
            }
            result = addDummyList;
        }
        return result;
    }

    @Override
    protected boolean isDisabledItem(HMVSearchResultItem item) {
        // Disables the padding item so tapping it opens no detail screen.
        return StringUtils.equals(item.sku, "dummy");
    }
}
