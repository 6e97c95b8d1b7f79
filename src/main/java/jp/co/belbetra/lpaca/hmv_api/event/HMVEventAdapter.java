/*
 * Backs a list of events that grows through addEventList, binding each row's date,
 * language-specific artist, contents and shop text, and a remotely loaded image. Rows work in two
 * modes switched by showCheckBox. In normal mode a tap opens the event's detail screen with its
 * seq; in selection mode a tap toggles the row's checkbox, and checkbox changes add or remove that
 * seq in a set the caller reads through getCheckedSeqSet. The checked set outlives mode changes
 * and scrolling, and recycled rows are rebound from it.
 */
package jp.co.belbetra.lpaca.hmv_api.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.RequestQueue;

import java.util.ArrayList;
import java.util.List;

import jp.co.belbetra.lpaca.EventDetailActivity;
import jp.co.belbetra.lpaca.HMVApplication;
import jp.co.belbetra.lpaca.R;
import jp.co.belbetra.lpaca.codes.Language;
import jp.co.belbetra.lpaca.imagecache.ImageCache;
import jp.co.belbetra.lpaca.model.HMVAppConfig;

import org.apache.commons.lang3.StringUtils;

public class HMVEventAdapter extends BaseAdapter {

    private final Activity activity;
    private final ImageLoader imageLoader;
    /**
     * seq values of checked rows, keyed by seq rather than position so the state survives view
     * recycling; it is not cleared when the check boxes are hidden.
     */
    private final java.util.Set<String> checkedSequenceSet;
    private java.util.List<HMVEventItem> eventList;
    private boolean showCheckBox = false;

    public HMVEventAdapter(Activity activity) {
        this.activity = activity;
        RequestQueue requestQueue = HMVApplication.from(activity).getRequestQueue();
        // Images come through the application's shared request queue, with an in-memory bitmap
        // cache owned by this adapter.
        imageLoader = new ImageLoader(requestQueue, new ImageCache());
        checkedSequenceSet = new java.util.HashSet<String>();
    }

    @Override
    public int getCount() {
        return eventList != null ? eventList.size() : 0;
    }

    @Override
    public HMVEventItem getItem(int position) {
        return eventList != null ? eventList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // seq must be a decimal string; a non-numeric seq makes Long.parseLong throw here.
        return eventList != null ? Long.parseLong(eventList.get(position).seq) : 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            // Each row's child views are looked up once and cached in a ViewHolder stored as the
            // view's tag; recycled rows reuse it.
            convertView = LayoutInflater.from(activity).inflate(R.layout.activity_event_listview_item, null);

            holder = new ViewHolder();
            holder.itemImage = ButterKnife.findById(convertView, R.id.itemImage);
            holder.artistDesc = ButterKnife.findById(convertView, R.id.itemArtistdesc);
            holder.eventDate = ButterKnife.findById(convertView, R.id.eventDate);
            holder.artistDesc = ButterKnife.findById(convertView, R.id.artistdesc);
            holder.eventContents = ButterKnife.findById(convertView, R.id.eventContents);
            holder.shopName = ButterKnife.findById(convertView, R.id.shopName);
            holder.delCheckBox = ButterKnife.findById(convertView, R.id.delCheckBox);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final HMVEventItem eventItem = getItem(position);

        // イベント日
        holder.eventDate.setText(eventItem.eventdate);

        String artistDesc = "";
        String eventContents = "";
        String shopName = "";
        // The language is read from the config on each bind; JA takes the *1 fields and EN the *2
        // fields, and any other language leaves artist, contents and shop empty.
        switch (Language.fromCode(HMVAppConfig.findOrCreateByKey("lang").value)) {
            case JA:
                artistDesc = eventItem.artistdesc1;
                eventContents = eventItem.contents1;
                shopName = eventItem.shopdesc1;
                break;

            case EN:
                artistDesc = eventItem.artistdesc2;
                eventContents = eventItem.contents2;
                shopName = eventItem.shopdesc2;
                break;

            default:
                break;
        }

        // アーチスト名
        holder.artistDesc.setText(Html.fromHtml(artistDesc));
        // イベント内容
        holder.eventContents.setText(Html.fromHtml(eventContents));
        // 店舗名
        holder.shopName.setText(shopName);

        setItemImage(holder, eventItem.imagepath);

        // A new listener is set on every bind so a recycled row never acts for the position it
        // showed before; showCheckBox is read at click time.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showCheckBox) {
                    // Toggling the checkbox fires its change listener, which updates
                    // checkedSequenceSet.
                    holder.delCheckBox.setChecked(!holder.delCheckBox.isChecked());
                } else{
                    Bundle extras = EventDetailActivity.buildArguments(eventList.get(position).seq);
                    Intent intent = new Intent(activity, EventDetailActivity.class);
                    intent.putExtras(extras);
                    activity.startActivity(intent);
                }
            }
        });

        if (showCheckBox) {
            holder.delCheckBox.setVisibility(View.VISIBLE);
            // The listener is replaced before setChecked so that restoring the state calls this
            // row's listener with its own seq, which leaves the set unchanged; the recycled row's
            // old listener would have changed the previous row's entry.
            holder.delCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final String seq = eventList.get(position).seq;
                    if (isChecked) {
                        checkedSequenceSet.add(seq);
                    } else {
                        checkedSequenceSet.remove(seq);
                    }
                }
            });

            final String seq = eventList.get(position).seq;
            holder.delCheckBox.setChecked(checkedSequenceSet.contains(seq));
        } else {
            // Clearing the listener first keeps setChecked(false) from removing entries, so the
            // choices survive hiding the boxes.
            holder.delCheckBox.setVisibility(View.INVISIBLE);
            holder.delCheckBox.setOnCheckedChangeListener(null);
            holder.delCheckBox.setChecked(false);
        }

        return convertView;
    }

    private void setItemImage(final ViewHolder holder, final String imageUrl) {
        // The tag holds the row's in-flight image request; cancelling it stops a late response for
        // an earlier position from landing in a recycled row.
        ImageLoader.ImageContainer oldImageContainer = (ImageLoader.ImageContainer) holder.itemImage.getTag();
        if (oldImageContainer != null) {
            oldImageContainer.cancelRequest();
        }

        if (StringUtils.isEmpty(imageUrl)) {
            holder.itemImage.setImageDrawable(null);
            return;
        }

        // Resource ids of 0 mean Volley sets no placeholder or error drawable.
        final ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.itemImage, 0, 0);

        // request the image
        final ImageLoader.ImageContainer newImageContainer = imageLoader.get(imageUrl, listener);
        holder.itemImage.setTag(newImageContainer);
    }

    /**
     * Appends to earlier items instead of replacing them, so successive pages accumulate; the
     * first call creates the list.
     */
    public void addEventList(List<HMVEventItem> eventList) {
        if(null == this.eventList) {
            this.eventList = new ArrayList<HMVEventItem>();
        }
        this.eventList.addAll(eventList);
        notifyDataSetChanged();
    }

    public void showCheckBox(final boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own set, not a copy, so the caller and later checks share the same
     * changes.
     */
    public java.util.Set<String> getCheckedSeqSet() {
        return checkedSequenceSet;
    }

    static class ViewHolder {
        ImageView itemImage;
        TextView eventDate;
        TextView artistDesc;
        TextView eventContents;
        TextView shopName;
        CheckBox delCheckBox;
    }
}
