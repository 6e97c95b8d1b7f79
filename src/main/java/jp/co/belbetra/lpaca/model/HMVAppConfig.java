/*
 * Key-value app settings stored as Sugar ORM rows, one row per unique key. Rows are looked up
 * through a where clause from DateFormatUtil.whereEquals.
 */
package jp.co.belbetra.lpaca.model;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Ignore;

import java.util.List;

import jp.co.belbetra.lpaca.util.DateFormatUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * アプリ設定のキーと値
 */
public class HMVAppConfig extends SugarRecord {

    @Ignore
    private static final Class<HMVAppConfig> modelClass = HMVAppConfig.class;

    @Column(name = "key", notNull = true, unique = true)
    private String key;

    @Column(name = "value", notNull = true, unique = false)
    public String value;

    /**
     * Returns the first row matching key, or else a new instance holding only key. A new instance
     * is not saved here and its value is null, so callers set value and then save it.
     */
    public static HMVAppConfig findOrCreateByKey(String key) {
        List<HMVAppConfig> items = find(modelClass, DateFormatUtil.whereEquals("key"), key);
        HMVAppConfig config;
        if (CollectionUtils.isEmpty(items)) {
            config = new HMVAppConfig();
            config.key = key;
        } else {
            config = items.get(0);
        }
        return config;
    }
}
