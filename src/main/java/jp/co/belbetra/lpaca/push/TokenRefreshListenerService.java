package jp.co.belbetra.lpaca.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TokenRefreshListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        // Hands token fetching to the intent service, which runs it off the main thread.
        Intent intent = new Intent(this, DeviceTokenRegisterService.class);
        startService(intent);
    }
}
