/*
 * A SurfaceView that connects a given Camera to its own surface. It registers itself as its
 * holder's callback, and when the surface is created it sets the preview display, installs the
 * preview callback, starts the preview and asks for one autofocus. An exception from any of these
 * steps is printed and dropped, so the view stays blank. The view never opens or releases the
 * camera; that belongs to the caller.
 */
package jp.co.belbetra.lpaca.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * カメラのプレビュー画面。表示したフレームをプレビューコールバックに渡し、自動フォーカスを始める
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        // Registering in the constructor means surfaceCreated runs once the surface exists, which
        // setPreviewDisplay needs.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // autoFocus is only valid while the preview is running, hence it comes after
            // startPreview; it is requested once here, so any further focusing has to come from
            // the callback.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Size and format changes are ignored, so the preview is not restarted when the surface
     * changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * カメラの解放は ScannerActivity が行う
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
