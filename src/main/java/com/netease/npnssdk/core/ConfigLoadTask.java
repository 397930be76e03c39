/*
 * Loads configuration off the main thread. It tries the local SQLite cache first and asks the
 * server only when the cached copy is missing, cannot be parsed or has expired. The outcome is
 * then handed to the callback on the main thread through onPostExecute.
 */
package com.netease.npnssdk.core;

import android.content.Context;
import android.os.AsyncTask;

import com.netease.npnssdk.client.Logger;

class ConfigLoadTask extends AsyncTask<Void, Void, Boolean> {

	public ConfigLoadTask(Context context, String url, ConfigCallback callback) {
		this.context = context;
		this.url = url;
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {

		Logger.logVerbose(ConfigLoader.TAG, "Load config from database");
		
		// 从SQLite本地缓存读取配置
		if(ConfigLoader.loadLocalConfig(context)) return true;
		
		Logger.logVerbose(ConfigLoader.TAG, "Load config from server");
		
		// 从服务器读取配置
		if(ConfigLoader.loadRemoteConfig(context, url)) return true;
		
		return false;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		deliverResult(result);
    }
	
	
	protected void deliverResult(Boolean result) {
		// doInBackground returns only true or false, so unboxing the Boolean for onResult never
		// meets null; callback must be non-null.
		callback.onResult(result);
	}
	
	private Context context;
	private String url;
	private ConfigCallback callback;

}
