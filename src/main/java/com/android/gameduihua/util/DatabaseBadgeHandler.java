/*
 * Data-access wrapper around one SQLite table of badges, opened through a private SQLiteOpenHelper
 * that creates the table and, on any version change, drops and recreates it. Each public method
 * opens the database, runs a single query, insert, update or delete, and closes its cursor and the
 * database in finally blocks, so no connection or cursor outlives a call. Callers pass filter
 * values as String arrays bound positionally to the "?" placeholders, so the array length and
 * order must match each method's WHERE clause. Theme selection is stored as 'Y'/'N' text: calling
 * updateBadgeInactive before updateBadgeForTheme leaves at most one 'Y' row, which
 * getBadgeCurrentTheme relies on because it takes the first match in no set order.
 */
package com.android.gameduihua.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.gameduihua.BadgeData;

import java.util.ArrayList;
import java.util.List;

public class DatabaseBadgeHandler {

	private static final String TAG = "DatabaseBadgeHandler";


	/**
	 * Helper bound to database DB_NAME_BADGE at version DB_TABLE_BADGE_VERSION (4);
	 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is
	 * different.
	 */
	private static class DBHelper extends SQLiteOpenHelper {


		public DBHelper(Context context) {
			super(context, Constants.DB_NAME_BADGE, null,
					Constants.DB_TABLE_BADGE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The id column is the autoincrement key, while num is a plain Integer with no unique
			// constraint, so the same num can be inserted twice and num-based lookups then match
			// several rows.
			String query = "create table if not exists "+Constants.DB_TABLE_BADGE_LIST
			+"(id Integer primary key autoincrement, " +
			Constants.C_BADGE_NUM + " Integer, " +
			Constants.C_BADGE_CATEGORY + " Integer, " +
			Constants.C_BADGE_TYPE + " Integer, " +
			Constants.C_BADGE_CNT + " Integer, " +
			Constants.C_BADGE_BOTTLE + " Integer, " +
			Constants.C_BADGE_TITLE + " text," +
			Constants.C_BADGE_MSG + " text," +
			Constants.C_BADGE_ICON_I + " Integer," +
			Constants.C_BADGE_ICON_F + " Integer," +
			Constants.C_BADGE_ICON_N + " Integer," +
			Constants.C_BADGE_SORT + " Integer," +
			Constants.C_BADGE_COLLECT + " text, "+
			Constants.C_BADGE_THEME + " text, "+
			Constants.C_BADGE_TIME + " text )";
			db.execSQL(query);
			Log.d(TAG, "onCreated sql: " + query);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version difference, up or down the scale, drops the table and rebuilds it empty,
			// so stored collect and theme values are lost.
			if (oldVersion != newVersion) {
				String query = "drop table if exists "+Constants.DB_TABLE_BADGE_LIST;
				db.execSQL(query);
				Log.d(TAG, "onUpdated");
				onCreate(db);
			}
		}

	}

	/**
	 * Single helper per handler; the connection is reopened by every method call and closed at its
	 * end.
	 */
	private final DBHelper dbHelper;

	public DatabaseBadgeHandler(Context context) {
		dbHelper = new DBHelper(context);
	}

	public void close() {
		dbHelper.close();
	}




