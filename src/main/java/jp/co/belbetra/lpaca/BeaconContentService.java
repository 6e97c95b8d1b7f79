/*
 * Clears a recorded store visit once the last beacon hit is more than ten minutes old. Each
 * handled intent reads the hit timestamp from the "shared" preferences. When the gap is long
 * enough, it deletes the "siteId" config entry and asks the beacon database helper to reset beacon
 * action status.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.welnovio.ebp.db.EbpBeaconDbHelper;

public class BeaconContentService extends IntentService {
    private static final String TAG = BeaconContentService.class.getSimpleName();

    public BeaconContentService(String name) {
        super(name);
    }

    public BeaconContentService() {
        super(BeaconContentService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences pref = getSharedPreferences("shared", Activity.MODE_PRIVATE);

        // A missing timestamp reads as 0, so the elapsed time becomes the whole current epoch time
        // and the clear always runs.
        long hitMillis = pref.getLong("beacon_hit_millis", 0);
        long elapsedMillis = System.currentTimeMillis() - hitMillis;

        // 10 * 60 * 1000 = 600000 ms, and the test is strict, so a gap of exactly ten minutes does
        // not clear anything.
        if (elapsedMillis > 10 * 60 * 1000) {  // 10 minutes

            // 店舗滞在中ビーコンの削除
            HMVAppConfig appConfig = HMVAppConfig.findOrCreateByKey("siteId");
            appConfig.delete();
            // ビーコンアクションの状態をクリア
            EbpBeaconDbHelper dbHelper = EbpBeaconDbHelper.getInstance(this);
            dbHelper.resetAllBeaconActionStatus(this);

        }

    }

}
