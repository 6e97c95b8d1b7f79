/*
 * Shows the bundled license page from app assets in a WebView under a titled header. Both the
 * header back button and the system back key open MainActivity with the my-page action and finish
 * this activity, without checking WebView history.
 */
package jp.co.belbetra.lpaca;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;

public class LicenseActivity extends AppCompatActivity {
    private HeaderBar headerBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_webview);
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.webview_layout);
        HMVWebView hmvWebView = ButterKnife.findById(viewGroup, R.id.webview);

        HmvWebViewClient webViewClient = new HmvWebViewClient(viewGroup, this);
        hmvWebView.setWebViewClient(webViewClient);
        // Loaded from the APK's assets folder, so no network is needed.
        hmvWebView.loadUrl("file:///android_asset/license.html");

        this.headerBar = new HeaderBar(viewGroup, R.id.webview_header);
        this.headerBar.setTitle("ライセンス");
        this.headerBar.setHeaderImage(R.drawable.header_blank);
        this.headerBar.setBackButtonImage(R.drawable.back);
        this.headerBar.setBackButtonVisibility(View.VISIBLE);
        this.headerBar.setBackButtonClickListener(view -> {
            Intent intent = new Intent(LicenseActivity.this, MainActivity.class);
            intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_MYPAGE);
            startActivity(intent);
            finish();
        });
        this.headerBar.applyHeader();
    }

    @Override
    public void onBackPressed() {
        // Sends system back through the header handler, so it also returns to the my page.
        if (this.headerBar != null) this.headerBar.clickBackButton();
    }
}