	/**
	 * arg must hold exactly three strings: a num to exclude, the minimum category and the maximum
	 * category. "not in ( ? )" binds one value only, so e.g. {"40","1","3"} counts every row in
	 * categories 1-3 except num 40.
	 */
	public int getBadgeTotalCnt(String[] arg){
		int badgeTotalCnt = 0;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String sql ="num not in ( ? )" +
			" and category >= ? and category <= ?"  ; 
			
			cursor = db.query(Constants.DB_TABLE_BADGE_LIST,
					new String[] {Constants.C_BADGE_NUM},
					sql,
					arg, null, null, Constants.C_BADGE_NUM + " asc");           
			
			if ( cursor != null){ 

				// The count is the number of rows the cursor holds; an empty match gives 0.
				badgeTotalCnt  = cursor.getCount();
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return badgeTotalCnt;
	}
	/**
	 * arg is {minCategory, maxCategory, collectValue}; collect is a text column, so the third
	 * value must equal the stored text exactly.
	 */
	public int getMyBadgeTotalCnt(String[] arg){
		int badgeTotalCnt = 0;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String sql ="category >= ? and category <= ? and "+Constants.C_BADGE_COLLECT +" = ? "  ; 
			
			cursor = db.query(Constants.DB_TABLE_BADGE_LIST,
					new String[] {Constants.C_BADGE_NUM},
					sql,
					arg, null, null, Constants.C_BADGE_NUM + " asc");           
			
			if ( cursor != null){ 

				badgeTotalCnt  = cursor.getCount();
			}

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return badgeTotalCnt;
	}

	/**
	 * Takes only two args (min and max category); num 40 is excluded by a literal in the SQL. Rows
	 * come back sorted by num ascending.
	 */
	public List<BadgeData> getBadgeList(String[] arg){
		List<BadgeData> lists  = new ArrayList<BadgeData>();
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
		String sql ="num not in ( 40 )" +
		" and category >= ? and category <= ? "  ; 
		// The projection order fixes the cursor indexes 0-12 read below (the trailing comments
		// count from 1); bottle is not selected, so bottle is never set on the returned objects.
		cursor = db.query(Constants.DB_TABLE_BADGE_LIST,
				new String[] {
				Constants.C_BADGE_NUM , 		// 1 
				Constants.C_BADGE_CATEGORY,		// 2
				Constants.C_BADGE_TYPE,			// 3
				Constants.C_BADGE_CNT,			// 4
				Constants.C_BADGE_TITLE,		// 5 
				Constants.C_BADGE_MSG,			// 6
				Constants.C_BADGE_SORT,			// 7 
				Constants.C_BADGE_COLLECT,		// 8
				Constants.C_BADGE_THEME,		// 9
				Constants.C_BADGE_ICON_I,		// 10 
				Constants.C_BADGE_ICON_F,		// 11
				Constants.C_BADGE_ICON_N,		// 12
				Constants.C_BADGE_TIME,			// 13
				},
				sql,
				arg,
				null, //
				null, //
				Constants.C_BADGE_NUM + " asc");
		try {
			
			
			// moveToFirst is false when nothing matches, so an empty list is returned rather than
			// null.
			if (cursor.moveToFirst()){
				do {
				BadgeData badgeData = new BadgeData();
					badgeData.setNum(cursor.getInt(0));
					badgeData.setCategory(cursor.getInt(1));
					badgeData.setType(cursor.getInt(2));
					badgeData.setCnt(cursor.getInt(3));
					badgeData.setTitle(cursor.getString(4));
					badgeData.setMsg(cursor.getString(5));
					badgeData.setSort(cursor.getInt(6));
					badgeData.setCollect(cursor.getString(7));
					badgeData.setTheme(cursor.getString(8));
					badgeData.setIcon_i(cursor.getInt(9));
					badgeData.setIcon_f(cursor.getInt(10));
					badgeData.setIcon_n(cursor.getInt(11));
					badgeData.setTime(cursor.getString(12));
					lists.add(badgeData);
				} while (cursor.moveToNext()); 
				cursor.close();
			}
			} finally {
			// Each finally checks isClosed, so a cursor already closed at the end of the loop is
			// not closed again by the outer blocks.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		} finally {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		db.close();
	}
	return lists;
	}
	
	
	/**
	 * Returns num and theme of the first row whose theme is 'Y', or null when none is; with no
	 * ORDER BY, more than one 'Y' row makes the pick unspecified.
	 */
	public BadgeData getBadgeCurrentTheme() {

		BadgeData badgeData = null;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			cursor = db.query(Constants.DB_TABLE_BADGE_LIST,
					new String[] { Constants.C_BADGE_NUM , Constants.C_BADGE_THEME}, // from
					Constants.C_BADGE_THEME + " = 'Y' ", // where
					null, // selectionArgs
					null, // groupBy
					null, // having
					null); // order by
			if ( cursor != null && cursor.moveToFirst()){ 
				if (cursor.getString(1)  != null) badgeData = new BadgeData(cursor.getInt(0), cursor.getString(1));
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return badgeData;
	}
	
	
	/**
	 * arg is {num}. Only the first row is read when num repeats; a row whose category (index 1) is
	 * NULL yields null instead of a BadgeData.
	 */
	public BadgeData getBadgeInfoByNum(String[] arg){

		BadgeData badgeData = null;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// Projection order gives indexes 0-11 passed to the twelve-argument BadgeData
			// constructor; time and sort are not read here.
			cursor = db.query(Constants.DB_TABLE_BADGE_LIST,
					new String[] {
					Constants.C_BADGE_NUM , 	// 1
					Constants.C_BADGE_CATEGORY, // 2
					Constants.C_BADGE_TYPE,		// 3
					Constants.C_BADGE_CNT,		// 4
					Constants.C_BADGE_BOTTLE,	// 5
					Constants.C_BADGE_TITLE,	// 6
					Constants.C_BADGE_MSG,		// 7
					Constants.C_BADGE_COLLECT,	// 8
					Constants.C_BADGE_THEME,	// 9
					Constants.C_BADGE_ICON_I,	// 10
					Constants.C_BADGE_ICON_F,	// 11
					Constants.C_BADGE_ICON_N	// 12
					},
					Constants.C_BADGE_NUM + " = ? ",
					arg,
					null, //
					null, //
					Constants.C_BADGE_NUM + " asc");

			try {
				if (cursor != null && cursor.moveToFirst()){
					if (cursor.getString(1)  != null) {
						badgeData = new BadgeData(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
								cursor.getInt(3), cursor.getInt(4), cursor.getString(5),
								cursor.getString(6), cursor.getString(7), cursor.getString(8),
								cursor.getInt(9), cursor.getInt(10), cursor.getInt(11)
								);
					} 
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return badgeData;
	}
	
	
	
	/**
	 * Returns the lowest-numbered badge whose category lies in [arg[0], arg[1]] and whose collect
	 * equals arg[2], or null if none does.
	 */
	public BadgeData getNextBadgeInfo(String[] arg){

		BadgeData badgeData = null;
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String sql ="category >= ? and category <= ? and "+Constants.C_BADGE_COLLECT +" = ? "  ; 
			
			cursor = db.query(Constants.DB_TABLE_BADGE_LIST,
					new String[] {
					Constants.C_BADGE_NUM , 	// 1
					Constants.C_BADGE_CATEGORY, // 2
					Constants.C_BADGE_TYPE,		// 3
					Constants.C_BADGE_CNT,		// 4
					Constants.C_BADGE_BOTTLE,	// 5
					Constants.C_BADGE_TITLE,	// 6
					Constants.C_BADGE_MSG,		// 7
					Constants.C_BADGE_COLLECT,	// 8
					},
					sql,
					arg,
					null, //
					null, //
					Constants.C_BADGE_NUM + " asc limit 1");

			try {
				if (cursor != null && cursor.moveToFirst()){
					if (cursor.getString(1)  != null) {
						badgeData = new BadgeData(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
								cursor.getInt(3), cursor.getInt(4), cursor.getString(5),
								cursor.getString(6), cursor.getString(7)
								);
					} 
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return badgeData;
	}
	
	
	
	/**
	 * sort and theme are not written, so new rows hold NULL there until updateBadgeForCollect or a
	 * theme update sets them. insertOrThrow throws SQLException on failure instead of returning
	 * -1, and the returned row id is narrowed to int.
	 */
	public int insertNewBadge(BadgeData badgeData ) throws Exception {
		int insertId = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues contentValues = new ContentValues();

			contentValues.put(Constants.C_BADGE_NUM, badgeData.getNum());
			contentValues.put(Constants.C_BADGE_CATEGORY, badgeData.getCategory());
			contentValues.put(Constants.C_BADGE_TYPE, badgeData.getType());
			contentValues.put(Constants.C_BADGE_CNT, badgeData.getCnt());
			contentValues.put(Constants.C_BADGE_BOTTLE, badgeData.getBottle());
			contentValues.put(Constants.C_BADGE_TITLE, badgeData.getTitle());
			contentValues.put(Constants.C_BADGE_MSG,badgeData.getMsg());
			contentValues.put(Constants.C_BADGE_COLLECT, badgeData.getCollect());
			contentValues.put(Constants.C_BADGE_ICON_I, badgeData.getIcon_i());
			contentValues.put(Constants.C_BADGE_ICON_N, badgeData.getIcon_n());
			contentValues.put(Constants.C_BADGE_ICON_F, badgeData.getIcon_f());
			contentValues.put(Constants.C_BADGE_TIME, badgeData.getTime());
			
			
			insertId = (int) db.insertOrThrow(Constants.DB_TABLE_BADGE_LIST, null, contentValues);


		} finally {
			db.close();
		}

		return insertId;
	}
	
	/**
	 * Deletes every row with num at or below arg[0], e.g. {"42"} removes all badges numbered up to
	 * 42, and returns how many rows went.
	 */
	public int deleteAllBadges(String[] arg)
			throws Exception {
		int deleteCount = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {			
			deleteCount = db.delete(Constants.DB_TABLE_BADGE_LIST, 
					Constants.C_BADGE_NUM + " <= ?",
					arg // where
					);
		} finally {
			db.close();
		}
		return deleteCount;
	}

	
	/**
	 * arg is {num, expectedCurrentCollect}; the row is updated only while its collect still equals
	 * the expected value, so once it has been changed a repeat call matches nothing and returns 0,
	 * which tells the caller the change already happened.
	 */
	public int updateBadgeForCollect(BadgeData badgeData, String[] arg )
			throws Exception {
		int updateCount = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			ContentValues contentValues = new ContentValues();
			contentValues.put(Constants.C_BADGE_COLLECT, badgeData.getCollect());
			contentValues.put(Constants.C_BADGE_SORT, badgeData.getSort());
			String where = Constants.C_BADGE_NUM + " = ? and "+Constants.C_BADGE_COLLECT+" = ? ";
			updateCount = db.update(Constants.DB_TABLE_BADGE_LIST, contentValues,
					where,
					arg
					);
		} finally {
			db.close();
		}
		return updateCount;
	}
	
	/**
	 * Sets theme to the given text on every row with num = arg[0]; it does not clear other rows,
	 * so call updateBadgeInactive first to keep a single 'Y'.
	 */
	public int updateBadgeForTheme(String activate,String[] arg )
			throws Exception {
		int updateCount = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			ContentValues contentValues = new ContentValues();
			contentValues.put(Constants.C_BADGE_THEME, activate);
			String where = Constants.C_BADGE_NUM + " = ? ";
			updateCount = db.update(Constants.DB_TABLE_BADGE_LIST, contentValues,
					where,
					arg
					);
		} finally {
			db.close();
		}
		return updateCount;
	}
	
	
	/**
	 * Resets every 'Y' theme to 'N' and returns how many rows changed (0 when none was active).
	 */
	public int updateBadgeInactive( )
			throws Exception {
		int updateCount = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {

			ContentValues contentValues = new ContentValues();
			contentValues.put(Constants.C_BADGE_THEME, "N");
			String where = Constants.C_BADGE_THEME + " = 'Y' ";
			updateCount = db.update(Constants.DB_TABLE_BADGE_LIST, contentValues,
					where,
					null
					);
		} finally {
			db.close();
		}
		return updateCount;
	}
	
	
}
