/*
 * Base list adapter that shows search result items, with shared rendering here and per-layout
 * details in subclasses. getView inflates the subclass's layout and gets a holder from
 * createViewHolder. It then fills the common views: the image through Volley, the category badge,
 * the title and artist for the current language, and the release-date caption and date. Last, it
 * calls bindViewHolder for the subclass's own views. setSearchResult appends each batch, with
 * preAddList and postAddList letting a subclass reshape the whole list before and after the new
 * items. Tapping an item that isDisabledItem does not reject opens the product detail fragment in
 * the activity's fragment area.
 */
package jp.co.belbetra.lpaca.hmv_api.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import jp.co.belbetra.lpaca.HMVApplication;
import jp.co.belbetra.lpaca.MainActivity;
import jp.co.belbetra.lpaca.ProductDetailFragment;
import jp.co.belbetra.lpaca.R;
import jp.co.belbetra.lpaca.codes.Language;
import jp.co.belbetra.lpaca.codes.MediaCategory;
import jp.co.belbetra.lpaca.imagecache.ImageCache;
import jp.co.belbetra.lpaca.model.HMVAppConfig;

import org.apache.commons.lang3.StringUtils;

public abstract class HMVSearchResultAdapter<VH extends HMVSearchResultAdapter.ViewHolder> extends BaseAdapter {
    private final MainActivity activity;
    private final ImageLoader imageLoader;
    /**
     * Set by each subclass constructor before the first getView; the layout must contain every
     * view id looked up in getView.
     */
    int itemLayoutId;
    /**
     * Null means nothing loaded or cleared, which getCount reports as zero.
     */
    private List<HMVSearchResultItem> resultList;

