package com.netease.npnssdk.core;

public interface ConfigCallback2 {

	/**
	 * true when cached or server config was applied.
	 */
	public void onResult(boolean result);
}
