/*
 * Process-wide SQLite store behind static methods: init opens one writable database that all later
 * calls share. Until init succeeds, readers return null or false and writers do nothing, after
 * logging an error. Settings go through readConfig/writeConfig (config table) or
 * readAppInfo/writeAppInfo (app_info table). These look rows up by PayloadDigest.digest of the key
 * name and store values as PayloadDigest.toBytes blobs. Timestamp lists are kept as comma-joined
 * strings. The msg table is trimmed to the newest 500 rows after each insert.
 */
package com.netease.npnssdk.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.LinkedList;

import com.netease.npnssdk.client.Logger;
import com.netease.npnssdk.client.PayloadDigest;

/**
 * 本地存储库
 *
 */
public class LocalStore {
	
	private static final String TAG = Logger.tagFor(LocalStore.class);
	/**
	 * 数据库助手
	 */
	private static DatabaseHelper helper = null;
	/**
	 * 可写数据库对象
	 */
	private static SQLiteDatabase db = null;
	
	/**
	 * 初始化本地库
	 * @param context 上下文
	 */
	public static synchronized void init(Context context) {
		// Skips the work once both objects exist. If getWritableDatabase failed, db stays null and
		// the next init call retries with a new helper.
		if(helper == null || db == null) {
		    helper = new DatabaseHelper(context);
		    // PayloadDigest is initialized here, before any key digest or value conversion below
		    // uses it.
		    PayloadDigest.init(context);
		    try {
		    	db = helper.getWritableDatabase();
		    } catch (SQLiteException e) {
		        e.printStackTrace();
		        Logger.logError(TAG, "SQLiteException:" + e.getMessage());
		        db = null;
		    }
		}
	}
	
	public static void setAppId(String app_id) {
		writeAppInfo("app_id", app_id);
	}
	
	public static String getAppId() {
		return readAppInfo("app_id");
	}
	
	public static void setTicket(String ticket) {
		writeAppInfo("ticket", ticket);
	}
	
	public static String getTicket() {
		return readAppInfo("ticket");
	}
	
	public static void setReceiverClass(String receiver_class) {
		writeAppInfo("receiver_class", receiver_class);
	}
	
	public static String getReceiverClass() {
		return readAppInfo("receiver_class");
	}
	
	public static void setPushEnabled(boolean value) {
		writeFlag("push_enabled", value);
	}
	
	/**
	 * Returns null when never written, false only for a stored "0", and true for any other stored
	 * string.
	 */
	public static Boolean getPushEnabled() {
		String push_enabled = readConfig("push_enabled");
		if(push_enabled == null) return null;
		if(push_enabled.equals("0")) return false;
		return true;
	}
	
	public static void setLatestNotifyNumber(int value) {
		writeInt("latest_notify_number", value);
	}
	
	public static void setDebugMode(boolean mode) {
		writeFlag("debug_mode", mode);
	}
	
	public static Boolean getDebugMode() {
		String debug_mode = readConfig("debug_mode");
		if(debug_mode == null) return null;
		if(debug_mode.equals("0")) return false;
		return true;	
	}
	
	public static void setRemoteConfig(String json) {
		writeConfig("remote_config", json);
	}
	
	public static String getRemoteConfig() {
		return readConfig("remote_config");
	}
	
	/**
	 * Each value is followed by a comma, so [10, 20] becomes "10,20," and an empty list stores an
	 * empty string.
	 */
	public static void setConnectTime(LinkedList<Long> list) {
		StringBuilder sb = new StringBuilder();
		for(Long time : list) {
			sb.append(String.valueOf(time));
			sb.append(",");
		}
		
		writeConfig("connect_time", sb.toString());
	}
	
	public static LinkedList<Long> getConnectTime() {	
		String value = readConfig("connect_time");
		if(value == null) return null;
		
		LinkedList<Long> list = new LinkedList<Long>();
		// split drops the trailing empty piece, so "10,20," yields two entries. Pieces that fail
		// to parse are skipped, so a stored empty string gives an empty list rather than null.
		String[] values = value.split(",");
		for(String v : values) {
			Long l = null;
			try {
				l = Long.valueOf(v);
			} catch (NumberFormatException e) {
				 e.printStackTrace();
			}
			if (l != null) {
				list.add(l);
			}
		}

		return list;
	}
	
	/**
	 * Same format and parsing as the connect_time pair, under the key register_time.
	 */
	public static void setRegisterTime(LinkedList<Long> list) {
		StringBuilder sb = new StringBuilder();
		for(Long time : list) {
			sb.append(String.valueOf(time));
			sb.append(",");
		}
		
		writeConfig("register_time", sb.toString());
	}
	
	public static LinkedList<Long> getRegisterTime() {
		String value = readConfig("register_time");
		if(value == null) return null;

		LinkedList<Long> list = new LinkedList<Long>();
		String[] values = value.split(",");
		for(String v : values) {
			Long l = null;
			try {
				l = Long.valueOf(v);
			} catch (NumberFormatException e) {
				 e.printStackTrace();
			}
			if (l != null) {
				list.add(l);
			}
		}

		return list;
	}
	
	/**
	 * The payload argument is stored in payload_md5 exactly as given; no digest is computed here.
	 */
	public static boolean recordMessage(int msg_id, String payload) {
		if(payload == null) return false;
		if(db == null) {
			Logger.logError(TAG, "Db object is null!");
			return false;
		}
		
		ContentValues values = new ContentValues();
		values.put("msg_id", msg_id);
		values.put("payload_md5", payload);
		// replace follows the table's UNIQUE rule, so a repeated pair gets a fresh _id and counts
		// as the newest row.
		long rslt = db.replace("msg", null, values);
		
		// Trimming runs even if the insert failed; replace returns -1 only on failure.
		trimMessages(500);
		return rslt == -1 ? false : true;
	}
	
