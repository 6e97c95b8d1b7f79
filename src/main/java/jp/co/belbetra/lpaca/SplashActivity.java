/*
 * Shows a splash image, then after one second opens either the first-run help screen or
 * MainActivity, and finishes. The choice rests on the "first_boot" flag in the "shared"
 * preferences, which defaults to true; this class never writes it, so help is shown until false is
 * stored.
 */
package jp.co.belbetra.lpaca;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import butterknife.ButterKnife;

import jp.co.belbetra.lpaca.util.BitmapLoader;

/**
 * Splashアクティビティクラス.
 */
public class SplashActivity extends AppCompatActivity {
    private Handler handler;
    private Runnable launchTask;
    private ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        splashImage = ButterKnife.findById(this, R.id.splash);
        // The loaded bitmap stays on the view until onDestroy clears it.
        Bitmap bitmap = BitmapLoader.loadBitmap(getResources(), R.drawable.splash);
        splashImage.setImageBitmap(bitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new handler and task are created on each resume, so returning to the screen starts the
        // one-second delay again.
        handler = new Handler();
        launchTask = new LaunchTask();
        handler.postDelayed(launchTask, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The queued launch is removed only when the activity is finishing; on an ordinary pause
        // it stays queued.
        if (isFinishing()) {
            handler.removeCallbacks(launchTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashImage.setImageBitmap(null);
        splashImage.clearAnimation();
    }

    private class LaunchTask implements Runnable {
        @Override
        public void run() {
            // If the activity is already finishing, no next screen is opened.
            if (!isFinishing()) {
                SharedPreferences prefs = getSharedPreferences("shared", MODE_PRIVATE);
                boolean firstBoot = prefs.getBoolean("first_boot", true);
                if (firstBoot) {
                    // The splash finishes in both branches, so it is not left on the back stack
                    // behind the next screen.
                    Intent helpIntent = new Intent(getApplication(), FirstHelpActivity.class);
                    startActivity(helpIntent);
                    finish();
                } else {
                    Intent intent = new Intent(getApplication(), MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }
}
