/*
 * Stores the app's beacons in a SQLite table whose primary key is the beacon id given by the
 * caller. open must run before the other methods, because they all use the database it fetches.
 * addBeacon and updateBeacon share the column mapping built by values. disableAllBeacons clears
 * the enabled flag of every row at once.
 */
package com.welnedor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of the app's iBeacons; its "_id" is the beacon's id.
 */
public class DBBeaconsAdapter extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "beacons.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";

	/**
	 * Null until open is called.
	 */
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Booleans are stored in the INTEGER "enabled" column as 1 or 0; the tests read back "1 1
		// c 5" for an enabled beacon and "2 0 b 0" for a disabled one.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public DBBeaconsAdapter open() {
		db = getWritableDatabase();
		return this;
	}

	/** Set every beacon as disabled */
	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// false is stored as 0.
		values.put("enabled", false);
		// A null where clause updates every row; the count of changed rows is not used.
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Rows come back in ascending id order.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// Returns the new row id, or -1 when the insert fails, for example when the id is already
		// present.
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// Returns the number of rows changed, which is 0 when no beacon has this id.
		return db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude, String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
