/*
 * Holds one coupon's text, validity range and used flag, formats the range dates for display,
 * orders coupons by start date then end date, and gives shallow copies through clone.
 */
package jp.co.belbetra.lpaca.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Coupon implements Cloneable, Comparable<Coupon> {
    public long id;
    public String title;
    public String bodyContent;
    public Date startDate;
    public Date endDate;
    public boolean used = false;

    public String startDateStr;
    public String endDateStr;
    public String imageURL;

    public String getFormatStartDate() {
        return getFormattedDate(this.startDate);
    }

    public String getFormatEndDate() {
        return getFormattedDate(this.endDate);
    }

    private String getFormattedDate(Date date) {
        // Gives the year, the month and day without padding, then the weekday's short Japanese
        // name in parentheses.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d(E)", Locale.JAPANESE);
        return format.format(date);
    }

    /**
     * 有効開始日（昇順）＞有効期限（昇順）で比較
     */
    @Override
    public int compareTo(Coupon another) {
        // Both coupons need non-null start and end dates, since before and equals are called on
        // them.
        if(this.startDate.before(another.startDate)) {
            // 前の開始日が早い
            return -1;
        }

        if(this.startDate.equals(another.startDate)) {
            if(this.endDate.before(another.endDate)) {
                // 前の終了日が早い
                return -1;
            } else if(this.endDate.equals(another.endDate)) {
                // 開始日、終了日が同じ
                return 0;
            } else {
                // 前の終了日が遅い
                return 1;
            }
        }

        // 前の開始日が遅い
        return 1;
    }

    @Override
    public Coupon clone(){
        Coupon copy = null;
        try {
            // デフォルトのクローンメソッドを呼ぶ
            copy = (Coupon) super.clone();
        } catch(CloneNotSupportedException e) {
            // 本来はありえない
            e.printStackTrace();
        }
        // The copy shares its Date objects with the original, so changing the time on one Date
        // shows in both coupons.
        return copy;
    }
}
