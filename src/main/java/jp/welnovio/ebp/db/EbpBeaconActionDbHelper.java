/*
 * Stores beacon action records in a local SQLite table and offers lookup, insert, update and
 * delete through a process-wide singleton. Each operation opens the writable database lazily into
 * the shared db field, runs inside a transaction, and logs errors instead of throwing, so failures
 * show up as null or false. The query and change methods are synchronized on the instance;
 * updateStatusForBeacon is not, so its lookup and its update each take the lock separately.
 * actionStatusForBeacon and updateStatusForBeacon are built on findByBeaconID and update and use
 * TEbpBeacon.beaconId as the key.
 */
package jp.welnovio.ebp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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

/**
 * データベースアクセス用.
 */
public class EbpBeaconActionDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ebp_beacon_action.db";

	/**
	 * onUpgrade has an empty body, so raising this number changes no existing table.
	 */
	private static final int DATABASE_VERSION = 1;

	private final String TABLE_NAME = "beacon_action_table";

	private final String COL_ID = "_id";
	private final String COL_BEACON_ID = "beaconId";
	private final String COL_STATUS = "status";
	private final String COL_USED = "used_date";
	private final String COL_CREATED = "created_date";
	private final String COL_UPDATED = "last_update";

	/**
	 * onCreate joins these pieces into: create table beacon_action_table (_id integer primary key
	 * autoincrement not null, beaconId integer not null, status integer not null, used_date text,
	 * created_date text, last_update text); beaconId has no unique constraint, so several rows may
	 * share one value.
	 */
	private final String SQL_CREATE1 = "create table ";// 1
	private final String SQL_CREATE2 = " (" + COL_ID + " integer primary key autoincrement not null, "; // 2
	private final String SQL_CREATE3 = COL_BEACON_ID + " integer not null, "; // 3
	private final String SQL_CREATE4 = COL_STATUS + " integer not null, "; // 4
	private final String SQL_CREATE5 = COL_USED + " text, "; // 5
	private final String SQL_CREATE6 = COL_CREATED + " text, "; // 6
	private final String SQL_CREATE7 = COL_UPDATED + " text);"; // 7

	/**
	 * Opened on first use by whichever operation needs it, then reused by all of them.
	 */
	protected SQLiteDatabase db = null;

	private static EbpBeaconActionDbHelper instance = null;
	/**
	 * Synchronized so that concurrent first calls create a single helper; any context passed after
	 * that is ignored.
	 */
	public static synchronized EbpBeaconActionDbHelper getInstance(Context c) {
		if (instance == null) {
			instance = new EbpBeaconActionDbHelper(c);
		}
		return instance;
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context
	 */
	private EbpBeaconActionDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = SQL_CREATE1 + TABLE_NAME + SQL_CREATE2 + SQL_CREATE3
				+ SQL_CREATE4 + SQL_CREATE5 + SQL_CREATE6 + SQL_CREATE7;

		writeLog(0, "DatabaseHelper.onCreate() SQL = " + sql, null);

		try {
			db.execSQL(sql);

		} catch (Exception e) {
			// A failure here is only logged, so the table does not exist; later operations then
			// fail inside their own catch blocks and report null or false.
			writeLog(-1, "", e);
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * VACUUMコマンド実行.
	 */
	public synchronized void doVacuum() {

		try {
			if (db == null) {
				db = getWritableDatabase();
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
			return;
		}

		// VACUUM runs outside any transaction: SQLite refuses it within one.
		try {
			db.execSQL("vacuum");
		} catch (Exception e) {
			writeLog(-1, "", e);
		}
	}

	/**
	 * テーブル全検索
	 *
	 * @return
	 */
	public synchronized List<TEbpBeaconAction> getAll() {

		Cursor c = null;
		List<TEbpBeaconAction> list = null;

		try {
			if (db == null) {
				this.db = this.getWritableDatabase();
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
			return null;
		}

		try {
			db.beginTransaction();

			// Newest rows come first, because AUTOINCREMENT gives each insert a larger _id.
			c = db.query(TABLE_NAME, null, null, null, null, null, COL_ID
					+ " DESC");

			db.setTransactionSuccessful();

			// The cursor is read while it is still open and is closed in finally afterwards; with
			// no rows readCursors returns null, so an empty table yields null rather than an empty
			// list.
			list = this.readCursors(c);

			if (list != null) {
				writeLog(0, "getAll result = " + list.size(), null);
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
		} finally {
			db.endTransaction();
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * ビーコンIDをキーに検索
	 *
	 * @return
	 */
	public synchronized TEbpBeaconAction findByBeaconID(int beaconId) {

		Cursor c = null;
		TEbpBeaconAction result = null;

		try {
			if (db == null) {
				this.db = this.getWritableDatabase();
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
			return null;
		}

		try {
			db.beginTransaction();

			// The id is bound as text, and the column's integer affinity converts it, so "7"
			// matches 7. When several rows share the id, only the first one read is returned.
			c = db.query(TABLE_NAME, null, COL_BEACON_ID + " = ?",
					new String[] { "" + beaconId }, null, null, null);

			db.setTransactionSuccessful();

			result = this.readCursor(c);

		} catch (Exception e) {
			writeLog(-1, "", e);
		} finally {
			db.endTransaction();
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * 追加.
	 *
	 * @param action
	 * @return
	 */
	public synchronized boolean add(TEbpBeaconAction action) {

		boolean result = false;

		// A null action is rejected before the database is opened.
		if (action == null) {
			return result;
		}

		Date dt = new Date();
		// Writes the same "yyyy-MM-dd HH:mm:ss" text into both timestamps of the caller's object,
		// so add changes its argument.
		action.updated = action.created = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(dt);

		// The bind indices below follow this order: beaconId 1, status 2, used_date 3,
		// created_date 4, last_update 5; _id is left to AUTOINCREMENT.
		List<String> cols = Arrays.asList(COL_BEACON_ID, COL_STATUS, COL_USED,
				COL_CREATED, COL_UPDATED);

		String columns = " (" + TextUtils.join(", ", cols) + ")";
		String insertInto = "INSERT INTO " + TABLE_NAME + columns;

		List<String> placeholders = new ArrayList<String>();
		for (int i = 0; i < cols.size(); i++) {
			placeholders.add("?");
		}

		String valuesClause = " VALUES (" + TextUtils.join(", ", placeholders) + ")";

		// The result is INSERT INTO beacon_action_table (beaconId, status, used_date,
		// created_date, last_update) VALUES (?, ?, ?, ?, ?).
		String sql = insertInto + valuesClause;
		SQLiteStatement prep = null;
		placeholders.clear();

		try {
			if (db == null) {
				this.db = this.getWritableDatabase();
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
			return result;
		}

		try {
			db.beginTransaction();

			prep = db.compileStatement(sql);

			prep.bindLong(1, action.beaconId);
			prep.bindLong(2, action.status);
			// bindString throws IllegalArgumentException on null, so a null used, created or
			// updated lands in the catch block and add returns false.
			prep.bindString(3, action.used);
			prep.bindString(4, action.created);
			prep.bindString(5, action.updated);

			// The new row id returned here is dropped, so action._id keeps its old value, such as
			// the default -1.
			prep.executeInsert();

			db.setTransactionSuccessful();

			result = true;

		} catch (Exception e) {
			writeLog(-1, "", e);
		} finally {
			db.endTransaction();
			if (prep != null) {
				prep.close();
			}
		}
		return result;
	}

	/**
	 * 更新.
	 *
	 * @param action
	 * @return
	 */
	public synchronized boolean update(TEbpBeaconAction action) {

		boolean result = false;

		if (action == null) {
			return result;
		}

		ContentValues values = new ContentValues();

		// The WHERE clause matches on _id, so an action whose _id is still -1 matches no row;
		// result is still true, which means no exception occurred, not that a row changed.
		values.put(COL_ID, action._id);
		values.put(COL_BEACON_ID, action.beaconId);
		values.put(COL_STATUS, action.status);
		values.put(COL_USED, action.used);
		values.put(COL_CREATED, action.created);
		Date dt = new Date();
		// Only last_update is refreshed, in the same format as in add, and it is copied back into
		// the caller's object; created is written back unchanged.
		action.updated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault()).format(dt);
		values.put(COL_UPDATED, action.updated);

		try {
			if (db == null) {
				this.db = getWritableDatabase();
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
			return result;
		}

		try {
			db.beginTransaction();

			db.update(TABLE_NAME, values, COL_ID + " = ?", new String[] { ""
					+ values.getAsString(COL_ID) });

			db.setTransactionSuccessful();
			result = true;

		} catch (Exception e) {
			writeLog(-1, "", e);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * ビーコンIDをキーに削除.
	 *
	 * @param beaconId
	 * @return
	 */
	public synchronized boolean remove(int beaconId) {

		// Starts true, so deleting a beaconId that has no rows still reports success; every row
		// with that beaconId is removed.
		boolean result = true;

		try {
			if (db == null) {
				this.db = this.getWritableDatabase();
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
			return false;
		}

		try {
			db.beginTransaction();

			db.delete(TABLE_NAME, COL_BEACON_ID + " = ?",
					new String[] { "" + beaconId });

			db.setTransactionSuccessful();

		} catch (Exception e) {
			writeLog(-1, "", e);
			result = false;
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * テーブルの全レコード削除.
	 *
	 * @return
	 */
	public synchronized boolean removeAll() {

		boolean result = false;

		try {
			if (db == null) {
				this.db = this.getWritableDatabase();
			}

		} catch (Exception e) {
			writeLog(-1, "", e);
			return result;
		}

		try {
			db.beginTransaction();

			// A null WHERE clause deletes every row; AUTOINCREMENT keeps its counter, so new rows
			// do not reuse old _id values.
			db.delete(TABLE_NAME, null, null);

			db.setTransactionSuccessful();
			result = true;

		} catch (Exception e) {
			writeLog(-1, "", e);
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * カーソル読込
	 *
	 * @param c
	 * @return
	 */
	private List<TEbpBeaconAction> readCursors(Cursor c) {

		// Returns null for a null cursor, zero rows or a missing _id column; otherwise returns a
		// list in cursor order.
		List<TEbpBeaconAction> list = null;

		if (c != null) {

			writeLog(0, "readCursors getCount = " + c.getCount(), null);

			if (c.getCount() >= 1) {

				// Column indexes are looked up once; for any column reported as -1, that field
				// keeps its TEbpBeaconAction default.
				int beIdxId = c.getColumnIndex(COL_ID); // 0
				int beIdxBeaconId = c.getColumnIndex(COL_BEACON_ID); // 1
				int beIdxStatus = c.getColumnIndex(COL_STATUS); // 2
				int beIdxUsed = c.getColumnIndex(COL_USED); // 3
				int beIdxCreated = c.getColumnIndex(COL_CREATED); // 4
				int beIdxUpdated = c.getColumnIndex(COL_UPDATED); // 5

				if (beIdxId >= 0) {

					list = new ArrayList<TEbpBeaconAction>();

					// A fresh cursor sits before the first row, so moveToNext visits every row,
					// starting with the first.
					while (c.moveToNext()) {

						try {
							TEbpBeaconAction action = new TEbpBeaconAction();

							action._id = c.getInt(beIdxId); // 0

							if (beIdxBeaconId >= 0) {
								action.beaconId = c.getInt(beIdxBeaconId); // 1
							}

							if (beIdxStatus >= 0) {
								action.status = c.getInt(beIdxStatus); // 2
							}

							if (beIdxUsed >= 0) {
								action.used = c.getString(beIdxUsed); // 3
							}

							if (beIdxCreated >= 0) {
								action.created = c.getString(beIdxCreated); // 4
							}
							if (beIdxUpdated >= 0) {
								action.updated = c.getString(beIdxUpdated); // 5
							}

							list.add(action);

						} catch (Exception e) {
							// A row that fails to read is logged and skipped, and the remaining
							// rows are still collected.
							writeLog(-1, "", e);
						}

					}
				}
			}
		}
		return list;
	}

	/**
	 * カーソル読込
	 *
	 * @param c
	 * @return 読み込めた最初のレコード、なければnull
	 */
	private TEbpBeaconAction readCursor(Cursor c) {

		TEbpBeaconAction action = null;

		if (c != null && c.getCount() >= 1) {

			// A single object is reused: if reading a row throws, the loop moves to the next row
			// and overwrites the fields of that same object.
			TEbpBeaconAction found = new TEbpBeaconAction();

			int beIdxId = c.getColumnIndex(COL_ID); // 0
			int beIdxBeaconId = c.getColumnIndex(COL_BEACON_ID); // 1
			int beIdxStatus = c.getColumnIndex(COL_STATUS); // 2
			int beIdxUsed = c.getColumnIndex(COL_USED); // 3
			int beIdxCreated = c.getColumnIndex(COL_CREATED); // 4
			int beIdxUpdated = c.getColumnIndex(COL_UPDATED); // 5

			if (beIdxId >= 0) {

				while (c.moveToNext()) {

					try {

						found._id = c.getInt(beIdxId); // 0

						if (beIdxBeaconId >= 0) {
							found.beaconId = c.getInt(beIdxBeaconId); // 1
						}

						if (beIdxStatus >= 0) {
							found.status = c.getInt(beIdxStatus); // 2
						}

						if (beIdxUsed >= 0) {
							found.used = c.getString(beIdxUsed); // 3
						}

						if (beIdxCreated >= 0) {
							found.created = c.getString(beIdxCreated); // 4
						}
						if (beIdxUpdated >= 0) {
							found.updated = c.getString(beIdxUpdated); // 5
						}

						// Returns on the first row read, so later rows are never examined.
						return found;

					} catch (Exception e) {
						writeLog(-1, "", e);
					}
				}
			}
		}
		return action;
	}

	/**
	 * データ操作.
	 *
	 * @return アクション状態
	 */
	public synchronized int actionStatusForBeacon(TEbpBeacon beacon) {

		// A beacon with no stored action counts as ACTION_STATUS_NONE; a null beacon throws
		// NullPointerException, which is not caught.
		int status = TEbpBeaconAction.ACTION_STATUS_NONE;

		TEbpBeaconAction action = findByBeaconID(beacon.beaconId);
		if (action != null) {
			status = action.status;
		}

		return status;
	}

	/**
	 *
	 * @param beacon
	 * @param status
	 */
	public void updateStatusForBeacon(TEbpBeacon beacon, int status) {

		// Only an existing row is changed: when nothing matches, nothing is inserted, and the
		// boolean returned by update is ignored.
		TEbpBeaconAction action = findByBeaconID(beacon.beaconId);
		if (action != null) {

			action.status = status;
			update(action);
		}
	}

	/**
	 *
	 * @param mode 0: 情報, -1: エラー
	 * @param str
	 * @param e
	 */
	private void writeLog(int mode, String str, Exception e) {
		// Mode 0 logs at info level, or at verbose when an exception is given; mode -1 logs at
		// error level, using the exception's message when one is present; any other mode writes
		// nothing.
		if (mode == 0) {
			if (e != null) {
				Log.v(getClass().getSimpleName(), str, e);
			} else {
				Log.i(getClass().getSimpleName(), str);
			}
		} else if (mode == -1) {
			if (e != null) {
				Log.e(getClass().getSimpleName(), e.getLocalizedMessage(),
						e);
			} else {
				Log.e(getClass().getSimpleName(), str);
			}
		}
	}
}
