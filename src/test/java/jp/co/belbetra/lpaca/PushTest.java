/*
 * Starts the push services directly under Robolectric and checks what they leave behind. For a GCM
 * message, PushListenerService posts a notification, and that notification's intent returns a
 * running MainActivity to its HOME tab. For a token refresh, TokenRefreshListenerService starts
 * DeviceTokenRegisterService, which saves the InstanceID token in the SDK's preferences.
 */
package jp.co.belbetra.lpaca;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.co.belbetra.lpaca.push.DeviceTokenRegisterService;
import jp.co.belbetra.lpaca.push.PushListenerService;
import jp.co.belbetra.lpaca.push.TokenRefreshListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: a GCM message → PushListenerService → notification → GO_HOME; a token refresh → DeviceTokenRegisterService → token in prefs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.FreshApp.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent gcm(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID");
        // The message extra is added only when the text is non-null, so gcm(null) builds a message
        // without text.
        return message == null ? intent : intent.putExtra("message", message);
    }

    @Test
    public void gcmMessageNotifiesAndOpensHome() {
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // a message without text shows nothing
        Robolectric.buildService(PushListenerService.class, gcm(null)).create().startCommand(0, 1);
        assertEquals(0, notifications.size());

        Robolectric.buildService(PushListenerService.class, gcm("本日限定セール開催中")).create().startCommand(0, 1);
        // The first posted notification is the one for this message.
        Notification push = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(push).getContentTitle().toString());
        assertEquals("本日限定セール開催中", shadowOf(push).getContentText().toString());

        // the notification brings the running main screen back to its HOME tab
        Intent open = shadowOf(push.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TabHost tabs = (TabHost) main.get().findViewById(R.id.tabhost);
        // The activity starts on EVENT, so ending on HOME shows the intent moved it.
        tabs.setCurrentTab(MainActivity.MainTab.EVENT.ordinal());
        // newIntent hands the intent to the already running activity.
        main.newIntent(open);
        assertEquals(MainActivity.MainTab.HOME.ordinal(), tabs.getCurrentTab());
    }

    @Test
    public void tokenRefreshSavesTheNewToken() throws Exception {
        Robolectric.buildService(TokenRefreshListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // Takes the DeviceTokenRegisterService start that the refresh listener recorded.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(DeviceTokenRegisterService.class.getName(), register.getComponent().getClassName());
        IntentService service = Robolectric.buildService(DeviceTokenRegisterService.class, register).create().startCommand(0, 1).get();
        // Waits until the service has stopped itself, so the token has been written.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        // The token is read from the "EBP_SDK" preferences under PREF_DEVICE_TOKEN, with "" when
        // it is missing.
        String token = app.getSharedPreferences("EBP_SDK", Context.MODE_PRIVATE).getString("PREF_DEVICE_TOKEN", "");
        assertFalse(token.isEmpty());
        // The saved token matches what InstanceID returns for the same sender with scope "GCM".
        assertEquals(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM", null), token);
    }
}
