/*
 * Lists the coupons currently offered in the store being visited. onCreate first checks the stored
 * siteId; if it is empty, a dialog leads back to MainActivity's my-page. Otherwise it builds the
 * header and list and restarts loader 0. onCreateLoader asks the EBP SDK for its content list and
 * starts a CouponLoader, which registers with CouponRepository and polls until the callback hands
 * over coupons. deliverCoupons then filters, marks, sorts and shows them, or shows a no-coupons
 * dialog.
 */
package jp.co.belbetra.lpaca;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.belbetra.lpaca.bean.Coupon;
import jp.co.belbetra.lpaca.dialog.DialogQueue;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.model.UsedCoupon;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.welnovio.ebp.EBPSdkIF;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 *
 * クーポン一覧画面Activity
 *
 */
public class CouponListActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Stays null when siteId was empty, and deliverCoupons then does nothing.
     */
    private CouponListAdapter adapter;
    /**
     * Also stays null when siteId was empty, in which case onBackPressed does nothing.
     */
    private HeaderBar header;
    private ListView couponList;

    /**
     * loadedCoupons is null when the loader's registration failed. CollectionUtils.isEmpty treats
     * that like an empty list, so the no-coupons dialog appears.
     */
    public void deliverCoupons(Loader<List<Coupon>> loader,
                               List<Coupon> loadedCoupons) {
        if (adapter != null) {
            List<Coupon> couponsToShow = new ArrayList<Coupon>();
            if (!CollectionUtils.isEmpty(loadedCoupons)) {
                for (Coupon coupon : loadedCoupons) {
                    // The used flag is set on this copy only, so the loaded coupon objects are
                    // left as they were.
                    Coupon copy = coupon.clone();
                    Date currentDate = new Date();

                    // 配信期間外は、表示しない。
                    if (currentDate.compareTo(coupon.startDate) < 0 || currentDate.compareTo(coupon.endDate) > 0) {
                        continue;
                    }

                    // 使用済みチェック
                    if (UsedCoupon.existsById(coupon.id)) {
                        UsedCoupon usedCoupon = UsedCoupon.findById(UsedCoupon.class, Long.valueOf(coupon.id));
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        try {
                            Date useDate = sdf.parse(usedCoupon.useDate);
                            // A use time later than now, such as after the clock moved back, fails
                            // before() and so keeps the mark.
                            if (!DateUtils.isSameDay(currentDate, useDate) && useDate.before(currentDate)) {
                                usedCoupon.delete();
                            } else {
                                copy.used = true;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }

                    couponsToShow.add(copy);
                }
            }

            if (CollectionUtils.isEmpty(couponsToShow)) {
                // No dialog is shown once the activity is already finishing.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CouponListActivity.this);
                    builder.setTitle(R.string.couponNotAvailableTitle);
                    builder.setMessage(R.string.couponNotAvailableMsg);
                    builder.setPositiveButton(R.string.alertDialogPositiveButtonCaption, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DialogQueue.getInstance(CouponListActivity.this).showNext();
                            Intent intent = new Intent(CouponListActivity.this, MainActivity.class);
                            intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.show();
                }
            } else {
                // The order comes from Coupon's own compareTo.
                Collections.sort(couponsToShow);
                adapter.addCoupons(couponsToShow);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type forces these casts, which match what CouponLoader returns.
        deliverCoupons((Loader<List<Coupon>>)loader, (List<Coupon>)data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_list);

        HMVAppConfig appConfig = HMVAppConfig.findOrCreateByKey("siteId");
        // StringUtils.isEmpty also treats a null value as empty. BeaconContentService deletes this
        // entry after ten minutes without a beacon hit, which leads here.
        if(StringUtils.isEmpty(appConfig.value)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.couponNotInStoreTitle);
            builder.setMessage(R.string.couponNotInStoreMsg);
            builder.setPositiveButton(R.string.alertDialogPositiveButtonCaption, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogQueue dialogQueue = DialogQueue.getInstance( CouponListActivity.this );
                    dialogQueue.showNext();

                    Intent intent = new Intent(CouponListActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
                    startActivity(intent);
                    finish();
                }
            });

            builder.show();

        } else {

            header = new HeaderBar(this, R.id.header);
            header.setHeaderImage(R.drawable.coupon_list_header);
            header.setHeaderClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // 最上部へスクロール
                    couponList.smoothScrollToPosition(0);
                }
            });

            header.setBackButtonImage(R.drawable.back);
            header.setBackButtonVisibility(View.VISIBLE);
            header.setBackButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    DialogQueue dialogQueue = DialogQueue.getInstance( CouponListActivity.this );
                    dialogQueue.showNext();

                    Intent intent = new Intent(CouponListActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
                    // Unlike the dialog buttons, this does not call finish(), so the list stays on
                    // the back stack.
                    startActivity(intent);
                }
            });
            header.applyHeader();

            couponList = ButterKnife.findById(this, R.id.couponList);

            adapter = new CouponListAdapter(this);

            couponList.setAdapter(adapter);

            // restartLoader drops any earlier loader with id 0, so each creation fetches the
            // coupons again.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onBackPressed() {
        if (null != header) {
            // System back runs the header back action, so it returns to the my-page instead of
            // just closing the list.
            header.clickBackButton();
        }
    }
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        DialogQueue dialogQueue = DialogQueue.getInstance( this );
        dialogQueue.showNext();

    }


    @Override
    public Loader<List<Coupon>> onCreateLoader(int i, Bundle bundle) {
        CouponLoader couponLoader = new CouponLoader(this);

        EBPSdkIF ebpSDKIf = EBPSdkIF.getInstance(this);
        // CouponLoader does not override onStartLoading, so forceLoad is what actually starts
        // loadInBackground.
        ebpSDKIf.getContentList();
        couponLoader.forceLoad();

        return couponLoader;
    }

    private static class CouponLoader extends AsyncTaskLoader {

        /**
         * The repository callback writes these and the polling loop reads them. Because coupons is
         * assigned before the volatile flag is set, a loop that sees true also sees the list.
         */
        volatile boolean loaded = false;
        List<Coupon> coupons;

        Context context;

        public CouponLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Object loadInBackground() {
            return this.loadCoupons();
        }

        public List<Coupon> loadCoupons() {

            try {
                // Registering under a fixed name means a second registration with that name can
                // fail, which is caught and logged; the load then ends with no coupons rather than
                // wait for a callback that never reaches it.
                CouponRepository.getInstance(context).addCouponListener(CouponListActivity.class.getSimpleName(), new CouponRepository.CouponCallback() {
                    @Override
                    public void onCouponsLoaded(List<Coupon> couponList) {
                        coupons = couponList;
                        loaded = true;
                    }
                });
            }
            catch (CouponRepository.RegistrationException e) {
                e.printStackTrace();
                return null;
            }

            // コールバックで取得完了するまで待機
            while (!loaded) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Removes the listener under the same fixed name so that a later load can register
            // again.
            CouponRepository.getInstance(context).removeCouponListener(CouponListActivity.class.getSimpleName());

            // This is whatever the callback delivered, which may itself be null.
            return coupons;
        }
    }
}
