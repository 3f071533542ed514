/*
 * Persists scoped key/value entries in a SQLite table eosdata, with a synchronized in-memory map
 * keyed by "scope||key" in front of it. The constructor opens the sandbox database, creates the
 * table or migrates it to schema version 2, and compiles insert, update and delete statements that
 * every call reuses. load checks the cache first, then reads the first matching row, drops it if
 * its expiry has passed, and rebuilds a String, Double, byte[], Map or List from the type column.
 * save turns the value into text or a blob, updates the cache, then inserts or updates depending
 * on whether a row already exists; a null or empty value deletes the entry instead. Database work
 * is serialized by a ReentrantLock, and the database is closed when the runtime signals system
 * stop.
 */
package com.hp.eos.android.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key/value store over table eosdata, keyed by scope and key, with an in-memory cache in front.
 * Strings and numbers go in the value column as text. byte[] goes in the data blob. Maps and Lists
 * are stored as JSON text in the data blob with type "json".
 */
public class SystemDatabaseImpl implements SystemDatabase
{

	private static final String TAG = SystemDatabaseImpl.class.getSimpleName();
	private final SQLiteDatabase database;
	private final SQLiteStatement insertStmt;
	private final SQLiteStatement insertDataStmt;
	private final SQLiteStatement updateStmt;
	private final SQLiteStatement updateDataStmt;
	private final SQLiteStatement deleteStmt;

	private static final String JSON_TYPE = "json";
	private static final String STRING_TYPE = "string";
	private static final String DATA_TYPE = "data";
	private static final String NUMBER_TYPE = "number";
	private static final String IMAGE_TYPE = "image";
	private static final String NULL_VALUE = "__NULL__";

	/**
	 * Keys are "scope||key" and values are the decoded objects; only entries without an expiry are
	 * placed here.
	 */
	private final Map<String, Object> cache;

	/**
	 * Guards the shared compiled statements and the queries; the cache is a synchronized map, so
	 * cache hits never take this lock.
	 */
	private ReentrantLock dbLock;

