/*
 * Drives the barcode path from end to end under Robolectric. A click on the keyword screen's scan
 * button must start ScannerActivity for a result. The scanner's camera preview is fed a blank
 * frame and then one with a drawn EAN-13 code. The returned digits are handed back to
 * MainActivity, which must put them in the search box and send them to the search endpoint. A
 * second test swaps in a Camera shadow whose open() throws and checks that the scanner still
 * starts, with no preview view added.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import jp.co.belbetra.lpaca.camera.CameraPreview;
import standin.StandIns;

import static jp.co.belbetra.lpaca.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the keyword screen's scan button → ScannerActivity decodes a camera frame → the code is searched. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The same digits are encoded into the frame and then expected back in the result extra, in
     * the search box and in a posted search keyword.
     */
    private static final String CODE = "4901234567894";

    /** A camera frame (NV21: the Y800 luminance plane, then chroma) showing the EAN-13 barcode. */
    private static byte[] frame(int width, int height) throws Exception {
        // The bars are asked for at half the frame width and a third of its height, so the code
        // sits inside the frame with white margins. For a 640x480 preview the request is 320x160,
        // and the writer may return a wider matrix if the symbol needs it.
        BitMatrix bars = new MultiFormatWriter().encode(CODE, BarcodeFormat.EAN_13, width / 2, height / 3);
        // NV21 holds width*height luminance bytes followed by half as many interleaved chroma
        // bytes, so 640x480 needs 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // The luminance plane starts all white, and the chroma half is then set to 0x80, the
        // neutral value, so the frame carries no colour.
        Arrays.fill(data, (byte) 0xff);
        Arrays.fill(data, width * height, data.length, (byte) 0x80);
        // Centres the matrix: a 640-wide frame with a 320-wide matrix gives left = 160.
        int left = (width - bars.getWidth()) / 2, top = (height - bars.getHeight()) / 2;
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, y)) data[(top + y) * width + left + x] = 0x10;
        return data;
    }

    @Test
    public void scannedBarcodeBecomesTheSearchKeyword() throws Exception {
        // setup() runs create, start, resume and visible, so the tab host exists before the tab
        // click.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((TabHost) main.findViewById(R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(MainActivity.MainTab.SEARCH.ordinal()).performClick();
        // Idling lets the tab switch put its fragment into fragment_area before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment keywordScreen = main.getFragmentManager().findFragmentById(R.id.fragment_area);
        // Starts recorded during launch are dropped, so the next start-for-result read comes from
        // the scan button.
        shadowOf(main).clearNextStartedActivities();
        keywordScreen.getView().findViewById(R.id.scanButton).performClick();
        // The button must start an activity for a result, and the component checked next must be
        // ScannerActivity.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), request.intent.getComponent().getClassName());

        // the scanner opens the camera in onResume; its preview hands frames to the decoder once the surface exists
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, request.intent).setup().get();
        // The preview is the first child of the cameraPreview container; the second test shows the
        // container stays empty when the camera fails to open.
        CameraPreview preview = (CameraPreview) ((ViewGroup) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
        // Robolectric does not create the surface by itself, so surfaceCreated is called by hand
        // on every registered callback.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // The opened camera is read from the scanner's field named camera, to reach its shadow.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        // Frames must be built for the preview size the camera reports, since the NV21 length
        // depends on it.
        Camera.Size size = camera.getParameters().getPreviewSize();

        // An all-0x80 frame is flat grey in luminance too, so it holds no code and the scanner
        // must keep running.
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(blank, (byte) 0x80);
        shadowCamera.invokePreviewCallback(blank);
        assertTrue("nothing in the frame: goes on", !scanner.isFinishing());

        // The barcode frame must make the scanner finish with RESULT_OK and the digits in
        // key.scanResult.
        shadowCamera.invokePreviewCallback(frame(size.width, size.height));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(CODE, result.getStringExtra("key.scanResult"));

        // back in the keyword screen the code is searched
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // The keyword screen passes the code on as an intent to MainActivity; deliverToMain
        // delivers it as a singleTask launch would.
        SearchTest.deliverToMain(controller);
        assertEquals(CODE, ((EditText) main.findViewById(R.id.searchText)).getText().toString());
        // idleUntil waits up to 15 s for the search answer; this code finds no rows, so the
        // nothing-found message shows.
        assertTrue(idleUntil(() -> main.findViewById(R.id.resultNothingMessage).getVisibility() == View.VISIBLE));
        boolean sent = false;
        // A single recorded search request whose keyword equals the code is enough; |= keeps the
        // match once found.
        for (JsonNode body : StandIns.requests("/appapi/getSearchResultList")) sent |= CODE.equals(body.path("keyword").asText());
        assertTrue(sent);
    }

    /** A camera that another app holds: opening it throws, as it does on a device. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        /**
         * Replaces the static Camera.open() in tests configured with this shadow, so opening fails
         * the way it does on a device.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraHeldElsewhereLeavesTheScreenOpenWithoutPreview() {
        // setup() must complete even though opening the camera throws.
        ActivityController<ScannerActivity> controller = Robolectric.buildActivity(ScannerActivity.class).setup();
        // No CameraPreview is added when the camera could not be opened.
        assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.cameraPreview)).getChildCount());
        // Takes the activity through pause, stop and destroy to check that teardown also copes
        // with having no camera.
        controller.pause().stop().destroy();
    }
}
