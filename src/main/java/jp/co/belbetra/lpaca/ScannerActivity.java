/*
 * Reads a barcode or QR code from the camera and returns its text to the caller. onResume opens
 * the camera, configures a ZBar ImageScanner and adds a CameraPreview, and onPause releases all of
 * them, so the camera is held only while the screen is in front. previewCallback scans each
 * preview frame, while autoFocusCallback and autoFocusRunnable retry focus one second after each
 * attempt through the handler. On the first frame with a result, the preview is stopped and the
 * text is returned with RESULT_OK.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import jp.co.belbetra.lpaca.camera.CameraPreview;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * バーコード・QR読み取りActivity.
 */
public class ScannerActivity extends Activity {

    private FrameLayout previewContainer;
    private CameraPreview preview; //!< カメラのプレビュー画面
    private Camera camera; //!< カメラオブジェクト
    private ImageScanner scanner; //!< バーコード・QRコードのスキャナー
    /**
     * Created once in onCreate, so stopPreview can always remove queued focus retries, even if the
     * camera failed to open.
     */
    private Handler handler;

    /** 自動フォーカス完了時のコールバック */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Re-arms focus one second after each attempt, whether or not it succeeded. This forms
            // a loop with autoFocusRunnable that lasts until stopPreview removes the queued post.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    /** カメラのプレビュー画面からコードを解析するコールバック */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The frame size is the current preview size. "Y800" is 8-bit greyscale, so the
            // scanner reads only the width × height luminance bytes at the start of the frame
            // data.
            Camera.Size size = camera.getParameters().getPreviewSize();

            // プレビュー画像からバーコード・QRコードを読み取る
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // scanImage returns the number of symbols found; 0 means this frame had none, and the
            // next frame is tried.
            int result = scanner.scanImage(barcode);

            // 何かしらのコードを読み取った場合
            if (result != 0) {
                // カメラとプレビュー画面を開放
                ScannerActivity.this.camera.setPreviewCallback(null);
                // The callback is cleared before the preview stops, so no further frame is scanned
                // after a hit and only one result is returned.
                ScannerActivity.this.camera.stopPreview();

                // 読み取った値を返して終了
                SymbolSet resultSet = scanner.getResults();
                String resultText = "";

                // Each pass overwrites resultText, so when a frame holds several symbols the last
                // one is returned.
                for (Symbol resultSymbol : resultSet) {
                    resultText = resultSymbol.getData();
                }

                returnResult(resultText);
            }
        }
    };

    /** 再度自動フォーカスを開始させるランナブル */
    private final Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Cancelling first clears any focus still in progress before a new one starts.
            camera.cancelAutoFocus();
            camera.autoFocus(autoFocusCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);

        previewContainer = findViewById(R.id.cameraPreview);
        handler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPreview();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPreview();
    }

    /**
     * カメラのプレビュー画面を表示.
     */
    private void startPreview() {
        camera = openCamera();
        // No camera (another app holds it): the screen stays empty until the next resume.
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        camera.setParameters(parameters);

        scanner = new ImageScanner();
        // Config symbol 0 applies the setting to every symbol type. A density of 3 on each axis
        // scans every third column and row.
        scanner.setConfig(0, Config.X_DENSITY, 3);
        scanner.setConfig(0, Config.Y_DENSITY, 3);

        preview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
        // CameraPreview receives both callbacks; stopPreview removes the view again, and a fresh
        // one is made on each resume.
        previewContainer.addView(preview);
    }

    /**
     * カメラのプレビュー画面を停止.
     */
    private void stopPreview() {
        // Queued focus retries are removed first, so none runs against a camera that is being
        // released and set to null.
        handler.removeCallbacks(autoFocusRunnable);

        // カメラ解放
        if (camera != null) {
            camera.cancelAutoFocus();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        // 画面解放
        if (preview != null) {
            previewContainer.removeView(preview);
            // Detaching the holder callback stops surface events from reaching a preview that is
            // being dropped.
            preview.getHolder().removeCallback(preview);
            preview = null;
        }
    }

    /**
     * カメラを開く.
     *
     * @return カメラオブジェクト
     */
    private Camera openCamera() {
        Camera camera = null;
        try {
            // Camera.open() opens the first back-facing camera. Any exception is printed and
            // turned into a null return, which startPreview checks.
            camera = Camera.open();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return camera;
    }

    /**
     * 読み取った結果のデータを返しActivityを終了する.
     *
     * @param text 読み取った結果の文字列
     */
    private void returnResult(String text) {
        Intent intent = new Intent();
        // The caller reads the scanned text from the "key.scanResult" extra of the result Intent.
        intent.putExtra("key.scanResult", text);
        setResult(RESULT_OK, intent);
        finish();
    }

}
