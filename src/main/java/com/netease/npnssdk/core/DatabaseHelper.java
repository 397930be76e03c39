/*
 * Opens the SDK's SQLite database and creates or upgrades its three tables. config and app_info
 * hold key/BLOB pairs, and msg records message id and payload pairs. A fresh install gets all
 * three tables at version 2 through onCreate. A version 1 install gets only the msg table through
 * onUpgrade, since its config and app_info tables already exist.
 */
package com.netease.npnssdk.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

class DatabaseHelper extends SQLiteOpenHelper {

	// 数据库版本
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "com_netease_npnssdk.db";
	
	DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 存储系统配置信息
		// Ver.1
		String sql = "CREATE TABLE IF NOT EXISTS config ("
				   + "key TEXT NOT NULL PRIMARY KEY,"
				   + "value BLOB"
				   + ");";			
		db.execSQL(sql);
	
		// 存储不敏感的客户端配置信息
		// Ver.1
		// ++ app_id ++ ticket ++ receiverClass
		sql = "CREATE TABLE IF NOT EXISTS app_info ("
				+ "key TEXT NOT NULL PRIMARY KEY,"
				+ "value BLOB"
				+ ")";
		db.execSQL(sql);
		
		// 记录最新消息
		// Ver.2
		sql =  "CREATE TABLE IF NOT EXISTS msg ("
			 + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
			 + "msg_id INTEGER NOT NULL,"
			 + "payload_md5 TEXT NOT NULL,"
			 + "UNIQUE (`msg_id`, `payload_md5`) ON CONFLICT REPLACE"
			 + ");";
		// ON CONFLICT REPLACE makes inserting an existing msg_id/payload_md5 pair delete the old
		// row and add a new one with a new, higher _id.
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 2
		if (oldVersion < 2) {
		    // Same statement as in onCreate; IF NOT EXISTS makes it harmless when the table is
		    // already there.
		    String sql =  "CREATE TABLE IF NOT EXISTS msg ("
				 + "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
				 + "msg_id INTEGER NOT NULL,"
				 + "payload_md5 TEXT NOT NULL,"
				 + "UNIQUE (`msg_id`, `payload_md5`) ON CONFLICT REPLACE"
				 + ");";
		    db.execSQL(sql);
		}
	}

	/**
	 * 统一数据库区域设置<br>
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		// Runs on each open before onCreate or onUpgrade. It pins the locale so that text handling
		// does not follow the device locale.
		db.setLocale(Locale.US);
	}

}
