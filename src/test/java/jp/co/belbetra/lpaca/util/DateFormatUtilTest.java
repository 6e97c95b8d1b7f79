package jp.co.belbetra.lpaca.util;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Sugar where clause, the registration date that sorts as text, the use date that the coupon list parses back. */
public class DateFormatUtilTest {

    @Test
    public void whereSortableAndUseDate() throws Exception {
        assertEquals("sku = ?", DateFormatUtil.whereEquals("sku"));

        SimpleDateFormat in = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        // Neighbours differ by one millisecond, one second, the hour, the day, the month (01
        // against 10) and the year. Text order matching time order needs every field zero-padded
        // and the milliseconds kept.
        String[] times = {"2016/01/09 09:59:59.998", "2016/01/09 09:59:59.999", "2016/01/09 10:00:00.000",
                "2016/01/10 00:00:00.000", "2016/10/01 00:00:00.000", "2017/01/01 00:00:00.000"};
        for (int i = 1; i < times.length; i++) {
            String earlier = DateFormatUtil.format(in.parse(times[i - 1])), later = DateFormatUtil.format(in.parse(times[i]));
            assertTrue(earlier + " < " + later, earlier.compareTo(later) < 0);
        }

        Date use = in.parse("2016/04/01 08:05:09.000");
        // formatDateTime drops the milliseconds; this time has .000, so the text parses back to
        // the same Date.
        assertEquals("2016/04/01 08:05:09", DateFormatUtil.formatDateTime(use));
        // CouponListActivity reads it back with this pattern
        assertEquals(use, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(DateFormatUtil.formatDateTime(use)));
    }
}
