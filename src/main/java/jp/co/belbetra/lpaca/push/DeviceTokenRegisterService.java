/*
 * Background worker that fetches a GCM registration token through the Instance ID API. It stores
 * the token in the EBP_SDK shared preferences under PREF_DEVICE_TOKEN. Each intent is handled in
 * onHandleIntent on the IntentService worker thread, so the blocking getToken call stays off the
 * main thread. TokenRefreshListenerService starts this service when the token is refreshed.
 */
package jp.co.belbetra.lpaca.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class DeviceTokenRegisterService extends IntentService {

    public DeviceTokenRegisterService(String name) {
        super(name);
    }

    /**
     * The system creates services through a public no-argument constructor, and this name is given
     * to the worker thread.
     */
    public DeviceTokenRegisterService() {
        super("DeviceTokenRegisterService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // If Play services are not available, the method returns early and the stored token is
        // left as it is.
        if (statusCode != ConnectionResult.SUCCESS) return;
        SharedPreferences preferences = getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE);
        // The stored token, or an empty string, is kept as a fallback. If getToken throws, this
        // same value is written back unchanged.
        String token = preferences.getString("PREF_DEVICE_TOKEN", "");
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // apply updates the preference in memory at once and writes it to disk asynchronously.
        preferences.edit().putString("PREF_DEVICE_TOKEN", token).apply();
    }
}
