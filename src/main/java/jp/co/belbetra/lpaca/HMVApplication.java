/*
 * Sets up process-wide state at app start. It resets the stored language, site id and a few
 * preferences, connects the EBP SDK to CouponRepository and starts app-key authorization. It also
 * schedules the repeating beacon alarm and two daily service alarms. An inner lifecycle tracker
 * counts started activities to know whether the app is in the foreground and to show the next
 * queued dialog on return. Other code reaches this object through from(Context) for the shared
 * Volley queue, the ready flag and the background state.
 */
package jp.co.belbetra.lpaca;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.orm.SugarApp;

import jp.co.belbetra.lpaca.codes.Language;
import jp.co.belbetra.lpaca.dialog.DialogQueue;
import jp.co.belbetra.lpaca.model.HMVAppConfig;
import jp.co.belbetra.lpaca.util.AlarmScheduler;
import jp.welnovio.ebp.EBPSdkIF;

public class HMVApplication extends SugarApp {
    /**
     * Ordinals serve as PendingIntent request codes for both scheduling and cancelling, so
     * reordering the constants changes the codes and older alarms would no longer be matched.
     */
    enum AlarmType {
        BEACON_CONTENT, EVENT_TIMER, CONTENT_CLEAR
    }

    public enum ContentType {
        PUSH_AREA, COUPON, STORE_IN, RECOMMEND, SPECIAL, BEACON
    }

    private boolean ready;
    private RequestQueue requestQueue;

    private AppState appState;

    @Override
    public void onCreate() {
        super.onCreate();
        // Language is reset to Japanese and the site id cleared on every process start, whatever
        // was stored before.
        HMVAppConfig lang = HMVAppConfig.findOrCreateByKey("lang");
        lang.value = Language.JA.getCode();
        lang.save();
        HMVAppConfig siteId = HMVAppConfig.findOrCreateByKey("siteId");
        siteId.value = "";
        siteId.save();

        SharedPreferences pref = getSharedPreferences("shared", Context.MODE_PRIVATE);
        pref.edit().putLong("beacon_hit_millis", 0L).apply();
        pref.edit().putString("watch_url", "").apply();

        ready = true;
        // The listener is set before authorizeAppKey so the repository receives the SDK's replies.
        EBPSdkIF.getInstance(this).setListener(CouponRepository.getInstance(this));
        EBPSdkIF.getInstance(this).authorizeAppKey();
        scheduleBeaconAlarm();
        AlarmScheduler scheduler = new AlarmScheduler(getApplicationContext());
        // Each daily alarm passes its enum ordinal, the same value onTerminate uses to cancel it.
        scheduler.scheduleDaily(EventTimerNotificationService.class, 20, 0, AlarmType.EVENT_TIMER.ordinal());
        scheduler.scheduleDaily(ContentsClearService.class, 0, 0, AlarmType.CONTENT_CLEAR.ordinal());
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        cancelBeaconAlarm();
        AlarmScheduler scheduler = new AlarmScheduler(getApplicationContext());
        scheduler.cancelAlarm(EventTimerNotificationService.class, AlarmType.EVENT_TIMER.ordinal());
        scheduler.cancelAlarm(ContentsClearService.class, AlarmType.CONTENT_CLEAR.ordinal());
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts activities between onStart and onStop. Android starts the next activity before
         * stopping the previous one, so a screen switch goes 1, 2, 1 and never reaches 0; only
         * leaving the app does.
         */
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedCount++;
            appState = AppState.FOREGROUND;
            // The queued dialog is shown only on the 0 to 1 step, when the app comes to the
            // foreground.
            if (startedCount == 1) DialogQueue.getInstance(HMVApplication.this).showNext();
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedCount--;
            if (startedCount == 0) appState = AppState.BACKGROUND;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public boolean isReady() {
        return this.ready;
    }

    public void markNotReady() {
        this.ready = false;
    }

    private void scheduleBeaconAlarm() {
        Intent intent = new Intent(getApplicationContext(), BeaconContentService.class);
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), AlarmType.BEACON_CONTENT.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // INTERVAL_FIFTEEN_MINUTES / 15 is 60000 ms, so a one-minute repeat is requested, first
        // firing now; inexact alarms may be batched by the system.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15L, pendingIntent);
    }

    private void cancelBeaconAlarm() {
        Intent intent = new Intent(getApplicationContext(), BeaconContentService.class);
        // Built with the same service intent and request code as scheduleBeaconAlarm, so it
        // matches the scheduled PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(
                getApplicationContext(), AlarmType.BEACON_CONTENT.ordinal(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static HMVApplication from(Context context) {
        return (HMVApplication) context.getApplicationContext();
    }

    public RequestQueue getRequestQueue() {
        // Created on first use and reused afterwards.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return this.requestQueue;
    }

    public boolean isInBackground() {
        // appState is null until the first activity starts, so this returns false before then.
        return appState == AppState.BACKGROUND;
    }

    enum AppState {
        FOREGROUND,
        BACKGROUND
    }
}
