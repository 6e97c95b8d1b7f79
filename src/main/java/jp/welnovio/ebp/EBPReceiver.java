/*
 * Starts EBPService after the device finishes booting, but only when a device ID has already been
 * saved. onReceive logs every action it gets. For BOOT_COMPLETED it reads the ID from the EBP_SDK
 * shared preferences into the EBPSdkIFCommon singleton, so code in the same process sees it, and
 * starts the service when the ID is non-empty.
 */
package jp.welnovio.ebp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

/*
 * 	EBP起動用
 */
public class EBPReceiver extends WakefulBroadcastReceiver {

    /**
     * The no-argument constructor lets Android create the receiver from its manifest entry.
     */
    public EBPReceiver() {
    }

    // 開始
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // LOG
        writeLog(0, "onReceive = " + action, null);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // 端末保持DeviceID取得
            SharedPreferences prefs = context.getSharedPreferences(EBPSdkIFConst.EBP_NAME, Context.MODE_PRIVATE);
            // A missing key yields the empty default, which the check below treats as not
            // registered, so no service is started.
            EBPSdkIFCommon.getInstance().DeviceID = prefs.getString(EBPSdkIFConst.EBP_PREF_DEVICE_ID, "");

            // DeviceIDが初期化されたかどうか
            if (!TextUtils.isEmpty(EBPSdkIFCommon.getInstance().DeviceID)) {
                Intent ebpIntent = new Intent(context, EBPService.class);
                context.startService(ebpIntent);

                setResultCode(Activity.RESULT_OK);
            }
        }
    }

    /*
     *	プライベートメッソッド
     */
    // LOG記録(logLevel: 0=INFO, -1=ERROR)
    private void writeLog(int logLevel, String message, Exception exception) {
        // Same scheme as the other writeLog copies: 0 is info, or verbose with an exception; -1 is
        // error; other levels are dropped.
        if (logLevel == 0) {
            if (exception != null) {
                Log.v("EBPReceiver", message, exception);
            } else {
                Log.i("EBPReceiver", message);
            }
        } else if (logLevel == -1) {
            if (exception != null) {
                Log.e("EBPReceiver", exception.getLocalizedMessage(), exception);
            } else {
                Log.e("EBPReceiver", message);
            }
        }
    }
}
