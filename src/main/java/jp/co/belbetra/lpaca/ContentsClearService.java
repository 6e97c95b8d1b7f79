/*
 * Deletes every stored UsedCoupon and NotifiedPushArea record through Sugar ORM each time an
 * intent is handled. The intent's contents are ignored.
 */
package jp.co.belbetra.lpaca;

import android.app.IntentService;
import android.content.Intent;

import com.orm.SugarRecord;

import jp.co.belbetra.lpaca.model.NotifiedPushArea;
import jp.co.belbetra.lpaca.model.UsedCoupon;

/**
 * クーポン、エリアプッシュの取得済情報を削除する
 *
 */
public class ContentsClearService extends IntentService {

    public ContentsClearService() {
        super("ContentsClearService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // クーポン使用済み情報を削除
        SugarRecord.deleteAll(UsedCoupon.class);
        // 取得済みのエリアプッシュ情報を削除
        SugarRecord.deleteAll(NotifiedPushArea.class);
    }
}
