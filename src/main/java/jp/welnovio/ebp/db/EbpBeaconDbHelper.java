/*
 * Stores beacon records in one SQLite table and offers lookups, insert, partial update, delete and
 * vacuum through a single shared helper instance. getInstance creates the helper once; each data
 * method then opens the writable database lazily into the shared db field, runs its work inside a
 * transaction, and turns any exception into a log entry plus a null or false result. Query methods
 * pass their cursor to readCursors (all rows) or readCursor (first readable row), which copy
 * columns onto TEbpBeacon fields by name. Each method that reads or writes the db field is
 * synchronized, so threads take turns on the one connection.
 */
package jp.welnovio.ebp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EbpBeaconDbHelper extends SQLiteOpenHelper {

    //DB名 （ファイル名）
    private static final String DATABASE_NAME = "ebp_beacon.db";

    //データベースバージョン
    private static final int DATABASE_VERSION = 1;

    /// シングルトンインスタンス
    private static EbpBeaconDbHelper instance = null;

    //データベースで使用するテーブル名
    private final String TABLE_NAME = "ebp_beacon_table";
    // カラム定義
    private final String COL_ID = "_id";
    /**
     * Column names are used by the create SQL, the query selections, the insert field list and the
     * cursor readers alike. Renaming one here changes every use, but a database file created
     * earlier keeps its old column, since onUpgrade does nothing.
     */
    private final String COL_BEACON_ID = "beaconId";
    private final String COL_BEACON_NAME = "beaconName";
    private final String COL_UUID = "uuid";
    private final String COL_MAJOR = "major";
    private final String COL_MINOR = "minor";
    private final String COL_PROXIMITY = "proximity";
    private final String COL_ACTIONS = "actions";
    private final String COL_PLACE_TYPE = "placeType";
    private final String COL_FACILITY_ID = "facilityId";
    /**
     * Latitude, longitude, macaddress and firmwareVersion are never written by add, so a new row
     * holds NULL there until update sets them.
     */
    private final String COL_LATITUDE = "latitude";
    private final String COL_LONGITUDE = "longitude";
    private final String COL_MACADDRESS = "macaddress";
    private final String COL_LOCAL_NAME = "localName";
    private final String COL_MODULE_ID = "moduleId";
    private final String COL_FIRMWARE_VERSION = "firmwareVersion";
    private final String COL_BATTERY_LEVEL = "batteryLevel";
    private final String COL_RSSI = "rssi";
    private final String COL_CREATED = "created_date";
    private final String COL_UPDATED = "last_update";

    // SQL文. テーブル作成用
    final private String SQL_CREATE1 = "create table " + TABLE_NAME;
    /**
     * The pieces join into one statement, starting "create table ebp_beacon_table (_id integer
     * primary key autoincrement not null, beaconId integer not null, ..." and ending with
     * "last_update text);". Each piece but the last must end in ", " for the join to stay valid.
     */
    final private String SQL_CREATE2 = " (" + COL_ID + " integer primary key autoincrement not null, ";
    /**
     * beaconId is required but not unique. Several rows may share one, so findByBeaconID returns
     * only the first, and remove deletes all of them.
     */
    final private String SQL_CREATE3 = COL_BEACON_ID + " integer not null, ";
    final private String SQL_CREATE4 = COL_BEACON_NAME + " text, ";
    /**
     * uuid, major and minor are NOT NULL, which is why add binds them with bindString and fails
     * for a beacon missing any of the three.
     */
    final private String SQL_CREATE5 = COL_UUID + " text not null, ";
    final private String SQL_CREATE6 = COL_MAJOR + " text not null, ";
    final private String SQL_CREATE7 = COL_MINOR + " text not null, ";
    /**
     * Proximity, actions, placeType and facilityId are declared text, yet add binds them as longs.
     * Text affinity stores them as text, and the readers convert them back with getInt.
     */
    final private String SQL_CREATE8 = COL_PROXIMITY + " text, ";
    final private String SQL_CREATE9 = COL_ACTIONS + " text, ";
    final private String SQL_CREATE10 = COL_PLACE_TYPE + " text, ";
    final private String SQL_CREATE11 = COL_FACILITY_ID + " text, ";
    final private String SQL_CREATE12 = COL_LATITUDE + " text, ";
    final private String SQL_CREATE13 = COL_LONGITUDE + " text, ";
    final private String SQL_CREATE14 = COL_MACADDRESS + " text, ";
    final private String SQL_CREATE15 = COL_LOCAL_NAME + " text, ";
    final private String SQL_CREATE16 = COL_MODULE_ID + " text, ";
    final private String SQL_CREATE17 = COL_FIRMWARE_VERSION + " text, ";
    /**
     * Battery level and RSSI are NOT NULL, so add has to bind a value (-1) before any reading
     * exists; update later overwrites both.
     */
    final private String SQL_CREATE18 = COL_BATTERY_LEVEL + " integer not null, ";
    final private String SQL_CREATE19 = COL_RSSI + " integer not null, ";
    final private String SQL_CREATE20 = COL_CREATED + " text, ";
    final private String SQL_CREATE21 = COL_UPDATED + " text);";

    //DB
    protected SQLiteDatabase db = null;

    /**
     * コンストラクタ
     */
    private EbpBeaconDbHelper(Context context) {
        // Version 1 with a null cursor factory. SQLiteOpenHelper calls onCreate the first time the
        // file is opened without a table.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * @param context StaticContext
     * @return EbpBeaconDBHelper
     */
    public static synchronized EbpBeaconDbHelper getInstance(Context context) {
        // Only the first call constructs the helper, so the context passed then is the one kept.
        // Later calls return the same instance whatever context they pass.
        if (instance == null) {
            instance = new EbpBeaconDbHelper(context);
        }
        return instance;
    }

    /**
     * @param db DB
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL_CREATE1 to SQL_CREATE21 are joined in order to give the full CREATE TABLE statement,
        // which is logged before it runs.
        final String SQL = SQL_CREATE1 + SQL_CREATE2 + SQL_CREATE3 + SQL_CREATE4 + SQL_CREATE5 + SQL_CREATE6 + SQL_CREATE7 + SQL_CREATE8 + SQL_CREATE9 + SQL_CREATE10 + SQL_CREATE11 + SQL_CREATE12 + SQL_CREATE13 + SQL_CREATE14 + SQL_CREATE15 + SQL_CREATE16 + SQL_CREATE17 + SQL_CREATE18 + SQL_CREATE19 + SQL_CREATE20 + SQL_CREATE21;
        writeLog(0, "DatabaseHelper.onCreate() SQL = " + SQL, null);
        try {
            db.execSQL(SQL);
        } catch (Exception e) {
            // A failed create is only logged. Later methods that query the missing table then fail
            // inside their own try blocks and return null or false.
            writeLog(-1, "", e);
        }
    }

    /**
     * @param db         DB
     * @param oldVersion 以前のバージョン
     * @param newVersion 新しいバージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing runs on upgrade, so raising DATABASE_VERSION alone changes neither the columns
        // nor the rows.
        return;
    }

    /**
     * VACUUM runs on its own, outside any transaction: SQLite refuses VACUUM within one. A failure
     * is logged.
     */
    public synchronized void doVacuum() {
        // Same lazy open as the other methods. If no connection can be opened, nothing is vacuumed
        // and the method returns quietly.
        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return;
        }

        try {
            db.execSQL("vacuum");
        } catch (Exception e) {
            writeLog(-1, "", e);
        }
    }

    /**
     * 全ビーコン情報を取得する
     *
     * @return 全ビーコンのリスト
     */
    public synchronized List<TEbpBeacon> getAll() {
        // results stays null unless readCursors builds a list, so callers get null both on an
        // error and on an empty table.
        Cursor cursor = null;
        List<TEbpBeacon> results = null;

        try {
            // The connection is opened on first use and kept in the shared field. Each later call
            // on this instance reuses it.
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return results;
        }

        try {
            db.beginTransaction();

            // Sorting by _id descending puts the most recently inserted row first.
            String order = COL_ID + " " + "DESC";
            cursor = db.query(TABLE_NAME, null, null, null, null, null, order);
            // The transaction is marked successful before the rows are read. endTransaction in
            // finally then commits even if readCursors throws, and the cursor is closed only after
            // that.
            db.setTransactionSuccessful();

            results = this.readCursors(cursor);

            if (results != null) {
                // The size is logged only when a list came back, since readCursors returns null
                // for zero rows.
                writeLog(0, "getAll result = " + results.size(), null);
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return results;
    }

    /**
     * biconIDをもとにビーコン情報を取得する
     *
     * @param beaconId ビーコンID
     * @return テーブル情報
     */
    public synchronized TEbpBeacon findByBeaconID(int beaconId) {
        Cursor cursor = null;
        TEbpBeacon result = null;

        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return result;
        }

        try {
            db.beginTransaction();

            StringBuilder selection = new StringBuilder();
            selection.append(COL_BEACON_ID);
            selection.append(" = ?");

            // The int is turned into a text argument, and SQLite's integer affinity on beaconId
            // converts it back for the comparison; for example, 5 becomes "5" and matches the
            // stored 5.
            cursor = db.query(TABLE_NAME, null, selection.toString(), new String[]{"" + beaconId}, null, null, null);
            db.setTransactionSuccessful();

            // readCursor returns the first row that can be read. No order is requested, so which
            // row comes first among duplicates is left to SQLite.
            result = this.readCursor(cursor);
        } catch (Exception e) {
            writeLog(-1, "", e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * beaconをもとにビーコン情報を取得する
     *
     * @param uuid  uuid情報
     * @param major メジャー情報
     * @param minor マイナー情報
     * @return テーブル情報
     */
    public synchronized TEbpBeacon findByBeacon(String uuid, String major, String minor) {
        Cursor cursor = null;
        TEbpBeacon result = null;

        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return result;
        }

        try {
            db.beginTransaction();

            StringBuilder  selection = new StringBuilder();
            selection.append(COL_UUID);
            selection.append(" = ?");
            selection.append(" and " + COL_MAJOR);
            selection.append(" = ?");
            selection.append(" and " + COL_MINOR);
            selection.append(" = ?");

            // Appending "" turns a null argument into the text "null", not SQL NULL. A null uuid,
            // major or minor therefore matches only rows that store that literal text.
            cursor = db.query(TABLE_NAME, null, selection.toString(), new String[]{uuid + "", major + "", minor + ""}, null, null, null);
            db.setTransactionSuccessful();

            result = this.readCursor(cursor);
        } catch (Exception e) {
            writeLog(-1, "", e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * localNameをもとにビーコン情報を取得する
     * @param localName localName情報
     * @return テーブル情報
     */
    public synchronized TEbpBeacon findByLocalName(String localName) {
        Cursor cursor = null;
        TEbpBeacon result = null;

        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return result;
        }

        try {
            db.beginTransaction();

            StringBuilder selection = new StringBuilder();
            selection.append(COL_LOCAL_NAME);
            selection.append(" = ?");

            // A null localName becomes the text "null" here, so rows whose localName column is
            // NULL are never found by this lookup.
            cursor = db.query(TABLE_NAME, null, selection.toString(), new String[]{"" + localName}, null, null, null);
            db.setTransactionSuccessful();

            result = this.readCursor(cursor);
        } catch (Exception e) {
            writeLog(-1, "", e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * moduleIDをもとにビーコン情報を取得する
     * @param moduleId moduleId情報
     * @return テーブル情報
     */
    public synchronized TEbpBeacon findByModuleID(String moduleId) {
        Cursor cursor = null;
        TEbpBeacon result = null;

        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return result;
        }

        try {
            db.beginTransaction();

            StringBuilder selection = new StringBuilder();
            selection.append(COL_MODULE_ID);
            selection.append(" = ?");

            // As with localName, a null moduleId is sent as the text "null" and does not match
            // NULL columns.
            cursor = db.query(TABLE_NAME, null, selection.toString(), new String[]{"" + moduleId}, null, null, null);
            db.setTransactionSuccessful();

            result = this.readCursor(cursor);
        } catch (Exception e) {
            writeLog(-1, "", e);
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return result;
    }

    /**
     * ビーコン情報作成
     * @param beacon ビーコン
     * @return true/false
     */
    public synchronized boolean add(TEbpBeacon beacon) {
        if (beacon == null) {
            return false;
        }

        // The timestamps are written onto the caller's object before the insert runs, so they stay
        // changed even when add returns false.
        Date date = new Date();
        // Local time in "yyyy-MM-dd HH:mm:ss" form; a beacon added at ten past two in the
        // afternoon gets "…14:10:00" in both created and updated.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        beacon.created = dateFormat.format(date);
        beacon.updated = beacon.created;

        // Fifteen columns are listed. The loop below adds one "?" per column, giving " VALUES (?,
        // ?, … ?)" with fifteen markers, so the bind indexes 1 to 15 must follow this order
        // exactly.
        List<String> fieldList = Arrays.asList(COL_BEACON_ID, COL_BEACON_NAME, COL_UUID, COL_MAJOR, COL_MINOR, COL_PROXIMITY, COL_ACTIONS, COL_PLACE_TYPE, COL_FACILITY_ID, COL_LOCAL_NAME, COL_MODULE_ID, COL_BATTERY_LEVEL, COL_RSSI, COL_CREATED, COL_UPDATED);
        String fields = " (" + TextUtils.join(", ", fieldList) + ")";
        List<String> qList = new ArrayList<String>();
        for (int i = 0; i < fieldList.size(); i++) {
            qList.add("?");
        }
        String values = " VALUES (" + TextUtils.join(", ", qList) + ")";
        String SQL = "INSERT INTO " + TABLE_NAME + fields + values;
        // The placeholder list is only needed to build the SQL string and is emptied once that
        // string exists.
        qList.clear();

        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        }

        SQLiteStatement statement = null;
        try {
            db.beginTransaction();

            // Bind indexes are 1-based and match positions in fieldList: beaconId is 1 and
            // last_update is 15.
            statement = db.compileStatement(SQL);
            statement.bindLong(1, beacon.beaconId);
            // Name, localName and moduleId may be null, as their columns allow, and are bound as
            // NULL then. bindString throws IllegalArgumentException on a null value, so a beacon
            // with a null uuid, major or minor fails here, is logged, and add returns false with
            // nothing inserted.
            DatabaseUtils.bindObjectToProgram(statement, 2, beacon.beaconName);
            statement.bindString(3, beacon.uuid);
            statement.bindString(4, beacon.major);
            statement.bindString(5, beacon.minor);
            statement.bindLong(6, beacon.proximity);
            statement.bindLong(7, beacon.actions);
            statement.bindLong(8, beacon.placeType);
            statement.bindLong(9, beacon.facilityId);
            DatabaseUtils.bindObjectToProgram(statement, 10, beacon.localName);
            DatabaseUtils.bindObjectToProgram(statement, 11, beacon.moduleId);
            statement.bindLong(12, -1L); // BatteryLevel
            statement.bindLong(13, -1L); // Rssi
            statement.bindString(14, beacon.created);
            statement.bindString(15, beacon.updated);

            // The new row id returned here is not stored, so beacon._id keeps whatever it held. A
            // caller that needs _id for update must read the row back through a find method.
            statement.executeInsert();

            db.setTransactionSuccessful();
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        } finally {
            db.endTransaction();
            if (statement != null) {
                statement.close();
            }
        }

        return true;
    }

    /**
     * ビーコン情報更新
     * @param beacon ビーコン
     * @return true/false
     */
    public synchronized boolean update(TEbpBeacon beacon) {
        if (beacon == null) {
            return false;
        }

        // Only location, device and reading fields are written. beaconId, uuid, major, minor,
        // proximity, actions, placeType, facilityId and created keep their stored values.
        ContentValues values = new ContentValues();
        values.put(COL_LATITUDE, beacon.latitude);
        values.put(COL_LONGITUDE, beacon.longitude);
        values.put(COL_MACADDRESS, beacon.macaddress);
        values.put(COL_LOCAL_NAME, beacon.localName);
        values.put(COL_MODULE_ID, beacon.moduleId);
        values.put(COL_FIRMWARE_VERSION, beacon.firmwareVersion);
        values.put(COL_BATTERY_LEVEL, beacon.batteryLevel);
        values.put(COL_RSSI, beacon.rssi);

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The new timestamp goes onto the caller's object as well as into the row, and it stays
        // set even if the update fails.
        beacon.updated = dateFormat.format(date);
        values.put(COL_UPDATED, beacon.updated);

        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        }

        try {
            db.beginTransaction();

            StringBuilder selection = new StringBuilder();
            selection.append(COL_ID);
            selection.append(" = ?");

            // The row is chosen by _id, not beaconId. The affected-row count is ignored, so the
            // method returns true even when no row has that _id.
            db.update(TABLE_NAME, values, selection.toString(), new String[]{beacon._id + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * ビーコン情報削除
     * @param beaconId ビーコンID
     * @return true/false
     */
    public synchronized boolean remove(int beaconId) {
        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        }
        try {
            db.beginTransaction();

            StringBuilder selection = new StringBuilder();
            selection.append(COL_BEACON_ID);
            selection.append(" = ?");
            // Every row with this beaconId is deleted. The method returns true even when none
            // matched.
            db.delete(TABLE_NAME, selection.toString(), new String[]{beaconId + ""});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        } finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * 全ビーコン削除
     * @return true/false
     */
    public synchronized boolean removeAll() {
        try {
            if (db == null) {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        }
        try {
            db.beginTransaction();
            // A null where clause deletes every row. With AUTOINCREMENT, SQLite still remembers
            // the highest _id, so later rows do not reuse earlier ids.
            db.delete(TABLE_NAME, null, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            writeLog(-1, "", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * cursorから読み取り
     *
     * @param cursor カーソル
     * @return ビーコンリスト
     */
    private List<TEbpBeacon> readCursors(Cursor cursor) {
        // Returns null, not an empty list, for a null cursor, zero rows or a result without _id.
        // Callers must therefore check for null before iterating.
        if (cursor == null) return null;
        writeLog(0, "readCursors getCount = " + cursor.getCount(), null);
        if (cursor.getCount() < 1) return null;

        // getColumnIndex gives -1 for an absent column. Only _id is required; every other field is
        // copied only when its column exists and otherwise keeps its default from TEbpBeacon.
        int indexId = cursor.getColumnIndex(COL_ID);
        if (indexId < 0) return null;

        int indexBeaconId = cursor.getColumnIndex(COL_BEACON_ID);
        int indexBeaconName = cursor.getColumnIndex(COL_BEACON_NAME);
        int indexUuid = cursor.getColumnIndex(COL_UUID);
        int indexMajor = cursor.getColumnIndex(COL_MAJOR);
        int indexMinor = cursor.getColumnIndex(COL_MINOR);
        int indexProximity = cursor.getColumnIndex(COL_PROXIMITY);
        int indexActions = cursor.getColumnIndex(COL_ACTIONS);
        int indexPlaceType = cursor.getColumnIndex(COL_PLACE_TYPE);
        int indexFacilityId = cursor.getColumnIndex(COL_FACILITY_ID);
        int indexLatitude = cursor.getColumnIndex(COL_LATITUDE);
        int indexLongitude = cursor.getColumnIndex(COL_LONGITUDE);
        int indexMacaddress = cursor.getColumnIndex(COL_MACADDRESS);
        int indexLocalName = cursor.getColumnIndex(COL_LOCAL_NAME);
        int indexModuleId = cursor.getColumnIndex(COL_MODULE_ID);
        int indexFirmwareVersion = cursor.getColumnIndex(COL_FIRMWARE_VERSION);
        int indexBatteryLevel = cursor.getColumnIndex(COL_BATTERY_LEVEL);
        int indexRssi = cursor.getColumnIndex(COL_RSSI);

        int indexCreated = cursor.getColumnIndex(COL_CREATED);
        int indexUpdated = cursor.getColumnIndex(COL_UPDATED);

        List<TEbpBeacon> results = new ArrayList<>();

        // A row that throws while being read is logged and skipped, so the list can hold fewer
        // beacons than the cursor count.
        while (cursor.moveToNext()) {
            try {
                TEbpBeacon tEbpBeacon = new TEbpBeacon();
                tEbpBeacon._id = cursor.getInt(indexId);

                if (indexBeaconId >= 0) {
                    tEbpBeacon.beaconId = cursor.getInt(indexBeaconId);
                }

                if (indexBeaconName >= 0) {
                    tEbpBeacon.beaconName = cursor.getString(indexBeaconName);
                }

                if (indexUuid >= 0) {
                    tEbpBeacon.uuid = cursor.getString(indexUuid);
                }

                if (indexMajor >= 0) {
                    tEbpBeacon.major = cursor.getString(indexMajor);
                }

                if (indexMinor >= 0) {
                    tEbpBeacon.minor = cursor.getString(indexMinor);
                }

                if (indexProximity >= 0) {
                    tEbpBeacon.proximity = cursor.getInt(indexProximity);
                }

                if (indexActions >= 0) {
                    tEbpBeacon.actions = cursor.getInt(indexActions);
                }

                if (indexPlaceType >= 0) {
                    tEbpBeacon.placeType = cursor.getInt(indexPlaceType);
                }

                if (indexFacilityId >= 0) {
                    tEbpBeacon.facilityId = cursor.getInt(indexFacilityId);
                }

                if (indexLatitude >= 0) {
                    tEbpBeacon.latitude = cursor.getString(indexLatitude);
                }

                if (indexLongitude >= 0) {
                    tEbpBeacon.longitude = cursor.getString(indexLongitude);
                }

                if (indexMacaddress >= 0) {
                    tEbpBeacon.macaddress = cursor.getString(indexMacaddress);
                }

                if (indexLocalName >= 0) {
                    tEbpBeacon.localName = cursor.getString(indexLocalName);
                }

                if (indexModuleId >= 0) {
                    tEbpBeacon.moduleId = cursor.getString(indexModuleId);
                }

                if (indexFirmwareVersion >= 0) {
                    tEbpBeacon.firmwareVersion = cursor.getString(indexFirmwareVersion);
                }

                if (indexBatteryLevel >= 0) {
                    tEbpBeacon.batteryLevel = cursor.getInt(indexBatteryLevel);
                }

                if (indexRssi >= 0) {
                    tEbpBeacon.rssi = cursor.getInt(indexRssi);
                }

                if (indexCreated >= 0) {
                    tEbpBeacon.created = cursor.getString(indexCreated);
                }

                if (indexUpdated >= 0) {
                    tEbpBeacon.updated = cursor.getString(indexUpdated);
                }

                results.add(tEbpBeacon);
            } catch (Exception e) {
                writeLog(-1, "", e);
            }
        }

        return results;
    }

    /**
     * cursorから読み取り
     *
     * @param cursor カーソル
     * @return ビーコン
     */
    private TEbpBeacon readCursor(Cursor cursor) {
        // Yields null for a null or empty cursor, or when _id is missing from the result.
        if (cursor == null) return null;
        if (cursor.getCount() < 1) return null;

        // One object is reused across loop passes. If a row fails halfway, the next attempt
        // overwrites the fields already set before it returns.
        TEbpBeacon tEbpBeacon = new TEbpBeacon();
        int indexId = cursor.getColumnIndex(COL_ID);
        if (indexId < 0) return null;

        int indexBeaconId = cursor.getColumnIndex(COL_BEACON_ID);
        int indexBeaconName = cursor.getColumnIndex(COL_BEACON_NAME);
        int indexUuid = cursor.getColumnIndex(COL_UUID);
        int indexMajor = cursor.getColumnIndex(COL_MAJOR);
        int indexMinor = cursor.getColumnIndex(COL_MINOR);
        int indexProximity = cursor.getColumnIndex(COL_PROXIMITY);
        int indexActions = cursor.getColumnIndex(COL_ACTIONS);
        int indexPlaceType = cursor.getColumnIndex(COL_PLACE_TYPE);
        int indexFacilityId = cursor.getColumnIndex(COL_FACILITY_ID);
        int indexLatitude = cursor.getColumnIndex(COL_LATITUDE);
        int indexLongitude = cursor.getColumnIndex(COL_LONGITUDE);
        int indexMacaddress = cursor.getColumnIndex(COL_MACADDRESS);
        int indexLocalName = cursor.getColumnIndex(COL_LOCAL_NAME);
        int indexModuleId = cursor.getColumnIndex(COL_MODULE_ID);
        int indexFirmwareVersion = cursor.getColumnIndex(COL_FIRMWARE_VERSION);
        int indexBatteryLevel = cursor.getColumnIndex(COL_BATTERY_LEVEL);
        int indexRssi = cursor.getColumnIndex(COL_RSSI);

        int indexCreated = cursor.getColumnIndex(COL_CREATED);
        int indexUpdated = cursor.getColumnIndex(COL_UPDATED);

        // 最初に読み取れた行を返す
        while (cursor.moveToNext()) {
            try {
                tEbpBeacon._id = cursor.getInt(indexId);

                if (indexBeaconId >= 0) {
                    tEbpBeacon.beaconId = cursor.getInt(indexBeaconId);
                }

                if (indexBeaconName >= 0) {
                    tEbpBeacon.beaconName = cursor.getString(indexBeaconName);
                }

                if (indexUuid >= 0) {
                    tEbpBeacon.uuid = cursor.getString(indexUuid);
                }

                if (indexMajor >= 0) {
                    tEbpBeacon.major = cursor.getString(indexMajor);
                }

                if (indexMinor >= 0) {
                    tEbpBeacon.minor = cursor.getString(indexMinor);
                }

                if (indexProximity >= 0) {
                    tEbpBeacon.proximity = cursor.getInt(indexProximity);
                }

                if (indexActions >= 0) {
                    tEbpBeacon.actions = cursor.getInt(indexActions);
                }

                if (indexPlaceType >= 0) {
                    tEbpBeacon.placeType = cursor.getInt(indexPlaceType);
                }

                if (indexFacilityId >= 0) {
                    tEbpBeacon.facilityId = cursor.getInt(indexFacilityId);
                }

                if (indexLatitude >= 0) {
                    tEbpBeacon.latitude = cursor.getString(indexLatitude);
                }

                if (indexLongitude >= 0) {
                    tEbpBeacon.longitude = cursor.getString(indexLongitude);
                }

                if (indexMacaddress >= 0) {
                    tEbpBeacon.macaddress = cursor.getString(indexMacaddress);
                }

                if (indexLocalName >= 0) {
                    tEbpBeacon.localName = cursor.getString(indexLocalName);
                }

                if (indexModuleId >= 0) {
                    tEbpBeacon.moduleId = cursor.getString(indexModuleId);
                }

                if (indexFirmwareVersion >= 0) {
                    tEbpBeacon.firmwareVersion = cursor.getString(indexFirmwareVersion);
                }

                if (indexBatteryLevel >= 0) {
                    tEbpBeacon.batteryLevel = cursor.getInt(indexBatteryLevel);
                }

                if (indexRssi >= 0) {
                    tEbpBeacon.rssi = cursor.getInt(indexRssi);
                }

                if (indexCreated >= 0) {
                    tEbpBeacon.created = cursor.getString(indexCreated);
                }

                if (indexUpdated >= 0) {
                    tEbpBeacon.updated = cursor.getString(indexUpdated);
                }
                return tEbpBeacon;
            } catch (Exception e) {
                writeLog(-1, "", e);
            }
        }

        // Reached only when every row threw while being read.
        return null;
    }

    /**
     * すべてのbeaconのアクション状態を0に戻す
     * @param context コンテキスト
     */
    public void resetAllBeaconActionStatus(Context context) {
        // getAll returns null for an empty table, in which case nothing is reset. Each beacon is
        // passed to the action helper with ACTION_STATUS_NONE, one call per beacon.
        List<TEbpBeacon> list = getAll();
        if (list != null) {
            for (TEbpBeacon tEbpBeacon : list) {
                // This method is not synchronized itself; getAll takes the lock only while the
                // list is read, not during the per-beacon calls.
                EbpBeaconActionDbHelper.getInstance(context).updateStatusForBeacon(tEbpBeacon, TEbpBeaconAction.ACTION_STATUS_NONE);
            }
        }
    }

    /**
     * ログ用関数
     * @param logLevel ログレベル
     * @param message メッセージ
     * @param e 例外
     */
    private void writeLog(int logLevel, String message, Exception e) {
        // Level 0 logs at info without an exception and at verbose with one. Level -1 logs at
        // error. Any other level is dropped.
        if (logLevel == 0) {
            if (e != null) {
                Log.v("EbpBeaconDbHelper", message, e);
            } else {
                Log.i("EbpBeaconDbHelper", message);
            }
        } else if (logLevel == -1) {
            if (e != null) {
                // Callers pass "" as the message with an exception, so the exception's own
                // localized text is used as the log message instead.
                Log.e("EbpBeaconDbHelper", e.getLocalizedMessage(), e);
            } else {
                Log.e("EbpBeaconDbHelper", message);
            }
        }
    }
}
