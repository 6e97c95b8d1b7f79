/*
 * Drives an in-app web view that shares a layout with a header bar. Page lifecycle callbacks
 * toggle a progress bar, hide the page after a load error, and keep the header's two back buttons
 * in step with the web history. Links whose URL begins with "hmv" are treated as app commands: the
 * text is split on colons and the second segment picks a UrlCommand. The handler then saves
 * favourites, shows confirmation dialogs, loads another page or starts an activity, and returns
 * true so the web view does not load the URL. Back-button visibility is computed in
 * doUpdateVisitedHistory but applied to the views only in onLoadResource, so both callbacks must
 * fire before the header changes.
 */
package jp.co.belbetra.lpaca.ui_model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.belbetra.lpaca.BeaconContentsActivity;
import jp.co.belbetra.lpaca.FirstHelpActivity;
import jp.co.belbetra.lpaca.FirstProfileActivity;
import jp.co.belbetra.lpaca.MainActivity;
import jp.co.belbetra.lpaca.ProductDetailActivity;
import jp.co.belbetra.lpaca.PushAreaActivity;
import jp.co.belbetra.lpaca.R;
import jp.co.belbetra.lpaca.codes.OrderStatus;
import jp.co.belbetra.lpaca.model.FavEvent;
import jp.co.belbetra.lpaca.model.FavProduct;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.util.DateFormatUtil;

import org.apache.commons.lang3.StringUtils;

public class HmvWebViewClient extends WebViewClient {

    /**
     * Visibility for the default back button. Its initial 0 equals View.VISIBLE, so the default
     * button shows until history says otherwise, and it keeps that value permanently when history
     * tracking is disabled.
     */
    private int defaultBackVisibility;

    private int backVisibility = View.GONE;

    /**
     * When false, doUpdateVisitedHistory stops recomputing the visibilities and onLoadResource
     * stops touching the arrow back button.
     */
    private boolean historyEnabled = true;

    /**
     * Set by onReceivedError and cleared by onPageStarted; onPageFinished reads it to decide
     * whether the web view is shown.
     */
    private boolean pageErrored = false;

    private ErrorListener errorListener;

    /**
     * Maps the second colon-separated segment of an hmv URL to a handler; for "hmv:viewhome" the
     * segment is "viewhome", which gives VIEW_HOME.
     */
    private static enum UrlCommand {
        ADD_FAV_ITEM("addfavitem"),
        ADD_FAV_EVENT("addfavevent"),
        STOCK_LINK("stocklink"),
        VIEW_BEACON_CONTENT("viewbeaconcontent"),
        VIEW_AREA_CONTENT("viewareacontent"),
        VIEW_FIRST_HELP("viewfirsthelp"),
        VIEW_FIRST_SET_PROFILE("viewfirstsetprofile"),
        VIEW_HOME("viewhome"),
        VIEW_SEARCH_ITEMS("viewsearchitems"),
        VIEW_SEARCH_RESULT_LIST("viewsearchresultlist"),
        VIEW_PRODUCT_INFO("viewproductinfo"),
        VIEW_AUDITION("viewaudition"),
        VIEW_EVENT_LIST("vieweventlist"),
        VIEW_MYPAGE("viewmypage"),
        VIEW_COUPON_LIST("viewcouponlist"),
        VIEW_COUPON_DETAIL("viewcoupondetail"),
        VIEW_FAV_ITEM("viewfavitem"),
        VIEW_FAV_EVENT("viewfavevent"),
        VIEW_SET_PROFILE("viewsetprofile"),
        VIEW_SITE_LIST("viewsitelist"),
        VIEW_HELP("viewhelp"),
        VIEW_POLICY("viewpolicy"),
        OPEN_BROWSER("openbrowser"),
        UNKNOWN("unknown");

