/*
 * Mutable record of six public fields (id, key, value, code, label, payload) with no behavior.
 */
package com.netease.npnssdk.core;

public class ClientRecord {

	public int id;
	
	public String key;
	
	public String value;

	public int code;

	public String label;

	public String payload;

}
