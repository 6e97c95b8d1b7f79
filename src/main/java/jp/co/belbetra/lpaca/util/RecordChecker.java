/*
 * Reports whether a Sugar ORM query on the given class's table, with the where clause and bind
 * values, finds at least one row.
 */
package jp.co.belbetra.lpaca.util;

import com.orm.SugarRecord;

import org.apache.commons.collections4.CollectionUtils;

public class RecordChecker {
    public static <T> boolean exists(Class<T> clazz, String where,
                                  String... bindValues) {
        return !(CollectionUtils.isEmpty(SugarRecord.find(clazz, where, bindValues)));
    }
}
