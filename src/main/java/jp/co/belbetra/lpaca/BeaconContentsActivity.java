/*
 * Shows beacon-linked web content in a WebView under a header bar. onCreate needs both the URL and
 * TITLE extras to build anything; if either is missing, nothing is configured and webView stays
 * null. onStop, onRestart and onBackPressed all guard against that null. The header's default back
 * action advances the DialogQueue and returns to MainActivity with GO_HOME. A hidden back button
 * steps through web history.
 */
package jp.co.belbetra.lpaca;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import butterknife.ButterKnife;

import java.util.HashMap;
import java.util.Map;

import jp.co.belbetra.lpaca.dialog.DialogQueue;
import jp.co.belbetra.lpaca.ui_model.HMVWebView;
import jp.co.belbetra.lpaca.ui_model.HeaderBar;
import jp.co.belbetra.lpaca.ui_model.HmvWebViewClient;

/**
 *
 * ビーコンコンテンツ表示Activity
 *
 */
public class BeaconContentsActivity extends AppCompatActivity {
    /**
     * Null until onCreate finds both extras, so every later use checks it first.
     */
    private HMVWebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_webview);

        Map<BeaconExtra, String> extras = this.parseExtras(getIntent());

        if(extras != null) {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(extras.get(BeaconExtra.URL));

            ViewGroup rootLayout = ButterKnife.findById(this, R.id.webview_layout);
            webView = ButterKnife.findById(this, R.id.webview);
            HmvWebViewClient hmvWebViewClient = new HmvWebViewClient(rootLayout, getApplicationContext());
            webView.setWebViewClient(hmvWebViewClient);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webView.loadUrl(urlBuilder.toString());
            hmvWebViewClient.shouldOverrideUrlLoading(webView, urlBuilder.toString());

            HeaderBar header = new HeaderBar(this, R.id.webview_header);
            // The title extra is parsed as HTML, so tags and entities in it are rendered rather
            // than shown as text.
            header.setTitle(Html.fromHtml(extras.get(BeaconExtra.TITLE)));
            header.setHeaderImage(R.drawable.header_blank);
            header.setDefaultBackIcon();
            header.setDefaultBackClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Lets the shared dialog queue show its next entry before leaving this screen,
                    // as the other exits here also do.
                    DialogQueue.getInstance(BeaconContentsActivity.this).showNext();
                    // TOPに戻る
                    Intent intent = new Intent(BeaconContentsActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Home is opened as a new task and this screen then finishes, so it is not
                    // left underneath.
                    startActivity(intent);
                    finish();
                }
            });

            header.setBackButtonImage(R.drawable.back);
            header.setBackButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
            // INVISIBLE hides the button but keeps its space in the layout, so its history
            // listener cannot be reached while it stays hidden.
            header.setBackButtonVisibility(View.INVISIBLE);

            header.applyHeader();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 音声を停止
        if(webView != null) {
            // Pauses only the first audio element found by querySelector. On a page with no audio,
            // the script fails inside the page without affecting the activity.
            webView.loadUrl("javascript:document.querySelector('audio').pause();");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(webView != null) {
            // Coming back from the stopped state reloads the page, so content paused in onStop
            // starts afresh.
            webView.reload();
        }
    }

    /**
     * Returns a map with every BeaconExtra value, or null if the intent is null or any extra is
     * missing. For example, an intent with URL but no TITLE gives null, and the URL already put is
     * discarded.
     */
    private Map<BeaconExtra, String> parseExtras(Intent intent) {
        Map<BeaconExtra, String> extraMap = null;

        if(intent != null) {
            extraMap = new HashMap<BeaconExtra, String>();

            for(BeaconExtra key : BeaconExtra.values()) {
                String val = intent.getStringExtra(key.toString());
                if(val == null) {
                    extraMap = null;
                    break;
                }
                extraMap.put(key, val);
            }
        }

        return extraMap;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        DialogQueue dialogQueue = DialogQueue.getInstance(this);
        dialogQueue.showNext();

    }

    @Override
    public void onBackPressed() {
        // System back walks the web history first and only leaves the screen when there is none.
        if(webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * The constant names also serve as the intent extra keys through toString(), so renaming one
     * changes the key senders must use.
     */
    public enum BeaconExtra {
        URL,
        TITLE
    }

}