    HMVSearchResultAdapter(MainActivity activity) {
        this.activity = activity;
        // Images go through the application's shared request queue, with a new ImageCache per
        // adapter.
        RequestQueue requestQueue = HMVApplication.from(activity).getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageCache());
    }

    @Override
    public int getCount() {
        return (resultList == null) ? 0 : resultList.size();
    }

    @Override
    public HMVSearchResultItem getItem(int position) {
        return (resultList == null) ? null : resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the sku parsed as a long, so it depends on the sku being numeric.
        return (resultList == null) ? 0 : Long.parseLong(resultList.get(position).sku);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        VH holder;
        if (view == null) {
            // The holder is built and cached in the tag only for new views; recycled views reuse
            // it in the else branch.
            view = LayoutInflater.from(activity).inflate(itemLayoutId, null);
            holder = createViewHolder(view);
            holder.itemImage = ButterKnife.findById(view, R.id.itemImage);
            holder.itemType = ButterKnife.findById(view, R.id.itemType);
            holder.itemName = ButterKnife.findById(view, R.id.itemName);
            holder.artistDesc = ButterKnife.findById(view, R.id.itemArtistdesc);
            holder.releaseDateCaptionView = ButterKnife.findById(view, R.id.itemReleaseDateCaption);
            holder.releaseDateView = ButterKnife.findById(view, R.id.eventDate);
            view.setTag(holder);
        } else {
            // Safe only because the tag is always set to this adapter's own holder type when the
            // view is created.
            holder = (VH) view.getTag();
        }

        HMVSearchResultItem searchResultItem = getItem(position);
        setItemImage(holder, searchResultItem.imagepath);

        // The badge text, colour and background all come from the category matched against
        // categorydesc2.
        MediaCategory category = MediaCategory.fromLabel(searchResultItem.categorydesc2);
        holder.itemType.setText(category.code);
        holder.itemType.setTextColor(activity.getResources().getColor(category.colorRes));
        holder.itemType.setBackgroundResource(category.drawableRes);

        String title, artistDesc;
        // The language setting is read from the saved config on every bind, so a change applies to
        // rows drawn afterwards.
        Language language = Language.fromCode(HMVAppConfig.findOrCreateByKey("lang").value);
        switch (language) {
            case JA:
                title = searchResultItem.title1;
                artistDesc = searchResultItem.artistdesc1;
                break;
            case EN:
                title = searchResultItem.title2;
                artistDesc = searchResultItem.artistdesc2;
                break;
            // Any language other than JA or EN shows empty title and artist text.
            default:
                title = "";
                artistDesc = "";
                break;
        }

        holder.itemName.setText(title);
        holder.artistDesc.setText(artistDesc);

        String releaseDateCaption;
        // Books get their own caption and BLANK gets none, so rows without a category show no
        // caption text.
        switch (category) {
            case BOOK:
                releaseDateCaption = view.getContext().getString(R.string.releaseDateCaptionForBook);
                break;
            case BLANK:
                releaseDateCaption = "";
                break;
            default:
                releaseDateCaption = view.getContext().getString(R.string.releaseDateCaption);
                break;
        }
        holder.releaseDateCaptionView.setText(releaseDateCaption);

        String releaseDate = convertReleaseDate(searchResultItem.releasedate);
        holder.releaseDateView.setText(releaseDate);

        bindViewHolder(holder, position);

        // A new listener is set on every bind, so a recycled view always carries the position it
        // was last bound to.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is looked up again at click time because the list may have changed
                // since the view was bound; a true isDisabledItem blocks opening the detail screen.
                if (!isDisabledItem(HMVSearchResultAdapter.this.resultList.get(position))) {
                    ProductDetailFragment detailFragment = ProductDetailFragment.newInstance(HMVSearchResultAdapter.this.resultList.get(position).sku);
                    activity.findViewById(R.id.fragment_area).setVisibility(View.VISIBLE);
                    activity.getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_area, detailFragment)
                            .commit();
                }
            }
        });
        return view;
    }

    private void setItemImage(VH viewHolder, String url) {
        // The tag holds the container from this view's previous bind; cancelling it keeps an old
        // image from landing on a reused row.
        ImageLoader.ImageContainer imageContainer = (ImageLoader.ImageContainer) viewHolder.itemImage.getTag();
        if (imageContainer != null) {
            imageContainer.cancelRequest();
        }
        // The blank image clears stale content, and no load is made without a url.
        if (StringUtils.isEmpty(url)) {
            viewHolder.itemImage.setImageDrawable(null);
            return;
        }
        // Resource id 0 for both the default and the error image means no placeholder is shown.
        ImageLoader.ImageListener imageListener = ImageLoader.getImageListener(viewHolder.itemImage, 0, 0);
        imageContainer = imageLoader.get(url, imageListener);
        viewHolder.itemImage.setTag(imageContainer);
    }

    /**
     * Splits on hyphens and needs at least a year and a month: year-month-day gives year 年 month 月
     * day 日, year-month leaves the day out, and empty or null input gives "".
     */
    private String convertReleaseDate(String value) {
        String result = "";
        if (!StringUtils.isEmpty(value)) {
            String[] date = value.split("-");
            StringBuilder releaseDate = new StringBuilder();
            releaseDate.append(date[0]);
            releaseDate.append("年");
            releaseDate.append(date[1]);
            releaseDate.append("月");
            if (date.length == 3) {
                releaseDate.append(date[2]);
                releaseDate.append("日");
            }
            result = releaseDate.toString();
        }
        return result;
    }

    public void setSearchResult(List<HMVSearchResultItem> resultList) {
        // The first call creates the list that later batches are appended to.
        if (this.resultList == null) {
            this.resultList = new ArrayList<HMVSearchResultItem>();
        }

        // The pre and post hooks may return a new list, so their results are reassigned in this
        // order around addAll.
        this.resultList = this.preAddList(this.resultList);
        this.resultList.addAll(resultList);
        this.resultList = this.postAddList(this.resultList);
        notifyDataSetChanged();
    }

    public void clear() {
        // Back to null, so the next setSearchResult starts an empty list.
        this.resultList = null;
        notifyDataSetChanged();
    }

    /**
     * Called with the current list before new items are appended; returns the list to append to.
     */
    protected abstract List<HMVSearchResultItem> preAddList(List<HMVSearchResultItem> addList);

    /**
     * Called with the combined list; returns the list the adapter keeps.
     */
    protected abstract List<HMVSearchResultItem> postAddList(List<HMVSearchResultItem> addList);

    /**
     * Creates the subclass holder for a new view; the common fields are filled in by getView
     * afterwards.
     */
    protected abstract VH createViewHolder(View view);

    /**
     * Runs after the common views are filled, for subclass-specific views.
     */
    protected abstract void bindViewHolder(VH holder, int position);

    /**
     * True blocks the tap from opening the detail screen.
     */
    protected abstract boolean isDisabledItem(HMVSearchResultItem item);

    static class ViewHolder {
        ImageView itemImage;
        TextView itemType;
        TextView itemName;
        TextView artistDesc;
        TextView releaseDateCaptionView;
        TextView releaseDateView;
    }

}
