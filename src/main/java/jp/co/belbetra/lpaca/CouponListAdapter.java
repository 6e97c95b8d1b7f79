/*
 * Adapts a list of coupons to list rows. getView reuses each row's ViewHolder, which is kept as
 * the row's tag, and fills the row from getCoupon. It loads the image through a Volley ImageLoader
 * and keeps the pending ImageContainer on the ImageView's tag, so rebinding a recycled row cancels
 * the earlier request. A used coupon is grayed out and can't be tapped. Tapping an unused coupon
 * calls showNext on the shared DialogQueue and then opens CouponDetailActivity. Coupons arrive
 * only through addCoupons, which appends them and refreshes the list.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.content.Intent;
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

import jp.co.belbetra.lpaca.bean.Coupon;
import jp.co.belbetra.lpaca.imagecache.ImageCache;
import jp.co.belbetra.lpaca.dialog.DialogQueue;
import org.apache.commons.collections4.CollectionUtils;

class CouponListAdapter extends BaseAdapter {

    /**
     * クーポンリスト
     */
    private List<Coupon> coupons;

    /**
     * イメージキャッシュ用
     */
    private final ImageLoader imageLoader;

    /**
     * インフレータ
     */
    private final LayoutInflater inflater;

    /**
     * Used both as the Intent's source and to start the detail screen when an unused coupon row is
     * tapped.
     */
    private final Activity activity;

    /**
     * CouponListAdapterコンストラクタ
     *
     * @param activity activity
     */
    public CouponListAdapter(Activity activity) {

        this.activity = activity;
        inflater = LayoutInflater.from(activity);

        // Each adapter creates its own ImageLoader on the app's one Volley request queue.
        RequestQueue requestQueue = HMVApplication.from(activity).getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, new ImageCache());
    }

    @Override
    public int getCount() {
        // Returns 0 rather than throwing while no coupons have been added yet.
        return !CollectionUtils.isEmpty(coupons) ? coupons.size() : 0;
    }

    public Coupon getCoupon(int position) {
        // With no list this returns a blank Coupon, not null, so callers can read its fields. On a
        // non-empty list, a position past the end throws from List.get.
        Coupon coupon = new Coupon();

        if (!CollectionUtils.isEmpty(coupons)) {
            coupon = coupons.get(position);
        }

        return coupon;
    }

    @Override
    public Object getItem(int position) {
        return getCoupon(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the coupon's own id, and 0 when there are no coupons.
        return !CollectionUtils.isEmpty(coupons) ? coupons.get(position).id : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Viewをinflate
            convertView = inflater.inflate(R.layout.coupon_listview_item, null);

            // ViewHolderを作って各項目をセット
            holder = new ViewHolder();
            holder.image = ButterKnife.findById(convertView, R.id.itemImage);
            holder.title = ButterKnife.findById(convertView, R.id.title);
            holder.startDate = ButterKnife.findById(convertView, R.id.startDate);
            holder.endDate = ButterKnife.findById(convertView, R.id.endDate);
            holder.grayout = ButterKnife.findById(convertView, R.id.grayout);

            // ViewHolderをViewのタグとして保持
            convertView.setTag(holder);

        } else {
            // Viewを再利用する場合、保持していたViewHolderを取得
            holder = (ViewHolder) convertView.getTag();
        }

        // クーポン情報をセット
        final Coupon coupon = getCoupon(position);
        // The image is rebound first, so a recycled row drops the previous coupon's pending
        // request before its texts are overwritten.
        loadImage(holder, coupon.imageURL);
        holder.title.setText(coupon.title);
        holder.startDate.setText(coupon.getFormatStartDate());
        holder.endDate.setText(coupon.getFormatEndDate());

        // Both branches set the gray overlay's visibility, because a recycled row may still carry
        // the overlay state of another coupon.
        if (coupon.used) {
            holder.grayout.setVisibility(View.VISIBLE);
            // A recycled row drops the listener it had for an unused coupon.
            convertView.setOnClickListener(null);
        } else {
            holder.grayout.setVisibility(View.GONE);
            // The listener captures this binding's final coupon, so a tap opens the coupon the row
            // shows now and not one it showed earlier.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    DialogQueue.getInstance(v.getContext()).showNext();

                    Intent intent = new Intent(activity, CouponDetailActivity.class);
                    // The coupon is packed into the Intent's extras by the detail activity's own
                    // buildArguments.
                    intent.putExtras(CouponDetailActivity.buildArguments(coupon));
                    activity.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    /**
     * イメージロード
     */
    private void loadImage(ViewHolder holder, String imgUrl) {
        // This tag is separate from the row's tag, which holds the ViewHolder. It holds the
        // ImageContainer from the last bind, or null on a fresh row.
        ImageLoader.ImageContainer imgContainer = (ImageLoader.ImageContainer) holder.image.getTag();

        if (imgContainer != null) {
            // Cancelling detaches the old listener, so a slow response for the previous coupon
            // can't land in this recycled view.
            imgContainer.cancelRequest();
        }

        /** リスナー */
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.image, 0, 0);
        imgContainer = imageLoader.get(imgUrl, listener);
        holder.image.setTag(imgContainer);
    }

    /**
     * ViewHolder宣言
     */
    class ViewHolder {
        ImageView image;

        TextView title;

        TextView startDate;

        TextView endDate;

        View grayout;
    }

    /**
     * Appends the coupons when a list already has items. If the current list is null or empty, a
     * new ArrayList is started first. notifyDataSetChanged then makes the ListView call getCount
     * and getView again.
     */
    public void addCoupons(List<Coupon> coupons) {
        if (CollectionUtils.isEmpty(this.coupons)) {
            this.coupons = new ArrayList<>();
        }

        this.coupons.addAll(coupons);
        notifyDataSetChanged();
    }
}
