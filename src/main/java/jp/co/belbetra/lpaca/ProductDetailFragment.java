/*
 * Shows one product page in a WebView, for a SKU passed through newInstance's argument Bundle.
 * onCreateView builds the page URL, sets up the WebView and its client, and wires the header back
 * button. That button steps back through the WebView's history and, once none is left, sends
 * GO_SEARCH to MainActivity. The header and webView fields are set only in onCreateView, and
 * onResume, onStop and handleBack all use them, so the view must exist first. The WebView and its
 * beacon timer are resumed in onResume and paused in onStop.
 */
package jp.co.belbetra.lpaca;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;

/**
 * 検索結果から開く商品詳細ページ（fragment_area 内）。ProductDetailActivity と同じページを読み込む
 */
public class ProductDetailFragment extends Fragment implements MainActivity.BackHandler {
    private HeaderBar header;
    private HMVWebView webView;

    /**
     * The SKU is kept in the arguments Bundle under "sku", the key onCreateView reads back.
     */
    public static ProductDetailFragment newInstance(String sku) {
        ProductDetailFragment fragment = new ProductDetailFragment();
        Bundle args = new Bundle();
        args.putString("sku", sku);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.layout_webview, container, false);

        // The string resource is followed by the query, e.g. SKU "123" gives
        // "<urlProductDetail>?sku=123&siteid=<siteId value>", with the siteId value taken from
        // HMVAppConfig.
        String url = getString(R.string.urlProductDetail) + "?sku=" + getArguments().getString("sku")
                + "&siteid=" + HMVAppConfig.findOrCreateByKey("siteId").value;
        webView = ButterKnife.findById(view, R.id.webview);
        HmvWebViewClient webViewClient = new HmvWebViewClient(view, getActivity());
        // disableHistory is called on the client before it is attached, so it applies from the
        // first page load.
        webViewClient.disableHistory();
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        // LOAD_NO_CACHE makes every visit fetch the page from the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(url);

        header = new HeaderBar(view, R.id.webview_header);
        header.setHeaderImage(R.drawable.detail_header);
        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonVisibility(View.VISIBLE);
        // The lambda reads the webView field at click time, so it uses whatever page history
        // exists when the button is pressed.
        header.setBackButtonClickListener(v -> {
            // 戻る履歴がなければ検索結果に戻る
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_SEARCH);
                startActivity(intent);
            }
        });
        header.applyHeader();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // The beacon timer is restarted on every resume with the URL the WebView is showing at
        // that moment.
        webView.startBeaconTimer(webView.getUrl());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onResume: the WebView is paused and its beacon timer invalidated whenever the
        // fragment stops, so the next resume starts a new timer.
        webView.onPause();
        webView.invalidateBeaconTimer();
    }

    @Override
    public void handleBack() {
        // Routing the back key through the header button gives it the same history-then-search
        // behaviour.
        header.clickBackButton();
    }
}