        private static final Map<String, UrlCommand> stringToEnum = new HashMap<>();
        static {
            // Built once when the enum loads; lookups match the command name exactly, including
            // case.
            for (UrlCommand command : values()) {
                stringToEnum.put(command.commandName, command);
            }
        }

        static UrlCommand fromName(String name) {
            // Any name that is not registered, including a misspelling, becomes UNKNOWN, which the
            // switch hands to the default loading path.
            return stringToEnum.containsKey(name) ? stringToEnum.get(name) : UNKNOWN;
        }

        final String commandName;

        UrlCommand(String commandName) {
            this.commandName = commandName;
        }
    }

    private final ImageView headerImage;

    private final ImageView defaultBackButton;

    private final ImageView backButton;

    private final HMVWebView webView;

    private final ProgressBar progressBar;

    private final Context context;

    private final ViewGroup rootView;

    /*
     * ヘッダバーと HMVWebView を含むレイアウトを受け取り、
     * その中の各ビューを取得する。
     */
    public HmvWebViewClient(ViewGroup rootView, Context context) {
        this.rootView = rootView;

        this.headerImage = ButterKnife.findById(rootView, R.id.headerImage);

        this.defaultBackButton = ButterKnife.findById(rootView, R.id.defaultBackButton);

        this.backButton = ButterKnife.findById(rootView, R.id.backButton);

        this.webView = ButterKnife.findById(rootView, R.id.webview);
        // If the package lookup fails, the version stays empty and the agent still ends with "
        // Hmvapp/" followed by nothing.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        // Appends " Hmvapp/" and the version to the platform's default agent string; requests made
        // after this line carry the extended agent.
        this.webView.getSettings().setUserAgentString(
                this.webView.getSettings().getUserAgentString() + " Hmvapp/" + versionName
        );

        this.progressBar = ButterKnife.findById(rootView, R.id.progressBar);

        this.context = context;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        // The beacon timer is restarted with each new page URL, using the view held in the field
        // rather than the callback argument.
        this.webView.startBeaconTimer(url);
        this.progressBar.setVisibility(View.VISIBLE);
        // Cleared at each start so that an error on an earlier page does not hide the new one.
        pageErrored = false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only this callback marks the page as failed; HTTP status errors below are reported but
        // do not hide the view.
        pageErrored = true;
        if (this.errorListener != null) {
            this.errorListener.onError(errorCode);
        }
    }