	public SystemDatabaseImpl(final GlobalSandbox sandbox) {
		String database = SystemConfig.DEFAULT_SYSTEM_DATABASE;
		if (SystemConfig.CURRENT != null) {
			database = SystemConfig.CURRENT.getSystemDatabase();
		}

		this.database = sandbox.openOrCreateDatabase(database);
		// Version 0 means a fresh file; if the create fails, for example because the table already
		// exists, the error is only logged and the version still becomes 2.
		if (this.database.getVersion() == 0) {
			try {
				this.database
						.execSQL("create table eosdata (scope text, key text, value text, data blob, type text, expired number)");
			} catch (SQLException e) {
				Log.i(TAG, e.getMessage());
			}
			this.database.setVersion(2);
		} else if (this.database.getVersion() == 1) {
			try {
				this.database
						.execSQL("alter table eosdata add expired number default 0");
				this.database.execSQL("alter table eosdata add data blob");
				this.database.execSQL("alter table eosdata add type text");
			} catch (SQLException e) {
				Log.i(TAG, e.getMessage());
			}
			this.database.setVersion(2);
		}

		// Insert and update statements share the parameter order value-or-data, type, expired,
		// key, scope, so save binds all four the same way.
		insertStmt = this.database
				.compileStatement("insert into eosdata (value, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		insertDataStmt = this.database
				.compileStatement("insert into eosdata (data, type, expired, key, scope) values(?, ?, ?, ?, ?)");
		// Each update nulls the other column, so a row never holds both text and a blob.
		updateStmt = this.database
				.compileStatement("update eosdata set value=?,data=null,type=?,expired=? where key=? and scope=?");
		updateDataStmt = this.database
				.compileStatement("update eosdata set value=null,data=?,type=?,expired=? where key=? and scope=?");
		// This statement takes scope before key, the reverse of the others.
		deleteStmt = this.database
				.compileStatement("delete from eosdata where scope = ? and key = ?");
		cache = Collections.synchronizedMap(new HashMap<String, Object>());

		dbLock = new ReentrantLock();

		RuntimeContext.addListener(new RuntimeContext.RuntimeContextListener() {
			public void onSystemStop() {
				SystemDatabaseImpl.this.database.close();
			}

			public void onSystemStart() {
			}
		});
	}

	/**
	 * Returns null for any non-String entry; a saved 3 is loaded as the Double 3.0, so this
	 * returns null for it.
	 */
	public String loadString(String key, String scope) {
		Object ret = this.load(key, scope);
		String value = null;
		if (ret instanceof String) {
			value = (String) ret;
		}

		return value;
	}

	/**
	 * The empty scope is the same default scope that save(key, value) writes to.
	 */
	public String loadString(String key) {
		return loadString(key, "");
	}

	public Object load(String key, String scope) {
		String cacheKey = scope + "||" + key;
		Object ret = cache.get(cacheKey);
		// A null result is never cached, so keys with no row or an expired row query the database
		// on every call.
		if (ret == null) {
			try {
				dbLock.lock();

				Cursor cursor = null;
				try {
					cursor = this.database.rawQuery(
							"select value,data,type,expired from eosdata where key=? and scope=?",
							new String[] { key, scope });

					// Only the first matching row is used; every path through the loop body ends
					// in a break.
					while (cursor.moveToNext()) {
						String value = cursor.getString(0);
						byte[] data = cursor.getBlob(1);
						String type = cursor.getString(2);
						double expired = cursor.getDouble(3);

						// Zero means no expiry; otherwise the value is compared with the current
						// epoch second, so expired 100 with a current time of 150 discards the
						// row, though the row itself is not deleted.
						if (expired != 0
								&& expired <= System.currentTimeMillis() / 1000) {
							System.out.println(String.format(
									"%s-%s expired", scope,
									key));

							break;
						}

						// The type column picks the decoding; string rows fall through to the last
						// branch.
						if (DATA_TYPE.equals(type) && data != null) {
							ret = data;
						} else if (NUMBER_TYPE.equals(type) && value != null) {
							// Numbers always come back as Double, so a saved Integer 5 loads as
							// 5.0.
							ret = Double.valueOf(value);
						} else if (JSON_TYPE.equals(type) && data != null) {

							// JSON text starting with { becomes a map and text starting with [
							// becomes a list; anything else leaves ret null.
							String jsonString = new String(data);
							if (jsonString.startsWith("{")) {
								JSONObject json = new JSONObject(jsonString);
								ret = JSONUtil.toHashMap(json);
							} else if (jsonString.startsWith("[")) {
								JSONArray json = new JSONArray(jsonString);
								ret = JSONUtil.toArrayList(json);
							}
						} else if (value == null) {
						} else {
							ret = value;
						}
						// A value with an expiry is not cached, so each load checks it again.
						if (ret != null && expired == 0) {
							cache.put(cacheKey, ret);
						}
						break;
					}
				} finally {
					cursor.close();

					dbLock.unlock();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parse failures, such as a bad number or bad JSON text, make the load return
				// null.
				ret = null;
			}
		}

		return ret;
	}

	public void save(String key, Object value) {
		save(key, value, "", null);
	}

	public void save(String key, Object value, String scope) {
		save(key, value, scope, null);
	}

	public void save(String key, Object value, String scope, Double expiredInSecs) {
		// An empty string is treated like null, so "" can never be stored.
		if (value == null || "".equals(value)) {
			delete(key, scope);
			return;
		}

		String text = null;
		byte[] data = null;
		String type = null;
		try {
			// Checked in this order; a value of any other type leaves type null and is rejected
			// below.
			if (value instanceof String) {
				text = (String) value;
				type = STRING_TYPE;
			} else if (value instanceof byte[]) {
				data = (byte[]) value;
				type = DATA_TYPE;
			} else if (value instanceof Map) {
				JSONObject json = JSONUtil.fromJavaMap((Map) value);
				data = json.toString().getBytes();
				type = JSON_TYPE;
			} else if (value instanceof List) {
				JSONArray json = JSONUtil.fromJavaList((List) value);
				data = json.toString().getBytes();
				type = JSON_TYPE;
			} else if (value instanceof Number) {
				// The text is the number's toString, for example 2.5 is stored as "2.5".
				text = value.toString();
				type = NUMBER_TYPE;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Unsupported values are logged and nothing is written; the cache is left untouched.
		if (type == null) {
			Log.w(TAG, "Unable to save a value of " + value.getClass());
			return;
		}

		// The cache is set before the row is written, and it holds the caller's own object. A
		// value with an expiry is not cached, so each load checks it again.
		if (expiredInSecs == null) {
			cache.put(scope + "||" + key, value);
		} else {
			cache.remove(scope + "||" + key);
		}

		dbLock.lock();

		Cursor cursor = null;
		try {
			// This query only decides between insert and update; its columns are not read.
			cursor = this.database
					.rawQuery(
							"select value,data,type,expired from eosdata where key=? and scope=?",
							new String[] { key, scope });

			Double expired;

			if (expiredInSecs == null) {
				// An expiry of 0 is what load treats as never expiring.
				expired = 0d;
			} else {
				expired = expiredInSecs;
			}

			// No existing row means an insert; otherwise the same values are bound into the
			// matching update statement.
			if (!cursor.moveToNext()) {
				if (data != null) {
					insertDataStmt.bindBlob(1, data);
					insertDataStmt.bindString(2, type);
					insertDataStmt.bindDouble(3, expired);

					insertDataStmt.bindString(4, key);
					insertDataStmt.bindString(5, scope);
					insertDataStmt.executeInsert();
				} else {
					insertStmt.bindString(1, text);
					insertStmt.bindString(2, type);
					insertStmt.bindDouble(3, expired);

					insertStmt.bindString(4, key);
					insertStmt.bindString(5, scope);
					insertStmt.executeInsert();
				}

			} else {

				if (data != null) {
					updateDataStmt.bindBlob(1, data);
					updateDataStmt.bindString(2, type);
					updateDataStmt.bindDouble(3, expired);

					updateDataStmt.bindString(4, key);
					updateDataStmt.bindString(5, scope);
					updateDataStmt.executeInsert();
				} else {
					updateStmt.bindString(1, text);
					updateStmt.bindString(2, type);
					updateStmt.bindDouble(3, expired);
					updateStmt.bindString(4, key);
					updateStmt.bindString(5, scope);
					updateStmt.executeInsert();
				}
			}
		} finally {
			cursor.close();

			dbLock.unlock();
		}
	}

	public void delete(String key, String scope) {
		// The cache entry goes first, so later loads fall through to the database even if the
		// delete below fails.
		cache.remove(scope + "||" + key);
		try {
			dbLock.lock();

			deleteStmt.bindString(1, scope);
			deleteStmt.bindString(2, key);
			deleteStmt.execute();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbLock.unlock();
		}
	}

}
