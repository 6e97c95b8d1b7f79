/*
 * Sugar ORM record for coupon IDs. existsById builds a where clause on the id column with
 * DateFormatUtil.whereEquals and passes the id, converted to a string, to RecordChecker.exists as
 * the query argument.
 */
package jp.co.belbetra.lpaca.model;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

import jp.co.belbetra.lpaca.util.RecordChecker;
import jp.co.belbetra.lpaca.util.DateFormatUtil;

/**
 * 使えるクーポン
 */
public class CouponUsable extends SugarRecord {
    @Ignore
    private static final Class<CouponUsable> modelClass = CouponUsable.class;


    @Column(name = "id", notNull = true, unique = true)
    public int id;

    public static boolean existsById(long id) {
        return RecordChecker.exists(modelClass, DateFormatUtil.whereEquals("id"), String.valueOf(id));
    }

}
