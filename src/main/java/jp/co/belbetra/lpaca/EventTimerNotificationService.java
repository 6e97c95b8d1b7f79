/*
 * Posts a reminder notification when any favourite event falls on the next day. Each handled
 * intent queries FavEvent records through Sugar ORM by date prefix. If at least one matches, it
 * posts a single notification whose tap opens MainActivity on the favourite event list.
 */
package jp.co.belbetra.lpaca;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;

import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

import jp.co.belbetra.lpaca.model.FavEvent;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * イベントの通知をNotificationBarで知らせる
 *
 */
public class EventTimerNotificationService extends IntentService {

    public EventTimerNotificationService() {
        super("EventTimerNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Finds favourite events dated one day ahead of today: eventDate is yyyyMMddHHmm text, so
        // its first eight characters are compared with tomorrow's yyyyMMdd.
        List<FavEvent> eventList = SugarRecord.find(FavEvent.class,
                "substr(eventDate, 1, 8) = ? ",
                DateFormatUtils.format(DateUtils.addDays(new Date(), 1), "yyyyMMdd"));

        if (!CollectionUtils.isEmpty(eventList)) {
            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
            mainIntent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_FAV_EVENT_LIST);
            // The activity is launched from outside any activity through the PendingIntent, which
            // requires a new task.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            // smallIconとlargeIconのアイコン画像を設定
            builder.setSmallIcon(R.drawable.notify_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notify_icon));

            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(getString(R.string.eventTimerMsg));
            // Tapping the notification also removes it.
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id R.string.app_name makes each run replace the previous reminder instead
            // of adding another.
            manager.notify(R.string.app_name, builder.build());
        }
    }
}
