/*
 * Sugar ORM record type that declares no persisted fields of its own.
 */
package jp.co.belbetra.lpaca.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

public class Notified extends SugarRecord {
    @Ignore
    private static final Class<Notified> modelClass = Notified.class;

}
