/*
 * A started, unbound service that runs the SDK in the background; EBPReceiver starts it at boot.
 * Each onStartCommand turns on auto-init, beacon logging and GPS in the EBPSdkIFCommon singleton
 * and registers the CouponRepository singleton as the EBPSdkIF listener. It then starts automatic
 * scanning, requests the push area list, and asks to be restarted if the system kills it.
 * onDestroy stops scanning.
 */
package jp.welnovio.ebp;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import jp.co.belbetra.lpaca.CouponRepository;

/*
 * 	EBP起動用
 *
 */
public class EBPService extends Service {

    // Constructor
    public EBPService() {
    }

    @Override
    public void onCreate() {
    }

    /**
     * Runs on every startService call, so repeated starts repeat the whole setup.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // LOG
        writeLog(0, "onStartCommand", null);

        // EBPSdkIF 初期設定
        {
            // The flags are set before any of the EBPSdkIF calls below.
            EBPSdkIFCommon.getInstance().isAutoInit = true;
            EBPSdkIFCommon.getInstance().isBeaconLog = true;
            EBPSdkIFCommon.getInstance().isGPS = true;

            // The listener is registered before scanning starts and before the push area list is
            // requested.
            EBPSdkIF.getInstance(this).setListener(CouponRepository.getInstance(this));
            EBPSdkIF.getInstance(this).autoScanService();
            EBPSdkIF.getInstance(this).getPushAreaList();
        }

        // START_STICKY lets the system recreate the service after killing it and call
        // onStartCommand again with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;

    }

    @Override
    public void onDestroy() {
        // LOG
        writeLog(0, "onDestroy", null);

        // スキャン停止
        EBPSdkIF.getInstance(this).scanStop();
    }

    /*
     *	プライベートメッソッド
     */
    // LOG記録(logLevel: 0=INFO, -1=ERROR)
    private void writeLog(int logLevel, String message, Exception exception) {
        if (logLevel == 0) {
            if (exception != null) {
                Log.v("EBPService", message, exception);
            } else {
                Log.i("EBPService", message);
            }
        } else if (logLevel == -1) {
            if (exception != null) {
                Log.e("EBPService", exception.getLocalizedMessage(), exception);
            } else {
                Log.e("EBPService", message);
            }
        }
    }
}
