/*
 * WebView that watches pages whose URL contains /trial/. On such pages it keeps checking that a
 * beacon hit was recorded within the last five minutes; if not, it leaves the page and shows a
 * cannot-watch dialog. startBeaconTimer starts the polling loop on a Handler,
 * invalidateBeaconTimer stops it, and isBeaconRecent reads the last hit time from the "shared"
 * preferences. Pausing the view also pauses page audio and video through JavaScript.
 */
package jp.co.belbetra.lpaca.ui_model;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import jp.co.belbetra.lpaca.R;

public class HMVWebView extends WebView {

    /**
     * Holds the polling handler while a trial page is being checked. Null means no timer is
     * running.
     */
    private Handler beaconHandler = null;

    public HMVWebView(Context context) {
        super(context);
    }

    public HMVWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HMVWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("HMVWebView", "Detached " + getContext().getClass().getSimpleName());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("HMVWebView", "Attached " + getContext().getClass().getSimpleName());
    }

    /**
     * ビーコンヒットチェック開始
     */
    public void startBeaconTimer(String url) {
        // Cancels any earlier loop first, so repeated calls never leave two loops polling at the
        // same time.
        invalidateBeaconTimer();
        if (url != null && url.contains("/trial/")) {
            Log.d("HMVWebView", "startBeaconTimer valid page: " + url);
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, normally the UI thread that owns the view.
            beaconHandler = new Handler();
            // With a delay of 0, the first check runs as soon as the looper reaches it. Later
            // checks come from the re-post inside run.
            beaconHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isBeaconRecent()) {
                        // While the last hit is recent, the same Runnable is posted again to run
                        // 5000 ms later, which forms the loop.
                        beaconHandler.postDelayed(this, 5000L);
                    } else {
                        // Once the hit is stale, nothing posts the Runnable again, so the loop
                        // ends and the view backs out of the trial page.
                        leaveTrialPage();
                        // The dialog needs an Activity. If none is found in the context chain, the
                        // page is still left but no dialog appears.
                        Activity activity = getActivity();
                        if (activity != null) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                            alertBuilder.setTitle(R.string.cannotWatchTitle);
                            alertBuilder.setMessage(R.string.cannotWatchMsg);
                            // The dialog cannot be cancelled, so the user must press the positive
                            // button. Its listener is empty, so the press only closes the dialog.
                            alertBuilder.setCancelable(false);
                            alertBuilder.setPositiveButton(activity.getString(R.string.alertDialogPositiveButtonCaption), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertBuilder.show();
                        }
                    }
                }
            }, 0);
        }
    }

    /**
     * ビーコンヒットチェック無効
     */
    public void invalidateBeaconTimer() {
        if (beaconHandler != null) {
            Log.d("HMVWebView", "invalidateBeaconTimer");
            // removeCallbacksAndMessages(null) drops every pending Runnable on this handler, which
            // stops the loop. Setting the field to null makes a second call do nothing.
            beaconHandler.removeCallbacksAndMessages(null);
            beaconHandler = null;
        }
    }

    /**
     * 5分以内にビーコンヒットした場合
     */
    private boolean isBeaconRecent() {
        SharedPreferences preferences = getContext().getSharedPreferences("shared", Context.MODE_PRIVATE);
        // A missing key reads as 0, which means no beacon hit has been stored.
        long millis = preferences.getLong("beacon_hit_millis", 0);
        if (millis == 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - millis;
        Log.d("HMVWebView", "elapsed: " + elapsed);
        // 5 * 60 * 1000 = 300000 ms. A hit stored 299000 ms ago counts as recent; one stored
        // 301000 ms ago does not. A stored time later than now gives a negative elapsed value,
        // which also counts as recent.
        return elapsed <= 5 * 60 * 1000;
    }

    /**
     * 体験対象ページを抜ける
     */
    private void leaveTrialPage() {
        String url = getUrl();
        // If the URL is null or is not a trial page, loading is stopped. Otherwise the view goes
        // back one step in history, off the trial page.
        if (url == null || !url.contains("/trial/")) {
            stopLoading();
        } else {
            goBack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("HMVWebView", "onPause");

        // Each time the view is paused, media in the page is also paused through JavaScript.
        pauseMediaJs();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("HMVWebView", "onResume");
    }

    /**
     * 音声・動画の一時停止
     */
    public void pauseMediaJs() {
        Log.d("HMVWebView", "onPauseJS");
        // querySelector picks only the first audio element here, and the first video element
        // below. Each pause is sent as a separate javascript: URL.
        String js = "javascript:document.querySelector('audio').pause();";
        loadUrl(js);

        js = "javascript:document.querySelector('video').pause();";
        loadUrl(js);
    }


    /**
     * コンテキストからアクティビティを取得
     */
    private Activity getActivity() {
        Context context = getContext();
        // Unwraps ContextWrapper layers until an Activity is found, because a view's context may
        // wrap the Activity. A chain that ends without an Activity gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
