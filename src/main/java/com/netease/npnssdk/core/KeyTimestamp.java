/*
 * Mutable pair of a string key and a long timestamp, with no behavior.
 */
package com.netease.npnssdk.core;

public class KeyTimestamp {
	
	public String key;
	public long timestamp;
}
