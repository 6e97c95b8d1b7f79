/*
 * Registers and removes once-a-day alarms that start a given Service class through AlarmManager.
 * scheduleDaily works out the next time the requested hour and minute occur and passes it to
 * scheduleRepeating, which builds the PendingIntent and has it repeat every day. cancelAlarm
 * rebuilds an equivalent PendingIntent from the same class and request code so the system can
 * match it and cancel the alarm.
 */
package jp.co.belbetra.lpaca.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * アラームスケジューラー
 */
public class AlarmScheduler {
    private final Context context;

    /**
     * コンストラクタ
     */
    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * 毎日一定のアラームをセットする
     */
    public <T> void scheduleDaily(Class<T> clazz, int hour, int minute, int requestCode) {

        // アラームやカレンダーは経過時間で扱う
        Calendar target = Calendar.getInstance();

        // アラームの時を設定する
        target.set(Calendar.HOUR_OF_DAY, hour);

        // アラームの分を設定する
        target.set(Calendar.MINUTE, minute);

        // アラームの秒を設定する
        target.set(Calendar.SECOND, 0);

        // 現在日時
        Calendar now = Calendar.getInstance();

        // アラーム時刻取得
        long alarmTime = target.getTimeInMillis();

        // 次回alarmを実行したい時刻は、現在時刻よりも前の場合
        if (alarmTime < now.getTimeInMillis()) {
            // 翌日の時刻で登録する
            target.add(Calendar.DATE, 1);
            // Example: at 22:00 with hour 7 and minute 0, today's 07:00 has already passed, so the
            // first trigger is set for tomorrow at 07:00.
            scheduleRepeating(clazz, target.getTimeInMillis(), requestCode);
        } else {
            // 今日の時刻で登録する
            scheduleRepeating(clazz, alarmTime, requestCode);
        }
    }

    /**
     * 毎日alarmするようにセット
     * 注）一度セットすると、オフにしない限りずっとアラーム実行される。アプリ終了しても発火される。
     */
    private <T> void scheduleRepeating(Class<T> classToStart, long timeMillis,
                                       int requestCode) {

        // 指定クラスを起動するインテントを生成
        Intent daily = new Intent(context,
                classToStart);

        // 指定クラスを起動するためのpendingIntent
        PendingIntent sender = PendingIntent.getService(context,
                requestCode, daily, PendingIntent.FLAG_CANCEL_CURRENT);

        // RTC uses wall-clock time and does not wake the device, so a trigger that falls during
        // sleep fires once the device wakes.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Timerをセット
        am.setRepeating(AlarmManager.RTC, timeMillis,
                AlarmManager.INTERVAL_DAY, sender);
    }

    /**
     * alarm cancel
     */
    public <T> void cancelAlarm(Class<T> classToStart,
                                int requestCode) {
        Intent daily = new Intent(context, classToStart);
        // The class and requestCode must match those passed to scheduleDaily, because a
        // PendingIntent only matches the registered one when the intent and the request code
        // agree.
        PendingIntent sender = PendingIntent.getService(context,
                requestCode, daily, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
}
