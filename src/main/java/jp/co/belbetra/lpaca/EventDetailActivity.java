/*
 * Shows one event's detail page in a WebView. The URL is the base URL resource plus an eventno
 * query taken from the seq extra that buildArguments supplies. History is turned off on the web
 * client. Both the header back button and the system back key step back through the page first,
 * and at the start they reopen the favourite event list.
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

import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;

/**
 *
 * イベント詳細Activity
 *
 */
public class EventDetailActivity extends AppCompatActivity {

    private HeaderBar header;

    /**
     * The key "seq" must match the one onCreate reads.
     */
    public static Bundle buildArguments(String seq) {
        Bundle bundle = new Bundle();
        bundle.putString("seq", seq);
        return bundle;
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_webview);

        String seq = getIntent().getStringExtra("seq");

        String baseUrl = getString(R.string.urlEventDetail);
        // seq is appended as is, so "123" gives ?eventno=123. A missing extra turns into the text
        // null, giving ?eventno=null.
        baseUrl += "?eventno=" + seq;

        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.webview_layout);
        final HMVWebView webView = ButterKnife.findById(this, R.id.webview);
        HmvWebViewClient hmvWebViewClient = new HmvWebViewClient(rootLayout, this);
        hmvWebViewClient.disableHistory();
        webView.setWebViewClient(hmvWebViewClient);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webView.loadUrl(baseUrl);

        header = new HeaderBar(rootLayout, R.id.webview_header);
        header.setHeaderImage(R.drawable.event_header);

        header.setBackButtonImage(R.drawable.back);
        header.setBackButtonVisibility(View.VISIBLE);
        header.setBackButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes back through page history first; when there is none, it opens the favourite
                // event list afresh in place of the one below and closes this screen.
                if(webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    Intent intent = new Intent(EventDetailActivity.this, FavoriteEventListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });

        header.applyHeader();
    }

    @Override
    public void onBackPressed() {
        // Back always goes through the header action rather than simply finishing this screen.
        header.clickBackButton();
    }
}
