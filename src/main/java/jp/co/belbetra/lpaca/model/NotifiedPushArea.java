/*
 * Sugar ORM record of push area IDs, each with a use date kept as text. existsById looks up a row
 * by the id column, passing the number to RecordChecker.exists as a string.
 */
package jp.co.belbetra.lpaca.model;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

import jp.co.belbetra.lpaca.util.RecordChecker;
import jp.co.belbetra.lpaca.util.DateFormatUtil;

/**
 * 通知済みのプッシュエリアIDを保存する
 */
public class NotifiedPushArea extends SugarRecord {
    @Ignore
    private static final Class<NotifiedPushArea> modelClass = NotifiedPushArea.class;

    @Column(name = "id", notNull = true, unique = true)
    public long id;

    @Column(name = "useDate", notNull = true)
    public String useDate;

    public static boolean existsById(long id) {
        return RecordChecker.exists(modelClass, DateFormatUtil.whereEquals("id"), String.valueOf(id));
    }

}