	public static boolean hasMessage(int msg_id, String payload) {
		if(payload == null) return false;
		if(db == null) {
			Logger.logError(TAG, "Db object is null!");
			return false;
		}
		
		// Builds "msg_id = ? AND payload_md5 = ?"; both values are bound as strings.
		String selection = String.format("%s = ? AND %s = ?", 
				"msg_id", 
				"payload_md5");
		Cursor cursor = null;
		try {
			cursor = db.query(true, "msg", 
					new String[] {"_id"},
					selection, new String[] {String.valueOf(msg_id), payload}, 
					null, null, null, null);
			 
			// Any matching row means the message was seen. The finally block closes the cursor on
			// every path.
			if(cursor == null || cursor.getCount() == 0)
				return false;
			else
				return true;
		} finally {
			if(cursor != null) cursor.close();
		}	
	} 
	
	/**
	 * 保持最新N条<br>
	 * 保证Msg表整洁
	 * @param n 数目
	 */
	private static void trimMessages(int n) {	
		// Keeps the n rows with the highest _id, which are the most recently inserted or replaced.
		// For example, with 502 rows and n = 500 the two rows with the smallest _id are deleted.
		// db is used unchecked, so callers must have checked it is non-null.
		String sql =   String.format(
						 "DELETE FROM msg "
				      + "WHERE _id NOT IN ("
				      +	"     SELECT _id"
				      +	"     FROM msg"
				      +	"     ORDER BY _id DESC"
				      +	"     LIMIT %s"
				      +	" )", n);
		
		db.execSQL(sql);
	}
	

	
	private static String readAppInfo(String key) {
		if(key == null) return null;
		if(db == null) {
			Logger.logError(TAG, "Db object is null!");
			return null;
		}	
		
		// Rows are keyed by the digest of the key name, so reads must digest exactly as
		// writeAppInfo does.
		String key_md5 = PayloadDigest.digest(key);			
		
		String selection = String.format("%s = ?", "key");
		Cursor cursor = null;
		byte[] result = null;
		try {
			cursor = db.query(true, "app_info", 
					new String[] {"value"},
					selection, new String[] {key_md5}, 
					null, null, null, null);
			 
			// No row yields null; otherwise only the first row is read, since key is the primary
			// key.
			if(cursor == null || cursor.getCount() == 0)
				return null;
			cursor.moveToFirst();
			int index = cursor.getColumnIndex("value");
			result = cursor.getBlob(index);
		} finally {
			if(cursor != null) cursor.close();
		}
		
		if(result != null) {
			// The blob is turned back into text through PayloadDigest.fromBytes; the writers store
			// values through PayloadDigest.toBytes.
			return PayloadDigest.fromBytes(result);
		} else {
			return null;
		}	
	} 
	
	private static void writeAppInfo(String key, String value) {
		if(key == null) return;
		if(db == null) {
			Logger.logError(TAG, "Db object is null!");
			return;
		}	
		
		String key_md5 = PayloadDigest.digest(key);
		byte[] value_bytes = PayloadDigest.toBytes(value);
		
		ContentValues values = new ContentValues();
		values.put("key", key_md5);
		values.put("value", value_bytes);
		// replace overwrites any row with the same digested key, so each key holds one value.
		db.replace("app_info", null, values);
	}
	
	/**
	 * Same lookup as readAppInfo, but against the config table.
	 */
	private static String readConfig(String key) {
		if(key == null) return null;
		if(db == null) {
			Logger.logError(TAG, "Db object is null!");
			return null;
		}	
		
		String key_md5 = PayloadDigest.digest(key);
		
		String selection = String.format("%s = ?", "key");
		Cursor cursor = null;
		byte[] result = null;
		try {
			cursor = db.query(true, "config", 
					new String[] {"value"},
					selection, new String[] {key_md5}, 
					null, null, null, null);
			 
			if(cursor == null || cursor.getCount() == 0)
				return null;
			cursor.moveToFirst();
			int index = cursor.getColumnIndex("value");
			result = cursor.getBlob(index);
		} finally {
			if(cursor != null) cursor.close();
		}
		
		if(result != null) {
			return PayloadDigest.fromBytes(result);
		} else {
			return null;
		}	
	} 
	
	/**
	 * Same write as writeAppInfo, but into the config table.
	 */
	private static void writeConfig(String key, String value) {
		if(key == null) return;
		if(db == null) {
			Logger.logError(TAG, "Db object is null!");
			return;
		}	
		
		String key_md5 = PayloadDigest.digest(key);
		byte[] value_bytes = PayloadDigest.toBytes(value);
		
		ContentValues values = new ContentValues();
		values.put("key", key_md5);
		values.put("value", value_bytes);
		db.replace("config", null, values);
	}
	
	/**
	 * Flags are stored as "1" or "0", the text getPushEnabled and getDebugMode read back.
	 */
	private static void writeFlag(String key, boolean flag) {
		if(flag) {
			writeConfig(key, "1"); 
		} else {
			writeConfig(key, "0");
		}
	}
	
	/**
	 * Stored as decimal text through writeConfig.
	 */
	private static void writeInt(String key, int value) {	
		writeConfig(key, String.valueOf(value));
	}
	
	
}
