/*
 * Shows the terms of use in a web view and opens the profile screen when the agree button is
 * tapped. The terms URL comes from a string resource with the configured site id added as a siteid
 * query parameter, and the back key is ignored so it cannot close this screen.
 */
package jp.co.belbetra.lpaca;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;

/**
 * 利用規約を表示し、同意ボタンでプロフィール画面へ進むクラス
 */
public class FirstHelpActivity extends AppCompatActivity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_help);

        // 大枠のヘッダーを表示
        HeaderBar header = new HeaderBar(this, R.id.webview_header);
        header.setHeaderImage(R.drawable.header_main);
        // The back button is INVISIBLE rather than GONE, so it is hidden but still takes up its
        // space in the header.
        header.setBackButtonVisibility(View.INVISIBLE);
        header.applyHeader();

        // 利用規約の URL を文字列リソースから取得
        String url = getString(R.string.urlTerms);

        // SiteId を設定
        HMVAppConfig config = HMVAppConfig.findOrCreateByKey("siteId");
        String siteId = config.value;

        // Web View
        ViewGroup rootLayout = ButterKnife.findById(this, R.id.first_help_root);
        HMVWebView webView = ButterKnife.findById(this, R.id.webview);

        webView.setWebViewClient(new HmvWebViewClient(rootLayout, getApplicationContext()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // The site id read from the config is appended as the siteid query parameter of the terms
        // URL.
        webView.loadUrl(url + "?siteid=" + siteId);

        ImageView agreeButton = ButterKnife.findById(this, R.id.buttonAgree);

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so going back from the profile screen
                // returns to the terms.
                Intent intent = new Intent(getApplication(), FirstProfileActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Left empty so that the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
        // 何もしない
    }
}
