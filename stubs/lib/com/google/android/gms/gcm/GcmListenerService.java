// Stand-in for GCM's GcmListenerService (play-services-gcm): a received message intent
// (action com.google.android.c2dm.intent.RECEIVE) is handed to onMessageReceived with its "from" extra and the rest
// of its extras as the data bundle.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String type = data.getString("message_type");
            if (type == null || "gcm".equals(type)) {
                String from = data.getString("from");
                data.remove("from");
                // Called on the main thread here; GCM calls it on a background thread.
                onMessageReceived(from, data);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }
}
