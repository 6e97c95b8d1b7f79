/*
 * List-row adapter that adds the regular price to the common item views. It leaves the list
 * unchanged when items are added and marks no item as disabled, so every row opens its detail
 * screen.
 */
package jp.co.belbetra.lpaca.hmv_api.search;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.text.NumberFormat;
import java.util.List;

import jp.co.belbetra.lpaca.MainActivity;
import jp.co.belbetra.lpaca.R;

public class HMVSearchResultListViewAdapter
        extends HMVSearchResultAdapter<HMVSearchResultListViewAdapter.ListViewHolder> {

    public HMVSearchResultListViewAdapter(MainActivity activity) {
        super(activity);
        // The layout must hold itemRegularPrice along with the common view ids.
        this.itemLayoutId = R.layout.search_result_listview_item;
    }

    @Override
    protected ListViewHolder createViewHolder(View view) {
        ListViewHolder holder = new ListViewHolder();
        holder.itemRegularPrice = ButterKnife.findById(view, R.id.itemRegularPrice);
        return holder;
    }

    @Override
    protected void bindViewHolder(ListViewHolder viewHolder, int position) {
        HMVSearchResultItem searchResultItem = getItem(position);
        // Formatted with the default locale's currency format, so the same integer may show
        // different symbols and separators on different devices.
        String regularPriceStr = NumberFormat.getCurrencyInstance().format(searchResultItem.regularprice);
        viewHolder.itemRegularPrice.setText(regularPriceStr);
    }

    /**
     * Returned unchanged, so new items are simply appended.
     */
    @Override
    protected List<HMVSearchResultItem> preAddList(List<HMVSearchResultItem> addList) {
        // なにもしない
        return addList;
    }

    @Override
    protected List<HMVSearchResultItem> postAddList(List<HMVSearchResultItem> addList) {
        // なにもしない
        return addList;
    }

    @Override
    protected boolean isDisabledItem(HMVSearchResultItem item) {
        return false;
    }

    public static class ListViewHolder extends HMVSearchResultAdapter.ViewHolder {
        TextView itemRegularPrice;
    }
}
