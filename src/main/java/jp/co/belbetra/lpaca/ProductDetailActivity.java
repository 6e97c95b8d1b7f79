/*
 * Shows one product's detail page in an in-app web view. onCreate builds the URL from the
 * urlProductDetail string resource, the "sku" Intent extra and the stored siteId config value,
 * then loads it with JavaScript on and caching off. The header's back button and the hardware back
 * key share one listener: it steps back through web history and finishes the activity once no
 * history is left. onResume and onStop pair the web view's resume and pause with starting and
 * invalidating its beacon timer, so the timer runs only while the screen is in front.
 */
package jp.co.belbetra.lpaca;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;

public class ProductDetailActivity extends AppCompatActivity {
    private HeaderBar header;
    private HMVWebView webView;

    /**
     * Builds the extras bundle that callers attach to the launching Intent. The "sku" key must
     * match the key onCreate reads; for example, createExtras("123") leads to a URL ending in
     * ?sku=123&siteid= followed by the stored siteId.
     */
    public static Bundle createExtras(String sku){
        Bundle args = new Bundle();
        args.putString("sku", sku);
        return args;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);

        Intent intent = getIntent();
        String sku = intent.getStringExtra("sku");
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.urlProductDetail));
        sb.append("?");
        sb.append("sku=").append(sku);
        // The sku and siteId are appended as they are, with no URL encoding, so they must already
        // be safe to use in a query string.
        sb.append("&").append("siteid=").append(HMVAppConfig.findOrCreateByKey("siteId").value);
        Log.d("ProductDetailActivity", " URL: "+sb);
        ViewGroup container = (ViewGroup)findViewById(R.id.webview_layout);
        webView = ButterKnife.findById(this, R.id.webview);
        HmvWebViewClient webViewClient = new HmvWebViewClient(container, this);
        webViewClient.disableHistory();
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(sb.toString());
        header = new HeaderBar(container, R.id.webview_header);
        header.setHeaderImage(R.drawable.detail_header);
        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonVisibility(View.VISIBLE);
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) { //戻る履歴があるなら戻る
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        header.applyHeader();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // The beacon timer starts for whatever URL is current at resume time. After in-page
        // navigation, this can differ from the URL built in onCreate.
        webView.startBeaconTimer(webView.getUrl());
        Log.d(HMVWebView.class.getSimpleName(), getLocalClassName() + " onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.onPause();
        // Invalidating the timer here balances the start in onResume, so each return to the screen
        // starts exactly one timer.
        webView.invalidateBeaconTimer();
        Log.d(HMVWebView.class.getSimpleName(), getLocalClassName() + " onStop");
    }

    /**
     * Because hardware back goes through the header, it follows the same step-back-then-finish
     * logic as the on-screen button.
     */
    @Override
    public void onBackPressed() {
        header.clickBackButton();//ヘッダーバーの戻るボタンIDからクリックイベントを呼び出す
    }
}
