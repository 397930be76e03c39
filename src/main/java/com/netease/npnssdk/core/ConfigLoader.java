/*
 * Loads push configuration into RemoteConfig's static fields, either from a JSON string cached in
 * LocalStore or from an HTTP GET. fetchConfig starts ConfigLoadTask, which calls loadLocalConfig
 * and, if that fails, loadRemoteConfig. Both paths feed their JSON through applyConfig. A
 * successful server fetch stamps updateTime with the current second and writes
 * RemoteConfig.toJson() back to LocalStore. The next local load then treats that copy as fresh for
 * ttl seconds.
 */
package com.netease.npnssdk.core;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.netease.npnssdk.client.DeviceInfo;
import com.netease.npnssdk.client.Logger;

public class ConfigLoader {
	/**
	 * 日志调试标签
	 */
	public static final String TAG = Logger.tagFor(RemoteConfig.class);
	
	public static void fetchConfig(Context context, String url, ConfigCallback callback) {
		// Returns at once; the result reaches the callback later from onPostExecute.
		new ConfigLoadTask(context, url, callback).execute();
	}
	
	/**
	 * 由服务器或本地缓存应用配置
	 * @param json JSON字符串
	 * @return 获取状态
	 */
	public static boolean applyConfig(String json) {
		if(json == null) return false;
		
		try {
			// Each optional key overwrites only its own field; absent keys keep their current
			// values, which start at the ConfigValues defaults.
			JSONObject item = new JSONObject(json);
			if(item.has("heartbeat_interval")) {
				RemoteConfig.values.heartbeatInterval = item.getInt("heartbeat_interval");
			}
			if(item.has("heartbeat_expiry_count")) {
				RemoteConfig.values.heartbeatExpiryCount = item.getInt("heartbeat_expiry_count");
			}				
			if(item.has("launch_probability")) {
				RemoteConfig.values.launchProbability = item.getDouble("launch_probability");
			}				
			if(item.has("max_reconnect_per_day")) {
				RemoteConfig.values.maxReconnectPerDay = item.getInt("max_reconnect_per_day");
			}					
			if(item.has("max_register_per_day")) {
				RemoteConfig.values.maxRegisterPerDay = item.getInt("max_register_per_day");
			}
			// The key matches the one RemoteConfig.toJson writes, so cached JSON brings updateTime
			// back.
			if(item.has("udpate_time")) {
				RemoteConfig.updateTime = item.getLong("udpate_time");
			}
			// ttl is the one required key: if it is missing, getInt throws JSONException and the
			// method returns false, while fields already set above stay set.
			RemoteConfig.ttl = item.getInt("ttl");
			
		} catch (JSONException e) {
			Logger.logError(TAG, "JSONException:" + e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 从SQLite本地缓存加载应用配置
	 * @param context 上下文
	 * @return 获取配置
	 */
	static boolean loadLocalConfig(Context context) {
		// init does nothing once the database is open; here it may run on the AsyncTask worker
		// thread.
		LocalStore.init(context);
		String json = LocalStore.getRemoteConfig();
		if(json == null){
			Logger.logWarn(TAG, "No local remote configs!");
			return false;
		}
		// applyConfig must run before the expiry check, because updateTime and ttl come from the
		// cached JSON itself.
		if(applyConfig(json) == false) return false;
		
		long timeNow = System.currentTimeMillis() / 1000;
		
		// Times are in seconds: with updateTime 1000 and ttl 600, the cache is used at 1600 and
		// expired at 1601. Expired values have still been applied, and they stay in effect if the
		// server fetch also fails.
		if(timeNow > RemoteConfig.updateTime + RemoteConfig.ttl) {
			Logger.logVerbose(TAG, "Local config expired!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 从服务器加载应用配置
	 * @param context 上下文
	 * @param url URL
	 * @return 获取配置
	 */
	static boolean loadRemoteConfig(Context context, String url) {
		// A new client is made per call; the finally block shuts down its connection manager on
		// every exit path, including the early returns.
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		HttpResponse response = null;
		try {
			response = client.execute(request);
			
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 counts as failure.
			if(statusCode != HttpStatus.SC_OK) {
				Logger.logError(TAG, "Get config from server failed!");
				return false;
			}
			
			String entity = EntityUtils.toString(response.getEntity());
			// The body is parsed by DeviceInfo.parseResultBundle. A missing code reads as -1, and
			// any code other than 0 is a failure. The config JSON itself is taken as a string from
			// "info".
			Bundle bundle = DeviceInfo.parseResultBundle(entity);
			int errCode = bundle.getInt("code", -1);
			if(errCode != 0) {
				Logger.logError(TAG, "Get config from server failed! error code:" + errCode);
				return false;
			}
			
			String content = bundle.getString("info");
			// A missing "info" string gives null, which applyConfig rejects.
			if(applyConfig(content) == false) return false;
		} catch (ClientProtocolException e) {
			Logger.logError(TAG, "ClientProtocolException:" + e.getMessage());
			return false;
		} catch (IOException e) {
			Logger.logError(TAG, "IOException:" + e.getMessage());
			return false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		// Replaces any update time from the server JSON with the local clock, so the ttl window
		// starts at download time.
		RemoteConfig.updateTime = System.currentTimeMillis() / 1000;
		
		LocalStore.init(context);
		// The stored JSON carries ttl and this updateTime, which loadLocalConfig later reads back
		// for its expiry check.
		LocalStore.setRemoteConfig(RemoteConfig.toJson());
		
		return true;
	}
}
