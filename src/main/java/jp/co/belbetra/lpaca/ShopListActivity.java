/*
 * Shows the store list page in an in-app web view. It loads the urlStoreList string resource with
 * the stored siteId as a query parameter and JavaScript enabled. The header button and hardware
 * back share one listener: it steps back through web history and, when no history is left, opens
 * MainActivity on My Page and finishes.
 */
package jp.co.belbetra.lpaca;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;

public class ShopListActivity extends AppCompatActivity {
    private HeaderBar header;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);

        String urlStoreList = getString(R.string.urlStoreList);
        String siteId = HMVAppConfig.findOrCreateByKey("siteId").value;
        ViewGroup container = (ViewGroup)findViewById(R.id.webview_layout);
        // The view is declared final so the back listener below can read it. It is looked up
        // inside container, the same view group the header bar is built from.
        final HMVWebView webView = ButterKnife.findById(container, R.id.webview);
        HmvWebViewClient webViewClient = new HmvWebViewClient(container, this);
        webViewClient.disableHistory();
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        // For a siteId of 10, the URL is the urlStoreList value followed by ?siteid=10, with no
        // encoding. No cache mode is set here, so the WebView's default caching applies.
        webView.loadUrl(urlStoreList+"?siteid="+siteId);
        header = new HeaderBar(container, R.id.webview_header);
        header.setHeaderImage(R.drawable.shop_header);
        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonVisibility(View.VISIBLE);
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) { //戻る履歴があるなら戻る
                    webView.goBack();
                } else {
                    Intent intent = new Intent(ShopListActivity.this, MainActivity.class);
                    // When no web history is left, the listener opens My Page in MainActivity
                    // instead of only finishing this screen.
                    intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
                    startActivity(intent);
                    finish();
                }
            }
        });
        header.applyHeader();
    }

    @Override
    public void onBackPressed() {
        // Hardware back runs the header listener, so it steps back through web history before
        // leaving.
        if (header != null)
            header.clickBackButton();//ヘッダーバーの戻るボタンIDからクリックイベントを呼び出す
    }
}
