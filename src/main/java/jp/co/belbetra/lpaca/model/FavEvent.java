/*
 * Sugar ORM record keyed by a unique seq string, with its event date kept as text. existsBySeq and
 * deleteBySeq both match on the seq column through the where clause from
 * DateFormatUtil.whereEquals. count returns the number of rows in the table.
 */
package jp.co.belbetra.lpaca.model;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

import java.util.List;

import jp.co.belbetra.lpaca.util.RecordChecker;
import jp.co.belbetra.lpaca.util.DateFormatUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * お気に入りイベント
 */
@Table(name = "FavEvent")
public class FavEvent extends SugarRecord {
    @Ignore
    private static final Class<FavEvent> modelClass = FavEvent.class;


    @Column(name = "seq", notNull = true, unique = true)
    public String seq;

    @Column(name = "eventDate", notNull = true, unique = false)
    public String eventDate;


    public static boolean existsBySeq(String seq) {
        return RecordChecker.exists(modelClass, DateFormatUtil.whereEquals("seq"), seq);
    }

    public static long count() {
        return count(modelClass);
    }

    /**
     * Deletes every row whose seq matches. An empty or null result list leaves the table
     * unchanged, so removing an unknown seq does nothing.
     */
    public static void deleteBySeq(String seq) {
        List<FavEvent> items = find(modelClass, DateFormatUtil.whereEquals("seq"), seq);
        if (!CollectionUtils.isEmpty(items)) {
            for (FavEvent item : items) {
                item.delete();
            }
        }
    }

}
