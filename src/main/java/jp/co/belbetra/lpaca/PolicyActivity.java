/*
 * Shows the terms page in a WebView, built like the help screen. The terms URL gets the stored
 * site id as a siteid query parameter, and JavaScript and zoom are on. Back steps through WebView
 * history before returning to MainActivity's my page, and the system back key uses the header
 * handler too.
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

public class PolicyActivity extends AppCompatActivity {
    private HeaderBar headerBar;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);
        String url = getString(R.string.urlTerms);
        String siteId = HMVAppConfig.findOrCreateByKey("siteId").value;

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.webview_layout);

        HMVWebView webView = ButterKnife.findById(viewGroup, R.id.webview);
        HmvWebViewClient webViewClient = new HmvWebViewClient(viewGroup, this);
        webViewClient.disableHistory();
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // An empty stored site id still yields the siteid parameter, just with no value.
        webView.loadUrl(url + "?siteid=" + siteId);

        this.headerBar = new HeaderBar(viewGroup, R.id.webview_header);
        this.headerBar.setHeaderImage(R.drawable.kiyaku_header);
        this.headerBar.setBackButtonImage(R.drawable.back);
        this.headerBar.setBackButtonVisibility(View.VISIBLE);
        this.headerBar.setBackButtonClickListener(view -> {
            // Back first steps through pages opened inside the WebView; only with no history left
            // does it leave for the my page.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
                startActivity(intent);
                finish();
            }
        });
        this.headerBar.applyHeader();
    }

    @Override
    public void onBackPressed() {
        // Routes the system back key to the header handler, so it follows the same
        // history-then-my-page order.
        if (this.headerBar != null) this.headerBar.clickBackButton();
    }
}
