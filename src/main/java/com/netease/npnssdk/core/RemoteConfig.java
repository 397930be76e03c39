/*
 * Holds the active push configuration as static state shared across the package. It keeps the
 * values, plus updateTime and ttl in seconds, which ConfigLoader sets and compares. toJson writes
 * all seven under the keys ConfigLoader.applyConfig parses, so the cached copy can be applied
 * again.
 */
package com.netease.npnssdk.core;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {	
	
	static public ConfigValues values = new ConfigValues();
	
	/**
	 * 写入时间
	 */
	static long updateTime = 0;
	
	/**
	 * 存活周期
	 */
	static long ttl = 0;
	
	
	public static String toJson() {
		// values is public and not final; if it has been set to null, an empty string is returned.
		if(values == null) return "";
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("heartbeat_interval", values.heartbeatInterval);
			json.put("heartbeat_expiry_count", values.heartbeatExpiryCount);
			json.put("launch_probability", values.launchProbability);
			json.put("max_reconnect_per_day", values.maxReconnectPerDay);
			json.put("max_register_per_day", values.maxRegisterPerDay);
			json.put("ttl", ttl);
			json.put("udpate_time", updateTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
	
	public static long getUpdateTime() {
		return updateTime;
	}
	
	public static long getTtl() {
		return ttl;
	}
	
}
