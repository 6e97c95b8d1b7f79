/*
 * Shows an area notification's title and body beneath a header whose button leads to
 * MainActivity's home screen. The text comes from Intent extras named by ExtraKey, and each text
 * view is filled only when its string is not empty.
 */
package jp.co.belbetra.lpaca;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import jp.co.belbetra.lpaca.ui_model.HeaderBar;

import org.apache.commons.lang3.StringUtils;

/**
 * 現在のエリア情報をユーザに通知するための画面.
 */
public class PushAreaActivity extends AppCompatActivity {

    /**
     * Each constant's toString() is the extra key, so a sender puts the title under
     * ExtraKey.TITLE.toString().
     */
    public enum ExtraKey {
        TITLE, BODY
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_area);

        Intent intent = getIntent();
        String title, body;
        // A null Intent falls back to empty strings, which the isEmpty checks below treat the same
        // as missing extras.
        if (intent != null) {
            title = intent.getStringExtra(ExtraKey.TITLE.toString());
            body = intent.getStringExtra(ExtraKey.BODY.toString());
        } else {
            title = "";
            body = "";
        }

        // ヘッダー設定
        HeaderBar header = new HeaderBar(this, R.id.header);
        header.setHeaderImage(R.drawable.area_push_header);
        header.setBackButtonImage(R.drawable.home);
        header.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ホームへ遷移(メインへ)
                Intent intent = new Intent(PushAreaActivity.this, MainActivity.class);
                intent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_HOME);
                // Starts MainActivity with the GO_HOME action in a new task, then finishes, so
                // this screen does not stay on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        header.setBackButtonVisibility(View.VISIBLE);
        header.applyHeader();

        // プッシュメッセージ表示
        // Titile
        if (!StringUtils.isEmpty(title)) {
            // If the title is missing or empty, the layout's own text in this view is left as it
            // is.
            TextView pushTitle =  (TextView)findViewById(R.id.areaTitle);
            pushTitle.setText(title);
        }
        // Body
        if (!StringUtils.isEmpty(body)) {
            // Same as for the title: the body view is changed only when a non-empty body was
            // passed.
            TextView pushBody =  (TextView)findViewById(R.id.areaBody);
            pushBody.setText(body);
        }
    }
}
