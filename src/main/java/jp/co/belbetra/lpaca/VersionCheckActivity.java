/*
 * Tells the user about an update and offers two buttons. Update opens the store page for this app
 * with an ACTION_VIEW Intent and then closes the screen; Later only closes the screen.
 */
package jp.co.belbetra.lpaca;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

/**
 * 新しいバージョンがあることを知らせ、ストアのページを開く
 */
public class VersionCheckActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_check);

        ButterKnife.findById(this, R.id.updateButton).setOnClickListener(v -> {
            // The package name is appended straight onto the resource string, so that string must
            // end where the package name belongs in the store address.
            Uri uri = Uri.parse(getString(R.string.urlAppStore) + getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            finish();
        });
        ButterKnife.findById(this, R.id.laterButton).setOnClickListener(v -> finish());
    }
}
