/*
 * Shows one coupon's image, title, dates and HTML body, and records its use. Callers pack a Coupon
 * with buildArguments, and readCoupon rebuilds it from the same keys, so the two must stay in
 * step. The use button saves a UsedCoupon keyed by the coupon id with the current time, shows a
 * toast and opens the coupon list. The header back button and the system back key also lead to
 * that list.
 */
package jp.co.belbetra.lpaca;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import java.util.Date;

import jp.co.belbetra.lpaca.bean.Coupon;
import jp.co.belbetra.lpaca.imagecache.ImageCache;
import jp.co.belbetra.lpaca.model.UsedCoupon;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.util.DateFormatUtil;

/**
 *
 * クーポン詳細Activity
 *
 */
public class CouponDetailActivity extends AppCompatActivity {

    /**
     * Kept as a field so that onBackPressed can route system back through the header's back
     * action.
     */
    private HeaderBar header;

    /**
     * Dates travel as preformatted strings under startDate and endDate, which readCoupon puts into
     * startDateStr and endDateStr. The raw Date fields are not carried.
     */
    public static Bundle buildArguments(Coupon coupon) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", coupon.id);
        bundle.putString("imagePath", coupon.imageURL);
        bundle.putString("title", coupon.title);
        bundle.putString("startDate", coupon.getFormatStartDate());
        bundle.putString("endDate", coupon.getFormatEndDate());
        bundle.putString("bodyContent", coupon.bodyContent);
        return bundle;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_detail);

        final ScrollView scrollView = ButterKnife.findById(this, R.id.scrollCouponDetail);

        header = new HeaderBar(this, R.id.header);
        header.setHeaderImage(R.drawable.coupon);

        header.setHeaderClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollView.smoothScrollTo(0, 0);
            }
        });

        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonVisibility(View.VISIBLE);
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // クーポン一覧画面を表示する。
                Intent intent = new Intent(CouponDetailActivity.this, CouponListActivity.class);
                // No flags are set and this screen does not finish, so it stays on the back stack
                // below the new list.
                startActivity(intent);
            }
        });

        header.applyHeader();

        final Coupon coupon = readCoupon();

        ImageView imageView = ButterKnife.findById(this, R.id.itemImage);

        // The view's tag holds the container set at the end of this block; any request still
        // attached there is cancelled before a new one starts.
        ImageLoader.ImageContainer imageContainer = (ImageLoader.ImageContainer) imageView.getTag();
        if (imageContainer != null)
            imageContainer.cancelRequest();

        // Resource ids of 0 for the default and error images mean nothing is drawn while loading
        // or on failure.
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, 0, 0);

        RequestQueue queue = HMVApplication.from(this).getRequestQueue();
        ImageLoader loader = new ImageLoader(queue, new ImageCache());
        // Keeps the returned container in the tag so the cancel step above can find it.
        imageView.setTag(loader.get(coupon.imageURL, listener));

        TextView couponTitle = ButterKnife.findById(this, R.id.couponTitle);
        couponTitle.setText(coupon.title);

        TextView startDate = ButterKnife.findById(this, R.id.startDate);
        startDate.setText(coupon.startDateStr);

        TextView endDate = ButterKnife.findById(this, R.id.endDate);
        endDate.setText(coupon.endDateStr);

        TextView body = ButterKnife.findById(this, R.id.bodyContent);
        body.setText(Html.fromHtml(coupon.bodyContent));

        ImageView useCouponButton = ButterKnife.findById(this, R.id.useCoupon);
        useCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording the use by coupon id is what makes the list mark the coupon as used.
                // The coupon id is also the record's key, which the list looks the record up by.
                UsedCoupon usedCoupon = new UsedCoupon();
                usedCoupon.id = coupon.id;
                usedCoupon.setId(coupon.id);
                // useDate is stored as text, and the coupon list parses it with yyyy/MM/dd
                // HH:mm:ss, so formatDateTime must produce that pattern.
                usedCoupon.useDate = DateFormatUtil.formatDateTime(new Date());
                usedCoupon.save();

                Toast.makeText(CouponDetailActivity.this, R.string.useCouponMsg, Toast.LENGTH_SHORT).show();

                // クーポン一覧画面を表示する。
                Intent intent = new Intent(CouponDetailActivity.this, CouponListActivity.class);
                // Again the list opens on top without finishing this screen.
                startActivity(intent);
            }
        });
    }

    private Coupon readCoupon() {
        // Expects extras written by buildArguments; for a missing key, getLong gives 0 and
        // getString gives null.
        Bundle bundle = getIntent().getExtras();

        Coupon coupon = new Coupon();
        coupon.id = bundle.getLong("id");
        coupon.imageURL = bundle.getString("imagePath");
        coupon.title = bundle.getString("title");
        coupon.startDateStr = bundle.getString("startDate");
        coupon.endDateStr = bundle.getString("endDate");
        coupon.bodyContent = bundle.getString("bodyContent");
        return coupon;
    }


    @Override
    public void onBackPressed() {
        // System back behaves exactly like the header back button and opens the coupon list,
        // rather than simply finishing.
        if (null != header) {
            header.clickBackButton();
        }
    }


}
