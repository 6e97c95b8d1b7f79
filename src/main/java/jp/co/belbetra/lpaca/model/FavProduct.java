/*
 * Sugar ORM record keyed by a unique sku string, with its registration date kept as text.
 * existsBySku and deleteBySku both match on the sku column through the where clause from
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
 * お気に入り商品
 */
@Table(name = "FavProduct")

public class FavProduct extends SugarRecord {

    @Ignore
    private static final Class<FavProduct> modelClass = FavProduct.class;


    @Column(name = "sku", notNull = true, unique = true)
    public String sku;

    @Column(name = "registDate", notNull = true, unique = false)
    public String registDate;


    public static boolean existsBySku(String sku) {
        return RecordChecker.exists(modelClass, DateFormatUtil.whereEquals("sku"), sku);
    }

    public static long count() {
        return count(modelClass);
    }

    /**
     * Deletes every row whose sku matches. An empty or null result list leaves the table
     * unchanged, so removing an unknown sku does nothing.
     */
    public static void deleteBySku(String sku) {
        List<FavProduct> items = find(modelClass, DateFormatUtil.whereEquals("sku"), sku);
        if (!CollectionUtils.isEmpty(items)) {
            for (FavProduct item : items) {
                item.delete();
            }
        }
    }

}