    /**
     * HTTP errors (e.g. 404) of the page itself reach the listener as their status code.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Failures of subresources, such as a missing image, are filtered out, so only a failing
        // main page reaches the listener.
        if (request.isForMainFrame() && this.errorListener != null) {
            this.errorListener.onError(errorResponse.getStatusCode());
        }
    }

    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        this.progressBar.setVisibility(View.GONE);
        // The progress bar goes away in both cases; a page that reported a network error is hidden
        // instead of being shown.
        if (pageErrored) {
            this.webView.setVisibility(View.GONE);
        } else {
            this.webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        // With history enabled, exactly one of the two back buttons is set to show: the arrow when
        // the view can go back, the default button otherwise. Only the fields change here; the
        // views are updated in onLoadResource.
        if (webView != null && historyEnabled) {
            if (webView.canGoBack()) {
                this.backVisibility = View.VISIBLE;
                this.defaultBackVisibility = View.GONE;
            } else {
                this.backVisibility = View.GONE;
                this.defaultBackVisibility = View.VISIBLE;
            }
        }
        super.doUpdateVisitedHistory(webView, url, isReload);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // The default button is updated even with history disabled, using whatever value
        // defaultBackVisibility last held.
        if (this.historyEnabled) {
            this.backButton.setVisibility(this.backVisibility);
        }
        this.defaultBackButton.setVisibility(this.defaultBackVisibility);

        super.onLoadResource(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Any URL whose text starts with "hmv" is checked for a command; everything else falls
        // through to the default behaviour at the end.
        if (url != null && url.startsWith("hmv")) {

            // hmv:command で判別。文字列分割の結果はコマンドごとに異なる。
            String[] params = url.split(":");

            // コマンド名がない場合は通常の読み込みを行う。
            if (params.length >= 2) {
                // For "hmv:addfavitem:ABC" the split gives ["hmv", "addfavitem", "ABC"], so index
                // 1 is the command and the later indexes are its arguments.
                String command = params[1];

                switch (UrlCommand.fromName(command)) {
                    case ADD_FAV_ITEM:
                        long favItemCount = FavProduct.count();

                        // At 50 or more saved products nothing is saved and a limit dialog is
                        // shown instead; the URL is still consumed.
                        if (favItemCount >= 50) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                            builder.setTitle(webView.getContext().getString(R.string.favItemMaxRegistTitle));
                            builder.setMessage(webView.getContext().getString(R.string.favItemMaxRegistMessage));
                            builder.setPositiveButton(webView.getContext().getString(R.string.alertDialogPositiveButtonCaption), null);
                            builder.show();
                        } else {
                            // The registration animation plays before the duplicate check, so
                            // tapping an already saved SKU animates but saves nothing.
                            Animation anim = AnimationUtils.loadAnimation(webView.getContext(), R.anim.fade_inout);
                            this.rootView.findViewById(R.id.favItemRegist).startAnimation(anim);
                            // Requires a third segment that holds the SKU.
                            String sku = params[2];
                            if (!FavProduct.existsBySku(sku)) {
                                FavProduct product = new FavProduct();
                                product.sku = sku;
                                product.registDate = DateFormatUtil.format(new Date());
                                product.save();

                                // Counted again after saving. Going from 44 to 45 items shows the
                                // warning, and so does each further new save until a count of 50
                                // blocks saving above.
                                if (FavProduct.count() >= 45) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                                    builder.setTitle(webView.getContext().getString(R.string.favItemWarningTitle));
                                    builder.setMessage(webView.getContext().getString(R.string.favItemWarningMessage));
                                    builder.setPositiveButton(webView.getContext().getString(R.string.alertDialogPositiveButtonCaption), null);
                                    builder.show();
                                }
                            }
                        }
                        return true;
                    case ADD_FAV_EVENT:
                        // As with products, the animation runs even when the event is already
                        // stored.
                        Animation anim = AnimationUtils.loadAnimation(webView.getContext(), R.anim.fade_inout);
                        ButterKnife.findById(this.rootView, R.id.favEventRegist).startAnimation(anim);
                        String seq = params[2];
                        if (!FavEvent.existsBySeq(seq)) {
                            // The event date, the fourth segment, is read only for a new event.
                            String eventDate = params[3];
                            FavEvent favEvent = new FavEvent();
                            favEvent.seq = seq;
                            favEvent.eventDate = eventDate;
                            favEvent.save();
                        }
                        return true;
                    case STOCK_LINK:
                        // Expects "hmv:stocklink:<sku>:<status code>:<alignment>"; the status code
                        // is turned into an OrderStatus below.
                        String sku = params[2];
                        String stockStatus = params[3];
                        String alignment = params[4];

                        switch (OrderStatus.fromCode(stockStatus)) {
                            case RESERVE:
                                AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
                                builder.setTitle(webView.getContext().getString(R.string.reserveTitle));
                                // Reserve status offers to open the product's stock page in an
                                // external app through UrlOpenListener.
                                builder.setPositiveButton(webView.getContext().getString(R.string.openBrowserButtonCaption), new UrlOpenListener(buildStockUrl(webView, sku), webView));
                                builder.setNegativeButton(webView.getContext().getString(R.string.alertDialogButtonCaptionCancel), null);
                                builder.show();
                                break;
                            case LAY_AWAY:
                            case BACK_ORDER:
                                showStockConfirmDialog(webView, sku);
                                break;
                            case BLANK:
                                // A BLANK status with alignment "0" gets the same confirm dialog
                                // as backorders. Any other alignment switches the header image and
                                // loads the shelf page in this same view, with the SKU and the
                                // stored siteId as query parameters.
                                if (StringUtils.equals(alignment, "0")) {
                                    showStockConfirmDialog(webView, sku);
                                } else {
                                    this.headerImage.setImageResource(R.drawable.map_header);
                                    webView.loadUrl(webView.getContext().getString(R.string.urlShelfInfo) +
                                            "?sku=" + sku + "&siteid=" + HMVAppConfig.findOrCreateByKey("siteId").value
                                    );
                                }
                                break;
                            // Other statuses do nothing, yet the URL is still consumed by the
                            // return below.
                            default:
                                break;
                        }
                        return true;
                    case VIEW_BEACON_CONTENT:
                        openActivity(BeaconContentsActivity.class);
                        return true;
                    case VIEW_AREA_CONTENT:
                        openActivity(PushAreaActivity.class);
                        return true;
                    case VIEW_FIRST_HELP:
                        openActivity(FirstHelpActivity.class);
                        return true;
                    case VIEW_FIRST_SET_PROFILE:
                        openActivity(FirstProfileActivity.class);
                        return true;
                    case VIEW_HOME:
                        openMainScreen(MainActivity.IntentAction.GO_HOME);
                        return true;
                    case VIEW_SEARCH_ITEMS:
                        openMainScreen(MainActivity.IntentAction.GO_SEARCH_INPUT);
                        return true;
                    case VIEW_SEARCH_RESULT_LIST:
                        openMainScreen(MainActivity.IntentAction.GO_SEARCH);
                        return true;
                    case VIEW_PRODUCT_INFO:
                        // The third segment is passed to ProductDetailActivity.createExtras as the
                        // product argument.
                        Intent intent = new Intent(this.context, ProductDetailActivity.class);
                        intent.putExtras(ProductDetailActivity.createExtras(params[2]));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent);
                        return true;
                    case VIEW_AUDITION:
                        openMainScreen(MainActivity.IntentAction.GO_AUDITION);
                        return true;
                    case VIEW_EVENT_LIST:
                        openMainScreen(MainActivity.IntentAction.GO_EVENT_LIST);
                        return true;
                    case VIEW_MYPAGE:
                        openMainScreen(MainActivity.IntentAction.GO_MYPAGE);
                        return true;
                    case VIEW_COUPON_LIST:
                        openMainScreen(MainActivity.IntentAction.GO_COUPON_LIST);
                        return true;
                    case VIEW_COUPON_DETAIL:
                        // The third segment is forwarded under the COUPON key;
                        // openMainScreenWithExtras stores it as a string extra.
                        Map<MainActivity.ExtraKey, String> extras = new HashMap<>();
                        extras.put(MainActivity.ExtraKey.COUPON, params[2]);
                        openMainScreenWithExtras(MainActivity.IntentAction.GO_COUPON_DETAIL, extras);
                        return true;
                    case VIEW_FAV_ITEM:
                        openMainScreen(MainActivity.IntentAction.GO_FAV_PRODUCT_LIST);
                        return true;
                    case VIEW_FAV_EVENT:
                        openMainScreen(MainActivity.IntentAction.GO_FAV_EVENT_LIST);
                        return true;
                    case VIEW_SET_PROFILE:
                        openMainScreen(MainActivity.IntentAction.GO_PROFILE);
                        return true;
                    case VIEW_SITE_LIST:
                        openMainScreen(MainActivity.IntentAction.GO_SHOP_LIST);
                        return true;
                    case VIEW_HELP:
                        openMainScreen(MainActivity.IntentAction.GO_HELP);
                        return true;
                    case VIEW_POLICY:
                        openMainScreen(MainActivity.IntentAction.GO_POLICY);
                        return true;
                    case OPEN_BROWSER:
                        // Rejoins every segment after the command because the target URL itself
                        // contains colons; "hmv:openbrowser:a:b" yields "a:b".
                        String confirmUrl = StringUtils.join(Arrays.copyOfRange(params, 2, params.length), ":");
                        AlertDialog.Builder confirmUrlAlertBuilder = new AlertDialog.Builder(webView.getContext());
                        confirmUrlAlertBuilder.setTitle(webView.getContext().getString(R.string.confirmTitle));
                        confirmUrlAlertBuilder.setMessage(webView.getContext().getString(R.string.openBrowserMsg));
                        confirmUrlAlertBuilder.setPositiveButton(webView.getContext().getString(R.string.openBrowserButtonCaption), new UrlOpenListener(confirmUrl, webView));
                        confirmUrlAlertBuilder.setNegativeButton(R.string.alertDialogButtonCaptionCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling acts like pressing the default back button, but only
                                // when a listener is attached to it.
                                if (HmvWebViewClient.this.defaultBackButton.hasOnClickListeners()) {
                                    HmvWebViewClient.this.defaultBackButton.callOnClick();
                                }
                            }
                        });
                        confirmUrlAlertBuilder.show();
                        return true;
                    default:
                        break;
                }
            }
        }
        // Reached for non-hmv URLs, for URLs with no command segment, and for UNKNOWN commands.
        return super.shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Dialog button handler that hands its URL to whatever app handles ACTION_VIEW for it, then
     * closes the dialog.
     */
    private static class UrlOpenListener implements DialogInterface.OnClickListener {

