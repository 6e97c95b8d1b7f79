/*
 * Static helpers that turn a Date into text in two fixed patterns and build a one-value equality
 * clause for Sugar queries.
 */
package jp.co.belbetra.lpaca.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日付の文字列化と、Sugar の検索条件の組み立て
 */
public class DateFormatUtil {

    /**
     * 1つのバインド値で一致を調べる where 句（例: "sku = ?"）
     */
    public static String whereEquals(String column) {
        return column + " = ?";
    }

    /**
     * 登録日時。文字列の並びが時刻の並びと一致する形式
     */
    public static String format(Date date) {
        // A new formatter is made on each call, so callers never share its state; the result is a
        // fixed 17 digits in the device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPAN).format(date);
    }

    /**
     * 使用日時（yyyy/MM/dd HH:mm:ss）
     */
    public static String formatDateTime(Date date) {
        // Also uses the default time zone; the result is for display and, unlike format, is not
        // meant for sorting.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN).format(date);
    }
}
