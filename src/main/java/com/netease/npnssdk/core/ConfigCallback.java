/*
 * Single-method callback that receives the true or false outcome of a configuration load.
 */
package com.netease.npnssdk.core;

public interface ConfigCallback {

	public void onResult(boolean result);
}