        private final String url;

        private final WebView webView;

        public UrlOpenListener(String url, WebView webView) {
            this.url = url;
            this.webView = webView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Uri uri = Uri.parse(this.url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets the activity start succeed from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            webView.getContext().startActivity(intent);
            dialog.dismiss();
        }
    }

    private void openMainScreenWithExtras(MainActivity.IntentAction action, Map<MainActivity.ExtraKey, String> extras) {
        Intent intent = new Intent(this.context, MainActivity.class);
        // The action enum travels as a serializable extra, keyed by the string form of
        // ExtraKey.ACTION.
        intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), action);
        if (extras != null) {
            for (Map.Entry<MainActivity.ExtraKey, String> entry : extras.entrySet()) {
                // Each extra is keyed by its ExtraKey's toString() and carried as a plain string
                // value.
                intent.putExtra(entry.getKey().toString(), entry.getValue().toString());
            }
        }
        // Set on every start here and in openActivity, because the context passed to the
        // constructor need not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    private void openMainScreen(MainActivity.IntentAction action) {
        this.openMainScreenWithExtras(action, null);
    }

    private void openActivity(Class<? extends Activity> klass) {
        Intent intent = new Intent(this.context, klass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    private void showStockConfirmDialog(WebView webView, String sku) {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle(webView.getContext().getString(R.string.confirmStockTitle));
        builder.setMessage(webView.getContext().getString(R.string.confirmStockMessage));
        builder.setPositiveButton(webView.getContext().getString(R.string.openBrowserButtonCaption), new UrlOpenListener(buildStockUrl(webView, sku), webView));
        builder.setNegativeButton(webView.getContext().getString(R.string.alertDialogButtonCaptionCancel), null);
        builder.show();
    }
    /**
     * The SKU is appended directly to the stock URL resource, with no separator or encoding.
     */
    private String buildStockUrl(View view, String sku) {
        return view.getContext().getString(R.string.urlProductItemStock) + sku;
    }

    /**
     * Stops syncing the back buttons with history; it applies to history updates that come after
     * the call.
     */
    public void disableHistory() {
        this.historyEnabled = false;
    }

    /**
     * Receives either a WebViewClient error code from onReceivedError or an HTTP status code from
     * onReceivedHttpError through the same method, so the two kinds of code share one int.
     */
    public static interface ErrorListener {
        void onError(int errorCode);
    }

}
