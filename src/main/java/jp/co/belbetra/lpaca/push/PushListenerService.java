/*
 * Turns each incoming GCM message into a status-bar notification that shows the message text under
 * the app name. Tapping the notification opens MainActivity with an action extra set to GO_HOME.
 */
package jp.co.belbetra.lpaca.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import jp.co.belbetra.lpaca.MainActivity;
import jp.co.belbetra.lpaca.R;

import org.apache.commons.lang3.StringUtils;

public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        // Payloads without a non-empty message value are dropped, and no notification is shown.
        if (StringUtils.isEmpty(message)) return;
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_HOME);
        // NEW_TASK is needed because the activity is launched from a service context, not from an
        // activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ONE_SHOT lets this pending intent be sent only once, so a single tap uses it up.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        int icon = R.drawable.notify_icon;
        // The same drawable serves as both the small and the large icon. decodeResource turns it
        // into the Bitmap that setLargeIcon needs.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notify_icon);

        builder.setSmallIcon(icon);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(message);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The notification ID is the app_name string resource ID, which is fixed. Each new message
        // therefore replaces the previous notification instead of adding another one.
        manager.notify(R.string.app_name, builder.build());
    }
}
